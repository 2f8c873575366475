/*
 * Debug screen for a USB fingerprint module, reached through SDKFunctions and the SDKUtils/USBUtil
 * helpers. Open finds one of two known vendor/product pairs, opens the module and verifies the
 * password in the form chosen by SDKConstants.DEV_ADDR. It then reads the slot table and only
 * after all of that unlocks the action buttons. The other buttons either start async tasks that
 * report back through the listener callbacks, or call the SDK directly. State is shared through
 * static SDKConstants fields (DEV_ADDR, globalControl, fingerCnt, thread_i, thread_sum,
 * fingerBuf), and the chosen address is persisted with SharedPrefManager. Preparing a device
 * chains index-table write, password change, address change and close; rollback runs the reverse
 * chain.
 */
package com.pelvania.inovacemini.activity.debug;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvania.inovacemini.R;
import com.pelvania.inovacemini.async.InputAsyncTask;
import com.pelvania.inovacemini.async.SearchAsyncTask;
import com.pelvania.inovacemini.async.UpAsyncTask;
import com.pelvania.inovacemini.async.interfaces.BarProgressListener;
import com.pelvania.inovacemini.async.interfaces.FingerprintImageListener;
import com.pelvania.inovacemini.async.interfaces.LogMsgListener;
import com.pelvania.inovacemini.async.interfaces.LogResponseMsgListener;
import com.pelvania.inovacemini.common.constants.SDKConstants;
import com.pelvania.inovacemini.common.utils.AppUtil;
import com.pelvania.inovacemini.common.utils.LogUtil;
import com.pelvania.inovacemini.common.utils.SDKUtils;
import com.pelvania.inovacemini.common.utils.SharedPrefManager;
import com.pelvania.inovacemini.common.utils.ToastUtil;
import com.pelvania.inovacemini.common.utils.USBUtil;
import com.pelvania.inovacemini.database.FingerprintDBHelper;
import com.pelvania.inovacemini.model.Fingerprint;
import com.pelvania.inovacemini.sdk_tools.SDKFunctions;
import com.pelvania.inovacemini.sdk_tools.Tool;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class ManagerActivity extends AppCompatActivity implements View.OnClickListener, LogResponseMsgListener, LogMsgListener, FingerprintImageListener, BarProgressListener {

    private Button mOpen;
    private Button mClose;
    private Button mEnroll;
    private Button mDevMsg;
    private Button mUpImage;
    private Button mSearch;
    private Button mClear;
    private Button mStop;
    private Button mUpChar;
    private Button mDownChar;
    private TextView mResponseTextView;
    private Button mPrepareDevice;
    private Button mRollbackDevice;
    private Button mDeviceIdSwap;
    private EditText mDeviceInfoId;
    public TextView mInputTextView;

    public int threadCnt;
    /**
     * Handle later passed to CloseCard; it is assigned from hKey[0] only when UsbOpen returns 0,
     * and stays 0 before any open.
     */
    int mhKey = 0;
    int mhCon = 0;
    /**
     * Name of the app-private file that the handler reads back with openFileInput after
     * SDKUtils.WriteBmp has written the sensor image.
     */
    String imagePath = "finger.bmp";
    ProgressBar bar = null;
    boolean ifChecked = false;
    ImageView fingerView = null;
    byte[] mbAppHand = new byte[1];
    byte[] mbConHand = new byte[1];
    boolean bIsOpen = false;
    /**
     * 512-byte template buffer; the UpChar branch fills it from the module and the DownChar branch
     * replaces it with a template read from the database.
     */
    byte[] g_TempData = new byte[512];

    private PendingIntent mPermissionIntent;
    /**
     * Action of the broadcast PendingIntent given to requestPermission; the system answers the
     * permission dialog with an intent carrying this action.
     */
    private static final String ACTION_USB_PERMISSION = "com.pelvania.inovacemini";

    // factory device address
    private static final int DEFAULT_DEV_ADDR = -1;
    // device address used once the device has been prepared
    private static final int NEW_DEFAULT_DEV_ADDR = -175401589;

    /**
     * Binds every button to this activity's onClick and loads the persisted address into
     * SDKConstants.DEV_ADDR before any SDK call can use it. It registers the USB receiver and
     * starts with the UI locked.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager);

        // supply activity to be used by utility classes
        AppUtil.setActivityContext(this, this);

        // button to initialize/start device
        mOpen = findViewById(R.id.manager_BOpen);
        mOpen.setOnClickListener(this);

        // button to close/stop device
        mClose = findViewById(R.id.manager_BClose);
        mClose.setOnClickListener(this);

        // button to get device information
        mDevMsg = findViewById(R.id.manager_devMsg);
        mDevMsg.setOnClickListener(this);

        // button to upload the fingerprint image from the device
        mUpImage = findViewById(R.id.manager_upImage);
        mUpImage.setOnClickListener(this);

        // progress bar
        bar = findViewById(R.id.manager_bar);

        // fingerprint image view
        fingerView = findViewById(R.id.manager_fingerImage );

        // button to enroll fingerprint
        mEnroll = findViewById(R.id.manager_BTEnroll);
        mEnroll.setOnClickListener(this);

        // button to search fingerprint
        mSearch = findViewById(R.id.manager_BSearch);
        mSearch.setOnClickListener(this);

        // button to clear/delete all fingerprints in device storage
        mClear = findViewById(R.id.manager_BTClear);
        mClear.setOnClickListener(this);

        // button to stop
        mStop = findViewById(R.id.manager_BStop);
        mStop.setOnClickListener(this);

        // button to get a fingerprint template from the device and log its data
        mUpChar = findViewById(R.id.manager_upChar);
        mUpChar.setOnClickListener(this);

        // button to read fingerprint data from the database and save it to the device
        mDownChar = findViewById(R.id.manager_downChar);
        mDownChar.setOnClickListener(this);

        // button to configure/lock device
        mPrepareDevice = findViewById(R.id.manager_init_device);
        mPrepareDevice.setOnClickListener(this);

        // button to unlock/reset device
        mRollbackDevice = findViewById(R.id.manager_rollback_device);
        mRollbackDevice.setOnClickListener(this);

        // button to toggle the device address in use
        mDeviceIdSwap = findViewById(R.id.manager_device_id_swap);
        mDeviceIdSwap.setOnClickListener(this);

        // field to input device information/id
        mDeviceInfoId = findViewById(R.id.manager_device_number);

        // input text view
        mInputTextView = findViewById(R.id.manager_imputTextView);

        // ---------------------------------------------------------------------------------------
        // LOG RESPONSE MESSAGE
        // ---------------------------------------------------------------------------------------
        mResponseTextView = findViewById(R.id.manager_TVLog);
        mResponseTextView.setMovementMethod(new ScrollingMovementMethod());
        mResponseTextView.setMaxLines(SDKConstants.MAX_LINES);
        mResponseTextView.setText("");


        // get or configure device id using shared preferences
        SDKConstants.DEV_ADDR = SharedPrefManager.getDeviceId();
        // The label shows the address as eight hex digits, for example -1 becomes "FFFFFFFF".
        mDeviceIdSwap.setText("ID: " + intToHexString(SDKConstants.DEV_ADDR));

        // set up USB manager, permission intent and USB event filter
        USBUtil.setUsbManager((UsbManager) getSystemService(Context.USB_SERVICE));
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);

        // Starts locked, so only Open (never touched by openState) and the ID swap button work
        // until an open succeeds.
        openState(true);
        // From here, attach and detach events are logged, and a detach also locks the UI and
        // closes the module.
        registerReceiver(mUsbReceiver, filter);
    }

    /**
     * Clearing globalControl undoes the flag that the Enroll, Search and UpImage branches set
     * before starting their tasks. ctlStatus(true) then disables everything except Open and Stop
     * and enables the ID swap.
     */
    @Override
    protected void onPause() {
        super.onPause();
        SDKConstants.globalControl = false;
        ctlStatus(true);
    }

    /**
     * Dispatches on the identity of the clicked view; each branch matches exactly one button
     * field.
     */
    @Override
    public void onClick(View v) {
        if (v == mOpen) {
            System.out.println("*** TEMPLATE BUFFER OPEN ***");
            UsbDevice dev = null;
            // Scans the attached devices, and the first one matching either vendor/product pair is
            // stored in USBUtil and asked for permission.
            HashMap deviceList = USBUtil.getUsbManager().getDeviceList();
            Iterator iterator = deviceList.values().iterator();
            boolean bCanUse = false;
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                dev = (UsbDevice) iterator.next();
                // Only these two vendor/product pairs are accepted; any other device leaves
                // bCanUse false and ends in "can't find this device!".
                if ((dev.getVendorId() == 0x2109) && (dev.getProductId() == 0x7638)){
                    USBUtil.setDevice(dev);
                    USBUtil.getUsbManager().requestPermission(USBUtil.getDevice(), mPermissionIntent);
                    bCanUse = true;
                    logMsg("find this usb device vID:0x2109");
                    break;
                }else if ((dev.getVendorId() == 0x0453) && (dev.getProductId() == 0x9005)){
                    USBUtil.setDevice(dev);
                    USBUtil.getUsbManager().requestPermission(USBUtil.getDevice(), mPermissionIntent);
                    bCanUse = true;
                    logMsg("find this usb device vID:0x0453");
                    break;
                }
            }

            /* INIT DEVICE (USB) */
            if (bCanUse) {
                // requestPermission returns at once while the dialog is still pending, so on a
                // first tap this check usually fails and logs "No Permission!". A second tap after
                // the user grants access goes on to UsbOpen.
                if(!USBUtil.getUsbManager().hasPermission(USBUtil.getDevice())){
                    logMsg("No Permission!");
                    return;
                }
                try {
                    // attempt to initialize then open device
                    SDKFunctions.setInstance(null);

                    int [] hKey = new int[1];
                    hKey[0] = 0;
                    // Any non-zero code from UsbOpen, or any exception thrown by these calls, ends
                    // the Open branch with the UI still locked.
                    int er = SDKFunctions.getInstance().UsbOpen();
                    if (er == 0) {
                        mhKey = hKey[0];
                        logMsg("open device success hkey :" + Tool.int2HexStr(mhKey));
                    }else{
                        logMsg("open device fail error code :" + er);
                        return;
                    }
                }catch (Exception e) {
                    logMsg("Exception: => " + e.toString());
                    return;
                }

                // read system parameters from device
                int nRet = SDKFunctions.getInstance().PSReadSystemParam(SDKConstants.DEV_ADDR, (byte) 6);
                if (nRet == 0) {
                    logMsg("Read System Param Success: " + nRet);
                } else {
                    logMsg("Read System Param Fail error code: " + nRet);
                }

                // At the factory address the no-argument PSword is used. Any other address sends
                // the four big-endian bytes of the same int that setDevicePassword writes, so a
                // prepared module is verified with the password it was given.
                if (SDKConstants.DEV_ADDR == DEFAULT_DEV_ADDR){
                    logMsg("ID: " + intToHexString(SDKConstants.DEV_ADDR));
                    // verify password
                    nRet = SDKFunctions.getInstance().PSword();
                    if (nRet != 0) {
                        logMsg("Password Verify: " + nRet);
                        logMsg("my return:" + SDKFunctions.getInstance().synoprintf());
                        return;
                    }
                }
                else {
                    logMsg("ID: " + intToHexString(SDKConstants.DEV_ADDR));
                    // verify password
                    nRet = SDKFunctions.getInstance().PSword(intToByteArray(-174748789));
                    if (nRet != 0) {
                        logMsg("Password Verify: " + nRet);
                        logMsg("my return:" + SDKFunctions.getInstance().synoprintf());
                        return;
                    }
                }

                int usedCount[] = new int[1];
                byte slotIds[] = new byte[256];
                int maxSlot[] = new int[1];

                // getUserContent fills maxSlot, slotIds and usedCount through their one-element
                // and 256-element arrays; any non-zero result aborts the open.
                nRet = SDKUtils.getUserContent(maxSlot, slotIds, usedCount);
                if (nRet != 0) {
                    logMsg("Has User Fingerprint Not OK");
                    return;
                }
                logMsg("User Fingerprint Count: " + usedCount[0]);
                logMsg("User Fingerprint:");
                // slotIds holds signed bytes, so ids of 128 and above print as negative
                // numbers.
                for (int i = 0; i < usedCount[0]; i++) {
                    logMsg("id:" + slotIds[i]);
                }

                // This second getUserContent overload reads 32 bytes; what is logged afterwards is
                // SDKConstants.CONTENT_DATA in hex.
                byte[] SN = new byte[32];
                if (SDKUtils.getUserContent(1, SN) != 0) {
                    logMsg("Has DATA Content Not OK");
                    return;
                }
                logMsg(bytesToHexString(SDKConstants.CONTENT_DATA));
                // Reached only when every step above succeeded; each early return leaves the
                // buttons locked and Open available for a retry.
                openState(false);
            } else {
                logMsg("can't find this device!");
            }
        } else if (v == mClose) {
            System.out.println("*** TEMPLATE BUFFER CLOSE ***");
            closeDevice();
        } else if (v == mEnroll) {
            System.out.println("*** TEMPLATE BUFFER ENROLL ***");
            // fingerCnt is the id under which the enrolment step stores the next model, so at 256
            // or more no task is started.
            if (SDKConstants.fingerCnt >= 256){
                logMsg("Fingerprint count 256 or larger");
                return;
            }
            // Locks the buttons and resets the bar to 0 before the task starts, so progress
            // reported through onBarProgressReceived starts from zero.
            ctlStatus(true);
            SDKConstants.globalControl = true;
            bar.setVisibility(View.VISIBLE);
            bar.setProgress(0);
            new InputAsyncTask(this, 0, this, this, this, this).execute(1);
        } else if (v == mSearch){
            System.out.println("*** TEMPLATE BUFFER SEARCH ***");
            SDKConstants.globalControl = true;
            ctlStatus(true);
            // The task reports through this activity's listener methods, just as the enrolment and
            // image tasks do.
            new SearchAsyncTask(this, this, this, this).execute(1);
        } else if (v == mClear){
            System.out.println("*** TEMPLATE BUFFER CLEAR LIBRARY ***");
            int nRet = SDKFunctions.getInstance().PSEmpty(SDKConstants.DEV_ADDR);
            if (nRet != 0) {
                logMsg("An Error Occurred");
                return;
            }
            // The counter is reset only when PSEmpty succeeds.
            SDKConstants.fingerCnt = 0;
            logMsg("Fingerprint Library Cleared");
        } else if (v == mDevMsg) {
            System.out.println("*** TEMPLATE BUFFER DEVICE INFO ***");
            logMsg("Device Info");
            int usedCount[] = new int[1];
            byte slotIds[] = new byte[256];
            int maxSlot[] = new int[1];

            // Reads the same slot table as Open, but a failure here only logs and returns and does
            // not change the UI state.
            int nRet = SDKUtils.getUserContent(maxSlot, slotIds, usedCount);
            if (nRet != 0) {
                logMsg("Has User Fingerprint");
                return;
            }
            logMsg("User Fingerprint Length: " + usedCount[0]);
            logMsg("User Fingerprint:");
            for (int i = 0; i < usedCount[0]; i++) {
                logMsg("id:" + slotIds[i]);
            }
            if (usedCount[0] != 0) {
                // Prints maxSlot rather than usedCount, and only when at least one slot is used.
                logMsg("User Fingerprint Count: "+maxSlot[0]);
            }
            nRet = SDKFunctions.getInstance().PSReadSystemParam(SDKConstants.DEV_ADDR, (byte) 6);
            if (nRet != 0) {
                logMsg("Read System Param Fail error code: " + nRet);
            }
        } else if (v == mUpImage) {
            System.out.println("*** TEMPLATE BUFFER UP IMAGE ***");
            ctlStatus(true);
            SDKConstants.globalControl = true;
            // The image reaches the view through onBitmapImageReceived and progress reaches the
            // bar through onBarProgressReceived.
            new UpAsyncTask(this, this, this, this, this).execute(1);
        } else if (v == mStop){
            System.out.println("*** TEMPLATE BUFFER STOP SEARCH ***");
            // ctlStatus does not touch mStop, so Stop stays enabled while a task runs and
            // re-enables the other actions here.
            SDKConstants.globalControl = false;
            ctlStatus(false);
        } else if (v == mUpChar){
            System.out.println("*** TEMPLATE BUFFER UP CHAR ***");
            // Loads the template held at index 1 into buffer A, the same index the DownChar branch
            // deletes and stores into, then copies 512 bytes of it into g_TempData.
            int nRet = SDKFunctions.getInstance().loadChar(SDKConstants.DEV_ADDR, SDKConstants.CHAR_BUFFER_A, 1);
            if (nRet != 0) {
                logMsg("Load Char");
                return;
            }
            nRet = SDKFunctions.getInstance().upChar(SDKConstants.DEV_ADDR, SDKConstants.CHAR_BUFFER_A, g_TempData, 512);
            if (nRet != 0) {
                logMsg("Upload Char != 0");
                return;
            }
            logMsg("g_TempData upChar = "+"\n"+bytesToHexString(g_TempData));
            logMsg("Upload Char = 0");
        } else if (v == mDownChar){
            System.out.println("*** TEMPLATE BUFFER DOWN CHAR ***");
            // Deletes index 1 first and ignores the result, because deleteChar only writes to the
            // debug log. It then takes the template of database slot 0, downloads it into buffer A
            // and stores it at index 1.
            deleteChar(1);
            Fingerprint stored = FingerprintDBHelper.getFingerprintBySlotId(this, 0);
            // With no row for slot 0, nothing is sent to the module and g_TempData keeps its
            // previous contents.
            if (stored == null) {
                logMsg("No template in database slot 0");
                return;
            }
            g_TempData = stored.template_data;
            logMsg("g_TempData downChar = "+"\n"+bytesToHexString(g_TempData));
            int nRet = SDKFunctions.getInstance().downChar(SDKConstants.DEV_ADDR, SDKConstants.CHAR_BUFFER_A, g_TempData, 512);
            if (nRet != 0) {
                logMsg("Download Char != 0");
                return;
            }
            logMsg("Download Char = 0");
            try {
                nRet = SDKFunctions.getInstance().storeChar(SDKConstants.DEV_ADDR, SDKConstants.CHAR_BUFFER_A, 1);
                if (nRet != 0) {
                    logMsg("Store Char not OK");
                    return;
                }
                logMsg("Store Char OK");
            } catch (IOException e) {
                e.printStackTrace();
                logMsg("Exception: => " + e.toString());
            }
        } else if (v == mPrepareDevice) {
            // Whitespace-only input counts as empty, but setDeviceInfoId writes the untrimmed
            // text.
            if (mDeviceInfoId.getText().toString().trim().length() == 0) {
                ToastUtil.showErrorToast(ManagerActivity.this, "Please Insert Device ID");
            } else {
                setDeviceInfoId();
            }
        } else if (v == mRollbackDevice) {
            // Rollback is offered only at the prepared address, because its chain addresses the
            // module by NEW_DEFAULT_DEV_ADDR.
            if (SDKConstants.DEV_ADDR == NEW_DEFAULT_DEV_ADDR) {
                rollback();
            } else {
                ToastUtil.showErrorToast(ManagerActivity.this, "Nothing to Rollback");
            }
        } else if (v == mDeviceIdSwap) {
            // toggle between the two device addresses
            if (SDKConstants.DEV_ADDR == DEFAULT_DEV_ADDR) {
                SDKConstants.DEV_ADDR = NEW_DEFAULT_DEV_ADDR;
                SharedPrefManager.setDeviceId(SDKConstants.DEV_ADDR);
                mDeviceIdSwap.setText("ID: " + intToHexString(SDKConstants.DEV_ADDR));
            } else if (SDKConstants.DEV_ADDR == NEW_DEFAULT_DEV_ADDR) {
                SDKConstants.DEV_ADDR = DEFAULT_DEV_ADDR;
                SharedPrefManager.setDeviceId(SDKConstants.DEV_ADDR);
                mDeviceIdSwap.setText("ID: " + intToHexString(SDKConstants.DEV_ADDR));
            }
        }
    }

    /**
     * Writes 32 zero bytes to index table 1, then at the prepared address sets the password to
     * four zero bytes, moves the module back to the factory address and closes it. Each step stops
     * at its first failure, which can leave the module partly reverted. SDKConstants.DEV_ADDR and
     * the saved preference are not changed here; the ID swap, re-enabled by closeDevice, switches
     * them.
     */
    private void rollback() {
        byte[] deviceId = new byte[32];
        for(int i = 0;i < 32;i++)
            deviceId[i] = 0;
        logMsg("Data Full: " + bytesToHexString(deviceId));
        int nRet = SDKFunctions.getInstance().PSWriteIndexTable(SDKConstants.DEV_ADDR, 1, deviceId);
        if (nRet != 0) {
            logMsg("Write Device Info Failed: " + nRet);
            return;
        } else {
            logMsg("Write Device Info Successful");
        }

        if (SDKConstants.DEV_ADDR == NEW_DEFAULT_DEV_ADDR) {
            setDeviceRollbackPassword();
        }
    }

    /**
     * The outcome goes only to LogUtil and is not returned, so the caller continues either way.
     */
    private void deleteChar(int begin) {
        int nRet = SDKFunctions.getInstance().PSDeleteChar(SDKConstants.DEV_ADDR, begin);
        if (nRet != 0) {
            LogUtil.debugLog("com.pelvania.inovacemini", "Delete: " + nRet);
            return;
        } else {
            LogUtil.debugLog("com.pelvania.inovacemini", "Delete: Success: " + nRet);
        }
    }

    /**
     * Locks the buttons before CloseCard, so the UI is locked even when CloseCard throws and only
     * the exception is logged.
     */
    private void closeDevice() {
        try {
            logMsg("Device Closed");
            openState(true);
            SDKFunctions.getInstance().CloseCard(mhKey);
        }catch (Exception e){
            logMsg("Exception: => " + e.toString());
        }
    }

    /**
     * Writes the typed text to index table 1 as exactly 32 bytes in the default charset. Shorter
     * text is zero-padded, for example "AB12" gives 41 42 31 32 followed by 28 zero bytes, and
     * longer text is cut at 32 bytes. The password and address chain runs only from the factory
     * address; at the prepared address only the table is rewritten.
     */
    private void setDeviceInfoId() {
        String deviceInfoId = mDeviceInfoId.getText().toString();
        int nRet = 0;
        byte[] deviceId = new byte[32];;
        byte[] data = deviceInfoId.getBytes();

        logMsg("Data: " + ManagerActivity.bytesToHexString(data));
        for (int i = 0; i < 32; i++) {
            if (i < data.length) {
                deviceId[i] = data[i];
            } else {
                deviceId[i] = 0;
            }
        }
        for (int i = 0; i < 32; i++) {
            if (i >= data.length) {
                deviceId[i] = 0;
            }
        }
        logMsg("Data Full: " + bytesToHexString(deviceId));
        nRet = SDKFunctions.getInstance().PSWriteIndexTable(SDKConstants.DEV_ADDR, 1, deviceId);
        if (nRet != 0) {
            logMsg("Write Device Info Failed: " + nRet);
            return;
        } else {
            logMsg("Write Device Info Successful");
        }

        if (SDKConstants.DEV_ADDR == DEFAULT_DEV_ADDR) {
            setDevicePassword();
        }
    }

    /**
     * Moves the module from the factory address to the prepared one; on success closeDevice locks
     * the UI, so the next use needs Open again, with the address switched by the ID swap.
     */
    private void setDeviceAddress() {
        int nRet = SDKFunctions.getInstance().PSSetDeviceAddress(DEFAULT_DEV_ADDR, NEW_DEFAULT_DEV_ADDR);
        if (nRet != 0) {
            logMsg("Device Address Change Failed: " + nRet);
            return;
        } else {
            logMsg("Device Address Change Successful");
            closeDevice();
        }
    }

    /**
     * Changes the password of the module at the factory address to the four big-endian bytes of
     * this int, and only on success moves on to the address change.
     */
    private void setDevicePassword() {
        int pass = -174748789;
        int nRet = SDKFunctions.getInstance().PSSetPwd(DEFAULT_DEV_ADDR, intToByteArray(pass));
        if (nRet != 0) {
            logMsg("Device Password Change Failed: " + nRet);
            return;
        } else {
            logMsg("Device Password Change Successful");
            setDeviceAddress();
        }
    }

    /**
     * Final step of rollback: moves the module from the prepared address back to the factory one
     * and closes it on success.
     */
    private void setDeviceRollbackAddress() {
        int nRet = SDKFunctions.getInstance().PSSetDeviceAddress(NEW_DEFAULT_DEV_ADDR, DEFAULT_DEV_ADDR);
        if (nRet != 0) {
            logMsg("Device Address Change Failed: " + nRet);
            return;
        } else {
            logMsg("Device Address Change Successful");
            closeDevice();
        }
    }

    /**
     * Clears the password of the module at the prepared address to four zero bytes, and only on
     * success goes on to the address change.
     */
    private void setDeviceRollbackPassword() {
        int nRet = SDKFunctions.getInstance().PSSetPwd(NEW_DEFAULT_DEV_ADDR, new byte[4]);
        if (nRet != 0) {
            logMsg("Device Password Change Failed: " + nRet);
            return;
        } else {
            logMsg("Device Password Change Successful");
            setDeviceRollbackAddress();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    /**
     * Each byte is masked to 0..255 and written as uppercase hex plus a space, and a single digit
     * gets a leading 0. For example {0x0A, -1} gives "0A FF " with a trailing space; a null array
     * throws.
     */
    public static final String bytesToHexString(byte[] src){
        StringBuffer stringBuilder = new StringBuffer(src.length);
        for (int i = 0; i < src.length; i++) {
            String temp = Integer.toHexString(src[i] & 0xFF) + " ";
            if(temp.length() < 3)
            {
                stringBuilder.append(0);
            }
            stringBuilder.append(temp.toUpperCase());
        }

        return stringBuilder.toString();
    };

    /**
     * Writes the int big-endian as eight uppercase hex digits with no separators. The shift
     * applies before the mask, so the sign-extended bits are removed, for example 0x01020304 gives
     * "01020304" and -1 gives "FFFFFFFF".
     */
    public static final String intToHexString(int src){
        StringBuffer stringBuilder = new StringBuffer(4);
        for (int i = 0; i < 4; i++) {
            String temp = Integer.toHexString(src >> ((3-i) * 8) & 0xFF);
            if(temp.length() < 2)
            {
                stringBuilder.append(0);
            }
            stringBuilder.append(temp.toUpperCase());
        }

        return stringBuilder.toString();
    };

    /**
     * Appends one line to the log view, then schedules a scroll through ScrollLogTask.
     */
    public synchronized void logMsg(String logresponse) {
        // Rewrites the whole text each time, so the cost grows with the log. Callers on other
        // threads go through runOnUiThread, as onResponseMsgReceived does.
        String tmp = mResponseTextView.getText().toString();
        mResponseTextView.setText(tmp + "\n" + logresponse);
        ScrollLogTask task = new ScrollLogTask();
        task.execute();
    }

    /**
     * Attach events are only logged. A detach locks the UI, closes the handle and clears the
     * SDKFunctions instance, and Open clears it again before UsbOpen.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {
                // "device" is the key of UsbManager.EXTRA_DEVICE, the UsbDevice carried by attach
                // and detach broadcasts.
                UsbDevice device = intent.getParcelableExtra("device");
                ManagerActivity.this.logMsg("Add:  DeviceName:  " + device.getDeviceName() + "  DeviceProtocol: " + device.getDeviceProtocol() + "\n");
            } else if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
                UsbDevice device = intent.getParcelableExtra("device");
                ManagerActivity.this.logMsg("Del: DeviceName:  " + device.getDeviceName() + "  DeviceProtocol: " + device.getDeviceProtocol() + "\n");
                ManagerActivity.this.openState(true);
                if(SDKFunctions.getInstance() != null){
                    SDKFunctions.getInstance().CloseCard(mhKey);
                    SDKFunctions.setInstance(null);
                }
            }
        }
    };

    /**
     * Drives the enrolment steps: arg1 is the progress shown on the bar. At 0 it reposts
     * mGetFingerThread; at 50 it uploads and shows the sensor image and then reposts; at 100 it
     * only logs.
     */
    Handler handler=new Handler(){
        public void handleMessage(Message msg) {
            bar.setProgress(msg.arg1);
            if (msg.arg1 == 0) {
                handler.post(mGetFingerThread);
            } else if (50 == msg.arg1) {
                logMsg("Handler: Msg Arg1: 50");
                int error = 0;
                // Failures of PSUpImage and WriteBmp are only logged; the step still tries to read
                // and show the file.
                error = SDKFunctions.getInstance().PSUpImage(SDKConstants.DEV_ADDR, SDKConstants.fingerBuf);

                if (error != 0) {
                    logMsg("Handler: Upload Image: " + error);
                }

                error = SDKUtils.WriteBmp(ManagerActivity.this, SDKConstants.fingerBuf);

                if (error != 0) {
                    logMsg("Handler: Write Bitmap: " + error);
                }

                FileInputStream fis = null;
                try {
                    // When the file is missing, the handler returns without reposting
                    // mGetFingerThread, so the enrolment cycle stops at this point.
                    fis = openFileInput(imagePath);
                } catch (FileNotFoundException e) {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    return;
                }

                fingerView.setImageBitmap(BitmapFactory.decodeStream(fis));
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Runs the next step; mGetFingerThread has already advanced thread_i before this
                // message arrived.
                handler.post(mGetFingerThread);
            } else if (100 == msg.arg1) {
                logMsg("Handler: Msg Arg1: 100");
            }
        }
    };

    /**
     * A step machine on SDKConstants.thread_i, run on the handler's thread. Step 0 sends arg1 0,
     * which reposts into step 1. Step 1 waits for a finger, generates buffer A, raises thread_sum
     * from 0 to 50 and sends 50, so the handler shows the image and reposts. Step 2 builds buffer
     * B, merges both buffers and stores the model, then resets, so the counter ends at 1 and no
     * message is sent.
     */
    Runnable mGetFingerThread = new Runnable() {
        public void run() {
            int nRet = 0;
            Message msg = handler.obtainMessage();
            if (SDKConstants.thread_i == 0) {
                msg.arg1 = 0;
                handler.sendMessage(msg);
            } else if (SDKConstants.thread_i == 1) {
                // wait while no finger is on the sensor
                while ((nRet = SDKFunctions.getInstance().PSGetImage(SDKConstants.DEV_ADDR)) == SDKConstants.PS_NO_FINGER) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
                try {
                    Thread.sleep(30);
                } catch (Exception e) {
                }

                // The result of PSGenChar is only logged; progress still advances to 50 on
                // failure.
                nRet = SDKFunctions.getInstance().PSGenChar(SDKConstants.DEV_ADDR, SDKConstants.CHAR_BUFFER_A);
                if (nRet != 0) {
                    logMsg("Get Finger Thread: Char Buffer A Not OK: " + nRet);
                } else {
                    logMsg("Get Finger Thread: Char Buffer A OK");
                }

                SDKConstants.thread_sum += 50;
                // With thread_sum at 0 on entry this sends 50, the image step; a leftover 50 would
                // send 100, which the handler only logs.
                msg.arg1 = SDKConstants.thread_sum;
                handler.sendMessage(msg);
            } else if (SDKConstants.thread_i == 2) {
                // Both waits end as soon as PSGetImage returns anything other than PS_NO_FINGER,
                // so a finger kept on the sensor passes both without lifting.
                while (SDKFunctions.getInstance().PSGetImage(SDKConstants.DEV_ADDR) == SDKConstants.PS_NO_FINGER) {
                    try {
                        Thread.sleep(30);
                    } catch (Exception e) {
                    }
                }
                logMsg("Get Finger Thread: Thread i: 2\u05b8");

                while (SDKFunctions.getInstance().PSGetImage(SDKConstants.DEV_ADDR) == SDKConstants.PS_NO_FINGER) {
                    try {
                        Thread.sleep(30);
                    } catch (Exception e) {
                    }
                }
                // generate the second template into buffer B
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                nRet = SDKFunctions.getInstance().PSGenChar(SDKConstants.DEV_ADDR, SDKConstants.CHAR_BUFFER_B);
                // Every failure in this step resets thread_i and thread_sum to 0 and returns
                // before the final increment, so thread_i stays 0.
                if (nRet != 0) {
                    bar.setProgress(0);
                    SDKConstants.thread_i = 0;
                    SDKConstants.thread_sum = 0;
                    logMsg("Get Finger Thread: Char Buffer B Not OK");
                    return;
                } else {
                    logMsg("Get Finger Thread: Char Buffer B OK:");
                }
                // merge both buffers into one model
                SDKConstants.thread_sum += 50;
                // arg1 is set to 100 but this message is never sent; the 100 reaches the bar
                // through setProgress after the store.
                msg.arg1 = SDKConstants.thread_sum;
                nRet = SDKFunctions.getInstance().PSRegModule(SDKConstants.DEV_ADDR);
                if (nRet != 0) {
                    bar.setProgress(0);
                    SDKConstants.thread_i = 0;
                    SDKConstants.thread_sum = 0;
                    logMsg("Get Finger Thread: Register Module");
                    return;
                }

                // store the model under the current fingerprint id
                if (SDKConstants.fingerCnt >= 256) {
                    logMsg("Get Finger Thread: Fingerprint COunt is Equal or Greater than 256");
                }
                nRet = SDKFunctions.getInstance().PSStoreChar(SDKConstants.DEV_ADDR, 1, SDKConstants.fingerCnt);
                if (nRet != 0) {
                    bar.setProgress(0);
                    SDKConstants.thread_i = 0;
                    SDKConstants.thread_sum = 0;
                    logMsg("Get Finger Thread: Store Char Not OK:");
                    return;
                }
                logMsg("Get Finger Thread: Fingerprint =====> ID: " + SDKConstants.fingerCnt);

                // The next enrolment stores under the next id; the Clear branch resets the counter
                // to 0 after a successful PSEmpty.
                SDKConstants.fingerCnt++;
                bar.setProgress(SDKConstants.thread_sum);
                // After this reset, the increment below leaves thread_i at 1, so a later run
                // starts again at the finger-capture step.
                SDKConstants.thread_i = 0;
                SDKConstants.thread_sum = 0;
            }
            // Advances the step for every path that gets here; the failure returns in step 2 skip
            // it.
            SDKConstants.thread_i++;
        }
    };

    @Override
    public void onResponseMsgReceived(String strMsg) {
        // Hands the message to the UI thread, because logMsg changes a view.
        runOnUiThread(() -> logMsg(strMsg));
    }

    @Override
    public void onMsgReceived(String strMsg) {
    }

    @Override
    public void onBitmapImageReceived(Bitmap bitmap) {
        // Sets the view directly with no thread switch.
        fingerView.setImageBitmap(bitmap);
    }

    @Override
    public void onBarProgressReceived(int barProgress) {
        bar.setProgress(barProgress);
    }

    /**
     * doInBackground does nothing, so the task only delays the scroll until onPostExecute runs on
     * the main thread after logMsg's setText. If CNT_LINES were 20 and the view held 30 lines, it
     * would scroll to 10 line heights plus 5 pixels and show the line-count toast.
     */
    private class ScrollLogTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (mResponseTextView.getLineCount() > SDKConstants.CNT_LINES) {
                ToastUtil.infoToast(getApplicationContext(), "LINE: " + mResponseTextView.getLineCount() + " CNT");
                int scrollAmount = mResponseTextView.getLineCount() - SDKConstants.CNT_LINES;
                mResponseTextView.scrollTo(0, scrollAmount * mResponseTextView.getLineHeight() + 5);
            }
        }
    }

    /**
     * The receiver registered in onCreate is removed before the SDK handle is closed.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(mUsbReceiver);
        // A device left open on this screen is closed with it.
        SDKFunctions.getInstance().CloseCard(mhKey);
        super.onDestroy();
    }

    /**
     * locked true means no open device: every device action is disabled and only the ID swap is
     * enabled. Open is never touched here.
     */
    public void openState(boolean locked) {
        mClose.setEnabled(!locked);
        mEnroll.setEnabled(!locked);
        mDevMsg.setEnabled(!locked);
        mUpImage.setEnabled(!locked);
        mClear.setEnabled(!locked);
        mSearch.setEnabled(!locked);
        mStop.setEnabled(!locked);
        mUpChar.setEnabled(!locked);
        mDownChar.setEnabled(!locked);
        mPrepareDevice.setEnabled(!locked);
        mRollbackDevice.setEnabled(!locked);
        mDeviceIdSwap.setEnabled(locked);
        mDeviceInfoId.setEnabled(!locked);
    }

    /**
     * Does the same as openState but leaves mStop alone, so during a task Stop remains the way
     * back to ctlStatus(false).
     */
    public void ctlStatus(boolean locked) {
        mClose.setEnabled(!locked);
        mEnroll.setEnabled(!locked);
        mDevMsg.setEnabled(!locked);
        mUpImage.setEnabled(!locked);
        mClear.setEnabled(!locked);
        mSearch.setEnabled(!locked);
        mUpChar.setEnabled(!locked);
        mDownChar.setEnabled(!locked);
        mPrepareDevice.setEnabled(!locked);
        mRollbackDevice.setEnabled(!locked);
        mDeviceIdSwap.setEnabled(locked);
        mDeviceInfoId.setEnabled(!locked);
    }

    /**
     * Splits the int into four bytes, most significant first; for example 0x01020304 gives {1, 2,
     * 3, 4} and -1 gives four bytes of -1.
     */
    public static byte[] intToByteArray(int n) {
        byte[] b = new byte[4];
        b[0] = (byte) (n>>24&0xFF);
        b[1] = (byte) (n>>16&0xFF);
        b[2] = (byte) (n>>8&0xFF);
        b[3] = (byte) (n&0xFF);
        return b;
    }
}
