/*
 * Shows a full-screen dialog with no title and a transparent background, holding the loading
 * layout. Whether it can be cancelled comes from the cancel argument, which defaults to false. A
 * cancellation is reported to the task listener as TASK_MODE_CANCELED.
 */
package com.syverel.dpm.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.syverel.dpm.R;

import java.util.HashMap;
import java.util.Map;

public class LoadingDialogFragment extends BaseDialogFragment {
	private final int debug = 0;

	public static LoadingDialogFragment newInstance(final boolean cancelable) {
		Bundle args = new Bundle();
		args.putBoolean("cancel", cancelable);

		return newInstance(args);
	}

	public static LoadingDialogFragment newInstance(final Bundle args) {
		LoadingDialogFragment fragment = new LoadingDialogFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// KEYCODE_BACK対応
		boolean cancelable = getArguments().getBoolean("cancel", false);
		setCancelable(cancelable);
		if (debug > 2) Log.v("HOGE", "cancelable=" + cancelable);

		// ローディングダイアログの配置と内容を設定
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black);
		View loadingDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.loading_dialog, null);

		//ダイアログのタイトルなし
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		//ダイアログの背景を透明にする
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		//ダイアログにxmlを入れる
		dialog.setContentView(loadingDialogView);

		return dialog;
	}

	/**
	 * Reports any given mode to the task listener. URI comes from the type argument, which
	 * newInstance never sets, so it is null unless the caller's Bundle carries one.
	 */
	public void taskCompleted(final String taskMode) {
		String uri = getArguments().getString("type");

		if (task != null) {
			Map<String, Object> result = new HashMap<>();
			result.put("TASK_MODE", taskMode);
			result.put("URI", uri);

			task.taskCompleted(result);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Reached only when the dialog was made cancelable; a plain dismiss does not come through
		// here.
		taskCompleted("TASK_MODE_CANCELED");
	}
}
