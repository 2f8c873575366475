/*
 * Shows the selected person's details and enrolls new fingerprints through a USB reader. The
 * selected person's id comes from SharedPrefManager, and refresh reloads the person synchronously,
 * rebinds the views, swaps in a new fingerprint list child and recounts fingerprints. Enrollment
 * is a chain of steps: the enroll button checks the quotas, startUSBConnection finds, opens and
 * checks the reader, and validate compares its device id with the registered one.
 * enrollFingerprint then runs an InputAsyncTask whose callbacks drive the dialog. An ENROLLSUCCESS
 * message inserts a database row, and the insert callback reads the template back from the reader
 * and saves it.
 */
package com.pelvania.inovacemini.fragments.person;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.pelvania.inovacemini.R;
import com.pelvania.inovacemini.activity.person.PersonDetailsActivity;
import com.pelvania.inovacemini.async.InputAsyncTask;
import com.pelvania.inovacemini.async.interfaces.BarProgressListener;
import com.pelvania.inovacemini.async.interfaces.FingerprintImageListener;
import com.pelvania.inovacemini.async.interfaces.LogMsgListener;
import com.pelvania.inovacemini.async.interfaces.LogResponseMsgListener;
import com.pelvania.inovacemini.common.constants.SDKConstants;
import com.pelvania.inovacemini.common.utils.AppUtil;
import com.pelvania.inovacemini.common.utils.ImageUtils;
import com.pelvania.inovacemini.common.utils.LogUtil;
import com.pelvania.inovacemini.common.utils.SDKUtils;
import com.pelvania.inovacemini.common.utils.SharedPrefManager;
import com.pelvania.inovacemini.common.utils.ToastUtil;
import com.pelvania.inovacemini.common.utils.USBUtil;
import com.pelvania.inovacemini.database.FingerprintDBHelper;
import com.pelvania.inovacemini.database.PersonDBHelper;
import com.pelvania.inovacemini.database.interfaces.FingerprintListener;
import com.pelvania.inovacemini.database.interfaces.PersonListener;
import com.pelvania.inovacemini.fragments.fingerprint.FingerprintListFragment;
import com.pelvania.inovacemini.model.Fingerprint;
import com.pelvania.inovacemini.model.Person;
import com.pelvania.inovacemini.sdk_tools.SDKFunctions;
import com.pelvania.inovacemini.sdk_tools.Tool;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class PersonDetailsFragment extends Fragment
        implements PersonListener,
        FingerprintListener,
        LogMsgListener,
        LogResponseMsgListener,
        FingerprintImageListener,
        BarProgressListener {

    private TextView personIdTxtVw;
    private TextView personDesignationTxtVw;
    private TextView personNameTxtVw;
    private ImageView personImageView;
    private Button enrollFingerprintBtn;
    private Button deletePersonBtn;

    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressDialog progressDialog;

    /**
     * Views inside the enrollment dialog; setDialog creates them and showDialog resets them at the
     * start of each enrollment.
     */
    private ImageView dialogImgVw;
    private Dialog dialog;
    private TextView dialogInstructionTxtVw;
    private Button okBtn;
    private ProgressBar dialogProgressBar;

    private Button editPersonInfoBtn;

    /**
     * Last person loaded; onResponseMsgReceived takes its id to link a newly enrolled fingerprint
     * row, so it must be set before an enrollment completes.
     */
    private Person person;
    /**
     * Both listener fields hold this fragment; as fields they can be passed from anonymous
     * classes, where this means the inner object.
     */
    private PersonListener personListener;
    private FingerprintListener fingerprintListener;


    /**
     * How many fingerprints the selected person has in the database; the enroll button refuses
     * once it reaches 3. Kept current by refreshFingerprintCount.
     */
    private int personFingerprintCount = 0;
    /**
     * Slot reported by the last successful enrollment, -1 until one succeeds;
     * onFingerprintInserted passes it to uploadChar.
     */
    private int slot = -1;
    /**
     * 512-byte template buffer shared by uploadChar, which fills it from the reader and saves it,
     * and downloadChar, which sends it to the reader.
     */
    byte[] g_TempData = new byte[512];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);

        personListener = this;
        fingerprintListener = this;

        // Non-cancellable spinner whose dismissal reloads the selected person asynchronously; the
        // result arrives in onPersonReceived.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please Wait...");

        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                new PersonDBHelper(getContext(), personListener)
                        .execute("read_by_id", Long.valueOf(SharedPrefManager.getSelectedPersonId()));
            }
        });

        AppUtil.setActivityContext(getActivity(), getContext());

        // Counted here, before any view exists, so the enroll button's per-person limit already
        // has a value before refresh runs.
        refreshFingerprintCount();
    }

    /**
     * Reads the selected person's fingerprints synchronously from the database and keeps only how
     * many there are.
     */
    private void refreshFingerprintCount() {
        List<Fingerprint> fingerprintList = FingerprintDBHelper
                .getFingerprintsByPersonId(getContext(), SharedPrefManager.getSelectedPersonId());

        if (fingerprintList.isEmpty()) {
            personFingerprintCount = 0;
        } else {
            personFingerprintCount = fingerprintList.size();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume starts an asynchronous reload; its result only replaces the person field
        // through onPersonReceived and does not touch the views.
        new PersonDBHelper(getContext(), personListener)
                .execute("read_by_id", Long.valueOf(SharedPrefManager.getSelectedPersonId()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_person_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        personNameTxtVw = view.findViewById(R.id.name_person_details_txt_vw);
        personIdTxtVw = view.findViewById(R.id.id_person_details_txt_vw);
        personDesignationTxtVw = view.findViewById(R.id.designation_person_details_txt_vw);
        personImageView = view.findViewById(R.id.image_person_details_img_vw);
        enrollFingerprintBtn = view.findViewById(R.id.person_fingerprint_enroll_btn);
        editPersonInfoBtn = view.findViewById(R.id.edit_person_info);
        deletePersonBtn = view.findViewById(R.id.person_details_delete_btn);

        // The dialog views must exist before the enroll button can be pressed, because showDialog
        // and the progress callbacks write to them.
        setDialog();

        enrollFingerprintBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two limits apply: fewer than 1000 fingerprints across all people, matching the 0
                // to 999 slot range searched by getAvailableSlot, and fewer than 3 for this
                // person. For example, 999 stored overall and 2 for this person passes, while 1000
                // overall blocks regardless of the person.
                List<Fingerprint> fingerprintList = FingerprintDBHelper.getAllFingerprintList(getContext());
                if (fingerprintList.size() < 1000) {
                    if (personFingerprintCount < 3) {
                        startUSBConnection();
                    } else {
                        ToastUtil.showErrorToast(getContext(), "You had already registered 3 fingerprints");
                    }
                } else {
                    ToastUtil.showErrorToast(getContext(), "Fingerprint Quota Exceeded. Max 1000 fingerprints");
                }
            }
        });

        editPersonInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditPersonBottomSheetFragment editPersonBottomSheetFragment = EditPersonBottomSheetFragment.getInstance();
                // The sheet reports back through onPersonUpdated, which refreshes this screen.
                editPersonBottomSheetFragment.setPersonListener(personListener);
                editPersonBottomSheetFragment.show(getFragmentManager(), "Edit Person Bottom Sheet");
            }
        });

        deletePersonBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion needs a zero fingerprint count as stored in SharedPrefManager, which is
                // a separate value from personFingerprintCount.
                if (SharedPrefManager.getSelectedPersonFingerprintCount() == 0) {

                    // Disabled so the asynchronous delete cannot be started twice; onPersonDeleted
                    // then closes the activity.
                    deletePersonBtn.setEnabled(false);
                    new PersonDBHelper(getContext(), personListener)
                            .execute("delete", Long.valueOf(SharedPrefManager.getSelectedPersonId()));
                } else {
                    ToastUtil.showErrorToast(getContext(), "Please Delete All Fingerprints First");
                }
            }
        });

        swipeRefreshLayout = view.findViewById(R.id.personDetailsSwipeLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        swipeRefreshLayout.setColorSchemeColors(
                getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));

        // First fill of the views once they are bound.
        refresh();
    }

    /**
     * A null person leaves the views showing what they had. The image bytes are turned into a
     * Bitmap and loaded by Glide with a cross-fade, a default placeholder picture and a circular
     * crop.
     */
    public void setInfo(Person person) {
        this.person = person;

        if (this.person != null) {

            personNameTxtVw.setText(this.person.name);
            personIdTxtVw.setText("ID: " + this.person.employee_id);
            personDesignationTxtVw.setText(this.person.designation);

            Glide.with(getContext())
                    .load(ImageUtils.getBitmapFromByteArray(person.image))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(RequestOptions.placeholderOf(R.drawable.default_profile_picture)
                            .centerCrop()
                            .circleCrop())
                    .into(personImageView);
        }
    }

    /**
     * Built once per view. It cannot be cancelled, so once enrollment runs, the OK button, enabled
     * at 100 percent progress, is its only way out.
     */
    private void setDialog() {
        dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_person_enrollment);
        dialog.setCancelable(false);
        dialog.setTitle("Enroll");

        dialogImgVw = dialog.findViewById(R.id.dialog_enrol_imageview);
        dialogInstructionTxtVw = dialog.findViewById(R.id.dialog_enroll_instructions_txt_vw);
        dialogProgressBar = dialog.findViewById(R.id.dialog_enroll_progress_bar);
        okBtn = dialog.findViewById(R.id.dialog_enroll_ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialogInstructionTxtVw.setText("Put Finger on Device");
    }

    /**
     * Returns the dialog to its start state for each run: progress 0, previous image cleared, and
     * OK disabled until onBarProgressReceived reports 100.
     */
    private void showDialog() {
        dialog.show();
        okBtn.setEnabled(false);
        dialogProgressBar.setProgress(0);
        dialogInstructionTxtVw.setText("Put Finger on Device");
        dialogImgVw.setImageBitmap(null);
    }

    /**
     * Synchronous reload used by view creation, swipe-to-refresh, onPersonUpdated and uploadChar.
     * It loads the person, replaces the fingerprint list, recounts, and only then stops the swipe
     * spinner.
     */
    public void refresh() {
        setInfo(
                PersonDBHelper.getPersonById(getContext(),
                        SharedPrefManager.getSelectedPersonId()));

        setFingerprintListFragment();

        refreshFingerprintCount();

        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * A new FingerprintListFragment replaces the old one each time, so the list rereads its data
     * instead of being updated in place.
     */
    private void setFingerprintListFragment() {
        Fragment fingerprintListFragment = new FingerprintListFragment();

        FragmentManager childFragmentManager = this.getChildFragmentManager();
        FragmentTransaction childFragmentTransaction = childFragmentManager.beginTransaction();

        childFragmentTransaction.replace(R.id.person_detail_fingerprint_fragment_container, fingerprintListFragment);
        childFragmentTransaction.commit();
    }

    /**
     * Looks for a supported reader among attached USB devices and requests permission for it. Only
     * when permission is already held does it open the SDK connection, check the device password,
     * read the user-content counts and the data page, and then hand over to validate. Each failure
     * is logged, shown in a toast, and ends the method.
     */
    private void startUSBConnection() {

        UsbDevice device = null;
        Iterator<UsbDevice> iterator = USBUtil.getUsbManager().getDeviceList().values().iterator();
        boolean foundDev = false;
        // look for one of the two supported reader models (vendor/product id)
        while (iterator.hasNext()) {
            device = iterator.next();
            if (8457 == device.getVendorId() && 30264 == device.getProductId()) {
                foundDev = true;
                USBUtil.setDevice(device);
                // requestPermission answers asynchronously, so the hasPermission check below only
                // passes once the user has granted access and the method runs again.
                USBUtil.getUsbManager().requestPermission(USBUtil.getDevice(), ((PersonDetailsActivity) getActivity()).mPermissionIntent);
                debugLog("Find this usb device vID:0x2109");
                break;
            } else if (1107 == device.getVendorId() && 36869 == device.getProductId()) {
                foundDev = true;
                USBUtil.setDevice(device);
                USBUtil.getUsbManager().requestPermission(USBUtil.getDevice(), ((PersonDetailsActivity) getActivity()).mPermissionIntent);
                debugLog("Find this usb device vID:0x0453");
                break;
            }
        }

        if (foundDev) {
            if (!USBUtil.getUsbManager().hasPermission(USBUtil.getDevice())) {
                debugLog("No Permission!");
            } else {

                int ret = 0;
                try {
                    SDKFunctions.setInstance(null); // make sure the sdk object is new
                    int[] hkey = new int[1];
                    // hkey is a one-element array whose first element is copied into the
                    // activity's mhKey when the open succeeds.
                    int rcode = SDKFunctions.getInstance().UsbOpen();

                    if (rcode == SDKConstants.PS_OK) {
                        ((PersonDetailsActivity) getActivity()).mhKey = hkey[0];
                        debugLog("open device success hkey :" + Tool.int2HexStr(((PersonDetailsActivity) getActivity()).mhKey));
                    } else {
                        debugLog("open device fail error code :" + rcode);
                        ToastUtil.showErrorToast(getContext(), "Couldn't connect. Not a Inovace Device");
                        return;
                    }
                } catch (Exception e) {
                    debugLog("Exception: => " + e.toString());
                    ToastUtil.showErrorToast(getContext(), "Couldn't connect.");
                    return;
                }
                debugLog("ID: " + intToHexString(SDKConstants.DEV_ADDR));
                // verify the device password
                ret = SDKFunctions.getInstance().PSword(intToByteArray(-174748789));
                if (ret != 0) {
                    debugLog("Password Verify: " + ret);

                    // When the password check fails, the result of synoprintf is logged before
                    // giving up.
                    int rtn = SDKFunctions.getInstance().synoprintf();
                    debugLog("my return:" + rtn);
                    ToastUtil.showErrorToast(getContext(), "Couldn't connect. Unauthorised Device");
                    return;
                }
                int[] maxIndex = new int[1];
                int[] usedCount = new int[1];
                // maxIndex and usedCount are out parameters filled by the call; any nonzero bRet
                // is treated as failure.
                int bRet = SDKUtils.getUserContent(maxIndex, new byte[256], usedCount);
                if (bRet != 0) {
                    debugLog("Has User Content Not OK");
                    ToastUtil.showErrorToast(getContext(), "Couldn't connect. Invalid User Data");
                    return;
                } else {
                    // If usedCount[0] is 0 the count is reset to 0. Otherwise the reported count is
                    // raised by one before it is stored in fingerCnt, which enrollFingerprint
                    // checks against 256.
                    if (usedCount[0] == 0) {
                        debugLog("Fingerprint Count: " + maxIndex[0]);
                        SDKConstants.fingerCnt = 0;
                    } else {
                        // For example, a reported maxIndex of 9 with a nonzero usedCount sets
                        // fingerCnt to 10.
                        maxIndex[0] = maxIndex[0] + 1;
                        debugLog("Fingerprint Count: " + maxIndex[0]);
                        SDKConstants.fingerCnt = maxIndex[0];
                    }

                    // After this read, SDKConstants.CONTENT_DATA is what gets logged and then
                    // checked by validate.
                    bRet = SDKUtils.getUserContent(1, new byte[32]);
                    if (bRet != 0) {
                        debugLog("Has DATA Content Not OK");
                        ToastUtil.showErrorToast(getContext(), "Couldn't connect. Invalid Device ID");
                        return;
                    } else {
                        String str = bytesToHexString(SDKConstants.CONTENT_DATA);
                        debugLog(str);
                        validate();
                    }
                }

            }
        } else {
            debugLog("Can't find this device!");
            ToastUtil.showErrorToast(getContext(), "Please connect a Device first");

        }
    }

    /**
     * Takes the first four bytes of CONTENT_DATA as characters and parses them as a decimal device
     * id; for example, the bytes '1','2','3','4' give 1234. When no id is registered (stored value
     * 0), the id is stored and this call does not start enrollment. Otherwise enrollment starts
     * only when the ids match. Non-digit bytes make Integer.parseInt throw NumberFormatException,
     * which is not caught here.
     */
    private void validate(){
        byte[] eightBytes = new byte[4];
        eightBytes[0] = SDKConstants.CONTENT_DATA[0];
        eightBytes[1] = SDKConstants.CONTENT_DATA[1];
        eightBytes[2] = SDKConstants.CONTENT_DATA[2];
        eightBytes[3] = SDKConstants.CONTENT_DATA[3];

        String deviceIdStr = new String(eightBytes);
        debugLog(deviceIdStr);
        if(SharedPrefManager.getRegDeviceId() == 0){
            SharedPrefManager.setRegDeviceId(Integer.parseInt(deviceIdStr));
            ToastUtil.showSuccessToast(getContext(), "Registered a New Device "+SharedPrefManager.getRegDeviceId());
        }else {
            if(Integer.parseInt(deviceIdStr) == SharedPrefManager.getRegDeviceId()){
                ToastUtil.showSuccessToast(getContext(), "Device "+SharedPrefManager.getRegDeviceId()+" Connected");
                enrollFingerprint();
            }else{
                ToastUtil.showErrorToast(getContext(), "Device ID Didn't Match");
            }
        }
    }

    /**
     * Writes the int as eight uppercase hex digits, most significant byte first, padding each byte
     * to two digits; for example, 0x1A2B3 gives 0001A2B3.
     */
    public static final String intToHexString(int i) {
        StringBuffer sb = new StringBuffer(4);
        String tmp;
        for (int j = 0; j < 4; j++) {
            tmp = Integer.toHexString((i >> ((3 - j) * 8)) & 0xFF);
            if (tmp.length() < 2) {
                sb.append(0);
            }
            sb.append(tmp.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Enrollment is refused once fingerCnt reaches 256, and the dialog is closed again. Otherwise
     * globalControl is set and an InputAsyncTask is started for a free slot, with this fragment
     * receiving its progress, image, log and result callbacks.
     */
    private void enrollFingerprint() {

        showDialog();

        if (SDKConstants.fingerCnt >= 256) {

            debugLog("Fingerprint count 256 or larger");
            dialog.dismiss();
            return;
        }
        SDKConstants.globalControl = true;
        // The slot is chosen from the slots the database already uses; the task reports the
        // enrolled slot back through onResponseMsgReceived.
        InputAsyncTask enrollTask = new InputAsyncTask(getContext(), getAvailableSlot(), this, this, this, this);
        enrollTask.execute(1);
    }

    /**
     * Loads the template stored at slot on the reader into char buffer A and uploads its 512 bytes
     * into g_TempData. It then saves them as that slot's database template and refreshes the
     * screen. Finally it reads the row back by the slot field, which equals the argument when
     * called from onFingerprintInserted, and compares the bytes to report whether the save
     * matched. Reader failures are only logged.
     */
    private void uploadChar(int slot) {
        int ret = SDKFunctions.getInstance().loadChar(SDKConstants.DEV_ADDR, SDKConstants.CHAR_BUFFER_A, slot);
        if (ret != SDKConstants.PS_OK) {
            debugLog("Load Char");
            return;
        } else {
            ret = SDKFunctions.getInstance().upChar(SDKConstants.DEV_ADDR, SDKConstants.CHAR_BUFFER_A, g_TempData, 512);
            if (ret == SDKConstants.PS_OK) {
                debugLog("Upload Char = 0");
                debugLog("g_TempData upChar = " + bytesToHexString(g_TempData));

                FingerprintDBHelper.saveTemplate(getContext(), slot, g_TempData);

                refresh();

                Fingerprint dbFinger = FingerprintDBHelper.getFingerprintBySlotId(getContext(), this.slot);
                byte[] dbData = dbFinger.template_data;

                boolean isSame = true;
                byte[] gData = g_TempData;

                // All 512 bytes are compared without stopping at the first difference; the result
                // is a single flag.
                for (int i = 0; i < 512; i++) {
                    if (dbData[i] != gData[i]) {
                        isSame = false;
                    }
                }

                if (isSame) {
                    ToastUtil.showSuccessToast(getContext(), "Fingerprint Saved");
                } else {
                    ToastUtil.showErrorToast(getContext(), "Fingerprint Save ERROR");

                    debugLog("DATA: g_TempData Data Size = " + gData.length);
                    debugLog("DATA: g_TempData Data = " + bytesToHexString(gData));

                    debugLog("DATA: DB Template Data Size = " + dbData.length);
                    debugLog("DATA: DB Template Data = " + bytesToHexString(dbData));
                }

            } else {
                debugLog("Upload Char != 0");
            }
        }
    }

    /**
     * Reverse of uploadChar: sends g_TempData's 512 bytes into char buffer A on the reader and
     * stores that buffer at slot. Results are only logged, and an IOException from storeChar is
     * printed.
     */
    private void downloadChar(int slot) {
        debugLog("g_TempData downChar = " + bytesToHexString(g_TempData));
        int ret = SDKFunctions.getInstance().downChar(SDKConstants.DEV_ADDR, SDKConstants.CHAR_BUFFER_A, g_TempData, 512);
        if (ret == SDKConstants.PS_OK) {
            debugLog("Download Char = 0");
            try {
                ret = SDKFunctions.getInstance().storeChar(SDKConstants.DEV_ADDR, SDKConstants.CHAR_BUFFER_A, slot);

                if (ret != SDKConstants.PS_OK) {
                    debugLog("Store Char Not OK");
                } else {
                    debugLog("Store Char OK");
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            debugLog("Download Char != 0");
        }
    }

    /**
     * Removes the template at slot on the reader and logs the return code either way.
     */
    private void deleteChar(int slot) {
        int ret = SDKFunctions.getInstance().PSDeleteChar(SDKConstants.DEV_ADDR, slot);
        if (ret != SDKConstants.PS_OK) {
            debugLog("Delete: " + ret);
        } else {
            debugLog("Delete: Success: " + ret);
        }
    }

    /**
     * Each byte becomes two uppercase hex digits and a space, with a leading 0 below 0x10; for
     * example, {0x0A, 0xFF} gives "0A FF " including the trailing space.
     */
    private final String bytesToHexString(byte[] bArray) {
        StringBuffer sb = new StringBuffer(bArray.length);
        String sTemp;
        for (int i = 0; i < bArray.length; i++) {
            sTemp = Integer.toHexString(0xFF & bArray[i]);
            sTemp = sTemp + " ";
            if (sTemp.length() < 3) sb.append(0);
            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Returns the lowest slot from 0 to 999 that no stored fingerprint uses, across all people;
     * for example, used slots 0, 1 and 3 give 2. When every slot in that range is taken it returns
     * 4000.
     */
    private int getAvailableSlot() {
        HashSet<Integer> set = new HashSet<>();

        // A one-element array lets the lambda below append to the string, since lambdas may only
        // capture effectively final locals.
        final String[] str = {"Equipped Slots: "};

        List<Fingerprint> fingerprintList = FingerprintDBHelper.getAllFingerprintList(getContext());
        fingerprintList.forEach(fingerprint -> {
            set.add(fingerprint.slot);
            str[0] +=  fingerprint.slot+", ";
        });

        debugLog(str[0]);

        for (int i = 0; i < 1000; i++) {
            if (!set.contains(i)) {
                debugLog("Selected Slot: " + i);
                return i;
            }
        }
        return 4000;
    }

    /**
     * All logging from this fragment goes out under one fixed tag.
     */
    private void debugLog(String log) {
        LogUtil.debugLog("com.pelvania.inovacemini", "" + log);
    }

    @Override
    public void onPersonInserted(String responseMsg) {

    }

    /**
     * Result of the asynchronous read_by_id; only the field changes, so the views keep what
     * refresh last set.
     */
    @Override
    public void onPersonReceived(Person person) {
        this.person = person;
    }

    @Override
    public void onPersonListReceived(List<Person> personList) {

    }

    @Override
    public void onPersonCursorReceived(Cursor personCursor) {

    }

    @Override
    public void onPersonUpdated(String responseMsg) {
        // Edits from the bottom sheet arrive here, and the screen reloads from the database.
        refresh();
    }

    @Override
    public void onPersonDeleted(String responseMsg) {
        // The person row is gone, so the hosting activity is closed.
        ToastUtil.showSuccessToast(getContext(), "Person Deleted");
        getActivity().finish();
    }

    @Override
    public void onFingerprintInserted(String responseMsg) {
        // The template upload waits until the asynchronous insert started in onResponseMsgReceived
        // finishes, and uses the slot recorded there.
        uploadChar(slot);
    }

    @Override
    public void onFingerprintReceived(Fingerprint fingerprint) {

    }

    @Override
    public void onFingerprintListReceived(List<Fingerprint> fingerprintList) {

    }

    @Override
    public void onFingerprintCursorReceived(Cursor fingerprintCursor) {

    }

    @Override
    public void onFingerprintUpdated(String responseMsg) {

    }

    @Override
    public void onFingerprintDeleted(String responseMsg) {

    }

    /**
     * Big-endian: most significant byte first; for example, 0x01020304 gives {1, 2, 3, 4}.
     */
    public static byte[] intToByteArray(int a) {
        byte[] ret = new byte[4];
        ret[3] = (byte) (a & 0xFF);
        ret[2] = (byte) ((a >> 8) & 0xFF);
        ret[1] = (byte) ((a >> 16) & 0xFF);
        ret[0] = (byte) ((a >> 24) & 0xFF);
        return ret;
    }

    /**
     * Progress comes from the enrollment task. At 50 the user is asked to place the same finger
     * again, and at 100 OK is enabled as the only way to close the dialog. Updates are ignored
     * while the dialog is closed.
     */
    @Override
    public void onBarProgressReceived(int progress) {
        if (dialog.isShowing()) {
            dialogProgressBar.setProgress(progress);
            if (progress == 50) {
                dialogInstructionTxtVw.setText("Put the same Finger on the Device Again");
            }else if(progress == 100){
                dialogInstructionTxtVw.setText("Press OK");
                okBtn.setEnabled(true);
            }
        }
    }

    @Override
    public void onBitmapImageReceived(Bitmap bitmap) {
        // Capture images are shown only while the dialog is open.
        if (dialog.isShowing()) {
            dialogImgVw.setImageBitmap(bitmap);
        }
    }

    /**
     * Messages containing ENROLLFAILED show an error toast through the UI-thread helper. For
     * ENROLLSUCCESS, the rest of the message is the slot number, so ENROLLSUCCESS12 gives slot 12.
     * That slot is kept in the field and linked to the current person in a new row inserted
     * asynchronously, and the insert callback continues with uploadChar.
     */
    @Override
    public void onResponseMsgReceived(String msg) {
        if(msg.contains("ENROLLFAILED")){
            ToastUtil.showErrorToastOnUI("Enroll Failed");
        }else if(msg.contains("ENROLLSUCCESS")){
            slot = Integer.parseInt(msg.replace("ENROLLSUCCESS", ""));
            Fingerprint fingerprint = new Fingerprint(slot, this.person.id);
            new FingerprintDBHelper(getContext(), fingerprintListener).execute("insert", fingerprint);
            // The insert above is asynchronous, so this count may not include the new row yet; the
            // refresh inside uploadChar counts again afterwards.
            refreshFingerprintCount();
        }
    }

    @Override
    public void onMsgReceived(String msg) {
        // Log lines from the enrollment task go to the same debug log.
        debugLog(msg);
    }
}
