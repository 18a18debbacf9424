/*
 * Shows one battery parameter as a bar chart, with a title, a cell label and a value label for the
 * tapped bar. The host activity holds the shared state: it builds the BarData, keeps the viewport,
 * the highlight and the selected index, and stores the chosen parameter. onCreateView restores
 * that state and registers this chart's viewport for the next instance. onValueSelected and
 * onNothingSelected write the selection back to the activity, and notifyDataSetChanged and
 * notifySearchSetChanged rebuild the chart, keeping or resetting that selection.
 */
package com.syverel.dpm.func.battery;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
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

public class BatteryChartFragment extends BatteryDataFragment implements OnChartValueSelectedListener {
    /** ログ用. */
    private int debug = 3;

    /** データ用BarChart. */
    protected BarChart dataBarChart = null;

    /** グラフのView. */
    protected View batteryChartLinearLayout = null;

    /** タイトルのTextView. */
    protected TextView batteryChartTitleTextView = null;
    /** セルのTextView. */
    protected TextView batteryChartCellTextView = null;
    /** 値のTextView. */
    protected TextView batteryChartValueTextView = null;

    /** ない値. */
    protected String noValueText;
    /** 未実施. */
    protected String noMeasureText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both texts are loaded here, before onCreateView or any selection callback can display
        // them.
        noValueText = getResources().getString(R.string.no_value_hint);
        noMeasureText = getResources().getString(R.string.no_measurement);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("HOGE", "onCreateView(" + container + ")");

        View view = inflater.inflate(R.layout.function_battery_chart, container, false);
        // Must run before getBarData and the legend below, because initAdapter is what assigns
        // parameterEntry.
        initAdapter(view);

        //  結果PASS/WARNING/FAIL
        batteryResultLinearLayout = view.findViewById(R.id.BatteryResultLinearLayout);
        batteryResultPassTextView = (TextView)view.findViewById(R.id.BatteryResultPassTextView);
        batteryResultWarningTextView = (TextView)view.findViewById(R.id.BatteryResultWarningTextView);
        batteryResultFailTextView = (TextView)view.findViewById(R.id.BatteryResultFailTextView);
        updateResult();

        //  データグラフ表示
        dataBarChart = (BarChart)view.findViewById(R.id.DataBarChart);

        //  説明ラベルを表示しない
        dataBarChart.setDescription(null);

        //  グラフ表示用データを保持
        BarData barData = activity.getBarData(dataBarChart, parameterEntry);
        dataBarChart.setData(barData);
        //  タップしたときのイベントを処理
        dataBarChart.setOnChartValueSelectedListener(this);

        //  ジェスチャーイベントを処理
        AppUtil.initChartGestureListener(dataBarChart, "");

        { //  凡例
            //  凡例のフォームを表示しない
            LegendEntry[] legendEntries = new LegendEntry[1];
            // A single custom legend entry with a transparent form shows only the parameter's
            // option text, as a caption without a color box.
            legendEntries[0] = new LegendEntry();
            legendEntries[0].formColor = Color.TRANSPARENT;
            legendEntries[0].label = parameterEntry.optionText;
            Legend legend = dataBarChart.getLegend();
            legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
            legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
            legend.setCustom(legendEntries);
        }

        //  X軸ラベルの設定
        XAxis xAxis = dataBarChart.getXAxis();
        // Granularity stays on with the default step of 1, so zooming in does not repeat an x
        // label between bars.
        xAxis.setGranularityEnabled(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        //  Y軸ラベルの設定
        //  右軸のラベルを無効にする
        dataBarChart.getAxisRight().setEnabled(false);
        //  左軸のラベルの最小値を「0」に設定する
        YAxis yAxis = dataBarChart.getAxisLeft();
        yAxis.setValueFormatter(AppUtil.getChartYAxisValueFormat());
        // Fixing the minimum at 0 keeps every bar rising from the same baseline, whatever the
        // data's smallest value.
        yAxis.setAxisMinimum(0f);

        // ViewPortHandler
        ViewPortHandler taarget = dataBarChart.getViewPortHandler();
        //  他のViewのViewPortHandlerを取得
        ViewPortHandler source = activity.getViewPortHandler();
        // Copies the content rect and touch matrix of the last registered handler, so zoom and pan
        // carry over into a newly created chart; null means no earlier chart.
        if (source != null) {
            taarget.getContentRect().set(source.getContentRect());
            taarget.refresh(source.getMatrixTouch(), dataBarChart, true);
        }
        // Registers this chart's handler so the next chart created can copy its viewport in turn.
        activity.setViewPortHandler(taarget);

        //  前の状態を復帰する
        Highlight highlight = activity.getHighlight();
        if (highlight != null) {
            dataBarChart.highlightValues(new Highlight[]{highlight});
        }

        //  タイトル
        batteryChartTitleTextView = (TextView)view.findViewById(R.id.BatteryChartTitleTextView);
        batteryChartTitleTextView.setText(parameterEntry.value);
        batteryChartCellTextView = (TextView)view.findViewById(R.id.BatteryChartCellTextView);
        batteryChartValueTextView = (TextView)view.findViewById(R.id.BatteryChartValueTextView);

        //  タップ位置
        int index = activity.getValueIndex();
        // -1 means nothing is selected. The Highlight uses x = index on data set 0, and the cell
        // label is 1-based: index 4 shows "5". Applied last, this highlight replaces the one
        // restored above.
        if (index != -1) {
            Highlight selectedHighlight = new Highlight(index, 0, 0);
            Entry selectedEntry = barData.getEntryForHighlight(selectedHighlight);
            batteryChartCellTextView.setText(String.valueOf(index + 1));
            batteryChartValueTextView.setText(String.valueOf(selectedEntry.getData()));
            dataBarChart.highlightValues(new Highlight[]{selectedHighlight});
        }

        return view;
    }

    @Override
    protected void initAdapter(View view) {
        // The list built by super loses its first item, so afterwards index 0 holds the former
        // second item.
        super.initAdapter(view);
        //  先頭の項目を削除
        searchParameterList.remove(0);

        //  検索条件項目を設定する
        parameterEntry = activity.getChartParameterEntry();
        // With no parameter stored in the activity, the first remaining list item becomes the
        // default.
        if (parameterEntry == null) {
            parameterEntry = searchParameterList.get(0);
        }
        //  パラメータリストの選択状態を更新する
        int searchParameterListSize = searchParameterList.size();
        // Every entry equal to parameterEntry is marked selected and all others are cleared, so
        // the list mirrors the charted parameter.
        for (int i = 0; i < searchParameterListSize; ++i) {
            KeyValueEntry keyValueEntry = searchParameterList.get(i);
            keyValueEntry.isSelected = keyValueEntry.equals(parameterEntry);
        }
        searchParameterValueTextView.setText(parameterEntry.value);
    }

    /**
     * データが変化したときに呼び出される。<br>
     *
     * @param list リスト
     * @param showAll すべての項目を表示するか
     * @param moveView Viewを移動するか
     * @param pageIndex ページのインデックス
     */
    public void notifyDataSetChanged(List<KeyValueEntry> list, boolean showAll, boolean moveView, int pageIndex) {
        //  グラフ表示用データを更新する。
        BarData barData = activity.getBarData(dataBarChart, parameterEntry);
        // Clearing first drops the old data and highlights before the rebuilt data is set.
        dataBarChart.clear();
        dataBarChart.setData(barData);

        // 測定結果を更新する
        updateResult();

        //  前の状態を復帰する
        int index = activity.getValueIndex();
        // The saved index is reapplied to the new data, so a selection survives a data refresh.
        if (index != -1) {
            Highlight selectedHighlight = new Highlight(index, 0, 0);
            Entry selectedEntry = barData.getEntryForHighlight(selectedHighlight);
            batteryChartCellTextView.setText(String.valueOf(index + 1));
            batteryChartValueTextView.setText(String.valueOf(selectedEntry.getData()));
            dataBarChart.highlightValues(new Highlight[]{selectedHighlight});
        }

        //  表示を更新する。
        dataBarChart.notifyDataSetChanged();
        // Redraws after notifyDataSetChanged has recomputed the chart's ranges from the new data.
        dataBarChart.invalidate();

        //  前の位置（0以上）へ移動する。
        if (moveView) {
            // pageIndex is treated as 1-based and clamped at 0: 3 moves the left edge to x = 2,
            // and both 1 and 0 move it to x = 0.
            pageIndex = pageIndex - 1;
            pageIndex = (pageIndex >= 0 ? pageIndex : 0);
            dataBarChart.moveViewToX(pageIndex);
        }
    }

    /**
     * 検索条件が変化したときに呼び出される。
     *
     * @param keyValueEntry 選択された項目
     * @param searchText 検索用テキスト
     */
    @Override
    protected void notifySearchSetChanged(KeyValueEntry keyValueEntry, String searchText) {
        super.notifySearchSetChanged(keyValueEntry, searchText);

        // Stored even when the view does not exist yet; the chart itself is rebuilt only once
        // onCreateView has assigned dataBarChart.
        parameterEntry = keyValueEntry;
        //  検索条件項目を設定する
        if (dataBarChart != null) {
            // The saved index refers to the previous parameter's bars, so the activity's selection
            // is reset and both labels are blanked.
            activity.setValueIndex(null, -1);

            batteryChartTitleTextView.setText(parameterEntry.value);
            batteryChartCellTextView.setText("");
            batteryChartValueTextView.setText("");
            dataBarChart.clear();
            dataBarChart.setData(activity.getBarData(dataBarChart, parameterEntry));

            //  凡例
            //  凡例のフォームを表示しない
            LegendEntry[] legendEntries = new LegendEntry[1];
            legendEntries[0] = new LegendEntry();
            legendEntries[0].formColor = Color.TRANSPARENT;
            legendEntries[0].label = parameterEntry.optionText;
            Legend legend = dataBarChart.getLegend();
            legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
            legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
            legend.setCustom(legendEntries);

            dataBarChart.invalidate();
        }
    }

    @Override
    protected String getFragmentType(String fragmentType) {
        // Prefixes the given type, so "x" becomes "chart#x".
        return "chart#" + fragmentType;
    }

    /**
     * {@link com.github.mikephil.charting.data.Entry}が選択されたときに呼び出される。<br>
     *
     * @param e 選択されたエントリー
     * @param h 選択されたエントリーのHighlight
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // The bar's x value is rounded to an index: 2.6 becomes 3. That index is used for the
        // activity lookup and is stored at the end.
        int xValue = Math.round(e.getX());
        if (debug > 2)
            Log.v("HOGE", "onValueSelected(" + e + ", " + h + ") : " + xValue);
        KeyValueEntry keyValueEntry = activity.getKeyValueEntry(xValue);
        // With no matching entry, the cell label is blank. A null data object becomes the string
        // "null" through String.valueOf and is then shown as noValueText.
        if (keyValueEntry == null) {
            batteryChartCellTextView.setText("");
            if (e == null) {
                batteryChartValueTextView.setText("");
            } else {
                String value = String.valueOf(e.getData());
                if ((FenvaDorUtil.isNullOrNone(value)) || ("null".equals(value))) {
                    batteryChartValueTextView.setText(noValueText);
                } else {
                    batteryChartValueTextView.setText(value);
                }
            }
        } else {
            batteryChartCellTextView.setText(keyValueEntry.key);
            // The "exist" flag in optionMap decides whether the measured value or noMeasureText is
            // shown.
            boolean exist = (Boolean)keyValueEntry.optionMap.get("exist");
            if (exist) {
                String value = String.valueOf(e.getData());
                if ((FenvaDorUtil.isNullOrNone(value)) || ("null".equals(value))) {
                    batteryChartValueTextView.setText(noValueText);
                } else {
                    batteryChartValueTextView.setText(value);
                }
            } else {
                //  未実施の場合は「未実施」を表示する
                batteryChartValueTextView.setText(noMeasureText);
            }
        }

        // Stores the highlight and index, so notifyDataSetChanged and a recreated fragment can
        // restore this selection.
        activity.setValueIndex(h, xValue);

    }

    @Override
    public void onNothingSelected() {
        batteryChartCellTextView.setText("");
        batteryChartValueTextView.setText("");
        // -1 matches the "nothing selected" check used in onCreateView and notifyDataSetChanged.
        activity.setValueIndex(null, -1);
    }
}
