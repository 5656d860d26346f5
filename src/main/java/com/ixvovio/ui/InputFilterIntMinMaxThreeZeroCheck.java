package com.ixvovio.ui;

import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;

/**
 * Класс-фильтр для EditText ввода значений типа Int c ограничением
 * минимального и максимального значения. А также запрет ввода 3+ нулей.
 *
 */
public class InputFilterIntMinMaxThreeZeroCheck implements InputFilter {

    private int min, max;
    // The leading zeros a field may hold: three here, two in the hours/minutes/seconds fields.
    private final int zeros;
    private final String zeroRun;

    public InputFilterIntMinMaxThreeZeroCheck(int min, int max) {
        this(min, max, 3);
    }

    protected InputFilterIntMinMaxThreeZeroCheck(int min, int max, int zeros) {
        this.min = min;
        this.max = max;
        this.zeros = zeros;
        this.zeroRun = new String(new char[zeros]).replace('\0', '0');
    }

    public InputFilterIntMinMaxThreeZeroCheck(String min, String max) {
        this(Integer.parseInt(min), Integer.parseInt(max));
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
            // The checks below stop a fourth digit after "000". Typing 0 into "000" would give
            // "0000", and typing another digit at the end, as in "0005", would parse to 5 and pass
            // the range check.
            Log.i("Filter",
                    "filter: newVal = " + newVal +
                            " dest = " + dest +
                            " dstart = " + dstart +
                            " dend = " + dend +
                            " source = " + source +
                            " start = " + start +
                            " end = " + end);
            // Тройной ноль не позволительно вводить
            if (source.equals("0")
                    && newVal.length() > zeros
                    && newVal.substring(0,zeros).equalsIgnoreCase(zeroRun)
                    && dstart >= 0
                    && dstart <= zeros) return "";
            else if(!source.equals("0")
                    && dest.length() == zeros
                    && dest.toString().substring(0,zeros).equalsIgnoreCase(zeroRun)
                    && dstart == zeros
                    ) return "";
            // Any in-range value is accepted, including leading zeros up to three digits such as
            // "007".
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) { }
        // return "" если значение не проходит фильтр, return null, когда все ОК,
        // return Строка, на которую нужно заменить вводимые данные
        return "";
    }

    /**
     * The bounds may be given in either order.
     */
    private boolean isInRange(int a, int b, int c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
