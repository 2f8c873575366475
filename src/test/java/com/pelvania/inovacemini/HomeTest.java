/*
 * Checks the home screen's tabs, options menu and device screen, and the database export and
 * import of the backup screen, under Robolectric. Each test starts with SharedPrefManager
 * initialized and closes the shared database helper afterwards. Menu items are clicked through the
 * activity shadow, and the screen they open is read from the next started intent. Persons are
 * inserted straight into the person table through TestSupport.insert.
 */
package com.pelvania.inovacemini;

import static com.pelvania.inovacemini.TestSupport.insert;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.pelvania.inovacemini.activity.ContSearchActivity;
import com.pelvania.inovacemini.activity.HomeActivity;
import com.pelvania.inovacemini.activity.debug.ManagerActivity;
import com.pelvania.inovacemini.activity.settings.AdvancedOptionsActivity;
import com.pelvania.inovacemini.activity.settings.BackupDBActivity;
import com.pelvania.inovacemini.common.utils.SharedPrefManager;
import com.pelvania.inovacemini.database.DBHelper;
import com.pelvania.inovacemini.database.PersonDBHelper;
import com.pelvania.inovacemini.fragments.device.DeviceFragment;
import com.pelvania.inovacemini.fragments.report.PersonReportFragment;
import com.pelvania.inovacemini.model.Person;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.nio.file.Files;
import java.util.List;

/** The home screen and its menu, the device screen, and the database backup. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Robolectric's application, used for preferences, the database file path and person queries.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        SharedPrefManager.initialize(context);
    }

    @After
    public void tearDown() {
        DBHelper.getInstance(context).closeDbOpenHelper();
    }

    @Test
    public void homeShowsReportAndPersonsTabsAndItsMenuStartsTheOtherScreens() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TabLayout tabs = home.findViewById(R.id.home_tab_layout);
        // Exactly two tabs, with Report first, and the report tab starts with PersonReportFragment
        // in its frame.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Report", tabs.getTabAt(0).getText());
        assertEquals("Persons", tabs.getTabAt(1).getText());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.report_fragment_frame_container)
                instanceof PersonReportFragment);
        // A second after opening, the person report queries the selected person: none on a new install.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RecyclerView days = home.findViewById(R.id.person_report_recyclerview);
        // Rows appear asynchronously after the query, so the test waits until the list has at
        // least one day.
        TestSupport.idleUntil(() -> days.getAdapter() != null && days.getAdapter().getItemCount() > 0);
        assertTrue(days.getAdapter().getItemCount() > 0);

        // A PopupMenu supplies an empty Menu for onCreateOptionsMenu to fill, so the titles can be
        // read in order.
        Menu menu = new PopupMenu(home, tabs).getMenu();
        home.onCreateOptionsMenu(menu);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            titles.append(menu.getItem(i).getTitle()).append(';');
        }
        // Seven items in this exact order; adding, removing or renaming any item changes the
        // string.
        assertEquals("Attendance;Logs;Daily Report;Device;Export;Advanced Options;Device Manager;", titles.toString());
        // Three of the items are checked for the screen they start.
        assertStarts(home, R.id.home_menu_attendance, ContSearchActivity.class);
        assertStarts(home, R.id.home_menu_advanced, AdvancedOptionsActivity.class);
        assertStarts(home, R.id.home_menu_manager, ManagerActivity.class);
    }

    @Test
    public void deviceMenuShowsTheDeviceScreenAndBackReturnsToTheTabs() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View tabs = home.findViewById(R.id.home_tabs_layout);
        View container = home.findViewById(R.id.home_fragment_container);
        // Device swaps the tabs for the fragment container holding DeviceFragment and changes the
        // action bar title.
        shadowOf(home).clickMenuItem(R.id.home_menu_device);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_fragment_container) instanceof DeviceFragment);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.GONE, tabs.getVisibility());
        assertEquals("Device", home.getSupportActionBar().getTitle());

        // Back undoes the swap: the container is hidden, the tabs are visible again and the app
        // title returns.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals("Inovace Mini", home.getSupportActionBar().getTitle());
    }

    @Test
    public void backupExportsTheDatabaseToDownloadsAndImportsAPickedFileOverIt() throws Exception {
        // Export needs mounted external storage to write into Downloads.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        addPerson(1, "Alice");
        BackupDBActivity backup = Robolectric.buildActivity(BackupDBActivity.class).setup().get();

        backup.findViewById(R.id.advanced_export_db_btn).performClick();
        assertEquals("DB Exported to Downloads folder", ShadowToast.getTextOfLatestToast());
        // The export is named with the db_tipsoi_mini_ prefix and the .inovace ending, and is a
        // byte-for-byte copy of the db_tipsoi_mini database file.
        File[] saved = downloads.listFiles((dir, name) -> name.startsWith("db_tipsoi_mini_") && name.endsWith(".inovace"));
        assertEquals(1, saved.length);
        assertArrayEquals(Files.readAllBytes(context.getDatabasePath("db_tipsoi_mini").toPath()),
                Files.readAllBytes(saved[0].toPath()));

        // Bob is added after the export, so the import can be seen to replace the database rather
        // than merge into it.
        addPerson(2, "Bob");
        backup.findViewById(R.id.advanced_import_db_btn).performClick();
        // Import starts a chooser for a result, and the saved export is fed back as the picked
        // file.
        Intent picker = shadowOf(backup).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        shadowOf(backup).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved[0])));

        assertEquals("DB Imported to Device", ShadowToast.getTextOfLatestToast());
        List<Person> persons = PersonDBHelper.getAllPersonsList(context);
        // Only Alice remains, as in the exported copy.
        assertEquals(1, persons.size());
        assertEquals("Alice", persons.get(0).name);
    }

    /**
     * Clicks a menu item and checks that the next started activity is the given screen.
     */
    private static void assertStarts(Activity home, int menuItem, Class<?> screen) {
        shadowOf(home).clickMenuItem(menuItem);
        assertEquals(screen.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    private void addPerson(long id, String name) {
        // Written directly into the person table as column and value pairs, with the id also used
        // as employee_id.
        insert("person", "id", id, "name", name, "employee_id", id, "designation", "Staff");
    }
}
