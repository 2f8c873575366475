/*
 * Runs a continuous fingerprint search against a USB sensor and shows who matched. Pressing start
 * finds a supported USB device, opens it through the SDKFunctions singleton, checks it with
 * PSword, and reads its slot usage and content data. validate then compares the device id in that
 * data with the one saved in shared preferences before startSearch launches SearchAsyncTask. Each
 * success message from the task leads to a fingerprint lookup by slot, then a person lookup, then
 * a log insert and a screen update. State is shared through static fields of SDKConstants and
 * USBUtil, and a detach broadcast closes the device and leaves the screen.
 */
package com.pelvania.inovacemini.activity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvania.inovacemini.R;
import com.pelvania.inovacemini.async.SearchAsyncTask;
import com.pelvania.inovacemini.async.interfaces.FingerprintImageListener;
import com.pelvania.inovacemini.async.interfaces.LogMsgListener;
import com.pelvania.inovacemini.async.interfaces.LogResponseMsgListener;
import com.pelvania.inovacemini.common.constants.SDKConstants;
import com.pelvania.inovacemini.common.utils.AppUtil;
import com.pelvania.inovacemini.common.utils.ImageUtils;
import com.pelvania.inovacemini.common.utils.LogUtil;
import com.pelvania.inovacemini.common.utils.SDKUtils;
import com.pelvania.inovacemini.common.utils.SharedPrefManager;
import com.pelvania.inovacemini.common.utils.TimeUtils;
import com.pelvania.inovacemini.common.utils.ToastUtil;
import com.pelvania.inovacemini.common.utils.USBUtil;
import com.pelvania.inovacemini.database.FingerprintDBHelper;
import com.pelvania.inovacemini.database.LogDBHelper;
import com.pelvania.inovacemini.database.PersonDBHelper;
import com.pelvania.inovacemini.database.interfaces.FingerprintListener;
import com.pelvania.inovacemini.database.interfaces.LogListener;
import com.pelvania.inovacemini.database.interfaces.PersonListener;
import com.pelvania.inovacemini.model.Fingerprint;
import com.pelvania.inovacemini.model.Log;
import com.pelvania.inovacemini.model.Person;
import com.pelvania.inovacemini.sdk_tools.SDKFunctions;
import com.pelvania.inovacemini.sdk_tools.Tool;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as every listener passed to the search task and the database helpers; only the read-by-id
 * results and SDK messages are handled, and the other callbacks are left empty.
 */
public class ContSearchActivity extends AppCompatActivity implements FingerprintListener, PersonListener, LogListener, LogMsgListener, LogResponseMsgListener, FingerprintImageListener {

    /**
     * stateIdle shows startLayout and hides runningLayout, and stateStarted does the reverse, so
     * only one of them is visible at a time.
     */
    private LinearLayout startLayout, runningLayout;

    private TextView infoTxtVw, timeTxtVw;
    private ImageView fingerImgVw, personImgVw;
    private Button startBtn;

    /**
     * These point at this activity and are handed to the database helpers; they are set in
     * onCreate, so they are null before it runs.
     */
    private PersonListener personListener;
    private FingerprintListener fingerprintListener;
    private LogListener logListener;

    /**
     * Action carried by the PendingIntent given to requestPermission; the receiver's filter covers
     * only attach and detach actions.
     */
    private static final String ACTION_USB_PERMISSION = "com.pelvania.inovacemini";

    private PendingIntent mPermissionIntent;
    private IntentFilter filter;

    /**
     * Copied from hKey[0] after UsbOpen returns 0, and passed to CloseCard when the device is
     * detached.
     */
    int mhKey = 0;

    private static final String TAG = "CONTINUOUS SEARCH Activity";

    /**
     * Acquired in onCreate and released in onDestroy, so the screen stays on (dimmed) for the
     * activity's whole life while the search runs.
     */
    protected PowerManager.WakeLock mWakeLock;

    private Runnable infoRunnable;
    private Calendar calendar;
    private String msg = "";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cont_search);

        AppUtil.setActivityContext(this, this);

        personListener = this;
        fingerprintListener = this;
        logListener = this;

        PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // No timeout is given, so the lock is held until the release in onDestroy.
        mWakeLock = mPowerManager.newWakeLock( PowerManager.SCREEN_DIM_WAKE_LOCK, "app:com.pelvania.inovacemini");
        mWakeLock.acquire();

        // The up arrow is handled in onOptionsItemSelected, which routes it to onBackPressed so
        // the search flag is cleared.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        startLayout = findViewById(R.id.cont_search_start_linear_layout);
        runningLayout = findViewById(R.id.cont_search_running_linear_layout);

        infoTxtVw = findViewById(R.id.con_search_txt_vw);
        timeTxtVw = findViewById(R.id.con_search_time_txt_vw);

        startBtn = findViewById(R.id.con_search_start_btn);

        fingerImgVw = findViewById(R.id.con_search_finger_img_vw);
        personImgVw = findViewById(R.id.con_search_person_img_vw);

        setButtonActions();

        // USBUtil keeps the manager statically, and the start button handler reads it back from
        // there.
        USBUtil.setUsbManager((UsbManager) getSystemService(Context.USB_SERVICE));
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);

        // Only attach and detach actions are watched; the same filter is reused when the receiver
        // is registered again in onRestart.
        filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        registerReceiver(mUsbReceiver, filter);

        // The screen starts idle, with the start button enabled.
        stateIdle();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop unregistered the receiver, so it is registered again when the screen comes back.
        registerReceiver(mUsbReceiver, filter);
    }

    @Override
    protected void onStop() {
        try {
            // unregisterReceiver throws if the receiver is not registered. The receiver is
            // registered in onCreate and again in onRestart, so each onStop has one to remove.
            unregisterReceiver(mUsbReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Pairs with the acquire in onCreate.
        mWakeLock.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Clears the shared flag that startSearch sets to true before launching SearchAsyncTask,
        // then resets the views before finishing.
        SDKConstants.globalControl = false;
        stateIdle();
        finish();
    }

    private void setButtonActions() {
        // Setup runs in a fixed order: find the device, check permission, open, PSword, read slot
        // usage, read content data, validate. Any failing step logs, shows a toast and returns,
        // leaving the screen idle.
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The first attached device matching either accepted vendor and product pair is
                // used, and the loop stops there.
                boolean deviceFound = false;
                Iterator<UsbDevice> iterator = USBUtil.getUsbManager().getDeviceList().values().iterator();
                while (iterator.hasNext()) {
                    UsbDevice usbDevice = iterator.next();

                    // Matches the first accepted pair; the log text gives this vendor id in hex.
                    if (8457 == usbDevice.getVendorId()
                            && 30264 == usbDevice.getProductId()) {
                        deviceFound = true;
                        USBUtil.setDevice(usbDevice);
                        // requestPermission returns at once and shows the system dialog; the
                        // hasPermission check below reads the current grant, so a grant made in
                        // the dialog takes effect on the next press of start.
                        USBUtil.getUsbManager().requestPermission(USBUtil.getDevice(), mPermissionIntent);
                        debugLog("Find this usb device vID:0x2109");
                        break;
                    }

                    if (1107 == usbDevice.getVendorId()
                            && 36869 == usbDevice.getProductId()) {
                        deviceFound = true;
                        USBUtil.setDevice(usbDevice);
                        USBUtil.getUsbManager().requestPermission(USBUtil.getDevice(), mPermissionIntent);
                        debugLog("Find this usb device vID:0x0453");
                        break;
                    }
                }
                if (deviceFound) {
                    if (USBUtil.getUsbManager().hasPermission(USBUtil.getDevice()) == false) {
                        logMsg("No Permission!");
                    } else {
                        try {
                            // The held instance is cleared before UsbOpen, the same reset the
                            // detach handler does after CloseCard.
                            SDKFunctions.setInstance(null);
                            int[] hKey = new int[1];

                            // Zero means the open worked; any other value is an error code that is
                            // logged and ends setup.
                            int nRet = SDKFunctions.getInstance().UsbOpen();
                            if (nRet == 0) {
                                mhKey = hKey[0];
                                debugLog("open device success hkey :" + Tool.int2HexStr(mhKey));
                            }
                            else {
                                debugLog("open device fail error code :" + nRet);
                                ToastUtil.showErrorToast(ContSearchActivity.this, "Couldn't connect. Not a Inovace Device");
                                return;
                            }
                        } catch (Exception e) {
                            debugLog("Exception: => " + e.toString());
                            ToastUtil.showErrorToast(ContSearchActivity.this, "Couldn't connect.");
                            return;
                        }

                        debugLog("ID: " + intToHexString(SDKConstants.DEV_ADDR));

                        // The fixed int is split into four big-endian bytes by intToByteArray and
                        // passed to PSword; only a zero result lets setup go on.
                        byte[] PSword2 = intToByteArray(-174748789);

                        int nRet = SDKFunctions.getInstance().PSword(PSword2);

                        if (nRet != 0) {
                            debugLog("Password Verify: " + nRet);
                            // On a failed check, synoprintf is called and its return is only
                            // logged before setup stops.
                            nRet = SDKFunctions.getInstance().synoprintf();
                            debugLog("my return:" + nRet);
                            ToastUtil.showErrorToast(ContSearchActivity.this, "Couldn't connect. Unauthorised Device");
                            return;
                        } else {
                            // The one-element arrays are out-parameters filled by getUserContent;
                            // slotIds gives it 256 bytes to write into.
                            int maxSlot[] = new int[1];
                            int usedCount[] = new int[1];
                            byte[] slotIds = new byte[256];

                            if (SDKUtils.getUserContent(maxSlot, slotIds, usedCount) != 0) {
                                debugLog("Has User Content Not OK");
                                ToastUtil.showErrorToast(ContSearchActivity.this, "Couldn't connect. Invalid User Data");
                                return;
                            } else {
                                // With usedCount[0] at 0 the count is forced to 0. Otherwise one is
                                // added to the reported value, e.g. 4 becomes fingerCnt 5.
                                if (usedCount[0] == 0) {
                                    debugLog("Fingerprint Count: " + maxSlot[0]);
                                    SDKConstants.fingerCnt = 0;
                                } else {
                                    maxSlot[0] = maxSlot[0] + 1;
                                    debugLog("Fingerprint Count: " + maxSlot[0]);
                                    SDKConstants.fingerCnt = maxSlot[0];
                                }
                            }

                            // CONTENT_DATA is logged next and its first four bytes are read by
                            // validate, so this 32-byte read has to succeed first.
                            if (SDKUtils.getUserContent(1, new byte[32]) != 0) {
                                logMsg("Has DATA Content Not OK");
                                ToastUtil.showErrorToast(ContSearchActivity.this, "Couldn't connect. Invalid Device ID");
                                return;
                            }

                            debugLog(bytesToHexString(SDKConstants.CONTENT_DATA));

                            validate();
                        }
                    }
                } else {
                    logMsg("Can't find this device!");
                    ToastUtil.showErrorToast(ContSearchActivity.this, "Please connect a Device first");
                }
            }
        });
    }

    /**
     * An attach is only logged. A detach closes the SDK handle, resets the views and leaves the
     * screen through onBackPressed, which also clears globalControl.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // The "device" key is the same as UsbManager.EXTRA_DEVICE; the log line reads the
                // device's name and protocol from it.
                UsbDevice mUsbDevice = intent.getParcelableExtra("device");
                LogUtil.debugLog("com.pelvania.inovacemini", "Add:  DeviceName:  " + mUsbDevice.getDeviceName() + "  DeviceProtocol: " + mUsbDevice.getDeviceProtocol() + "\n");
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice mUsbDevice = intent.getParcelableExtra("device");
                LogUtil.debugLog("com.pelvania.inovacemini", "Del: DeviceName:  " + mUsbDevice.getDeviceName() + "  DeviceProtocol: " + mUsbDevice.getDeviceProtocol() + "\n");
                // CloseCard is called with mhKey, and the instance cleared, only while an instance
                // is held.
                if (SDKFunctions.getInstance() != null) {
                    SDKFunctions.getInstance().CloseCard(mhKey);
                    SDKFunctions.setInstance(null);
                }
                stateIdle();
                onBackPressed();
            }

        }
    };

    private void validate() {
        // Takes the first four bytes of the content data as text in the platform charset, so they
        // must be digits for parseInt; for example the characters 0, 0, 4, 2 give "0042", which
        // parses to 42.
        byte[] s = {SDKConstants.CONTENT_DATA[0], SDKConstants.CONTENT_DATA[1], SDKConstants.CONTENT_DATA[2], SDKConstants.CONTENT_DATA[3]};
        String str = new String(s);

        debugLog(str);

        // A stored id of 0 means no device is registered yet. The first device is saved and
        // announced, but the search does not start; the user has to press start again.
        if (SharedPrefManager.getRegDeviceId() == 0) {
            SharedPrefManager.setRegDeviceId(Integer.parseInt(str));
            ToastUtil.showSuccessToast(ContSearchActivity.this, "Registered a New Device " + SharedPrefManager.getRegDeviceId());
        } else {
            // Only a matching id starts the search; a mismatch shows a toast and the screen stays
            // idle.
            if (Integer.parseInt(str) == SharedPrefManager.getRegDeviceId()) {
                ToastUtil.showSuccessToast(ContSearchActivity.this, "Device " + SharedPrefManager.getRegDeviceId() + " Connected");
                startSearch();
            } else {
                ToastUtil.showErrorToast(ContSearchActivity.this, "Device ID Didn't Match");
            }
        }
    }

    private void startSearch() {
        // Set before the task is executed, so the flag is already true when the task starts.
        SDKConstants.globalControl = true;
        // The activity is passed as each of the task's four constructor arguments.
        SearchAsyncTask searchAsyncTask = new SearchAsyncTask(ContSearchActivity.this, ContSearchActivity.this, ContSearchActivity.this, this);

        // THREAD_POOL_EXECUTOR lets the long-running search run alongside the database helper
        // tasks, which are launched on the same pool.
        searchAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);

        stateStarted();
    }

    private void stateStarted() {
        // Disabling start keeps a second search task from being launched while one is running.
        startBtn.setEnabled(false);

        startLayout.setVisibility(View.GONE);
        runningLayout.setVisibility(View.VISIBLE);

        logMsg("Put Finger on the Sensor");
    }

    /**
     * Called from onCreate, onBackPressed and the detach handler; it touches views directly, so it
     * runs on the UI thread.
     */
    private void stateIdle() {
        startLayout.setVisibility(View.VISIBLE);
        runningLayout.setVisibility(View.GONE);

        startBtn.setEnabled(true);

        logMsg("Connect the device and press start");
    }

    /**
     * Posts to the UI thread so that background callbacks and the USB receiver can call it.
     */
    private void logMsg(final String message){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                infoTxtVw.setText(message);
            }
        });
    }

    /**
     * A null bitmap shows the default avatar; a new finger image passes null to clear the previous
     * match's photo.
     */
    private void logPersonImage(final Bitmap bitmap){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bitmap == null) {
                    personImgVw.setImageDrawable(getResources().getDrawable(R.drawable.ic_avatar));
                } else {
                    personImgVw.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * Each byte becomes two uppercase hex digits, with 0xFF masking off sign extension: -1 gives
     * "FF" and 10 gives "0A", so n bytes give 2n characters.
     */
    public static final String bytesToHexString(byte[] bArray) {
        StringBuffer sb = new StringBuffer(bArray.length);
        String sTemp;
        for (int i = 0; i < bArray.length; i++) {
            sTemp = Integer.toHexString(0xFF & bArray[i]);

            if (sTemp.length() < 2)
                sb.append(0);

            sb.append(sTemp.toUpperCase());

        }
        return sb.toString();
    }

    /**
     * Writes the four bytes from most to least significant, each as two digits; 6699 (0x1A2B)
     * gives "00001A2B".
     */
    public static final String intToHexString(int nNum) {
        StringBuffer sb = new StringBuffer(4);
        String sTemp;
        for (int i = 0; i < 4; i++) {
            sTemp = Integer.toHexString((nNum >> ((3 - i) * 8)) & 0xFF);

            if (sTemp.length() < 2)
                sb.append(0);

            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }

    private void debugLog(String message) {
        // The "" + message concatenation turns a null message into the text "null" instead of
        // passing null.
        LogUtil.debugLog("com.pelvania.inovacemini", "" + message);
    }

    /**
     * Call back from SDK methods.
     * @param image
     */
    @Override
    public void onBitmapImageReceived(Bitmap image) {
        // The view is set directly, so this callback has to arrive on the UI thread;
        // logPersonImage posts its own update.
        fingerImgVw.setImageBitmap(image);
        logPersonImage(null);
    }

    /**
     * Call back from SDK methods.
     * @param res
     */
    @Override
    public void onResponseMsgReceived(String res) {
        // Messages carry either the failure marker or the success marker followed by the slot
        // number, such as "SEARCHSUCCESS7" giving slot 7; parseInt needs the rest of the string to
        // be only digits.
        if(res.contains("SEARCHFAILED")){
            logMsg("Not Recognised");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timeTxtVw.setText(" ");
                }
            });
        } else if(res.contains("SEARCHSUCCESS")) {
            int slot  = Integer.parseInt(res.replace("SEARCHSUCCESS", ""));
            debugLog(" Search Success: Slot: " + slot);
            debugLog("TEMPLATE ID" + slot);
            // Starts the lookup chain: fingerprint by slot, then onFingerprintReceived reads the
            // person, then onPersonReceived inserts the log.
            FingerprintDBHelper fingerprintDBHelper = new FingerprintDBHelper(ContSearchActivity.this, fingerprintListener);
            fingerprintDBHelper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "read_by_id", slot);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate; other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onFingerprintReceived(Fingerprint fingerprint) {
        // A null result means no fingerprint row exists for the matched slot, which is reported as
        // data left on the device from earlier use.
        if (fingerprint == null) {
            ToastUtil.showErrorToast(ContSearchActivity.this, "Looks like the Device hasn't been cleared properly after previous use");
        } else {
            PersonDBHelper personDBHelper = new PersonDBHelper(ContSearchActivity.this, personListener);
            personDBHelper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "read_by_id", fingerprint.person_id);
            debugLog(" Search Success: Person ID: " + fingerprint.person_id);
        }
    }


    @Override
    public void onFingerprintInserted(String result) {
    }


    @Override
    public void onFingerprintUpdated(String result) {
    }


    @Override
    public void onFingerprintDeleted(String result) {
    }


    @Override
    public void onFingerprintListReceived(List<Fingerprint> fingerprintList) {
    }


    @Override
    public void onFingerprintCursorReceived(Cursor fingerprintCursor) {
    }


    @Override
    public void onPersonReceived(Person person) {
        // The match time is stored in calendar and saved with the person's id through an
        // asynchronous insert; onLogInserted ignores the result.
        calendar = Calendar.getInstance();
        Log log = new Log(1, calendar, person.id);

        LogDBHelper logDBHelper = new LogDBHelper(this, logListener);
        logDBHelper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "insert", log);

        debugLog(" Search Success: Person Name: " + person.name);

        msg = person.name;

        // The time is taken from a second Calendar.getInstance call and set on the view directly,
        // so this callback must run on the UI thread.
        timeTxtVw.setText(TimeUtils.getDateString(Calendar.getInstance()));

        // People without a stored image get the default avatar.
        logPersonImage(person.image == null ? null : ImageUtils.getBitmapFromByteArray(person.image));
        logMsg(msg);
    }


    @Override
    public void onPersonInserted(String result) {
    }


    @Override
    public void onPersonUpdated(String result) {
    }


    @Override
    public void onPersonDeleted(String result) {
    }


    @Override
    public void onPersonListReceived(List<Person> personList) {
    }


    @Override
    public void onPersonCursorReceived(Cursor personCursor) {
    }

    /**
     * Call back from SDK methods.
     * @param msg
     */
    @Override
    public void onMsgReceived(String msg) {
        // SDK progress messages are only written to the debug log.
        debugLog(msg);
    }

    /**
     * Call back from the log database.
     * @param result
     */
    @Override
    public void onLogInserted(String result) {
    }


    @Override
    public void onLogUpdated(String result) {
    }


    @Override
    public void onLogDeleted(String result) {
    }


    @Override
    public void onLogListReceived(List<Log> logList) {
    }


    @Override
    public void onLogCursorReceived(Cursor logCursor) {
    }

    /**
     * Big-endian split with each part masked to its low eight bits, so 0x01020304 gives {1, 2, 3,
     * 4}.
     */
    public static byte[] intToByteArray(int value) {
        return new byte[] {
                (byte)(value >> 24 & 255),
                (byte)(value >> 16 & 255),
                (byte)(value >> 8 & 255),
                (byte)(value & 255),
        };
    }
}
