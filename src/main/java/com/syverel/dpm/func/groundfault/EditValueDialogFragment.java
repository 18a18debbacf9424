/*
 * Shows a numeric edit dialog for one ground-fault field. The factory packs every setting into the
 * fragment's argument Bundle, and both getInputFilters and onEditTextCompleted read their settings
 * back from that Bundle. When editing completes, the typed text goes to the inherited task
 * listener as a map tagged TASK_MODE_EDIT_TEXT_COMPLETED, with the "type" argument under "URI".
 * The dialog is then dismissed.
 */
package com.syverel.dpm.func.groundfault;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;

import com.syverel.dpm.AppUtil;
import com.syverel.dpm.fragment.EditNumberDialogFragment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditValueDialogFragment extends EditNumberDialogFragment {
    private int mDebug = 3;

    /**
     * The unit is stored under the "annotation" key, not "unit". The sign of scale later picks the
     * filter set; for example, -5 means a 5-character limit plus a min/max range check.
     */
    public static EditValueDialogFragment newInstance(String title, String type, String text, String hint, String unit, int scale, String min, String max) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("type", type);
        args.putString("text", text);
        args.putString("hint", hint);
        args.putString("annotation", unit);
        args.putInt("scale", scale);
        args.putString("min", min);
        args.putString("max", max);
        return newInstance(args);
    }

    public static EditValueDialogFragment newInstance(Bundle args) {
        EditValueDialogFragment fragment = new EditValueDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // Positive scale: length limit only; negative scale: length limit plus min/max range check.
    @Override
    protected List<InputFilter> getInputFilters() {
        // A missing "scale" reads as 0, which keeps the parent's filters unchanged.
        int scale = getArguments().getInt("scale", 0);
        List<InputFilter> filters = new ArrayList<>();
        if (scale > 0) {
            filters.add(new InputFilter.LengthFilter(scale));
        } else if (scale == 0) {
            filters = super.getInputFilters();
        } else {
            filters.add(new InputFilter.LengthFilter(-scale));
            // min and max are parsed with null as the fallback value, so an absent bound is handed
            // to InputFilterMinMax as whatever getBigDecimal returns for it.
            BigDecimal min1 = AppUtil.getBigDecimal(getArguments().getString("min"), (BigDecimal)null);
            BigDecimal max1 = AppUtil.getBigDecimal(getArguments().getString("max"), (BigDecimal)null);
            // The length and the range check share the magnitude of scale; for example, -4 gives
            // LengthFilter(4) and InputFilterMinMax(min, max, 4).
            filters.add(new InputFilterMinMax(min1, max1, -scale));
        }

        return filters;
    }

    @Override
    protected void onEditTextCompleted(DialogInterface dialog) {
        String type = getArguments().getString("type");
        // With no listener, the result is discarded, but the dialog is still dismissed below.
        if (task != null) {
            String checkString = inputEditText.getText().toString();
            if (mDebug > 2) {
                Log.v("HOGE", "text=" + checkString);
            }

            Map<String, Object> param = new HashMap();
            param.put("TASK_MODE", "TASK_MODE_EDIT_TEXT_COMPLETED");
            param.put("RESULT", checkString);
            // The receiver tells which field was edited from "URI", which holds the type the
            // dialog was created with.
            param.put("URI", type);
            task.taskCompleted(param);
        }

        dialog.dismiss();
    }
}
