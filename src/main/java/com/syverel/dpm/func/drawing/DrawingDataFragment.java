/*
 * Shows a list whose adapter and backing data belong to the hosting DrawingViewerActivity, and
 * reports a tapped row to a listener as TASK_MODE_LIST_ITEM_SELECTED. onAttach picks the listener
 * and stores the activity, so it has to run before onCreateView, which uses both. The listener is
 * the parent fragment when there is one, and the activity otherwise.
 */
package com.syverel.dpm.func.drawing;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment showing the drawing value list. Its activity must be a DrawingViewerActivity.
 */
public class DrawingDataFragment extends Fragment {
	// ********************************************************************************
	// メンバー変数定義
	// ********************************************************************************
    // 余りデバッグレベル	
    private int debug = 3;

    // 機能アクティビティ
    protected DrawingViewerActivity activity = null;
    // タスクリスナー
	protected TaskCompleteListener task = null;
	// 値リスト
	protected ListView drawingValueListView = null;
	
	// ********************************************************************************
	// オーバーライドメソッド
	// ********************************************************************************
    // --------------------------------------------------------------------------------    	
    // onCreate
    // --------------------------------------------------------------------------------        
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
    // --------------------------------------------------------------------------------    	
    // onCreateView
    // --------------------------------------------------------------------------------        
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if( debug > 2 ) Log.v("HOGE", "onCreateView(" + container + ")");

		View view = inflater.inflate(R.layout.function_drawing_value, container, false);

		// 値リストを設定
		drawingValueListView = view.findViewById(R.id.DrawingValueListView);
		Log.v("HOGE", "activity="+activity);
		// The adapter comes from the activity stored in onAttach, so rows reflect whatever data
		// the activity holds.
		drawingValueListView.setAdapter(activity.getValueListAdapter());
		// リストの項目選択イベントを登録
		drawingValueListView.setOnItemClickListener(new OnItemClickListener() {
			// The adapter position is used directly as an index into activity.getDataList(), so
			// the two must list items in the same order.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 項目を取得
				KeyValueEntry entry = activity.getDataList().get(position);
				// 登録先ライスナーのタスク完了ルーチンを発動させる
				if (task != null) {
					// The map carries the mode, the selected entry under RESULT and "selected"
					// under URI; no event is sent when there is no listener.
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("TASK_MODE", "TASK_MODE_LIST_ITEM_SELECTED");
					map.put("RESULT", entry);
					map.put("URI", "selected");
					task.taskCompleted(map);
				}
			}
		});		
			
		return view;
	}
	
	protected String getFragmentType(String mainType) {
		// Prefixes the main type, so "drawing" gives "data#drawing".
		return "data#"+mainType;
	}

	/**
	 * リストを書き換えます。
	 */
	protected void invalidateListView() {
		// Redraws the visible rows from the current adapter data without replacing the adapter, so
		// the activity's list changes appear.
		drawingValueListView.invalidateViews();
	}

	// --------------------------------------------------------------------------------    	
	// onAttach      リスナーを取得
	// --------------------------------------------------------------------------------    	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// 登録先リスナーを取得
		Object listener = getParentFragment();
		// A parent fragment is used as the listener whenever one exists; only the activity
		// fallback is checked, and an activity that is not a TaskCompleteListener throws
		// IllegalStateException.
		if( listener == null ) {
			listener = getActivity();
			if( !( listener instanceof TaskCompleteListener ) ) {
				throw new IllegalStateException();
			}
		}
		// The casts require the listener to be a TaskCompleteListener and the hosting activity to
		// be a DrawingViewerActivity; otherwise a ClassCastException is thrown during attach.
		task = (TaskCompleteListener) listener;
		// 親フィールド
		activity = (DrawingViewerActivity) getActivity();
	}	
}
