/*
 * Shows the extras layout with its no-connection panel visible and its refresh button hidden. On
 * top of it a dialog explains that the app only supports installs from official sources, and its
 * OK button closes the activity.
 */
package com.lannera.point.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannera.point.R;

public class PiracyWarningActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.extras);

        TextView tvNoConn = findViewById(R.id.tvExtrasNoConnection);
        Button bRefresh = findViewById(R.id.bExtrasRefresh);
        // Hiding the refresh button leaves the panel with no retry action.
        bRefresh.setVisibility(View.GONE);

        RelativeLayout rlNoConnContainer = findViewById(R.id.rlExtrasNoConnectionContainer);
        rlNoConnContainer.setVisibility(View.VISIBLE);

        StyleHelper styleHelper = new StyleHelper(this);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage("Fitness Point only supports installs from official sources, such as Google Play. Please download the app there to be able to use it!")
                .setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create();

        dialog.show();

        // Styling is applied after show(), once the dialog's views exist.
        styleHelper.updateDialogUiTheme(dialog);
    }
}
