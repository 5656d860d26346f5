package com.ixvovio.ui;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Класс-фильтр для EditText ввода значений типа Int c ограничением
 * минимального и максимального значения.
 *
 */
public class InputFilterIntSignedMinMax implements InputFilter {

    private int min, max;

    public InputFilterIntSignedMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public InputFilterIntSignedMinMax(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            CharSequence val = source.subSequence(start, end);
            // The full resulting text, so the sign and the range are checked on the whole value.
            String newVal = dest.subSequence(0, dstart).toString()
                    + val
                    + dest.subSequence(dend, dest.length()).toString();
            // Запрет второго ведущего нуля
            if(source.equals("0"))
                if(((newVal.length() > 0 && newVal.charAt(0) == '0') && dstart == 1)
                        || ((newVal.length() > 1 && newVal.charAt(0) == '-' && newVal.charAt(1) == '0') && dstart == 2))
                    return "";
            // A lone minus sign would not parse, so it is kept as a starting state only when the
            // bounds allow negatives.
            if(newVal.equals("-") && (min < 0 || max < 0)) return null;
            // "-0" parses to 0 and passes when 0 is in range. Unlike the Double filters, an
            // out-of-range result returns "", so a deletion that leaves an out-of-range value
            // still goes through.
            int input = Integer.parseInt(newVal);
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) { }
        // return "" если значение не проходит фильтр, return null, когда все ОК,
        // return Строка, на которую нужно заменить вводимые данные
        return "";
    }

    private boolean isInRange(int a, int b, int c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
