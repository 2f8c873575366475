/*
 * Enrolls one fingerprint by taking two captures, merging them into a template and storing it on
 * the sensor at slotNum. doInBackground loops while the shared SDKConstants.globalControl flag is
 * true. In each pass it waits for the finger to be lifted and then placed, uploads the image into
 * SDKConstants.fingerBuf, writes it to finger.bmp and publishes "OK" so that onProgressUpdate
 * shows the bitmap. The first good capture fills char buffer A and the second fills buffer B; then
 * PSRegModule merges them and PSStoreChar stores buffer A. onPostExecute clears globalControl, so
 * the caller must set the flag to true before each run and can clear it to cancel.
 */
package com.pelvania.inovacemini.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.pelvania.inovacemini.async.interfaces.BarProgressListener;
import com.pelvania.inovacemini.async.interfaces.FingerprintImageListener;
import com.pelvania.inovacemini.async.interfaces.LogMsgListener;
import com.pelvania.inovacemini.async.interfaces.LogResponseMsgListener;
import com.pelvania.inovacemini.common.constants.SDKConstants;
import com.pelvania.inovacemini.common.utils.SDKUtils;
import com.pelvania.inovacemini.common.utils.ToastUtil;
import com.pelvania.inovacemini.sdk_tools.SDKFunctions;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class InputAsyncTask extends AsyncTask<Integer, String, Integer> {

    Context context = null;
    FingerprintImageListener fingerprintImageListener = null;
    LogMsgListener logMsgListener = null;
    LogResponseMsgListener logResponseMsgListener = null;
    BarProgressListener barProgressListener = null;
    byte[][] fingerFeature = new byte[6][512];
    /**
     * Progress bar percentage for this task. Each displayed capture adds 50, so two captures reach
     * 100.
     */
    int progress = 0;
    /**
     * The sensor slot where the template is stored; the constructor always overwrites this
     * default.
     */
    int slotNum = 4000;

    public InputAsyncTask(Context context, int slotNum, LogMsgListener logMsgListener, LogResponseMsgListener logResponseMsgListener, FingerprintImageListener fingerprintImageListener, BarProgressListener barProgressListener) {
        this.context = context;
        this.slotNum = slotNum;
        this.logMsgListener = logMsgListener;
        this.logResponseMsgListener = logResponseMsgListener;
        this.fingerprintImageListener = fingerprintImageListener;
        this.barProgressListener = barProgressListener;
    }

    @Override
    protected void onPreExecute() {
        logMsgListener.onMsgReceived("Enroll: Start");
    }

    @Override
    protected Integer doInBackground(Integer... params) {

        int result = 0;
        // Number of the capture currently being taken (1 or 2)
        int cnt = 1;

        while (SDKConstants.globalControl) {
            // Wait until the sensor reports no finger
            while (SDKFunctions.getInstance().PSGetImage(SDKConstants.DEV_ADDR) != SDKConstants.PS_NO_FINGER)
            {
                // The flag is checked inside each wait loop, so clearing globalControl stops the
                // task within one poll and returns -1.
                if (!SDKConstants.globalControl)
                    return -1;

                try {
                    // The sleep sets the polling rate; an interruption is ignored and polling goes
                    // on.
                    Thread.sleep(20);
                } catch (Exception e) {
                }
            }

            // Wait until the sensor stops reporting no finger
            while (SDKFunctions.getInstance().PSGetImage(SDKConstants.DEV_ADDR) == SDKConstants.PS_NO_FINGER)
            {
                if (!SDKConstants.globalControl)
                    return -1;

                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                }
            }

            /******** Take Finger Print Image *********/
            int ret = SDKFunctions.getInstance().PSUpImage(SDKConstants.DEV_ADDR, SDKConstants.fingerBuf);
            // A failed upload restarts the loop without advancing cnt, so the user has to lift the
            // finger and place it again.
            if (ret != SDKConstants.PS_OK) {
                logMsgListener.onMsgReceived("Enroll: Upload Image: " + ret);
                continue;
            }

            /******** WRITE FINGER IMAGE IN BITMAP - finger.bmp*********/
            result = SDKUtils.WriteBmp(context, SDKConstants.fingerBuf);
            if (result != 0) {
                logMsgListener.onMsgReceived("Enroll: Writing BMP: " + result);
                continue;
            }

            // "OK" is published only after finger.bmp has been written, because onProgressUpdate
            // reads that file on the UI thread.
            publishProgress("OK");

            // If the first template fails, the task ends with -1. If the second fails, only that
            // capture is retried.
            if (cnt == 1) {
                /******** GENERATE FINGERPRINT SLOT #1  in A buffer *********/
                result = SDKFunctions.getInstance().PSGenChar(SDKConstants.DEV_ADDR, SDKConstants.CHAR_BUFFER_A);
                if (result != SDKConstants.PS_OK) {
                    logMsgListener.onMsgReceived("Enroll: Generate Char A: " + result);
                    return -1;
                }
                logMsgListener.onMsgReceived("Enroll: Generate Char A");
            }
            if (cnt == 2) {
                /******** GENERATE FINGERPRINT SLOT #2 in B buffer *********/
                result = SDKFunctions.getInstance().PSGenChar(SDKConstants.DEV_ADDR, SDKConstants.CHAR_BUFFER_B);
                if (result != SDKConstants.PS_OK) {
                    logMsgListener.onMsgReceived("Enroll: Generate Char B: " + result);
                    continue;
                }
                logMsgListener.onMsgReceived("Enroll: Generate Char B");

                /******** REGISTER MODULE TO FORM TEMPLATE FROM A BUFFER AND B BUFFER *********/
                result = SDKFunctions.getInstance().PSRegModule(SDKConstants.DEV_ADDR);
                if (result != SDKConstants.PS_OK) {
                    barProgressListener.onBarProgressReceived(0);
                    // The shared SDKConstants counters are reset to 0 before the task reports
                    // failure.
                    SDKConstants.thread_i = 0;
                    SDKConstants.thread_sum = 0;
                    logMsgListener.onMsgReceived("Enroll: Register Module Not OK");
                    // The task returns -1 here, so onPostExecute sends ENROLLFAILED to this
                    // listener a second time.
                    logResponseMsgListener.onResponseMsgReceived("ENROLLFAILED");
                    return -1;
                }

                // This only logs; enrollment goes on past 256.
                if (SDKConstants.fingerCnt >= 256) {
                    logMsgListener.onMsgReceived("Enroll: Fingerprint Count Equal or Greater than 256");
                }

                // The merged template in buffer A is stored at slotNum.
                result = SDKFunctions.getInstance().PSStoreChar(SDKConstants.DEV_ADDR, SDKConstants.CHAR_BUFFER_A, slotNum);

                if (result != SDKConstants.PS_OK) {
                    barProgressListener.onBarProgressReceived(0);
                    SDKConstants.thread_i = 0;
                    SDKConstants.thread_sum = 0;
                    logMsgListener.onMsgReceived("Enroll: Store Char Not OK");
                    logResponseMsgListener.onResponseMsgReceived("ENROLLFAILED");
                    return -1;
                } else {
                    // The success message carries the slot, e.g. slot 12 gives "ENROLLSUCCESS12".
                    logResponseMsgListener.onResponseMsgReceived("ENROLLSUCCESS" + slotNum);
                    logMsgListener.onMsgReceived("FingerPrint ID:" + slotNum);
                    return 0;
                }
            }

            // Reached only after the first capture yields buffer A, which moves the loop on to the
            // second capture.
            cnt++;

        }

        // Reached only when globalControl is cleared outside the wait loops, such as after a
        // skipped capture.
        return -1;
    }


    @Override
    protected void onPostExecute(Integer ret) {
        // The shared flag is cleared in every outcome, so a later task needs it set to true again.
        SDKConstants.globalControl = false;
        if (ret == 0) {
            logMsgListener.onMsgReceived("Enroll: Post Execute");
            // The shared fingerprint count goes up only after a successful store.
            SDKConstants.fingerCnt++;
            barProgressListener.onBarProgressReceived(100);
        } else {
            barProgressListener.onBarProgressReceived(0);
            logResponseMsgListener.onResponseMsgReceived("ENROLLFAILED");
            logMsgListener.onMsgReceived("Enroll: Result Not OK");
        }

    }

    @Override
    protected void onProgressUpdate(String... msg) {
        // doInBackground only ever publishes "OK". Any other message would be shown as a toast and
        // logged.
        if (msg[0].equals("OK")) {
            /*******  SHOW BMP IMAGE *********/
            FileInputStream fis = null;
            try {
                fis = context.openFileInput("finger.bmp");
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
            Bitmap bmp = BitmapFactory.decodeStream(fis);
            fingerprintImageListener.onBitmapImageReceived(bmp);
            // A capture whose buffer B fails still adds 50, so with retries the value can pass
            // 100, e.g. 50, 100, 150.
            progress = progress + 50;
            barProgressListener.onBarProgressReceived(progress);

            try {
                // Prevent unclosed streams
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            ToastUtil.infoToast(context, msg[0]);
            logMsgListener.onMsgReceived(msg[0]);
        }
    }
}
