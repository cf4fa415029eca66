/*
 * A vertical form for names, gender and birthday that stays GONE until showAnimated slides it in.
 * One TextWatcher on both name fields keeps skipCompleteRegistration and the complete button's
 * label in step, and the caller's click handler reads isSkipCompleteRegistration to choose between
 * skipping and sending the names. The birthday button only forwards clicks; the caller opens the
 * picker and passes the text back through updateBirthdayButtonText.
 */
package com.lannera.point.loginscreen;

import android.content.Context;
import android.support.design.widget.CustomTextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import com.lannera.point.R;
import com.lannera.point.util.TextInputUtils;
import com.lannera.point.view.GenderSelectView;

/**
 * Second registration step: names, gender and birthday. Hidden until showAnimated slides it in;
 * its form comes from view_register_step_two. While both names are empty the complete button
 * skips the step; typing a name turns it into a real completion.
 */
public class RegisterStepTwoView extends LinearLayout {

    private CustomTextInputLayout registerFirstNameTextInputLayout;
    private CustomTextInputLayout registerLastNameTextInputLayout;
    private GenderSelectView genderSelectView;
    private Button birthdayButton;
    private Button completeRegistrationButton;

    /**
     * Starts false and is not recomputed until a name changes or the setter is called, so until
     * then the button keeps the text from the layout.
     */
    private boolean skipCompleteRegistration;

    public RegisterStepTwoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        setVisibility(View.GONE);
        inflate(context, R.layout.view_register_step_two, this);

        registerFirstNameTextInputLayout = (CustomTextInputLayout) findViewById(R.id.register_first_name_text_input_layout);
        registerLastNameTextInputLayout = (CustomTextInputLayout) findViewById(R.id.register_last_name_text_input_layout);
        genderSelectView = (GenderSelectView) findViewById(R.id.register_gender_select);
        birthdayButton = (Button) findViewById(R.id.register_birthday_button);
        completeRegistrationButton = (Button) findViewById(R.id.complete_registration_button);

        // Shared by both fields, it rereads both names on every edit instead of looking only at
        // the changed text.
        TextWatcher nameWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Typing "A" into the first name gives false and the label Done; deleting it again
                // while the last name is empty gives true and skip for now.
                setSkipCompleteRegistration(getFirstName().isEmpty() && getLastName().isEmpty());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        registerFirstNameTextInputLayout.getEditText().addTextChangedListener(nameWatcher);
        registerLastNameTextInputLayout.getEditText().addTextChangedListener(nameWatcher);
    }

    public void onBirthdayClicked(OnClickListener listener) {
        birthdayButton.setOnClickListener(listener);
    }

    public void onCompleteRegistrationClicked(OnClickListener listener) {
        completeRegistrationButton.setOnClickListener(listener);
    }

    /**
     * Keeps the flag and the button label together, so the label always tells what a click will
     * do.
     */
    public void setSkipCompleteRegistration(boolean skipCompleteRegistration) {
        this.skipCompleteRegistration = skipCompleteRegistration;
        completeRegistrationButton.setText(skipCompleteRegistration ? R.string.skip_for_now : R.string.Done);
    }

    public boolean isSkipCompleteRegistration() {
        return skipCompleteRegistration;
    }

    /**
     * Slides in from the right edge of the parent.
     */
    public void showAnimated() {
        // A parent not yet laid out has width 0, and then the view appears without sliding.
        setTranslationX(((View) getParent()).getWidth());
        setVisibility(View.VISIBLE);
        ViewCompat.animate(this).translationX(0).start();
    }

    public boolean validateFields() {
        // Stops at the first empty name, so only one error shows; gender and birthday are not
        // checked here.
        return TextInputUtils.validateEmpty(registerFirstNameTextInputLayout, R.string.registration_error_firstname_too_short)
                && TextInputUtils.validateEmpty(registerLastNameTextInputLayout, R.string.registration_error_firstname_too_short);
    }

    public String getFirstName() {
        return registerFirstNameTextInputLayout.getEditText().getText().toString();
    }

    public String getLastName() {
        return registerLastNameTextInputLayout.getEditText().getText().toString();
    }

    public GenderSelectView.Gender getGender() {
        return genderSelectView.getCurrentGender();
    }

    public void updateBirthdayButtonText(String text) {
        birthdayButton.setText(text);
    }

    public CustomTextInputLayout getRegisterFirstNameTextInputLayout() {
        return registerFirstNameTextInputLayout;
    }

    public CustomTextInputLayout getRegisterLastNameTextInputLayout() {
        return registerLastNameTextInputLayout;
    }
}
