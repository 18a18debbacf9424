/*
 * Shows a battery measurement list and a pass/warning/fail tally for one chosen search parameter.
 * onAttach takes the host, either a parent fragment or the activity, as both the
 * TaskCompleteListener and the BatteryViewerActivity. onCreateView then takes the list adapter and
 * the stored parameter from that activity, loads the parameter choices, marks the current one as
 * selected and draws the tally. A call to notifySearchSetChanged with type "parameter" writes the
 * new choice back to the activity, re-marks the choices and recounts. Because the choice is kept
 * in the activity, a recreated view restores it.
 */
package com.syverel.dpm.func.battery;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;
import com.syverel.dpm.fragment.SelectorDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class BatteryDataFragment extends Fragment {

	private int debug = 3;
	/**
	 * Set only in onAttach; onCreateView and updateResult dereference it, so the view must be
	 * created after attach.
	 */
	protected BatteryViewerActivity activity = null;
	protected TaskCompleteListener task = null;
	/**
	 * Replaced in initAdapter by the list loaded under "function_battery_parameter"; if that load
	 * throws, the previous contents are kept.
	 */
	protected List<KeyValueEntry> searchParameterList = new ArrayList<KeyValueEntry>();
	/**
	 * The chosen parameter; its key is compared with "all", "resistance", "voltage" and
	 * "temperature" to decide what is counted and shown.
	 */
	protected KeyValueEntry parameterEntry = null;
	
	protected ListView batteryValueListView = null;
	protected TextView searchParameterValueTextView = null;
	protected View batteryResultLinearLayout = null;
	protected TextView batteryResultPassTextView = null;
	protected TextView batteryResultWarningTextView = null;
	protected TextView batteryResultFailTextView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Log.v("HOGE", "onCreateView("+container+")");
		
		View rootView = inflater.inflate(
				R.layout.function_battery_value, container, false);

		batteryValueListView = (ListView) rootView.findViewById(R.id.BatteryValueListView);

		Log.v("HOGE", "activity="+activity);
		
		// The adapter belongs to the activity, so the row data outlives this fragment's view.
		batteryValueListView.setAdapter(activity.getValueListAdapter());

		// Must run before the block below, because it fills searchParameterList and binds
		// searchParameterValueTextView, which are both read next.
		initAdapter(rootView);

		parameterEntry = activity.getValueParameterEntry();

		// 初回の処理
		if (parameterEntry == null) {
			// When the activity has no stored choice yet, the first loaded entry becomes the
			// default and is written back, so later views reuse it.
			parameterEntry = searchParameterList.get(0);
			activity.setValueParameterEntry(parameterEntry);
		}
		
		// Flags every entry equal to the current choice and clears the rest, so the selector
		// dialog opens with the current choice checked.
		for (int i=0, n=searchParameterList.size(); i<n; i++) {
			KeyValueEntry entry = searchParameterList.get(i);
			entry.isSelected = entry.equals(parameterEntry);
		}
		
		searchParameterValueTextView.setText(parameterEntry.value);
		
    	// These lookups must come before updateResult, which returns early while
    	// batteryResultLinearLayout is still null.
    	batteryResultLinearLayout = rootView.findViewById(R.id.BatteryResultLinearLayout);
    	batteryResultPassTextView = (TextView)rootView.findViewById(R.id.BatteryResultPassTextView);
    	batteryResultWarningTextView = (TextView)rootView.findViewById(R.id.BatteryResultWarningTextView);
    	batteryResultFailTextView = (TextView)rootView.findViewById(R.id.BatteryResultFailTextView);

    	updateResult();

		return rootView;
	}

	/**
	 * Recounts the activity's data list under the current key. "all" counts c_judge, "resistance"
	 * counts $ResistanceStatus, and "voltage" counts only the PASS and WARNING values of
	 * $VoltageStatus. "temperature" hides the bar, and INVISIBLE keeps its space. For example,
	 * under "all", entries with c_judge PASS, FAIL and null give pass 1, warning 0 and fail 1; the
	 * null entry counts nowhere.
	 */
	protected void updateResult() {
		// Protects calls from notifySearchSetChanged that arrive before the view exists.
		if (batteryResultLinearLayout == null) return;
		
		if ("temperature".equals(parameterEntry.key)) {
			batteryResultLinearLayout.setVisibility(View.INVISIBLE);
		} else {
			batteryResultLinearLayout.setVisibility(View.VISIBLE);
			
			int passCount = 0;
			int warningCount = 0;
			int failCount = 0;

			List<KeyValueEntry> entryList = activity.getDataList();
			
			for(int i=0, n=entryList.size(); i<n; i++) {
				KeyValueEntry entry = entryList.get(i);
				
				String resistanceStatus = (String) entry.optionMap.get("$ResistanceStatus");
				String voltageStatus = (String) entry.optionMap.get("$VoltageStatus");

				if ("all".equals(parameterEntry.key)) {
					String judge = (String) entry.optionMap.get("c_judge");

					if ("PASS".equals(judge)) {
						passCount++;
					} else if ("WARNING".equals(judge)) {
						warningCount++;
					} else if ("FAIL".equals(judge)) {
						failCount++;
					}
				} else if ("resistance".equals(parameterEntry.key)) {
					if ("PASS".equals(resistanceStatus)) {
						passCount++;
					} else if ("WARNING".equals(resistanceStatus)) {
						warningCount++;
					} else if ("FAIL".equals(resistanceStatus)) {
						failCount++;
					}
				} else if ("voltage".equals(parameterEntry.key)) {
					if ("PASS".equals(voltageStatus)) {
						passCount++;
					} else if ("WARNING".equals(voltageStatus)) {
						warningCount++;
					}
				}
			}
			
			batteryResultPassTextView.setText(String.valueOf(passCount));
			
			batteryResultWarningTextView.setText(String.valueOf(warningCount));

			// The plain frame is set explicitly so that a warning highlight from an earlier count
			// is removed.
			if (warningCount>0) {
				batteryResultWarningTextView.setBackground(
						ResourcesCompat.getDrawable(getResources(), R.drawable.warning_frame, null));
			} else {
				batteryResultWarningTextView.setBackground(
						ResourcesCompat.getDrawable(getResources(), R.drawable.simple_frame, null));
			}

			// Voltage has no fail count, so the fail box is blanked and reset to the plain frame
			// instead of showing 0.
			if ("voltage".equals(parameterEntry.key)) {
				batteryResultFailTextView.setText("");
				batteryResultFailTextView.setBackground(
						ResourcesCompat.getDrawable(getResources(), R.drawable.simple_frame, null));
			} else {
				batteryResultFailTextView.setText(String.valueOf(failCount));
				if (failCount > 0) {
					batteryResultFailTextView.setBackground(
							ResourcesCompat.getDrawable(getResources(), R.drawable.fail_frame, null));
				} else {
					batteryResultFailTextView.setBackground(
							ResourcesCompat.getDrawable(getResources(), R.drawable.simple_frame, null));
				}
			}
		}
		
	}

	/**
	 * For example, "parameter" becomes "data#parameter", which is the type passed to the selector
	 * dialog.
	 */
	protected String getFragmentType(String fragmentType) {
		return "data#" + fragmentType;
	}

	protected void notifySearchSetChanged(KeyValueEntry entry, String fragmentType) {
		if (debug > 2) {
			Log.v("HOGE", "notifySearchSetChanged("+entry+", "+fragmentType+")");
		}
		// Only the "parameter" type is handled; other types are ignored apart from the log line.
		if ("parameter".equals(fragmentType)) {
			parameterEntry = entry;
			activity.setValueParameterEntry(parameterEntry);

			for (int i=0, n=searchParameterList.size(); i<n; i++) {
				KeyValueEntry tmp = searchParameterList.get(i);
				tmp.isSelected = tmp.equals(entry);
			}
			searchParameterValueTextView.setText(entry.value);

			updateResult();
		}
	}
	
	/**
	 * Scrolls with animation, and only when the list view has already been bound in onCreateView.
	 */
	protected void panningListView(int position) {
		batteryValueListView.smoothScrollToPosition(position);
	}

	// parameter選択のセットアップ
	protected void initAdapter(View rootView) {

		searchParameterValueTextView = (TextView)rootView.findViewById(R.id.BatterySearchParameterValueTextView);

		// Any exception is dropped, and searchParameterList keeps what it held before.
		try {
			searchParameterList = KeyValueEntryArrayAdapter.getList(activity, "function_battery_parameter");
		} catch (Exception e) {
		}
		
		// parameter選択ダイアログを表示
        rootView.findViewById(R.id.BatterySearchParameterLinearLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens a single-select dialog over searchParameterList, whose isSelected flags
				// mark the current choice.
				SelectorDialogFragment.newInstance(
						getResources().getString(R.string.function_battery_search_parameter),
						"SELECTOR_MODE_SINGLE",
						getFragmentType("parameter"),
						searchParameterList)
						.show(activity.getSupportFragmentManager(), "SelectorDialogFragment");
			}
		});
		
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		TaskCompleteListener listener = null;

		// A parent fragment takes precedence and is cast without a check; without one, the
		// activity must implement TaskCompleteListener or IllegalStateException is thrown.
		Fragment parentFragment = getParentFragment();
		if (parentFragment!=null) {
			listener = (TaskCompleteListener)parentFragment;
		} else {
			Activity parentActivity = getActivity();
			if (parentActivity instanceof TaskCompleteListener) {
				listener = (TaskCompleteListener)parentActivity;
			} else {
				throw new IllegalStateException(); 
			}
		}
		task = listener;

		// The same object also serves as the activity, so the cast throws ClassCastException
		// unless it is a BatteryViewerActivity.
		activity = (BatteryViewerActivity)listener;

	}
	
}
