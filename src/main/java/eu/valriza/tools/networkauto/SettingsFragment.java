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
import androidx.preference.j;

import eu.valriza.tools.networkauto.config.AppSettings;
import eu.valriza.tools.networkauto.tools.AppUtils;
import eu.valriza.tools.networkauto.tools.DebugLog;

/**
 * Preference screen that relays changes to the service by broadcast with source 16 and signals the
 * host through handler messages.
 */
public class SettingsFragment extends androidx.preference.g implements SharedPreferences.OnSharedPreferenceChangeListener {


    private Intent launchIntent;
    private SharedPreferences prefs;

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
     * Nothing shown resets this flag. Only the first KEY_MODE change schedules a refresh; later
     * ones go to the else branch and broadcast nothing.
     */
    private boolean changeHandled = false;

    AppSettings settings = null;

    Preference descriptionPref = null;
    Preference websitePref = null;
    Preference emailPref = null;
    Preference ratePref = null;
    Preference morePref = null;
    Preference privacyPref = null;


    private Handler handler;

    public SettingsFragment() {

    }

    @SuppressLint("ValidFragment")
    public SettingsFragment(Handler handler) {
        this.handler = handler;
    }


    /**
     * Descends into categories recursively. Leaf preferences are passed to refreshKey using the
     * field prefs, not the argument.
     */
    private void refreshPreference(SharedPreferences sharedPreferences, Preference pref) {
        if (pref instanceof PreferenceCategory) {
            PreferenceCategory prefCat = (PreferenceCategory) pref;
            for (int i = 0; i < prefCat.c(); ++i) {
                Preference prefChild = prefCat.h(i);
                refreshPreference(prefs, prefChild);
            }
        } else {
            refreshKey(prefs, pref.B());
        }
    }


    /**
     * Only list and text preferences are handled; other types under the key are left unchanged.
     */
    private void refreshKey(SharedPreferences sharedPreferences, String key) {
        Preference pref = a(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.p());
        }
        if (pref instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) pref;
            pref.a(editTextPref.h());
        }

    }

    /**
     * Message 100 asks the host to act on the new mode.
     */
    private void scheduleRefresh() {
        try {
            dataLoaded = true;
            sendMessage(100);
        } catch (Exception e) {

        }
    }


    /**
     * When nothing is stored, each list falls back to the first element of its m() array and each
     * checkbox to false.
     */
    private void loadValues() {

        modePref.a(prefs.getString(AppSettings.KEY_MODE, modePref.m()[0].toString()));

        wifiModePref.a(prefs.getString(AppSettings.KEY_WIFI_MODE, wifiModePref.m()[0].toString()));

        scanPref.a(prefs.getString(AppSettings.KEY_SCAN, scanPref.m()[0].toString()));

        intervalPref.a(prefs.getString(AppSettings.KEY_INTERVAL, intervalPref.m()[0].toString()));

        vibratePref.d(prefs.getBoolean(AppSettings.KEY_VIBRATE, false));

        wakeLockPref.d(prefs.getBoolean(AppSettings.KEY_WAKE_LOCK, false));

    }

    /**
     * Mode 1 is sent for vibrate changes and mode 4 for wake lock, scan, interval and Wi-Fi mode
     * changes.
     */
    private void broadcastMode(final int mode) {

        try {
            if (broadcastIntent != null) {
                broadcastIntent.putExtra("i_source", 16);
                broadcastIntent.putExtra("i_mode", mode);
                n().sendBroadcast(broadcastIntent);

            }

        } catch (Exception ex) {

        }
    }


    /**
     * Unlike MainFragment, there is no try here, so a null handler throws to the caller.
     */
    private void sendMessage(int message) {
        Message mEvent = handler.obtainMessage();
        mEvent.what = message;
        mEvent.arg1 = 0;
        mEvent.arg2 = 0;
        handler.sendMessage(mEvent);
    }


    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        try {
            DebugLog.log(n(), "MyPreferences onCreate");

            launchIntent = n().getIntent();
            settings = new AppSettings(n());
            prefs = j.a(n());

            String key = AppUtils.getPackageName(n().getApplicationContext(), false);

            String nisStr = key + ".f_a_na_s";

            try {
                broadcastIntent = new Intent(nisStr);
            } catch (Exception er) {

            }

            // Each change listener returns true, so every new value is accepted and stored.
            this.modePref = (ListPreference) a(AppSettings.KEY_MODE);

            modePref.a(new Preference.c() {
                @Override
                public boolean a(Preference preference, Object o) {
                    return true;
                }
            });

            this.wifiModePref = (ListPreference) a(AppSettings.KEY_WIFI_MODE);

            wifiModePref.a(new Preference.c() {
                @Override
                public boolean a(Preference preference, Object o) {
                    return true;
                }
            });

            this.scanPref = (ListPreference) a(AppSettings.KEY_SCAN);
            scanPref.a(new Preference.c() {
                @Override
                public boolean a(Preference preference, Object o) {
                    return true;
                }
            });

            this.intervalPref = (ListPreference) a(AppSettings.KEY_INTERVAL);
            intervalPref.a(new Preference.c() {
                @Override
                public boolean a(Preference preference, Object o) {
                    return true;
                }
            });

            this.notificationPref = (CheckBoxPreference) a(AppSettings.KEY_NOTIFICATION);
            PreferenceCategory categoryNotify = (PreferenceCategory) a("prefcat_pc_n");
            this.vibratePref = (CheckBoxPreference) a(AppSettings.KEY_VIBRATE);
            // Runs only on API 26 (Android 8.0) and later; older versions leave the category as
            // inflated.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                categoryNotify.d(vibratePref);
            }

            this.wakeLockPref = (CheckBoxPreference) a(AppSettings.KEY_WAKE_LOCK);

            descriptionPref = a().a((CharSequence) "pref_o_ps_description");
            if (descriptionPref != null) {
                descriptionPref.a(new Preference.d() {
                    @Override
                    public boolean a(Preference preference) {
                        sendMessage(101);
                        return true;
                    }
                });
            }

            websitePref = a().a((CharSequence) "pref_o_ps_www");
            if (websitePref != null) {
                // A link preference gets an intent only when one could be built; otherwise it is
                // left without one.
                Intent intent = AppUtils.createUrlIntent(n(), p().getString(R.string.tf_www_company_full));
                if (intent != null) {
                    websitePref.a(intent);
                }
            }

            emailPref = a().a((CharSequence) "pref_o_ps_email");
            if (emailPref != null) {
                Intent intent = AppUtils.createEmailIntent(n(), p().getString(R.string.tf_email), AppUtils.getPackageName(n(), false), "");
                if (intent != null) {
                    emailPref.a(intent);
                }
            }

            ratePref = a().a((CharSequence) "pref_o_ps_rate");
            if (ratePref != null) {
                Intent intent = AppUtils.createUrlIntent(n(), p().getString(R.string.tf_www_market) + AppUtils.getPackageName(n(), false));
                // Falls back to the web store address when the market link gives no intent.
                if (intent == null) {
                    intent = AppUtils.createUrlIntent(n(), p().getString(R.string.tf_www_play_google_com) + AppUtils.getPackageName(n(), false));
                }
                if (intent != null) {
                    ratePref.a(intent);
                }
            }

            morePref = a().a((CharSequence) "pref_o_ps_more");
            if (morePref != null) {
                Intent intent = AppUtils.createUrlIntent(n(), p().getString(R.string.tf_www_cygnus_software));
                if (intent != null) {
                    morePref.a(intent);
                }
            }

            privacyPref = a().a((CharSequence) "pref_o_ps_privacy_policy");
            if (privacyPref != null) {
                Intent intent = AppUtils.createUrlIntent(n(), p().getString(R.string.tf_www_privacy_policy));
                if (intent != null) {
                    privacyPref.a(intent);
                }
            }



                // Values are loaded and summaries refreshed before the listener is registered, so
                // the writes made during loading are not delivered to onSharedPreferenceChanged.
                loadValues();

                for (int i = 0; i < ag().c(); ++i) {
                    refreshPreference(prefs, ag().h(i));
                }

                a().c().registerOnSharedPreferenceChangeListener(this);
            } catch(Exception error){

            }

        }

        @Override
        public void a(Bundle savedInstanceState, String rootKey){
            a(R.xml.preferences, rootKey);
        }


        @Override
        public void onSharedPreferenceChanged (SharedPreferences sharedPreferences,String key){
            try {
                // Keys with no preference on this screen are ignored.
                Preference pref = a(key);
                if (pref == null) {
                    return;
                }

                if (key.equals(AppSettings.KEY_MODE) && !changeHandled) {
                    changeHandled = true;

                    scheduleRefresh();
                } else {
                    refreshKey(sharedPreferences, key);

                    // KEY_NOTIFICATION and later KEY_MODE changes reach neither broadcast.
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
        public void y() {
            // Clearing the intent stops any later change callback from broadcasting.
            super.y();

            try {
                if (broadcastIntent != null) {
                    broadcastIntent = null;
                }
            } catch (final Exception e) {

            }

        }





}
