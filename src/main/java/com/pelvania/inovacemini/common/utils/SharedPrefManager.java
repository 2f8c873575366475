/*
 * Persists the app's settings and session values in one private SharedPreferences file. initialize
 * must be called before any accessor, because pref stays null until then and every getter or
 * setter would throw NullPointerException. Each setter writes with apply(), which updates the
 * in-memory copy at once and saves to disk in the background. The getter called right after it for
 * the debug log therefore already sees the new value. Each getter falls back to a fixed default
 * when its key has never been written.
 */
package com.pelvania.inovacemini.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Suppresses the lint warning about holding a Context in a static field.
 */
@SuppressLint("StaticFieldLeak")
public class SharedPrefManager {
    private static SharedPreferences pref;
    private static Context context;

    public static void initialize(Context context) {
        SharedPrefManager.context = context;
        // Calling initialize again reopens the same named file, so values saved earlier are kept.
        pref = context.getSharedPreferences("com.pelvania.inovacemini", Context.MODE_PRIVATE);
    }

    public static void saveAPITokenInSharedPreference(String apiToken) {
        // Storing null with putString removes the key, so the getter then returns null just as
        // after removal.
        pref.edit().putString("API_TOKEN", apiToken).apply();
    }

    public static String getAPITokenFromSharedPreference() {
        // Returns null when no token was saved or it was removed, so callers must check for null.
        return pref.getString("API_TOKEN", null);
    }

    public static void removeAPITokenFromSharedPreference() {
        pref.edit().remove("API_TOKEN").apply();
    }

    public static boolean isDeviceConnected() {
        return pref.getBoolean("DEVICE_CONNECTED", false);
    }

    public static void setDeviceConnected(boolean deviceConnected) {
        pref.edit().putBoolean("DEVICE_CONNECTED", deviceConnected).apply();
        LogUtil.debugLog("com.pelvania.inovacemini", "Device Connected: " + isDeviceConnected());
    }

    public static int getConnectedDeviceId() {
        // This default of 0 differs from getDeviceId's -1, so callers detecting "unset" must
        // compare against the default of the getter they actually read.
        return pref.getInt("CONNECTED_DEVICE_ID", 0);
    }

    public static void setConnectedDeviceId(int id) {
        pref.edit().putInt("CONNECTED_DEVICE_ID", id).apply();
        LogUtil.debugLog("com.pelvania.inovacemini", "Connected Device ID: " + getConnectedDeviceId());
    }

    public static long getSelectedPersonId() {
        // Stored as a long; reading this key with getInt would throw ClassCastException.
        return pref.getLong("SELECTED_PERSON_ID", 0);
    }

    public static void setSelectedPersonId(long id) {
        pref.edit().putLong("SELECTED_PERSON_ID", id).apply();
        LogUtil.debugLog("com.pelvania.inovacemini", "Seleceted Person ID: " + getSelectedPersonId());
    }

    public static String getEmail() {
        return pref.getString("EMAIL", "");
    }

    public static void setEmail(String email) {
        pref.edit().putString("EMAIL", email).apply();
        LogUtil.debugLog("com.pelvania.inovacemini", "EMAIL: " + getEmail());
    }

    public static int getStartHour() {
        // Hours are 24-hour values, so the defaults 9 and 18 describe a 09:00 to 18:00 day.
        // TimeUtils.checkOnTimeStatus reads this value as its cutoff.
        return pref.getInt("START_HOUR", 9);
    }

    public static void setStartHour(int id) {
        pref.edit().putInt("START_HOUR", id).apply();
        LogUtil.debugLog("com.pelvania.inovacemini", "Start Hour: " + getStartHour());
    }

    public static int getEndHour() {
        return pref.getInt("END_HOUR", 18);
    }

    public static void setEndHour(int id) {
        pref.edit().putInt("END_HOUR", id).apply();
        LogUtil.debugLog("com.pelvania.inovacemini", "End Hour: " + getEndHour());
    }

    public static int getLateTime() {
        // Defaults to 15 when unset; nothing in this class converts or range-checks the value.
        return pref.getInt("LATE_TIME", 15);
    }

    public static void setLateTime(int lateTime) {
        pref.edit().putInt("LATE_TIME", lateTime).apply();
        LogUtil.debugLog("com.pelvania.inovacemini", "Late Time: " + getLateTime());
    }

    public static int getSelectedPersonFingerprintCount() {
        return pref.getInt("SELECTED_PERSON_FINGERPRINT_COUNT", 0);
    }

    public static void setSelectedPersonFingerprintCount(int id) {
        pref.edit().putInt("SELECTED_PERSON_FINGERPRINT_COUNT", id).apply();
        LogUtil.debugLog("com.pelvania.inovacemini", "Selected Person Fingerprint Count: " + getSelectedPersonFingerprintCount());
    }

    /**
     * Each weekday flag is its own boolean key and defaults to false, so with nothing saved, no
     * day is marked.
     */
    public static boolean isFriday() {
        return pref.getBoolean("FRIDAY", false);
    }

    public static void setFriday(boolean value) {
        pref.edit().putBoolean("FRIDAY",value).apply();
        LogUtil.debugLog("com.pelvania.inovacemini", "Friday: " + isFriday());
    }
    public static boolean isSaturday() {
        return pref.getBoolean("SATURDAY", false);
    }

    public static void setSaturday(boolean value) {
        pref.edit().putBoolean("SATURDAY",value).apply();
        LogUtil.debugLog("com.pelvania.inovacemini", "Saturday: " + isSaturday());
    }
    public static boolean isSunday() {
        return pref.getBoolean("SUNDAY", false);
    }

    public static void setSunday(boolean value) {
        pref.edit().putBoolean("SUNDAY",value).apply();
        LogUtil.debugLog("com.pelvania.inovacemini", "Sunday: " + isSunday());
    }
    public static boolean isMonday() {
        return pref.getBoolean("MONDAY", false);
    }

    public static void setMonday(boolean value) {
        pref.edit().putBoolean("MONDAY",value).apply();
        LogUtil.debugLog("com.pelvania.inovacemini", "Monday: " + isMonday());
    }

    public static boolean isTuesday() {
        return pref.getBoolean("TUESDAY", false);
    }

    public static void setTuesday(boolean value) {
        pref.edit().putBoolean("TUESDAY",value).apply();
        LogUtil.debugLog("com.pelvania.inovacemini", "Tuesday: " + isTuesday());
    }

    public static boolean isWednesday() {
        return pref.getBoolean("WEDNESDAY", false);
    }

    public static void setWednesday(boolean value) {
        pref.edit().putBoolean("WEDNESDAY",value).apply();
        LogUtil.debugLog("com.pelvania.inovacemini", "Wednesday: " + isWednesday());
    }

    public static boolean isThursday() {
        return pref.getBoolean("THURSDAY", false);
    }

    public static void setThursday(boolean value) {
        pref.edit().putBoolean("THURSDAY",value).apply();
        LogUtil.debugLog("com.pelvania.inovacemini", "Thursday: " + isThursday());
    }

    public static String getSelectedFragment() {
        return pref.getString("SELECTED_FRAGMENT", "");
    }

    public static void setSelectedFragment(String selectedFragment) {
        pref.edit().putString("SELECTED_FRAGMENT", selectedFragment).apply();
        LogUtil.debugLog("com.pelvania.inovacemini", "Seleceted Fragment: " + getSelectedFragment());
    }

    public static int getDeviceId() {
        // The default of -1 rather than 0 lets callers see that no device id has ever been saved.
        return pref.getInt("DEVICE_ID", -1);
    }

    public static void setDeviceId(int deviceId) {
        pref.edit().putInt("DEVICE_ID", deviceId).apply();
        LogUtil.debugLog("com.pelvania.inovacemini", "Device ID: " + getDeviceId());
    }

    public static int getRegDeviceId() {
        return pref.getInt("REG_DEVICE_ID", 0);
    }

    public static void setRegDeviceId(int id) {
        pref.edit().putInt("REG_DEVICE_ID", id).apply();
        LogUtil.debugLog("com.pelvania.inovacemini", "Reg Device ID: " + getRegDeviceId());
    }

    public static boolean isLaunchedFirstTime() {
        // Defaults to true, so a fresh install reports a first launch until
        // setTheAppLaunchedFirstTime stores false.
        return pref.getBoolean("FIRST_LAUNCH", true);
    }

    public static void setTheAppLaunchedFirstTime() {
        pref.edit().putBoolean("FIRST_LAUNCH", false).apply();
    }

    /**
     * Stores true again, so the next isLaunchedFirstTime call behaves as on a fresh install.
     */
    public static void setTheAppLaunchedFirstTimeTrue() {
        pref.edit().putBoolean("FIRST_LAUNCH", true).apply();
    }
}
