/*
 * A dialog that lets the user pick an integer on a seek bar between a minimum and a maximum,
 * moving in fixed steps. The factories pack the settings into the fragment arguments.
 * initAlertDialogBuilder reads them back to build the view. The positive button calls
 * onSeekBarCompleted, and every slider callback calls onSeekBarChanged. Both map the bar position
 * back to a value and hand a result map, tagged with the "type" URI, to the inherited task. Both
 * re-read the same arguments and clamp the step the same way, so the two conversions must stay in
 * step with the one in the builder.
 */
package com.syverel.dpm.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvador.android.util.FenvaDorUtil;
import com.syverel.dpm.R;

import java.util.HashMap;
import java.util.Map;

public class SeekBarDialogFragment extends BaseDialogFragment {

	/**
	 * Any value above 2 turns on the verbose logging of the reported value text.
	 */
	private int debug				= 3;

	/**
	 * Set while the builder is built and read when OK is pressed, so the OK path needs the builder
	 * to have run first.
	 */
	protected SeekBar editSeekBar	= null;

	/**
	 * Uses a step of 1 and no gravity.
	 */
	public static SeekBarDialogFragment newInstance(String title, String uri, int value, String unit, int min, int max) {
		return newInstance(title, uri, value, unit, min, max, 1, null);
	}

	public static SeekBarDialogFragment newInstance(String title, String uri, int value, String unit, int min, int max, int step) {
		return newInstance(title, uri, value, unit, min, max, step, null);
	}

	/**
	 * A gravity of null leaves the window where the platform puts it; the unit text is stored
	 * under "hint" and the URI under "type".
	 */
	public static SeekBarDialogFragment newInstance(String title, String uri, int value, String unit, int min, int max, int step, String gravity) {
		Bundle args = new Bundle();
		args.putString( "title"		, title );
		args.putString( "type"		, uri );
		args.putInt	  ( "value"		, value );
		args.putString( "hint"		, unit );
		args.putInt	  ( "min"		, min );
		args.putInt	  ( "max"		, max );
		args.putInt	  ( "step"		, step );
		args.putString( "gravity"	, gravity );
		return newInstance(args);
	}

	public static SeekBarDialogFragment newInstance(Bundle args) {
		SeekBarDialogFragment fragment = new SeekBarDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Reads the same defaults used by the change and completion handlers (min 0, max 100, step 1),
	 * so a missing argument gives the same mapping in all three places.
	 */
	@Override
	protected AlertDialog.Builder initAlertDialogBuilder() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String title		= getArguments().getString("title");
		int value 			= getArguments().getInt("value", 0);
		String unit			= getArguments().getString("hint");
		int minVal 			= getArguments().getInt("min", 0);
		int maxVal 			= getArguments().getInt("max", 100);
		int step			= getArguments().getInt("step", 1);
		// A step of zero or less is forced to 1, which also keeps the divisions below from
		// dividing by zero.
		if (step < 1) {
			step = 1;
		}

		View layout 		= getActivity().getLayoutInflater().inflate(R.layout.seek_bar_view, null);

		// the seek bar position counts steps from the minimum value
		editSeekBar			= (SeekBar) layout.findViewById(R.id.EditSeekBar);
		// Integer division drops any remainder. For example, min 10, max 95 and step 10 give a bar
		// maximum of 8, so the highest value the bar can report is 8*10+10 = 90.
		editSeekBar.setMax((maxVal-minVal)/step);
		// The start value is truncated to a step as well: value 37 with min 10 and step 10 gives
		// position 2, which reads back as 30.
		int progress		= (value-minVal)/step;
		editSeekBar.setProgress(progress);

		// All three callbacks report, so the task sees each move as well as the start and end of
		// each touch, and the message string tells them apart.
		editSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				onSeekBarChanged(seekBar, "onProgressChanged");
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				onSeekBarChanged(seekBar, "onStartTrackingTouch");
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				onSeekBarChanged(seekBar, "onStopTrackingTouch");
			}

		});

		TextView annotationTextView = (TextView)layout.findViewById(R.id.AnnotationTextView);
		// The unit label is hidden when FenvaDorUtil.isNullOrNone accepts the unit; otherwise it
		// shows the unit text.
		if (FenvaDorUtil.isNullOrNone(unit)) {
			annotationTextView.setVisibility(View.GONE);
		} else {
			annotationTextView.setText(unit);
		}

		builder.setTitle(title);
		builder.setView(layout);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				onSeekBarCompleted(dialog);
			}
		});

		// Cancel has no listener of its own and sends no seek-bar result.
		builder.setNegativeButton(android.R.string.cancel, null);

		return builder;
	}

	/**
	 * If the builder is null, the fragment stops acting as a dialog and returns no Dialog. The
	 * gravity argument only moves the window for the exact strings "BOTTOM" or "TOP"; any other
	 * non-null string writes the attributes back unchanged.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = null;
		AlertDialog.Builder builder = initAlertDialogBuilder();
		if (builder != null) {
			dialog = builder.create();
			String gravity = getArguments().getString("gravity");
			if (gravity != null) {
				WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
				if ("BOTTOM".equals(gravity)) {
					lp.gravity = Gravity.BOTTOM;
				} else if ("TOP".equals(gravity)) {
					lp.gravity = Gravity.TOP;
				}
				dialog.getWindow().setAttributes(lp);
			}
		} else {
			super.setShowsDialog(false);
		}
		return dialog;
	}

	/**
	 * Sends a TASK_MODE_SEEK_BAR_CHANGED map with the value as text and the callback name as
	 * MESSAGE. Nothing is built when no task is set.
	 */
	protected void onSeekBarChanged(SeekBar seekBar, String message) {
		String uri = getArguments().getString("type");
		if (task != null) {
			int progress = seekBar.getProgress();
			int minVal 	= getArguments().getInt("min", 0);
			int step 	= getArguments().getInt("step", 1);
			if (step < 1) {
				step = 1;
			}
			// This is the inverse of the builder's mapping: position 3 with min 10 and step 10
			// gives "40".
			int value	= progress*step + minVal;
			String text	= String.valueOf(value);
			if(debug > 2) {
				Log.v("HOGE", "text=" + text);
			}
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("TASK_MODE", "TASK_MODE_SEEK_BAR_CHANGED");
			result.put("RESULT"   , text);
			result.put("URI"      , uri);
			result.put("MESSAGE"  , message);
			task.taskCompleted(result);
		}
	}

	/**
	 * The dismissed notice carries only the mode and the URI, with no RESULT value.
	 */
	@Override
	protected void onDismissTaskCompleted() {
		if(task != null) {
			String uri = getArguments().getString("type");
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("TASK_MODE", "TASK_MODE_DISMISSED");
			result.put("URI"      , uri);
			task.taskCompleted(result);
		}
	}

	/**
	 * Reads the position from the stored seek bar rather than from a parameter, then always
	 * dismisses, even with no task.
	 */
	protected void onSeekBarCompleted(DialogInterface dialog) {
		String uri = getArguments().getString("type");
		if (task != null) {
			int progress = editSeekBar.getProgress();
			int minVal 	= getArguments().getInt("min", 0);
			int step 	= getArguments().getInt("step", 1);
			if (step < 1) {
				step = 1;
			}
			int value = progress*step + minVal;
			String text = String.valueOf(value);
			if(debug > 2) {
				Log.v("HOGE", "text=" + text);
			}
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("TASK_MODE", "TASK_MODE_SEEK_BAR_COMPLETED");
			result.put("RESULT"   , text);
			result.put("URI"      , uri);
			task.taskCompleted(result);
		}
		dialog.dismiss();
	}

}
