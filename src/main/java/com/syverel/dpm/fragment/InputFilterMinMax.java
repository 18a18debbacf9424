package com.syverel.dpm.fragment;

import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;

import com.syverel.dpm.AppUtil;

import java.math.BigDecimal;

/**
 * Accepts an edit only if the resulting text parses and lies within min..max; a null bound means
 * no limit on that side. A non-negative entry below min is kept, as more digits may still reach
 * it. Returning null keeps the edit, and "" drops it.
 */
class InputFilterMinMax implements InputFilter {
    private BigDecimal min,max;
    private int scale = 0;

    public InputFilterMinMax(BigDecimal min, BigDecimal max, int scale) {
        this.min = min;
        this.max = max;
        this.scale = scale;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try
        {
            // Builds the text as it would be after the edit: the range dstart..dend is removed,
            // then source is inserted at dstart.
            String src = dest.toString().substring(0,dstart) + dest.toString().substring(dend,dest.toString().length());
            src = src.substring(0,dstart) + source.toString() + src.substring(dstart,src.length());
            BigDecimal input = AppUtil.getBigDecimal(src, (BigDecimal) null);
            if( input == null ) return "";
            if( min != null && input.signum() < 0 && input.compareTo(min) < 0) return "";
            if( max != null && input.compareTo(max) > 0) return "";

            // scale limits the digits after the point. With scale 2, "1.23" passes and "1.234" is
            // refused; scale 0 or less refuses any point.
            if( scale > 0 ) {
                int pos = src.indexOf(".");
                if( pos >= 0 && src.length() - (pos + 1) > scale ) {
                    return "";
                }
            } else {
                if( src.contains(".") ) {
                    return "";
                }
            }

            Log.v("HOGE", "filter[" + src + "]");

            return null;
        }
        catch (NumberFormatException nfe) { }
        // Unparseable text is refused as well.
        return "";
    }
}
