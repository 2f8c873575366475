/*
 * Runs ContSearchActivity under Robolectric against the simulated sensor from TestSupport and
 * SDKFunctions. Each test starts with a fresh database and sensor, and the device reports ID 1234.
 * After each test, globalControl is cleared and the database helper is closed. The tests check
 * that a matched finger is logged and reported, that the first device ID registers and a different
 * one is refused, and that unplugging after a pause and resume stops the search.
 */
package com.pelvania.inovacemini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelvania.inovacemini.activity.ContSearchActivity;
import com.pelvania.inovacemini.common.constants.SDKConstants;
import com.pelvania.inovacemini.common.utils.SharedPrefManager;
import com.pelvania.inovacemini.database.DBHelper;
import com.pelvania.inovacemini.database.FingerprintDBHelper;
import com.pelvania.inovacemini.database.LogDBHelper;
import com.pelvania.inovacemini.database.PersonDBHelper;
import com.pelvania.inovacemini.database.ReportDBHelper;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** Taking attendance and the device ID check shared by the connect chains. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SDKFunctions sdk = SDKFunctions.getInstance();

    @Before
    public void setUp() {
        TestSupport.freshDatabaseAndSensor();
        // Sets the ID the simulated device reports; the second test changes it to 5678 midway.
        TestSupport.prepareDevice("1234");
    }

    @After
    public void stopTasks() {
        // Clears the flag that the third test shows a started search sets, so no search carries
        // over into the next test.
        SDKConstants.globalControl = false;
        DBHelper.getInstance(app).closeDbOpenHelper();
    }

    @Test
    public void eachPlacedFingerIsSearchedAMatchIsLoggedAndReported() throws Exception {
        // get() blocks until each insert has finished, so the person and fingerprint rows exist
        // before the activity starts.
        new PersonDBHelper(app, TestSupport.noop(PersonListener.class))
                .execute("insert", new Person(1, "Ana", "E1", "Staff")).get();
        new FingerprintDBHelper(app, TestSupport.noop(FingerprintListener.class))
                .execute("insert_list", Collections.singletonList(new Fingerprint(0, 1))).get();
        // Finger 7 was enrolled in slot 0, the first that enrollment uses.
        SDKFunctions.touch(TestSupport.finger(7));
        // Stores the touched finger's template in slot 0 of the simulated sensor, which the slot-0
        // Fingerprint row above ties to person 1.
        sdk.PSGetImage(0);
        sdk.PSGenChar(0, 1);
        sdk.PSStoreChar(0, 1, 0);
        // With 1234 already registered, pressing start connects instead of registering a new
        // device, as the second test shows.
        SharedPrefManager.setRegDeviceId(1234);

        ContSearchActivity activity = Robolectric.buildActivity(ContSearchActivity.class).setup().get();
        TextView info = activity.findViewById(R.id.con_search_txt_vw);
        activity.findViewById(R.id.con_search_start_btn).performClick();

        SDKFunctions.touch(TestSupport.finger(7));
        // Waits for the report row before checking the shown name, the log and the report.
        TestSupport.idleUntil(() -> ReportDBHelper.getAllReportList(app).size() == 1);
        assertEquals("Ana", info.getText().toString());
        assertEquals(1, LogDBHelper.getAllLogList(app).get(0).person_id);
        assertEquals(1, ReportDBHelper.getAllReportList(app).get(0).person_id);

        // Finger 9 was never enrolled, so it shows "Not Recognised" and adds no log, and the count
        // stays at 1.
        SDKFunctions.touch(TestSupport.finger(9));
        TestSupport.idleUntil(() -> info.getText().toString().equals("Not Recognised"));
        assertEquals("Not Recognised", info.getText().toString());
        assertEquals(1, LogDBHelper.getAllLogList(app).size());
        activity.onBackPressed();
    }

    @Test
    public void firstDeviceRegistersItsIdTheSameIdConnectsAnotherIsRefused() {
        ContSearchActivity first = Robolectric.buildActivity(ContSearchActivity.class).setup().get();
        View start = first.findViewById(R.id.con_search_start_btn);
        // With no ID registered, the first press only registers the device and does not start the
        // search, so the running layout stays hidden.
        start.performClick();
        assertEquals("Registered a New Device 1234", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, first.findViewById(R.id.cont_search_running_linear_layout).getVisibility());

        // A second press with the same ID connects and shows the running layout.
        start.performClick();
        assertEquals("Device 1234 Connected", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, first.findViewById(R.id.cont_search_running_linear_layout).getVisibility());
        first.onBackPressed();

        // A device reporting a different ID is refused, and the stored ID stays 1234.
        TestSupport.prepareDevice("5678");
        ContSearchActivity other = Robolectric.buildActivity(ContSearchActivity.class).setup().get();
        other.findViewById(R.id.con_search_start_btn).performClick();
        assertEquals("Device ID Didn't Match", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, other.findViewById(R.id.cont_search_running_linear_layout).getVisibility());
        assertEquals(1234, SharedPrefManager.getRegDeviceId());
    }

    @Test
    public void unpluggingAfterLeavingAndComingBackStopsTheSearch() {
        // Registered beforehand so the first press starts the search.
        SharedPrefManager.setRegDeviceId(1234);
        ActivityController<ContSearchActivity> controller = Robolectric.buildActivity(ContSearchActivity.class).setup();
        controller.get().findViewById(R.id.con_search_start_btn).performClick();
        assertTrue(SDKConstants.globalControl);

        // Goes through pause, stop, restart and resume before unplugging, so the detach broadcast
        // is handled by the activity after it came back.
        controller.pause().stop().restart().resume();
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, TestSupport.attachSensor()));
        // Runs the queued broadcast on the main looper before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SDKConstants.globalControl);
        assertTrue(controller.get().isFinishing());
    }
}
