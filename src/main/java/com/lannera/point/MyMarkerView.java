/*
 * Chart marker popup from MPAndroidChart shown above a highlighted point, with a date line, a
 * bulleted value line and optional wrapped notes. The constructors read unit flags from default
 * SharedPreferences and store unit labels in fields. The refresh methods later read those fields
 * to build coloured spanned text. refreshForTrackerGraph shows one value with its units label.
 * refreshForLogGraph shows a weight and reps pair, or a duration for time-based entries, and does
 * nothing unless index is 99. When the caller passes position 1, both methods shift the marker
 * left.
 */
package com.lannera.point;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannera.point.util.Logging;
import com.lannera.point.util.StyleHelper;
import com.lannera.point.util.TimeBasedHelper;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;

import java.util.Locale;

public class MyMarkerView extends MarkerView  {

    private static final float CIRCLE_OFFSET = 10;
    private static final float STOKE_WIDTH = 5;
    /**
     * Set only by the second and third constructors; refreshForLogGraph passes it to
     * TimeBasedHelper when it formats a duration.
     */
    private Context context;
    public TextView tvContent;
    /**
     * Picks which units label the constructors choose, and gates refreshForLogGraph, which draws
     * only when this is 99; it is assigned only by the full constructor or setIndex.
     */
    private int index;
    /**
     * Label appended to the single value in refreshForTrackerGraph; the constructors pick it from
     * index: 2 is weight, 3 is a percent sign, anything else is length.
     */
    public String units;
    StyleHelper mStyleHelper;
    Entry weight, rep;
    private boolean isTimeBased;
    private SharedPreferences prefs;

    /**
     * Labels for the two log graph lines; for time-based non-cardio entries weightUnits is not
     * assigned, and the time-based branch of refreshForLogGraph replaces the text that would use
     * it.
     */
    public String weightUnits, repsUnits;

    public static final int ARROW_SIZE = 20;
    public MyMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // one of the views you used in your custom layout
        tvContent = (TextView) findViewById(R.id.tvContent);

        mStyleHelper = new StyleHelper(context);
        tvContent.setTextColor(mStyleHelper.getPrimaryTextColor());

        if (index == 2) {
            // Every flag defaults to true, so kilograms are chosen unless UNITS_WEIGHT_KG is
            // stored false, then stone unless that is stored false, then pounds; if all three are
            // stored false, units keeps its previous value.
            if (prefs.getBoolean("UNITS_WEIGHT_KG", true))
                units = context.getString(R.string.Kg);
            else if (prefs.getBoolean("UNITS_WEIGHT_ST", true))
                units = context.getString(R.string.stone);
            else if (prefs.getBoolean("UNITS_WEIGHT_LB", true))
                units = context.getString(R.string.Lb);
        } else if (index == 3) {
            units = "%";
        } else {
            // Centimetres unless UNITS_HEIGHT_CM is stored false, in which case inches.
            if (prefs.getBoolean("UNITS_HEIGHT_CM", true))
                units = context.getString(R.string.Centimeter);
            else
                units = context.getString(R.string.Inch);
        }
    }

    /**
     * The index argument here only picks the units label and is not stored, so refreshForLogGraph
     * stays inactive unless setIndex(99) is called later.
     */
    public MyMarkerView(Context context, int layoutResource, int index) {
        super(context, layoutResource);
        this.context = context;
        mStyleHelper = new StyleHelper(context);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // one of the views you used in your custom layout
        tvContent = (TextView) findViewById(R.id.tvContent);

        // On mdpi screens the marker's background drawable is removed, leaving just the text
        // views.
        if (getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            ((RelativeLayout) findViewById(R.id.rlMarkerView)).setBackgroundResource(0);
        }

        if (index == 2) {

            if (prefs.getBoolean("UNITS_WEIGHT_KG", true))
                units = context.getString(R.string.Kg);
            else if (prefs.getBoolean("UNITS_WEIGHT_ST", true))
                units = context.getString(R.string.stone);
            else if (prefs.getBoolean("UNITS_WEIGHT_LB", true))
                units = context.getString(R.string.Lb);

        } else if (index == 3) {
            units = "%";
        } else {

            if (prefs.getBoolean("UNITS_HEIGHT_CM", true))
                units = context.getString(R.string.Centimeter);
            else
                units = context.getString(R.string.Inch);

        }

    }

    /**
     * Full form for the log graph: stores index, entries and the time-based flag, and picks labels
     * for both lines; exerciseType must be non-null because equals is called on it.
     */
    public MyMarkerView(Context context, int layoutResource, int index, String exerciseType, Entry rep, Entry weight, boolean isTimeBased) {
        super(context, layoutResource);
        this.context = context;
        this.weight = weight;
        this.rep = rep;
        this.isTimeBased = isTimeBased;
        mStyleHelper = new StyleHelper(context);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // one of the views you used in your custom layout
        tvContent = (TextView) findViewById(R.id.tvContent);

        // Dark theme swaps in the dark marker drawable; the light theme keeps the layout's own
        // background.
        if (mStyleHelper.isDarkTheme()) {
            ((RelativeLayout) findViewById(R.id.rlMarkerView)).setBackground(getResources().getDrawable(R.drawable.new_graph_marker_dark));
        }

        this.index = index;
        Logging.debug("TEST", "Index tracker is " + index);
        // Cardio is checked before isTimeBased, so a cardio entry always gets minutes for its
        // second line and distance for its first, km unless UNITS_DISTANCE_KM is stored false.
        if (exerciseType.equals("Cardio")) {
            repsUnits = getResources().getString(R.string.Min);
            if (prefs.getBoolean("UNITS_DISTANCE_KM", true))
                weightUnits = getResources().getString(R.string.Km);
            else
                weightUnits = getResources().getString(R.string.Mile);
        } else if (isTimeBased) {
            // Time-based entries only need a seconds label, because the duration replaces both
            // lines.
            repsUnits = getResources().getString(R.string.SecondsShort);
        } else {
            repsUnits = getResources().getString(R.string.Reps);
            if (prefs.getBoolean("UNITS_WEIGHT_KG", true))
                weightUnits = context.getString(R.string.Kg);
            else if (prefs.getBoolean("UNITS_WEIGHT_ST", true))
                weightUnits = context.getString(R.string.stone);
            else if (prefs.getBoolean("UNITS_WEIGHT_LB", true))
                weightUnits = context.getString(R.string.Lb);
        }

        if (index == 2) {
            if (prefs.getBoolean("UNITS_WEIGHT_KG", true))
                units = context.getString(R.string.Kg);
            else if (prefs.getBoolean("UNITS_WEIGHT_ST", true))
                units = context.getString(R.string.stone);
            else if (prefs.getBoolean("UNITS_WEIGHT_LB", true))
                units = context.getString(R.string.Lb);
        } else if (index == 3) {
            units = "%";
        } else {
            if (prefs.getBoolean("UNITS_HEIGHT_CM", true))
                units = context.getString(R.string.Centimeter);
            else
                units = context.getString(R.string.Inch);
        }
    }

    /**
     * Fills the marker for a single-value series: padded date, one bullet line with the value
     * rounded to one decimal plus units, and notes hidden.
     */
    public void refreshForTrackerGraph(Entry e, String dateString, int position) {
        // MPAndroidChart's Utils must be initialised with resources before formatNumber is used
        // below.
        Utils.init(this.getResources());
        formatDouble(e.getY());
        TextView tvDate = (TextView) findViewById(R.id.tvDate);
        TextView tvNotes = (TextView) findViewById(R.id.tvNotes);
        if (mStyleHelper.isDarkTheme()) {
            this.tvContent.setTextColor(mStyleHelper.getPrimaryTextColor());
            tvDate.setTextColor(mStyleHelper.getPrimaryTextColor());
            tvNotes.setTextColor(mStyleHelper.getPrimaryTextColor());
        } else {
            // The light theme uses a fixed grey instead of the style helper's primary colour.
            this.tvContent.setTextColor(Color.parseColor("#555555"));
            tvDate.setTextColor(Color.parseColor("#555555"));
            tvNotes.setTextColor(Color.parseColor("#555555"));
        }
        tvNotes.setVisibility(GONE);
        SpannableStringBuilder final_content = new SpannableStringBuilder();
        tvDate.setText(" " + dateString + " ");
        // Example: Y of 72.46 with a kg label gives " •  72.5 kg", since formatNumber rounds to
        // one digit without thousands separators; the span below colours only the bullet orange.
        String weightWord = " •  " +
                Utils.formatNumber(e.getY(), 1, false) + " " + units;
        SpannableString weightContent = new SpannableString(weightWord);
        weightContent.setSpan(new ForegroundColorSpan(mStyleHelper.getOrangeColor()), weightWord.indexOf("•"), weightWord.indexOf("•") + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        final_content.append(weightContent);

        mStyleHelper.setTextViewStyle(tvContent, 18, 3);
        tvContent.setText(final_content);
        tvDate.invalidate();
        tvNotes.invalidate();
        tvContent.invalidate();
        // Shifts left by width / 3.5, e.g. 70 px for a 245 px wide marker.
        if (position == 1) {
            setOffset(-(getWidth() / 3.5f), 0);
        }
        ((RelativeLayout) findViewById(R.id.rlMarkerView)).invalidate();
        invalidate();
    }

    /**
     * Fills the marker for the log graph: date, weight and reps lines or a duration, notes broken
     * every 30 characters, and a left shift scaled by note length and screen density; notes must
     * be non-null.
     */
    public void refreshForLogGraph(Entry weight, Entry rep, int position, String dateString, String notes) {

        // Leaves every view untouched unless index is 99, so a marker built with another index
        // keeps whatever it showed before.
        if (index != 99)
            return;

        Utils.init(this.getResources());
        // Keeps as many weight decimals as the value has, up to three: 62.5 shows one, 60 shows
        // none.
        int decimalCount = formatDouble(weight.getY());
        TextView tvDate = (TextView) findViewById(R.id.tvDate);
        TextView tvNotes = (TextView) findViewById(R.id.tvNotes);
        if (mStyleHelper.isDarkTheme()) {
            this.tvContent.setTextColor(mStyleHelper.getPrimaryTextColor());
            tvDate.setTextColor(mStyleHelper.getPrimaryTextColor());
            tvNotes.setTextColor(mStyleHelper.getPrimaryTextColor());
        } else {
            this.tvContent.setTextColor(Color.parseColor("#555555"));
            tvDate.setTextColor(Color.parseColor("#555555"));
            tvNotes.setTextColor(Color.parseColor("#555555"));
        }
        SpannableStringBuilder final_content = new SpannableStringBuilder();
        tvDate.setText(" " + dateString + " ");

        // The notes view is shown only when there is text, so an empty string hides it.
        if (notes.length() == 0) {
            tvNotes.setVisibility(GONE);
        } else {
            tvNotes.setVisibility(VISIBLE);
        }

        float extraMultiplierValue = 1.0f;
        float densityMultiplier = 1.0f;

        String stringToFormatAndDisplay = " • " +
                Utils.formatNumber(weight.getY(), decimalCount, false) + " " + weightUnits + "\n \u2022 " +
                Utils.formatNumber(rep.getY(), 0, false) + " " + repsUnits;
        SpannableString weightContent = new SpannableString(stringToFormatAndDisplay);
        weightContent.setSpan(new ForegroundColorSpan(mStyleHelper.getOrangeColor()), stringToFormatAndDisplay.indexOf("•"), stringToFormatAndDisplay.indexOf("•") + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // The second bullet is grey, while the first stays orange.
        weightContent.setSpan(new ForegroundColorSpan(Color.parseColor("#7e7e7e")), stringToFormatAndDisplay.lastIndexOf("•"), stringToFormatAndDisplay.lastIndexOf("•") + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        // Time-based entries drop both lines and show a single bullet with the duration; rep Y is
        // treated as seconds and scaled by 1000, so 90 is passed as 90000.
        if (isTimeBased) {
            stringToFormatAndDisplay = " • " +
                    TimeBasedHelper.formatTimeWithMinutes(context, Long.valueOf(formatFloat(rep.getY())) * 1000L);
            weightContent = new SpannableString(stringToFormatAndDisplay);
            weightContent.setSpan(new ForegroundColorSpan(mStyleHelper.getOrangeColor()), stringToFormatAndDisplay.indexOf("•"), stringToFormatAndDisplay.indexOf("•") + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        final_content.append(weightContent);

        mStyleHelper.setTextViewStyle(tvContent, 18, 3);
        tvContent.setText(final_content);

        // Longer notes make the marker wider, so it is shifted further to the left
        if (notes.length() >= 30) {
            // Example: notes of 35 characters on an exactly xxhdpi screen give 3.35 × 1.03 ≈ 3.45;
            // from 20 to 29 characters density is ignored; under 10 the multiplier stays 1.
            extraMultiplierValue = 3.35f;
            // getScreenDensity returns 0 for exactly xxhdpi and 1 for denser screens.
            if (getScreenDensity() == 0) {
                densityMultiplier = 1.03f;
            } else if (getScreenDensity() == 1) {
                densityMultiplier = 1.2f;
            }
        } else if (notes.length() >= 20) {
            extraMultiplierValue = 2.35f;
        } else if (notes.length() >= 10) {
            // For 10 to 19 characters on screens denser than xxhdpi this becomes 1.25 × 0.85 =
            // 1.0625.
            extraMultiplierValue = 1.25f;
            if (getScreenDensity() == 1) {
                densityMultiplier = 0.85f;
            }
        }
        extraMultiplierValue *= densityMultiplier;

        // The applied shift is width × multiplier / 3.5: the default 1 gives width / 3.5, while
        // 3.45 gives about 0.99 × width, nearly a full marker width.
        if (position == 1) {
            Logging.debug("TEST", "Last 3 elements, setting offset to" + -(getWidth() / (extraMultiplierValue * 3.5f) )+"" +
                    " with offset of " + extraMultiplierValue + " and notes length " + notes.length());
            getWidth();
            setOffset(-(getWidth() / (3.5f / extraMultiplierValue)), 0);
        }

        StringBuilder finalString = new StringBuilder();
        // Inserts a break and a space before characters 30, 60 and so on, so a 65-character note
        // becomes lines of 30, 30 and 5. Each line then starts with a space, matching the one
        // prefixed below.
        for (int i = 0; i < notes.length(); i++) {
            if (i > 0 && i % 30 == 0) {
                finalString.append("\n ");
            }
            finalString.append(notes.charAt(i));
        }
        tvNotes.setText(" " + finalString.toString());

        tvDate.invalidate();
        tvNotes.invalidate();
        tvContent.invalidate();
        ((RelativeLayout) findViewById(R.id.rlMarkerView)).invalidate();
        invalidate();
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Only delegates; the text is set by refreshForTrackerGraph or refreshForLogGraph, not
        // here.
        super.refreshContent(e, highlight);
    }

    /**
     * Setting 99 enables refreshForLogGraph; the unit labels chosen in the constructor are not
     * recomputed.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Counts decimal places after rounding to three and dropping trailing zeros. Example: 2.25
     * formats as "2.250", trims to "2.25" and returns 2. Whole numbers return 0 at once, and
     * 0.0004 trims to "0." and returns 0.
     */
    public int formatDouble(float init) {
        Logging.debug("TEST", "init value is " + init);
        if (init == (int) init)
            return 0;
        // Locale.ENGLISH keeps "." as the separator, which indexOf(".") and Float.valueOf below
        // depend on.
        String value = String.format(Locale.ENGLISH, "%.03f", init);
        Logging.debug("TEST", "init format value is " + value);
        // Each pass removes exactly the last character, because while the string ends in "0",
        // lastIndexOf finds that trailing zero.
        while (value.endsWith("0")) {
            value = value.substring(0, value.lastIndexOf("0"));
        }
        Logging.debug("TEST", "trimmed value is " + value);
        float originalFloat = Float.valueOf(value);
        int countDecimal = value.substring(value.indexOf("."), value.length()).length() - 1;
        Logging.debug("TEST", "count value is " + countDecimal);
        if (countDecimal == -1) {
            return 0;
        }

        return countDecimal;
    }

    /**
     * Buckets screen density for the offset multipliers: 0 for exactly xxhdpi, 1 above it, -1 for
     * anything lower.
     */
    private int getScreenDensity() {

        if (getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_XXHIGH) {
            return 0;
        } else if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XXHIGH) {
            return 1;
        }
        return -1;
    }



    /**
     * Text form with at most three decimals and no trailing zeros or dot. Example: 90.0 gives
     * "90", 45.25 gives "45.25" and 3.1004 gives "3.1".
     */
    public String formatFloat(float init) {
        if (init == (int) init) {
            return String.valueOf((int)init);
        }
        String value = String.format(Locale.ENGLISH, "%.03f", init);
        while (value.endsWith("0")) {
            value = value.substring(0, value.lastIndexOf("0"));
        }
        // Handles fractions that round away, e.g. 5.0002 formats as "5.000", trims to "5." and
        // ends as "5".
        if (value.endsWith("."))
            value = value.substring(0, value.indexOf("."));
        return value;
    }

}
