/*
 * A registration panel with email, password and confirmation inputs and a terms checkbox, whose
 * children are looked up and wired in onFinishInflate. Pressing next on the keyboard moves focus
 * from field to field, and done on the confirmation field clicks the register button. The owner
 * attaches click listeners, runs validateFields before reading the entered text, and resets error
 * states with clearFields. hideAnimated and showAnimated animate the panel's width percentage
 * inside its PercentRelativeLayout parent toward 0.15 or 0.85, while the vertical show button
 * slides in or out. Every other method relies on the lookups done in onFinishInflate.
 */
package com.lannera.point.loginscreen;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.design.widget.CustomTextInputLayout;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.percentlayout.widget.PercentRelativeLayout;

import com.lannera.point.R;
import com.lannera.point.util.KeyboardUtils;
import com.lannera.point.util.StyleHelper;
import com.lannera.point.util.TextInputUtils;
import com.lannera.point.view.VerticalTextView;

public class RegisterLayoutView extends LinearLayout{

    /**
     * Visible only while the panel is collapsed: hideAnimated shows it and slides it to
     * translationX 0, and showAnimated slides it out by its own width and then sets it GONE.
     */
    private VerticalTextView showRegistrationScreenButton;
    private CustomTextInputLayout registerEmailTextInputLayout;
    private CustomTextInputLayout registerPasswordTextInputLayout;
    private CustomTextInputLayout registerConfirmPasswordTextInputLayout;

    private CompoundButton acceptTerms;

    private Button registerButton;
    private TextView terms;


    /**
     * Used for XML inflation; child views do not exist yet at this point, so the field lookups
     * wait for onFinishInflate.
     */
    public RegisterLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children from the layout XML exist only once inflation has finished; each cast throws
        // ClassCastException if an id points to a view of another type.
        showRegistrationScreenButton = (VerticalTextView) findViewById(R.id.show_registration_button);
        registerEmailTextInputLayout = (CustomTextInputLayout) findViewById(R.id.register_email_text_input_layout);
        registerPasswordTextInputLayout = (CustomTextInputLayout) findViewById(R.id.register_password_text_input_layout);
        registerConfirmPasswordTextInputLayout = (CustomTextInputLayout) findViewById(R.id.register_confirm_password_text_input_layout);
        registerButton = (Button) findViewById(R.id.register_button);




        StyleHelper styleHelper = new StyleHelper(getContext());

        terms= (TextView) findViewById(R.id.tvTerms);
        acceptTerms = (CompoundButton)findViewById(R.id.cbTerms);




        // Without LinkMovementMethod, links inside the terms text are drawn but do not respond to
        // taps.
        terms.setMovementMethod(LinkMovementMethod.getInstance());

        // Both password inputs get their own transformation, so their text is masked as dots.
        registerPasswordTextInputLayout.getEditText().setTransformationMethod(new PasswordTransformationMethod());



        registerConfirmPasswordTextInputLayout.getEditText().setTransformationMethod(new PasswordTransformationMethod());

        // Focus chain is email, then password, then confirmation, so the keyboard's done action
        // submits exactly as tapping the register button would.
        KeyboardUtils.onActionNextFocus(registerEmailTextInputLayout, registerPasswordTextInputLayout);
        KeyboardUtils.onActionNextFocus(registerPasswordTextInputLayout, registerConfirmPasswordTextInputLayout);
        KeyboardUtils.onActionDonePerformClick(registerConfirmPasswordTextInputLayout, registerButton);


    }


    public void onShowRegistrationScreenClicked(OnClickListener listener){
        showRegistrationScreenButton.setOnClickListener(listener);
    }

    public void onRegisterClicked(OnClickListener listener){
        registerButton.setOnClickListener(listener);
    }

    /**
     * The && chain stops at the first check that returns false, so later checks are never
     * evaluated; for example a blank email fails the first call and none of the password or terms
     * checks run. The order is email blank, email format, password blank, password length against
     * 6, the same two for the confirmation, equality, then terms.
     */
    public boolean validateFields(){
        return TextInputUtils.validateEmpty(registerEmailTextInputLayout, R.string.registration_error_email_blank)
                && TextInputUtils.validateEmail(registerEmailTextInputLayout, getContext().getString(R.string.registration_error_email_invalid))
                && TextInputUtils.validateEmpty(registerPasswordTextInputLayout, R.string.registration_error_password_is_blank)
                && TextInputUtils.validateLength(registerPasswordTextInputLayout, 6, getContext().getString(R.string.registration_error_password_too_short))
                && TextInputUtils.validateEmpty(registerConfirmPasswordTextInputLayout, R.string.registration_error_password_is_blank)
                && TextInputUtils.validateLength(registerConfirmPasswordTextInputLayout, 6, getContext().getString(R.string.registration_error_password_too_short))
                && TextInputUtils.validateEquals(registerPasswordTextInputLayout, registerConfirmPasswordTextInputLayout, getContext().getString(R.string.registration_error_password_mismatch))
                && TextInputUtils.validateTerms(acceptTerms,terms, R.string.registration_error_terms_blank);
    }

    /**
     * Returns the raw text with no trimming; call validateFields first to get a value that passed
     * the checks.
     */
    public String getEmail(){
        return registerEmailTextInputLayout.getEditText().getText().toString();
    }

    public String getPassword(){
        return registerPasswordTextInputLayout.getEditText().getText().toString();
    }

    public String getPasswordConfirmation(){
        return registerConfirmPasswordTextInputLayout.getEditText().getText().toString();
    }

    /**
     * Resets the three inputs to their normal state and clears the error on the terms text; the
     * checkbox state itself is left as it is.
     */
    public void clearFields(){
        TextInputUtils.setTextInputLayoutInNormalState(registerEmailTextInputLayout);
        TextInputUtils.setTextInputLayoutInNormalState(registerPasswordTextInputLayout);
        TextInputUtils.setTextInputLayoutInNormalState(registerConfirmPasswordTextInputLayout);
        terms.setError(null);
    }

    /**
     * Animates from the current width percentage down to 0.15. Each frame writes into the shared
     * PercentLayoutInfo and calls requestLayout so the parent measures again; for example, a panel
     * at 0.85 shrinks through intermediate values to 0.15.
     */
    public void hideAnimated(){
        final PercentLayoutHelper.PercentLayoutInfo layoutInfo =
                getLayoutInfo();

        ValueAnimator animator = ValueAnimator.ofFloat(layoutInfo.widthPercent, 0.15f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator updatedAnimator) {
                layoutInfo.widthPercent = (Float) updatedAnimator.getAnimatedValue();
                requestLayout();
            }
        });
        animator.start();

        // Made visible before it slides in, with a 250 ms start delay so it follows the width
        // animation once that is under way.
        showRegistrationScreenButton.setVisibility(View.VISIBLE);
        ViewCompat.animate(showRegistrationScreenButton).translationX(0).setStartDelay(250).start();
    }

    public void showAnimated(){
        final PercentLayoutHelper.PercentLayoutInfo layoutInfo =
                getLayoutInfo();

        ValueAnimator animator = ValueAnimator.ofFloat(layoutInfo.widthPercent, 0.85f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator updatedAnimator) {
                layoutInfo.widthPercent = (Float) updatedAnimator.getAnimatedValue();
                requestLayout();
            }
        });
        animator.start();

        // Slides the button right by its own width, then sets it GONE at the end so it takes no
        // space and gets no clicks while the panel is expanded.
        ViewCompat.animate(showRegistrationScreenButton).translationX(showRegistrationScreenButton.getWidth()).withEndAction(new Runnable() {
            @Override
            public void run() {
                showRegistrationScreenButton.setVisibility(View.GONE);
            }
        }).start();
    }

    /**
     * The cast requires this view to be a direct child of a PercentRelativeLayout, otherwise
     * ClassCastException. The returned object is the live layout info, so changing its
     * widthPercent takes effect on the next layout pass.
     */
    private PercentLayoutHelper.PercentLayoutInfo getLayoutInfo() {
        PercentRelativeLayout.LayoutParams params =
                (PercentRelativeLayout.LayoutParams) getLayoutParams();
        final PercentLayoutHelper.PercentLayoutInfo layoutInfo =
                params.getPercentLayoutInfo();
        return layoutInfo;
    }

    /**
     * Exposes the inputs so callers can show errors on them, for example errors coming back from
     * the server.
     */
    public CustomTextInputLayout getRegisterEmailTextInputLayout() {
        return registerEmailTextInputLayout;
    }

    public CustomTextInputLayout getRegisterPasswordTextInputLayout() {
        return registerPasswordTextInputLayout;
    }


}
