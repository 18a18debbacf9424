/*
 * A fragment that shows a 24-hour time picker preset from an "H:mm" string and reports the chosen
 * time to the inherited task. onAttach stores the fragment itself as the listener, and
 * onCreateDialog hands that listener to the platform dialog, so onAttach must run first. onTimeSet
 * then formats the time and sends it.
 */
package com.syverel.dpm.fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.TimePicker;

import com.fenvador.android.util.FenvaDorUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class TimePickerDialogFragment extends BaseDialogFragment implements TimePickerDialog.OnTimeSetListener {

	private TimePickerDialog.OnTimeSetListener mListener;
	private int debug = 3;

	public static TimePickerDialogFragment newInstance(String title, String uri, String time) {
		Bundle args = new Bundle();
		args.putString( "title", title );
		args.putString( "type" , uri );
		args.putString( "time" , time );
		return newInstance(args);
	}

	public static TimePickerDialogFragment newInstance(Bundle args) {
		TimePickerDialogFragment fragment = new TimePickerDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mListener = this;
	}

	/**
	 * A null time, or one with no colon, throws inside the try and falls back to the current hour
	 * and minute. A part that FenvaDorUtil.s2i cannot read falls back to the current value for
	 * that field. For example, "7:05" gives 7 and 5.
	 */
	@Override
	public Dialog onCreateDialog(Bundle bundle) {

		int hour;
		int min;
		Calendar cal 	= Calendar.getInstance();
		String time 	= getArguments().getString("time");

		// expects "H:mm"; falls back to the current time
		try {
			int index = time.indexOf(":");
			hour = FenvaDorUtil.s2i(time.substring(0, index), cal.get(Calendar.HOUR_OF_DAY));
			min  = FenvaDorUtil.s2i(time.substring(index+1)	, cal.get(Calendar.MINUTE));
		} catch (Exception e) {
			hour = cal.get(Calendar.HOUR_OF_DAY);
			min  = cal.get(Calendar.MINUTE);
		}
		if(debug > 2) {
			Log.v("HOGE", hour + ":" + min);
		}

		return new TimePickerDialog(getActivity(), getConstructorListener(), hour, min, true);
	}

	private TimePickerDialog.OnTimeSetListener getConstructorListener() {
		return mListener;
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

		String uri 		= getArguments().getString("type");
		// Only the minute is zero-padded: 9 and 5 become "9:05", and 14 and 30 become "14:30".
		String timeText	= hourOfDay + ":" + (minute < 10 ? ("0" + minute) : minute);

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("TASK_MODE", "TASK_MODE_TIME_PICK");
		result.put("URI"      , uri);
		result.put("time"     , timeText);
		task.taskCompleted(result);
	}

}
