/*
 * Drives the advanced options, database backup and device manager screens under Robolectric
 * against a fresh database and sensor, pressing their buttons and checking toasts, dialogs,
 * database rows and sensor slots. Each test seeds data through PersonDBHelper and
 * FingerprintDBHelper, builds the screen, then uses click and confirm to press a button and run
 * the main looper before asserting. Sensor contents are read back through the SDKFunctions
 * instance taken when the test object is built. Teardown clears the global control flag, closes
 * the database and drops any SDKFunctions replacement so the next test starts over.
 */
package com.pelvania.inovacemini;

import static com.pelvania.inovacemini.TestSupport.place;
import static com.pelvania.inovacemini.TestSupport.sensorTemplate;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelvania.inovacemini.activity.debug.ManagerActivity;
import com.pelvania.inovacemini.activity.settings.AdvancedOptionsActivity;
import com.pelvania.inovacemini.activity.settings.BackupDBActivity;
import com.pelvania.inovacemini.common.constants.SDKConstants;
import com.pelvania.inovacemini.common.utils.SharedPrefManager;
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

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The advanced options, database backup and device manager screens. */
@RunWith(RobolectricTestRunner.class)
public class DeviceToolsTest {

    /**
     * Password bytes the manager's init step is expected to set: after init, PSword(KEY) must
     * return 0, and after rollback the no-argument PSword must.
     */
    private static final byte[] KEY = {(byte) 0xF5, (byte) 0x95, (byte) 0x8B, (byte) 0x8B};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken from getInstance when the test object is built, so this reference keeps pointing at
     * the default instance even after a test installs a replacement with setInstance.
     */
    private final SDKFunctions sdk = SDKFunctions.getInstance();

    @Before
    public void setUp() {
        // Every test starts from an empty database and an empty sensor.
        TestSupport.freshDatabaseAndSensor();
    }

    @After
    public void stopTasks() {
        // The manager test sees this flag fall back to false when an enroll finishes, so clearing
        // it here leaves no device task marked as running for the next test.
        SDKConstants.globalControl = false;
        DBHelper.getInstance(app).closeDbOpenHelper();
        // Removes any replacement a test installed, such as the storeChar overrides in the
        // refresh-failure test.
        SDKFunctions.setInstance(null);
    }

    @Test
    public void advancedOptionsConnectsRefreshesTheDeviceClearsAllAndOpensBackup() throws Exception {
        // Prepares device 1234, so connecting later reports "Device 1234 Connected".
        TestSupport.prepareDevice("1234");
        new PersonDBHelper(app, TestSupport.noop(PersonListener.class))
                .execute("insert", new Person(1, "Ana", "E1", "Staff")).get();
        // Each template is filled with its own slot number, so a sensor slot can be matched to its
        // database row byte for byte.
        byte[] t4 = template(4);
        byte[] t6 = template(6);
        new FingerprintDBHelper(app, TestSupport.noop(FingerprintListener.class)).execute("insert_list",
                List.of(new Fingerprint(4, 1, t4), new Fingerprint(6, 1, t6))).get();
        AdvancedOptionsActivity activity = Robolectric.buildActivity(AdvancedOptionsActivity.class).setup().get();

        // Before connecting, clear-all and restore each only show the connect-first toast, which
        // gives two toasts.
        click(activity, R.id.advanced_clear_all_btn);
        click(activity, R.id.advanced_restore_btn);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Please connect the device first", ShadowToast.getTextOfLatestToast());

        click(activity, R.id.advanced_connect_btn);
        assertEquals("Device 1234 Connected", ShadowToast.getTextOfLatestToast());

        // Restore asks for confirmation and then shows a progress dialog; once that dialog exists,
        // two seconds of main-looper time let the refresh write each database template into its
        // sensor slot.
        click(activity, R.id.advanced_restore_btn);
        confirm();
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.current_progress_bar) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertArrayEquals(t4, sensorTemplate(4));
        assertArrayEquals(t6, sensorTemplate(6));

        click(activity, R.id.advanced_clear_all_btn);
        confirm();
        assertEquals("All data cleared", ShadowToast.getTextOfLatestToast());
        // A non-zero loadChar result for slot 4 shows the sensor slot was emptied along with both
        // database tables.
        assertNotEquals(0, sdk.loadChar(0, 1, 4));
        assertTrue(FingerprintDBHelper.getAllFingerprintList(app).isEmpty());
        assertTrue(PersonDBHelper.getAllPersonsList(app).isEmpty());

        click(activity, R.id.advanced_backup_btn);
        assertEquals(BackupDBActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedRefreshClosesItsDialogAndTheScreenLetsGoOfItsReceiver() throws Exception {
        TestSupport.prepareDevice("1234");
        new PersonDBHelper(app, TestSupport.noop(PersonListener.class))
                .execute("insert", new Person(1, "Ana", "E1", "Staff")).get();
        new FingerprintDBHelper(app, TestSupport.noop(FingerprintListener.class)).execute("insert_list",
                List.of(new Fingerprint(4, 1, template(4)))).get();
        // The controller is kept so the activity can be run to destroy at the end and its
        // receivers checked.
        ActivityController<AdvancedOptionsActivity> controller = Robolectric.buildActivity(AdvancedOptionsActivity.class).setup();
        AdvancedOptionsActivity activity = controller.get();
        click(activity, R.id.advanced_connect_btn);

        // The first pass makes storeChar return 1, the second makes it throw; both must end with
        // the progress dialog closed and the same failure toast, so a non-zero return is handled
        // like an exception.
        for (boolean throwing : new boolean[]{false, true}) {
            // Installed before each restore so that refresh uses this replacement.
            SDKFunctions.setInstance(new SDKFunctions() {
                @Override
                public int storeChar(int addr, int buffer, int slot) throws IOException {
                    if (throwing) {
                        throw new IOException("store failed");
                    }
                    return 1;
                }
            });
            click(activity, R.id.advanced_restore_btn);
            confirm();
            TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.current_progress_bar) != null);
            // The dialog is captured before idling so isShowing can still be checked on it after
            // it has been dismissed.
            Dialog progress = ShadowDialog.getLatestDialog();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertFalse("progress dialog left up, store throwing: " + throwing, progress.isShowing());
            assertEquals("Failed to refresh device data", ShadowToast.getTextOfLatestToast());
        }

        // Once the activity is destroyed, the USB detach receiver it registered must be gone.
        controller.pause().stop().destroy();
        shadowOf(app).assertNoBroadcastListenersOfActionRegistered(activity, UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    @Test
    public void backupExportsTheDatabaseAndImportsAGoodFileButNoOther() throws Exception {
        // Only Ana exists at export time, so the exported file holds just her.
        new PersonDBHelper(app, TestSupport.noop(PersonListener.class))
                .execute("insert", new Person(1, "Ana", "E1", "Staff")).get();
        BackupDBActivity backup = Robolectric.buildActivity(BackupDBActivity.class).setup().get();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Created here so the export has a folder to write into.
        downloads.mkdirs();
        click(backup, R.id.advanced_export_db_btn);
        assertEquals("DB Exported to Downloads folder", ShadowToast.getTextOfLatestToast());
        // Adding Bo after the export makes the database differ from the file, so a real import
        // shows up as a drop back to one person.
        new PersonDBHelper(app, TestSupport.noop(PersonListener.class))
                .execute("insert", new Person(2, "Bo", "E2", "Staff")).get();

        File notes = new File(app.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "Ana E1 Staff".getBytes());
        // The result goes straight to onActivityResult with request code 207; a plain text file
        // must be refused and leave both persons in place.
        backup.onActivityResult(207, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        assertEquals("DB Import Failed", ShadowToast.getTextOfLatestToast());
        assertEquals(2, PersonDBHelper.getAllPersonsList(app).size());

        // The export is the only file in Downloads here, so listFiles()[0] is that backup;
        // importing it replaces the database and leaves only Ana.
        backup.onActivityResult(207, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(downloads.listFiles()[0])));
        assertEquals("DB Imported to Device", ShadowToast.getTextOfLatestToast());
        assertEquals("Ana", PersonDBHelper.getAllPersonsList(app).get(0).name);
        assertEquals(1, PersonDBHelper.getAllPersonsList(app).size());
    }

    @Test
    public void managerRunsEveryDeviceToolAndPreparesAndRollsBackADevice() throws Exception {
        // A zeroed notepad page 1 and a zeroed password give the sensor a known starting point for
        // the init and rollback checks at the end.
        sdk.PSWriteIndexTable(0, 1, new byte[32]);
        sdk.PSSetPwd(0, new byte[4]);
        // The database template for slot 0 is filled with 3s, which later appear in the upChar log
        // as "03 03 03".
        byte[] dbTemplate = template(3);
        new FingerprintDBHelper(app, TestSupport.noop(FingerprintListener.class)).execute("insert_list",
                List.of(new Fingerprint(0, 1, dbTemplate))).get();
        ManagerActivity m = Robolectric.buildActivity(ManagerActivity.class).setup().get();
        TextView log = m.findViewById(R.id.manager_TVLog);
        ProgressBar bar = m.findViewById(R.id.manager_bar);

        // Opening enables Close, and the device message then reports a user fingerprint length of
        // 0.
        click(m, R.id.manager_BOpen);
        assertTrue(log.getText().toString().contains("open device success"));
        assertTrue(m.findViewById(R.id.manager_BClose).isEnabled());
        click(m, R.id.manager_devMsg);
        assertTrue(log.getText().toString().contains("User Fingerprint Length: 0"));

        click(m, R.id.manager_upImage);
        ImageView image = m.findViewById(R.id.manager_fingerImage);
        place(5, () -> image.getDrawable() != null);
        // Stop ends the image capture and re-enables Enroll.
        click(m, R.id.manager_BStop);
        assertTrue(m.findViewById(R.id.manager_BTEnroll).isEnabled());
        Thread.sleep(200); // the capture task sees Stop within 20 ms

        // Enroll moves the bar to 50 after one capture and to 100 when done, with the global flag
        // cleared; loadChar for slot 0 then returns 0, so the new template is stored there.
        click(m, R.id.manager_BTEnroll);
        place(7, () -> bar.getProgress() == 50);
        place(7, () -> bar.getProgress() == 100 && !SDKConstants.globalControl);
        assertEquals(0, sdk.loadChar(0, 1, 0));

        // Search is expected to match the template just enrolled in slot 0; Stop then ends it.
        click(m, R.id.manager_BSearch);
        place(7, () -> log.getText().toString().contains("SEARCHSUCCESS0"));
        click(m, R.id.manager_BStop);

        // downChar sends the database template of slot 0 to sensor slot 1, upChar logs template
        // bytes in hex (here the 3s of that template), and Clear empties sensor slot 0 again.
        click(m, R.id.manager_downChar);
        assertArrayEquals(dbTemplate, sensorTemplate(1));
        click(m, R.id.manager_upChar);
        assertTrue(log.getText().toString().contains("g_TempData upChar = \n03 03 03 "));
        click(m, R.id.manager_BTClear);
        assertNotEquals(0, sdk.loadChar(0, 1, 0));

        // With the ID field empty, init only shows a toast; with 4321 it writes the ID bytes,
        // padded with zeros to 32, into notepad page 1, sets the KEY password and closes the
        // device.
        click(m, R.id.manager_init_device);
        assertTrue(ShadowToast.showedToast("Please Insert Device ID"));
        ((EditText) m.findViewById(R.id.manager_device_number)).setText("4321");
        click(m, R.id.manager_init_device);
        assertArrayEquals(Arrays.copyOf("4321".getBytes(), 32), notepadPage1());
        assertEquals(0, sdk.PSword(KEY));
        assertFalse(m.findViewById(R.id.manager_BClose).isEnabled());

        click(m, R.id.manager_device_id_swap);
        assertEquals(0xF58B958B, SharedPrefManager.getDeviceId());
        // The device is reopened before rollback, which must restore the zeroed page and the
        // default password and close the device again.
        click(m, R.id.manager_BOpen);
        assertTrue(m.findViewById(R.id.manager_BClose).isEnabled());
        click(m, R.id.manager_rollback_device);
        assertArrayEquals(new byte[32], notepadPage1());
        assertEquals(0, sdk.PSword());
        assertFalse(m.findViewById(R.id.manager_BClose).isEnabled());
    }

    @Test
    public void managerDownCharWithNoTemplateInTheDatabaseOnlyLogsIt() {
        // With an empty database, downChar only writes to the log that slot 0 has no template.
        ManagerActivity m = Robolectric.buildActivity(ManagerActivity.class).setup().get();
        click(m, R.id.manager_downChar);
        assertTrue(((TextView) m.findViewById(R.id.manager_TVLog)).getText().toString().contains("No template in database slot 0"));
    }

    /**
     * Runs the main looper after the click so the handlers, dialogs and toasts the click posted
     * exist before the test asserts.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button of the latest dialog, which must be an AlertDialog, then runs
     * the main looper so the confirmed action starts.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A 512-byte template with every byte set to value, which makes each test template
     * recognisable by its content.
     */
    private static byte[] template(int value) {
        byte[] template = new byte[512];
        Arrays.fill(template, (byte) value);
        return template;
    }

    /**
     * Reads notepad page 1 into 32 bytes and fails the test unless the read returns 0.
     */
    private byte[] notepadPage1() {
        byte[] page = new byte[32];
        assertEquals(0, sdk.PSReadIndexTable_2(0, 1, page));
        return page;
    }
}
