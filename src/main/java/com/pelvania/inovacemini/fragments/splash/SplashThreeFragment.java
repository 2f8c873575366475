/*
 * Shows the third splash page, an image and two texts kept hidden until the parent selects this
 * page and calls showAnimation. That call reveals them with staggered zoom and fade animations.
 * The parent calls setObjVisibility to hide them again whenever another page is chosen.
 */
package com.pelvania.inovacemini.fragments.splash;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvania.inovacemini.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class SplashThreeFragment extends Fragment {


    private ImageView img_1;
    private TextView txt_1, txt_2;

    public SplashThreeFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_splash_three, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        img_1 = view.findViewById(R.id.splash_three_img_1);
        txt_1 = view.findViewById(R.id.splash_three_txt_1);
        txt_2 = view.findViewById(R.id.splash_three_txt_2);
        // Unlike the first page, no animation starts here; the page waits for the parent's
        // selection call.
        setObjVisibility(View.INVISIBLE);
    }

    /**
     * The image zooms in after 500 ms, the first text fades in at 1000 ms and the second at 1500
     * ms.
     */
    public void showAnimation() {

        setZoomAnim(img_1, 500);
        setFadeAnim(txt_1, 1000);
        setFadeAnim(txt_2, 1500);

    }

    /**
     * The view fields are assigned in onViewCreated, so calling this earlier fails on null.
     */
    public void setObjVisibility(int visibility) {
        img_1.setVisibility(visibility);
        txt_1.setVisibility(visibility);
        txt_2.setVisibility(visibility);
    }

    private void setZoomAnim(View view, int offset) {
        view.setVisibility(View.VISIBLE);
        Animation zoom = AnimationUtils.loadAnimation(getContext(), R.anim.zoomin);
        AnimationSet animationSet=new AnimationSet(false);
        animationSet.addAnimation(zoom);
        animationSet.setStartOffset(offset);
        view.setAnimation(animationSet);
    }

    /**
     * Follows the same pattern as setZoomAnim but with the fade animation: the view is made
     * visible, and the AnimationSet, built without a shared interpolator, carries the start
     * offset.
     */
    private void setFadeAnim(View view, int offset) {
        view.setVisibility(View.VISIBLE);
        Animation fade = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
        AnimationSet animationSet=new AnimationSet(false);
        animationSet.addAnimation(fade);
        animationSet.setStartOffset(offset);
        view.setAnimation(animationSet);
    }
}
