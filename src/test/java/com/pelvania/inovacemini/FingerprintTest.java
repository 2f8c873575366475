/*
 * Exercises enroll, sync and delete on the person details screen against a fresh database and a
 * sensor prepared as device 1234, checking toasts, dialog progress, database rows and sensor
 * slots. The helpers seed persons and fingerprint rows through the database helpers and then run
 * the main looper; open builds the details screen for a selected person, and row lays out the
 * fingerprint list to reach its first item. failOpen swaps in a UsbManager whose device vanishes
 * after each permission request, so every connect attempt fails. Tests that skip the first-enroll
 * registration set the registered device id to 1234 beforehand.
 */
package com.pelvania.inovacemini;

import static com.pelvania.inovacemini.TestSupport.place;
import static com.pelvania.inovacemini.TestSupport.sensorTemplate;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvania.inovacemini.activity.person.PersonDetailsActivity;
import com.pelvania.inovacemini.common.constants.SDKConstants;
import com.pelvania.inovacemini.common.utils.SharedPrefManager;
import com.pelvania.inovacemini.common.utils.USBUtil;
import com.pelvania.inovacemini.database.DBHelper;
import com.pelvania.inovacemini.database.FingerprintDBHelper;
import com.pelvania.inovacemini.database.PersonDBHelper;
import com.pelvania.inovacemini.database.interfaces.FingerprintListener;
import com.pelvania.inovacemini.database.interfaces.PersonListener;
import com.pelvania.inovacemini.model.Fingerprint;
import com.pelvania.inovacemini.model.Person;
import com.pelvania.inovacemini.sdk_tools.SDKFunctions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Enrolling, syncing and deleting a fingerprint, and the enroll limits. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default SDKFunctions instance, used to seed sensor slots and read them back.
     */
    private final SDKFunctions sdk = SDKFunctions.getInstance();

    @Before
    public void setUp() {
        TestSupport.freshDatabaseAndSensor();
        TestSupport.prepareDevice("1234");
    }

    @After
    public void stopTasks() {
        // Clears the device-task flag and closes the database so the next test has nothing left
        // running or open.
        SDKConstants.globalControl = false;
        DBHelper.getInstance(app).closeDbOpenHelper();
    }

    @Test
    public void enrollRegistersDeviceThenSavesTwoCapturesAndTheirTemplate() throws Exception {
        addPerson(1);
        View enroll = open(1).findViewById(R.id.person_fingerprint_enroll_btn);
        // On the first click the device is not yet registered, so it is only registered; the
        // second click connects and opens the enroll dialog.
        enroll.performClick();
        assertEquals("Registered a New Device 1234", ShadowToast.getTextOfLatestToast());
        enroll.performClick();
        assertTrue(ShadowToast.showedToast("Device 1234 Connected"));

        // The bar reaches 50 after the first capture, and the save toast follows the second
        // capture.
        ProgressBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_enroll_progress_bar);
        place(7, () -> bar.getProgress() == 50);
        place(7, () -> ShadowToast.showedToast("Fingerprint Saved"));

        // The first enrollment takes slot 0, and its database row holds the same bytes as sensor
        // slot 0.
        Fingerprint saved = FingerprintDBHelper.getFingerprintBySlotId(app, 0);
        assertEquals(1, saved.person_id);
        assertArrayEquals(sensorTemplate(0), saved.template_data);
    }

    @Test
    public void enrollLimitsThreePerPersonThousandInAllLowestFreeSlot() throws Exception {
        addPerson(1);
        addPerson(2);
        // Person 1 already owns slots 0, 1 and 3, which reaches the limit of three per person and
        // leaves slot 2 as the lowest free slot.
        addRows(1, 0, 1, 3);
        // Setting the registered id skips the registration click, so one click connects.
        SharedPrefManager.setRegDeviceId(1234);

        open(1).findViewById(R.id.person_fingerprint_enroll_btn).performClick();
        assertEquals("You had already registered 3 fingerprints", ShadowToast.getTextOfLatestToast());

        View enroll = open(2).findViewById(R.id.person_fingerprint_enroll_btn);
        enroll.performClick();
        ProgressBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_enroll_progress_bar);
        place(7, () -> bar.getProgress() == 50);
        place(7, () -> ShadowToast.showedToast("Fingerprint Saved"));
        // Person 2's enroll lands in slot 2, the lowest slot not in use.
        assertEquals(2, FingerprintDBHelper.getFingerprintBySlotId(app, 2).person_id);

        // Slots 4 to 999 go to person 1; with slots 0 to 3 already taken that makes 1000 rows, the
        // total limit, so a further enroll is refused.
        int[] rest = new int[996];
        Arrays.setAll(rest, i -> i + 4);
        addRows(1, rest);
        enroll.performClick();
        assertEquals("Fingerprint Quota Exceeded. Max 1000 fingerprints", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void syncButtonReadsTheSlotsTemplateFromTheSensorIntoTheDatabase() throws Exception {
        // Slot 5 holds a template of 5s on the sensor, while its database row, made by addRows,
        // has no template data.
        byte[] template = storeOnSensor(5);
        addPerson(1);
        addRows(1, 5);
        SharedPrefManager.setRegDeviceId(1234);

        // Clicking the row's fingerprint image copies the sensor template into that row.
        row(open(1)).findViewById(R.id.fingerprint_image_view).performClick();

        assertTrue(ShadowToast.showedToast("Syncing Template"));
        assertArrayEquals(template, FingerprintDBHelper.getFingerprintBySlotId(app, 5).template_data);
    }

    @Test
    public void deleteButtonEmptiesTheSensorSlotThenDeletesTheRow() throws Exception {
        storeOnSensor(5);
        addPerson(1);
        addRows(1, 5);
        SharedPrefManager.setRegDeviceId(1234);

        row(open(1)).findViewById(R.id.fingerprint_delete_button).performClick();
        // The delete finishes asynchronously, so the test idles until its toast appears.
        TestSupport.idleUntil(() -> ShadowToast.showedToast("1 Fingerprint Deleted"));

        assertTrue(ShadowToast.showedToast("1 Fingerprint Deleted"));
        // A non-zero loadChar result for slot 5 shows the sensor slot was emptied as well as the
        // row being deleted.
        assertNotEquals(0, sdk.loadChar(0, 1, 5));
        assertTrue(FingerprintDBHelper.getAllFingerprintList(app).isEmpty());
    }

    @Test
    public void enrollRefusedAtSensorCount256ClosesItsDialog() throws Exception {
        // A template stored in slot 255 should make the enroll be refused after connecting, and
        // the enroll dialog must then close.
        storeOnSensor(255);
        addPerson(1);
        SharedPrefManager.setRegDeviceId(1234);

        open(1).findViewById(R.id.person_fingerprint_enroll_btn).performClick();

        assertTrue(ShadowToast.showedToast("Device 1234 Connected"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void readerThatFailsToOpenStopsEnrollSyncAndDelete() throws Exception {
        byte[] template = storeOnSensor(5);
        addPerson(1);
        addRows(1, 5);
        SharedPrefManager.setRegDeviceId(1234);
        // The screen and its row are built while the reader still works; only after that is
        // opening made to fail.
        PersonDetailsActivity activity = open(1);
        View row = row(activity);
        failOpen();

        activity.findViewById(R.id.person_fingerprint_enroll_btn).performClick();
        row.findViewById(R.id.fingerprint_image_view).performClick();
        row.findViewById(R.id.fingerprint_delete_button).performClick();
        // Runs the work posted by the three clicks.
        shadowOf(Looper.getMainLooper()).idle();

        // All three actions report the failed connection and none connects, so sensor slot 5 keeps
        // its template and the database row stays without one.
        assertTrue(ShadowToast.showedToast("Couldn't connect. Not a Inovace Device"));
        assertFalse(ShadowToast.showedToast("Device 1234 Connected"));
        assertArrayEquals(template, sensorTemplate(5));
        assertNull(FingerprintDBHelper.getFingerprintBySlotId(app, 5).template_data);
    }

    @Test
    public void listEmptiesWhenItsLastFingerprintIsGoneOnResume() throws Exception {
        addPerson(1);
        addRows(1, 5);
        SharedPrefManager.setSelectedPersonId(1);
        ActivityController<PersonDetailsActivity> details = Robolectric.buildActivity(PersonDetailsActivity.class).setup();
        RecyclerView list = details.get().findViewById(R.id.fingerprints_person_details_recyclerview);
        // The list loads asynchronously, so the test waits until it shows its one row.
        TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);

        // The row is deleted behind the screen's back; pausing and resuming must then reload the
        // list as empty.
        new FingerprintDBHelper(app, TestSupport.noop(FingerprintListener.class)).execute("delete", 5).get();
        details.pause().resume();
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 0);

        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** The sensor stays listed and permitted, but drops off the bus each time the app opens it. */
    private void failOpen() {
        // The current manager is kept so the wrapper can pass listing and permission checks
        // through to it.
        UsbManager usb = USBUtil.getUsbManager();
        USBUtil.setUsbManager(new UsbManager(app, null) {
            // Set by requestPermission and cleared by the next getDeviceList, so only the listing
            // right after a request comes back empty.
            private boolean asked;

            @Override
            public HashMap<String, UsbDevice> getDeviceList() {
                boolean gone = asked;
                asked = false;
                return gone ? new HashMap<>() : usb.getDeviceList();
            }

            @Override
            public boolean hasPermission(UsbDevice device) {
                return usb.hasPermission(device);
            }

            @Override
            public void requestPermission(UsbDevice device, PendingIntent intent) {
                // No permission prompt or broadcast follows; the request only marks the device as
                // gone for the next listing.
                asked = true;
            }
        });
    }

    private PersonDetailsActivity open(long personId) {
        // The details screen is built for the person selected here.
        SharedPrefManager.setSelectedPersonId(personId);
        PersonDetailsActivity activity = Robolectric.buildActivity(PersonDetailsActivity.class).setup().get();
        // Runs the screen's posted start-up work before the screen is used.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The first row of the fingerprint list, after the list has loaded and been laid out. */
    private View row(PersonDetailsActivity activity) {
        RecyclerView list = activity.findViewById(R.id.fingerprints_person_details_recyclerview);
        TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Measuring and laying out the list at 1080 by 400 makes the RecyclerView create its row
        // views; without this, getChildAt(0) would have no row to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 400);
        return list.getChildAt(0);
    }

    private byte[] storeOnSensor(int slot) {
        // A 512-byte template set to the slot number is loaded into buffer 1 and then stored from
        // buffer 1 into the slot.
        byte[] template = new byte[512];
        Arrays.fill(template, (byte) slot);
        sdk.downChar(0, 1, template, 512);
        sdk.PSStoreChar(0, 1, slot);
        return template;
    }

    private void addPerson(long id) throws Exception {
        new PersonDBHelper(app, TestSupport.noop(PersonListener.class))
                .execute("insert", new Person(id, "Person " + id, "E" + id, "Staff")).get();
        // Idling runs whatever the insert posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void addRows(long personId, int... slots) throws Exception {
        List<Fingerprint> rows = new ArrayList<>();
        for (int slot : slots) {
            // Rows made this way carry a slot and a person but no template data, which the sync
            // and open-failure tests rely on.
            rows.add(new Fingerprint(slot, personId));
        }
        new FingerprintDBHelper(app, TestSupport.noop(FingerprintListener.class)).execute("insert_list", rows).get();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
