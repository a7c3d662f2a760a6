/*
 * Shows the service and Wi-Fi toggle buttons of the main screen and talks to the background side
 * only through broadcasts. Clicks send a request intent, and stateReceiver takes back the service
 * flag and the Wi-Fi and mobile state codes. The receiver stores those values in fields the click
 * listeners share, then redraws through updateButtons, so the buttons show what the last broadcast
 * or the initial sync reported, not what was clicked. setupViews must run first: it creates the
 * request intent, registers the receiver, loads settings and binds the views that updateButtons
 * writes. onStop undoes the receiver and the intent, and the Handler passed in receives one event,
 * Wi-Fi connected after a service toggle.
 */
package eu.valriza.tools.networkauto;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.valriza.tools.networkauto.adapter.NetworkMonitor;
import eu.valriza.tools.networkauto.settings.AppSettings;
import eu.valriza.tools.networkauto.model.AutoRule;
import eu.valriza.tools.networkauto.services.NetworkHelper;
import eu.valriza.tools.networkauto.services.ServiceMainApplication;
import eu.valriza.tools.networkauto.tools.AppUtils;
import eu.valriza.tools.networkauto.tools.TMApplication;

import java.util.ArrayList;

public class MainFragment extends Fragment {

    /**
     * Request intent built in setupViews with the outgoing action; its extras are rewritten on
     * each send, and onStop sets it to null so later sends are skipped.
     */
    Intent broadcastIntent;
    private ImageButton serviceButton;
    private TextView serviceLabel;
    private TMApplication tmApplication;

    private FrameLayout wifiContainer;
    private ImageButton wifiButton;
    private TextView wifiLabel;

    private FrameLayout serviceContainer;

    private ArrayList<AutoRule> items = new ArrayList<>();

    private NetworkMonitor networkMonitor = null;
    /**
     * Last reported service-running flag, from the initial sync or from the receiver; the service
     * click sends its inverse instead of changing it.
     */
    private boolean serviceStarted = false;
    /**
     * Raw state codes as sent in the broadcasts, which ServiceMainApplication maps to connection
     * states; 10 is both the starting value and the fallback when an extra is missing.
     */
    private int wifiState = 10;
    private int mobileState = 10;

    /**
     * Read by updateButtons and the Wi-Fi click, so both fail until setupViews has created it.
     */
    AppSettings settings = null;


    /**
     * Handles every broadcast with the receive action and keeps the reported values in the fields
     * even when the screen is not redrawn.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int mode = 0;
                NetworkHelper.ConnectionState stateAfter = null;

                String error = intent.getStringExtra("s_error");
                // These fields are written before the s_error check below, so a broadcast carrying
                // an error still changes what the next click sends.
                serviceStarted = intent.getBooleanExtra("b_is_service_started", false);
                wifiState = intent.getIntExtra("i_main_wifi_state", 10);
                mobileState = intent.getIntExtra("i_main_mobile_state", 10);
                mode = intent.getIntExtra("i_mode", 0);
                stateAfter = ServiceMainApplication.combinedState(wifiState, mobileState);

                // The screen is refreshed only when s_error is present and empty. A missing
                // s_error makes error null, this call throws, and the catch discards the update.
                if (error.equals("")) {
                    updateButtons();

                    // Mode 2 answers a service click; the host gets message 1 only when the
                    // combined state is then Wi-Fi on with a connection.
                    if (mode == 2) {
                        if (stateAfter == NetworkHelper.ConnectionState.C_WIFI_ON__CONNECTION_ON) {
                            sendMessage(1, null);
                        }
                    }
                }

            } catch (Exception e) {

            }
        }
    };

    /**
     * Host handler for outgoing messages; it stays null with the no-argument constructor, and
     * sendMessage then drops every message in its catch.
     */
    private Handler handler;

    public MainFragment() {

    }

    @SuppressLint("ValidFragment")
    public MainFragment(Handler handler) {
        this.handler = handler;
    }


    /**
     * Sets what and obj and zeroes both arguments before posting; any exception, such as one from
     * a null handler, is swallowed.
     */
    private void sendMessage(int message, Object data) {
        try {
            Message mEvent = handler.obtainMessage();
            mEvent.what = message;
            mEvent.arg1 = 0;
            mEvent.arg2 = 0;
            mEvent.obj = data;
            handler.sendMessage(mEvent);
        } catch (Exception e) {

        }
    }

    /**
     * Source 1 marks this fragment as sender; SettingsFragment sends 16. Modes used here: 1 =
     * Wi-Fi click, 2 = service click, 3 = initial sync. Nothing is sent before setupViews creates
     * the intent or after onStop clears it.
     */
    private void sendBroadcastMode(final int mode, final boolean serviceOn, final boolean wifiOn) {
        try {
            if (broadcastIntent != null) {
                broadcastIntent.putExtra("i_source", 1);
                broadcastIntent.putExtra("i_mode", mode);
                broadcastIntent.putExtra("b_service_started", serviceOn);
                broadcastIntent.putExtra("b_wifi_started", wifiOn);
                getActivity().sendBroadcast(broadcastIntent);
            }
        } catch (Exception e) {

        }
    }

    /**
     * The service button and label follow serviceStarted; the Wi-Fi button and label follow the
     * Wi-Fi-only or the combined state. A state other than the three checked leaves the Wi-Fi
     * button and label as they were.
     */
    private void updateButtons() {
        if (serviceStarted) {
            serviceButton.setImageResource(R.drawable.na_selector_ib_service_enabled);
            serviceLabel.setText(getResources().getString(R.string.d_service)+ " " +
                    getResources().getString(R.string.d_stop));
        } else {
            serviceButton.setImageResource(R.drawable.na_selector_ib_service_disabled);
            serviceLabel.setText(getResources().getString(R.string.d_service)+ " " +
                    getResources().getString(R.string.d_start));
        }

        NetworkHelper.ConnectionState stateWifi = ServiceMainApplication.getWifiState(wifiState);
        NetworkHelper.ConnectionState stateWifiAndMobile = ServiceMainApplication.combinedState(wifiState, mobileState);

        // Use the combined Wi-Fi and mobile state when the setting is set
        if (settings.getInt(AppSettings.KEY_ROOT_ACCESS) != -1) {
            stateWifi = stateWifiAndMobile;
        }

        if (stateWifi == NetworkHelper.ConnectionState.A_WIFI_OFF__CONNECTION_OFF) {
            wifiButton.setImageResource(R.drawable.na_selector_ib_wifi_disabled);
            wifiLabel.setText(getResources().getString(R.string.d_wifi)+ " " +
                    getResources().getString(R.string.d_start));
        }
        // Both on-states offer stop; only the drawable tells switching apart from connected.
        if (stateWifi == NetworkHelper.ConnectionState.B_WIFI_ON__CONNECTION_OFF) {
            wifiButton.setImageResource(R.drawable.na_selector_ib_wifi_switching);
            wifiLabel.setText(getResources().getString(R.string.d_wifi)+ " " +
                    getResources().getString(R.string.d_stop));
        }
        if (stateWifi == NetworkHelper.ConnectionState.C_WIFI_ON__CONNECTION_ON) {
            wifiButton.setImageResource(R.drawable.na_selector_ib_wifi_enabled);
            wifiLabel.setText(getResources().getString(R.string.d_wifi)+ " " +
                    getResources().getString(R.string.d_stop));
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Picks the portrait or landscape layout from the current orientation, then wires the
        // inflated view through setupViews before returning it.
        int orientation = getResources().getConfiguration().orientation;
        int mainLayout = 0;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mainLayout = R.layout.fragment_main_p;
        }

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mainLayout = R.layout.fragment_main_l;
        }

        View rootView = inflater.inflate(mainLayout, container, false);
        setupViews(rootView, savedInstanceState);
        return rootView;
    }

    /**
     * Empty hook run at the end of setupViews through notifyLoaded; subclasses can override it.
     */
    protected void onLoaded() {

    }

    /**
     * Swallows anything onLoaded throws, so an override cannot break view setup.
     */
    protected void notifyLoaded() {
        try {
            onLoaded();
        } catch (Exception e) {

        }
    }

    /**
     * Order matters: the request intent, the receiver and settings exist before any listener can
     * fire, and all views are bound before updateButtons writes to them. The whole body sits in
     * one try, so a failure at any step silently skips everything after it, including the first
     * redraw.
     */
    protected void setupViews(View rootView, Bundle savedInstanceState) {
        try {
            tmApplication = (TMApplication) getActivity().getApplication();

            // Both actions are prefixed with the package name. actionRequest is used for outgoing
            // broadcasts and actionReceive for incoming ones.
            String packageName = AppUtils.getPackageName(getActivity().getApplicationContext(), false);
            String actionRequest = packageName + ".f_a_na_s";
            String actionReceive = packageName + ".f_s_na_a";

            try {
                broadcastIntent = new Intent(actionRequest);
                getActivity().registerReceiver(this.stateReceiver, new IntentFilter(actionReceive));
            } catch (Exception e) {

            }

            settings = new AppSettings(getActivity().getApplicationContext());

            wifiContainer = (FrameLayout) rootView.findViewById(R.id.fm_fl_start_stop_wifi);
            wifiContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        NetworkHelper.ConnectionState stateWifi = ServiceMainApplication.getWifiState(wifiState);
                        NetworkHelper.ConnectionState stateWifiAndMobile = ServiceMainApplication.combinedState(wifiState, mobileState);

                        boolean wifiStarted = false;


                        if (settings.getInt(AppSettings.KEY_ROOT_ACCESS) != -1) {
                            stateWifi = stateWifiAndMobile;
                        }

                        // Acts as a toggle: only the off state asks for Wi-Fi on, and both
                        // on-states ask for off. Any other state also leaves wifiStarted false.
                        // The service flag is passed unchanged.
                        if (stateWifi == NetworkHelper.ConnectionState.A_WIFI_OFF__CONNECTION_OFF) {
                            wifiStarted = true;
                        }
                        if (stateWifi == NetworkHelper.ConnectionState.B_WIFI_ON__CONNECTION_OFF) {
                            wifiStarted = false;
                        }
                        if (stateWifi == NetworkHelper.ConnectionState.C_WIFI_ON__CONNECTION_ON) {
                            wifiStarted = false;
                        }

                        sendBroadcastMode(1, serviceStarted, wifiStarted);
                    } catch (Exception e) {

                    }
                }
            });
            wifiButton = (ImageButton) rootView.findViewById(R.id.fm_ib_start_stop_wifi);
            wifiLabel = (TextView) rootView.findViewById(R.id.fm_tv_start_stop_wifi);

            serviceContainer = (FrameLayout) rootView.findViewById(R.id.fm_fl_start_stop_service);
            serviceContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Asks for the opposite service state without changing serviceStarted; the
                        // button changes only when the reply broadcast arrives.
                        sendBroadcastMode(2, !serviceStarted, false);
                    } catch (Exception e) {

                    }
                }
            });
            serviceButton = (ImageButton) rootView.findViewById(R.id.fm_ib_start_stop_service);
            serviceLabel = (TextView) rootView.findViewById(R.id.fm_tv_start_stop_service);

            // When the service is already running, the fields are seeded from it directly and mode
            // 3 is sent; otherwise the defaults stay until a broadcast arrives.
            if (ServiceMainApplication.isRunning()) {
                serviceStarted = ServiceMainApplication.isServiceEnabled();
                wifiState = ServiceMainApplication.getMainWifiState();
                mobileState = ServiceMainApplication.getMainMobileState();
                sendBroadcastMode(3, false, false);
            }

            updateButtons();
            notifyLoaded();
        } catch (Exception e) {

        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }



    @Override
    public void onStop() {
        super.onStop();
        try {
            // Pairs with the registration in setupViews; if the receiver was never registered, the
            // platform throws here and the catch swallows it.
            getActivity().unregisterReceiver(stateReceiver);
            // Once the intent is gone, sendBroadcastMode sends nothing until setupViews runs
            // again.
            if (broadcastIntent != null) {
                broadcastIntent = null;
            }
        } catch (final Exception e) {

        }

    }


}
