/*
 * Supplies three onboarding pages to a ViewPager. getItem builds a new fragment for positions 0 to
 * 2 and stores it in the matching public field so other code can reach that page; any other
 * position gives null. FragmentPagerAdapter calls getItem only for pages not already in the
 * fragment manager, so after the pager restores its pages these fields can stay null.
 */
package com.pelvania.inovacemini.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.pelvania.inovacemini.fragments.splash.SplashOneFragment;
import com.pelvania.inovacemini.fragments.splash.SplashThreeFragment;
import com.pelvania.inovacemini.fragments.splash.SplashTwoFragment;

public class SplashTabbedPagerAdapter extends FragmentPagerAdapter {
    /**
     * Must match the cases in getItem; a larger count would hand the pager null.
     */
    private int COUNT = 3;

    public SplashOneFragment splashOneFragment;
    public SplashTwoFragment splashTwoFragment;
    public SplashThreeFragment splashThreeFragment;

    public SplashTabbedPagerAdapter(FragmentManager mgr) {
        super(mgr);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                splashOneFragment = new SplashOneFragment();
                return splashOneFragment;
            case 1:
                splashTwoFragment = new SplashTwoFragment();
                return splashTwoFragment;
            case 2:
                splashThreeFragment = new SplashThreeFragment();
                return splashThreeFragment;
        }
        return null;
    }

    @Override
    public int getCount() {
        return COUNT;
    }
}
