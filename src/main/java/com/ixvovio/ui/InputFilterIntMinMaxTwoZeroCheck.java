package com.ixvovio.ui;

/**
 * Int range filter for the two-digit fields (hours, minutes, seconds) that also refuses a third
 * digit after "00".
 */
public class InputFilterIntMinMaxTwoZeroCheck extends InputFilterIntMinMaxThreeZeroCheck {

    public InputFilterIntMinMaxTwoZeroCheck(int min, int max) {
        super(min, max, 2);
    }
}
