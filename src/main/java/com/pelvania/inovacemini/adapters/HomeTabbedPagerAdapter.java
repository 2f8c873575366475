/*
 * Supplies the two home tabs to a ViewPager, with position 0 as the report screen and position 1
 * as the person list, and titles to match. getItem builds a new fragment each time it is called
 * and stores it in a public field, so the host can reach the instance the pager created.
 */
package com.pelvania.inovacemini.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.pelvania.inovacemini.fragments.person.PersonListFragment;
import com.pelvania.inovacemini.fragments.report.ReportFragment;

public class HomeTabbedPagerAdapter extends FragmentPagerAdapter {
    /**
     * Has to match the number of cases handled in getItem and getPageTitle.
     */
    private int COUNT = 2;

    public PersonListFragment personListFragment;
    public ReportFragment reportFragment;

    public HomeTabbedPagerAdapter(FragmentManager mgr) {
        super(mgr);

    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                reportFragment = new ReportFragment();
                return reportFragment;

            case 1:
                personListFragment = new PersonListFragment();
                return personListFragment ;


        }
        // Reached only for positions other than 0 and 1, which the pager does not request while
        // getCount returns 2.
        return null;

    }

    @Override
    public int getCount() {
        return COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        switch (position) {
            case 0:
                return "Report";
            case 1:
                return "Persons";

        }
        return null;
    }

}
