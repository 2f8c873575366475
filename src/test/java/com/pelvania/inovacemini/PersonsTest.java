/*
 * Drives the Persons tab of HomeActivity, the add and edit bottom sheets and PersonDetailsActivity
 * under Robolectric. Rows are seeded straight into the person and fingerprint tables through
 * TestSupport.insert, and both the views and what PersonDBHelper reads back are checked. Screens
 * fill their lists asynchronously, so each step that changes data is followed by idleUntil on a
 * visible result before asserting. The selected person reaches the details screen either through
 * SharedPrefManager, as openDetails does, or through the PersonId extra when a list row is
 * clicked. The two delete tests wait for the fingerprint count held in SharedPrefManager to settle
 * before pressing delete.
 */
package com.pelvania.inovacemini;

import static com.pelvania.inovacemini.TestSupport.idleUntil;
import static com.pelvania.inovacemini.TestSupport.insert;
import static com.pelvania.inovacemini.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.pelvania.inovacemini.activity.HomeActivity;
import com.pelvania.inovacemini.activity.person.PersonDetailsActivity;
import com.pelvania.inovacemini.common.utils.SharedPrefManager;
import com.pelvania.inovacemini.database.DBHelper;
import com.pelvania.inovacemini.database.PersonDBHelper;
import com.pelvania.inovacemini.model.Person;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The Persons tab and the person screen. */
@RunWith(RobolectricTestRunner.class)
public class PersonsTest {

    /**
     * The application context shared by SharedPrefManager and the database helpers in every test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // SharedPrefManager must be initialized before any screen or helper in these tests reads
        // it.
        SharedPrefManager.initialize(context);
    }

    @After
    public void tearDown() {
        // Closes the database kept open through the DBHelper singleton, so that it is not carried
        // into the next test.
        DBHelper.getInstance(context).closeDbOpenHelper();
    }

    @Test
    public void personsTabListsPersonsAndSwipeRefreshes() {
        addPerson(1, "Alice", "Engineer");
        HomeActivity home = openPersonsTab();
        RecyclerView list = home.findViewById(R.id.person_list_recyclerview);
        assertEquals("Alice", text(list.getChildAt(0), R.id.person_name));
        assertEquals("ID: 1", text(list.getChildAt(0), R.id.person_id_text));

        addPerson(2, "Bob", "Clerk");
        SwipeRefreshLayout swipe = home.findViewById(R.id.personListSwipeLayout);
        // pullDown ends by calling the refresh listener directly, so the spinner is checked while
        // the reload has not yet landed.
        pullDown(swipe);
        assertTrue(swipe.isRefreshing());
        // Bob was inserted after the tab had loaded, so only the refresh can bring the count to 2;
        // refreshing then stops.
        idleUntil(() -> list.getChildCount() == 2);
        assertFalse(swipe.isRefreshing());
        assertEquals("Bob", text(list.getChildAt(1), R.id.person_name));
    }

    @Test
    public void addButtonSavesANewPersonAndAnEmptyDesignationShakes() {
        HomeActivity home = openPersonsTab();
        // The sheet is found by the tag its fragment is shown with.
        DialogFragment sheet = openSheet(home, R.id.add_person_fab, "Add Person Bottom Sheet");
        type(sheet, R.id.name_add_person_edt_txt, "Carol");
        type(sheet, R.id.employee_id_add_person_edt_txt, "42");
        // The designation is still empty here, so the save is refused: that field gets a shake
        // animation, the sheet stays open and nothing is stored.
        click(sheet, R.id.add_person_btn);
        assertNotNull(sheet.getDialog().findViewById(R.id.employee_designation_add_person_edt_txt).getAnimation());
        assertTrue(sheet.getDialog().isShowing());
        assertTrue(PersonDBHelper.getAllPersonsList(context).isEmpty());

        type(sheet, R.id.employee_designation_add_person_edt_txt, "Manager");
        click(sheet, R.id.add_person_btn);
        RecyclerView list = home.findViewById(R.id.person_list_recyclerview);
        idleUntil(() -> list.getChildCount() == 1);
        assertEquals("Carol", text(list.getChildAt(0), R.id.person_name));
        assertEquals("Person Added", ShadowToast.getTextOfLatestToast());
        // The new person is looked up by 42, the employee id typed into the sheet.
        Person saved = PersonDBHelper.getPersonById(context, 42);
        assertEquals("Manager", saved.designation);
        assertEquals("42", saved.employee_id);
    }

    @Test
    public void clickingARowOpensThePersonWithItsFingerprints() {
        addPerson(7, "Dave", "Driver");
        // Slot 0 is shown below as "Fingerprint 1", one more than the slot number.
        addFingerprint(0, 7);
        HomeActivity home = openPersonsTab();
        RecyclerView list = home.findViewById(R.id.person_list_recyclerview);
        list.getChildAt(0).performClick();

        // The row click starts PersonDetailsActivity with the person id in the PersonId extra; the
        // test then builds that screen from the same intent.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PersonDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(7, intent.getIntExtra("PersonId", -1));
        PersonDetailsActivity details = Robolectric.buildActivity(PersonDetailsActivity.class, intent).setup().get();
        // fingerprintRows is null until the details layout holds the list, hence the null check
        // before reading the count.
        idleUntil(() -> fingerprintRows(details) != null && fingerprintRows(details).getChildCount() == 1);

        assertEquals("Dave", text(details, R.id.name_person_details_txt_vw));
        assertEquals("ID: 7", text(details, R.id.id_person_details_txt_vw));
        assertEquals("Driver", text(details, R.id.designation_person_details_txt_vw));
        assertEquals("Fingerprint 1", text(fingerprintRows(details).getChildAt(0), R.id.fingerprint_name));
    }

    @Test
    public void editSavesTheNewNameAndEmptyNameShakes() {
        addPerson(3, "Erin", "Tester");
        PersonDetailsActivity details = openDetails(3);
        DialogFragment sheet = openSheet(details, R.id.edit_person_info, "Edit Person Bottom Sheet");
        // Clearing the name makes the update refused: the name field shakes and the stored name
        // stays "Erin".
        type(sheet, R.id.name_edit_person_edt_txt, "");
        click(sheet, R.id.update_person_btn);
        assertNotNull(sheet.getDialog().findViewById(R.id.name_edit_person_edt_txt).getAnimation());
        assertEquals("Erin", PersonDBHelper.getPersonById(context, 3).name);

        type(sheet, R.id.name_edit_person_edt_txt, "Erin Lee");
        type(sheet, R.id.employee_designation_edit_person_edt_txt, "Lead");
        click(sheet, R.id.update_person_btn);
        // The screen's name text is the signal that the update has reached the details view; the
        // database is checked after it.
        idleUntil(() -> "Erin Lee".equals(text(details, R.id.name_person_details_txt_vw)));

        assertEquals("Erin Lee", text(details, R.id.name_person_details_txt_vw));
        assertEquals("Lead", text(details, R.id.designation_person_details_txt_vw));
        assertEquals("Lead", PersonDBHelper.getPersonById(context, 3).designation);
    }

    @Test
    public void deleteRemovesThePersonAndClosesTheScreen() {
        // As left by a person with fingerprints opened before.
        SharedPrefManager.setSelectedPersonFingerprintCount(1);
        addPerson(5, "Finn", "Guard");
        // The controller is kept so that the home screen can be paused and resumed after the
        // delete.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        RecyclerView list = openPersonsTab(home).findViewById(R.id.person_list_recyclerview);
        PersonDetailsActivity details = openDetails(5);
        // Finn has no fingerprints, so the details screen brings the count down to 0; pressing
        // delete before then would meet the value of 1 left over.
        idleUntil(() -> SharedPrefManager.getSelectedPersonFingerprintCount() == 0);
        details.findViewById(R.id.person_details_delete_btn).performClick();
        idleUntil(details::isFinishing);
        // The test relies on a pause and resume of home to make the Persons list read the database
        // again, now without Finn.
        home.pause().resume();
        idleUntil(() -> list.getChildCount() == 0);

        assertTrue(details.isFinishing());
        assertEquals("Person Deleted", ShadowToast.getTextOfLatestToast());
        assertNull(PersonDBHelper.getPersonById(context, 5));
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void deleteIsRefusedWhileThePersonHasFingerprints() {
        addPerson(5, "Finn", "Guard");
        addFingerprint(3, 5);
        PersonDetailsActivity details = openDetails(5);
        // Waits until the screen has counted Finn's one fingerprint, so the refusal is tested
        // against his real count.
        idleUntil(() -> SharedPrefManager.getSelectedPersonFingerprintCount() == 1);
        details.findViewById(R.id.person_details_delete_btn).performClick();

        assertEquals("Please Delete All Fingerprints First", ShadowToast.getTextOfLatestToast());
        assertNotNull(PersonDBHelper.getPersonById(context, 5));
        // After the refused delete the screen stays open and the row stays stored.
        assertFalse(details.isFinishing());
    }

    private HomeActivity openPersonsTab() {
        // Builds and fully starts a fresh HomeActivity before switching it to the Persons tab.
        return openPersonsTab(Robolectric.buildActivity(HomeActivity.class).setup());
    }

    private HomeActivity openPersonsTab(ActivityController<HomeActivity> controller) {
        // Tab index 1 is selected to show the Persons list.
        HomeActivity home = controller.get();
        ((TabLayout) home.findViewById(R.id.home_tab_layout)).getTabAt(1).select();
        RecyclerView list = home.findViewById(R.id.person_list_recyclerview);
        // Waits until the list shows as many rows as the database holds, zero included, so callers
        // always get a fully loaded list.
        idleUntil(() -> list.getChildCount() == PersonDBHelper.getAllPersonsList(context).size());
        return home;
    }

    private PersonDetailsActivity openDetails(long personId) {
        // Here PersonDetailsActivity gets its person from SharedPrefManager instead of from an
        // intent.
        SharedPrefManager.setSelectedPersonId(personId);
        return Robolectric.buildActivity(PersonDetailsActivity.class).setup().get();
    }

    private static DialogFragment openSheet(FragmentActivity activity, int buttonId, String tag) {
        activity.findViewById(buttonId).performClick();
        // The sheet fragment is added after the click has been handled, so the lookup by tag waits
        // for it.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Drags a finger down the layout, as a pull to refresh. */
    private static void pullDown(SwipeRefreshLayout view) {
        // All events share one timestamp; only their kind and position shape the gesture.
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Moves run from y 60 to 960 in steps of 50, which makes nineteen moves, before the finger
        // lifts at 1000: a long downward drag from the touch at 10.
        for (int y = 60; y <= 1000; y += 50) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, 1000, 0));
        // The layout calls its listener when its spinner animation ends, which needs drawn frames.
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(view, "mListener")).onRefresh();
    }

    /**
     * findViewById gives null while the activity's layout has no such view.
     */
    private static RecyclerView fingerprintRows(FragmentActivity activity) {
        return activity.findViewById(R.id.fingerprints_person_details_recyclerview);
    }

    /**
     * Casts to EditText, so the id must name a text field inside the sheet's dialog.
     */
    private static void type(DialogFragment sheet, int id, String value) {
        ((EditText) sheet.getDialog().findViewById(id)).setText(value);
    }

    private static void click(DialogFragment sheet, int id) {
        // Clicks a view of the sheet's dialog, not one of the activity.
        sheet.getDialog().findViewById(id).performClick();
    }

    private void addPerson(long id, String name, String designation) {
        // The person id doubles as the employee id, so a person added as 1 shows "ID: 1".
        insert("person", "id", id, "name", name, "employee_id", id, "designation", designation);
    }

    private void addFingerprint(int slot, long personId) {
        // Only slot and person_id are set on a fingerprint row.
        insert("fingerprint", "slot", slot, "person_id", personId);
    }
}
