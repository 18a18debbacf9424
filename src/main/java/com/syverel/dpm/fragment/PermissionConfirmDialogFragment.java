/*
 * Builds a confirmation dialog whose message, optional "hide next time" checkbox and buttons
 * depend on a mode string stored in the fragment arguments. The static factory packs the inputs
 * into a Bundle, and initAlertDialogBuilder reads them back when the dialog is built. Each button
 * reports to the inherited task listener with a map of TASK_MODE, URI (the type) and sometimes
 * RESULT, asks for permissions itself, or opens a finish dialog. The checkbox is stored in a field
 * so that click handlers, which run after the builder is returned, can read its state.
 */
package com.syverel.dpm.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionConfirmDialogFragment extends BaseDialogFragment {

	/**
	 * Assigned in initAlertDialogBuilder and read by the Set and Not set handlers, so it is only
	 * valid once the dialog has been built.
	 */
	protected CheckBox hideAtNextTimeCheckBox = null;
	
	/**
	 * PermissionConfirmDialogFragment のインスタンス生成メソッド
	 * @param _type
	 * @param _message
	 * @param _mode
	 * @param _finishMessage
	 * @param _requestCode
     * @return PermissionConfirmDialogFragment
     */
	public static PermissionConfirmDialogFragment newInstance(String _type, String _message, String _mode, String _finishMessage, int _requestCode) {
		// These keys must match the ones read in initAlertDialogBuilder; a typo in either place
		// silently yields a default value.
		Bundle bundle = new Bundle();
		bundle.putString("type", _type);
		bundle.putString("message", _message);
		bundle.putString("mode", _mode);
		bundle.putString("finish_message", _finishMessage);
		bundle.putInt("request_code", _requestCode);
		return newInstance(bundle);
	}
	
	/**
	 * PermissionConfirmDialogFragment のインスタンス生成メソッド
	 * @param _args
     * @return PermissionConfirmDialogFragment
     */
	private static PermissionConfirmDialogFragment newInstance(Bundle _args) {
		PermissionConfirmDialogFragment frg = new PermissionConfirmDialogFragment();
		frg.setArguments(_args);
		return frg;
	}

	@Override
	protected AlertDialog.Builder initAlertDialogBuilder() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// A missing type or mode becomes an empty string. finishMessage has no default and may be
		// null, which the isNullOrNone check in the Not set handler covers.
		final String type = getArguments().getString("type", "");
		String message = getArguments().getString("message", "");
		final String mode = getArguments().getString("mode", "");
		final String finishMessage = getArguments().getString("finish_message");
		// Defaults to 0 if the key is absent, but the public factory always writes it.
		final int requestCode = getArguments().getInt("request_code");

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.hide_at_nexttime_view, null);

		TextView tv = (TextView)v.findViewById(R.id.MessageTextView);
		tv.setText(message);
		
		hideAtNextTimeCheckBox = (CheckBox)v.findViewById(R.id.HideAtNextTimeCheckBox);
		hideAtNextTimeCheckBox.setChecked(false);
		// This is a substring test, so a mode such as "requestPermissions,showHideAtNextTime"
		// shows the checkbox and also reaches the requestPermissions branch below.
		if(!mode.contains("showHideAtNextTime")){
			hideAtNextTimeCheckBox.setVisibility(View.GONE);
		}

		Button okayButton = (Button)v.findViewById(R.id.OkayButton);
		// The layout's own button is hidden; the dialog's positive and negative buttons are used
		// instead.
		okayButton.setVisibility(View.GONE);
		
		builder.setView(v);
		
		// The exact match must come before the contains test, because "requestPermissionsLauncher"
		// contains "requestPermissions" and would otherwise take the next branch. This branch
		// requests nothing itself and sends no RESULT key; it only hands the type to the task.
		if("requestPermissionsLauncher".equals(mode)){
			builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(task!=null){
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("TASK_MODE", "TASK_MODE_PERMISSION_SET_OR_NOT");
							map.put("URI", getArguments().getString("type", ""));
							task.taskCompleted(map);
						}
					}
				}
			);
		}else if(mode.contains("requestPermissions")){
			// Any other mode containing "requestPermissions" asks the system directly when OK is
			// pressed.
			builder.setPositiveButton(android.R.string.ok, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						List<String> requestPermissions = AppUtil.getRequestPermissions(getActivity(), type);
						// If AppUtil reports nothing to request for this type, OK just closes the
						// dialog and no callback fires.
						if(!requestPermissions.isEmpty()){
							// The request code is passed back with the permission result to the
							// activity, so the caller can match the answer to this dialog.
							ActivityCompat.requestPermissions(getActivity(), requestPermissions.toArray(new String[0]), requestCode);
						}
					}
				}
			);
		}else{
			// Default mode: Set and Not set buttons. Both store the "do not show again" flag under
			// "PREF_" plus the type when the box is ticked; for example, type "camera" gives the
			// key "PREF_camera".
			builder.setPositiveButton(R.string.common_set,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(hideAtNextTimeCheckBox.isChecked()){
							FenvaDorAndroidUtil.setPreferenceValue(getActivity(), "PREF_"+type, true);
						}
						
						Log.v("HOGE", "onClick : "+type);
						
						if(task!=null){
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("TASK_MODE", "TASK_MODE_PERMISSION_SET_OR_NOT");
							map.put("RESULT", true);
							map.put("URI", type);
							task.taskCompleted(map);
						}
					}
				}
			);
			
			builder.setNegativeButton(R.string.common_not_set,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(hideAtNextTimeCheckBox.isChecked()){
							FenvaDorAndroidUtil.setPreferenceValue(getActivity(), "PREF_"+type, true);
						}
						
						// With no finish message, the Not set handler reports RESULT false.
						// Otherwise it shows the finish dialog instead, and the task is not
						// notified.
						if(FenvaDorUtil.isNullOrNone(finishMessage)){
							if(task!=null){
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("TASK_MODE", "TASK_MODE_PERMISSION_SET_OR_NOT");
								map.put("RESULT", false);
								map.put("URI", type);
								task.taskCompleted(map);
							}
						}else{
							AppUtil.showFinishDialog(getActivity(), null, finishMessage, 4);
						}
					}
				}
			);
		}
		
		setCanceledOnTouchOutside(false);
		// The back key cannot cancel, so the dialog closes only through one of its buttons.
		builder.setCancelable(false);

		return builder;
	}
}
