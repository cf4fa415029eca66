package com.lannera.point.loginscreen.task;

import com.lannera.point.loginscreen.LoginScreenFragment;

import java.lang.ref.WeakReference;

/**
 * "Skip for now" on the login screen: fills the database on a first start, as PromoSkipTask does
 * for the splash, then lets the fragment go on in its own mode.
 */
public class SkipTask extends PromoSkipTask {

    private WeakReference<LoginScreenFragment> loginScreenFragmentWeakReference;

    public SkipTask(LoginScreenFragment fragment) {
        super(fragment.getActivity());
        loginScreenFragmentWeakReference = new WeakReference<>(fragment);
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        LoginScreenFragment fragment = loginScreenFragmentWeakReference.get();
        if (fragment != null) {
            fragment.goToMainActivity("skip");
        }
    }
}
