/*
 * Shows long-duration toasts, either with the custom success and error layouts or in the plain
 * system style. The OnUI variants take the activity from AppUtil and post their work with
 * runOnUiThread, so worker threads can call them. They need AppUtil.setActivityContext to have
 * run; otherwise activity is null and the call throws. The Context variants build and show the
 * toast at once on the calling thread. Each custom variant inflates a fresh layout, puts the text
 * into its TextView and replaces the toast's default view.
 */
package com.pelvania.inovacemini.common.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvania.inovacemini.R;
import com.pelvania.inovacemini.common.constants.AppConstants;

public class ToastUtil {

    public static void showSuccessToastOnUI(final String message) {
        final Activity activity = AppUtil.getActivity();
        // message and activity are final so the Runnable can read them later on the main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                // Inflated with a null parent because the toast, not a view group, hosts the
                // layout.
                View layout = LayoutInflater.from(activity).inflate(R.layout.layout_success_toast, null);
                // makeText has already built a default view with the message. setView swaps in the
                // custom layout, whose TextView is filled on the next lines.
                toast.setView(layout);
                TextView txt = layout.findViewById(R.id.success_toast_txt_vw);
                txt.setText(message);
                toast.show();
            }
        });
    }

    public static void showErrorToastOnUI(final String message) {
        final Activity activity = AppUtil.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                View layout = LayoutInflater.from(activity).inflate(R.layout.layout_error_toast, null);
                toast.setView(layout);
                TextView txt = layout.findViewById(R.id.error_toast_txt_vw);
                txt.setText(message);
                toast.show();
            }
        });
    }

    public static void showErrorToast(final Context context, final String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        View layout = LayoutInflater.from(context).inflate(R.layout.layout_error_toast, null);
        toast.setView(layout);
        TextView txt = layout.findViewById(R.id.error_toast_txt_vw);
        txt.setText(message);
        toast.show();
    }

    public static void showSuccessToast(final Context context, final String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        View layout = LayoutInflater.from(context).inflate(R.layout.layout_success_toast, null);
        toast.setView(layout);
        TextView txt = layout.findViewById(R.id.success_toast_txt_vw);
        txt.setText(message);
        toast.show();
    }

    public static void showErrorToast(final Context context, final int resId) {
        // With an int, both makeText and setText look up a string resource rather than showing the
        // number itself.
        Toast toast = Toast.makeText(context, resId, Toast.LENGTH_LONG);
        View layout = LayoutInflater.from(context).inflate(R.layout.layout_error_toast, null);
        toast.setView(layout);
        TextView txt = layout.findViewById(R.id.error_toast_txt_vw);
        txt.setText(resId);
        toast.show();
    }

    public static void showSuccessToast(final Context context, final int resId) {
        Toast toast = Toast.makeText(context, resId, Toast.LENGTH_LONG);
        View layout = LayoutInflater.from(context).inflate(R.layout.layout_success_toast, null);
        toast.setView(layout);
        TextView txt = layout.findViewById(R.id.success_toast_txt_vw);
        txt.setText(resId);
        toast.show();
    }

    public static void infoToast(final Context context, final String message) {
        // Uses the system's default toast look instead of a custom layout.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void infoToast(final Context context, final int message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void debugToast(final Context context, final String message) {
        // With DEBUG false, this method does nothing.
        if (AppConstants.DEBUG) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}
