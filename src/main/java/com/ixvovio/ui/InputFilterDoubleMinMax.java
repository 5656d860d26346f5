package com.ixvovio.ui;

import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;

/**
 * Класс-фильтр для EditText ввода значений типа Double c ограничением
 * минимального и максимального значения.
 *
 */
public class InputFilterDoubleMinMax implements InputFilter {

    private double min, max;

    public InputFilterDoubleMinMax(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public InputFilterDoubleMinMax(String min, String max) {
        this.min = Double.parseDouble(min);
        this.max = Double.parseDouble(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            CharSequence val = source.subSequence(start, end);
            // Builds the text as it would be after the edit, so the range check sees the whole
            // value and not just the typed characters.
            String newVal = dest.subSequence(0, dstart).toString()
                    + val
                    + dest.subSequence(dend, dest.length()).toString();
            // A comma is accepted as the decimal separator only for parsing; the field keeps the
            // comma as typed.
            newVal = newVal.replace(",", ".");
            Log.i("Filter", "old = " + source + " new = "+ newVal + " dest = " + dest);
            // Rejects a second zero typed right after a leading zero, as in "00".
            if(newVal.length() > 0 && source.equals("0") && newVal.charAt(0) == '0' && dstart == 1) return "";
            // ".", "0" and "0." pass without a range check when a value below 1 is possible. "." would
            // not parse, and for a range of 0.5 to 2 "0" is needed as a starting state.
            if((newVal.equals(".") || newVal.equals("0") || newVal.equals("0.")) && (min < 1 || max < 1)) return null;
            String matches = dest.subSequence(dstart, dend).toString();
            double input = Double.parseDouble(newVal);
            if (isInRange(min, max, input)) {
                return null;
            }
            // Out of range: returning the replaced text leaves the field unchanged, which also
            // undoes a deletion.
            return matches;
        } catch (NumberFormatException nfe) { }
        return "";
    }

    private boolean isInRange(double a, double b, double c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
