/*
 * Fills the app information screen and wires its links. setupViews collects app version details
 * from AppUtils, the OS release, and stored update-check data from VersionChecker, inserts them
 * into a format string resource, turns '#' markers into line breaks and appends the description
 * lines. Five FrameLayouts then get click handlers that open the store page, the market page, a
 * site, more apps, or an email. Everything runs in one try block, so an early failure leaves the
 * text and every later link unset.
 */
package eu.valriza.tools.networkauto;

import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.valriza.tools.networkauto.settings.AppSettings;
import eu.valriza.tools.networkauto.tools.AppUtils;
import eu.valriza.tools.networkauto.tools.VersionChecker;
import eu.valriza.tools.networkauto.tools.VersionChecker.VersionInfo;

public class InfoFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_info, container, false);
        setupViews(rootView, savedInstanceState);

        return rootView;
    }

    protected void setupViews(View rootView, Bundle savedState)
    {
        try
        {
            final String app_name = getResources().getString(R.string.app_name_demo);
            // The numbers 1, 2 and 3 select different fields from AppUtils.getAppInfo.
            String app_version = AppUtils.getAppInfo(getActivity(), 1);
            String version_code = AppUtils.getAppInfo(getActivity(), 2);
            String commit_code = AppUtils.getAppInfo(getActivity(), 3);
            String release_date = "2019-03-14";
            String android_os_codename = AppUtils.getReadableName(Build.VERSION.SDK_INT);
            String android_os_release = Build.VERSION.RELEASE;
            String check_version = "-";
            AppSettings appSettings = new AppSettings(getActivity());
            // Stays null if VersionChecker throws, leaving check_version as "-".
            VersionInfo vi = null;
            try
            {
                VersionChecker versionChecker = new VersionChecker(appSettings);
                vi = versionChecker.getVersionInfo();
            }
            catch (Exception ex)
            {
            }
            if (vi != null)
            {
                // The stored time is in minutes; the long literal keeps the product from
                // overflowing int, e.g. 1000000 minutes gives 60000000000 ms, past the int range.
                check_version = DateFormat.format("yyyy-MM-dd", vi.timestampMinutes * 60000L).toString();

                // add an readable and understand format for release type
                check_version = check_version + " (" + AppUtils.getReadableName(vi.releaseType) + ")";
            }

            String str_info = getResources().getString(R.string.ai_info_header);
            // Six values fill the header format in order: name, version, code with commit,
            // release, OS with codename, and last check.
            str_info = String.format(str_info, app_name, app_version,
                    version_code + " (" + commit_code + ")", release_date, android_os_release + " (" + android_os_codename + ")",
                    check_version);
            final String delim = "#";
            final String sep = System.getProperty("line.separator");
            String disp = "";
            // Each '#' becomes a line break with none after the last piece, e.g. "A#B#C" gives
            // "A", sep, "B", sep, "C"; split drops trailing empty pieces.
            String[] header = str_info.split(delim);
            if (header.length > 0)
            {
                for (int i = 0; i < header.length; i++)
                {
                    disp = (i < header.length - 1) ? (disp + header[i] + sep) : (disp + header[i]);
                }
            }
            String[] descr = getResources().getStringArray(R.array.array_application_description);
            String descrDisp = "";
            if (descr.length > 0)
            {
                for (int i = 0; i < descr.length; i++)
                {
                    // Every description line, the last included, is followed by a separator.
                    descrDisp = descrDisp + descr[i] + sep;
                }
            }
            TextView tv_data = (TextView) rootView.findViewById(R.id.amfi_tv_data);
            // The two separators leave one blank line between header and description.
            tv_data.setText(disp + sep + sep + descrDisp);

            FrameLayout linkCheckVersion = (FrameLayout) rootView.findViewById(R.id.amfi_fl_check_version);
            linkCheckVersion.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Store URL for this app: the shared prefix string followed by its own package
                    // name.
                    String linkToBrowser = getActivity().getResources().getString(R.string.tf_www_play_google_com) + AppUtils.getPackageName(getActivity(), false);
                    AppUtils.openUrl(getActivity(), linkToBrowser);
                }
            });

            FrameLayout linkRate = (FrameLayout) rootView.findViewById(R.id.amfi_fl_rate);
            linkRate.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Opens the market page of this same package for rating.
                    AppUtils.openMarketPage(getActivity(), AppUtils.getPackageName(getActivity(), false));
                }
            });

            FrameLayout linkOurWWW = (FrameLayout) rootView.findViewById(R.id.amfi_fl_our_www);
            linkOurWWW.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AppUtils.openUrl(getActivity(), getResources().getString(R.string.tf_www_company_full));
                }
            });

            FrameLayout linkOurMoreApps = (FrameLayout) rootView.findViewById(R.id.amfi_fl_our_more);
            linkOurMoreApps.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AppUtils.openMoreApps(getActivity());
                }
            });

            FrameLayout email = (FrameLayout) rootView.findViewById(R.id.amfi_fl_send_email);
            email.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Empty body text; the package name goes in the argument before it.
                    AppUtils.sendEmail(getActivity(), getResources().getString(R.string.tf_email), AppUtils.getPackageName(getActivity(), false), "");
                }
            });
        }
        catch (Exception ex)
        {
        }
    }
}
