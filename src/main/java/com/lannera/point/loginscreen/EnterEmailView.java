/*
 * A vertical email form that stays GONE, taking no space, until showAnimated slides it in from the
 * right; callers attach the login button through onLoginClicked, check the input with
 * validateMailOnly and read it with getEmail.
 */
package com.lannera.point.loginscreen;

import android.content.Context;
import android.support.design.widget.CustomTextInputLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import com.lannera.point.R;
import com.lannera.point.util.TextInputUtils;

/**
 * Asks for an email when Facebook gave none. Hidden until showAnimated slides it in; its form
 * comes from view_enter_email.
 */
public class EnterEmailView extends LinearLayout {

    private CustomTextInputLayout emailTextInputLayout;
    private Button emailLoginButton;

    public EnterEmailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        setVisibility(View.GONE);
        inflate(context, R.layout.view_enter_email, this);

        emailTextInputLayout = (CustomTextInputLayout) findViewById(R.id.email_text_input_layout);
        emailLoginButton = (Button) findViewById(R.id.email_login_button);
    }

    public void onLoginClicked(OnClickListener listener) {
        emailLoginButton.setOnClickListener(listener);
    }

    public void clearFields() {
        TextInputUtils.setTextInputLayoutInNormalState(emailTextInputLayout);
    }

    /**
     * Slides in from the right edge of the parent.
     */
    public void showAnimated() {
        // Starting at the parent's full width puts the view just past the right edge; if the
        // parent has not been laid out yet its width is 0, and the view then appears without
        // sliding.
        setTranslationX(((View) getParent()).getWidth());
        setVisibility(View.VISIBLE);
        ViewCompat.animate(this).translationX(0).start();
    }

    public boolean validateMailOnly() {
        // The && stops at the first failure, so the format check runs only on a non-empty field
        // and at most one error is shown.
        return TextInputUtils.validateEmpty(emailTextInputLayout, R.string.registration_error_email_blank)
                && TextInputUtils.validateEmail(emailTextInputLayout, getContext().getString(R.string.registration_error_email_invalid));
    }

    public String getEmail() {
        return emailTextInputLayout.getEditText().getText().toString();
    }

    public CustomTextInputLayout getEmailTextInputLayout() {
        return emailTextInputLayout;
    }
}
