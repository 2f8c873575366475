/*
 * Wraps android.util.Log so that every call is dropped unless AppConstants.DEBUG is true; with
 * DEBUG false, nothing is written at any level. Overloads that take a value append it right after
 * msg. Some overloads also accept an exception, whose stack trace Log prints with the message.
 */
package com.pelvania.inovacemini.common.utils;

import android.util.Log;

import com.pelvania.inovacemini.common.constants.AppConstants;

import java.io.IOException;

public class LogUtil {
    public static void debugLog(String tag, String msg) {
        if (AppConstants.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void errorLog(String tag, String msg) {
        if (AppConstants.DEBUG) {
            Log.e(tag, msg);
        }
    }

    /**
     * Only an IOException is accepted here, so errorLog cannot be given other exception types;
     * warningLog has a general Exception overload below.
     */
    public static void errorLog(String tag, String msg, IOException e) {
        if (AppConstants.DEBUG) {
            Log.e(tag, msg, e);
        }
    }

    public static void infoLog(String tag, String msg) {
        if (AppConstants.DEBUG) {
            Log.i(tag, msg);
        }
    }

    public static void verboseLog(String tag, String msg) {
        if (AppConstants.DEBUG) {
            Log.v(tag, msg);
        }
    }

    public static void warningLog(String tag, String msg) {
        if (AppConstants.DEBUG) {
            Log.w(tag, msg);
        }
    }

    public static void warningLog(String tag, String msg, IOException e) {
        if (AppConstants.DEBUG) {
            Log.w(tag, msg, e);
        }
    }

    /**
     * For an IOException argument, Java picks the more specific IOException overload above; both
     * forward to Log.w, so the output is the same.
     */
    public static void warningLog(String tag, String msg, Exception e) {
        if (AppConstants.DEBUG) {
            Log.w(tag, msg, e);
        }
    }

    /**
     * Log.wtf reports a condition that should never occur, but this call is still gated by DEBUG
     * like every other method here.
     */
    public static void whatATerribleFailureLog(String tag, String msg) {
        if (AppConstants.DEBUG) {
            Log.wtf(tag, msg);
        }
    }

    /**
     * msg and value are joined with no separator. For example, msg "Count: " and value "5" log
     * "Count: 5", so callers must supply their own spacing.
     */
    public static void debugLog(String tag, String msg, String value) {
        if (AppConstants.DEBUG) {
            Log.d(tag, msg + value);
        }
    }

    public static void errorLog(String tag, String msg, String value) {
        if (AppConstants.DEBUG) {
            Log.e(tag, msg + value);
        }
    }

    public static void errorLog(String tag, String msg, String value, IOException e) {
        if (AppConstants.DEBUG) {
            Log.e(tag, msg + value, e);
        }
    }

    public static void infoLog(String tag, String msg, String value) {
        if (AppConstants.DEBUG) {
            Log.i(tag, msg + value);
        }
    }

    public static void verboseLog(String tag, String msg, String value) {
        if (AppConstants.DEBUG) {
            Log.v(tag, msg + value);
        }
    }

    public static void warningLog(String tag, String msg, String value) {
        if (AppConstants.DEBUG) {
            Log.w(tag, msg + value);
        }
    }

    public static void whatATerribleFailureLog(String tag, String msg, String value) {
        if (AppConstants.DEBUG) {
            Log.wtf(tag, msg + value);
        }
    }
}
