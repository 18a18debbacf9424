/*
 * Lets the user pick one number from the range min to max in steps of step. The range is expanded
 * into a list of strings used as the picker's displayed values, so the picker itself works with
 * indices 0 to size minus one. On OK the chosen index is mapped back to its string and reported as
 * the result.
 */
package com.syverel.dpm.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.fenvador.android.util.FenvaDorUtil;
import com.syverel.dpm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NumberPickerDialogFragment extends BaseDialogFragment {
	private final int debug = 3;
	protected NumberPicker selectNumberPicker = null;

	/**
	 * Holds the displayed strings; the builder fills it, and onNumberPickerCompleted turns the
	 * picker's index back into a number through it.
	 */
	protected List<String> list = new ArrayList<>();

	public static NumberPickerDialogFragment newInstance(final String title, final String uri, final int value, final String hint, final int min, final int max) {
		return newInstance(title, uri, value, hint, min, max, 1);
	}

	public static NumberPickerDialogFragment newInstance(final String title, final String uri, final int value, final String hint, final int min, final int max, final int step) {
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("type", uri);
		args.putInt("value", value);
		args.putString("hint", hint);
		args.putInt("min", min);
		args.putInt("max", max);
		args.putInt("step", step);

		return newInstance(args);
	}

	public static NumberPickerDialogFragment newInstance(final Bundle args) {
		NumberPickerDialogFragment fragment = new NumberPickerDialogFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	protected AlertDialog.Builder initAlertDialogBuilder() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		String title = getArguments().getString("title");

		int value = getArguments().getInt("value", 0);
		String hint = getArguments().getString("hint");
		int min = getArguments().getInt("min", 0);
		int max = getArguments().getInt("max", 100);
		int step = getArguments().getInt("step", 1);

		View view = getActivity().getLayoutInflater().inflate(R.layout.number_picker_view, null);

		selectNumberPicker = view.findViewById(R.id.SelectNumberPicker);

		// Cleared so that building the dialog again does not append a second copy of the range.
		list.clear();

		int index_value = -1;
		int index = 0;

		// With min 0, max 10 and step 5, the list is "0", "5", "10", and a value of 5 gives index
		// 1. A value off the step grid, such as 7, leaves index_value at -1, so no preselection is
		// made. The last entry falls below max when max minus min is not a multiple of step.
		for (int number = min; number <= max; number += step) {
			list.add(String.valueOf(number));

			if (number == value) {
				index_value = index;
			}
			index++;
		}

		// Displayed values are set before the min and max, so the array already covers every index
		// when the new range is applied.
		selectNumberPicker.setDisplayedValues(FenvaDorUtil.a2s(list));
		selectNumberPicker.setMinValue(0);
		selectNumberPicker.setMaxValue(list.size() - 1);

		if (index_value != -1) {
			selectNumberPicker.setValue(index_value);
		}

		if (FenvaDorUtil.isNullOrNone(hint) == false) {
			TextView hintTextView = view.findViewById(R.id.NumberPickerHintTextView);
			hintTextView.setText(hint);
		}

		builder.setTitle(title);
		builder.setView(view);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onNumberPickerCompleted(dialog);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);

		return builder;
	}

	protected void onNumberPickerCompleted(final DialogInterface dialog) {
		String uri = getArguments().getString("type");

		if (task != null) {
			int value = selectNumberPicker.getValue();
			// An index outside the list falls back to an empty string; RESULT is the number as
			// text, not the index.
			String text = (value >= 0 && value < list.size()) ? list.get(value) : "";
			if (debug > 2) Log.v("HOGE", "text=" + text);

			Map<String, Object> result = new HashMap<>();
			result.put("TASK_MODE", "TASK_MODE_NUMBER_PICKER_COMPLETED");
			result.put("RESULT", text);
			result.put("URI", uri);

			task.taskCompleted(result);
		}

		dialog.dismiss();
	}
}
