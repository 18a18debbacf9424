/*
 * Fills the summary area of the event data detail screen and shows the worst-event list. The
 * summary reads the start and stop times, the count and the "thresh" map from the activity's data
 * entry. onAttach must run before onCreateView, because both the entry and the worst-list adapter
 * come from the stored activity. Taps on worst rows are turned into event indexes and sent to the
 * activity. The activity then calls back into setEventSelected and setViewMode to highlight and
 * redraw this fragment.
 */
package com.syverel.dpm.func.event;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;

import java.util.Map;

/**
 * <p>イベントデータ表示画面のサマリー領域のFragment</p>
 * <p>サマリーでは、イベントの基本情報である、<code>開始日時、終了日時、イベント数、閾値、単位、フィルタ、Function</code>
 * を表示します。</p>
 * <p>次にイベントのワーストリストを表示します。リストアイテムを
 * 選択した際の通知と表示、選択解除処理は{@link #setEventSelected(KeyValueEntry)}を通じて行います。</p>
 *
 * @see EventDataEventListFragment
 * @see EventDataDetailActivity
 */
public class EventDataSummaryFragment extends Fragment {

    /**
     * Logging level; any value above 2 turns on the verbose onCreateView log.
     */
    private int debug = 3;

    /**
     * 画面呼び出し元アクティビティ
     */
    protected EventDataDetailActivity activity = null;
    /**
     * 呼び出し元アクティビティでのイベント応答処理
     */
    protected TaskCompleteListener task = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * メインレイアウト(function_event_data_summary.xml)を初期化
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (debug > 2) Log.v("HOGE", "onCreateView(" + container + ")");
        View fragmentView = inflater.inflate(R.layout.function_event_data_summary, container, false);

        //サマリ設定
        KeyValueEntry entry = activity.getDataEntry();
        ((TextView) fragmentView.findViewById(R.id.EventStartTextView)).setText(EventUtil.getDateTime(entry.optionMap, "start", false));
        ((TextView) fragmentView.findViewById(R.id.EventStopTextView)).setText(EventUtil.getDateTime(entry.optionMap, "stop", false));
        ((TextView) fragmentView.findViewById(R.id.EventCountTextView)).setText(FenvaDorUtil.replaceIfTxt((String) entry.optionMap.get("count"), null, ""));

        // The entry must carry a "thresh" map, because its fields are read below without a null
        // check.
        Map thresh = (Map) entry.optionMap.get("thresh");

        TextView thresholdTextView = (TextView) fragmentView.findViewById(R.id.EventThresholdTextView);
        // The threshold text is the inequality followed by the value text, so ">=" and a value of
        // 50 read as ">=50".
        StringBuilder sb = new StringBuilder();
        String inequality = (String) thresh.get("inequality");
        // A missing inequality becomes empty and is treated as a minimum, the same rule the event
        // list fragment uses for its header.
        inequality = inequality != null ? inequality : "";
        boolean isMax = inequality.contains(">");
        sb.append(inequality); //不等号
        sb.append(FenvaDorUtil.replaceIfTxt((String) thresh.get("value"), null, "")); //値
        thresholdTextView.setText(sb.toString());
        // Only the minimum case rewrites the title and the header labels; for a maximum threshold
        // the layout's texts stay.
        if (!isMax) { //最小値
            ((TextView) fragmentView.findViewById(R.id.EventMaxMinTitleTextView)).setText(R.string.function_event_min_title);
            ((TextView) fragmentView.findViewById(R.id.EventDataMaxMinLabelTextView)).setText(R.string.function_event_data_worst_min_label);
            ((TextView) fragmentView.findViewById(R.id.EventDataMaxMinValueTextView)).setText(R.string.common_min);
        }
        ((TextView) fragmentView.findViewById(R.id.EventThresholdUnitTextView)).setText(EventUtil.getUnitText(thresh)); //単位
        ((TextView) fragmentView.findViewById(R.id.EventFilterTextView)).setText(FenvaDorUtil.replaceIfTxt((String) thresh.get("filter"), null, "")); //フィルタ
        ((TextView) fragmentView.findViewById(R.id.EventFunctionTextView)).setText(FenvaDorUtil.replaceIfTxt(AppUtil.FUNCTION_MAP.get(thresh.get("function")), null, "")); //Function

        // イベントのリストを取得
        ListView listView = (ListView) fragmentView.findViewById(R.id.EventDataListView);
        // The worst-list adapter is owned by the activity, which the worst-row clicks also read
        // through getEventWorstList.
        listView.setAdapter(activity.getEventWorstAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // A worst-list position is not an event index. Each worst entry stores its index under
            // "$INDEX", which must be a non-null Integer to be unboxed here. That index is then
            // passed to the activity.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // イベント選択通知
                int index = (int) activity.getEventWorstList().get(position).optionMap.get("$INDEX");
                activity.setEventSelected(index);
            }
        });
        // The list is sized to its children after the adapter is set, so it can sit inside the
        // summary layout at full height.
        AppUtil.setListViewHeightBasedOnChildren(listView, -1, true);


        // The activity's current mode is applied before the view is returned.
        setViewMode(fragmentView, activity.getViewMode());

        return fragmentView;
    }

    /**
     * 表示モードを設定する。
     * @param fragmentView 本Fragmentのルートレイアウト
     * @param viewMode 表示モード EVENT_VIEW_MODE_SIMPLE or それ以外
     */
    public void setViewMode(View fragmentView, String viewMode) {
        // A null view falls back to the attached view. The call does nothing before onCreateView,
        // which applies the mode itself.
        if (fragmentView == null) {
            fragmentView = getView();
        }
        if (fragmentView == null) {
            return;
        }

        if ("EVENT_VIEW_MODE_SIMPLE".equals(viewMode)) {
            fragmentView.findViewById(R.id.EventDataMaxMinLabelTextView).setVisibility(View.GONE);
            fragmentView.findViewById(R.id.EventDataOutLabelTextView).setVisibility(View.GONE);
        } else {
            fragmentView.findViewById(R.id.EventDataMaxMinLabelTextView).setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.EventDataOutLabelTextView).setVisibility(View.VISIBLE);
        }
        // The worst adapter's mode is updated, then the height is measured again for the new rows.
        activity.getEventWorstAdapter().setViewMode(viewMode);
        ListView listView = (ListView) fragmentView.findViewById(R.id.EventDataListView);
        AppUtil.setListViewHeightBasedOnChildren(listView, -1, true);
        listView.invalidateViews();
        // Besides rebuilding the rows, the ListView itself is also redrawn.
        listView.invalidate();
    }

    /**
     * イベント選択の同期 activityから選択イベントが通知された場合
     * @param selectedEvent 選択イベントのEntry
     */
    public void setEventSelected(KeyValueEntry selectedEvent) {
        // Before the view exists, there is nothing to highlight.
        View fragmentView = getView();
        if (fragmentView == null) {
            return;
        }

        // findViewById on the fragment root returns the first matching view, so only that one
        // index view and layout pair is compared and recolored.
        TextView indexTextView = (TextView) fragmentView.findViewById(R.id.DataIndexTextView);
        View linearLayoutView = fragmentView.findViewById(R.id.DataLinearLayout);

        // If either view is missing, the background is left as it is.
        if (indexTextView != null && linearLayoutView != null) {
            // The pair is highlighted only when the selected entry equals the tag on the index
            // view. A null selection or any other entry clears the background to transparent.
            if (selectedEvent != null && selectedEvent.equals(indexTextView.getTag())) {
                linearLayoutView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.data_highlight_bg_color));
            } else {
                linearLayoutView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * TaskCompleteListenerのコールバック設定を取得
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A parent fragment skips the TaskCompleteListener check; only an activity host is
        // checked.
        Object caller = getParentFragment();
        if (caller == null) {
            caller = getActivity();
            if (!(caller instanceof TaskCompleteListener))
                throw new IllegalStateException();
        }

        // The caller must be an EventDataDetailActivity that implements TaskCompleteListener, or
        // these casts throw ClassCastException.
        task = (TaskCompleteListener)caller;
        activity = (EventDataDetailActivity)caller;
    }
}
