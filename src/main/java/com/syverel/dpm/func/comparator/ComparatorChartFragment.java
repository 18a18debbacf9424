/*
 * Shows comparator readings as a bar chart, with a caption panel for one selected bar and the
 * pass/warning/fail result views bound into parent fields. The hosting activity holds the state
 * that must outlive the view: the bar data, the selected index, the highlight, the remeasurement
 * flag and the chart's viewport. onCreateView rebuilds the chart from that state and writes the
 * new viewport and selection back. notifyDataSetChanged redraws after the data changes. Taps reach
 * onValueSelected and onNothingSelected, which update the caption and store the selection in the
 * activity; all of these use views bound in onCreateView, so that must run first.
 */
package com.syverel.dpm.func.comparator;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;

import java.util.List;

public class ComparatorChartFragment extends ComparatorDataFragment implements OnChartValueSelectedListener {
    /**
     * Log level: values above 1 log view creation and values above 2 log bar selections, so 3
     * enables both.
     */
    private int debug = 3;
    protected BarChart dataBarChart = null;
    protected View comparatorChartValueLinearLayout = null;
    protected TextView comparatorChartValueTextView = null;

    /**
     * Caption texts are loaded once in onCreate, before any view exists. noValueText replaces an
     * empty bar value, and remeasurementText replaces the value while a remeasurement is shown.
     */
    protected String noValueText;
    protected String noMeasureText;
    protected String remeasurementText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources resources = getResources();
        noValueText = resources.getString(R.string.no_value_hint);
        noMeasureText = resources.getString(R.string.no_measurement);
        remeasurementText = resources.getString(R.string.function_comparator_while_remeasurement);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if(debug > 1) {
            Log.v("HOGE", "onCreateView(" + container + ")");
        }
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.function_comparator_chart, container, false);
        // These result fields belong to the parent fragment; they are bound to this layout before
        // updateResult is called.
        comparatorResultLinearLayout = rootView.findViewById(R.id.ComparatorResultLinearLayout);
        comparatorResultPassTextView = rootView.findViewById(R.id.ComparatorResultPassTextView);
        comparatorResultWarningLinearLayout = rootView.findViewById(R.id.ComparatorResultWarningLinearLayout);
        comparatorResultWarningTextView = rootView.findViewById(R.id.ComparatorResultWarningTextView);
        comparatorResultFailTextView = rootView.findViewById(R.id.ComparatorResultFailTextView);
        updateResult();
        dataBarChart = rootView.findViewById(R.id.DataBarChart);
        dataBarChart.setDescription(null);
        // The activity builds the bar data and receives both the chart and the root view.
        BarData barData = activity.getBarData(dataBarChart, rootView);
        dataBarChart.setData(barData);
        dataBarChart.setOnChartValueSelectedListener(this);
        AppUtil.initChartGestureListener(dataBarChart, "", task);
        XAxis xAxis = dataBarChart.getXAxis();
        xAxis.setGranularityEnabled(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        YAxis yAxisRight = dataBarChart.getAxisRight();
        yAxisRight.setEnabled(false);
        YAxis yAxisLeft = dataBarChart.getAxisLeft();
        yAxisLeft.setValueFormatter(AppUtil.getChartYAxisValueFormat());
        ViewPortHandler viewPortHandler = dataBarChart.getViewPortHandler();
        ViewPortHandler currentViewPortHandler = activity.getViewPortHandler();
        // Copies the content rectangle and touch matrix of the viewport the activity kept from the
        // previous chart, so zoom and pan carry over when this view is rebuilt. On first creation
        // there is none and the chart keeps its defaults.
        if (currentViewPortHandler != null) {
            viewPortHandler.getContentRect().set(currentViewPortHandler.getContentRect());
            viewPortHandler.refresh(currentViewPortHandler.getMatrixTouch(), dataBarChart, true);
        }
        // The stored handler is the one the next onCreateView copies from.
        activity.setViewPortHandler(viewPortHandler);
        Highlight currentHighlight = activity.getHighlight();
        if (currentHighlight != null) {
            dataBarChart.highlightValues(new Highlight[]{currentHighlight});
        }
        comparatorChartValueLinearLayout = rootView.findViewById(R.id.ComparatorChartValueLinearLayout);
        comparatorChartValueTextView = rootView.findViewById(R.id.ComparatorChartValueTextView);
        comparatorChartValueTextView.setText("");
        // An index of -1 means no bar is selected; INVISIBLE hides the caption panel but keeps its
        // space in the layout.
        int valueIndex = activity.getValueIndex();
        if (valueIndex == -1) {
            comparatorChartValueLinearLayout.setVisibility(View.INVISIBLE);
        } else {
            comparatorChartValueLinearLayout.setVisibility(View.VISIBLE);
            // Both branches redraw the caption and store the highlight returned by setChartValue,
            // which is null if the activity has no entry at that index. In remeasurement the
            // caption uses the red style, and the entry is also tagged with "remeasurement" in its
            // option map.
            if(activity.remeasurement){
                currentHighlight = setChartValue(valueIndex, true, activity.remeasurement);
                activity.setValueIndex(currentHighlight, valueIndex);
                activity.remeasurement = true;
                activity.getKeyValueEntry(valueIndex).optionMap.put("remeasurement", "remeasurement");
            }else{
                currentHighlight = setChartValue(valueIndex, true, activity.remeasurement);
                activity.setValueIndex(currentHighlight, valueIndex);
            }
        }
        Legend legend = dataBarChart.getLegend();
        legend.setEnabled(false);
        return rootView;
    }

    public BarChart getBarChart() {
        return dataBarChart;
    }

    /**
     * Rebuilds the chart from the activity's current data and redraws the caption for the stored
     * index. Here the caption numbers bars from valueIndex + 1, whereas setChartValue uses the
     * entry's key.
     */
    public void notifyDataSetChanged(List<KeyValueEntry> entryList, boolean plus, boolean remeasurement) {
        View rootView = this.getView();
        BarData barData = activity.getBarData(dataBarChart, rootView);
        // clear drops the previous data and its highlights before the new data is set.
        dataBarChart.clear();
        dataBarChart.setData(barData);
        updateResult();
        Highlight currentHighlight = null;
        int valueIndex = activity.getValueIndex();

        if (valueIndex == -1) {
            comparatorChartValueLinearLayout.setVisibility(View.INVISIBLE);
        } else {
            comparatorChartValueLinearLayout.setVisibility(View.VISIBLE);
            // Highlight(x, y, dataSetIndex) targets x = valueIndex in data set 0, the same form
            // setChartValue builds.
            currentHighlight = new Highlight(valueIndex, 0, 0);
            Entry entry = barData.getEntryForHighlight(currentHighlight);
            StringBuilder nameValueBuilder = new StringBuilder();
            nameValueBuilder.append("No.");
            // One-based label: index 0 shows "No.1 ".
            nameValueBuilder.append((valueIndex + 1));
            nameValueBuilder.append(" ");
            if(remeasurement){
                comparatorChartValueLinearLayout.setBackground(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.simple_red_frame, null));
                comparatorChartValueTextView.setTextColor(ContextCompat.getColor(getActivity(),R.color.bg_color_1));
                nameValueBuilder.append(remeasurementText);
            }else{
                comparatorChartValueLinearLayout.setBackground(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.simple_blue_frame, null));
                comparatorChartValueTextView.setTextColor(ContextCompat.getColor(getActivity(),R.color.data_text_color));
                // String.valueOf turns a null data object into "null", which is why that string is
                // treated like an empty value below.
                String text = String.valueOf(entry.getData());
                if (FenvaDorUtil.isNullOrNone(text) || "null".equals(text)) {
                    nameValueBuilder.append(noValueText);
                } else {
                    nameValueBuilder.append(text);
                }
            }
            comparatorChartValueTextView.setText(nameValueBuilder.toString());
            dataBarChart.highlightValues(new Highlight[] { currentHighlight });
        }
        // notifyDataSetChanged recalculates the chart for the new data, and invalidate redraws it.
        dataBarChart.notifyDataSetChanged();
        dataBarChart.invalidate();
    }

    @Override
    protected String getFragmentType(String type) {
        // Type key combines "chart#" with the type, e.g. type "X" gives "chart#X".
        return "chart#" + type;
    }

    /**
     * Fills the caption for bar pos and returns its highlight. If the activity has no entry at
     * pos, it returns null and the caption ends up empty. The label is "No." plus the entry's key,
     * then remeasurementText in a red frame or the bar's value in a blue frame. Pass highlight
     * false when the chart has already highlighted the bar itself, as onValueSelected does.
     */
    public Highlight setChartValue(int pos, boolean highlight, boolean remeasurement) {
        KeyValueEntry entry = activity.getKeyValueEntry(pos);
        StringBuilder nameValueBuilder = new StringBuilder();
        Highlight currentHighlight = null;
        if (entry != null) {
            currentHighlight = new Highlight(pos, 0, 0);
            Entry en = dataBarChart.getData().getEntryForHighlight(currentHighlight);
            nameValueBuilder.append("No.");
            nameValueBuilder.append(entry.key);
            nameValueBuilder.append(" ");
            if(remeasurement){
                comparatorChartValueLinearLayout.setBackground(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.simple_red_frame, null));
                comparatorChartValueTextView.setTextColor(ContextCompat.getColor(getActivity(),R.color.bg_color_1));
                nameValueBuilder.append(remeasurementText);
            }else{
                comparatorChartValueLinearLayout.setBackground(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.simple_blue_frame, null));
                comparatorChartValueTextView.setTextColor(ContextCompat.getColor(getActivity(),R.color.data_text_color));
                // The activity may hold an entry at pos while the chart data has no bar there; the
                // caption then shows noValueText.
                if(en == null){
                    nameValueBuilder.append(noValueText);
                }else{
                    String text = String.valueOf(en.getData());
                    if (FenvaDorUtil.isNullOrNone(text) || "null".equals(text)) {
                        nameValueBuilder.append(noValueText);
                    }else {
                        nameValueBuilder.append(text);
                    }
                }
            }
            if (highlight) {
                dataBarChart.highlightValues(new Highlight[] { currentHighlight });
            }
        }
        // Set outside the null check, so a missing entry clears any previous caption.
        comparatorChartValueTextView.setText(nameValueBuilder.toString());
        return currentHighlight;
    }

    /**
     * A tapped bar's X is rounded to its index, e.g. 2.0 gives 2. The caption is always drawn in
     * the normal style here, and the chart has already highlighted the bar.
     */
    public void onValueSelected(Entry entry, Highlight highlight) {
        int pos = Math.round(entry.getX());
        if (debug > 2)
            Log.v("HOGE", "onValueSelected(" + entry + ", " + highlight + ") : " + pos);
        setChartValue(pos, false, false);
        activity.setValueIndex(highlight, pos);
    }

    /**
     * Stores -1, the no-selection index; the panel itself stays visible until the next
     * onCreateView or notifyDataSetChanged hides it.
     */
    public void onNothingSelected() {
        comparatorChartValueTextView.setText("");
        activity.setValueIndex(null, -1);
    }

}
