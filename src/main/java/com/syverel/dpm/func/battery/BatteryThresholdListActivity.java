/*
 * Configures the shared data-list screen for stored battery threshold records and handles its
 * delete, share and cloud actions. getSearchMap combines getDataFlag and getExportDataType with
 * status "1" to pick which records are listed. Cloud sending and the cloud list both pass the
 * account plan check first. Uploads then show a progress dialog and start
 * CloudUploadBatteryThresholdTask 250 ms later on mHandler, whose completion listener reports the
 * outcome and closes the dialog. Results from the data viewer either pass straight back to this
 * screen's caller and close it, or reload the list.
 */
package com.syverel.dpm.func.battery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.View;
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
import com.syverel.dpm.cloud.CloudUploadBatteryThresholdTask;
import com.syverel.dpm.cloud.CloudUploaderDialogFragment;
import com.syverel.dpm.cloud.CloudUtil;
import com.syverel.dpm.dao.MeasurementData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * バッテリー閾値一覧画面<BR>
 */
public class BatteryThresholdListActivity extends DataDeleteActivity {

	@Override
	protected void initActionView() {
		// アクションボタン
		View view;
		// The action button becomes an orange, text-only "delete selected" button: its icon is
		// hidden and its label is drawn in white.
		view = findViewById(R.id.ActionButton);
		view.setBackgroundResource(R.drawable.custom_btn_orange);
		view = findViewById(R.id.ActionImageView);
		view.setVisibility(View.GONE);
		TextView actionTextView = findViewById(R.id.ActionTextView);
		actionTextView.setTextColor(Color.WHITE);
		actionTextView.setText(R.string.common_delete_selected);

		view = findViewById(R.id.ShareButton);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickSendButton();
			}
		});

		// INVISIBLE keeps the action box's space in the layout, while the menu and other frames
		// use GONE and collapse.
		view = findViewById(R.id.DataListActionBox);
		view.setVisibility(View.INVISIBLE);
		view = findViewById(R.id.MenuFrameLayout);
		view.setVisibility(View.GONE);
		view = findViewById(R.id.OtherFrameLayout);
		view.setVisibility(View.GONE);
		// リストヘッダーの検索文字列は非表示にする
		dataListAdapter.setShowDataSearchWord(false);
		view = findViewById(R.id.SendCloudButton);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickSendCloudButton();
			}
		});
		// Marks the data-list menu item as the current one by swapping in the focused icon and the
		// highlight text color.
		ImageView imageView = findViewById(R.id.MenuDataListImageView);
		imageView.setImageResource(R.drawable.menu_data_focus);
		TextView textView = findViewById(R.id.MenuDataListTextView);
		textView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_highlight_text_color));
		view = findViewById(R.id.CloudListFrameLayout);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickCloudListButton();
			}
		});
	}

	@Override
	protected void initMenu(Menu menu) {
	}

	@Override
	protected void initPrepareOptionsMenu(Menu menu) {
	}

	@Override
	protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {

		// Only OK results from the data viewer are handled here; every other request code or
		// result goes to the inherited handler.
		if (requestCode == AppUtil.REQUEST_DATA_VIEWER && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				String referrer = data.getStringExtra("EXTRA_REFERRER");
				// Both referrers forward the viewer's intent unchanged as this screen's result and
				// finish, so the caller receives it; null data or any other referrer falls through
				// to reload().
				if ("threshold_export".equals(referrer)) {
					// エクスポートからの戻り
					setResult(Activity.RESULT_OK, data);
					finish();
					return;
				} else if ("threshold_selected".equals(referrer)) {
					// 閾値選択からの戻り
					setResult(Activity.RESULT_OK, data);
					finish();
					return;
				}
			}
			reload();
		} else {
			super.onMyActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected String getExportDataType() {
		return "battery_thresh";
	}

	@Override
	protected String getDataFlag() {
		return "battery";
	}

	@Override
	protected String getConvertUri(String uri) {
		return uri;
	}

	@Override
	protected Map getSearchMap() {
		// With the values above the map is {"0.data_flag": "battery", "0.type": "battery_thresh",
		// "0.status": "1"}.
		Map searchMap = new HashMap<String, String>();
		searchMap.put("0.data_flag", getDataFlag());
		searchMap.put("0.type", getExportDataType());
		searchMap.put("0.status", "1");
		return searchMap;
	}

	@Override
	protected void onClickSendCloudButton() {

		//クラウドのアカウントチェック
		if (!CloudUtil.isValidAccountPlan(this, activityResultLauncherMap)) {
			return;
		}

		uploadFiles();
	}

	@Override
	protected void uploadFiles(List<MeasurementData> list, String measurementGroupId, String folder) {

		// Cloudアップロード開始ダイアログ
		final CloudUploaderDialogFragment dialogFragment = CloudUploaderDialogFragment.newInstance(false);
		// The dialog is shown first and the task starts 250 ms later on mHandler, so the dialog is
		// up before the upload begins.
		dialogFragment.show(getSupportFragmentManager(), "CloudUploaderDialogFragment");

		mHandler.postDelayed(new Runnable() {
			public void run() {

				// Cloudアップロードタスク完了
				TaskCompleteListener task = new TaskCompleteListener() {
					public void taskCompleted(Map<String, ?> params) {
						// A null RESULT means success and gives a toast; any other value is taken
						// as the error text and shown in an alert.
						String error = (String) params.get("RESULT");
						if (error == null) {
							FenvaDorAndroidUtil.showToast(BatteryThresholdListActivity.this,
									getString(R.string.cloud_upload_completed));
						} else {
							FenvaDorAndroidUtil.showAlertDialog(BatteryThresholdListActivity.this,
									getString(R.string.common_confirm), error);
						}
						// An exception from dismiss is swallowed, so the listener still completes
						// after the outcome is shown.
						try {
							dialogFragment.dismiss();
						} catch (Exception e) {
						}
					}
				};

				// Cloudアップロードタスク
				CloudUploadBatteryThresholdTask cloudUploadTask = new CloudUploadBatteryThresholdTask(
						BatteryThresholdListActivity.this
						, mHandler, task
						, deviceManager
						, list
						, measurementGroupId
						, true);
				cloudUploadTask.execute();
			}
		}, 250L);
	}

	@Override
	protected void showFolderSelector(KeyValueEntry groupEntry) throws Exception {
		// Uploads the current selection into the chosen group, using the entry key as the group
		// id and no folder.
		uploadFiles(dataListAdapter.getSelectedList(), groupEntry.key, null);
	}

	@Override
	protected void shareFiles(String shareType, String nameType) {
		// 一覧から選択された場合
		int selected_size = dataListAdapter.getSelectedList().size();
		if (selected_size == 0) {
			FenvaDorAndroidUtil.showAlertDialog(BatteryThresholdListActivity.this, null, getResources().getString(R.string.common_no_data_selected));
		} else if (selected_size == 1) {
			//個別の場合は送信モード選択を出す
			if (nameType == null) {
				// A null nameType shows the name type dialog instead of exporting.
				showSelectNameTypeDialog(shareType);
			} else {
				// nameType "title" sets isTitle and logs ExportDataWithTitle; any other non-null
				// value logs ExportDataWithTime.
				boolean isTitle = nameType.equals("title");
				exportHok("hok", isTitle);
				FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(BatteryThresholdListActivity.this);
				if (isTitle) {
					AppUtil.logFirebaseEventNew(mFirebaseAnalytics, "select_content", "", "", app_uuid, "ExportDataWithTitle", "Share", "");
				} else {
					AppUtil.logFirebaseEventNew(mFirebaseAnalytics, "select_content", "", "", app_uuid, "ExportDataWithTime", "Share", "");
				}
			}
		} else {
			exportHok("hok");
		}
	}

	/**
	 * クラウドリストボタンクリック<BR>
	 */
	protected void onClickCloudListButton() {

		//クラウドのアカウントチェック
		if (!CloudUtil.isValidAccountPlan(this, activityResultLauncherMap)) {
			return;
		}

		// After the same account check, opens the cloud list with this screen's extraText through
		// the REQUEST_CLOUD_DATA_LIST launcher, with a slide-left transition.
		Intent intent = new Intent(getApplicationContext(), CloudBatteryThresholdListActivity.class);
		intent.putExtra("EXTRA_TEXT", this.extraText);
		activityResultLauncherMap.get(AppUtil.REQUEST_CLOUD_DATA_LIST).launch(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
}
