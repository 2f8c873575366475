/*
 * Holds app-wide static references and opens the app's store page. setActivityContext must run
 * first, or getActivity and getContext return null. ToastUtil's UI-thread toasts read the activity
 * kept here.
 */
package com.pelvania.inovacemini.common.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AppUtil {

    /**
     * Has no initializer, so it reads 0 until some caller assigns it.
     */
    public static int TOTAL_DAYS;

    private static Activity activity;
    private static Context context;

    public static void setActivityContext(Activity activity, Context context) {
        AppUtil.activity = activity;
        AppUtil.context = context;
    }

    public static Context getContext() {
        return context;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static void openPlayStore(Context context) {
        final String appPackageName = "com.pelvania.inovacemini";

        try {
            // If no installed app can open this web link, startActivity throws and an error toast
            // is shown instead.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            ((Activity)context).startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            ToastUtil.showErrorToast(context, "No application can handle this request. Please install a web browser");
            anfe.printStackTrace();
        }
    }
}
