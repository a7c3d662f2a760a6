package eu.valriza.tools.networkauto.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Reads and switches the Wi-Fi and mobile data state. Mobile data can only be switched with root,
 * through a shell command run with su.
 */
public class NetworkHelper
{
    public enum ConnectionState
    {
        A_WIFI_OFF__CONNECTION_OFF(1), B_WIFI_ON__CONNECTION_OFF(2), C_WIFI_ON__CONNECTION_ON(3);

        private final int value;

        ConnectionState(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /** A for a value that is none of the three. */
        public static ConnectionState fromValue(int value)
        {
            for (ConnectionState state : values())
            {
                if (state.value == value) return state;
            }
            return A_WIFI_OFF__CONNECTION_OFF;
        }
    }

    public enum NetworkType { A_WIFI, B_MOBILE }

    private final Context context;

    public boolean wifiEnabled = false;
    public NetworkInfo.State wifiState = NetworkInfo.State.UNKNOWN;
    public NetworkInfo.State mobileState = NetworkInfo.State.UNKNOWN;

    public NetworkHelper(Context context)
    {
        this.context = context;
    }

    private WifiManager wifiManager()
    {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void readState(NetworkType type)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (type == NetworkType.A_WIFI)
        {
            wifiEnabled = wifiManager().isWifiEnabled();
            NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            wifiState = (info != null) ? info.getState() : NetworkInfo.State.UNKNOWN;
        }
        else
        {
            NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            mobileState = (info != null) ? info.getState() : NetworkInfo.State.UNKNOWN;
        }
    }

    public boolean setWifiEnabled(boolean enabled)
    {
        return wifiManager().setWifiEnabled(enabled);
    }

    /**
     * Runs "svc data enable|disable" as root. With waitForResult the answer is the command's
     * success, else whether it could be started. False where su is missing or refused.
     */
    public boolean setMobileDataEnabled(boolean enabled, boolean waitForResult)
    {
        try
        {
            Process process = new ProcessBuilder("su", "-c", "svc data " + (enabled ? "enable" : "disable"))
                    .redirectErrorStream(true).start();
            process.getOutputStream().close();   // nothing to read: su without root fails rather than wait for a password
            return !waitForResult || process.waitFor() == 0;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
