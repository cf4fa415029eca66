/*
 * A horizontal login panel whose width is a percentage of its PercentRelativeLayout parent;
 * hideAnimated and showAnimated animate that percentage toward 15% or 85% and slide the vertical
 * strip in or out with it. The on...Clicked methods only attach the caller's listeners,
 * validateFields, getEmail and getPassword serve the login click, and setEmail and setPassword
 * fill the fields.
 */
package com.lannera.point.loginscreen;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.design.widget.CustomTextInputLayout;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.percentlayout.widget.PercentRelativeLayout;

import com.lannera.point.R;
import com.lannera.point.util.KeyboardUtils;
import com.lannera.point.util.TextInputUtils;
import com.lannera.point.view.VerticalTextView;

/**
 * Login panel, the counterpart of RegisterLayoutView: the two slide against each other in the
 * fragment's PercentRelativeLayout. Its form and its strip come from view_login_layout.
 */
public class LoginLayoutView extends LinearLayout {

    private VerticalTextView showLoginButton;
    private CustomTextInputLayout loginEmailTextInputLayout;
    private CustomTextInputLayout loginPasswordTextInputLayout;

    private Button loginButton;
    private TextView forgotPasswordButton;
    private Button skipButton;

    public LoginLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        inflate(context, R.layout.view_login_layout, this);

        showLoginButton = (VerticalTextView) findViewById(R.id.show_login_button);
        loginEmailTextInputLayout = (CustomTextInputLayout) findViewById(R.id.login_email_text_input_layout);
        loginPasswordTextInputLayout = (CustomTextInputLayout) findViewById(R.id.login_password_text_input_layout);
        loginButton = (Button) findViewById(R.id.login_button);
        forgotPasswordButton = (TextView) findViewById(R.id.forgot_password_button);
        skipButton = (Button) findViewById(R.id.skip_button);

        // Masks the typed password.
        loginPasswordTextInputLayout.getEditText().setTransformationMethod(new PasswordTransformationMethod());

        // The keyboard's next action on the email field moves focus to the password field, and its
        // done action on the password field clicks the login button, so the whole form can be sent
        // from the keyboard.
        KeyboardUtils.onActionNextFocus(loginEmailTextInputLayout, loginPasswordTextInputLayout);
        KeyboardUtils.onActionDonePerformClick(loginPasswordTextInputLayout, loginButton);
    }

    /**
     * The strip shown while the panel is narrow; a click on it brings the login form back.
     */
    public void onShowRegistrationClicked(OnClickListener listener) {
        showLoginButton.setOnClickListener(listener);
    }

    public void onForgotPasswordClicked(OnClickListener listener) {
        forgotPasswordButton.setOnClickListener(listener);
    }

    public void onLoginClicked(OnClickListener listener) {
        loginButton.setOnClickListener(listener);
    }

    public void onSkipClicked(OnClickListener listener) {
        skipButton.setOnClickListener(listener);
    }

    public boolean validateFields() {
        // Checks run in order and stop at the first failure: empty email, then email format, then
        // empty password, so only one error shows at a time.
        return TextInputUtils.validateEmpty(loginEmailTextInputLayout, R.string.registration_error_email_blank)
                && TextInputUtils.validateEmail(loginEmailTextInputLayout, getContext().getString(R.string.registration_error_email_invalid))
                && TextInputUtils.validateEmpty(loginPasswordTextInputLayout, R.string.registration_error_password_is_blank);
    }

    public String getEmail() {
        return loginEmailTextInputLayout.getEditText().getText().toString();
    }

    public String getPassword() {
        return loginPasswordTextInputLayout.getEditText().getText().toString();
    }

    public void setEmail(String email) {
        loginEmailTextInputLayout.getEditText().setText(email);
    }

    public void setPassword(String password) {
        loginPasswordTextInputLayout.getEditText().setText(password);
    }

    public void clearFields() {
        TextInputUtils.setTextInputLayoutInNormalState(loginEmailTextInputLayout);
        TextInputUtils.setTextInputLayoutInNormalState(loginPasswordTextInputLayout);
    }

    /**
     * Shrinks the panel to 15% of the parent and brings the strip in after 250 ms.
     */
    public void hideAnimated() {
        // The info belongs to this view's layout params, so writing widthPercent on it changes the
        // width the parent gives this view on its next layout.
        final PercentLayoutHelper.PercentLayoutInfo layoutInfo = getLayoutInfo();

        // Starts from the current percentage rather than a fixed value, so a hide begun in the
        // middle of a show carries on from the width reached; from 0.85 it falls to 0.15.
        ValueAnimator animator = ValueAnimator.ofFloat(layoutInfo.widthPercent, 0.15f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator updatedAnimator) {
                layoutInfo.widthPercent = (Float) updatedAnimator.getAnimatedValue();
                // Without requestLayout the new percentage would sit unused until some other
                // change triggered a layout.
                requestLayout();
            }
        });
        animator.start();

        // The strip must be visible before its slide starts; the 250 ms delay lets the panel
        // shrink partly before the strip moves back to translation 0.
        showLoginButton.setVisibility(View.VISIBLE);
        ViewCompat.animate(showLoginButton).translationX(0).setStartDelay(250).start();
    }

    /**
     * Widens the panel to 85%; the strip slides away and turns GONE when the slide ends.
     */
    public void showAnimated() {
        final PercentLayoutHelper.PercentLayoutInfo layoutInfo = getLayoutInfo();

        ValueAnimator animator = ValueAnimator.ofFloat(layoutInfo.widthPercent, 0.85f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator updatedAnimator) {
                layoutInfo.widthPercent = (Float) updatedAnimator.getAnimatedValue();
                requestLayout();
            }
        });
        animator.start();

        // Slides the strip right by its own width and hides it only when the slide ends, so it
        // stays visible while it moves.
        ViewCompat.animate(showLoginButton).translationX(showLoginButton.getWidth()).withEndAction(new Runnable() {
            @Override
            public void run() {
                showLoginButton.setVisibility(View.GONE);
            }
        }).start();
    }

    private PercentLayoutHelper.PercentLayoutInfo getLayoutInfo() {
        // The cast needs the parent to be a PercentRelativeLayout; any other parent gives other
        // params and a ClassCastException.
        PercentRelativeLayout.LayoutParams params =
                (PercentRelativeLayout.LayoutParams) getLayoutParams();
        return params.getPercentLayoutInfo();
    }

    public CustomTextInputLayout getLoginEmailTextInputLayout() {
        return loginEmailTextInputLayout;
    }
}
