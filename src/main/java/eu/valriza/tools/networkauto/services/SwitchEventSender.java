package eu.valriza.tools.networkauto.services;

import android.content.Context;

import eu.valriza.tools.networkauto.tools.DebugLog;

/**
 * Records a switch event: what was switched (source), why (detail) and how (action).
 */
public class SwitchEventSender
{
    public enum SwitchSource { A_TE_WIFI_SYSTEM, B_TE_MOBILE_SYSTEM, C_TE_SERVICE_USER, D_TE_WIFI_USER, E_TE_MOBILE_USER }

    public enum SwitchAction { A_TO_UNKNOW, B_TO_SWITCH_ON, C_TO_SWITCH_OFF }

    public enum SwitchDetail { A_SE_EMPTY, B_SE_APP, C_SE_SYSTEM, D_SE_WIDGET }

    private final Context context;
    private final SwitchSource source;

    public SwitchEventSender(Context context, SwitchSource source)
    {
        this.context = context;
        this.source = source;
    }

    /** The detail for the service's request source: 1 the app, 2 a system event, 3 a widget. */
    public SwitchDetail detailFor(int requestSource)
    {
        switch (requestSource)
        {
            case 1: return SwitchDetail.B_SE_APP;
            case 2: return SwitchDetail.C_SE_SYSTEM;
            case 3: return SwitchDetail.D_SE_WIDGET;
            default: return SwitchDetail.A_SE_EMPTY;
        }
    }

    public void send(SwitchDetail detail, SwitchAction action)
    {
        DebugLog.write(context, "switch " + source + " " + detail + " " + action);
    }
}
