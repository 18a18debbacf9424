/*
 * Dialog for choosing a measurement range from five radio buttons. Their labels and tags depend on
 * the ct argument. newInstance packs the title, type, value and ct into the fragment arguments.
 * initAlertDialogBuilder inflates the view and relabels and retags the buttons. It checks the
 * button whose tag equals value, or AUTO if none matches. Each button's click listener keeps at
 * most one of the five checked. The positive button sends the checked button's tag and label, with
 * type as URI, to the shared task callback.
 */
package com.syverel.dpm.func.harmonic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;

import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.R;
import com.syverel.dpm.fragment.BaseDialogFragment;

import java.util.HashMap;
import java.util.Map;

public class HarmonicRangeSelectorDialogFragment extends BaseDialogFragment {

	private int debug = 3;

	protected RadioButton harmonicRangeAutoRadioButton = null;
	protected RadioButton harmonicRangeX1RadioButton = null;
	protected RadioButton harmonicRangeX10RadioButton = null;
	protected RadioButton harmonicRangeX100RadioButton = null;
	protected RadioButton harmonicRange600vRadioButton = null;

	/**
	 * The type is not used to build the dialog and is only passed back as URI. The value is
	 * matched against button tags to preselect one.
	 */
	public static HarmonicRangeSelectorDialogFragment newInstance(String title, String type, String value, String ct){
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("type", type);
		args.putString("value", value);
		args.putString("ct", ct);

		return newInstance(args);
	}
	/**
	 * The bundle is read back later by initAlertDialogBuilder and onRangeSelectorCompleted.
	 */
	public static HarmonicRangeSelectorDialogFragment newInstance(Bundle args){
		HarmonicRangeSelectorDialogFragment instance = new HarmonicRangeSelectorDialogFragment();
		instance.setArguments(args);

		return instance;
	}

	@Override
	protected AlertDialog.Builder initAlertDialogBuilder() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		String title = getArguments().getString("title");
		String value = getArguments().getString("value");
		String ct = getArguments().getString("ct");

		View rootView = getActivity().getLayoutInflater().inflate(R.layout.function_harmonic_range_selector_view, null);

		harmonicRangeAutoRadioButton = (RadioButton)rootView.findViewById(R.id.HarmonicRangeAutoRadioButton);
		harmonicRangeX1RadioButton = (RadioButton)rootView.findViewById(R.id.HarmonicRangeX1RadioButton);
		harmonicRangeX10RadioButton = (RadioButton)rootView.findViewById(R.id.HarmonicRangeX10RadioButton);
		harmonicRangeX100RadioButton = (RadioButton)rootView.findViewById(R.id.HarmonicRangeX100RadioButton);
		harmonicRange600vRadioButton = (RadioButton)rootView.findViewById(R.id.HarmonicRange600vRadioButton);

		//CTによって値を変える
		if ("1_10".equals(ct)){
			harmonicRangeX1RadioButton.setText(R.string.function_harmonic_range_6000a_label);
			harmonicRangeX10RadioButton.setText(R.string.function_harmonic_range_600a_label);
			harmonicRangeX100RadioButton.setText(R.string.function_harmonic_range_60a_label);
		}else if ("1_100".equals(ct)){
			// For 1_100 the first button is labelled 6000A with tag x10, and the second 600A with
			// tag x100. The 60A button gets an empty tag and is disabled.
			harmonicRangeX1RadioButton.setText(R.string.function_harmonic_range_6000a_label);
			harmonicRangeX1RadioButton.setTag("x10");
			harmonicRangeX10RadioButton.setText(R.string.function_harmonic_range_600a_label);
			harmonicRangeX10RadioButton.setTag("x100");
			harmonicRangeX100RadioButton.setText(R.string.function_harmonic_range_60a_label);
			harmonicRangeX100RadioButton.setTag("");
			harmonicRangeX100RadioButton.setEnabled(false);
		}else if ("1_1000".equals(ct)){
			// For 1_1000 only the 6000A button, tagged x100, stays enabled. The other two get
			// empty tags and are disabled.
			harmonicRangeX1RadioButton.setText(R.string.function_harmonic_range_6000a_label);
			harmonicRangeX1RadioButton.setTag("x100");
			harmonicRangeX10RadioButton.setText(R.string.function_harmonic_range_600a_label);
			harmonicRangeX10RadioButton.setTag("");
			harmonicRangeX100RadioButton.setText(R.string.function_harmonic_range_60a_label);
			harmonicRangeX100RadioButton.setTag("");
			//無効にする
			harmonicRangeX10RadioButton.setEnabled(false);
			harmonicRangeX100RadioButton.setEnabled(false);
		}else{
			// With any other ct, including null, the labels are 600A, 60A and 6A.
			harmonicRangeX1RadioButton.setText(R.string.function_harmonic_range_600a_label);
			harmonicRangeX10RadioButton.setText(R.string.function_harmonic_range_60a_label);
			harmonicRangeX100RadioButton.setText(R.string.function_harmonic_range_6a_label);
		}

		// This must run after the tags are set above, because preselection compares value with
		// each button's tag.
		initRadioButton(harmonicRangeAutoRadioButton, value);
		initRadioButton(harmonicRangeX1RadioButton, value);
		initRadioButton(harmonicRangeX10RadioButton, value);
		initRadioButton(harmonicRangeX100RadioButton, value);
		initRadioButton(harmonicRange600vRadioButton, value);

		//どれも選択されていなかった場合にはAUTOを選択状態にする
		if (harmonicRangeAutoRadioButton.isChecked() == false
				&& harmonicRangeX1RadioButton.isChecked() == false
				&& harmonicRangeX10RadioButton.isChecked() == false
				&& harmonicRangeX100RadioButton.isChecked() == false
				&& harmonicRange600vRadioButton.isChecked() == false){
			// This fallback makes sure some button is checked when value matched no tag.
			harmonicRangeAutoRadioButton.setChecked(true);
		}

		builder.setTitle(title);
		builder.setView(rootView);

		builder.setPositiveButton(R.string.common_select, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				onRangeSelectorCompleted(dialog);
			}
		});

		// A null listener means Cancel dismisses without calling the task.
		builder.setNegativeButton(android.R.string.cancel, null);

		return builder;
	}

	private void initRadioButton(final RadioButton radioButton, String value){
		radioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener acts only when the clicked button ends up checked. It clears all
				// five and re-checks this one, so at most one stays checked.
				if (radioButton.isChecked()) {
					harmonicRangeAutoRadioButton.setChecked(false);
					harmonicRangeX1RadioButton.setChecked(false);
					harmonicRangeX10RadioButton.setChecked(false);
					harmonicRangeX100RadioButton.setChecked(false);
					harmonicRange600vRadioButton.setChecked(false);

					radioButton.setChecked(true);
				}
			}
		});

		//最初に渡された値に設定する
		if (radioButton.getTag().equals(value)) {
			radioButton.setChecked(true);
		}
	}

	protected void onRangeSelectorCompleted(DialogInterface dialog) {
		String type = getArguments().getString("type");

		// The dialog is dismissed below whether or not a task is set.
		if (task != null) {
			//選択した項目を渡す
			Map<String, Object> arguments = new HashMap<String, Object>();

			RadioButton radioButton;
			// The first checked button in this order wins. If none is checked, AUTO is reported.
			if (harmonicRangeAutoRadioButton.isChecked()) {
				radioButton = harmonicRangeAutoRadioButton;
			}else if (harmonicRangeX1RadioButton.isChecked()) {
				radioButton = harmonicRangeX1RadioButton;
			}else if (harmonicRangeX10RadioButton.isChecked()) {
				radioButton = harmonicRangeX10RadioButton;
			}else if (harmonicRangeX100RadioButton.isChecked()) {
				radioButton = harmonicRangeX100RadioButton;
			}else if (harmonicRange600vRadioButton.isChecked()) {
				radioButton = harmonicRange600vRadioButton;
			}else{
				radioButton = harmonicRangeAutoRadioButton;
			}
			// The key is the button tag and the value is its visible label, such as the 6000A
			// text.
			KeyValueEntry value = new KeyValueEntry((String)radioButton.getTag(), String.valueOf(radioButton.getText()));

			if (debug > 2) Log.v("HOGE", "value=" + value);
			arguments.put("TASK_MODE", "TASK_MODE_RADIO_GROUP_SELECTOR_COMPLETED");
			arguments.put("RESULT", value);
			arguments.put("URI", type);
			task.taskCompleted(arguments);
		}

		dialog.dismiss();
	}
}
