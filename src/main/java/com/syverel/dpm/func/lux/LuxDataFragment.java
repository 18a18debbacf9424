/*
 * Shows the value list owned by the host LuxViewerActivity and turns taps on its rows into
 * task-complete notices. onAttach must run before onCreateView, because it sets both task and
 * activity, whose adapter the list view uses. task is the parent fragment if there is one, else
 * the activity. A tap sends TASK_MODE_LIST_ITEM_SELECTED with the tapped entry and URI "selected".
 */
package com.syverel.dpm.func.lux;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 輝度測定機能のデータタブ用フラグメント.
 */
public class LuxDataFragment
        extends Fragment {

    /** デバッグログ用 */
    private int debug = 3;
    
    /** 輝度測定ビューア */
    protected LuxViewerActivity activity = null;

    /** タスク */
    protected TaskCompleteListener task = null;
    
    /** 輝度データリストビュー */
    protected ListView luxValueListView = null;
    
    
    /**
     * フラグメント生成.
     *
     * @param savedInstanceState 退避インスタンス
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    } // end onCreate().

    
    /**
     * 表示生成.
     *
     * @param inflater          インフレータオブジェクト
     * @param container         表示コンテナ
     * @param savedInstanceState 退避インスタンス
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {
        
        if (debug > 2) Log.v("HOGE", "onCreateView(" + container + ")");
        
        // レイアウト読み込み
        View view = inflater.inflate(R.layout.function_lux_value, container,false);

        // ListView
        luxValueListView = (ListView) view.findViewById(R.id.LuxValueListView);
        Log.v("HOGE", "activity=" + activity);
        // The adapter belongs to the activity, and the fragment only displays it. Changes the
        // activity makes to the list show up after invalidateListView.
        luxValueListView.setAdapter(activity.getValueListAdapter());
        luxValueListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes getDataList() directly, so the adapter's rows must
                // follow that list's order.
                KeyValueEntry entry = activity.getDataList().get(position);
                // Taps are ignored when no listener was set.
                if (task != null) {
                    Map<String, Object> result = new HashMap<String, Object>();
                    result.put("TASK_MODE", "TASK_MODE_LIST_ITEM_SELECTED");
                    result.put("RESULT", entry);
                    result.put("URI", "selected");
                    task.taskCompleted(result);
                }
            }
        });

        return view;
    } // end onCreateView().
    
    
    /**
     * タイプを取得.
     *
     * @param type タイプ
     */
    protected String getFragmentType(String type) {
        // For example, the type "value" yields "data#value".
        return "data#" + type;
    }
    
    
    /**
     * ListViewを更新.
     */
    protected void invalidateListView() {
        // Valid only after onCreateView has set luxValueListView. It redraws the visible rows and
        // keeps the same adapter.
        luxValueListView.invalidateViews();
    }
    
    
    /**
     * フラグメントがアクティビティに紐づく際のメソッド.
     *
     * @param activity アクティビティ
     */
    @Override
    public void onAttach(Context activity) {
        
        super.onAttach(activity);
        
        // 子フラグメントの場合は親
        Object taskFragment = getParentFragment();
        // A parent fragment is taken without a type check, so it must implement
        // TaskCompleteListener or the cast below fails. Only the activity fallback is checked, and
        // it throws IllegalStateException when the activity is not a listener.
        if (taskFragment == null)
        {
            taskFragment = getActivity();
            if (!(taskFragment instanceof TaskCompleteListener)) {
                throw new IllegalStateException();
            }
        }

        task = (TaskCompleteListener) taskFragment;
        // The hosting activity must be a LuxViewerActivity. Any other activity fails here with
        // ClassCastException.
        this.activity = (LuxViewerActivity) getActivity();
        
    } // end onAttach().
    
    
} // end class LuxDataFragment.
