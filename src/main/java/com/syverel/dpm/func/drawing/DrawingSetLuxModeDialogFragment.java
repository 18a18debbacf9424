/*
 * Dialog that lets the user choose a lux mode from a radio group. The "mode" argument decides
 * which button starts checked. On OK, the checked button's tag is sent to the fragment's task as a
 * KeyValueEntry with mode TASK_MODE_RADIO_GROUP_SELECTOR_COMPLETED and URI "lux_mode", and the
 * dialog closes.
 */
package com.syverel.dpm.func.drawing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.R;
import com.syverel.dpm.fragment.BaseDialogFragment;

import java.util.HashMap;
import java.util.Map;

public class DrawingSetLuxModeDialogFragment extends BaseDialogFragment
{
	/** debug */
	private int debug = 1;

	/**
	 * LuxMode RadioGroup
	 */
	protected RadioGroup drawingLuxModeRadioGroup = null;

	/**
	 * instance creating method
	 */
	public static DrawingSetLuxModeDialogFragment newInstance(String mode)
	{
		Bundle args = new Bundle();
		args.putString("mode", mode);
		// Both factories end here, so a caller holding a Bundle can pass it directly, with "mode"
		// already inside.
		return newInstance(args);
	}

	public static DrawingSetLuxModeDialogFragment newInstance(Bundle args)
	{
		DrawingSetLuxModeDialogFragment fragment = new DrawingSetLuxModeDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	protected AlertDialog.Builder initAlertDialogBuilder()
	{
		// ダイアログの作成と初期化
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// 引数の取得
		Bundle args = this.getArguments();
		// A missing key gives an empty string, which the check below treats like every value other
		// than "off".
		final String mode = args.getString("mode", "");

		// ルクスモード設定用のレイアウトを設定する
		View view = getActivity().getLayoutInflater().inflate(R.layout.function_drawing_set_lux_mode_confirm_view, null);
		builder.setTitle(R.string.common_confirm);

		drawingLuxModeRadioGroup = view.findViewById(R.id.DrawingLuxModeRadioGroup);
		RadioButton targetRadioButton;
		// Only "off" checks the normal button; any other value, including an empty one, checks the
		// lux button. This also ensures one button is always checked when OK is pressed.
		if ("off".equals(mode))
			targetRadioButton = view.findViewById(R.id.DrawingLuxModeNormalRadioButton);
		else
			targetRadioButton = view.findViewById(R.id.DrawingLuxModeLuxRadioButton);
		targetRadioButton.setChecked(true);

		builder.setView(view);

		// OKボタン動作
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				onSetCompleted(dialog);
			}
		});

		// Cancel Button
		builder.setNegativeButton(android.R.string.cancel, null);

		return builder;
	}

	/**
	 * 設定を実行し終了
	 */
	protected void onSetCompleted(DialogInterface dialog)
	{
		if (task != null) {

			// The checked id is turned back into a child index and then a child view. This depends
			// on one button being checked, which the preset at dialog creation ensures.
			int checked = drawingLuxModeRadioGroup.indexOfChild(drawingLuxModeRadioGroup.findViewById(drawingLuxModeRadioGroup.getCheckedRadioButtonId()));

			RadioButton radioButton = (RadioButton)drawingLuxModeRadioGroup.getChildAt(checked);
			// The tag set in the layout holds the mode string and is used as both key and value of
			// the reported entry.
			String luxMode = (String)radioButton.getTag();

			KeyValueEntry entry = new KeyValueEntry(luxMode, luxMode);

			// With debug at 1, this log is off unless the field is raised above 2.
			if (debug > 2)
				Log.v("HOGE", "LuxMode : " + luxMode);

			Map<String, Object> params = new HashMap<>();
			params.put("TASK_MODE", "TASK_MODE_RADIO_GROUP_SELECTOR_COMPLETED");
			params.put("RESULT", entry);
			params.put("URI", "lux_mode");

			task.taskCompleted(params);
		}

		// The dialog closes even when no task is set, in which case the choice is not reported.
		dialog.dismiss();
	}
}
