package com.syverel.dpm.util;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterByteLength implements InputFilter {
    private int max;

    public InputFilterByteLength(int max) {
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // The insert is measured in place of the replaced range of the existing text. A rejection returns an
            // empty string and drops the whole insert. For example, with a max of 6, two 3-byte
            // UTF-8 characters fit and a third is refused.
            String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length()).toString();
            byte[] bytes = result.getBytes("UTF-8");
            if (bytes.length <= max) {
                return null;
            }
        }
        catch (Exception e) {
        }
        // Encoding failures also reject the input.
        return "";
    }
}
