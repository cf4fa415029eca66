/*
 * Full-screen host that shows LoginScreenFragment in the main layout's container and gives that
 * fragment the first chance to handle back presses.
 */
package com.lannera.point;

import android.os.Bundle;
import android.os.StrictMode;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.lannera.point.loginscreen.LoginScreenFragment;
import com.lannera.point.util.Preferences;

public class RefreshActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialised first, before any fragment is created.
        Preferences.initialize(this);

        // requestWindowFeature must come before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        // permitAll lifts StrictMode thread checks on this main thread, so disk and network calls
        // made on it are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.llMainContainer,
                        LoginScreenFragment.newInstance(1, 0, 2), "Login")
                .commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // Takes the first fragment to be the login one added in onCreate; when its onBackPressed
        // returns true, the press is treated as handled.
        LoginScreenFragment fragment = (LoginScreenFragment) getSupportFragmentManager()
                .getFragments().get(0);
        if(!fragment.onBackPressed()){
            super.onBackPressed();
        }
    }
}
