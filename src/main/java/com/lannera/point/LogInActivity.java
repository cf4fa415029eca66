package com.lannera.point;

import android.os.Bundle;
import android.os.StrictMode;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.lannera.point.loginscreen.LoginScreenFragment;
import com.lannera.point.util.Preferences;

/**
 * Full-screen host for the login fragment when MainActivity asks for a login. On success or skip
 * the fragment only finishes this activity, which returns to the running MainActivity.
 */
public class LogInActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The login fragment reads Preferences as soon as it is created, also when it is restored.
        Preferences.initialize(this);

        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        // Allows disk and network work on this thread without StrictMode penalties.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.llMainContainer,
                        LoginScreenFragment.newInstance(getIntent().getIntExtra("versionId", 0),
                                getIntent().getIntExtra("shopId", 0), LoginScreenFragment.LOGIN), "Login")
                .commitAllowingStateLoss();
    }

    /**
     * The fragment handles back first, and the activity goes back only when it returns false.
     */
    @Override
    public void onBackPressed() {
        LoginScreenFragment fragment = (LoginScreenFragment) getSupportFragmentManager()
                .findFragmentByTag("Login");
        if (!fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
