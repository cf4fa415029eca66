/*
 * Parses a price string such as "$1,234.56" or "12,50 €" into a number, the currency text around
 * it, and a format pattern that puts the currency back on the same side with the same spacing.
 * parsePrice finds the number and splits off the currency. It then calls currencyToDecimalFormat,
 * which turns the number text into a form Double.parseDouble accepts. That call also builds a
 * DecimalFormat from the input's own decimal and grouping separators, and toString formats the
 * value with them.
 */
package com.lannera.point.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Price {
    private double value;
    private String currency;
    /**
     * Format string in which the first argument is the currency and the second is the formatted
     * number; parsePrice sets it.
     */
    private String pattern;
    /**
     * The decimal and grouping separators come from the parsed input; all other symbols come from
     * a default DecimalFormatSymbols.
     */
    private DecimalFormat decimalFormat;

    public double getValue() {
        return value;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * Instances are created in parsePrice, which sets the pattern, currency, format and value
     * together.
     */
    private Price() {

    }

    /**
     * A comma two or three characters from the end is taken as the decimal separator: it becomes a
     * dot and every earlier dot is dropped as grouping, so "1.234,5" becomes "1234.5" with ',' as
     * decimal. Any remaining comma, space or NBSP is then taken as grouping and removed, and only
     * in that case is the grouped pattern chosen. The result is stored on price.decimalFormat, and
     * the parse-ready string is returned.
     */
    private static String currencyToDecimalFormat(String currency, Price price) {
        char decimalSeparator = '.';
        if(currency.length() >= 3) {
            char[] out = currency.toCharArray();
            if (out[out.length-2] == ',') {
                out[out.length-2] = '.';
                decimalSeparator = ',';
            } else if(out[out.length-3] == ',') {
                out[out.length-3] = '.';
                decimalSeparator = ',';
            }
            currency = new String(out);
            if (decimalSeparator == ',') {
                int dot = currency.lastIndexOf('.');
                currency = currency.substring(0, dot).replace(".", "") + currency.substring(dot);
            }
        }

        char separator;

        // Only the first kind of separator found is recorded and stripped. For example, "1,234.56"
        // has no decimal comma near its end, so its comma is grouping and the text becomes
        // "1234.56".
        if(currency.contains(",")) {
            currency = currency.replaceAll(",","");
            separator = ',';
        } else if(currency.contains(" ")) {
            currency = currency.replaceAll(" ","");
            separator = ' ';
        } else if (currency.contains("\u00A0")) {
            currency = currency.replaceAll("\u00A0","");
            separator = '\u00A0';
        }else
            separator = 0;

        DecimalFormatSymbols otherSymbols = null;
        otherSymbols = new DecimalFormatSymbols();

        if(separator != 0) {
            price.decimalFormat = new DecimalFormat("###,##0.00");
            otherSymbols.setGroupingSeparator(separator);
        } else
            price.decimalFormat = new DecimalFormat("#####0.00");

        otherSymbols.setDecimalSeparator(decimalSeparator);
        price.decimalFormat.setDecimalFormatSymbols(otherSymbols);

        currency = currency.replaceAll(",","");

        return currency;
    }

    public static Price parsePrice(String src) {
        Logging.debug("TEST","Parsing price"+src);
        Price price = new Price();
        StringBuilder pattern = new StringBuilder();

        // The match needs one to three digits followed by at least one more digit, separator or
        // whitespace, so a lone "5" has no match. The trailing class can also take in the space
        // before a suffix currency.
        Pattern priceRegex = Pattern.compile("(?:[0-9]{1,3})(?:[0-9,.\\s\u00A0]+)");

        Matcher matcher = priceRegex.matcher(src);
        matcher.find();

        String value = matcher.group();
        int priceStart = src.indexOf(value);
        // A number at the start means the currency is whatever follows it; otherwise the currency
        // is everything before the number.
        if(priceStart == 0) {
            if(src.length() != matcher.group().length())
                price.currency = src.substring(matcher.group().length());
            else
                price.currency = "";
        }   else
            price.currency = src.substring(0,src.indexOf(value));
        price.currency = price.currency.trim();

        // Trace for "12,50 €": the match is "12,50 " and the currency is "€". The currency is a
        // suffix and the character before it is a space, so the pattern is "%2$s %1s", and
        // toString prints "12,50 €" again.
        if(src.startsWith(price.currency)) {
            // An empty currency also lands here and prints as nothing.
            pattern.append("%1$s");
            // The character right after a prefix currency decides the spacing, so "€ 10" and "€10"
            // keep their own forms.
            char next = src.charAt(price.currency.length());
            if(next == ' ' || next == '\u00A0')
                pattern.append(' ');
            pattern.append("%2$s");
        } else {
            pattern.append("%2$s");
            char previous = src.charAt(src.indexOf(price.currency) - 1);

            if(previous == ' ' || previous == '\u00A0')
                pattern.append(' ');
            pattern.append("%1s");
        }
        price.pattern = pattern.toString();
        // trim drops the trailing space or NBSP the regex may have captured before the separators
        // are examined.
        value = currencyToDecimalFormat(trim(value),price);
        Logging.debug("TEST","Parsing price result"+value);
        price.value = Double.parseDouble(value);
        return price;
    }

    @Override
    public String toString() {
        if(pattern!= null)
        return String.format(pattern, currency, decimalFormat.format(value));
        else
            return "";
    }

    /**
     * Works like String.trim but also strips char 160 (NBSP) from both ends. It returns s itself
     * when nothing is stripped, and a string of only whitespace gives "".
     */
    public static String trim(final String s) {

        final int l = s.length() - 1;

        int start = 0, end = l;

        for(; start <= l; start ++)

            if(s.charAt(start) > 0x20 && s.charAt(start) != 160)

                break;

        for(; end >= start; end --)

            if(s.charAt(end) > 0x20 && s.charAt(end) != 160)

                break;

        return ((start == 0) && (end == l)) ? s : s.substring(start, end + 1);

    }

}
