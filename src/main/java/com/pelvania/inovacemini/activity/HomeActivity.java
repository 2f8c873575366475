/*
 * Holds a tab pager and a fragment container, and swaps between them as menu screens are pushed
 * and popped. onOptionsItemSelected does one of three things for each item: it starts another
 * activity, pushes a fragment through showFragment, or asks the report fragment now in
 * report_fragment_frame_container to export. Only the back-stack listener set up in onCreate
 * changes which view is visible. An empty stack shows the tabs and restores the app name as the
 * title, and any other stack shows the container. Back pops the stack without calling this class,
 * so that listener is the one place to keep the visibility in step.
 */
package com.pelvania.inovacemini.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelvania.inovacemini.R;
import com.pelvania.inovacemini.activity.debug.ManagerActivity;
import com.pelvania.inovacemini.activity.settings.AdvancedOptionsActivity;
import com.pelvania.inovacemini.adapters.HomeTabbedPagerAdapter;
import com.pelvania.inovacemini.common.utils.AppUtil;
import com.pelvania.inovacemini.fragments.device.DeviceFragment;
import com.pelvania.inovacemini.fragments.report.DailyReportFragment;
import com.pelvania.inovacemini.fragments.report.LogListFragment;
import com.pelvania.inovacemini.fragments.report.MonthlyReportFragment;
import com.pelvania.inovacemini.fragments.report.PersonReportFragment;

/**
 * The Report and Persons tabs; the menu opens every other screen, and Back returns from a screen
 * shown in home_fragment_container to the tabs.
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * After each back-stack change, exactly one of these two views is visible.
     */
    private View tabsLayout, fragmentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        AppUtil.setActivityContext(this, this);

        tabsLayout = findViewById(R.id.home_tabs_layout);
        fragmentContainer = findViewById(R.id.home_fragment_container);
        ViewPager viewPager = findViewById(R.id.home_view_pager);
        // The pager and showFragment use the same fragment manager, so the tab pages and pushed
        // screens live in one manager.
        viewPager.setAdapter(new HomeTabbedPagerAdapter(getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.home_tab_layout)).setupWithViewPager(viewPager);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // A count of 0 means every pushed screen has been popped. Example: opening Logs
                // and then Device gives a count of 2 and shows the container, and two Backs bring
                // it to 0 and the tabs back.
                boolean showTabs = fragmentManager.getBackStackEntryCount() == 0;
                tabsLayout.setVisibility(showTabs ? View.VISIBLE : View.GONE);
                fragmentContainer.setVisibility(showTabs ? View.GONE : View.VISIBLE);
                // Only the tabs case sets the title, because a pushed screen already got its title
                // from showFragment.
                if (showTabs) {
                    setActionBarTitle(getString(R.string.app_name));
                }
            }
        });
    }

    /**
     * Public, so code outside this class can set the bar's title too.
     */
    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Replaces the screen in the container and records the step, so Back returns to the previous
     * screen or, from the first one, to the tabs. The commit runs later, but the title set here
     * survives because the listener changes the title only when the stack is empty.
     */
    private void showFragment(Fragment fragment, String title) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.home_fragment_container, fragment).addToBackStack(null).commit();
        setActionBarTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.home_menu_attendance) {
            startActivity(new Intent(this, ContSearchActivity.class));
        } else if (id == R.id.home_menu_logs) {
            showFragment(new LogListFragment(), "All Logs");
        } else if (id == R.id.home_menu_daily_report) {
            showFragment(new DailyReportFragment(), "Daily Report");
        } else if (id == R.id.home_menu_device) {
            showFragment(new DeviceFragment(), "Device");
        } else if (id == R.id.home_menu_export) {
            // Any other fragment, or none, makes Export do nothing, yet the item still counts as
            // handled.
            Fragment report = getSupportFragmentManager().findFragmentById(R.id.report_fragment_frame_container);
            if (report instanceof MonthlyReportFragment) {
                ((MonthlyReportFragment) report).createExcelDoc();
            } else if (report instanceof PersonReportFragment) {
                ((PersonReportFragment) report).createExcelPerson();
            }
        } else if (id == R.id.home_menu_advanced) {
            startActivity(new Intent(this, AdvancedOptionsActivity.class));
        } else if (id == R.id.home_menu_manager) {
            startActivity(new Intent(this, ManagerActivity.class));
        } else {
            // Unknown items go to the superclass, which decides whether they were handled.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
