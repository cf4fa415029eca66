package com.lannera.point;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.lannera.point.loginscreen.LoginScreenFragment;
import com.lannera.point.loginscreen.task.PromoSkipTask;
import com.lannera.point.util.Preferences;

/**
 * The launcher, and the screen the app restarts from. A user who has not yet logged in, skipped
 * the login or reached the main screen gets the login fragment; everyone else goes on to
 * MainActivity through PromoSkipTask, which fills the database first if it was never filled.
 */
public class SplashActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The login fragment reads Preferences as soon as it is created, also when it is restored.
        Preferences.initialize(this);

        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        getWindow().getDecorView().setBackgroundResource(R.drawable.splash);

        // Allows disk and network work on this thread without StrictMode penalties.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        if (Preferences.getBoolean("DB_INIT") || Preferences.getBoolean(LoginScreenFragment.LOGGED_IN)
                || Preferences.getInt("LOGIN_COUNT", 0) > 0) {
            new PromoSkipTask(this).execute();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.llMainContainer,
                            LoginScreenFragment.newInstance(0, 0, LoginScreenFragment.SPLASH), "Login")
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Starts the free Play build of the main screen, as every other launcher of MainActivity does,
     * and closes the splash.
     */
    public void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("versionId", 0);
        intent.putExtra("shopId", 0);
        intent.putExtra("passedPackage", "com.std.fitness.point");
        startActivity(intent);
        finish();
    }

    /**
     * When the login fragment is shown it handles back first, and the activity goes back only
     * when the fragment returns false.
     */
    @Override
    public void onBackPressed() {
        LoginScreenFragment fragment = (LoginScreenFragment) getSupportFragmentManager()
                .findFragmentByTag("Login");
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
