/*
 * Asks for confirmation with a message and a checkbox. On OK it reports whether the checkbox was
 * ticked, under the fixed URI hide_at_nexttime. The layout's own OK button is hidden, so the
 * dialog's positive button is the only way to confirm; cancelling reports nothing.
 */
package com.syverel.dpm.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syverel.dpm.R;

import java.util.HashMap;
import java.util.Map;

public class HideAtNextTimeDialogFragment extends BaseDialogFragment {
	protected CheckBox hideAtNextTimeCheckBox = null;

	public static HideAtNextTimeDialogFragment newInstance(final String message) {
		Bundle args = new Bundle();
		args.putString("message", message);

		return newInstance(args);
	}

	public static HideAtNextTimeDialogFragment newInstance(final Bundle args) {
		HideAtNextTimeDialogFragment fragment = new HideAtNextTimeDialogFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	protected AlertDialog.Builder initAlertDialogBuilder() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// A missing message shows as empty text rather than null.
		String message = getArguments().getString("message", "");

		View view = getActivity().getLayoutInflater().inflate(R.layout.hide_at_nexttime_view, null);

		builder.setTitle(R.string.common_confirm);

		TextView messageTextView = view.findViewById(R.id.MessageTextView);
		messageTextView.setText(message);

		hideAtNextTimeCheckBox = view.findViewById(R.id.HideAtNextTimeCheckBox);

		View okayButton = view.findViewById(R.id.OkayButton);
		okayButton.setVisibility(View.GONE);

		builder.setView(view);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onSetCompleted(dialog);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);

		return builder;
	}

	/**
	 * RESULT is the checkbox state as a Boolean; the dialog is dismissed whether or not a task
	 * listener is set.
	 */
	protected void onSetCompleted(final DialogInterface dialog) {
		if (task != null) {
			Map<String, Object> result = new HashMap<>();
			result.put("TASK_MODE", "TASK_MODE_CONFIRM_COMPLETED");
			result.put("RESULT", hideAtNextTimeCheckBox.isChecked());
			result.put("URI", "hide_at_nexttime");

			task.taskCompleted(result);
		}

		dialog.dismiss();
	}
}
