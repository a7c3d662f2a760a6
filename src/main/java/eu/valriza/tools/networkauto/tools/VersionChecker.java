package eu.valriza.tools.networkauto.tools;

import android.os.Build;

import eu.valriza.tools.networkauto.settings.AppSettings;

/**
 * Reads what the app stored about the installed version: when it was set up, and on which
 * Android release.
 */
public class VersionChecker
{
    private final AppSettings settings;

    public VersionChecker(AppSettings settings)
    {
        this.settings = settings;
    }

    /** null while the app has not been set up. */
    public VersionInfo getVersionInfo()
    {
        long installTime = settings.getLong(AppSettings.KEY_INSTALL_TIME);
        if (installTime == 0) return null;
        return new VersionInfo(installTime / 60000L, Build.VERSION.SDK_INT);
    }

    public static class VersionInfo
    {
        public final long timestampMinutes;
        public final int releaseType;

        public VersionInfo(long timestampMinutes, int releaseType)
        {
            this.timestampMinutes = timestampMinutes;
            this.releaseType = releaseType;
        }
    }
}
