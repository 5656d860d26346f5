package com.ixvovio.ui;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Int range filter for an EditText: the edit stands only while the whole text is an integer
 * between min and max (in either order).
 */
public class InputFilterIntMinMax implements InputFilter {

    private int min, max;

    public InputFilterIntMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            String newVal = dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length()).toString();
            int input = Integer.parseInt(newVal);
            if (max > min ? input >= min && input <= max : input >= max && input <= min)
                return null;
        } catch (NumberFormatException nfe) { }
        return "";
    }
}
