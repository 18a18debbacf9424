/*
 * A progress dialog that callers drive from outside and poll for completion or cancellation. The
 * builder sets the title, the message, the progress text, the optional maximum and whether the
 * dialog can be cancelled. The getters and setters find the bar and the text through the live
 * dialog. Once that dialog is gone, the setters do nothing, while getProgress and isProgress
 * report a cancel unless onCancel has already set isCanceled. Each notice is a map with the mode
 * and the "type" URI.
 */
package com.syverel.dpm.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syverel.dpm.R;

import java.util.HashMap;
import java.util.Map;

public class VersionUpProgressDialogFragment extends BaseDialogFragment {

	/**
	 * At 0 the setter logging stays off; it needs a value above 2.
	 */
	private int debug			= 0;
	/**
	 * Set only in onCancel, so the pollers don't send a second cancel notice after the dialog is
	 * cancelled.
	 */
	private boolean isCanceled	= false;

	public static VersionUpProgressDialogFragment newInstance(String title, String uri, String message, String progressText, int max, boolean canCancel) {
		Bundle args = new Bundle();
		args.putString ( "title"			, title );
		args.putString ( "type"				, uri );
		args.putString ( "message"			, message );
		args.putString ( "progress_text"	, progressText );
		args.putInt    ( "max"				, max );
		args.putBoolean( "cancel"			, canCancel );
		return newInstance(args);
	}

	public static VersionUpProgressDialogFragment newInstance(Bundle args) {
		VersionUpProgressDialogFragment fragment = new VersionUpProgressDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected AlertDialog.Builder initAlertDialogBuilder() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View layout = getActivity().getLayoutInflater().inflate(R.layout.version_progress_dialog, null);

		boolean canCancel = getArguments().getBoolean("cancel", false);
		setCancelable(canCancel);

		String title 	= getArguments().getString("title");
		builder.setTitle(title);

		String message	= getArguments().getString("message");
		if(message != null) {
			TextView messageTextView = (TextView)layout.findViewById(R.id.VersionUpMessageTextView);
			messageTextView.setText(message);
		}

		String progressText	= getArguments().getString("progress_text");
		if(progressText != null) {
			TextView progressTextView = (TextView)layout.findViewById(R.id.VersionUpProgressTextView);
			progressTextView.setText(progressText);
		}

		// The bar keeps its layout maximum unless a "max" argument is present.
		if (getArguments().containsKey("max")) {
			ProgressBar versionUpProgress = (ProgressBar)layout.findViewById(R.id.VersionUpProgressBar);
			versionUpProgress.setMax(getArguments().getInt("max"));
		}

		builder.setView(layout);

		if (canCancel) {
			builder.setNegativeButton(android.R.string.cancel, null);
		}

		return builder;
	}

	public ProgressBar getProgressBar() {
		Dialog dialog = getDialog();
		if (dialog == null) {
			return null;
		}
		return (ProgressBar)dialog.findViewById(R.id.VersionUpProgressBar);
	}

	public TextView getProgressTextView() {
		Dialog dialog = getDialog();
		if (dialog == null) {
			return null;
		}
		return (TextView)dialog.findViewById(R.id.VersionUpProgressTextView);
	}

	/**
	 * Returns true both when the dialog is gone and when progress has reached the maximum. Every
	 * call made at or past the maximum sends another completed notice.
	 */
	public boolean isProgress() {
		ProgressBar versionUpProgress = getProgressBar();
		if (versionUpProgress == null) {
			if (!isCanceled) {
				taskCompleted("TASK_MODE_CANCELED");
			}
			return true;
		}
		boolean isProgress = versionUpProgress.getProgress() >= versionUpProgress.getMax() ? true : false;
		if (isProgress) {
			taskCompleted("TASK_MODE_PROGRESS_COMPLETED");
		}
		return isProgress;
	}

	public void taskCompleted(String mode) {
		String uri = getArguments().getString("type");
		if(task != null) {
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("TASK_MODE", mode);
			result.put("URI"      , uri);
			task.taskCompleted(result);
		}
	}

	/**
	 * Returns -1 when the dialog is gone, so callers can tell that case from a real position.
	 */
	public int getProgress() {
		ProgressBar versionUpProgress = getProgressBar();
		if (versionUpProgress == null) {
			if (!isCanceled) {
				taskCompleted("TASK_MODE_CANCELED");
			}
			return -1;
		}
		return versionUpProgress.getProgress();
	}

	public void setProgress(int value) {
		ProgressBar versionUpProgress = getProgressBar();
		if (debug > 2) {
			Log.v("HOGE", "setProgress(" + value + ") " + versionUpProgress);
		}
		if (versionUpProgress != null) {
			versionUpProgress.setProgress(value);
		}
	}

	public void setProgressText(String text) {
		TextView textView = getProgressTextView();
		if (debug > 2) {
			Log.v("HOGE", "setProgress(" + text + ") " + textView);
		}
		if (textView != null) {
			textView.setText(text);
		}
	}

	public void setMax(int value) {
		ProgressBar versionUpProgress = getProgressBar();
		if (debug > 2) {
			Log.v("HOGE", "setMax(" + value + ") " + versionUpProgress);
		}
		if (versionUpProgress != null) {
			versionUpProgress.setMax(value);
		}
	}

	/**
	 * Marks the cancellation before the notice, so later polls don't repeat it.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		isCanceled = true;
		taskCompleted("TASK_MODE_CANCELED");
	}

}
