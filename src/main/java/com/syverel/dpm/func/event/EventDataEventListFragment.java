/*
 * Shows the event list of the event data detail screen and sends taps on it back to the hosting
 * activity. onAttach must run before onCreateView: it stores the host as both the
 * TaskCompleteListener and the EventDataDetailActivity, and onCreateView then reads the data
 * entry, the list adapter and the view mode from that activity. The threshold's inequality decides
 * whether the header reads as a maximum or a minimum. The activity holds the selection and the
 * adapter, so setViewMode and setEventSelected only redraw the list from that shared adapter.
 */
package com.syverel.dpm.func.event;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;

import java.util.Map;

/**
 * <p>イベントデータ表示画面のイベントリストのFragment</p>
 * <p>このクラスではイベントの一覧を表示します。</p>
 * <p>イベントの選択時には、{@link EventDataDetailActivity#setEventSelected(int)}を通じて、
 * 他の画面に通知、同期を行います。</p>
 *
 * @see EventDataDetailActivity
 * @see EventDataSummaryFragment
 */
public class EventDataEventListFragment extends Fragment {

    /**
     * Logging level; any value above 2 turns on the verbose onCreateView log, and 3 does.
     */
    protected int debug = 3;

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
     * メインレイアウト(function_event_data_list.xml)を初期化
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (debug > 2) Log.v("HOGE", "onCreateView(" + container + ")");
        View fragmentView = inflater.inflate(R.layout.function_event_data_list, container, false);

        //ヘッダのイベント設定閾値 最小値or最大値表示 true:最大値 false:最小値
        String inequality = (String) ((Map) activity.getDataEntry().optionMap.get("thresh")).get("inequality");
        // A missing inequality becomes an empty string, so isMax turns out false and the header
        // shows the minimum labels.
        inequality = inequality != null ? inequality : "";
        // Any inequality containing ">" (for example ">" or ">=") counts as a maximum. In that
        // case the layout's own texts are kept, and only the minimum case below rewrites them.
        boolean isMax = inequality.contains(">");
        if (!isMax) { //最小値
            ((TextView) fragmentView.findViewById(R.id.EventDataMaxMinLabelTextView)).setText(R.string.function_event_data_worst_min_label);
            ((TextView) fragmentView.findViewById(R.id.EventDataMaxMinValueTextView)).setText(R.string.common_min);
        }

        // イベントのリストを取得
        ListView listView = (ListView) fragmentView.findViewById(R.id.EventDataListView);
        // The adapter belongs to the activity, so this list shows the same items and view mode
        // that the activity's other calls change.
        listView.setAdapter(activity.getEventListAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // イベント選択通知
                activity.setEventSelected(position);
            }
        });
        // The list is sized to its children only after the adapter is set. setViewMode repeats
        // this each time the rows are rebuilt.
        AppUtil.setListViewHeightBasedOnChildren(listView, -1, true);


        // The activity's current mode is applied before the view is returned, so a view created
        // after a mode change still matches it.
        setViewMode(fragmentView, activity.getViewMode());

        return fragmentView;
    }

    /**
     * 表示モードを設定する。
     * @param fragmentView 本Fragmentのルートレイアウト
     * @param viewMode 表示モード EVENT_VIEW_MODE_SIMPLE or それ以外
     */
    public void setViewMode(View fragmentView, String viewMode) {
        // When the activity passes null, the attached view is used instead. If no view exists yet,
        // the call does nothing and onCreateView applies the mode later.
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
        // The adapter's mode is changed first. Then the height is measured again and the visible
        // rows are rebuilt with the new mode.
        activity.getEventListAdapter().setViewMode(viewMode);
        ListView listView = (ListView) fragmentView.findViewById(R.id.EventDataListView);
        AppUtil.setListViewHeightBasedOnChildren(listView, -1, true);
        listView.invalidateViews();
    }

    /**
     * イベント選択の同期 activityから選択イベントが通知された場合
     * @param selectedEvent 選択イベントのEntry
     */
    public void setEventSelected(KeyValueEntry selectedEvent) {
        // If the view is not created yet, the call is a no-op.
        View fragmentView = getView();
        if (fragmentView == null) {
            return;
        }

        ListView listView = (ListView)fragmentView.findViewById(R.id.EventDataListView);
        // The selectedEvent argument is not read here; every visible row is simply rebuilt from
        // the shared adapter.
        listView.invalidateViews();
    }

    /**
     * TaskCompleteListenerのコールバック設定を取得
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A parent fragment, when present, is used as the caller without the TaskCompleteListener
        // check; only an activity host goes through that check.
        Object caller = getParentFragment();
        if (caller == null) {
            caller = getActivity();
            if (!(caller instanceof TaskCompleteListener))
                throw new IllegalStateException();
        }

        // Both casts need the caller to be an EventDataDetailActivity that implements
        // TaskCompleteListener; any other caller fails here with ClassCastException.
        task = (TaskCompleteListener)caller;
        activity = (EventDataDetailActivity)caller;
    }

}
