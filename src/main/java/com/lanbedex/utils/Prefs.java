/*
 * Holds the file name and key strings for the app's SharedPreferences and opens that file in
 * private mode. Callers read and write through the SharedPreferences object that get returns.
 */
package com.lanbedex.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

    public static final String APPB                     = "vc";
    /**
     * Not final, so reassigning it changes which file every later get call opens.
     */
    public static String       PREF_NAME                = "CallRecorder2";
    public static final String PREF_KEY_NEW_INSTALL     = "NewInstall";
    public static final String KEY_APP_VERSION          = "AppVersion";
    public static final String KEY_INITIAL_COUNTRY      = "InitialCountry"; 
    public static final String KEY_INITIAL_PREFIX       = "InitialPrefix"; 
    public static final String KEY_SEL_COUNTRY          = "SelCountry"; 
    public static final String KEY_SEL_PREFIX           = "SelPrefix";
    public static final String KEY_NUM_FORMAT_RULE_VER  = "num_format_rule_ver";
    public static final String KEY_LAST_EMAIL           = "LastEmail";
    public static final String KEY_INTERNAL_ID          = "Timeout";
    public static final String KEY_RECORD_CALL          = "RecordCall";
    public static final String KEY_AUTO_RECORD          = "AutoRecord";
    public static final String KEY_RECORD_FOLDER        = "RecordFolder";
    public static final String KEY_RECORD_WARNING       = "RecordWarning";


    /**
     * MODE_PRIVATE keeps the file readable only by this app's user ID.
     */
    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences(Prefs.PREF_NAME, Context.MODE_PRIVATE);
    }
}
