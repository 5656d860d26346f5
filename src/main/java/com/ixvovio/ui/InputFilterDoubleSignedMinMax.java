/*
 * Input filter that accepts an edit only if the resulting text, with commas read as dots, parses
 * as a number within the min-max range in either order. It allows partial entries with a sign and
 * leading zeros.
 */
package com.ixvovio.ui;

import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;

/**
 * Класс-фильтр для EditText ввода значений типа Double c ограничением
 * минимального и максимального значения.
 *
 */
public class InputFilterDoubleSignedMinMax implements InputFilter {

    private double min, max;

    public InputFilterDoubleSignedMinMax(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public InputFilterDoubleSignedMinMax(String min, String max) {
        this.min = Double.parseDouble(min);
        this.max = Double.parseDouble(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            CharSequence val = source.subSequence(start, end);
            String newVal = dest.subSequence(0, dstart).toString()
                    + val
                    + dest.subSequence(dend, dest.length()).toString();
            newVal = newVal.replace(",", ".");
            Log.i("Filter", "old = " + source + " new = "+ newVal + " dest = " + dest);
            // Запрет второго ведущего нуля
            if(source.equals("0")
                    && ((newVal.length() > 0 && newVal.charAt(0) == '0' && dstart == 1)
                        || (newVal.length() > 1 && newVal.charAt(0) == '-' && newVal.charAt(1) == '0' && dstart == 2)))
                return "";
            // A lone minus cannot be parsed, so it is accepted as a starting state whenever either
            // bound is below zero.
            if(newVal.equals("-") && (min < 0 || max < 0)) return null;
            // ".", "0", "-." and "-0." skip the range check under similar bound conditions, since
            // "." and "-." would not parse.
            if((newVal.equals(".") || newVal.equals("0")) && (min < 1 || max < 1)) return null;
            if((newVal.equals("-.") || newVal.equals("-0.")) && (min < 0 || max < 0)) return null;
            String matches = dest.subSequence(dstart, dend).toString();
            double input = Double.parseDouble(newVal);
            if (isInRange(min, max, input)) {
                return null;
            }
            // Out of range, the text being replaced is returned so the old content stays; for a
            // plain insertion this is empty, so typing 7 with a range of -5 to 5 is dropped.
            return matches;
        } catch (NumberFormatException nfe) { }
        // Unparsable text, such as a second dot, rejects the edit.
        return "";
    }

    private boolean isInRange(double a, double b, double c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
