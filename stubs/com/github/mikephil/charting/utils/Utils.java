// Stand-in for MPAndroidChart's Utils (not served here): the display density for dp sizes, and number formatting.
package com.github.mikephil.charting.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class Utils {

    private static DisplayMetrics metrics;

    private Utils() {
    }

    public static void init(Resources res) {
        metrics = res.getDisplayMetrics();
    }

    public static float convertDpToPixel(float dp) {
        return dp * metrics.density;
    }

    /**
     * The number as written in its shortest form, rounded half up to digitCount decimals, with
     * '.' as the decimal point and, if asked, ',' between thousands.
     */
    public static String formatNumber(float number, int digitCount, boolean separateThousands) {
        DecimalFormat format = new DecimalFormat(separateThousands ? "#,##0" : "0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        format.setMinimumFractionDigits(digitCount);
        format.setMaximumFractionDigits(digitCount);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(new BigDecimal(Float.toString(number)));
    }
}
