/*
 * Shows the app settings from the preferences XML, fills the lists and checkboxes from the default
 * shared preferences, and keeps list and text summaries in step with the stored values. Changes
 * come back through onSharedPreferenceChanged: most keys refresh their summary and some send a
 * broadcast with source 16 and a mode code, while the first mode change goes to the host Handler
 * as message 100. The broadcast intent is built in onCreate and cleared in onStop, and the change
 * listener is registered at the end of onCreate and removed in onDestroy. The link entries get
 * their launch intents once, in onCreate.
 */
package eu.valriza.tools.networkauto;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;

import eu.valriza.tools.networkauto.settings.AppSettings;
import eu.valriza.tools.networkauto.tools.AppUtils;
import eu.valriza.tools.networkauto.tools.DebugLog;

public class SettingsFragment extends androidx.preference.PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {


    private Intent launchIntent;
    private SharedPreferences prefs;

    /**
     * Outgoing request intent with the same action the main screen uses; it is null before
     * onCreate builds it and after onStop, and broadcastMode then sends nothing.
     */
    Intent broadcastIntent;

    ListPreference modePref = null;

    ListPreference wifiModePref = null;
    CheckBoxPreference notificationPref = null;
    ListPreference scanPref = null;
    ListPreference intervalPref = null;
    CheckBoxPreference vibratePref = null;
    CheckBoxPreference wakeLockPref = null;

    private boolean initialized = true;
    private boolean dataLoaded = false;
    /**
     * Set on the first change of the mode key and not cleared in this class, so only that first
     * change goes to the host as message 100.
     */
    private boolean changeHandled = false;

    AppSettings settings = null;

    Preference descriptionPref = null;
    Preference websitePref = null;
    Preference emailPref = null;
    Preference ratePref = null;
    Preference morePref = null;
    Preference privacyPref = null;


    /**
     * Host handler for messages 100 and 101; it is null with the no-argument constructor.
     */
    private Handler handler;

    public SettingsFragment() {

    }

    @SuppressLint("ValidFragment")
    public SettingsFragment(Handler handler) {
        this.handler = handler;
    }


    /**
     * Walks categories recursively, at any depth, and refreshes the summary of each leaf by its
     * key.
     */
    private void refreshPreference(SharedPreferences sharedPreferences, Preference pref) {
        if (pref instanceof PreferenceCategory) {
            PreferenceCategory prefCat = (PreferenceCategory) pref;
            for (int i = 0; i < prefCat.getPreferenceCount(); ++i) {
                Preference prefChild = prefCat.getPreference(i);
                refreshPreference(prefs, prefChild);
            }
        } else {
            refreshKey(prefs, pref.getKey());
        }
    }


    /**
     * A list shows the readable entry of its chosen value and an edit text shows its text; other
     * preference types, and keys not on screen, are left unchanged.
     */
    private void refreshKey(SharedPreferences sharedPreferences, String key) {
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
        if (pref instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) pref;
            pref.setSummary(editTextPref.getText());
        }

    }

    /**
     * Marks data as loaded and asks the host to refresh; a failure to post is swallowed here.
     */
    private void scheduleRefresh() {
        try {
            dataLoaded = true;
            sendMessage(100);
        } catch (Exception e) {

        }
    }


    /**
     * When nothing is stored, each list falls back to the first of its entry values and each checkbox
     * to false.
     */
    private void loadValues() {

        // Each setValue and setChecked also persists its value, so the defaults are written to
        // storage when nothing was stored yet.
        modePref.setValue(prefs.getString(AppSettings.KEY_MODE, modePref.getEntryValues()[0].toString()));

        wifiModePref.setValue(prefs.getString(AppSettings.KEY_WIFI_MODE, wifiModePref.getEntryValues()[0].toString()));

        scanPref.setValue(prefs.getString(AppSettings.KEY_SCAN, scanPref.getEntryValues()[0].toString()));

        intervalPref.setValue(prefs.getString(AppSettings.KEY_INTERVAL, intervalPref.getEntryValues()[0].toString()));

        vibratePref.setChecked(prefs.getBoolean(AppSettings.KEY_VIBRATE, false));

        wakeLockPref.setChecked(prefs.getBoolean(AppSettings.KEY_WAKE_LOCK, false));

    }

    /**
     * Mode 1 follows a vibrate change, and mode 4 follows a wake lock, scan, interval or Wi-Fi
     * mode change; an exception, such as one after the fragment is detached, is swallowed.
     */
    private void broadcastMode(final int mode) {

        try {
            if (broadcastIntent != null) {
                broadcastIntent.putExtra("i_source", 16);
                broadcastIntent.putExtra("i_mode", mode);
                getActivity().sendBroadcast(broadcastIntent);

            }

        } catch (Exception ex) {

        }
    }


    /**
     * Posts a bare what code with zero arguments and no object; exceptions pass to the caller.
     */
    private void sendMessage(int message) {
        Message mEvent = handler.obtainMessage();
        mEvent.what = message;
        mEvent.arg1 = 0;
        mEvent.arg2 = 0;
        handler.sendMessage(mEvent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate inflates the screen through onCreatePreferences, so findPreference below
        // works only after it.
        super.onCreate(savedInstanceState);

        try {
            DebugLog.write(getActivity(), "MyPreferences onCreate");

            launchIntent = getActivity().getIntent();
            settings = new AppSettings(getActivity());
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            String packageName = AppUtils.getPackageName(getActivity().getApplicationContext(), false);

            String actionRequest = packageName + ".f_a_na_s";

            try {
                broadcastIntent = new Intent(actionRequest);
            } catch (Exception er) {

            }

            this.modePref = (ListPreference) findPreference(AppSettings.KEY_MODE);

            // Each of these listeners accepts every value, so the change is stored and then
            // reaches onSharedPreferenceChanged.
            modePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    return true;
                }
            });

            this.wifiModePref = (ListPreference) findPreference(AppSettings.KEY_WIFI_MODE);

            wifiModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    return true;
                }
            });

            this.scanPref = (ListPreference) findPreference(AppSettings.KEY_SCAN);
            scanPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    return true;
                }
            });

            this.intervalPref = (ListPreference) findPreference(AppSettings.KEY_INTERVAL);
            intervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    return true;
                }
            });

            this.notificationPref = (CheckBoxPreference) findPreference(AppSettings.KEY_NOTIFICATION);
            PreferenceCategory categoryNotify = (PreferenceCategory) findPreference("prefcat_pc_n");
            this.vibratePref = (CheckBoxPreference) findPreference(AppSettings.KEY_VIBRATE);
            // From API 26 the vibrate checkbox is taken off the screen. The field still holds it,
            // so loadValues can set it, but findPreference then returns null for its key and
            // change events for it are ignored.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                categoryNotify.removePreference(vibratePref);
            }

            this.wakeLockPref = (CheckBoxPreference) findPreference(AppSettings.KEY_WAKE_LOCK);

            descriptionPref = getPreferenceManager().findPreference("pref_o_ps_description");
            if (descriptionPref != null) {
                descriptionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Message 101 tells the host that the description entry was clicked.
                        sendMessage(101);
                        return true;
                    }
                });
            }

            // Each link entry is wired only if it is on screen and its intent could be built.
            websitePref = getPreferenceManager().findPreference("pref_o_ps_www");
            if (websitePref != null) {
                Intent intent = AppUtils.createUrlIntent(getActivity(), getResources().getString(R.string.tf_www_company_full));
                if (intent != null) {
                    websitePref.setIntent(intent);
                }
            }

            emailPref = getPreferenceManager().findPreference("pref_o_ps_email");
            if (emailPref != null) {
                Intent intent = AppUtils.createEmailIntent(getActivity(), getResources().getString(R.string.tf_email), AppUtils.getPackageName(getActivity(), false), "");
                if (intent != null) {
                    emailPref.setIntent(intent);
                }
            }

            ratePref = getPreferenceManager().findPreference("pref_o_ps_rate");
            if (ratePref != null) {
                // Tries the store URL first and falls back to the web URL when no intent comes
                // back; if both fail, the entry keeps no intent.
                Intent intent = AppUtils.createUrlIntent(getActivity(), getResources().getString(R.string.tf_www_market) + AppUtils.getPackageName(getActivity(), false));
                if (intent == null) {
                    intent = AppUtils.createUrlIntent(getActivity(), getResources().getString(R.string.tf_www_play_google_com) + AppUtils.getPackageName(getActivity(), false));
                }
                if (intent != null) {
                    ratePref.setIntent(intent);
                }
            }

            morePref = getPreferenceManager().findPreference("pref_o_ps_more");
            if (morePref != null) {
                Intent intent = AppUtils.createUrlIntent(getActivity(), getResources().getString(R.string.tf_www_cygnus_software));
                if (intent != null) {
                    morePref.setIntent(intent);
                }
            }

            privacyPref = getPreferenceManager().findPreference("pref_o_ps_privacy_policy");
            if (privacyPref != null) {
                Intent intent = AppUtils.createUrlIntent(getActivity(), getResources().getString(R.string.tf_www_privacy_policy));
                if (intent != null) {
                    privacyPref.setIntent(intent);
                }
            }



                // Values are loaded before the listener is registered, so the writes made while
                // loading fire no summary refresh or broadcast; the loop below sets the summaries
                // instead.
                loadValues();

                for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
                    refreshPreference(prefs, getPreferenceScreen().getPreference(i));
                }

                getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            } catch(Exception error){

            }

        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey){
            // Inflates the preference screen; super.onCreate calls it before the rest of onCreate
            // runs.
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }


        @Override
        public void onSharedPreferenceChanged (SharedPreferences sharedPreferences,String key){
            try {
                Preference pref = findPreference(key);
                // Keys with no preference on screen are ignored, the vibrate key from API 26 among
                // them.
                if (pref == null) {
                    return;
                }

                // The first mode change sends only message 100, without a summary refresh here.
                // Later mode changes fall to the else branch, which refreshes the summary and
                // sends nothing. Example: changing the mode twice gives one message 100, then one
                // summary update.
                if (key.equals(AppSettings.KEY_MODE) && !changeHandled) {
                    changeHandled = true;

                    scheduleRefresh();
                } else {
                    refreshKey(sharedPreferences, key);

                    if (key.equals(AppSettings.KEY_VIBRATE)) {
                        broadcastMode(1);
                    }
                    if (key.equals(AppSettings.KEY_WAKE_LOCK) ||
                            key.equals(AppSettings.KEY_SCAN) ||
                            key.equals(AppSettings.KEY_INTERVAL) ||
                            key.equals(AppSettings.KEY_WIFI_MODE)) {
                        broadcastMode(4);
                    }
                }
            } catch (Exception e) {

            }

        }


        @Override
        public void onDestroy() {
            // Removes the listener added at the end of onCreate.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        @Override
        public void onStop() {
            super.onStop();

            try {
                // After a stop, broadcastMode sends nothing, since the intent is rebuilt only in
                // onCreate.
                if (broadcastIntent != null) {
                    broadcastIntent = null;
                }
            } catch (final Exception e) {

            }

        }





}
