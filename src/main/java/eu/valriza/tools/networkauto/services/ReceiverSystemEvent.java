package eu.valriza.tools.networkauto.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import eu.valriza.tools.networkauto.tools.AppUtils;

/**
 * Turns the system broadcasts the service registers it for into the service's operation
 * broadcasts: 20 screen on or user present, 21 screen off, 10 to 14 the Wi-Fi connection state,
 * 16 any other connectivity change; all with mode 1.
 */
public class ReceiverSystemEvent extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        int operation = 16;

        if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) operation = 20;
        if (Intent.ACTION_SCREEN_OFF.equals(action)) operation = 21;
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action))
        {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            operation = stateCode(info != null ? info.getState() : NetworkInfo.State.UNKNOWN);
        }

        Intent operationIntent = new Intent(AppUtils.getPackageName(context, false) + ".f_r1_na_s");
        operationIntent.setPackage(context.getPackageName());
        operationIntent.putExtra("i_operation", operation);
        // mode 1: on screen events the service rebuilds its notification and reloads its rules
        operationIntent.putExtra("i_mode", 1);
        context.sendBroadcast(operationIntent);
    }

    static int stateCode(NetworkInfo.State state)
    {
        switch (state)
        {
            case DISCONNECTING: return 11;
            case DISCONNECTED: return 12;
            case CONNECTING: return 13;
            case CONNECTED: return 14;
            default: return 10;
        }
    }
}
