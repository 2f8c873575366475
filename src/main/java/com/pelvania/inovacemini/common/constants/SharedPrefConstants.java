/*
 * Lists the keys under which the app stores its preference values, followed by the seven weekday
 * names. Each key is written in upper case and matches its field name, with one exception, BT_REQ,
 * whose value differs. Code that reads or migrates stored data must therefore use the string
 * value, not the field name. Because every key shares one set of names, a new key must not repeat
 * an existing value, or it will overwrite that setting.
 */
package com.pelvania.inovacemini.common.constants;

/**
 * All shared preferences keys used across the applicaiton
 *
 */

public class SharedPrefConstants {
    public static final String SELECTED_FRAGMENT = "SELECTED_FRAGMENT";
    public static final String DEVICE_ID = "DEVICE_ID";
    public static final String START_HOUR = "START_HOUR";
    public static final String END_HOUR = "END_HOUR";
    public static final String LATE_TIME = "LATE_TIME";
    public static final String SELECTED_PERSON_ID = "SELECTED_PERSON_ID";
    public static final String API_TOKEN = "API_TOKEN";
    public static final String EMAIL = "EMAIL";
    public static final String REG_DEVICE_ID = "REG_DEVICE_ID";
    public static final String SELECTED_DEVICE_ID = "SELECTED_DEVICE_ID";
    public static final String CONNECTED_DEVICE_ID = "CONNECTED_DEVICE_ID";
    public static final String DEVICE_CONNECTED = "DEVICE_CONNECTED";
    /**
     * The stored key is "BLUETOOTH_REQUEST". This is the only key in the class whose value differs
     * from its field name.
     */
    public static final String BT_REQ = "BLUETOOTH_REQUEST";
    public static final String TEMPLATE_STORAGE_OK = "TEMPLATE_STORAGE_OK";
    public static final String DEVICE_FINGERPRINT_COUNT = "DEVICE_FINGERPRINT_COUNT";
    public static final String DEVICE_LOG_COUNT = "DEVICE_LOG_COUNT";
    public static final String DEVICE_CARD_COUNT = "DEVICE_CARD_COUNT";
    public static final String SELECTED_PERSON_FINGERPRINT_COUNT = "SELECTED_PERSON_FINGERPRINT_COUNT";
    public static final String SELECTED_PERSON_CARD_COUNT = "SELECTED_PERSON_CARD_COUNT";
    public static final String FIRST_LAUNCH = "FIRST_LAUNCH";

    //Week Days
    public static final String SUNDAY = "SUNDAY";
    /**
     * The weekday values are the English day names in upper case. They live in the same set of
     * names as the keys above, so no new key may use one of these seven strings.
     */
    public static final String MONDAY = "MONDAY";
    public static final String TUESDAY = "TUESDAY";
    public static final String WEDNESDAY = "WEDNESDAY";
    public static final String THURSDAY = "THURSDAY";
    public static final String FRIDAY = "FRIDAY";
    public static final String SATURDAY = "SATURDAY";
}
