// Stand-in for AppRater: asks the user to rate the app and opens the shop page on "Rate".
package org.codechimp.apprater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

public class AppRater {

    // the app reads this preference before it asks again
    private static final String DONT_SHOW_AGAIN = "dontshowagain";

    public static void showRateDialog(final Context context, final String shopUri) {
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        new AlertDialog.Builder(context)
                .setTitle("Rate " + appName)
                .setMessage("If you enjoy using " + appName + ", please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dontShowAgain(context);
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shopUri)));
                    }
                })
                .setNeutralButton("Later", null)
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dontShowAgain(context);
                    }
                })
                .show();
    }

    private static void dontShowAgain(Context context) {
        // This stub writes the flag to the default shared preferences, while AppRater keeps it in
        // its own preferences file.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
    }
}
