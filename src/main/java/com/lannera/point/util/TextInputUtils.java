package com.lannera.point.util;

import android.support.design.widget.CustomTextInputLayout;
import android.util.Patterns;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * Error state and validation of the login and registration fields. Each validator shows its
 * message on the field when the check fails and clears the field's error when it passes.
 */
public class TextInputUtils {

    public static void updateTextInputLayoutState(CustomTextInputLayout layout, String error, boolean isValid) {
        if (isValid) {
            layout.setError(null);
            layout.setErrorEnabled(false);
        } else {
            layout.setErrorEnabled(true);
            layout.setError(error);
        }
    }

    public static void setTextInputLayoutInNormalState(CustomTextInputLayout layout) {
        updateTextInputLayoutState(layout, null, true);
    }

    public static boolean validateEmpty(CustomTextInputLayout layout, int messageId) {
        return check(layout, getText(layout).trim().length() > 0, layout.getContext().getString(messageId));
    }

    public static boolean validateEmail(CustomTextInputLayout layout, String message) {
        return check(layout, Patterns.EMAIL_ADDRESS.matcher(getText(layout).trim()).matches(), message);
    }

    public static boolean validateLength(CustomTextInputLayout layout, int minLength, String message) {
        return check(layout, getText(layout).length() >= minLength, message);
    }

    /**
     * The error goes to the second field, the one that must repeat the first.
     */
    public static boolean validateEquals(CustomTextInputLayout first, CustomTextInputLayout second, String message) {
        return check(second, getText(first).equals(getText(second)), message);
    }

    public static boolean validateTerms(CompoundButton accept, TextView terms, int messageId) {
        terms.setError(accept.isChecked() ? null : terms.getContext().getString(messageId));
        return accept.isChecked();
    }

    private static boolean check(CustomTextInputLayout layout, boolean isValid, String message) {
        updateTextInputLayoutState(layout, message, isValid);
        return isValid;
    }

    private static String getText(CustomTextInputLayout layout) {
        return layout.getEditText().getText().toString();
    }
}
