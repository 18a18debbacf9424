/*
 * Shows a progress dialog, either a bar or a spinner, configured from the fragment arguments. A
 * caller pushes values through setProgress and setMax and polls isProgress or getProgress.
 * Completion and cancellation go to the inherited task through taskCompleted, which tags each
 * report with the type as URI. When polled with no dialog present, the fragment treats this as
 * cancellation. The isCanceled flag stops that path from reporting again after onCancel has
 * already reported.
 */
package com.syverel.dpm.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * ProgressDialog を表示する BaseDialogFragment クラス.
 */
public class ProgressDialogFragment extends BaseDialogFragment {
	/**
	 * setProgress and setMax log only when this is above 2, so at 0 they stay silent.
	 */
	private int debug = 0;

	/**
	 * Set in onCancel so that later polls that find no dialog do not send a second
	 * TASK_MODE_CANCELED.
	 */
	private boolean isCanceled = false;

	/**
	 * ProgressDialogFragment のインスタンス生成メソッド
	 *
	 * @param _title
	 * @param _type
	 * @param _message
	 * @param _max
	 * @param _allowBackToCancel
	 * @return ProgressDialogFragment
	 */
	public static ProgressDialogFragment newInstance(String _title, String _type, String _message, int _max, boolean _allowBackToCancel) {
		Bundle args = new Bundle();
		args.putString("title", _title);
		args.putString("type", _type);
		args.putString("message", _message);
		args.putInt("max", _max);
		args.putBoolean("cancel", _allowBackToCancel);
		return newInstance(args);
	}

	/**
	 * ProgressDialogFragment のインスタンス生成メソッド
	 *
	 * @param _args
	 * @return ProgressDialogFragment
	 */
	public static ProgressDialogFragment newInstance(Bundle _args) {
		ProgressDialogFragment frg = new ProgressDialogFragment();
		frg.setArguments(_args);
		return frg;
	}

	/**
	 * デフォルトコンストラクタ
	 */
	public ProgressDialogFragment() {
		super();
	}

	@Override
	public Dialog onCreateDialog(Bundle _savedInstanceState) {
		// Defaults to false, which makes the dialog non-cancelable by the back key unless the
		// caller opts in.
		boolean allowBackToCancel = getArguments().getBoolean("cancel", false);
		setCancelable(allowBackToCancel);

		String title = getArguments().getString("title");
		String message = getArguments().getString("message");
		// The default of 100 applies only if the key is absent. The two-argument-plus factory
		// always writes max, so a passed 0 is kept.
		int max = getArguments().getInt("max", 100);

		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(false);
		dialog.setCanceledOnTouchOutside(false);

		// For example, max 0 gives an endless spinner, while max 50 gives a bar that starts at 0
		// of 50.
		if (max <= 0) {
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		} else {
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMax(max);
			dialog.setProgress(0);
		}

		// The Cancel button exists only for cancelable dialogs. Its cancel() call reaches
		// onCancel, which reports the cancellation.
		if (allowBackToCancel) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getResources().getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface _dialog, int _which) {
						_dialog.cancel();
					}
				});
		}

		return dialog;
	}

	/**
	 * プログレス中か否か
	 * true -> プログレス処理中ではない
	 *
	 * @return boolean
	 */
	public boolean isProgress() {
		// Returns true when the dialog is gone or progress has reached max. For example, 100 of
		// 100 returns true and 99 of 100 returns false.
		ProgressDialog dialog = (ProgressDialog) getDialog();
		boolean isProgress = false;

		if (dialog == null) {
			isProgress = true;
			if (!isCanceled) {
				// With no dialog and no earlier onCancel, every call to this method sends another
				// cancellation report.
				taskCompleted("TASK_MODE_CANCELED");
			}
		} else {
			int current = dialog.getProgress();
			int max = dialog.getMax();
			isProgress = (current >= max);

			if (isProgress) {
				// Fires on each call while current is at or above max, not just on the first one.
				taskCompleted("TASK_MODE_PROGRESS_COMPLETED");
			}
		}

		return isProgress;
	}

	/**
	 * @return String
	 */
	public String getType() {
		return getArguments().getString("type");
	}

	/**
	 * task.taskCompleted<br>
	 *
	 * @param _mode
	 *            TASK_MODE
	 */
	public void taskCompleted(String _mode) {
		// The type goes out as URI so the receiver can tell which progress dialog reported.
		String type = getArguments().getString("type");

		if (task != null) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("TASK_MODE", _mode);
			map.put("URI", type);
			task.taskCompleted(map);
		}
	}

	/**
	 * @return ProgressDialog
	 */
	public ProgressDialog getProgressDialog() {
		return (ProgressDialog) getDialog();
	}

	/**
	 * @return int
	 */
	public int getProgress() {
		ProgressDialog dialog = (ProgressDialog) getDialog();
		if (dialog == null) {
			if (!isCanceled) {
				taskCompleted("TASK_MODE_CANCELED");
			}
			// A value of -1 tells the caller that there is no dialog left to read.
			return -1;
		} else {
			return dialog.getProgress();
		}
	}

	/**
	 * @param _progress
	 *            int
	 */
	public void setProgress(int _progress) {
		if (debug > 2) {
			Log.v("HOGE", "setProgress(" + _progress + ")");
		}
		ProgressDialog dialog = (ProgressDialog) getDialog();
		if (dialog != null) {
			// Updates are silently dropped when no dialog exists.
			dialog.setProgress(_progress);
		}
	}

	/**
	 * @param _max
	 *            int
	 */
	public void setMax(int _max) {
		if (debug > 2) {
			Log.v("HOGE", "setMax(" + _max + ")");
		}
		ProgressDialog dialog = (ProgressDialog) getDialog();
		if (debug > 2) {
			Log.v("HOGE", "dialog=" + dialog);
		}
		if (dialog != null) {
			dialog.setMax(_max);
		}
	}

	@Override
	public void onCancel(DialogInterface _dialog) {
		super.onCancel(_dialog);
		// The flag is set before reporting so that polls during or after the callback do not
		// report again.
		isCanceled = true;
		taskCompleted("TASK_MODE_CANCELED");
	}
}
