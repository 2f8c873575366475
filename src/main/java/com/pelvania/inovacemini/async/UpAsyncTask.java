/*
 * Runs a fingerprint capture loop in the background for as long as the shared flag
 * SDKConstants.globalControl stays true. Each cycle waits for the sensor to report no finger, then
 * waits for a finger. It then uploads the image into the shared SDKConstants.fingerBuf and writes
 * it out through SDKUtils.WriteBmp. On success it publishes "OK", and onProgressUpdate, on the UI
 * thread, reads the private file finger.bmp and passes the decoded Bitmap to the image listener.
 * Failures are logged and the cycle repeats; clearing globalControl is the only way to end the
 * loop.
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
import com.pelvania.inovacemini.sdk_tools.SDKFunctions;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class UpAsyncTask extends AsyncTask<Integer, String, Integer> {

    Context context;
    LogMsgListener logMsgListener;
    LogResponseMsgListener logResponseMsgListener;
    FingerprintImageListener fingerprintImageListener;
    BarProgressListener barProgressListener;

    public UpAsyncTask(Context context,
                       LogMsgListener logMsgListener,
                       LogResponseMsgListener logResponseMsgListener,
                       FingerprintImageListener fingerprintImageListener,
                       BarProgressListener barProgressListener) {
        this.context = context;
        this.logMsgListener = logMsgListener;
        this.logResponseMsgListener = logResponseMsgListener;
        this.fingerprintImageListener = fingerprintImageListener;
        this.barProgressListener = barProgressListener;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground starts, so the start message always comes
        // before any capture result.
        logMsgListener.onMsgReceived("Upload: Start");
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        int ret;
        // The flag is static and shared, so clearing it from anywhere stops the task at its next
        // check.
        while (SDKConstants.globalControl) {
            // Wait until no finger is on the sensor
            while (SDKFunctions.getInstance().PSGetImage(SDKConstants.DEV_ADDR) != SDKConstants.PS_NO_FINGER) {
                // The flag is checked again on every poll, so a stop request ends this wait within
                // one 20 ms sleep plus one PSGetImage call.
                if (SDKConstants.globalControl) {
                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                    }
                } else {
                    return -1;
                }
            }

            // Wait until a finger is placed on the sensor
            while (SDKFunctions.getInstance().PSGetImage(SDKConstants.DEV_ADDR) == SDKConstants.PS_NO_FINGER) {
                if (SDKConstants.globalControl) {
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                } else {
                    return -1;
                }
            }
            // A status other than PS_OK (0) means fingerBuf may not hold a complete image, so the
            // bitmap step is skipped.
            ret = SDKFunctions.getInstance().PSUpImage(SDKConstants.DEV_ADDR, SDKConstants.fingerBuf);
            if (ret != SDKConstants.PS_OK) {
                logMsgListener.onMsgReceived("Upload: Upload Image: " + ret);
                // Restarting the loop makes the user lift and place the finger again before the
                // next upload.
                continue;
            }

            ret = SDKUtils.WriteBmp(context, SDKConstants.fingerBuf);
            // WriteBmp signals success with 0; any other code is logged and the cycle is dropped.
            if (ret != 0) {
                logMsgListener.onMsgReceived("Upload: Write Bitmap: " + ret);
                continue;
            }

            // The literal "OK" is the marker onProgressUpdate tests for; any other published
            // string would be shown as a log message instead.
            publishProgress("OK");
        }
        // Reached only after the flag is cleared, with the same -1 as the early returns, so the
        // result never tells how the loop ended.
        return -1;
    }

    @Override
    protected void onPostExecute(Integer integer) {

    }

    @Override
    protected void onProgressUpdate(String... values) {
        FileInputStream fis = null;
        Bitmap bitmap = null;

        // Only "OK" is published by doInBackground, so in practice the else branch is reached only
        // if other strings are published.
        if (values[0].equals("OK")) {
            try {
                fis = context.openFileInput("finger.bmp");
                // BitmapFactory.decodeStream returns null when the bytes cannot be decoded, and
                // that null is passed on to the listener unchanged.
                bitmap = BitmapFactory.decodeStream(fis);
                fingerprintImageListener.onBitmapImageReceived(bitmap);
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (FileNotFoundException e) {
                // When finger.bmp does not exist, neither listener is called, so that capture is
                // silently dropped.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } else {
            logMsgListener.onMsgReceived(values[0]);
        }
    }
}
