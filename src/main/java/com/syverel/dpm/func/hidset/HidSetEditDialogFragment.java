/*
 * Builds the confirmation dialog, with a hide-next-time checkbox, that HidSetEditActivity shows
 * before setting a new HID set. newInstance packs the message into the arguments, and
 * initAlertDialogBuilder builds the view from them. The execute button reports the checkbox state
 * to the listener in task as a TASK_MODE_CONFIRM_COMPLETED result, while Cancel reports nothing.
 */
package com.syverel.dpm.func.hidset;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syverel.dpm.R;
import com.syverel.dpm.fragment.BaseDialogFragment;

import java.util.HashMap;
import java.util.Map;

public class HidSetEditDialogFragment extends BaseDialogFragment {

	/**
	 * Assigned when the dialog is built and read in onSetCompleted, so the dialog must be built
	 * before the button can report.
	 */
	protected CheckBox hideAtNextTimeCheckBox=null;

	
	public static HidSetEditDialogFragment newInstance(String message){
		Bundle bundle = new Bundle();
		bundle.putString("message",message);
		return newInstance(bundle);
	}

	public static HidSetEditDialogFragment newInstance(Bundle arguments){
		HidSetEditDialogFragment fragment = new HidSetEditDialogFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	protected AlertDialog.Builder initAlertDialogBuilder() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		Bundle args = getArguments();
		// A missing message shows as empty text.
		String message = args.getString("message", "");

		View customView = getActivity().getLayoutInflater().inflate(R.layout.hide_at_nexttime_view,null);
		dialogBuilder.setTitle(R.string.common_confirm);
		TextView messageView = (TextView)customView.findViewById(R.id.MessageTextView);
		messageView.setText(message);
		hideAtNextTimeCheckBox = (CheckBox)customView.findViewById(R.id.HideAtNextTimeCheckBox);
		// The layout's own OK button is hidden because the dialog's execute and cancel buttons
		// take its place.
		customView.findViewById(R.id.OkayButton).setVisibility(View.GONE);
		dialogBuilder.setView(customView);
		
		dialogBuilder.setPositiveButton(R.string.common_execute, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				onSetCompleted(dialog);
			}
		});
		dialogBuilder.setNegativeButton(android.R.string.cancel,null);
		return dialogBuilder;
	}

	protected void onSetCompleted(DialogInterface dialog){
		// Without a listener the dialog still closes, but the caller is never told.
		if(task!=null){
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("TASK_MODE","TASK_MODE_CONFIRM_COMPLETED");
			result.put("RESULT", hideAtNextTimeCheckBox.isChecked());
			result.put("URI", "hide_at_nexttime");
			task.taskCompleted(result);
		}
		dialog.dismiss();
	}

}
