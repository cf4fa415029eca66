package com.lannera.point.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lannera.point.R;

import java.util.Locale;

/**
 * Colours, text styles and sizes of the light and the dark theme. The theme is read from the
 * DARK_THEME preference on every call, so a change made after construction is seen at once.
 */
public class StyleHelper {

    private final Context context;
    private final SharedPreferences prefs;

    public StyleHelper(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isDarkTheme() {
        return prefs.getBoolean("DARK_THEME", false);
    }

    private int getColor(String light, String dark) {
        return Color.parseColor(isDarkTheme() ? dark : light);
    }

    public int getPrimaryTextColor() {
        return getColor("#555555", "#e8e8e8");
    }

    public int getSecondaryTextColor() {
        return getColor("#858585", "#b2b2b2");
    }

    public int getGreyColor() {
        return getColor("#d3d3d3", "#575757");
    }

    public int getOrangeColor() {
        return Color.parseColor("#ef5a28");
    }

    public int getIconColor() {
        return getColor("#555555", "#e8e8e8");
    }

    public int getMainBackgroundColor() {
        return getColor("#e8e8e8", "#333333");
    }

    public int getPromoMainBackgroundColor() {
        return getColor("#ffffff", "#2b2b2b");
    }

    public int getNavBarsColor() {
        return getColor("#ffffff", "#252525");
    }

    public int getNavigationColor() {
        return getColor("#f5f5f5", "#2b2b2b");
    }

    public int getGraphRepsColor() {
        return getColor("#858585", "#b2b2b2");
    }

    public int getMaterialNumberPickerColor() {
        return getColor("#ffffff", "#333333");
    }

    /**
     * Colour of the floating action menu's buttons and labels.
     */
    public int getFloatingBackgroundResource() {
        return getColor("#ffffff", "#575757");
    }

    public int getListItemBackgroundResource() {
        return isDarkTheme() ? R.drawable.bg_dark : R.drawable.bg_light;
    }

    /**
     * 0 for xxhdpi, 1 for denser screens, -1 for less dense ones.
     */
    public int getScreenDensity() {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        if (dpi == DisplayMetrics.DENSITY_XXHIGH) {
            return 0;
        }
        return dpi > DisplayMetrics.DENSITY_XXHIGH ? 1 : -1;
    }

    /**
     * Asset path of the font of a weight level. The app ships only its bold face, level 3, which
     * the summaries use to set values apart from their labels.
     */
    public String getFontFamily(int weight) {
        return "fonts/DejaVuSans-Bold.ttf";
    }

    public int calculatePixels(int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    public void leftMargin(View view, int dp) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.leftMargin = calculatePixels(dp);
        view.setLayoutParams(params);
    }

    /**
     * Text size in sp and a Typeface style.
     */
    public void setTextViewStyle(TextView textView, float sizeSp, int style) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setTypeface(Typeface.DEFAULT, style);
    }

    public void setButtonStyle(Button button, float sizeSp, int style) {
        setTextViewStyle(button, sizeSp, style);
    }

    /**
     * The unselected look of a muscle selector button; a selected one is tinted orange by the caller.
     */
    public void styleMuscleButton(Button button) {
        button.getBackground().setColorFilter(getGreyColor(), PorterDuff.Mode.MULTIPLY);
        button.setTextColor(getPrimaryTextColor());
    }

    /**
     * One line of a subscription offer: 0 the number of months, 1 its label, 2 the total price,
     * 3 the price per month.
     */
    public void stylePromoTextView(TextView textView, String text, int kind) {
        textView.setText(text);
        if (kind == 0) {
            setTextViewStyle(textView, 28, Typeface.BOLD);
        } else if (kind == 2) {
            setTextViewStyle(textView, 18, Typeface.BOLD);
        } else {
            setTextViewStyle(textView, kind == 1 ? 14 : 12, Typeface.NORMAL);
        }
    }

    /**
     * Shows the store's price text, or the parsed amount and currency when the store gave none.
     */
    public void setUpBuyButton(Button button, String price, double amount, String currency, boolean isSubscription) {
        String priceText = price != null ? price : String.format(Locale.getDefault(), "%.2f %s", amount, currency);
        button.setText(isSubscription ? context.getString(R.string.Subscription) + ": " + priceText : priceText);
        setButtonStyle(button, 18, Typeface.BOLD);
    }

    public void applyListItemDragEffect(View view) {
        view.setBackgroundColor(getGreyColor());
    }

    /**
     * A dialog's buttons exist once it is shown, so a dialog not shown yet gets them coloured when it shows.
     */
    public void updateDialogUiTheme(final AlertDialog dialog) {
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getMainBackgroundColor()));
        if (!dialog.isShowing()) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface shown) {
                    updateDialogUiTheme(dialog);
                }
            });
            return;
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getOrangeColor());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getOrangeColor());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getOrangeColor());
    }

    public void updateMenuItemsColor(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                icon.mutate().setColorFilter(getIconColor(), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    public static void setNumberPickerTextColor(NumberPicker picker, int color) {
        picker.setTextColor(color);
    }
}
