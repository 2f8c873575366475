/*
 * Lists the selected person's fingerprints in a horizontal list and drives a USB fingerprint
 * reader to delete or fetch the template in one slot. onCreate and onResume each start a
 * FingerprintDBHelper read keyed by the selected person id, and the result arrives in
 * onFingerprintListReceived, which rebuilds the adapter and stores the count. A row action from
 * the adapter stores its slot in slotId and runs a connection sequence: find a supported USB
 * device, open it, verify a password, read user and device content, then compare the device ID
 * with the one kept in SharedPrefManager. Only on a match does deleteChar or uploadChar talk to
 * the device, and their results reach the database and then the parent PersonDetailsFragment
 * through refresh.
 */
package com.pelvania.inovacemini.fragments.fingerprint;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvania.inovacemini.R;
import com.pelvania.inovacemini.activity.person.PersonDetailsActivity;
import com.pelvania.inovacemini.adapters.FingerprintListAdapter;
import com.pelvania.inovacemini.common.constants.SDKConstants;
import com.pelvania.inovacemini.common.utils.AppUtil;
import com.pelvania.inovacemini.common.utils.LogUtil;
import com.pelvania.inovacemini.common.utils.SDKUtils;
import com.pelvania.inovacemini.common.utils.SharedPrefManager;
import com.pelvania.inovacemini.common.utils.ToastUtil;
import com.pelvania.inovacemini.common.utils.USBUtil;
import com.pelvania.inovacemini.database.FingerprintDBHelper;
import com.pelvania.inovacemini.database.interfaces.FingerprintListener;
import com.pelvania.inovacemini.fragments.person.DeleteActionListener;
import com.pelvania.inovacemini.fragments.person.PersonDetailsFragment;
import com.pelvania.inovacemini.model.Fingerprint;
import com.pelvania.inovacemini.sdk_tools.SDKFunctions;
import com.pelvania.inovacemini.sdk_tools.Tool;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance receives the database callbacks, as its own FingerprintListener, and the adapter's
 * row callbacks, as DeleteActionListener and UploadTemplate.
 */
public class FingerprintListFragment extends Fragment implements FingerprintListener, DeleteActionListener, UploadTemplate {

    /**
     * Null until the first database read returns. After that, each list result replaces it rather
     * than adding to it.
     */
    private List<Fingerprint> data;
    private TextView title;
    private RecyclerView fingerprintRecyclerview;

    private FingerprintListAdapter fingerprintListAdapter;
    private LinearLayoutManager linearLayoutManager;

    /**
     * Set to this in onCreate and passed to the helpers built for the first read and for deletes.
     */
    private FingerprintListener fingerprintListener;

    /**
     * A new helper is built before every execute call, and the field keeps only the most recent
     * one.
     */
    private FingerprintDBHelper fingerprintDBHelper;

    private ProgressDialog progressDialog;
    private ProgressDialog downloadTemplate;
    private AlertDialog.Builder confirm;
    AlertDialog confirmAlert;

    /**
     * Slot from the last delete or upload callback, and -1 until one arrives. validate and
     * validate_upload read it only after the connection sequence has passed.
     */
    private int slotId = -1;
    /**
     * upChar fills this array with a length of 512. The same array is reused on every upload and
     * handed to saveTemplate.
     */
    byte[] g_TempData = new byte[512];

    public FingerprintListFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        AppUtil.setActivityContext(getActivity(), getContext());

        // Kept so that helpers built later, including the one in deleteChar, report back to this
        // fragment.
        fingerprintListener = this;

        confirm = new AlertDialog.Builder(getContext());
        confirm.setMessage("Download Fingerprint Template from Device?").setCancelable(false).setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // confirmAlert is assigned as soon as the builder is configured, and a click can
                // only come after the dialog is shown, so the field is set by the time this runs.
                confirmAlert.dismiss();
            }
        });

        confirmAlert = confirm.create();

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(progressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Delete Fingerprint");
        progressDialog.setMessage("Follow Instructions on Device...");


        downloadTemplate = new ProgressDialog(getContext());
        downloadTemplate.setProgressStyle(progressDialog.STYLE_SPINNER);
        downloadTemplate.setCancelable(false);
        downloadTemplate.setTitle("Downloading Template");
        downloadTemplate.setMessage("Please wait...");

        // First read of the selected person's fingerprints. Its result arrives through
        // onFingerprintListReceived.
        fingerprintDBHelper = new FingerprintDBHelper(getContext(), fingerprintListener);
        fingerprintDBHelper.execute("read_by_person_id", SharedPrefManager.getSelectedPersonId());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reads again with a new helper on every resume. On first display, both this read and the
        // one from onCreate deliver results, and each one rebuilds the adapter.
        fingerprintDBHelper = new FingerprintDBHelper(getContext(), this);
        fingerprintDBHelper.execute("read_by_person_id", SharedPrefManager.getSelectedPersonId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fingerprint_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        fingerprintRecyclerview = view.findViewById(R.id.fingerprints_person_details_recyclerview);
        linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        fingerprintRecyclerview.setLayoutManager(linearLayoutManager);
        title = view.findViewById(R.id.fingerprints_person_details_title);
        // Binds whatever data holds now. The adapter is rebuilt once the database read delivers its
        // list.
        setupViewWithAdapter();
    }

    /**
     * Replaces the adapter instead of notifying it, and points both row callbacks back at this
     * fragment. It needs fingerprintRecyclerview, which onViewCreated sets, so it must not run
     * before the view exists.
     */
    private void setupViewWithAdapter() {
        // On the call from onViewCreated, data may still be null if no read has returned yet.
        fingerprintListAdapter = new FingerprintListAdapter(data);
        fingerprintListAdapter.deleteFingerprintListener = this;
        fingerprintListAdapter.uploadTemplateListener = this;
        fingerprintRecyclerview.setAdapter(fingerprintListAdapter);
    }

    @Override
    public void onFingerprintCursorReceived(Cursor cursor) {

    }

    @Override
    public void onFingerprintReceived(Fingerprint fingerprint) {

    }

    @Override
    public void onFingerprintListReceived(List<Fingerprint> data) {
        // title comes from onViewCreated, so this callback relies on the view existing. On a null
        // or empty list the title is hidden, data becomes empty and the stored count becomes 0.
        // Either way the adapter is rebuilt.
        if (data != null && !data.isEmpty()) {
            title.setVisibility(View.VISIBLE);
            this.data = data;
            SharedPrefManager.setSelectedPersonFingerprintCount(this.data.size());
            setupViewWithAdapter();

        } else {
            title.setVisibility(View.GONE);
            this.data = new ArrayList<>();
            SharedPrefManager.setSelectedPersonFingerprintCount(0);
            setupViewWithAdapter();
        }
    }

    @Override
    public void onFingerprintInserted(String message) {

    }

    @Override
    public void onFingerprintUpdated(String message) {

    }

    /**
     * Stores the slot before connecting, because validate reads the field at the end of the
     * sequence rather than taking a parameter.
     */
    @Override
    public void onDeleteActionReceived(int slotId) {
        this.slotId = slotId;
        startUSBConnectionforDelete();
    }

    /**
     * Same as the delete path, but the sequence ends in validate_upload and uploadChar.
     */
    @Override
    public void onUploadTemplate(int slotId) {
        this.slotId = slotId;
        startUSBConnectionforUpload();
    }

    @Override
    public void onFingerprintDeleted(String message) {

        // Runs after the delete that deleteChar starts. The cast requires this fragment to be
        // nested in a PersonDetailsFragment, whose refresh is called after the success toast.
        ToastUtil.showSuccessToastOnUI(message);
        ((PersonDetailsFragment) getParentFragment()).refresh();
    }

    /**
     * Each failing step logs and returns, and most also show an error toast. If every step passes,
     * validate_upload runs. startUSBConnectionforDelete repeats these steps, so a change to one
     * sequence usually needs the same change in the other.
     */
    private void startUSBConnectionforUpload() {
        boolean foundDev = false;
        for (UsbDevice device : USBUtil.getUsbManager().getDeviceList().values()) {
            // Two vendor and product id pairs are accepted. The match is stored in USBUtil, and
            // permission is requested through the host PersonDetailsActivity's mPermissionIntent,
            // so this fragment must live in that activity.
            if (0x2109 == device.getVendorId() && 0x7638 == device.getProductId()) {
                USBUtil.setDevice(device);
                USBUtil.getUsbManager().requestPermission(USBUtil.getDevice(), ((PersonDetailsActivity) getActivity()).mPermissionIntent);
                foundDev = true;
                debugLog("Find this usb device vID:0x2109");
            } else if (0x0453 == device.getVendorId() && 0x9005 == device.getProductId()) {
                USBUtil.setDevice(device);
                USBUtil.getUsbManager().requestPermission(USBUtil.getDevice(), ((PersonDetailsActivity) getActivity()).mPermissionIntent);
                foundDev = true;
                debugLog("Find this usb device vID:0x0453");
            }

            // the first supported device is used
            if (foundDev) {
                break;
            }
        }

        // An empty device list, or one with no accepted pair, ends the sequence here.
        if (!foundDev) {
            debugLog("Can't find this device!");
            ToastUtil.showErrorToast(getContext(), "Please connect a Device first");
            return;
        }

        // requestPermission does not grant permission before returning. If permission was not
        // granted earlier, this check fails and the sequence stops with only a log line, no toast.
        if (USBUtil.getUsbManager().hasPermission(USBUtil.getDevice())) {
            try {
                // Resets the instance held by SDKFunctions before UsbOpen, so the open works
                // through whatever getInstance returns next.
                SDKFunctions.setInstance(null);
                int[] hkey = new int[1];
                int status = SDKFunctions.getInstance().UsbOpen();
                if (status == SDKConstants.PS_OK) {
                    ((PersonDetailsActivity) getActivity()).mhKey = hkey[0];
                    debugLog("open device success hkey :" + Tool.int2HexStr(((PersonDetailsActivity) getActivity()).mhKey));
                } else {
                    debugLog("open device fail error code :" + status);
                    ToastUtil.showErrorToast(getContext(), "Couldn't connect. Not a Inovace Device");
                    return;
                }

            } catch (Exception e) {
                // Any exception from the reset or the open ends the sequence with a generic toast.
                debugLog("Exception: => " + e.toString());
                ToastUtil.showErrorToast(getContext(), "Couldn't connect.");
                return;
            }
        } else {
            debugLog("No Permission!");
            return;
        }

        // DEV_ADDR is logged as eight uppercase hex digits, most significant byte first.
        debugLog("ID: " + intToHexString(SDKConstants.DEV_ADDR));

        // Password verify
        int ret = SDKFunctions.getInstance().PSword(intToByteArray(0xF5958B8B));
        // The password goes to the device as four bytes, most significant first, built by
        // intToByteArray. Any nonzero result stops the sequence.
        if (ret != 0) {
            debugLog("Password Verify: " + ret);
            debugLog("my return:" + SDKFunctions.getInstance().synoprintf());
            ToastUtil.showErrorToast(getContext(), "Couldn't connect. Unauthorised Device");
            return;
        } else {
            // Request information
            int[] maxIndex = new int[1];
            int[] usedCount = new int[1];
            byte[] data = new byte[256];

            // When usedCount[0] is nonzero, fingerCnt becomes the reported count plus one (a report
            // of 4 gives 5). Otherwise fingerCnt is 0.
            ret = SDKUtils.getUserContent(maxIndex, data, usedCount);
            if (ret == 0) {
                // usedCount only chooses between the two branches. The count that is logged and
                // stored always comes from maxIndex.
                if (usedCount[0] == 0) {
                    debugLog("Fingerprint Count: " + maxIndex[0]);
                    SDKConstants.fingerCnt = 0;
                } else {
                    maxIndex[0] += 1;
                    debugLog("Fingerprint Count: " + maxIndex[0]);
                    SDKConstants.fingerCnt = maxIndex[0];
                }
            } else {
                debugLog("Has User Content Not OK");
                ToastUtil.showErrorToast(getContext(), "Couldn't connect. Invalid User Data");
                return;
            }

            // Second read, with selector 1 and a 32-byte buffer. validate_upload later reads the
            // first four bytes of SDKConstants.CONTENT_DATA, which is logged here in hex once this
            // call returns 0.
            ret = SDKUtils.getUserContent(1, new byte[32]);

            if (ret == 0) {
                String t = bytesToHexString(SDKConstants.CONTENT_DATA);
                debugLog(t);
            } else {

                debugLog("Has DATA Content Not OK");
                ToastUtil.showErrorToast(getContext(), "Couldn't connect. Invalid Device ID");
                return;
            }

        }
        // validate the device ID
        validate_upload();
    }

    /**
     * Same steps and exits as startUSBConnectionforUpload, except that it ends in validate and
     * therefore deleteChar.
     */
    private void startUSBConnectionforDelete() {
        boolean foundDev = false;
        for (UsbDevice device : USBUtil.getUsbManager().getDeviceList().values()) {
            if (0x2109 == device.getVendorId() && 0x7638 == device.getProductId()) {
                USBUtil.setDevice(device);
                USBUtil.getUsbManager().requestPermission(USBUtil.getDevice(), ((PersonDetailsActivity) getActivity()).mPermissionIntent);
                foundDev = true;
                debugLog("Find this usb device vID:0x2109");
            } else if (0x0453 == device.getVendorId() && 0x9005 == device.getProductId()) {
                USBUtil.setDevice(device);
                USBUtil.getUsbManager().requestPermission(USBUtil.getDevice(), ((PersonDetailsActivity) getActivity()).mPermissionIntent);
                foundDev = true;
                debugLog("Find this usb device vID:0x0453");
            }

            // the first supported device is used
            if (foundDev) {
                break;
            }
        }

        if (!foundDev) {
            debugLog("Can't find this device!");
            ToastUtil.showErrorToast(getContext(), "Please connect a Device first");
            return;
        }

        // If permission has not been granted yet, this branch is skipped and the sequence ends
        // with only a log line.
        if (USBUtil.getUsbManager().hasPermission(USBUtil.getDevice())) {
            try {
                SDKFunctions.setInstance(null);
                int[] hkey = new int[1];
                int status = SDKFunctions.getInstance().UsbOpen();
                if (status == SDKConstants.PS_OK) {
                    ((PersonDetailsActivity) getActivity()).mhKey = hkey[0];
                    debugLog("open device success hkey :" + Tool.int2HexStr(((PersonDetailsActivity) getActivity()).mhKey));
                } else {
                    debugLog("open device fail error code :" + status);
                    ToastUtil.showErrorToast(getContext(), "Couldn't connect. Not a Inovace Device");
                    return;
                }

            } catch (Exception e) {
                debugLog("Exception: => " + e.toString());
                ToastUtil.showErrorToast(getContext(), "Couldn't connect.");
                return;
            }
        } else {
            debugLog("No Permission!");
            return;
        }

        debugLog("ID: " + intToHexString(SDKConstants.DEV_ADDR));

        // Password verify
        int ret = SDKFunctions.getInstance().PSword(intToByteArray(0xF5958B8B));
        if (ret != 0) {
            debugLog("Password Verify: " + ret);
            debugLog("my return:" + SDKFunctions.getInstance().synoprintf());
            ToastUtil.showErrorToast(getContext(), "Couldn't connect. Unauthorised Device");
            return;
        } else {
            // Request information
            int[] maxIndex = new int[1];
            int[] usedCount = new int[1];
            byte[] data = new byte[256];

            ret = SDKUtils.getUserContent(maxIndex, data, usedCount);
            if (ret == 0) {
                if (usedCount[0] == 0) {
                    debugLog("Fingerprint Count: " + maxIndex[0]);
                    SDKConstants.fingerCnt = 0;
                } else {
                    maxIndex[0] += 1;
                    debugLog("Fingerprint Count: " + maxIndex[0]);
                    SDKConstants.fingerCnt = maxIndex[0];
                }
            } else {
                debugLog("Has User Content Not OK");
                ToastUtil.showErrorToast(getContext(), "Couldn't connect. Invalid User Data");
                return;
            }

            // On success, CONTENT_DATA holds the bytes that validate turns into the device ID.
            ret = SDKUtils.getUserContent(1, new byte[32]);

            if (ret == 0) {
                String t = bytesToHexString(SDKConstants.CONTENT_DATA);
                debugLog(t);
            } else {

                debugLog("Has DATA Content Not OK");
                ToastUtil.showErrorToast(getContext(), "Couldn't connect. Invalid Device ID");
                return;
            }

        }

        //check the device ID
        validate();
    }

    /**
     * Reads the first four bytes of CONTENT_DATA as text in the platform default charset and
     * parses them as a decimal integer, so the characters 0,0,4,2 give 42. Bytes that do not form
     * a number make parseInt throw NumberFormatException, and nothing in this class catches it.
     */
    private void validate() {
        byte[] validate_;
        validate_ = new byte[4];

        validate_[0] = SDKConstants.CONTENT_DATA[0];
        validate_[1] = SDKConstants.CONTENT_DATA[1];
        validate_[2] = SDKConstants.CONTENT_DATA[2];
        validate_[3] = SDKConstants.CONTENT_DATA[3];

        String val_ = new String(validate_);
        debugLog(val_);

        // A stored ID of 0 means none is registered. The first device seen is registered, and
        // nothing is deleted on that call, so the user must repeat the action to delete.
        if (SharedPrefManager.getRegDeviceId() == 0) {
            SharedPrefManager.setRegDeviceId(Integer.parseInt(val_));
            ToastUtil.showSuccessToast(getContext(), "Registered a New Device " + SharedPrefManager.getRegDeviceId());
        } else if (Integer.parseInt(val_) == SharedPrefManager.getRegDeviceId()) {
            ToastUtil.showSuccessToast(getContext(), "Device " + SharedPrefManager.getRegDeviceId() + " Connected");
            //Delete Data
            deleteChar(slotId);

        } else {
            // A different device only gets an error toast, and the slot is left untouched.
            ToastUtil.showErrorToast(getContext(), "Device ID Didn't Match");
        }

    }

    /**
     * Same ID rules as validate. A match calls uploadChar, and first registration again performs
     * no transfer.
     */
    private void validate_upload() {
        byte[] validate_;
        validate_ = new byte[4];

        validate_[0] = SDKConstants.CONTENT_DATA[0];
        validate_[1] = SDKConstants.CONTENT_DATA[1];
        validate_[2] = SDKConstants.CONTENT_DATA[2];
        validate_[3] = SDKConstants.CONTENT_DATA[3];

        String val_ = new String(validate_);
        debugLog(val_);

        if (SharedPrefManager.getRegDeviceId() == 0) {
            SharedPrefManager.setRegDeviceId(Integer.parseInt(val_));
            ToastUtil.showSuccessToast(getContext(), "Registered a New Device " + SharedPrefManager.getRegDeviceId());
        } else if (Integer.parseInt(val_) == SharedPrefManager.getRegDeviceId()) {
            ToastUtil.showSuccessToast(getContext(), "Device " + SharedPrefManager.getRegDeviceId() + " Connected");
            //Download Data
            uploadChar(slotId);

        } else {
            ToastUtil.showErrorToast(getContext(), "Device ID Didn't Match");
        }

    }

    /**
     * Loads the slot's stored template into CHAR_BUFFER_A, then reads that buffer into g_TempData.
     * The template is saved and the parent refreshed only when both calls return PS_OK. A failure
     * at either step is only logged, with no toast.
     */
    private void uploadChar(int slotId) {

        int ret;

            ret = SDKFunctions.getInstance().loadChar(SDKConstants.DEV_ADDR, SDKConstants.CHAR_BUFFER_A, slotId);

            if (ret != SDKConstants.PS_OK) {
                debugLog("Load Char");
            } else {
                ret = SDKFunctions.getInstance().upChar(SDKConstants.DEV_ADDR, SDKConstants.CHAR_BUFFER_A, g_TempData, 512);
                if (ret == SDKConstants.PS_OK) {

                    debugLog("Upload Char = 0");
                    debugLog("g_TempData upChar = " + bytesToHexString(g_TempData));

                    // Static and keyed by slot, with no listener passed. The list shows the new
                    // template only through the parent's refresh.
                    FingerprintDBHelper.saveTemplate(getContext(), slotId, g_TempData);
                    ((PersonDetailsFragment) getParentFragment()).refresh();

                } else {

                    debugLog("Upload Char != 0");

                }

            }
    }

    /**
     * Deletes on the device first. The database row for the slot is deleted only after PS_OK,
     * through a new helper whose result comes back as onFingerprintDeleted. A device failure
     * leaves the database and the list unchanged and is only logged.
     */
    private void deleteChar(int slotId) {

        int ret = SDKFunctions.getInstance().PSDeleteChar(SDKConstants.DEV_ADDR, slotId);

        if (ret != SDKConstants.PS_OK) {
            debugLog("Delete: " + ret);

        } else {
            debugLog("Delete: Success: " + ret);
            fingerprintDBHelper = new FingerprintDBHelper(getContext(), fingerprintListener);
            fingerprintDBHelper.execute("delete", slotId);

        }

    }

    /**
     * All messages use one fixed tag. The empty-string concatenation turns a null message into the
     * text null.
     */
    private void debugLog(String msg) {
        LogUtil.debugLog("com.pelvania.inovacemini", "" + msg);
    }

    /**
     * Gives two uppercase hex digits per byte, zero-padded, so {0x0A, 0xFF} gives 0AFF. The & 0xff
     * stops negative bytes from sign-extending into eight digits. An empty array gives an empty
     * string, and a null array throws.
     */
    private final String bytesToHexString(byte[] src) {
        StringBuffer stringBuffer = new StringBuffer(src.length);
        for (int i = 0; i < src.length; i++) {
            String hexString = Integer.toHexString(src[i] & 0xff);
            if (hexString.length() < 2) {
                stringBuffer.append(0);
            }
            stringBuffer.append(hexString.toUpperCase());
        }
        return stringBuffer.toString();
    }

    /**
     * Gives eight uppercase digits, most significant byte first, so 0x0102ABCD gives 0102ABCD.
     * Masking each shifted byte also keeps negative values at exactly eight digits.
     */
    public static final String intToHexString(int value) {
        StringBuffer stringBuffer = new StringBuffer(4);
        for (int i = 0; i < 4; i++) {
            String hexString = Integer.toHexString((value >> ((3 - i) * 8)) & 0xFF);
            if (hexString.length() < 2) {
                stringBuffer.append(0);
            }
            stringBuffer.append(hexString.toUpperCase());
        }
        return stringBuffer.toString();
    }

    /**
     * Splits the value most significant byte first, so 0x0102ABCD gives {0x01, 0x02, (byte) 0xAB,
     * (byte) 0xCD}.
     */
    public static byte[] intToByteArray(int a) {
        return new byte[]{
                (byte) ((a >> 24) & 0xFF),
                (byte) ((a >> 16) & 0xFF),
                (byte) ((a >> 8) & 0xFF),
                (byte) (a & 0xFF)
        };
    }
}
