package eu.valriza.tools.networkauto.tools;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.android.vending.licensing.LicensingService;

import eu.valriza.tools.networkauto.settings.AppSettings;

/**
 * Checks the app's licence with the store's licensing service. The answer reaches the handler as
 * message 500 with arg1 0 (not licensed), 1 (try again) or 2 (licensed).
 */
public class LicenseChecker
{
    private final Context context;
    private final Handler handler;
    private String publicKey = null;

    public LicenseChecker(Context context, Activity activity, AppSettings settings, Handler handler,
                          boolean unusedA, boolean unusedB)
    {
        this.context = context;
        this.handler = handler;
    }

    /** Starts a check; false when it can't be started. */
    public boolean checkLicense(String publicKey)
    {
        this.publicKey = publicKey;
        try
        {
            new LicensingService(context).checkLicense(context.getPackageName(), publicKey, new LicensingService.Callback()
            {
                public void onLicenseResult(int response)
                {
                    int answer = 0;
                    if (response == LicensingService.RETRY) answer = 1;
                    if (response == LicensingService.LICENSED) answer = 2;
                    Message message = handler.obtainMessage(500, answer, 0);
                    handler.sendMessage(message);
                }
            });
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** Checks again with the last key. */
    public void recheck(int reason)
    {
        checkLicense(publicKey);
    }
}
