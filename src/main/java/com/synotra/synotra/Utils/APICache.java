/*
 * Persists session, device, location and report data in one private SharedPreferences file named
 * by USER_CRED. String values go through setPreference and getPreference, which treat the DEFAULT
 * sentinel and a missing key alike by returning an empty string. Boolean flags are read and
 * written directly, each with its own default. Reports are kept as a single Gson JSON string that
 * is rewritten whole on every add or delete. The clear methods nest: clearApi calls clearCred,
 * which calls clear, and each resets its keys by writing DEFAULT so they later read back as empty.
 */
package com.synotra.synotra.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.synotra.synotra.objects.Report;
import com.synotra.synotra.objects.Reports;
import com.google.gson.Gson;

import java.util.ArrayList;

public class APICache {

    /**
     * Sentinel for "no value": a stored string equal to it reads back as empty, so saving this
     * exact text cannot be told apart from never saving.
     */
    public static final String DEFAULT = "default_value";
    private static final String API_SESSION_KEY = "API_SESSION_KEY";
    private static final String API_KEY = "API_KEY";
    private static final String GPS_LONGITUDE = "GPS_LONGITUDE";
    private static final String GPS_LATITUDE = "GPS_LATITUDE";
    private static final String COOKIE = "COOKIE";
    private static final String CURRENT_REPORT_ID = "CURRENT_REPORT_ID";
    private static final String VSTID = "VSTID";
    private static final String REPORTS = "REPORTS";
    private static final String EMPTY = "";
    private static final String DEVICE_ID = "DEVICE_ID";
    private static final String MESSAGE_TOKEN = "MESSAGE_TOKEN";

    private static final String USER_CRED = "USER_CRED";
    private static final String USER_NAME = "USER_NAME";
    private static final String USER_PASSWORD = "USER_PASSWORD";
    private static final String SERVER_TYPE = "SERVER_TYPE";
    private static final String SHOW_UNCLEAR = "SHOW_UNCLEAR";
    private static final String CHARGE = "CHARGE";
    private static final String CLEAR_CHECK = "CLEAR_CHECK";


    // <----------------------------------- General


    public static boolean setProd(Context context, boolean isProd) {
        // commit writes synchronously and returns whether the write succeeded, and setProd passes
        // that result to its caller.
        SharedPreferences sharedPreferences = context.getSharedPreferences(USER_CRED, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SERVER_TYPE, isProd);
        return editor.commit();
    }

    public static boolean isProd(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(USER_CRED, Context.MODE_PRIVATE);
        // Defaults to true, so a device that never called setProd reports the production setting.
        return sharedPreferences.getBoolean(SERVER_TYPE, true);
    }

    // <----------------------------------- Operations.

    public static void saveCurrentReport(Context context, long id) {
        setPreference(context, CURRENT_REPORT_ID, String.valueOf(id));
    }

    public static long getCurrentReport(Context context) {
        String id = getPreference(context, CURRENT_REPORT_ID);
        // An unset id reads as "" and becomes 0. Any other stored text is parsed with
        // Long.valueOf, which throws NumberFormatException if the text is not a whole number.
        return id.isEmpty() ? 0 : Long.valueOf(id);
    }

    public static void saveReports(Context context, Reports reports) {
        // The whole Reports object is serialised to JSON and replaces the previous value.
        setPreference(context, REPORTS, new Gson().toJson(reports));
    }

    public static Reports getReports(Context context) {
        // With nothing stored, getPreference returns "", and Gson's fromJson returns null for
        // that, so callers receive null.
        return new Gson().fromJson(getPreference(context, REPORTS), Reports.class);
    }

    public static void addReport(Context context, Report report) {
        // The stored JSON is parsed twice; if the first parse gives null, meaning nothing is
        // stored, a new empty list is used instead.
        Reports reports = new Gson().fromJson(getPreference(context, REPORTS), Reports.class) == null ?
                new Reports(new ArrayList<Report>()) : new Gson().fromJson(getPreference(context, REPORTS), Reports.class);
        // No id check is made, so adding a report whose id is already stored keeps both entries.
        reports.getReports().add(report);
        saveReports(context, reports);
    }

    public static void deleteReport(Context context, double id) {
        Reports reports = new Gson().fromJson(getPreference(context, REPORTS), Reports.class);
        // With nothing stored there is nothing to delete, so the method returns without writing.
        if (reports == null) return;
        Reports kept = new Reports(new ArrayList<Report>());
        // Every report whose id differs is copied, so all entries with a matching id are dropped;
        // for stored ids 3, 5, 3 and id 3, only the report with id 5 is saved.
        for (int i = 0; i < reports.getReports().size(); i++) {
            if (id != reports.getReports().get(i).getId()) {
                kept.getReports().add(reports.getReports().get(i));
            }
        }
        saveReports(context, kept);
    }

    public static boolean setShowUnclear(Context context, boolean show) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(USER_CRED, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SHOW_UNCLEAR, show);
        return editor.commit();
    }

    public static boolean isShowUnclear(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(USER_CRED, Context.MODE_PRIVATE);
        // Defaults to false when never set, as isCharge does, while isCheckClear defaults to true.
        return sharedPreferences.getBoolean(SHOW_UNCLEAR, false);

    }

    public static boolean setCharge(Context context, boolean charge) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(USER_CRED, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(CHARGE, charge);
        return editor.commit();
    }

    public static boolean isCharge(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(USER_CRED, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(CHARGE, false);
    }

    public static boolean setCheckClear(Context context, boolean checkClear) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(USER_CRED, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(CLEAR_CHECK, checkClear);
        return editor.commit();
    }

    public static boolean isCheckClear(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(USER_CRED, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(CLEAR_CHECK, true);
    }


    // <----------------------------------- User data.

    public static void saveVstid(Context context, String vstid) {
        setPreference(context, VSTID, vstid);
    }

    public static String getVstid(Context context) {
        return getPreference(context, VSTID);
    }

    public static void saveGpsLongitude(Context context, double longitude) {
        // Coordinates are stored as decimal text, so 12.5 becomes "12.5"; the getters return that
        // string, or "" when unset.
        setPreference(context, GPS_LONGITUDE, String.valueOf(longitude));
    }

    public static String getGpsLongitude(Context context) {
        return getPreference(context, GPS_LONGITUDE);
    }

    public static void saveGpsLatitude(Context context, double latitude) {
        setPreference(context, GPS_LATITUDE, String.valueOf(latitude));
    }

    public static String getGpsLatitude(Context context) {
        return getPreference(context, GPS_LATITUDE);
    }

    public static void saveDeviceId(Context baseContext, String deviceId) {
        setPreference(baseContext, DEVICE_ID, deviceId);
    }

    public static String getDeviceId(Context context) {
        return getPreference(context, DEVICE_ID);
    }

    public static void saveMessageToken(Context baseContext, String messageToken) {
        setPreference(baseContext, MESSAGE_TOKEN, messageToken);
    }

    public static String getMessageToken(Context context) {
        return getPreference(context, MESSAGE_TOKEN);
    }

    /*
          API KEY STORE
     */

    public static void saveCookie(Context context, String cookie) {
        setPreference(context, COOKIE, cookie);
    }

    public static String getCookie(Context context) {
        return getPreference(context, COOKIE);
    }

    public static void saveSessionKey(Context context, String sessionKey) {
        setPreference(context, API_SESSION_KEY, sessionKey);
    }

    public static String getSessionKey(Context context) {
        return getPreference(context, API_SESSION_KEY);
    }

    public static void saveAPIKey(Context context, String apiKey) {
        setPreference(context, API_KEY, apiKey);
    }

    public static String getAPIKey(Context context) {
        return getPreference(context, API_KEY);
    }

    public static void saveUserName(Context context, String userName) {
        setPreference(context, USER_NAME, userName);
    }

    public static String getUserName(Context context) {
        return getPreference(context, USER_NAME);
    }

    public static void savePassword(Context context, String password) {
        setPreference(context, USER_PASSWORD, password);
    }

    public static String getPassword(Context context) {
        return getPreference(context, USER_PASSWORD);
    }

    /**
     * Every string setter funnels through here; commit's success flag is returned, but the public
     * save methods are void and drop it.
     */
    private static boolean setPreference(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(USER_CRED, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    private static String getPreference(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(USER_CRED, Context.MODE_PRIVATE);
        // A missing key falls back to DEFAULT, so the next line turns both a missing key and the
        // sentinel into "".
        String value = sharedPreferences.getString(key, DEFAULT);
        if (DEFAULT.equals(value)) return EMPTY;
        return value;
    }


    public static void clear(Context context) {
        // Writes the sentinel rather than removing the keys, so getPreference then returns "" for
        // them.
        saveSessionKey(context, DEFAULT);
        saveMessageToken(context, DEFAULT);
    }

    public static void clearCred(Context context) {
        // Resets the user name and password, then the session key and message token through clear.
        saveUserName(context, DEFAULT);
        savePassword(context, DEFAULT);
        clear(context);
    }

    public static void clearApi(Context context) {
        // Widest reset: the API key plus everything clearCred resets. Cookie, device id, location,
        // VSTID, reports and the boolean flags are left untouched.
        saveAPIKey(context, DEFAULT);
        clearCred(context);
    }
}
