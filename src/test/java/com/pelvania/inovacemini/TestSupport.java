package com.pelvania.inovacemini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelvania.inovacemini.common.constants.SDKConstants;
import com.pelvania.inovacemini.common.utils.SharedPrefManager;
import com.pelvania.inovacemini.database.DBHelper;
import com.pelvania.inovacemini.network.MinVersionServer;
import com.pelvania.inovacemini.network.NetworkConstants;
import com.pelvania.inovacemini.sdk_tools.SDKFunctions;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the tests: the sensor on USB, fingers, the version server, and waiting for
 * AsyncTask, Volley and Glide results on the main looper.
 */
public class TestSupport {

    /** Idles the main looper until the condition holds, for at most about ten seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Attaches the fingerprint sensor (vendor 0x2109, product 0x7638) with its permission. */
    public static UsbDevice attachSensor() {
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mVendorId", 0x2109);
        ReflectionHelpers.setField(device, "mProductId", 0x7638);
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Initialised preferences, a new database, and an empty sensor attached with its permission. */
    public static void freshDatabaseAndSensor() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPrefManager.initialize(context);
        DBHelper.getInstance(context).closeDbOpenHelper();
        SDKFunctions.getInstance().PSEmpty(0);
        // The app's count of the emptied sensor; a count of 256 left by an earlier test would refuse enrolls.
        SDKConstants.fingerCnt = 0;
        attachSensor();
    }

    /** What ManagerActivity's Prepare button leaves on the sensor: the ID on notepad page 1 and the password. */
    public static void prepareDevice(String id) {
        SDKFunctions.getInstance().PSWriteIndexTable(0, 1, Arrays.copyOf(id.getBytes(), 32));
        SDKFunctions.getInstance().PSSetPwd(0, new byte[]{(byte) 0xF5, (byte) 0x95, (byte) 0x8B, (byte) 0x8B});
    }

    /** A listener that ignores every callback. */
    @SuppressWarnings("unchecked")
    public static <T> T noop(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> null);
    }

    /** A finger image: every pixel holds the finger's number. */
    public static byte[] finger(int number) {
        byte[] image = new byte[256 * 288];
        Arrays.fill(image, (byte) number);
        return image;
    }

    /** Starts the version stand-in answering with status and body, and points the app at it. */
    public static MinVersionServer startVersionServer(int status, Object body) throws Exception {
        MinVersionServer server = new MinVersionServer(status, body);
        ReflectionHelpers.setStaticField(NetworkConstants.class, "minVersionUrl", server.getUrl());
        return server;
    }

    /** Places the finger each time the app's task may be waiting for it, until done holds. */
    public static void place(int finger, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            SDKFunctions.touch(finger(finger));
            for (int j = 0; j < 10 && !done.getAsBoolean(); j++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** The template stored in the sensor's slot. */
    public static byte[] sensorTemplate(int slot) {
        byte[] template = new byte[512];
        assertEquals(0, SDKFunctions.getInstance().loadChar(0, 1, slot));
        SDKFunctions.getInstance().upChar(0, 1, template, 512);
        return template;
    }

    /** Inserts a row of column, value pairs straight into the app's database. */
    public static void insert(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        DBHelper.getInstance(RuntimeEnvironment.getApplication()).insert(table, values);
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}
