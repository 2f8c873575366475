/*
 * Connects to an attached USB fingerprint device, checks it, and then either wipes it or rewrites
 * its template slots from the fingerprints stored in the app. The connect button finds a matching
 * device and opens it through the SDKFunctions singleton. It then verifies a password and reads
 * user and data content into SDKConstants before it sets the connected flag, which the clear and
 * refresh actions both require. A refresh loads the stored list on a background task. It then
 * chains cloneRunnable and downloadChar through a Handler, storing one template every 500 ms and
 * sharing the count, total and list fields. Detaching a USB device closes the SDK instance and
 * leaves the screen.
 */
package com.pelvania.inovacemini.activity.settings;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pelvania.inovacemini.R;
import com.pelvania.inovacemini.common.constants.SDKConstants;
import com.pelvania.inovacemini.common.utils.AppUtil;
import com.pelvania.inovacemini.common.utils.LogUtil;
import com.pelvania.inovacemini.common.utils.SDKUtils;
import com.pelvania.inovacemini.common.utils.ToastUtil;
import com.pelvania.inovacemini.common.utils.USBUtil;
import com.pelvania.inovacemini.database.DBHelper;
import com.pelvania.inovacemini.database.FingerprintDBHelper;
import com.pelvania.inovacemini.database.interfaces.FingerprintListener;
import com.pelvania.inovacemini.model.Fingerprint;
import com.pelvania.inovacemini.sdk_tools.SDKFunctions;
import com.pelvania.inovacemini.sdk_tools.Tool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The activity is its own FingerprintListener, but only the list callback does any work.
 */
public class AdvancedOptionsActivity extends AppCompatActivity implements FingerprintListener {

    protected PowerManager.WakeLock mWakeLock;
    private ImageView connectBtn, clearAllBtn, backupBtn, refreshDeviceBtn;
    private boolean connected = false;
    private static final String ACTION_USB_PERMISSION = "com.pelvania.inovacemini";
    /**
     * Copied from hKey[0] after UsbOpen returns 0, and passed to CloseCard when a device is
     * detached.
     */
    private int mhKey = 0;
    private PendingIntent mPermissionIntent;
    private FingerprintListener fingerprintListener;
    /**
     * count is both the index of the next fingerprint to store and the number stored so far; total
     * is the list size; onFingerprintListReceived resets both.
     */
    private int count = 0, total = 0;
    private float progress = 0;
    private Fingerprint currentFingerprint = null;
    private List<Fingerprint> fingerprintList = new ArrayList<>();
    /**
     * Created during field initialisation on the UI thread, so the posted clone steps and their
     * dialog and toast updates run on the UI thread.
     */
    private Handler cloneHandler = new Handler();
    private Dialog dialog;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_options);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Advanced Options");
        AppUtil.setActivityContext(this, this);
        connected = false;
        // Handed to FingerprintDBHelper so the loaded fingerprint list comes back to this
        // activity.
        fingerprintListener = this;
        connectBtn = findViewById(R.id.advanced_connect_btn);
        clearAllBtn = findViewById(R.id.advanced_clear_all_btn);
        backupBtn = findViewById(R.id.advanced_backup_btn);
        refreshDeviceBtn = findViewById(R.id.advanced_restore_btn);
        initDialog();
        setButtonActions();
        // USBUtil keeps the manager so the connect handler can list devices and check permission.
        USBUtil.setUsbManager((UsbManager) getSystemService(Context.USB_SERVICE));
        // requestPermission uses this intent, but the receiver below does not filter its action.
        // Connect checks hasPermission right after asking, so on first use it logs "No
        // Permission!" and a later press proceeds once access is granted.
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(
                ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        // Only device attach and detach are acted on; the accessory actions reach onReceive but
        // match no branch.
        registerReceiver(mUsbReceiver, filter);
    }

    private void initDialog() {
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.layout_progressbar);
        dialog.setCancelable(false);
        dialog.setTitle("Please Wait...");
        progressBar = dialog.findViewById(R.id.current_progress_bar);
    }

    private void setDialogProgress(int progress) {
        progressBar.setProgress(progress);
    }

    @Override
    public void onBackPressed() {
        // Cleared on every exit path, because the home button and a device detach both come
        // through here.
        SDKConstants.globalControl = false;
        finish();
    }

    @Override
    protected void onDestroy() {
        // Registered in onCreate, so it is unregistered here however the screen goes.
        unregisterReceiver(mUsbReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // An attach is only logged; connecting still needs the connect button.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice device = intent
                        .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                debugLog("Add:  DeviceName:  " + device.getDeviceName()
                        + "  DeviceProtocol: " + device.getDeviceProtocol()
                        + "\n");

            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent
                        .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                debugLog("Del: " + "DeviceName:  " + device.getDeviceName()
                        + "  DeviceProtocol: " + device.getDeviceProtocol()
                        + "\n");

                // Any detached USB device triggers this, not only the open one. Clearing the
                // singleton makes the next connect start from a new instance.
                if (null != SDKFunctions.getInstance()) {

                    SDKFunctions.getInstance().CloseCard(mhKey);
                    SDKFunctions.setInstance(null);

                }
                connected = false;
                onBackPressed();

            }
        }
    };

    private void setButtonActions() {
        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops at the first attached device that matches either vendor and product pair,
                // stores it in USBUtil and asks for permission for it.
                Iterator<UsbDevice> iterator = USBUtil.getUsbManager().getDeviceList()
                        .values().iterator();
                boolean hasUsbDevice = false;
                while (iterator.hasNext()) {
                    UsbDevice device = iterator.next();
                    if ((8457 == device.getVendorId())
                            && (30264 == device.getProductId())) {
                        USBUtil.setDevice(device);
                        USBUtil.getUsbManager().requestPermission(USBUtil.getDevice(), mPermissionIntent);
                        hasUsbDevice = true;
                        debugLog("Find this usb device vID:0x2109");
                        break;
                    } else if ((1107 == device.getVendorId())
                            && (36869 == device.getProductId())) {
                        USBUtil.setDevice(device);
                        USBUtil.getUsbManager().requestPermission(USBUtil.getDevice(), mPermissionIntent);
                        hasUsbDevice = true;
                        debugLog("Find this usb device vID:0x0453");
                        break;
                    }
                }
                if (hasUsbDevice) {
                    // Permission may still be pending from the request just made, in which case
                    // nothing is opened.
                    if (USBUtil.getUsbManager().hasPermission(USBUtil.getDevice())) {
                        try {
                            // Any earlier SDK instance is dropped before getInstance and UsbOpen
                            // are called.
                            SDKFunctions.setInstance(null);
                            int[] hKey = new int[1];
                            int ret;

                            ret = SDKFunctions.getInstance().UsbOpen();

                            // UsbOpen returns 0 on success; any other value is an error code that
                            // is logged, and connecting stops.
                            if (0 == ret) {
                                mhKey = hKey[0];
                                debugLog("open device success hkey :" + Tool.int2HexStr(mhKey));
                            } else {
                                debugLog("open device fail error code :" + ret);
                                ToastUtil.showErrorToast(AdvancedOptionsActivity.this, "Couldn't connect. Not a Inovace Device");
                                return;
                            }
                        } catch (Exception e) {
                            debugLog("Exception: => " + e.toString());
                            ToastUtil.showErrorToast(AdvancedOptionsActivity.this, "Couldn't connect.");
                            return;
                        }

                        // #1 Check Password
                        debugLog("ID: " + intToHexString(SDKConstants.DEV_ADDR));
                        // The password is sent as four big-endian bytes built by intToByteArray; a
                        // nonzero reply leaves connected false.
                        int ret = SDKFunctions.getInstance().PSword(intToByteArray(0xF5958B8B));
                        if (0 != ret) {
                            debugLog("Password Verify: " + ret);
                            debugLog("my return:" + SDKFunctions.getInstance().synoprintf());
                            ToastUtil.showErrorToast(AdvancedOptionsActivity.this, "Couldn't connect. Unauthorised Device");
                        } else {
                            // #2 Check User Content
                            int Result;
                            int[] maxSlot = new int[1];
                            int[] usedCount = new int[1];
                            byte slotIds[] = new byte[256];
                            // getUserContent fills maxSlot, slotIds and usedCount through the
                            // one-element and 256-byte arrays.
                            Result = SDKUtils.getUserContent(maxSlot, slotIds, usedCount);
                            if (Result == 0) {
                                if (0 == usedCount[0])  // No User Content Exists
                                {
                                    debugLog("Fingerprint Count: " + maxSlot[0]);
                                    SDKConstants.fingerCnt = 0;
                                } else {
                                    // With templates present, fingerCnt is maxSlot plus one, so a
                                    // reported 4 gives 5; with none it is 0.
                                    maxSlot[0]++;
                                    debugLog("Fingerprint Count: " +  maxSlot[0]);
                                    SDKConstants.fingerCnt = maxSlot[0];
                                }

                            } else {
                                debugLog("Has User Content Not OK");
                                ToastUtil.showErrorToast(AdvancedOptionsActivity.this, "Couldn't connect. Invalid User Data");
                                return;
                            }

                            // #3 Check DATA Content
                            Result = SDKUtils.getUserContent(1, new byte[32]);
                            if (Result == 0) {
                                debugLog(bytesToHexString(SDKConstants.CONTENT_DATA));
                            } else {
                                debugLog("Has DATA Content Not OK");
                                ToastUtil.showErrorToast(AdvancedOptionsActivity.this, "Couldn't connect. Invalid Device ID");
                                return;
                            }
                            // Reached only when open, password, user content and data content all
                            // return 0; every earlier failure returns or skips it.
                            validate();
                        }

                    } else {
                        debugLog("No Permission!");
                    }
                } else {
                    ToastUtil.showErrorToast(AdvancedOptionsActivity.this, "Please connect a Device first");
                }
            }
        });

        clearAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Wiping needs a verified connection, because clearAll talks to the SDK instance
                // first.
                if (connected) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedOptionsActivity.this);
                    builder.setMessage("This action will clear all data from your device and Tipsoi Mini device");
                    builder.setTitle("Are you want to clear all data?");
                    builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            clearAll();
                        }
                    });
                    builder.setNeutralButton("Cancel", null);
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    ToastUtil.showErrorToast(AdvancedOptionsActivity.this, "Please connect the device first");
                }
            }
        });

        backupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Backup works on the local database only, so it does not require a connection.
                startActivity(new Intent(AdvancedOptionsActivity.this, BackupDBActivity.class));
            }
        });

        refreshDeviceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (connected) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedOptionsActivity.this);
                    builder.setMessage("This action will clear all data from Tipsoi Mini device and restore again");
                    builder.setTitle("Are you want to refresh Tipsoi Mini device data?");
                    builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Refresh keeps the local data and rewrites the device from it; it
                            // does not empty the device first.
                            startClone();
                        }
                    });
                    builder.setNeutralButton("Cancel", null);
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    ToastUtil.showErrorToast(AdvancedOptionsActivity.this, "Please connect the device first");
                }
            }
        });
    }

    // Marks the device as connected, using the first four content bytes as its ID
    private void validate() {
        // new String uses the platform default charset, and CONTENT_DATA must hold at least four
        // bytes.
        String imeiGot = new String(new byte[]{SDKConstants.CONTENT_DATA[0], SDKConstants.CONTENT_DATA[1],
                SDKConstants.CONTENT_DATA[2], SDKConstants.CONTENT_DATA[3]});
        connected = true;
        debugLog(imeiGot);
        ToastUtil.showSuccessToast(AdvancedOptionsActivity.this, "Device " +imeiGot + " Connected");
    }

    private void clearAll() {
        // Clear Device
        int ret = SDKFunctions.getInstance().PSEmpty(SDKConstants.DEV_ADDR);
        if (0 != ret) {
            ToastUtil.showErrorToast(AdvancedOptionsActivity.this, "Failed to clear all data from device");
            return;
        }
        SDKConstants.fingerCnt = 0;

        // Clear Database
        int status = DBHelper.getInstance(this).deleteAll();
        if (status == 0) {
            ToastUtil.showErrorToast(AdvancedOptionsActivity.this, "Failed to clear all data");
        } else {
            ToastUtil.showSuccessToast(AdvancedOptionsActivity.this, "All data cleared");
        }
    }

    private void startClone() {
        // The "read_as_list" query runs on the shared thread pool, and the list is expected back
        // through onFingerprintListReceived.
        new FingerprintDBHelper(AdvancedOptionsActivity.this, fingerprintListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "read_as_list");
    }

    // Sends a template to the device, stores it in the given slot and schedules the next one. A
    // failed step closes the progress dialog and ends the refresh.
    private void downloadChar(int slot, byte[] templateData) {
        debugLog("g_TempData downChar = " + bytesToHexString(templateData));
        // The template goes into CHAR_BUFFER_A with a length of 256*2, so 512 bytes. storeChar
        // then saves that buffer, so this order must be kept.
        int ret = SDKFunctions.getInstance().downChar( SDKConstants.DEV_ADDR, SDKConstants.CHAR_BUFFER_A, templateData, 256*2);
        if (0 == ret) {
            debugLog("Download Char = " + ret);


            try {
                int storeRet=SDKFunctions.getInstance().storeChar( SDKConstants.DEV_ADDR, SDKConstants.CHAR_BUFFER_A, slot);
                if (storeRet!=0) {
                    debugLog("Store Char Not OK");
                    dialog.dismiss();
                    ToastUtil.showErrorToast(AdvancedOptionsActivity.this, "Failed to refresh device data");
                } else {
                    debugLog("Store Char OK");
                    // Success
                    count++;
                    // Each step is posted 500 ms after the last store rather than run in a loop,
                    // which keeps the UI thread free between templates.
                    cloneHandler.postDelayed(cloneRunnable, 500);
                }

            } catch (IOException e) {
                e.printStackTrace();
                dialog.dismiss();
                ToastUtil.showErrorToast(AdvancedOptionsActivity.this, "Failed to refresh device data");
            }

        }
        else
        {
            debugLog("Download Char != 0");
            dialog.dismiss();
            ToastUtil.showErrorToast(AdvancedOptionsActivity.this, "Failed to refresh device data");
        }
    }

    private Runnable cloneRunnable = new Runnable() {
        @Override
        public void run() {
            // Once count reaches total the chain ends; a failure in downloadChar ends it earlier
            // by not posting again.
            if (count < total) {

                // Percent is computed in float and then truncated: with count 3 and total 8 it is
                // 300/8 = 37.5, and the bar shows 37.
                progress = count;
                progress = progress * 100;
                progress = progress / total;

                debugLog("Progress: " + progress);
                setDialogProgress((int) progress);
                currentFingerprint = fingerprintList.get(count);
                downloadChar(currentFingerprint.slot, currentFingerprint.template_data);
                debugLog("STORING: " + currentFingerprint.slot);
            } else {
                dialog.dismiss();
            }
        }
    };

    /**
     * Masks each signed byte to 0..255 and writes two uppercase hex digits and a space, so {0x0A,
     * (byte) 0xFF} gives "0A FF ". An empty array gives "".
     */
    public static final String bytesToHexString(byte[] data)
    {
        StringBuffer sb = new StringBuffer(data.length);
        String sTemp;
        for (int i = 0; i < data.length; i++)
        {
            sTemp = Integer.toHexString(0xFF & data[i]);

            if (sTemp.length() < 2)
                sb.append(0);
            sb.append(sTemp.toUpperCase()).append(" ");
        }
        return sb.toString();
    }

    /**
     * Writes the four bytes from the most significant down as eight uppercase hex digits, so
     * 0x1A2B gives "00001A2B".
     */
    public static final String intToHexString(int n)
    {
        StringBuffer result = new StringBuffer(4);
        String sTemp;
        for(int i = 0; i < 4; i++)
        {
            sTemp = Integer.toHexString(0xFF & (n >> ((3 - i) * 8)));
            if (sTemp.length() < 2)
                result.append(0);
            result.append(sTemp.toUpperCase());
        }
        return result.toString();
    }

    /**
     * Every message goes under one fixed tag.
     */
    private void debugLog(String message) {
        LogUtil.debugLog("com.pelvania.inovacemini", "" + message);
    }

    /**
     * Required by FingerprintListener; this screen uses only the list callback.
     */
    @Override
    public void onFingerprintCursorReceived(Cursor cursor) {

    }

    @Override
    public void onFingerprintReceived(Fingerprint fingerprint) {

    }

    @Override
    public void onFingerprintListReceived(List<Fingerprint> fingerprintList) {
        // A null or empty list does nothing: no dialog is shown and no message appears.
        if (fingerprintList != null && fingerprintList.size() > 0) {
            // State is reset so a second refresh starts again from the first fingerprint.
            count = 0;
            total = fingerprintList.size();
            progress = 0;
            currentFingerprint = null;
            this.fingerprintList = fingerprintList;

            dialog.show();
            // The first store runs 500 ms after the dialog opens, and later ones are posted by
            // downloadChar.
            cloneHandler.postDelayed(cloneRunnable, 500);
        }
    }

    /**
     * Big-endian split: 0x12345678 gives {0x12, 0x34, 0x56, 0x78}.
     */
    public static byte[] intToByteArray(int a)
    {
        byte[] ret = new byte[4];
        ret[0] = (byte) ((a >> 24) & 0xFF);
        ret[1] = (byte) ((a >> 16) & 0xFF);
        ret[2] = (byte) ((a >> 8) & 0xFF);
        ret[3] = (byte) (a & 0xFF);
        return ret;
    }

    @Override
    public void onFingerprintInserted(String rowId) {

    }

    @Override
    public void onFingerprintUpdated(String rowId) {

    }

    @Override
    public void onFingerprintDeleted(String rowId) {

    }
}
