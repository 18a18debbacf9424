/*
 * Shows the host's comparator measurement entries in a list, newest at the top, above a summary of
 * how many entries passed, warned or failed. In onAttach the fragment binds to its host (the
 * parent fragment if there is one, else the activity), which is cast to both TaskCompleteListener
 * and ComparatorViewerActivity. onCreateView then takes its list adapter and data list from that
 * host. A tap hands the chosen data index back to the host, while a long press sends the entry to
 * the listener as a map with TASK_MODE, RESULT and URI keys. invalidateListView recounts the
 * summary and redraws the rows after the data changes.
 */
package com.syverel.dpm.func.comparator;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComparatorDataFragment extends Fragment {

	/**
	 * Verbose logging in onCreateView only happens while this is above 2.
	 */
	private int debug = 3;
	
	/**
	 * Set in onAttach; supplies the adapter, the data list and the selected index.
	 */
	protected ComparatorViewerActivity activity = null;
	
	/**
	 * Set in onAttach to the same host object as activity.
	 */
	protected TaskCompleteListener task = null;
	
	protected ListView comparatorValueListView = null;
	
	/**
	 * The summary views stay null until onCreateView runs, and updateResult checks for that before
	 * touching them.
	 */
	protected View comparatorResultLinearLayout = null;
	protected TextView comparatorResultPassTextView = null;
	protected View comparatorResultWarningLinearLayout = null;
	protected TextView comparatorResultWarningTextView = null;
	protected TextView comparatorResultFailTextView = null;
	
	@Override
	public void onCreate(Bundle args) {
		super.onCreate(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup containter, Bundle savedInstanceState) {
		if(debug > 2) {
			Log.v("HOGE", "onCreateView(" + containter + ")");
		}
		final View root = inflater.inflate(R.layout.function_comparator_value, containter, false);

		this.comparatorValueListView = (ListView)root.findViewById(R.id.ComparatorValueListView);
		Log.v("HOGE", "activity=" + activity);
		// activity is never null here, because the fragment lifecycle calls onAttach before
		// onCreateView.
		this.comparatorValueListView.setAdapter(activity.getValueListAdapter());
		
		this.comparatorValueListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				List<KeyValueEntry> dataList = activity.getDataList();
				// The list shows the data in reverse, so the position is mirrored: with 5 entries,
				// position 0 maps to index 4 and position 4 to index 0.
				KeyValueEntry data = dataList.get(dataList.size() - 1 - position);
				if(task != null) {
					Map<String, Object> map = new HashMap<>();
					map.put("TASK_MODE", "TASK_MODE_LIST_ITEM_SELECTED");
					map.put("RESULT", data);
					map.put("URI", "list_menu");
					task.taskCompleted(map);
				}
			    // Returning false reports the long press as not consumed.
			    return false;
			}
		});
		
		this.comparatorValueListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int listIndex, long id) {
				// 表示順と配列順の関係は逆
				int valueIndex = activity.getDataList().size() - 1 - listIndex;
				activity.setValueIndex(null, valueIndex);			
			}
		});
		
		this.comparatorResultLinearLayout = root.findViewById(R.id.ComparatorResultLinearLayout);
		this.comparatorResultPassTextView = (TextView)root.findViewById(R.id.ComparatorResultPassTextView);
		this.comparatorResultWarningLinearLayout = root.findViewById(R.id.ComparatorResultWarningLinearLayout);
		this.comparatorResultWarningTextView = (TextView)root.findViewById(R.id.ComparatorResultWarningTextView);
		this.comparatorResultFailTextView = (TextView)root.findViewById(R.id.ComparatorResultFailTextView);
		
		// Counts are filled in at once so the summary matches the data when the view first
		// appears.
		this.updateResult();
		
		return root;
	}
	
	/**
	 * Recounts the entries by the "result" value in each optionMap and redraws the summary. It
	 * returns early if the view has not been created yet. An entry whose result is missing or not
	 * one of the three labels is counted nowhere. The counts are still updated even when the
	 * summary is hidden because the host has no comparator.
	 */
	protected void updateResult() {
		if(this.comparatorResultLinearLayout == null) {
			return;
		}
		
		if(this.activity.isNoComparator()) {
			this.comparatorResultLinearLayout.setVisibility( View.GONE );
		} else {
			this.comparatorResultLinearLayout.setVisibility( View.VISIBLE );
		}
		
		List<KeyValueEntry> dataList = this.activity.getDataList();
		
		int passCount = 0;
		int warningCount = 0;
		int failCount = 0;
		int size = dataList.size();
		for(int i = 0; i < size; i++) {
			KeyValueEntry data = dataList.get(i);
			String result = (String)data.optionMap.get("result");
			if("PASS".equals(result)) {
				passCount++;
			} else if("WARNING".equals(result)) {
				warningCount++;
			} else if("FAIL".equals(result)) {
				failCount++;
			}
		}
		
		this.comparatorResultPassTextView.setText(String.valueOf(passCount));
		
		this.comparatorResultWarningTextView.setText(String.valueOf(warningCount));
		// INVISIBLE keeps the warning row's space in the layout. For example, 0 warnings hides the
		// row with a plain frame, and 2 warnings shows it with the warning frame.
		if(warningCount > 0) {
			this.comparatorResultWarningLinearLayout.setVisibility( View.VISIBLE );
			this.comparatorResultWarningTextView.setBackground(ResourcesCompat.getDrawable(this.getResources(), R.drawable.warning_frame, null));
		} else {
			this.comparatorResultWarningLinearLayout.setVisibility( View.INVISIBLE );
			this.comparatorResultWarningTextView.setBackground(ResourcesCompat.getDrawable(this.getResources(), R.drawable.simple_frame, null));
		}
		
		this.comparatorResultFailTextView.setText(String.valueOf(failCount));
		// The fail count is always shown; only its frame changes, so 0 gets the plain frame.
		if(failCount > 0) {
			this.comparatorResultFailTextView.setBackground(ResourcesCompat.getDrawable(this.getResources(), R.drawable.fail_frame, null));
		} else {
			this.comparatorResultFailTextView.setBackground(ResourcesCompat.getDrawable(this.getResources(), R.drawable.simple_frame, null));
		}
		
		
	}

	/**
	 * Example: "list" becomes "data#list".
	 */
	protected String getFragmentType(String type) {
		return "data#" + type;
	}
	
	
	
	/**
	 * Call this after the host's data list changes. The view must already exist, because
	 * comparatorValueListView is used without a null check.
	 */
	protected void invalidateListView() {
		this.updateResult();
		this.comparatorValueListView.invalidateViews();
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		// A parent fragment is preferred over the activity. The instanceof check guards only the
		// activity path.
		Object context = this.getParentFragment();
		
		if(context == null) {
			context = this.getActivity();
			
			if(!(context instanceof TaskCompleteListener)) {
				throw new IllegalStateException();
			}
		}
		
		this.task = (TaskCompleteListener) context;
		// The same host must also be a ComparatorViewerActivity for this cast to succeed.
		this.activity = (ComparatorViewerActivity) context;
	}	
}
