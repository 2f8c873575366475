/*
 * Defines the string tags that name the app's ten screen fragments. Each value is distinct
 * lowercase text, so a tag compared with equals identifies exactly one fragment, and any new tag
 * must not reuse one of these strings.
 */
package com.pelvania.inovacemini.common.constants;

/**
 * Fragments used in the applications
 *
 */

public class FragmentConstants {
    public static final String FRAGMENT_HOME = "home";
    public static final String FRAGMENT_SETTINGS = "settings";
    public static final String FRAGMENT_LOG_LIST = "log_list";
    public static final String FRAGMENT_PERSON = "person";
    public static final String FRAGMENT_PERSON_REPORT = "person_report";
    public static final String FRAGMENT_DAILY_REPORT = "daily_report";
    public static final String FRAGMENT_MONTHLY_REPORT = "monthly_report";
    public static final String FRAGMENT_PRIVACY_POLICY = "privacy_policy";
    public static final String FRAGMENT_HELP = "help";
    public static final String FRAGMENT_FIRST_LAUNCH = "first_launch";

}
