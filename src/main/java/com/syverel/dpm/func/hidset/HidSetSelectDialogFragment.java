/*
 * Shows the first-run confirmation for device selection with a do-not-show-next-time checkbox, and
 * reports the checkbox state when the user confirms. newInstance puts the message in the
 * arguments, and initAlertDialogBuilder builds the view and keeps the checkbox. onSetCompleted
 * sends the state as TASK_MODE_CONFIRM_COMPLETED with URI "hide_at_nexttime", which the activity
 * turns into a saved preference.
 */
package com.syverel.dpm.func.hidset;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syverel.dpm.R;
import com.syverel.dpm.fragment.BaseDialogFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * 次回より非表示のダイアログ表示・選択機器
 */
// BaseDialogFragment を継承し、AlertDialog の設定項目を抽象化
public class HidSetSelectDialogFragment extends BaseDialogFragment {

	/** 次回表示しないチェックボックス */
	protected CheckBox hideAtNextTimeCheckBox = null;
	
	/**
	 * 独自のフラグメントのインスタンスを生成
	 *
	 * @param message
	 * @return
	 */
	public static HidSetSelectDialogFragment newInstance(String message) {
		// The message goes into the arguments Bundle and is read back in initAlertDialogBuilder.
		Bundle args = new Bundle();
		args.putString("message", message);
		return newInstance(args);
	}
	
	/**
	 * 独自のフラグメントのインスタンスを生成
	 *
	 * @param args
	 * @return
	 */
	public static HidSetSelectDialogFragment newInstance(Bundle args) {
		HidSetSelectDialogFragment fragment = new HidSetSelectDialogFragment();
        fragment.setArguments(args);

		return fragment;
	}
    
    // ダイアログで必要なプロパティを設定
    @Override
    protected AlertDialog.Builder initAlertDialogBuilder() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    	// メッセージ設定
    	Bundle args = getArguments();
    	// A missing message falls back to empty text.
    	String message = args.getString("message", "");

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.hide_at_nexttime_view, null);

		builder.setTitle(R.string.common_confirm);

		// メッセージ設定
		((TextView) view.findViewById(R.id.MessageTextView)).setText(message);
		
		// 次回表示しないチェックボックス
		hideAtNextTimeCheckBox = (CheckBox) view.findViewById(R.id.HideAtNextTimeCheckBox);

		// not required
		view.findViewById(R.id.OkayButton).setVisibility(View.GONE);
        builder.setView(view);

    	// The positive button is the only way to close the dialog, since setCancelable(false)
    	// below blocks back-press and outside-tap dismissal; the layout's own OK button is hidden
    	// above.
    	builder.setPositiveButton(R.string.common_confirmed, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			onSetCompleted(dialog);
    		}
    	});

    	setCancelable(false);

    	return builder;
    }
    
    /**
     * チェックボックス値を Task に渡す
     * 
     * @param dialog
     */
    protected void onSetCompleted(DialogInterface dialog) {
    	// Without a listener the choice is dropped, but the dialog still closes. The checkbox
    	// field is set in initAlertDialogBuilder, which runs before any button can be pressed.
    	if (task != null) {
    		Map<String, Object> fireResult = new HashMap<String, Object>();
    		fireResult.put("TASK_MODE", "TASK_MODE_CONFIRM_COMPLETED");
    		fireResult.put("RESULT", hideAtNextTimeCheckBox.isChecked());
    		fireResult.put("URI", "hide_at_nexttime");
    		task.taskCompleted(fireResult);
    	}
    	
    	dialog.dismiss();
    }
}
