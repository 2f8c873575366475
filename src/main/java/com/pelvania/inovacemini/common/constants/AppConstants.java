/*
 * Holds app-wide identifiers: the version number, tags for logging and wake locks, and the package
 * name that DBConstants uses to build table URIs. It also holds a DEBUG switch that is not final,
 * so any code can change it at runtime.
 */
package com.pelvania.inovacemini.common.constants;

/**
 * Constants used across the applicaiton
 *
 */

public class AppConstants {
    public static final float AppVersion = Float.parseFloat("1.6");
    public static final String ApplicationTag = "INOVACE MINI";
    public static final String WakeLockTag = "app:com.pelvania.inovacemini";
    public static final String ApplicationPackage = "com.pelvania.inovacemini";
    public static final String FB_MESSENGER = "http://m.me/examplepage";
    public static boolean DEBUG = false;
}
