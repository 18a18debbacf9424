/*
 * Specializes the shared data-list screen for battery profiles. Fixed hooks return the data flag,
 * export type and search filter that pick which saved rows the base class lists, and
 * initActionView cuts the toolbar down to delete, share, cloud-upload and cloud-list actions.
 * Cloud actions first pass CloudUtil.isValidAccountPlan. An upload shows a progress dialog, then
 * runs CloudUploadBatteryProfileTask after 250 ms, and its result map leads to a toast or an alert
 * before the dialog is dismissed. Sharing branches on how many rows are selected, and a viewer
 * result tagged "profile_export" is handed back to this screen's caller.
 */
package com.syverel.dpm.func.battery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataDeleteActivity;
import com.syverel.dpm.R;
import com.syverel.dpm.cloud.CloudUploadBatteryProfileTask;
import com.syverel.dpm.cloud.CloudUploaderDialogFragment;
import com.syverel.dpm.cloud.CloudUtil;
import com.syverel.dpm.dao.MeasurementData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatteryProfileListActivity extends DataDeleteActivity {

	@Override
	protected String getConvertUri(String uri) {
		// The URI is returned unchanged, so no conversion is applied for battery profiles.
		return uri;
	}

	@Override
	protected String getDataFlag() {
		return "battery";
	}

	@Override
	protected String getExportDataType() {
		return "battery_profile";
	}

	@Override
	protected void initActionView() {
		findViewById(R.id.ActionButton).setBackgroundResource(R.drawable.custom_btn_orange);
		findViewById(R.id.ActionImageView).setVisibility(View.GONE);
		TextView actionView = (TextView)findViewById(R.id.ActionTextView);
		actionView.setTextColor(Color.WHITE);
		actionView.setText(R.string.common_delete_selected);
		findViewById(R.id.ShareButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickSendButton();
			}
		});

		//ボタンを全部隠してしまう
		findViewById(R.id.DataListActionBox).setVisibility(View.INVISIBLE);
		// The action box above stays INVISIBLE and keeps its space, while these two frames are
		// GONE and take none.
		findViewById(R.id.MenuFrameLayout).setVisibility(View.GONE);
		findViewById(R.id.OtherFrameLayout).setVisibility(View.GONE);

		dataListAdapter.setShowDataSearchWord(false);

		//いくつかのメニューのみ有効化
		findViewById(R.id.SendCloudButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickSendCloudButton();
			}
		});
		((ImageView)findViewById(R.id.MenuDataListImageView)).setImageResource(R.drawable.menu_data_focus);
		((TextView)findViewById(R.id.MenuDataListTextView)).setTextColor(ContextCompat.getColor(this, R.color.menu_label_highlight_text_color));

		findViewById(R.id.CloudListFrameLayout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickCloudListButton();
			}
		});
	}

	protected void onClickCloudListButton() {
		// Returns early when the account plan check fails, so the cloud list is never opened.
		if (!CloudUtil.isValidAccountPlan(this, activityResultLauncherMap)) {
			return;
		}
		Intent intent = new Intent(getApplicationContext(), CloudBatteryProfileListActivity.class);
		// The cloud list screen receives the same EXTRA_TEXT value this screen holds.
		intent.putExtra("EXTRA_TEXT", extraText);
        // Launching through the REQUEST_CLOUD_DATA_LIST launcher makes its result come back
        // through that launcher's callback.
        activityResultLauncherMap.get(AppUtil.REQUEST_CLOUD_DATA_LIST).launch(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	@Override
	protected void onClickSendCloudButton() {
		if (!CloudUtil.isValidAccountPlan(this, activityResultLauncherMap)) {
			return;
		}
		uploadFiles();
	}

	/**
	 * No folder picker is shown. The chosen entry's key becomes the measurement group id, the
	 * folder is null, and the currently selected rows are uploaded.
	 */
	@Override
	protected void showFolderSelector(KeyValueEntry entry) throws Exception {
		//バッテリプロファイルなのでフォルダを無視
		uploadFiles(dataListAdapter.getSelectedList(), entry.key, null);
	}

	@Override
	protected void uploadFiles(List<MeasurementData> dataList, String measurementGroupId, String folder) {
		// The dialog is shown at once; the upload task is posted on mHandler to start 250 ms
		// later.
		final CloudUploaderDialogFragment dialogFragment = CloudUploaderDialogFragment.newInstance(false);
		dialogFragment.show(getSupportFragmentManager(), "CloudUploaderDialogFragment");
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				TaskCompleteListener task = new TaskCompleteListener() {
					@Override
					public void taskCompleted(Map<String, ?> map) {
						// A null RESULT counts as success and shows a toast; any other string
						// becomes the alert's message.
						String returnValue = (String) map.get("RESULT");
						if (returnValue == null) {
							FenvaDorAndroidUtil.showToast(BatteryProfileListActivity.this, getString(R.string.cloud_upload_completed));
						} else {
							FenvaDorAndroidUtil.showAlertDialog(BatteryProfileListActivity.this, getString(R.string.common_confirm), returnValue);
						}
						// Any exception from dismiss is swallowed, so the result message is
						// already shown even if dismissal fails.
						try {
							dialogFragment.dismiss();
						} catch (Exception e) {

						}
					}
				};
				// The task reports back only through the listener above, which reads its RESULT
				// entry.
				new CloudUploadBatteryProfileTask(BatteryProfileListActivity.this, mHandler, task, deviceManager, dataList, measurementGroupId, true).execute();
			}
		}, 250);
	}

	@Override
	protected void confirmDeleteDialog() {
        new AlertDialog.Builder(this)
		.setTitle(R.string.common_confirm)
		.setMessage(R.string.function_battery_profile_delete_confirm_dialog_message)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button deletes; the negative button just closes the dialog.
				deleteData();
			}
		})
		.setNegativeButton(android.R.string.no, null).show();
	}

	@Override
	protected void shareFiles(String exportType, String nameType) {
		// Zero selected rows shows an alert. One row first asks for a name type when none is
		// given, then exports and logs an analytics event. More than one row exports with
		// exportHok("hok") without asking.
		int size = dataListAdapter.getSelectedList().size();
		if (size == 0) {
			FenvaDorAndroidUtil.showAlertDialog(BatteryProfileListActivity.this, null, getResources().getString(R.string.common_no_data_selected));
		} else if (size == 1){
			if (nameType == null) {
				showSelectNameTypeDialog(exportType);
			} else {
				// Only "title" gives a title-based export; any other non-null value is logged as
				// ExportDataWithTime.
				boolean isTitle = nameType.equals("title");
				exportHok("hok", isTitle);
				//FIREBASE ---
				FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
				if (isTitle) {
					AppUtil.logFirebaseEventNew(mFirebaseAnalytics,
							FirebaseAnalytics.Event.SELECT_CONTENT,
							"",
							"",
							app_uuid,
							"ExportDataWithTitle",
							"Share",
							"");
				} else {
					AppUtil.logFirebaseEventNew(mFirebaseAnalytics,
							FirebaseAnalytics.Event.SELECT_CONTENT,
							"",
							"",
							app_uuid,
							"ExportDataWithTime",
							"Share",
							"");
				}
			}
		} else {
			exportHok("hok");
		}
	}

	@Override
	protected void initMenu(Menu menu) {
	}

	@Override
	protected void initPrepareOptionsMenu(Menu menu) {
	}

	@Override
	protected Map getSearchMap() {
		// The filter keys carry a "0." prefix; the result is {0.data_flag=battery,
		// 0.type=battery_profile, 0.status=1}.
		Map map = new HashMap();
		map.put("0.data_flag", getDataFlag());
		map.put("0.type", getExportDataType());
		map.put("0.status", "1");
		return map;
	}

	@Override
	protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
		// On an OK viewer result, a "profile_export" referrer forwards the intent to this screen's
		// caller and finishes; any other OK result reloads the list. Every other request code or
		// result goes to the base class.
		if (requestCode == AppUtil.REQUEST_DATA_VIEWER && resultCode == RESULT_OK) {
			if (data != null && "profile_export".equals(data.getStringExtra("EXTRA_REFERRER"))) {
				setResult(RESULT_OK, data);
				finish();
				return;
			}
			reload();
		} else {
			super.onMyActivityResult(requestCode, resultCode, data);
		}
	}

}
