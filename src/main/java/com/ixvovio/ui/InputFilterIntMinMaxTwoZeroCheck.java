package com.ixvovio.ui;

import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;

/**
 * Int range filter for the two-digit fields (hours, minutes, seconds) that also refuses a third
 * digit after "00".
 */
public class InputFilterIntMinMaxTwoZeroCheck implements InputFilter {

    private int min, max;

    public InputFilterIntMinMaxTwoZeroCheck(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public InputFilterIntMinMaxTwoZeroCheck(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            CharSequence val = source.subSequence(start, end);
            String newVal = dest.subSequence(0, dstart).toString()
                    + val
                    + dest.subSequence(dend, dest.length()).toString();
            // Parsing happens before the zero checks. Any text that is not an integer, including a
            // field emptied by deletion, goes straight to the catch; for a deletion the "" result
            // lets it stand.
            int input = Integer.parseInt(newVal);
            // The checks below stop a third digit after "00", as in "000" or "005".
            Log.i("Filter",
                    "filter: newVal = " + newVal +
                            " dest = " + dest +
                            " dstart = " + dstart +
                            " dend = " + dend +
                            " source = " + source +
                            " start = " + start +
                            " end = " + end);
            if (source.equals("0")
                    && newVal.length() > 2
                    && newVal.substring(0,2).equalsIgnoreCase("00")
                    && dstart >= 0
                    && dstart <= 2) return "";
            else if(!source.equals("0")
                    && dest.length() == 2
                    && dest.toString().substring(0,2).equalsIgnoreCase("00")
                    && dstart == 2
                    ) return "";
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) { }
        return "";
    }

    /**
     * The bounds may be given in either order.
     */
    private boolean isInRange(int a, int b, int c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
