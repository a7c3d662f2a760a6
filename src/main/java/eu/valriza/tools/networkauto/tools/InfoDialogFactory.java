/*
 * Packs a dialog's mode, texts and rule id into fragment arguments. InfoDialog rebuilds an
 * AlertDialog from them whenever the fragment creates its dialog and sends each button click back
 * to the hosting MainActivity.
 */
package eu.valriza.tools.networkauto.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import eu.valriza.tools.networkauto.MainActivity;

/**
 * Builds the main activity's question dialogs. Button 1 runs MainActivity.handleTaskAction,
 * button 2 onDialogDismissed and button 3, when given, onDialogDismissedWithDate, each with the
 * dialog's mode.
 */
public class InfoDialogFactory
{
    public static DialogFragment create(int mode, String title, String message, String button1,
                                        String button2, String button3, long ruleId)
    {
        // Everything goes into arguments rather than fields, because the framework restores
        // arguments when it recreates the fragment, for example after rotation.
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putString("title", title);
        args.putString("message", message);
        args.putString("b1", button1);
        args.putString("b2", button2);
        args.putString("b3", button3);
        // Only button 1 passes the rule id on.
        args.putLong("rule_id", ruleId);
        InfoDialog dialog = new InfoDialog();
        dialog.setArguments(args);
        // Only a button closes the dialog, so MainActivity always hears the answer.
        dialog.setCancelable(false);
        return dialog;
    }

    public static class InfoDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final Bundle args = getArguments();
            // mode is read once and handed to whichever callback the click picks, so the activity
            // can tell its dialogs apart.
            final int mode = args.getInt("mode");
            // The host must be MainActivity, or this cast throws.
            final MainActivity activity = (MainActivity) getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(args.getString("title"))
                    .setMessage(args.getString("message"))
                    .setPositiveButton(args.getString("b1"), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            activity.handleTaskAction(mode, args.getLong("rule_id"));
                        }
                    })
                    .setNegativeButton(args.getString("b2"), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            activity.onDialogDismissed(mode);
                        }
                    });
            String button3 = args.getString("b3");
            // A null or empty third label leaves the dialog with two buttons.
            if (button3 != null && !button3.equals(""))
            {
                builder.setNeutralButton(button3, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        activity.onDialogDismissedWithDate(mode);
                    }
                });
            }
            // AlertDialog dismisses itself after any button's listener has run.
            return builder.create();
        }
    }
}
