package com.lannera.point.util;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.CustomTextInputLayout;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * Soft keyboard helpers.
 */
public class KeyboardUtils {

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Opens the keyboard for the view that has just taken focus, also when that view sits in a
     * dialog window rather than the activity's.
     */
    public static void showForceKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * The keyboard's "next" key on from's field moves the focus to to's field.
     */
    public static void onActionNextFocus(CustomTextInputLayout from, final CustomTextInputLayout to) {
        from.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
        from.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    to.getEditText().requestFocus();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The keyboard's "done" key on field's input clicks button.
     */
    public static void onActionDonePerformClick(CustomTextInputLayout field, final Button button) {
        field.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        field.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    button.performClick();
                    return true;
                }
                return false;
            }
        });
    }
}
