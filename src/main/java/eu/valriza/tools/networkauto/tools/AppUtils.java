package eu.valriza.tools.networkauto.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import eu.valriza.tools.networkauto.R;
import eu.valriza.tools.networkauto.settings.AppSettings;

/**
 * App-wide helpers: package names, links and intents, messages, number formats and first-run
 * state.
 */
public class AppUtils
{
    private static final String TAG = "NetworkAuto";

    /** This app's package name, or with full true the package of its full version. */
    public static String getPackageName(Context context, boolean full)
    {
        return full ? context.getString(R.string.pkg_full) : context.getPackageName();
    }

    /** Ads are allowed once the user has accepted the consent dialog. */
    public static boolean areAdsAllowed(Context context)
    {
        return context.getSharedPreferences("localPreferences", Context.MODE_PRIVATE).getLong("dtAcceptance", 0) != 0;
    }

    public static Intent createUrlIntent(Context context, String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent createEmailIntent(Context context, String address, String subject, String body)
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private static void start(Context context, Intent intent)
    {
        try
        {
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            log(Log.ERROR, "no activity for " + intent);
        }
    }

    public static void openUrl(Context context, String url)
    {
        start(context, createUrlIntent(context, url));
    }

    /** The store app's page of the package, or the store's web page when no store app is there. */
    public static void openMarketPage(Context context, String packageName)
    {
        Intent intent = createUrlIntent(context, context.getString(R.string.tf_www_market) + packageName);
        if (intent.resolveActivity(context.getPackageManager()) == null)
        {
            intent = createUrlIntent(context, context.getString(R.string.tf_www_play_google_com) + packageName);
        }
        start(context, intent);
    }

    public static void openMoreApps(Context context)
    {
        openUrl(context, context.getString(R.string.tf_www_cygnus_software));
    }

    public static void sendEmail(Context context, String address, String subject, String body)
    {
        start(context, createEmailIntent(context, address, subject, body));
    }

    /** mode 0 shows a short toast, any other a long one; callable from any thread. */
    public static void showToast(final Context context, final int mode, final String text)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                Toast.makeText(context, text, mode == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showMessageDialog(Context context, String title, String message)
    {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(context.getString(R.string.button_ok), null).show();
    }

    public static String formatInt(int value)
    {
        return Integer.toString(value);
    }

    /** 0 for text that is not a number. */
    public static int parseInt(String text)
    {
        try
        {
            return Integer.parseInt(text.trim());
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public static long stringToLong(String text)
    {
        try
        {
            return Long.parseLong(text.trim());
        }
        catch (Exception e)
        {
            return 0L;
        }
    }

    /** 1 version name, 2 version code, 3 the commit the build was made from. */
    public static String getAppInfo(Context context, int mode)
    {
        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (mode == 1) return info.versionName;
            if (mode == 2) return Long.toString(info.getLongVersionCode());
            if (mode == 3) return context.getString(R.string.app_commit);
        }
        catch (Exception e)
        {
        }
        return "-";
    }

    /** The name of an Android API level. */
    public static String getReadableName(int sdk)
    {
        String[] names = {"Lollipop", "Lollipop", "Marshmallow", "Nougat", "Nougat", "Oreo", "Oreo",
                "Pie", "Android 10", "Android 11", "Android 12", "Android 12L", "Android 13",
                "Android 14", "Android 15"};
        return (sdk >= 21 && sdk < 21 + names.length) ? names[sdk - 21] : "API " + sdk;
    }

    public static int getAppIcon()
    {
        return R.drawable.ic_launcher;
    }

    public static void log(int level, String text)
    {
        Log.println(Math.max(Log.VERBOSE, Math.min(level, Log.ASSERT)), TAG, text);
    }

    public static boolean isSetupComplete(Context context)
    {
        return new AppSettings(context).getLong(AppSettings.KEY_INSTALL_TIME) != 0;
    }

    /** First run: stores the install time that the ad timer and the version check read. */
    public static void completeSetup(Context context)
    {
        new AppSettings(context).putLong(AppSettings.KEY_INSTALL_TIME, TimeUtils.now());
    }

    /** A note for the version that runs without ads; none for the version with ads. */
    public static String getLicenseMessage(Boolean adEnabled)
    {
        return Boolean.TRUE.equals(adEnabled) ? "" : "Full version";
    }
}
