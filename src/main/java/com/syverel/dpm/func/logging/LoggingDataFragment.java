/*
 * Shows the logging values list. When its view is created, it inflates the value layout and
 * attaches the host activity's value list adapter to the list. onAttach must run before
 * onCreateView, since it stores the activity reference that onCreateView uses. invalidateListView
 * redraws the visible rows after the adapter's data changes, and it needs the view to exist.
 */
package com.syverel.dpm.func.logging;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;

public class LoggingDataFragment extends Fragment {
	protected LoggingViewerActivity activity = null;
	protected TaskCompleteListener task = null;
	protected ListView loggingValueDynamicListView = null;
	public LoggingDataFragment(){
		super();
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v("HOGE", "onCreateView("+container+")");
		View view = inflater.inflate(R.layout.function_logging_value, container, false);
		loggingValueDynamicListView = (ListView)view.findViewById(R.id.LoggingValueDynamicListView);
		Log.v("HOGE", "activity="+activity);
		// activity is set in onAttach, which the fragment lifecycle calls before onCreateView.
		loggingValueDynamicListView.setAdapter(activity.getValueListAdapter());
		return view;
	}
	protected void invalidateListView(){
		// This works only after onCreateView. Before that the field is null and the call throws.
		loggingValueDynamicListView.invalidateViews();
	}
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A parent fragment is used as the listener if there is one. Without one, the activity
		// must implement TaskCompleteListener. The host activity must also be a
		// LoggingViewerActivity or the cast throws.
		Object listener = this.getParentFragment();
		if (listener == null) {
			listener = this.getActivity();
			if (!(listener instanceof TaskCompleteListener)) throw new IllegalStateException();
		}
		// The parent fragment is cast unchecked, so a parent that does not implement
		// TaskCompleteListener throws ClassCastException here.
		task = (TaskCompleteListener)listener;
		activity = (LoggingViewerActivity)this.getActivity();
	}
}
