/*
 * Runs a three-page splash carousel that advances on a timer instead of by swipes and then moves
 * on to LauncherActivity. One Handler and one Runnable carry the timer: each page selection calls
 * scheduleNextPage, which sets index to the next page and restarts a single 7000 ms wait. When the
 * wait ends, the runnable either moves the pager, whose selection listener reschedules, or, once
 * index reaches 3, records the launch and leaves. Each selection also swaps the dot indicators and
 * animates the chosen page while hiding the other pages' views.
 */
package com.pelvania.inovacemini.fragments.splash;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelvania.inovacemini.R;
import com.pelvania.inovacemini.activity.LauncherActivity;
import com.pelvania.inovacemini.adapters.SplashTabbedPagerAdapter;
import com.pelvania.inovacemini.common.utils.LogUtil;
import com.pelvania.inovacemini.common.utils.SharedPrefManager;

public class SplashFragment extends Fragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private SplashTabbedPagerAdapter pagerAdapter;
    private Handler handler;
    /**
     * Next page the timer moves to; scheduleNextPage sets it to the page after the shown one
     * before each post, so 1 and 2 are pages and 3 means finished.
     */
    private int index = 0;
    private ImageView dot_one, dot_two, dot_three, dot_one_u, dot_two_u, dot_three_u;
    /**
     * This is kept as one instance so that removeCallbacks can find and cancel the pending tick.
     */
    private Runnable runnable;

    public SplashFragment() {
        // Required empty public constructor
    }

    public int getIndex() {
        return index;
    }

    /**
     * Setting the index before onViewCreated picks the starting page; once the timer runs,
     * scheduleNextPage overwrites it.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                // Trace from page 0: index 1 moves the pager to page 1, whose selection sets index
                // 2; that tick moves to page 2, which sets 3; the next tick leaves, about 21
                // seconds in all.
                if (index < 3) {
                    viewPager.setCurrentItem(index);
                } else {
                    // Finishing the host after starting LauncherActivity keeps the splash out of
                    // the back stack.
                    SharedPrefManager.setTheAppLaunchedFirstTime();
                    getActivity().startActivity(new Intent(getContext(), LauncherActivity.class));
                    getActivity().finish();
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending tick so it cannot run after destruction, when getActivity() would
        // return null.
        handler.removeCallbacks(runnable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_splash, null);

        tabLayout = view.findViewById(R.id.splash_tab_layout);
        viewPager = view.findViewById(R.id.splash_view_pager);

        // Pages advance only on the timer, so swipes are consumed
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        dot_one = view.findViewById(R.id.dot_1_splash_img_vw);
        dot_two = view.findViewById(R.id.dot_2_splash_img_vw);
        dot_three = view.findViewById(R.id.dot_3_splash_img_vw);
        dot_one_u = view.findViewById(R.id.dot_1_u_splash_img_vw);
        dot_two_u = view.findViewById(R.id.dot_2_u_splash_img_vw);
        dot_three_u = view.findViewById(R.id.dot_3_u_splash_img_vw);
        // Page 0 gets no selection event when it is shown first, so its filled dot is set here by
        // hand.
        setDotDefault();
        dot_one.setVisibility(View.VISIBLE);
        dot_one_u.setVisibility(View.GONE);

        // The child fragment manager ties the page fragments to this fragment's lifecycle.
        pagerAdapter = new SplashTabbedPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                LogUtil.debugLog("com.pelvania.inovacemini", "SELECTED: " + position);
                // Each case follows the same steps for its position: restart the timer, show that
                // page's filled dot in place of its outline, animate the page and hide the other
                // two. The adapter's page fields are null-checked because a page fragment may not
                // exist yet.
                switch (position) {
                    case 0:
                        scheduleNextPage();
                        setDotDefault();
                        dot_one.setVisibility(View.VISIBLE);
                        dot_one_u.setVisibility(View.GONE);
                        if (pagerAdapter.splashOneFragment != null)
                            pagerAdapter.splashOneFragment.showAnimation();
                        if (pagerAdapter.splashTwoFragment != null)
                            pagerAdapter.splashTwoFragment.setObjVisibility(View.INVISIBLE);
                        if (pagerAdapter.splashThreeFragment != null)
                            pagerAdapter.splashThreeFragment.setObjVisibility(View.INVISIBLE);
                        break;
                    case 1:
                        scheduleNextPage();
                        setDotDefault();
                        dot_two.setVisibility(View.VISIBLE);
                        dot_two_u.setVisibility(View.GONE);
                        if (pagerAdapter.splashTwoFragment != null)
                            pagerAdapter.splashTwoFragment.showAnimation();
                        if (pagerAdapter.splashOneFragment != null)
                            pagerAdapter.splashOneFragment.setObjVisibility(View.INVISIBLE);
                        if (pagerAdapter.splashThreeFragment != null)
                            pagerAdapter.splashThreeFragment.setObjVisibility(View.INVISIBLE);
                        break;
                    case 2:
                        scheduleNextPage();
                        setDotDefault();
                        dot_three.setVisibility(View.VISIBLE);
                        dot_three_u.setVisibility(View.GONE);
                        if (pagerAdapter.splashThreeFragment != null)
                            pagerAdapter.splashThreeFragment.showAnimation();
                        if (pagerAdapter.splashOneFragment != null)
                            pagerAdapter.splashOneFragment.setObjVisibility(View.INVISIBLE);
                        if (pagerAdapter.splashTwoFragment != null)
                            pagerAdapter.splashTwoFragment.setObjVisibility(View.INVISIBLE);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Runs setupWithViewPager on a later pass of the message loop, after this method has
        // returned the view.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Moves the tab indicator straight to index with no partial offset.
        tabLayout.setScrollPosition(index, 0F, true);

        // With index 0 the pager is already on page 0, so no selection event fires and
        // scheduleNextPage is called here to start the first tick.
        viewPager.setCurrentItem(index);
        scheduleNextPage();
    }

    /**
     * Resets all three dots to their outline form; callers then swap one pair to mark the current
     * page.
     */
    private void setDotDefault() {
        dot_one.setVisibility(View.GONE);
        dot_two.setVisibility(View.GONE);
        dot_three.setVisibility(View.GONE);
        dot_one_u.setVisibility(View.VISIBLE);
        dot_two_u.setVisibility(View.VISIBLE);
        dot_three_u.setVisibility(View.VISIBLE);
    }

    /**
     * Has the same effect as setIndex.
     */
    public void selectPage(int index) {
        this.index = index;
    }

    /**
     * The index comes from the pager's current page, not from the old index. Removing before
     * posting leaves at most one tick pending, so each selection restarts the full 7000 ms.
     * Example: on page 2 the index becomes 3, so the next tick ends the carousel.
     */
    private void scheduleNextPage() {
        index = viewPager.getCurrentItem() + 1;
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 7000);
    }
}
