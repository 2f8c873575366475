/*
 * Identifies fingerprints against the stored templates again and again until
 * SDKConstants.globalControl is cleared. Each pass waits for a finger, uploads the image to
 * SDKConstants.fingerBuf, writes finger.bmp and publishes "OK" so onProgressUpdate can show it. It
 * then builds a template in buffer A and calls PSSearch with 0 and 1000 as the bounds. Results go
 * to logResponseMsgListener as "SEARCHFAILED", or as "SEARCHSUCCESS" followed by the id. The loop
 * goes on after either result, so the task never finishes on its own; doInBackground always
 * returns -1, and onPostExecute does nothing.
 */
package com.pelvania.inovacemini.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.pelvania.inovacemini.async.interfaces.FingerprintImageListener;
import com.pelvania.inovacemini.async.interfaces.LogMsgListener;
import com.pelvania.inovacemini.async.interfaces.LogResponseMsgListener;
import com.pelvania.inovacemini.common.constants.SDKConstants;
import com.pelvania.inovacemini.common.utils.SDKUtils;
import com.pelvania.inovacemini.sdk_tools.SDKFunctions;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SearchAsyncTask extends AsyncTask<Integer, String, Integer> {
    Context context = null;
    LogMsgListener logMsgListener = null;
    LogResponseMsgListener logResponseMsgListener = null;
    FingerprintImageListener fingerprintImageListener = null;

    public SearchAsyncTask(Context context, LogMsgListener logMsgListener, LogResponseMsgListener logResponseMsgListener, FingerprintImageListener fingerprintImageListener) {
        this.context = context;
        this.logMsgListener = logMsgListener;
        this.logResponseMsgListener = logResponseMsgListener;
        this.fingerprintImageListener = fingerprintImageListener;
    }

    @Override
    protected void onPreExecute() {
        logMsgListener.onMsgReceived("Search: Start");
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        int ret = 0;
        // A one-element array lets PSSearch write its result back to the caller.
        int[] score = new int[1];
        //empId is unique ID of every user
        int empId;

        // Unlike enrollment, there is no wait for the sensor to report no finger. The loop only
        // waits while it reports no finger, then uploads.
        while (SDKConstants.globalControl) {
            // Wait while the sensor reports no finger
            while (SDKFunctions.getInstance().PSGetImage(SDKConstants.DEV_ADDR) == SDKConstants.PS_NO_FINGER)
            {
                // Clearing globalControl while waiting ends the task with -1.
                if (!SDKConstants.globalControl)
                    return -1;

                try {
                    // Polls every 20 ms; an interruption is ignored.
                    Thread.sleep(20);
                } catch (Exception e) {
                }
            }

            /******** UPLOAD IMAGE FROM SENSOR *********/
            ret = SDKFunctions.getInstance().PSUpImage(SDKConstants.DEV_ADDR, SDKConstants.fingerBuf);
            // Upload and bitmap-write failures are only logged, and the loop retries without
            // sending a response message.
            if (ret != SDKConstants.PS_OK) {
                logMsgListener.onMsgReceived("Search: Upload Image: " + ret);
                continue;
            }

            ret = SDKUtils.WriteBmp(context, SDKConstants.fingerBuf);
            if (ret != 0) {
                logMsgListener.onMsgReceived("Search: Write BMP: " + ret);
                continue;
            }

            // The image is shown before the template is built, so the user sees captures even when
            // the search then fails.
            publishProgress("OK");
            /******** GENERATE FINGERPRINT SLOT #1 in A buffer *********/
            ret = SDKFunctions.getInstance().PSGenChar(SDKConstants.DEV_ADDR, SDKConstants.CHAR_BUFFER_A);
            // A failed template or search reports SEARCHFAILED and starts the next pass.
            if (ret != SDKConstants.PS_OK) {
                logMsgListener.onMsgReceived("Search: Generated Char A Not OK");
                logResponseMsgListener.onResponseMsgReceived("SEARCHFAILED");
                continue;
            }

            /******** SEARCH MODULE FROM SLOT #0 FROM A BUFFER AGAINST ALL TEMPLATES *********/
            ret = SDKFunctions.getInstance().PSSearch(SDKConstants.DEV_ADDR, SDKConstants.CHAR_BUFFER_A, 0, 1000, score);
            if (ret != SDKConstants.PS_OK) {
                logMsgListener.onMsgReceived("Search: Search Not Ok");
                logResponseMsgListener.onResponseMsgReceived("SEARCHFAILED");
                continue;
            }

            // score[0], filled by PSSearch, is reported as the matched id.
            empId = score[0];
            // Success does not stop the loop. If the finger stays on the sensor, the next pass
            // captures it at once and reports it again.
            logResponseMsgListener.onResponseMsgReceived("SEARCHSUCCESS" + empId);
        }

        return -1;
    }

    @Override
    protected void onPostExecute(Integer ret) {
    }

    @Override
    protected void onProgressUpdate(String... msg) {
        String strMsg = msg[0];
        // Every progress message is logged, including "OK".
        logMsgListener.onMsgReceived(strMsg);
        if (strMsg.equals("OK")) {
            /*******  DISPLAY BMP IMAGE *********/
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
            // The decoded bitmap goes to the listener; if the file cannot be decoded, it gets
            // null.
            Bitmap bmp = BitmapFactory.decodeStream(fis);
            fingerprintImageListener.onBitmapImageReceived(bmp);

            try {
                // Prevent unclosed streams
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
