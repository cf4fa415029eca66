/*
 * A horizontal two-option picker that inflates a male half and a female half, records the chosen
 * one in currentGender, colors the chosen label with a configurable highlight and colors the other
 * with the theme's secondary text color. Layout attributes pick between two looks, and the view
 * always starts with male selected.
 */
package com.lannera.point.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannera.point.R;
import com.lannera.point.util.StyleHelper;

public class GenderSelectView extends LinearLayout implements View.OnClickListener {

    /**
     * Each constant carries a lowercase string form, "male" or "female".
     */
    public enum Gender {
        MALE("male"),
        FEMALE("female");
        public String gender;

        Gender(String gender) {
            this.gender = gender;
        }
    }

    private View maleView;
    private View femaleView;
    private ImageView maleImageView;
    private ImageView femaleImageView;
    private TextView femaleTextView;
    private TextView maleTextView;
    private StyleHelper styleHelper;
    /**
     * Starts as MALE and is changed only by selectMale and selectFemale.
     */
    private Gender currentGender = Gender.MALE;
    private int selectedColor;

    public Gender getCurrentGender() {
        return currentGender;
    }

    public GenderSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(LinearLayout.HORIZONTAL);
        styleHelper = new StyleHelper(context);
        inflate(context, R.layout.view_gender_select, this);
        maleView = findViewById(R.id.male_view);
        femaleView = findViewById(R.id.female_view);
        maleImageView = (ImageView) findViewById(R.id.male_image_view);
        femaleImageView = (ImageView) findViewById(R.id.female_image_view);
        maleTextView = (TextView) findViewById(R.id.male_text_view);
        femaleTextView = (TextView) findViewById(R.id.female_text_view);
        // Attribute 0 selects the look and attribute 1 the highlight color, which falls back to
        // the parsed hex value when absent.
        final TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.GenderSelectView);
        int gender = t.getInt(0, 0);
        selectedColor = t.getColor(1, Color.parseColor("#ef5a28"));
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float dp = metrics.density;
        // When the look attribute is 1, both images are resized to 32 dp, so a density of 2.0
        // gives Math.round(64.0) = 64 pixels per side. Any other value leaves the images as laid
        // out and sets both labels to 16 sp normal text.
        if (gender == 1) {
            ViewGroup.LayoutParams params = femaleImageView.getLayoutParams();
            params.width = Math.round(32 * dp);
            params.height = Math.round(32 * dp);
            femaleImageView.requestLayout();
            ViewGroup.LayoutParams params2 = maleImageView.getLayoutParams();
            params2.width = Math.round(32 * dp);
            params2.height = Math.round(32 * dp);
            maleImageView.requestLayout();
        } else {
            styleHelper.setTextViewStyle(maleTextView, 16, Typeface.NORMAL);
            styleHelper.setTextViewStyle(femaleTextView, 16, Typeface.NORMAL);
        }
        // The typed array is recycled only after both values have been read.
        t.recycle();
        maleView.setOnClickListener(this);
        femaleView.setOnClickListener(this);
        // Selecting male here gives both halves their starting colors and selected states,
        // matching currentGender's default.
        selectMale();
    }

    @Override
    public void onClick(View v) {
        // Any clicked view other than the male half selects female; only the two halves are
        // registered with this listener.
        if (v.getId() == R.id.male_view) {
            selectMale();
        } else {
            selectFemale();
        }
    }

    /**
     * Both halves are updated together, so exactly one image is marked selected and one label is
     * highlighted.
     */
    public void selectFemale() {
        currentGender = Gender.FEMALE;
        maleImageView.setSelected(false);
        femaleImageView.setSelected(true);
        maleTextView.setTextColor(styleHelper.getSecondaryTextColor());
        femaleTextView.setTextColor(selectedColor);
    }

    /**
     * Mirror of selectFemale with the roles swapped.
     */
    public void selectMale() {
        currentGender = Gender.MALE;
        maleImageView.setSelected(true);
        femaleImageView.setSelected(false);
        maleTextView.setTextColor(selectedColor);
        femaleTextView.setTextColor(styleHelper.getSecondaryTextColor());
    }

    /**
     * Sets the label size for both halves with normal weight, replacing the size the constructor
     * may have set.
     */
    public void setTextSize(int sizeSp){
        styleHelper.setTextViewStyle(maleTextView, sizeSp, Typeface.NORMAL);
        styleHelper.setTextViewStyle(femaleTextView, sizeSp, Typeface.NORMAL);
    }
}
