/*
 * Wraps the default SharedPreferences with typed getters and setters, fixed key names, a
 * default-value loader for the settings screen and a snapshot of the values the service reads.
 * Each setter commits its own edit.
 */
package eu.valriza.tools.networkauto.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import eu.valriza.tools.networkauto.R;
import eu.valriza.tools.networkauto.tools.AppUtils;

/**
 * The app's settings, kept in the default SharedPreferences that the settings screen writes too.
 * List preferences store their values as strings.
 */
public class AppSettings
{
    // settings screen (R.xml.preferences)
    public static final String KEY_MODE = "pref_mode";
    /**
     * The pref_ keys must match the keys in R.xml.preferences, since the screen writes and
     * getSnapshot reads under the same names.
     */
    public static final String KEY_WIFI_MODE = "pref_wifi_mode";
    public static final String KEY_SCAN = "pref_scan";
    public static final String KEY_INTERVAL = "pref_interval";
    public static final String KEY_NOTIFICATION = "pref_notification";
    public static final String KEY_VIBRATE = "pref_vibrate";
    public static final String KEY_WAKE_LOCK = "pref_wake_lock";

    // state
    public static final String KEY_APP_STARTED = "app_started";
    public static final String KEY_FRAGMENT_MODE = "fragment_mode";
    public static final String KEY_INSTALL_TIME = "install_time";
    public static final String KEY_LAST_AD_TIME = "last_ad_time";
    public static final String KEY_PROMO_LINK_TIME = "promo_link_time";
    public static final String KEY_SERVICE_ACTIVE = "service_active";
    public static final String KEY_SERVICE_ENABLED = "service_enabled";
    /** 1 when mobile data could be switched (root), -1 when it could not. */
    public static final String KEY_ROOT_ACCESS = "root_access";
    public static final String KEY_WIFI_STATE = "wifi_state";
    public static final String KEY_MOBILE_STATE = "mobile_state";
    public static final String KEY_WIDGET_IDS = "widget_ids";

    // draft of the rule being edited
    public static final String KEY_TASK_ID = "task_id";
    public static final String KEY_TASK_NAME = "task_name";
    public static final String KEY_TASK_TYPE = "task_type";
    public static final String KEY_TASK_DATE = "task_date";
    public static final String KEY_TASK_TIME = "task_time";
    public static final String KEY_TASK_ACTIVE = "task_active";
    public static final String KEY_TASK_DAYS = "task_days";

    private final Context context;
    private final SharedPreferences prefs;

    public AppSettings(Context context)
    {
        this.context = context;
        // Uses the default file, so values set on the settings screen are visible here without
        // copying.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Writes the settings screen's default values; with readAgain false only on the first call.
     */
    public void initialize(boolean readAgain)
    {
        // With readAgain true the defaults are applied again, but values already stored are kept.
        PreferenceManager.setDefaultValues(context, R.xml.preferences, readAgain);
    }

    /**
     * Missing keys read as 0, 0L, the given default or false; a key stored as another type, such
     * as a list preference's string, makes these getters throw ClassCastException.
     */
    public int getInt(String key) { return prefs.getInt(key, 0); }
    /**
     * apply changes memory at once and writes to disk in the background, so a get right after
     * already sees the value.
     */
    public void putInt(String key, int value) { prefs.edit().putInt(key, value).apply(); }
    public long getLong(String key) { return prefs.getLong(key, 0L); }
    public void putLong(String key, long value) { prefs.edit().putLong(key, value).apply(); }
    public String getString(String key, String def) { return prefs.getString(key, def); }
    public void putString(String key, String value) { prefs.edit().putString(key, value).apply(); }
    public boolean getBoolean(String key) { return prefs.getBoolean(key, false); }
    public void putBoolean(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); }

    public SettingsSnapshot getSnapshot()
    {
        // Each call makes a fresh object holding the values read now, so settings changed later
        // are seen only by the next call.
        SettingsSnapshot snapshot = new SettingsSnapshot();
        // Both flags default to true when the key was never written.
        snapshot.showNotification = prefs.getBoolean(KEY_NOTIFICATION, true);
        snapshot.vibrate = prefs.getBoolean(KEY_VIBRATE, true);
        snapshot.switchMode = prefs.getString(KEY_WIFI_MODE, "0");
        // The list value is parsed as a number: unset gives "10" and so 10, while a non-numeric
        // string gives 0.
        snapshot.delaySeconds = AppUtils.parseInt(prefs.getString(KEY_INTERVAL, "10"));
        // Unset gives "0", parsed to 0.
        snapshot.trafficThreshold = AppUtils.parseInt(prefs.getString(KEY_SCAN, "0"));
        snapshot.serviceEnabled = prefs.getBoolean(KEY_SERVICE_ENABLED, false);
        return snapshot;
    }

    /**
     * The settings the service reads on every event.
     */
    public static class SettingsSnapshot
    {
        public boolean showNotification;
        public boolean vibrate;
        /** "0" to "3", see ServiceMainApplication.onSwitchRequest */
        public String switchMode;
        public int delaySeconds;
        public int trafficThreshold;
        public boolean serviceEnabled;
    }
}
