package com.syverel.dpm.util;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter {
    private int min;
    private int max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // The insert is treated as appended. Empty text, a lone minus sign, non-digits and int
            // overflow all throw and are rejected. For example, with a range of 10 to 100, the
            // first digit "5" is refused, so a value can never be typed digit by digit.
            int value = Integer.parseInt(dest.toString() + source.toString());
            if (isInRange(min, max, value)) {
                return null;
            }
        }
        catch (NumberFormatException e) {
        }
        return "";
    }

    // The bounds may be given in either order.
    private boolean isInRange(int min, int max, int value) {
        // When the bounds are equal, only that exact value passes.
        if (max > min) {
            return value >= min && value <= max;
        }
        else {
            return value >= max && value <= min;
        }
    }
}
