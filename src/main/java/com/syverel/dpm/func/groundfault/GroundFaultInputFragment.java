/*
 * Input screen that mirrors state held by GroundFaultActivity. onAttach binds the parent, which is
 * either a parent fragment or the activity, as both the task listener and the activity, so it must
 * run before onCreateView dereferences activity. onCreateView inflates the layout, wires click
 * handlers on the six voltage value and unit views and on the side radio group, then copies the
 * activity's fields into the views through initView. Later, the activity can call the setters with
 * a null rootView to refresh the live view. Taps change the activity's selected target, and side
 * changes go back to the activity, which recomputes through setGroundFault.
 */
package com.syverel.dpm.func.groundfault;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;

import java.util.List;

public class GroundFaultInputFragment extends Fragment {
    private int mDebug = 3;
    /**
     * Assigned in onAttach by casting the parent, so the parent must be a GroundFaultActivity.
     */
    protected GroundFaultActivity activity = null;
    protected TaskCompleteListener task = null;
    /**
     * Resolved once in onCreate; setTarget paints the selected row with this color.
     */
    protected int hightColor;
    protected int tranparentColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.hightColor = ContextCompat.getColor(this.getActivity(), R.color.data_highlight_bg_color);
        this.tranparentColor = ContextCompat.getColor(this.getActivity(), android.R.color.transparent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        if (this.mDebug > 2) {
            Log.v("HOGE", "onCreateView(" + root + ")");
        }

        View rootView = inflater.inflate(R.layout.function_groundfault_input, root, false);
        // A quantity's value view and unit view share one target key, so tapping either selects
        // the same row. The type argument tells the edit dialog which of the two to change.
        this.initClickEvent(rootView, R.id.GroundFaultPnValueTextView, "GROUND_FAULT_TARGET_VOC_PN", "value");
        this.initClickEvent(rootView, R.id.GroundFaultPnUnitTextView, "GROUND_FAULT_TARGET_VOC_PN", "unit");
        this.initClickEvent(rootView, R.id.GroundFaultPeValueTextView, "GROUND_FAULT_TARGET_V_PE", "value");
        this.initClickEvent(rootView, R.id.GroundFaultPeUnitTextView, "GROUND_FAULT_TARGET_V_PE", "unit");
        this.initClickEvent(rootView, R.id.GroundFaultNeValueTextView, "GROUND_FAULT_TARGET_V_NE", "value");
        this.initClickEvent(rootView, R.id.GroundFaultNeUnitTextView, "GROUND_FAULT_TARGET_V_NE", "unit");
        this.initView(rootView);
        RadioGroup side = rootView.findViewById(R.id.GroundFaultSideRadioGroup);
        // The listener is registered after initView, so checking the restored side in setSide does
        // not call back into the activity during creation.
        side.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb = group.findViewById(checkedId);
                // The checked button's tag becomes the activity's side, and setGroundFault then
                // recomputes using it.
                GroundFaultInputFragment.this.activity.setSide((String)rb.getTag());
                GroundFaultInputFragment.this.activity.setGroundFault();
            }
        });
        return rootView;
    }

    protected void initView(View rootView) {
        // Receives the newly inflated view explicitly, because getView() still returns null until
        // onCreateView has returned.
        String target = this.activity.getSelectedTarget();
        this.setTarget(rootView, target);
        this.setValue(rootView, "GROUND_FAULT_TARGET_VOC_PN", this.activity.vocPnValue, this.activity.vocPnValueManualFlag);
        this.setValue(rootView, "GROUND_FAULT_TARGET_V_PE", this.activity.vPeValue, this.activity.vPeValueManualFlag);
        this.setValue(rootView, "GROUND_FAULT_TARGET_V_NE", this.activity.vNeValue, this.activity.vNeValueManualFlag);
        this.setUnit(rootView, "GROUND_FAULT_TARGET_VOC_PN", this.activity.vocPnUnit, this.activity.vocPnUnitManualFlag);
        this.setUnit(rootView, "GROUND_FAULT_TARGET_V_PE", this.activity.vPeUnit, this.activity.vPeUnitManualFlag);
        this.setUnit(rootView, "GROUND_FAULT_TARGET_V_NE", this.activity.vNeUnit, this.activity.vNeUnitManualFlag);
        this.setSide(rootView, this.activity.side);
        this.setSeriesCount(rootView, this.activity.seriesCount);
        this.setVocValue(rootView, this.activity.vocValue);
        this.setElapsedYears(rootView, this.activity.elapsedYears);
        this.setResult(rootView, this.activity.getGroundFaultResult());
    }

    protected void setTarget(View rootView, String target) {
        // A null rootView falls back to getView(), which lets the activity refresh an already
        // created screen; this works only after onCreateView has run.
        if (rootView == null) {
            rootView = this.getView();
        }

        // All nine rows are cleared first, so at most one target stays highlighted, and an unknown
        // or null target leaves every row cleared.
        rootView.findViewById(R.id.GroundFaultPnValueView).setBackgroundColor(ContextCompat.getColor(this.getActivity(), android.R.color.transparent));
        rootView.findViewById(R.id.GroundFaultPnUnitView).setBackgroundColor(ContextCompat.getColor(this.getActivity(), android.R.color.transparent));
        rootView.findViewById(R.id.GroundFaultPeValueView).setBackgroundColor(ContextCompat.getColor(this.getActivity(), android.R.color.transparent));
        rootView.findViewById(R.id.GroundFaultPeUnitView).setBackgroundColor(ContextCompat.getColor(this.getActivity(), android.R.color.transparent));
        rootView.findViewById(R.id.GroundFaultNeValueView).setBackgroundColor(ContextCompat.getColor(this.getActivity(), android.R.color.transparent));
        rootView.findViewById(R.id.GroundFaultNeUnitView).setBackgroundColor(ContextCompat.getColor(this.getActivity(), android.R.color.transparent));
        rootView.findViewById(R.id.GroundFaultSeriesCountView).setBackgroundColor(ContextCompat.getColor(this.getActivity(), android.R.color.transparent));
        rootView.findViewById(R.id.GroundFaultVocView).setBackgroundColor(ContextCompat.getColor(this.getActivity(), android.R.color.transparent));
        rootView.findViewById(R.id.GroundFaultElapsedYearsView).setBackgroundColor(ContextCompat.getColor(this.getActivity(), android.R.color.transparent));
        // Each voltage target highlights its value row and its unit row together, while the other
        // three targets highlight a single row.
        if ("GROUND_FAULT_TARGET_VOC_PN".equals(target)) {
            rootView.findViewById(R.id.GroundFaultPnValueView).setBackgroundColor(this.hightColor);
            rootView.findViewById(R.id.GroundFaultPnUnitView).setBackgroundColor(this.hightColor);
        } else if ("GROUND_FAULT_TARGET_V_PE".equals(target)) {
            rootView.findViewById(R.id.GroundFaultPeValueView).setBackgroundColor(this.hightColor);
            rootView.findViewById(R.id.GroundFaultPeUnitView).setBackgroundColor(this.hightColor);
        } else if ("GROUND_FAULT_TARGET_V_NE".equals(target)) {
            rootView.findViewById(R.id.GroundFaultNeValueView).setBackgroundColor(this.hightColor);
            rootView.findViewById(R.id.GroundFaultNeUnitView).setBackgroundColor(this.hightColor);
        } else if ("TARGET_SERIES_COUNT".equals(target)) {
            rootView.findViewById(R.id.GroundFaultSeriesCountView).setBackgroundColor(this.hightColor);
        } else if ("GROUND_FAULT_TARGET_VOC".equals(target)) {
            rootView.findViewById(R.id.GroundFaultVocView).setBackgroundColor(this.hightColor);
        } else if ("GROUND_FAULT_TARGET_ELAPSED_YEARS".equals(target)) {
            rootView.findViewById(R.id.GroundFaultElapsedYearsView).setBackgroundColor(this.hightColor);
        }

    }

    protected void setValue(View rootView, String target, String value, boolean isManual) {
        if (rootView == null) {
            rootView = this.getView();
        }

        // A null target means the activity's current selection; for example, setValue(null, null,
        // "12.3", true) writes into whichever voltage row is selected.
        if (target == null) {
            target = this.activity.getSelectedTarget();
        }

        TextView tv;
        if ("GROUND_FAULT_TARGET_VOC_PN".equals(target)) {
            tv = rootView.findViewById(R.id.GroundFaultPnValueTextView);
        } else if ("GROUND_FAULT_TARGET_V_PE".equals(target)) {
            tv = rootView.findViewById(R.id.GroundFaultPeValueTextView);
        } else {
            // Targets other than the three voltages, such as the series count, return without
            // touching any view.
            if (!"GROUND_FAULT_TARGET_V_NE".equals(target)) {
                return;
            }

            tv = rootView.findViewById(R.id.GroundFaultNeValueTextView);
        }

        tv.setText(value);
        // isManual switches the underline drawable: true gives line_dashed and false gives
        // line_solid.
        if (isManual) {
            tv.setBackgroundResource(R.drawable.line_dashed);
        } else {
            tv.setBackgroundResource(R.drawable.line_solid);
        }

    }

    /**
     * Uses the same null handling and target matching as setValue, but writes to the unit text
     * views.
     */
    protected void setUnit(View rootView, String target, String unit, boolean isManual) {
        if (rootView == null) {
            rootView = this.getView();
        }

        if (target == null) {
            target = this.activity.getSelectedTarget();
        }

        TextView tv;
        if ("GROUND_FAULT_TARGET_VOC_PN".equals(target)) {
            tv = rootView.findViewById(R.id.GroundFaultPnUnitTextView);
        } else if ("GROUND_FAULT_TARGET_V_PE".equals(target)) {
            tv = rootView.findViewById(R.id.GroundFaultPeUnitTextView);
        } else {
            if (!"GROUND_FAULT_TARGET_V_NE".equals(target)) {
                return;
            }

            tv = rootView.findViewById(R.id.GroundFaultNeUnitTextView);
        }

        tv.setText(unit);
        if (isManual) {
            tv.setBackgroundResource(R.drawable.line_dashed);
        } else {
            tv.setBackgroundResource(R.drawable.line_solid);
        }

    }

    protected void setSide(View rootView, String side) {
        if (rootView == null) {
            rootView = this.getView();
        }

        // A side other than "P" or "N" leaves the group unchanged. Once the view exists, checking
        // a button that was not already checked fires the radio listener, which calls setSide and
        // setGroundFault on the activity.
        if ("P".equals(side)) {
            ((RadioButton)rootView.findViewById(R.id.GroundFaultSidePRadioButton)).setChecked(true);
        } else if ("N".equals(side)) {
            ((RadioButton)rootView.findViewById(R.id.GroundFaultSideNRadioButton)).setChecked(true);
        }

    }

    protected void setSeriesCount(View rootView, String seriesCount) {
        if (rootView == null) {
            rootView = this.getView();
        }

        ((TextView)rootView.findViewById(R.id.GroundFaultSeriesCountTextView)).setText(seriesCount);
    }

    protected void setVocValue(View rootView, String vocValue) {
        if (rootView == null) {
            rootView = this.getView();
        }

        ((TextView)rootView.findViewById(R.id.GroundFaultVocTextView)).setText(vocValue);
    }

    protected void setElapsedYears(View rootView, String elapsedYears) {
        if (rootView == null) {
            rootView = this.getView();
        }

        // The value "na" is displayed as "?".
        if ("na".equals(elapsedYears)) {
            elapsedYears = "?";
        }

        ((TextView)rootView.findViewById(R.id.GroundFaultElapsedYearsTextView)).setText(elapsedYears);
    }

    protected void setResult(View rootView, String result) {
        if (rootView == null) {
            rootView = this.getView();
        }

        TextView messageView = rootView.findViewById(R.id.GroundFaultResultMessageTextView);
        // Only GROUND_FAULT_RESULT_NO writes a message; any other value, including null, leaves
        // the current text in place.
        if (!"GROUND_FAULT_RESULT_YES".equals(result) && "GROUND_FAULT_RESULT_NO".equals(result)) {
            messageView.setText(R.string.function_groundfault_result_no);
        }

    }

    protected void setSeriesCountResult(View rootView, int seriesCountResult, String seriesCount, String side) {
        if (rootView == null) {
            rootView = this.getView();
        }

        TextView messageView = rootView.findViewById(R.id.GroundFaultResultMessageTextView);
        // A null or none seriesCount selects the percent message with a literal "%" argument.
        // Otherwise the count message is used.
        if (FenvaDorUtil.isNullOrNone(seriesCount)) {
            // A result of -1 displays "?"; for example, side "P" with result 12 formats the
            // arguments {"P", "12", "%"}.
            if (seriesCountResult == -1) {
                messageView.setText(this.getString(R.string.function_groundfault_series_count_result_by_percent, new Object[]{side, "?", "%"}));
            } else {
                messageView.setText(this.getString(R.string.function_groundfault_series_count_result_by_percent, new Object[]{side, String.valueOf(seriesCountResult), "%"}));
            }
        } else if (seriesCountResult == -1) {
            messageView.setText(this.getString(R.string.function_groundfault_series_count_result_by_count, new Object[]{side, "?"}));
        } else {
            messageView.setText(this.getString(R.string.function_groundfault_series_count_result_by_count, new Object[]{side, String.valueOf(seriesCountResult)}));
        }

    }

    protected void setVocInputResult(View rootView, int vocInputResult, String vocValue, String side) {
        if (rootView == null) {
            rootView = this.getView();
        }

        TextView messageView = rootView.findViewById(R.id.GroundFaultResultMessageTextView);
        // With no vocValue, this uses the same percent message as setSeriesCountResult.
        if (FenvaDorUtil.isNullOrNone(vocValue)) {
            if (vocInputResult == -1) {
                messageView.setText(this.getString(R.string.function_groundfault_series_count_result_by_percent, new Object[]{side, "?", "%"}));
            } else {
                messageView.setText(this.getString(R.string.function_groundfault_series_count_result_by_percent, new Object[]{side, String.valueOf(vocInputResult), "%"}));
            }
        } else if (vocInputResult == -1) {
            messageView.setText(this.getString(R.string.function_groundfault_voc_input_result, new Object[]{side, "?"}));
        } else {
            // Shows a range of one either side of the result, floored at zero; for example, 5
            // gives "4~6", and 0 gives -1, which is clamped to "0~1".
            int vocFrom = vocInputResult - 1;
            int vocTo = vocInputResult + 1;
            if (vocFrom < 0) {
                vocFrom = 0;
            }

            messageView.setText(this.getString(R.string.function_groundfault_voc_input_result, new Object[]{side, vocFrom + "~" + vocTo}));
        }

    }

    // A click on the already selected target opens the edit dialog; otherwise it only selects the target.
    protected void initClickEvent(View rootView, int id, final String target, final String type) {
        rootView.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is read before setTarget replaces it, so the comparison below sees
                // the previous target.
                String current = GroundFaultInputFragment.this.activity.getSelectedTarget();
                GroundFaultInputFragment.this.activity.setTarget(target);
                if (target.equals(current)) {
                    List<KeyValueEntry> dataList = null;
                    TextView tv = (TextView)v;
                    // The "unit" type supplies the activity's unit list as choices; "value" leaves
                    // the list null.
                    if ("unit".equals(type)) {
                        dataList = GroundFaultInputFragment.this.activity.unitList;
                    } else if ("elapsed_years".equals(type)) {
                        dataList = GroundFaultInputFragment.this.activity.elapsedYearsList;
                    }

                    GroundFaultInputFragment.this.activity.showEditValueDialogFragment(type, tv.getText().toString(), dataList, false);
                }

            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A parent fragment is accepted without the listener check, while an activity host must
        // implement TaskCompleteListener. Either way, the host must also be a GroundFaultActivity,
        // or the casts below throw a ClassCastException.
        Object parent = this.getParentFragment();
        if (parent == null) {
            parent = this.getActivity();
            if (!(parent instanceof TaskCompleteListener)) {
                // Attaching directly to an activity that is not a TaskCompleteListener fails at
                // this point rather than later on the first callback.
                throw new IllegalStateException();
            }
        }

        this.task = (TaskCompleteListener)parent;
        this.activity = (GroundFaultActivity)parent;
    }
}
