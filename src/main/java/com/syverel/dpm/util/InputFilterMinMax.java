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
            // Deletions are always allowed. Otherwise the text as it would be after the edit is
            // checked. A lone minus sign, non-digits and int
            // overflow all throw and are rejected. A positive value below the lower bound passes,
            // as more digits may still reach it: with a range of 10 to 100, the first digit "5" is
            // kept.
            if (start == end) {
                return null;
            }
            String result = dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length()).toString();
            int value = Integer.parseInt(result);
            if (isInRange(min, max, value) || (value > 0 && value < Math.min(min, max))) {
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
