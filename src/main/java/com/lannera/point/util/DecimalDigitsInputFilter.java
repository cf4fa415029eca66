package com.lannera.point.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Refuses an edit that would leave more than digitsBeforeZero digits before the decimal mark
 * ("." or ",") or more than digitsAfterZero after it. Text after the number, such as the unit the
 * log screen appends, is not limited.
 */
public class DecimalDigitsInputFilter implements InputFilter {

    private static final Pattern NUMBER = Pattern.compile("(\\d*)(?:[.,](\\d*))?");

    private final int digitsBeforeZero;
    private final int digitsAfterZero;

    public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
        this.digitsBeforeZero = digitsBeforeZero;
        this.digitsAfterZero = digitsAfterZero;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        Matcher matcher = NUMBER.matcher(result);
        matcher.lookingAt();
        if (matcher.group(1).length() > digitsBeforeZero
                || (matcher.group(2) != null && matcher.group(2).length() > digitsAfterZero)) {
            return "";
        }
        return null;
    }
}
