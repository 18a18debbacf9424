/*
 * Shows one recorded event entry in detail. onCreate reads the measurement, entry and referrer
 * extras and parses the entry's option text into its option map. From that map it takes the start
 * and stop time window and builds two row lists: all events, and those flagged worst. initView
 * then draws the line chart, a range bar that narrows the chart's window, and a two-tab pager; the
 * fragments on the pages are looked up by the tags "f0" and "f1". Chart taps go through
 * onEntrySelected to setEventSelected, which marks one row and updates the marker view, both
 * adapters and both fragments. Title and device-name edits arrive in taskCompleted and are handed
 * back through the result intent.
 */
package com.syverel.dpm.func.event;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.appyvet.rangebar.RangeBar;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.fragment.EditTextDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EventDataDetailActivity extends AppCompatActivity implements TaskCompleteListener {

    /**
     * Logging level: most log blocks run when this is above 2, and the per-row comparison log in
     * onEntrySelected only when it is above 3.
     */
    private int debug = 3;

    /**
     * Kept from onCreateOptionsMenu so onOptionsItemSelected can flip the checked state of the two
     * view-mode items.
     */
    private Menu mMenu = null;

    /**
     * Current mode, forwarded to both fragments by setViewMode; starts as the advanced mode.
     */
    private String viewMode = "EVENT_VIEW_MODE_ADVANCE";

    /**
     * Required extra; the value "edit" is the only one that makes the device name tappable for
     * editing.
     */
    protected String referrer = null;

    /**
     * Supplies the "date" and "title" shown in the header.
     */
    protected MeasurementData measurementData = null;
    /**
     * Its optionMap holds the parsed option text and, once initView runs, the chart under the key
     * "$LineChart".
     */
    protected KeyValueEntry dataEntry = null;

    /**
     * Subset of eventList holding the same KeyValueEntry objects, so an isSelected flag set on an
     * eventList entry shows in both lists.
     */
    private List<KeyValueEntry> eventWorstList = null;
    private EventDataEventListAdapter eventWorstAdapter = null;

    private List<KeyValueEntry> eventList = null;
    private EventDataEventListAdapter eventListAdapter = null;

    private int chartColor;

    /**
     * Fixed origin of the range bar, in epoch seconds; set once in initView and not moved by range
     * changes.
     */
    protected long rangeStartTime = 0;
    /**
     * Current chart window in epoch seconds; starting at Long.MAX_VALUE and 0 makes the first
     * min/max comparison in onCreate always take the parsed times.
     */
    protected long dataStartTime = Long.MAX_VALUE;
    protected long dataStopTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.function_event_data_detail);

        Intent intent = getIntent();
        if (intent != null) {
            measurementData = intent.getParcelableExtra("EXTRA_MEASUREMENT");
            dataEntry = intent.getParcelableExtra("EXTRA_ENTRY");
            referrer = intent.getStringExtra("EXTRA_REFERRER");
        }
        if (debug > 2) {
            Log.v("HOGE", "dataEntry=" + dataEntry);
        }
        // All three extras are required; without any of them the activity cancels before touching
        // the layout.
        if (measurementData == null || dataEntry == null || referrer == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        try {
            // Unparseable option text also cancels, because every later step reads this map.
            dataEntry.optionMap.putAll(AppUtil.text2json2map(dataEntry.optionText));
        } catch (Exception e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // A missing "events" key gives an empty list, so the activity still opens with no rows.
        List<Map<String, String>> events = (List) dataEntry.optionMap.get("events");
        if (events == null) {
            events = new ArrayList<Map<String, String>>();
        }
        Map<String, Object> startMap = (Map) dataEntry.optionMap.get("start");
        Map<String, Object> stopMap = (Map) dataEntry.optionMap.get("stop");
        // Missing "start" or "stop" maps throw inside this try and cancel the activity like a
        // parse failure.
        try {
            // Date and time are joined with a space and parsed, then milliseconds become seconds,
            // e.g. 1700000000123 ms gives 1700000000 s.
            long startTime = AppUtil.parseDateTime(startMap.get("date") + " " + startMap.get("time")).getTime() / 1000L;
            long stopTime = AppUtil.parseDateTime(stopMap.get("date") + " " + stopMap.get("time")).getTime() / 1000L;
            if (startTime < dataStartTime) {
                dataStartTime = startTime;
            }
            if (stopTime > dataStopTime) {
                dataStopTime = stopTime;
            }
        } catch (Exception e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        Map<String, String> m1;
        KeyValueEntry kve;

        eventWorstList = new ArrayList<KeyValueEntry>();

        eventList = new ArrayList<KeyValueEntry>();
        // Each event becomes an entry keyed by "num" with its "value"; the whole event map is
        // copied in and "$INDEX" records its position in the events list.
        for (int i = 0; i < events.size(); i++) {
            m1 = events.get(i);
            kve = new KeyValueEntry(m1.get("num"), m1.get("value"));
            kve.optionMap.putAll(m1);
            kve.optionMap.put("$INDEX", i);
            eventList.add(kve);
            // Only the exact string "true" marks an event as worst.
            if ("true".equals(m1.get("worst"))) {
                eventWorstList.add(kve);
            }
        }

        // Both adapters share the threshold's inequality text, which decides their min/max label.
        String inequality = (String) ((Map) dataEntry.optionMap.get("thresh")).get("inequality");
        eventWorstAdapter = new EventDataEventListAdapter(this, R.layout.function_event_data_list_view, inequality, eventWorstList);
        eventListAdapter = new EventDataEventListAdapter(this, R.layout.function_event_data_list_view, inequality, eventList);

        String timeText = (String) measurementData.get("date");
        if (FenvaDorUtil.isNullOrNone(timeText)) {
            timeText = "--:--";
        } else {
            // Keeps characters 11 to 15, which in a "yyyy-MM-dd HH:mm…" text are HH:mm; the text
            // must have at least 16 characters.
            timeText = timeText.substring(11, 16);
        }
        ((TextView) findViewById(R.id.DataTimeTextView)).setText(timeText);

        String dataTitle = (String) measurementData.get("title");
        if (dataTitle == null) {
            dataTitle = "";
        }
        EditText dataTitleEditText = (EditText) findViewById(R.id.DataTitleEditText);
        if (dataTitleEditText != null) {
            dataTitleEditText.setText(dataTitle);
            // Opens the edit dialog under the uri "data_title", the key taskCompleted matches to
            // apply the new title.
            dataTitleEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditTextDialogFragment.newInstance(getResources().getString(R.string.data_title_text), "data_title", dataTitleEditText.getText().toString(), null, -1, null)
                            .show(getSupportFragmentManager(), "EditTextDialogFragment");
                }
            });
        }

        // Makes the back image in the custom action bar visible.
        AppUtil.initActionBar(this, null).getCustomView().findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);

        // Runs last because initView needs dataEntry, the time window and the adapters set up
        // above.
        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.function_event_data_detail, menu);
        mMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.FunctionEventViewModeSimpleMenuItem) {
            mMenu.findItem(R.id.FunctionEventViewModeSimpleMenuItem).setChecked(true);
            mMenu.findItem(R.id.FunctionEventViewModeAdvanceMenuItem).setChecked(false);
            setViewMode("EVENT_VIEW_MODE_SIMPLE");
            return true;
        } else if (id == R.id.FunctionEventViewModeAdvanceMenuItem) {
            mMenu.findItem(R.id.FunctionEventViewModeSimpleMenuItem).setChecked(false);
            mMenu.findItem(R.id.FunctionEventViewModeAdvanceMenuItem).setChecked(true);
            setViewMode("EVENT_VIEW_MODE_ADVANCE");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public String getViewMode() {
        return viewMode;
    }

    /**
     * Both adapters are told to redraw, and each fragment that already exists gets the new mode.
     * The pager creates fragments lazily, so either lookup may return null.
     */
    public void setViewMode(String viewMode) {
        eventListAdapter.notifyDataSetChanged();
        eventWorstAdapter.notifyDataSetChanged();
        this.viewMode = viewMode;
        EventDataSummaryFragment summaryFragment = (EventDataSummaryFragment) getSupportFragmentManager().findFragmentByTag("f0");
        if (summaryFragment != null) {
            summaryFragment.setViewMode(null, viewMode);
        }
        EventDataEventListFragment eventListFragment = (EventDataEventListFragment) getSupportFragmentManager().findFragmentByTag("f1");
        if (eventListFragment != null) {
            eventListFragment.setViewMode(null, viewMode);
        }
    }

    public KeyValueEntry getDataEntry() {
        return dataEntry;
    }

    public List<KeyValueEntry> getEventList() {
        return eventList;
    }

    public EventDataEventListAdapter getEventListAdapter() {
        return eventListAdapter;
    }

    /**
     * Returns the list instance itself, not a copy, so callers share the activity's entries.
     */
    public List<KeyValueEntry> getEventWorstList() {
        return eventWorstList;
    }

    public EventDataEventListAdapter getEventWorstAdapter() {
        return eventWorstAdapter;
    }

    /**
     * Selects the eventList row at index i, or clears the selection when i is -1 or out of range.
     * Every entry's isSelected is rewritten, so at most one stays true. The marker view is filled
     * or hidden, the stored chart is redrawn, and both adapters and both fragments receive the
     * selected entry (null when cleared).
     */
    public void setEventSelected(int i) {
        KeyValueEntry kve = null;
        if(i >= 0 && i < eventList.size()) {
            kve = eventList.get(i);
        }
        for(int i2 = 0; i2 < eventList.size(); i2++) {
            KeyValueEntry kve2 = eventList.get(i2);
            kve2.isSelected = (i2 == i);
        }
        String inequality = (String) ((Map)dataEntry.optionMap.get("thresh")).get("inequality");
        // Inequality text without ">" (e.g. "<=") labels the marker "min"; text with ">" (e.g.
        // ">=") labels it "max".
        boolean isLessThan = !inequality.contains(">");
        if (kve == null) {
            findViewById(R.id.DataLineMarkerView).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.DataLineMarkerView).setVisibility(View.VISIBLE);
            TextView timeTextView = (TextView)findViewById(R.id.EventDataTimeTextView);
            timeTextView.setText(EventUtil.getDateTime(kve.optionMap, "in", true));
            TextView labelTextView = (TextView) findViewById(R.id.EventDataLabelTextView);
            if (isLessThan) {
                labelTextView.setText(R.string.common_min);
            } else {
                labelTextView.setText(R.string.common_max);
            }
            TextView valueTextView = (TextView)findViewById(R.id.EventDataValueTextView);
            String valueText = "";
            // Value text is "over" followed by "value", each only if present, then the unit text
            // appended, e.g. no "over", value "12.5", unit "V" gives "12.5V".
            if(kve.optionMap.get("over") != null) {
                valueText = valueText + (String)kve.optionMap.get("over");
            }
            if(kve.optionMap.get("value") != null) {
                valueText = valueText + kve.optionMap.get("value");
            }
            valueText = valueText + EventUtil.getUnitText(kve.optionMap);
            valueTextView.setText(valueText);
        }
        // The chart is read from the option map, where initView stored it.
        LineChart lineChart = (LineChart)dataEntry.optionMap.get("$LineChart");
        lineChart.invalidate();
        eventWorstAdapter.notifyDataSetChanged();
        eventListAdapter.notifyDataSetChanged();
        EventDataSummaryFragment summaryFragment = (EventDataSummaryFragment) getSupportFragmentManager().findFragmentByTag("f0");
        if(summaryFragment != null) {
            summaryFragment.setEventSelected(kve);
        }
        EventDataEventListFragment eventListFragment = (EventDataEventListFragment) getSupportFragmentManager().findFragmentByTag("f1");
        if(eventListFragment != null) {
            eventListFragment.setEventSelected(kve);
        }
    }

    /**
     * Fills the header and chart and sets up the range bar and the tab pager. The layout's
     * checkbox, color strip, event count and action row are hidden here.
     */
    public void initView() {
        String model;
        String serial;
        String instrument;

        findViewById(R.id.DataCheckBox).setVisibility(View.GONE);
        findViewById(R.id.DataColorLinearLayout).setVisibility(View.GONE);

        model = (String) dataEntry.optionMap.get("model");
        serial = (String) dataEntry.optionMap.get("serial");
        instrument = (String) dataEntry.optionMap.get("instrument");

        // With no instrument name, falls back to model#serial, e.g. "A1" and "77" give "A1#77";
        // when both are empty the bare "#" is turned into an empty name.
        if (FenvaDorUtil.isNullOrNone(instrument)) {
            instrument = model + "#" + serial;
        }
        if ("#".equals(instrument)) {
            instrument = "";
        }
        TextView deviceNameTextView = ((TextView) findViewById(R.id.DeviceNameTextView));
        deviceNameTextView.setText(instrument);
        if ("edit".equals(referrer)) {
            deviceNameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditTextDialogFragment.newInstance(getResources().getString(R.string.device_title_edit_title), "device_title", deviceNameTextView.getText().toString(), null, -1, null)
                            .show(getSupportFragmentManager(), "EditTextDialogFragment");
                }
            });
        }

        findViewById(R.id.EventCountTextView).setVisibility(View.GONE);
        findViewById(R.id.ActionLinearLayout).setVisibility(View.GONE);

        String colorText = (String)dataEntry.optionMap.get("color");
        Log.v("HOGE", "colorText=" + colorText);
        // Uses the entry's "color" text, with a randomly picked CHART_COLOR entry passed as the
        // fallback.
        chartColor = AppUtil.getColor(colorText, AppUtil.CHART_COLOR[FenvaDorUtil.nextInt(AppUtil.CHART_COLOR.length)]);

        try {
            LineChart lineChart = (LineChart)findViewById(R.id.DataLineChart);
            LineData data;
            // Builds chart data limited to the window dataStartTime..dataStopTime.
            data = EventUtil.getLineData(this, lineChart, dataEntry.optionMap, chartColor, dataStartTime, dataStopTime, true, true);
            lineChart.setTouchEnabled(true);
            lineChart.setData(data);
            lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, Highlight h) {
                    onEntrySelected(e);
                }

                @Override
                public void onNothingSelected() {
                    setEventSelected(-1);
                }
            });
            // Stored so setEventSelected and updateLineChart can reach the same chart; if anything
            // above throws, it is only printed and nothing is stored.
            dataEntry.optionMap.put("$LineChart", lineChart);
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        // Range-bar positions are second offsets from this fixed origin.
        rangeStartTime = dataStartTime;
        RangeBar rangeBar = (RangeBar)findViewById(R.id.EventChartRangeBar);
        rangeBar.setOnRangeBarTouchListener(new RangeBar.OnRangeBarTouchListener() {
            @Override
            public void onRangeTouchListener(RangeBar rangeBar, int type, int left, int right, String leftPinStr, String rightPinStr) {
                Log.v("HOGE", "onRangeTouchListener(" + rangeBar + ", " + type + ", " + left + ", " + right + ", " + leftPinStr + ", " + rightPinStr + ")");
                // Only touch type 1 moves the window. With a 7200 s span, left 600 and right 3600
                // give a window from origin+600 to origin+3600.
                if(type == 1) {
                    dataStartTime = rangeStartTime + left;
                    dataStopTime = rangeStartTime + right;
                    updateLineChart();
                }
            }
        });
        // Span in seconds, cast to int for the tick range 0..span.
        int range = (int)(dataStopTime - dataStartTime);
        rangeBar.setTickStart(0f);
        rangeBar.setTickEnd(range);
        rangeBar.setCircleSize(16f);
        rangeBar.setPinRadius(-1f);
        rangeBar.setDrawTicks(false);
        rangeBar.setConnectingLineWeight(8f);
        rangeBar.setPinTextFormatter(null);
        // The minimum selectable width is 1800 s, or the whole span when shorter; e.g. a 900 s
        // span gives a minimum of 900, and 7200 gives 1800.
        if(range < 1800) {
            rangeBar.setMinRange(range);
        }
        else {
            rangeBar.setMinRange(1800);
        }

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        ViewPager2 pager = findViewById(R.id.pager);
        // Swiping is off, so pages change only through the tabs.
        pager.setUserInputEnabled(false);
        pager.setAdapter(new EventFragmentAdapter(this));
        final int[] title = {
                R.string.function_event_data_detail_tab_summary,
                R.string.function_event_data_detail_tab_events
        };
        new TabLayoutMediator(tabLayout, pager,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {
                        tab.setText(title[position]);
                    }
                }).attach();
        pager.setCurrentItem(0);

        // When a page is shown, the current view mode is applied again so a newly created fragment
        // picks it up.
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                if(position == 0) {
                    onTabChanged("f0");
                } else if(position == 1) {
                    onTabChanged("f1");
                }
            }
        });
    }

    /**
     * Matches the tapped chart point to an event row by the "num" in the point's data map and
     * selects the first match. A point with no data, or with no matching row, clears the selection
     * (-1).
     */
    private void onEntrySelected(Entry e) {
        if(debug > 2) {
            Log.v("HOGE", "entry=" + e);
        }
        KeyValueEntry kve;
        String num;
        int i = -1;
        if(e.getData() != null) {
            num = (String)((Map)e.getData()).get("num");
            for(int i2 = 0; i2 < eventList.size(); i2++) {
                kve = eventList.get(i2);
                if(debug > 3) {
                    Log.v("HOGE", "kve=" + kve.optionMap + " : " + kve.optionMap.equals(e.getData()));
                }
                if(kve.optionMap.get("num").equals(num)) {
                    i = i2;
                    break;
                }
            }
        }
        setEventSelected(i);
    }

    /**
     * Rebuilds the chart data for the window the range bar just set and attaches a fresh selection
     * listener. Failures are only printed, leaving the old data on screen.
     */
    public void updateLineChart() {
        try {
            LineChart lineChart = (LineChart)dataEntry.optionMap.get("$LineChart");
            LineData data;
            data = EventUtil.getLineData(this, lineChart, dataEntry.optionMap, chartColor, dataStartTime, dataStopTime, true, true);
            lineChart.setTouchEnabled(true);
            lineChart.setData(data);
            lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, Highlight h) {
                    onEntrySelected(e);
                }

                @Override
                public void onNothingSelected() {
                    setEventSelected(-1);
                }
            });
            lineChart.invalidate();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both known tags do the same thing: they re-apply the current mode. Other tags are ignored.
     */
    public void onTabChanged(String tag) {
        if("f0".equals(tag)) {
            this.setViewMode(viewMode);
        }
        else if("f1".equals(tag)) {
            this.setViewMode(viewMode);
        }
    }

    @Override
    public void taskCompleted(Map<String, ?> fromTaskMap) {

        String taskMode = (String) fromTaskMap.get("TASK_MODE");

        if(debug > 2) {
            Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());
        }

        if ("TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode)) {
            String uri = (String) fromTaskMap.get("URI");
            String result = (String) fromTaskMap.get("RESULT");
            if (result == null) {
                result = "";
            }
            if ("data_title".equals(uri)) {
                ((EditText)findViewById(R.id.DataTitleEditText)).setText(result);
                Intent intent = getIntent();
                intent.putExtra("EXTRA_TEXT", result);
                setResult(RESULT_OK, intent);
            } else if ("device_title".equals(uri)) {
                ((TextView)findViewById(R.id.DeviceNameTextView)).setText(result);
                Intent intent = getIntent();
                intent.putExtra("EXTRA_DEVICE", result);
                setResult(RESULT_OK, intent);
            }
        }
    }

    /**
     * Position 0 is the summary page and 1 the event list; any other position yields null, and
     * getItemCount keeps positions to 0 and 1.
     */
    static class EventFragmentAdapter extends FragmentStateAdapter {

        public EventFragmentAdapter(FragmentActivity fm) {
            super(fm);
        }

        @Override
        public Fragment createFragment(int position) {
            Fragment result = null;
            switch (position) {
                case 0:
                    result = new EventDataSummaryFragment();
                    break;
                case 1:
                    result = new EventDataEventListFragment();
                    break;
            }
            return result;
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }
}
