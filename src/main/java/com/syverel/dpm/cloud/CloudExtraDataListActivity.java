/*
 * Lists the cloud records of one measurement group, paired with any copies saved on the device,
 * and lets the user download, upload, open, share, create or delete them. Start-up asks the server
 * for groups with permissions; taskCompleted fills measurementGroupList and calls loadList, which
 * after a short delay calls startDataListApi and hands the parsed JSON reply to initDataList.
 * initDataList pairs each cloud record with its local copy through initEntry, tags a sync state,
 * and rebuilds dataList and dataEntryMap. Later actions map each selected MeasurementData back to
 * its entry through its "$ENTRY_KEY" value. The list API, the data key, the tasks and the export
 * type come from hooks that return null or do nothing in this class.
 */
package com.syverel.dpm.cloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataDeleteActivity;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.ExportHokTask;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.MeasurementDataManager;
import com.syverel.dpm.fragment.SelectorDialogFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

public class CloudExtraDataListActivity extends DataDeleteActivity {

	/**
	 * Compared with 2 before verbose logging, so at 3 the loadList, onMyActivityResult and
	 * taskCompleted trace lines are written.
	 */
	protected int debug = 3;
	/**
	 * Rows shown in the list, rebuilt as a whole by initDataList in descending date order;
	 * getEntry and getDataListMap read it.
	 */
	protected List<KeyValueEntry> dataList = new ArrayList<KeyValueEntry>();
	/**
	 * Entry key to entry for every cloud row and local-only row; initDataList clears and refills
	 * it, and every action resolves selected MeasurementData through their "$ENTRY_KEY" value
	 * here.
	 */
	protected Map<String, KeyValueEntry> dataEntryMap = new HashMap<String, KeyValueEntry>();
	/**
	 * Created on the first initDataList call and passed to each MeasurementData built there.
	 */
	protected MeasurementDataManager manager;
	/**
	 * Set on each onDataItemSelected call; the "both_updated_menu" handler in taskCompleted acts
	 * on it, so it must still be the row that opened that menu.
	 */
	protected MeasurementData lastSelectedData = null;
	/**
	 * Groups from the permission reply; after loadList, getMeasurementGroupEntry returns the
	 * flagged one, or the first when none is flagged.
	 */
	protected List<KeyValueEntry> measurementGroupList = new ArrayList<KeyValueEntry>();
	/**
	 * Last parsed list reply, kept so initDataList() and deleteLocalData can rebuild the rows
	 * without a new request.
	 */
	protected Map lastLoadMap = new HashMap();
	/**
	 * Its key names the JSON file and folder that onMyActivityResult removes when the viewer
	 * returns without RESULT_OK.
	 */
	protected KeyValueEntry lastSelectedEntry = null;

	@Override
	protected void initActionBar() {
		// Shows the back arrow in the custom action bar view.
		AppUtil.initActionBar(this, null).getCustomView().findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);
	}

	@Override
	protected void initHeaderView() {
		// Starts the group permission request with this activity as listener; taskCompleted
		// handles the reply under that path, fills the group list and loads the first list.
		CloudUtil.startApi(this, this, "/my_measurement_groups/permission", null, null);
		findViewById(R.id.CloudMeasureGroupButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickCloudMeasureGroupButton();
			}
		});
		
		findViewById(R.id.CloudMenuButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickCloudMenuButton();
			}
		});
	}

	/**
	 * Opens the group picker with uri "group"; the choice returns to taskCompleted, which reloads
	 * the list for that group.
	 */
	protected void onClickCloudMeasureGroupButton() {
		String title = getResources().getString(R.string.function_cloudmonitor_group_selector_title);
		SelectorDialogFragment selectorDialogFragment = SelectorDialogFragment.newInstance(title, "SELECTOR_MODE_ITEMS",
				"group", measurementGroupList, true);
		selectorDialogFragment.show(getSupportFragmentManager(), "SelectorDialogFragment");
	}

	/**
	 * Returns the group flagged isSelected, else the first group, else null when no group has
	 * loaded; callers read its key or optionMap directly.
	 */
	protected KeyValueEntry getMeasurementGroupEntry() {
		for (int n = 0; n < measurementGroupList.size(); n++) {
			KeyValueEntry entry = measurementGroupList.get(n);
			if (entry.isSelected) {
				return entry;
			}
		}
		if (measurementGroupList.size() > 0) {
			return measurementGroupList.get(0);
		}
		return null;
	}
	
	/**
	 * Returns null here, so the menu button opens nothing; a returned list is shown with uri
	 * "cloud_menu" and handled by onMenuSelected.
	 */
	protected List<KeyValueEntry> getMenuList() {
		return null;
	}

	protected void onClickCloudMenuButton() {
		String title = getResources().getString(R.string.common_menu);
		List<KeyValueEntry> list = getMenuList();
		if (list != null) {
			SelectorDialogFragment selectorFragment = SelectorDialogFragment.newInstance(title, "SELECTOR_MODE_ITEMS", "cloud_menu", list, true);
			selectorFragment.show(getSupportFragmentManager(), "SelectorDialogFragment");	
		}
	}
	
	/**
	 * Turns the action button into the orange "delete selected" button, wires share and
	 * cloud-send, and hides the menu and other frames.
	 */
	@Override
	protected void initActionView() {
		findViewById(R.id.ActionButton).setBackgroundResource(R.drawable.custom_btn_orange);
		TextView actionTextView = (TextView) findViewById(R.id.ActionTextView);
		actionTextView.setTextColor(Color.WHITE);
		actionTextView.setText(R.string.common_delete_selected);

		findViewById(R.id.ShareButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSendButton();
			}
		});

		findViewById(R.id.SendCloudButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSendCloudButton();
			}
		});

		findViewById(R.id.MenuFrameLayout).setVisibility(View.GONE);
		findViewById(R.id.OtherFrameLayout).setVisibility(View.GONE);

		// Hides the search-word text in list rows.
		dataListAdapter.setShowDataSearchWord(false);

		// Tapping the data-list tab finishes this screen, sliding it out to the right.
		findViewById(R.id.DataListFrameLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				finish();
			}
		});

		((ImageView) findViewById(R.id.MenuCloudListImageView)).setImageResource(R.drawable.menu_cloud_focus);
		((TextView) findViewById(R.id.MenuCloudListTextView)).setTextColor(ContextCompat.getColor(this, R.color.menu_label_highlight_text_color));
	}

	/**
	 * Choosing a folder here means switching group, so the list is simply reloaded for that entry.
	 */
	@Override
	protected void showFolderSelector(KeyValueEntry entry) throws Exception {
		loadList(entry);
	}

	/**
	 * Needs a selection, and local copies of every selected row; isAllDownloaded shows its own
	 * dialog and offers a download when some are missing, so nothing more happens then. The action
	 * menu reaches onMenuSelected through the "cloud_action_menu" uri.
	 */
	@Override
	protected void onClickSendCloudButton() {
		List selectedList = dataListAdapter.getSelectedList();
		if (selectedList.size() == 0) {
			FenvaDorAndroidUtil.showAlertDialog(this, null, getResources().getString(R.string.common_no_data_selected));
			return;
		}
		if (!isAllDownloaded()) {
			return;
		}

		KeyValueEntry grpEntry = getMeasurementGroupEntry();
		String title = getResources().getString(R.string.common_menu);

		try {
			List<KeyValueEntry> tmpActionList = KeyValueEntry.getList(this, "cloud_data_list_action_menu");
			List<KeyValueEntry> actionList = new ArrayList<KeyValueEntry>();
			// Unless the group's permission is "writable", action keys starting with "upload_" are
			// left out, so read-only groups get no upload choice.
			if ("writable".equals(grpEntry.optionMap.get("permission"))) {
				actionList.addAll(tmpActionList);
			} else {
				for (int n = 0; n < tmpActionList.size(); n++) {
					KeyValueEntry entry = tmpActionList.get(n);
					if (!entry.key.startsWith("upload_")) {
						actionList.add(entry);
					}
				}
			}
			SelectorDialogFragment selectorDialogFragment = SelectorDialogFragment.newInstance(title, "SELECTOR_MODE_ITEMS",
					"cloud_action_menu", actionList, true);
			selectorDialogFragment.show(getSupportFragmentManager(), "SelectorDialogFragment");
		} catch (Exception e) {
		}
	}

	/**
	 * Resolves each selected row to the MeasurementData of its local copy through
	 * CloudUtil.getMeasurementData, dropping rows that have no entry or no local data, then runs
	 * the upload task behind a progress dialog. When it ends, a RESULT text is shown as a toast;
	 * with no text and open set, the first selected row is reopened after the reload; otherwise a
	 * completion toast appears.
	 */
	protected void uploadFiles(List<MeasurementData> selectedList, boolean open) {
		KeyValueEntry grpEntry = getMeasurementGroupEntry();
		final List<MeasurementData> list = new ArrayList<MeasurementData>();
		for (int n = 0; n < selectedList.size(); n++) {
			MeasurementData data = selectedList.get(n);
			String entryKey = (String) data.get("$ENTRY_KEY");
			KeyValueEntry entry = dataEntryMap.get(entryKey);
			if (entry != null) {
				MeasurementData measurementData = CloudUtil.getMeasurementData(this, entry);
				if (measurementData != null) {
					list.add(measurementData);
				}
			}
		}
		if (list.size() == 0) {
			FenvaDorAndroidUtil.showAlertDialog(this, null, getResources().getString(R.string.common_no_data_selected));
			return;
		}

		final CloudUploaderDialogFragment dialogFragment = CloudUploaderDialogFragment.newInstance(false);
		dialogFragment.show(getSupportFragmentManager(), "CloudUploaderDialogFragment");

		// grpEntry is read before this 250 ms delay, so the upload targets the group that was
		// current when the user chose it.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				TaskCompleteListener taskCompleteListener = new TaskCompleteListener() {
					@Override
					public void taskCompleted(Map<String, ?> map) {
						KeyValueEntry openTargetEntry = null;
						String message = (String) map.get("RESULT");
						if (message != null) {
							FenvaDorAndroidUtil.showToast(getApplicationContext(), message);
						} else if (open) {
							// Uses the first row of the original selection, not of the filtered
							// list, as the entry to open after the reload.
							String entryKey = (String) selectedList.get(0).get("$ENTRY_KEY");
							openTargetEntry = dataEntryMap.get(entryKey);
						} else {
							message = getString(R.string.cloud_data_list_upload_completed);
							FenvaDorAndroidUtil.showToast(getApplicationContext(), message);
						}
						try {
							dialogFragment.dismiss();
						} catch (Exception e) {
						}
						// The changed keys in "MESSAGE" go to loadList so initDataList calls
						// CloudUtil.setCloudFile on those entries.
						List changedKeyList = (List) map.get("MESSAGE");
						loadList(getMeasurementGroupEntry(), null, openTargetEntry, changedKeyList);
					}
				};
				getCloudUploadExtraDataTask(taskCompleteListener, list, grpEntry.key).execute();
			}
		}, 250);
	}

	@Override
	protected void backToReferrer() {
		// Going back simply finishes this screen.
		finish();
	}

	/**
	 * Null here; passed to CloudUtil.isUsageCountError as the usage counter to check.
	 */
	protected String getUsageCountKey() {
		return null;
	}

	/**
	 * Returns null when a new record may be created, the generic cloud error text when the usage
	 * call yields no map, or the usage-limit text when CloudUtil.isUsageCountError reports an
	 * error for getUsageCountKey.
	 */
	protected String getUsageCountError() {
		String message = null;
		CloudApiTask task = CloudUtil.startApi(this, null, "/account/usage", null, null);
		Map map = CloudUtil.checkApiTask(this, task, false);
		if (map == null) {
			message = getString(R.string.cloud_error_dialog_message);
		} else {
			boolean error = CloudUtil.isUsageCountError(map, getUsageCountKey());
			if (error) {
				message = getString(R.string.cloud_usage_count_error_message);
			}
		}
		return message;
	}

	/**
	 * Key under which the chosen group id is kept in "user_meta.json"; taskCompleted reads the
	 * same key to restore the last group. Null here.
	 */
	protected String getCloudUserDataeMeasurementGroupId() {
		return null;
	}

	/**
	 * Stores the group id as last used, so the permission reply can select it again on the next
	 * start.
	 */
	protected void updateCloudUserData(KeyValueEntry entry) {
		String key = getCloudUserDataeMeasurementGroupId();
		Map map = new HashMap();
		map.put(key, entry.key);
		CloudUtil.updateCloudUserData(getApplicationContext(), "user_meta.json", map);
	}

	protected void loadList(KeyValueEntry entry) {
		// Plain reload with no toast, no entry to open and no changed keys.
		loadList(entry, null, null, null);
	}

	/**
	 * Marks only the given group as selected and shows its name, stores it as last used, then
	 * after 250 ms calls startDataListApi behind a dialog. The listener parses the RESULT JSON,
	 * rebuilds the rows, shows the optional message, closes the dialog and, when openTargetEntry
	 * is set, opens the rebuilt entry with the same key. An empty or missing RESULT leaves the old
	 * rows in place.
	 */
	protected void loadList(final KeyValueEntry measurementGroupEntry, final String message, final KeyValueEntry openTargetEntry, final List<String> changedKeyList) {
		if (debug > 2) {
			Log.v("HOGE", "loadList(" + measurementGroupEntry + ", " + openTargetEntry + ", " + changedKeyList + ")");
		}

		for (int n = 0; n < measurementGroupList.size(); n++) {
			KeyValueEntry entry = measurementGroupList.get(n);
			entry.isSelected = entry.equals(measurementGroupEntry);
			if (entry.isSelected) {
				((TextView) findViewById(R.id.CloudMeasureGroupTextView)).setText(entry.value);
			}
		}

		updateCloudUserData(measurementGroupEntry);

		final CloudUploaderDialogFragment dialogFragment = CloudUploaderDialogFragment.newInstance(false);
		dialogFragment.show(getSupportFragmentManager(), "CloudUploaderDialogFragment");
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				TaskCompleteListener taskCompleteListener = new TaskCompleteListener() {
					@Override
					public void taskCompleted(Map<String, ?> map) {
						String result = (String) map.get("RESULT");
						if (!FenvaDorUtil.isNullOrNone(result)) {
							try {
								// Cleared before putAll so keys from an earlier group's reply do
								// not linger.
								lastLoadMap.clear();
								Map tmpMap = AppUtil.json2map(result);
								lastLoadMap.putAll(tmpMap);
								initDataList(tmpMap, measurementGroupEntry, changedKeyList);
								if (!FenvaDorUtil.isNullOrNone(message)) {
									FenvaDorAndroidUtil.showToast(CloudExtraDataListActivity.this, message);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						try {
							dialogFragment.dismiss();
						} catch (Exception e) {
						}
						// Lookup goes by key through getEntry because initDataList replaced the
						// entry objects; the earlier openTargetEntry instance carries the old
						// state.
						if (openTargetEntry != null) {
							Log.v("HOGE", "openTargetEntry=" + openTargetEntry + " : " + openTargetEntry.optionMap);
							KeyValueEntry entry = getEntry(openTargetEntry.key);
							if (entry != null) {
								Log.v("HOGE", "openTargetEntry entry : " + entry + " : " + entry.optionMap);
								openCloudData(entry, false);
							}
						}
					}
				};
				startDataListApi(taskCompleteListener, measurementGroupEntry.key);
			}
		}, 250);
	}

	/**
	 * Does nothing in this class; loadList relies on it to call the listener with the list JSON
	 * under "RESULT".
	 */
	protected void startDataListApi(TaskCompleteListener taskCompleteListener, String measurementGroupId) {

	}

	/**
	 * Key in the parsed reply under which initDataList finds the record list; a missing list
	 * counts as empty.
	 */
	protected String getExtraDataKey() {
		return null;
	}

	protected String getFolder() {
		// Local folder name for this export data type, passed with the group id to the CloudUtil
		// path and entry helpers.
		return CloudUtil.getExtraDataFolder(getExportDataType());
	}

	/**
	 * Applied to each raw record before it becomes an entry, in both the changed-key pass and the
	 * main pass; does nothing here.
	 */
	protected void initExtraData(Map res) {
	}

	/**
	 * Opens an entry; createExtraData passes forceUpload true for a new record. Empty here.
	 */
	protected void openCloudData(KeyValueEntry entry, boolean forceUpload) {
	}

	/**
	 * Rebuilds from the last reply for the current group; the empty changed-key list runs the
	 * setCloudFile pass but marks nothing.
	 */
	protected void initDataList() {
		KeyValueEntry measurementGroupEntry = getMeasurementGroupEntry();
		try {
			initDataList(lastLoadMap, measurementGroupEntry, new ArrayList<String>());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Linear search of dataList by key; null when absent.
	 */
	protected KeyValueEntry getEntry(String entryKey) {
		for (int n = 0; n < dataList.size(); n++) {
			KeyValueEntry entry = dataList.get(n);
			if (entry.key.equals(entryKey)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Takes the matching local entry out of localEntryMap, so whatever stays there afterwards
	 * counts as local-only, and records it as "$LOCAL_ENTRY". Three timestamps are then compared:
	 * when the copy was downloaded, the local date, and the cloud date.
	 */
	protected void initEntry(KeyValueEntry entry, Map<String, KeyValueEntry> localEntryMap) {
		KeyValueEntry localEntry = localEntryMap.remove(entry.key);
		entry.optionMap.put("$LOCAL_ENTRY", localEntry);

		if (localEntry == null) {
			entry.optionMap.put("$STATE", "cloud_only");
		} else {
			Log.v("HOGE", "localEntry.optionMap : " + localEntry.optionMap);
			
			String downloadedAt = (String) localEntry.optionMap.get("date");
			// "#downloadedAt", when present, overrides the local date as the download time.
			if (localEntry.optionMap.get("#downloadedAt") != null) {
				downloadedAt = String.valueOf(localEntry.optionMap.get("#downloadedAt"));
			}
			String updatedAt = (String) localEntry.optionMap.get("date");
			String cloudUpdatedAt = (String) entry.optionMap.get("date");
			
			Log.v("HOGE", "downloadedAt : " + downloadedAt);
			Log.v("HOGE", "updatedAt : " + updatedAt);
			Log.v("HOGE", "cloudUpdatedAt : " + cloudUpdatedAt);
			
			// An edited local file sets updatedAt to "-", which cannot equal a date, so the state
			// can only become local_is_latest or both_updated.
			if (CloudUtil.isFileUpdated(localEntry)) {
				updatedAt = "-";
			}
			
			// Example with dates A and B: downloaded A, local A, cloud A gives ok; A, "-", A gives
			// local_is_latest; A, A, B gives cloud_is_latest; A, "-", B gives both_updated.
			if (downloadedAt.equals(updatedAt) && updatedAt.equals(cloudUpdatedAt)) {
				entry.optionMap.put("$STATE", "ok");
			} else if (downloadedAt.equals(cloudUpdatedAt) && !downloadedAt.equals(updatedAt)) {
				entry.optionMap.put("$STATE", "local_is_latest");
			} else if (downloadedAt.equals(updatedAt) && !updatedAt.equals(cloudUpdatedAt)) {
				entry.optionMap.put("$STATE", "cloud_is_latest");
			} else {
				entry.optionMap.put("$STATE", "both_updated");
			}
			
			// Rows that have a local copy take their title from it rather than from the cloud
			// record.
			entry.value = CloudUtil.getTitle(localEntry.optionMap);
		}
	}

	/**
	 * Turns the reply into rows: each cloud record becomes an entry with a sync state and a
	 * MeasurementData carrying "$ENTRY_KEY" and "$STATE"; local entries left unmatched become
	 * local_only rows. The result is sorted newest first and replaces dataList before reload().
	 */
	protected void initDataList(Map resultMap, KeyValueEntry entry, List<String> changedKeyList) throws Exception {
		List<KeyValueEntry> list = new ArrayList<KeyValueEntry>();

		List resultList = (List) resultMap.get(getExtraDataKey());
		if (resultList == null) {
			resultList = new ArrayList();
		}

		if (manager == null) {
			manager = MeasurementDataManager.createMeasurementDataManager(this);
		}
		// A null changedKeyList skips this pass; delete and download reloads pass null. The pass
		// runs before the local data map is read.
		if (changedKeyList != null) {
			for (int n = 0; n < resultList.size(); n++) {
				Map res = (Map) resultList.get(n);
				initExtraData(res);
				KeyValueEntry tmpEntry = CloudUtil.map2entry(this, res, entry.key, getFolder());
				if (changedKeyList.contains(tmpEntry.key)) {
					CloudUtil.setCloudFile(tmpEntry);
				}
			}
		}

		Map<String, KeyValueEntry> localEntryMap = CloudUtil.getLocalDataMap(this, entry.key, getFolder());
		dataEntryMap.clear();
		for (int n = 0; n < resultList.size(); n++) {
			Map res = (Map) resultList.get(n);
			initExtraData(res);
			KeyValueEntry resEntry = CloudUtil.map2entry(this, res, entry.key, getFolder());

			initEntry(resEntry, localEntryMap);

			// The resolved title is written back into the raw map before it becomes the row's
			// content values, so the row shows the local title.
			res.put("title", resEntry.value);

			MeasurementData measurementData = new MeasurementData(manager, FenvaDorAndroidUtil.map2cv(res));
			measurementData.setSize((Integer) resEntry.optionMap.get("size"));
			measurementData.put("$ENTRY_KEY", resEntry.key);
			measurementData.put("$STATE", (String) resEntry.optionMap.get("$STATE"));
			dataEntryMap.put(resEntry.key, resEntry);
			resEntry.optionMap.put("$MeasurementData", measurementData);
			list.add(resEntry);
		}

		// Entries initEntry did not remove exist only on the device.
		for (Map.Entry<String, KeyValueEntry> set : localEntryMap.entrySet()) {
			KeyValueEntry localEntry = set.getValue();
			localEntry.optionMap.put("$STATE", "local_only");
			localEntry.optionMap.put("$LOCAL_ENTRY", localEntry);
			MeasurementData measurementData = new MeasurementData(manager, FenvaDorAndroidUtil.map2cv(localEntry.optionMap));
			measurementData.setSize((Integer) localEntry.optionMap.get("size"));
			measurementData.put("$ENTRY_KEY", localEntry.key);
			measurementData.put("$STATE", (String) localEntry.optionMap.get("$STATE"));
			dataEntryMap.put(localEntry.key, localEntry);
			localEntry.optionMap.put("$MeasurementData", measurementData);
			list.add(localEntry);
		}
		// Compares the date strings in reverse order; missing dates become "" and sort after all
		// others.
		Collections.sort(list, new Comparator<KeyValueEntry>() {
			public int compare(KeyValueEntry entry1, KeyValueEntry entry2) {
				String v1 = (String) entry1.optionMap.get("date");
				String v2 = (String) entry2.optionMap.get("date");
				if (v1 == null) {
					v1 = "";
				}
				if (v2 == null) {
					v2 = "";
				}
				return v2.compareTo(v1);
			}
		});

		// Contents are replaced in the same list object, then reload() refreshes the view.
		dataList.clear();
		dataList.addAll(list);
		reload();
	}
	
	/**
	 * Null here; downloadFiles calls execute on the returned task.
	 */
	protected CloudDownloadExtraDataTask getCloudDownloadExtraDataTask(TaskCompleteListener taskCompleteListener, List<KeyValueEntry> list, String measurementGroupId) {
		return null;
	}

	/**
	 * Null here; uploadFiles calls execute on the returned task.
	 */
	protected CloudUploadExtraDataTask getCloudUploadExtraDataTask(TaskCompleteListener taskCompleteListener, List<MeasurementData> list, String measurementGroupId) {
		return null;
	}

	/**
	 * Opens the progress dialog, collects the entries of the selected rows and runs the download
	 * task after 250 ms. When it ends, a RESULT text is shown as a toast; otherwise, if any
	 * requested row was local_only, an alert explains that case instead of opening; with open set,
	 * the first collected entry is reopened after the reload; else a completion toast. The dialog
	 * then closes and the list reloads with no changed keys.
	 */
	protected void downloadFiles(List<MeasurementData> selectedList, boolean open) {
		final KeyValueEntry grpEntry = getMeasurementGroupEntry();

		final CloudUploaderDialogFragment dialogFragment = CloudUploaderDialogFragment.newInstance(false);
		dialogFragment.show(getSupportFragmentManager(), "CloudUploaderDialogFragment");
		
		final List<KeyValueEntry> list = new ArrayList<KeyValueEntry>();
		for (int n = 0; n < selectedList.size(); n++) {
			MeasurementData data = selectedList.get(n);
			String entryKey = (String) data.get("$ENTRY_KEY");
			final KeyValueEntry entry = dataEntryMap.get(entryKey);
			if (entry != null) {
				list.add(entry);
			}
		}

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				TaskCompleteListener taskCompleteListener = new TaskCompleteListener() {
					@Override
					public void taskCompleted(Map<String, ?> map) {
						KeyValueEntry openTargetEntry = null;
						String message = (String) map.get("RESULT");
						Log.v("HOGE", "message : " + message);
						if (message != null) {
							FenvaDorAndroidUtil.showToast(getApplicationContext(), message);
						} else {
							boolean localOnly = false;
							for (int n = 0; n < list.size(); n++) {
								KeyValueEntry entry = list.get(n);
								String state = (String) entry.optionMap.get("$STATE");
								// A local_only row has no cloud copy, so the download cannot have
								// produced it.
								if ("local_only".equals(state)) {
									localOnly = true;
									break;
								}
							}
							if (localOnly) {
								message = getString(R.string.cloud_data_list_download_completed_local_only_message);
								FenvaDorAndroidUtil.showAlertDialog(CloudExtraDataListActivity.this, getString(R.string.common_confirm), message);
							} else if (open) {
								openTargetEntry = list.get(0);
							} else {
								message = getString(R.string.cloud_data_list_download_completed);
								FenvaDorAndroidUtil.showToast(getApplicationContext(), message);
							}
						}
						try {
							dialogFragment.dismiss();
						} catch (Exception e) {
						}
						Log.v("HOGE", "openTargetEntry : " + openTargetEntry);
						loadList(getMeasurementGroupEntry(), null, openTargetEntry, null);
					}
				};
				getCloudDownloadExtraDataTask(taskCompleteListener, list, grpEntry.key).execute();
			}
		}, 250);
	}

	@Override
	protected String getDataFlag() {
		// Null here; getSearchMap puts it in the search filter.
		return null;
	}

	@Override
	protected String getExportDataType() {
		// Null here; it decides getFolder, the type written by createExtraData and the type given
		// to ExportHokTask.
		return null;
	}

	@Override
	protected int getContentViewId() {
		// Layout holding the group button, cloud menu button and list.
		return R.layout.cloud_extra_data_list;
	}

	@Override
	protected void initMenu(Menu menu) {
	}

	@Override
	protected void initPrepareOptionsMenu(Menu menu) {
	}

	/**
	 * Builds the delete call for one record in a group; null here.
	 */
	protected CloudApiTask getDeleteApiTask(String measurementGroupId, String id) {
		return null;
	}

	/**
	 * Deletes the local files of the selection first without a reload, then calls the delete API
	 * once per entry. The first call that yields no map shows an error toast and stops the loop.
	 * After the loop, whether or not it stopped early, the dialog closes and loadList reloads with
	 * the delete-completed toast.
	 */
	protected void deleteCloudData() {
		final List selectedList = dataListAdapter.getSelectedList();
		if (selectedList.size() == 0) {
			FenvaDorAndroidUtil.showAlertDialog(this, null, getResources().getString(R.string.common_no_data_selected));
			return;
		}

		final CloudUploaderDialogFragment dialogFragment = CloudUploaderDialogFragment.newInstance(false);
		dialogFragment.show(getSupportFragmentManager(), "CloudUploaderDialogFragment");

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Local copies are removed before any cloud call, so they are gone even when a
				// cloud delete fails.
				deleteLocalData(selectedList, false);
				try {
					KeyValueEntry grpEntry = getMeasurementGroupEntry();
					for (int n = 0; n < selectedList.size(); n++) {
						MeasurementData data = (MeasurementData) selectedList.get(n);
						String entryKey = (String) data.get("$ENTRY_KEY");
						KeyValueEntry entry = dataEntryMap.get(entryKey);
						if (entry != null) {
							CloudApiTask dapiTask = getDeleteApiTask(grpEntry.key, entry.key);
							Log.v("HOGE", "deleteApiTask=" + dapiTask);
							Map daleteData = CloudUtil.checkApiTask(CloudExtraDataListActivity.this, dapiTask, false);
							Log.v("HOGE", "daleteData=" + daleteData);
							if (daleteData == null) {
								FenvaDorAndroidUtil.showToast(CloudExtraDataListActivity.this, getString(R.string.cloud_error_dialog_message));
								break;
							}
						}
					}
					try {
						dialogFragment.dismiss();
					} catch (Exception e) {
					}
					loadList(getMeasurementGroupEntry(), getString(R.string.cloud_data_list_delete_completed), null, null);
				} catch (Exception e) {
					// An exception closes the dialog and shows the generic error without
					// reloading.
					try {
						dialogFragment.dismiss();
					} catch (Exception e1) {
					}
					e.printStackTrace();
					FenvaDorAndroidUtil.showToast(CloudExtraDataListActivity.this, getString(R.string.cloud_error_dialog_message));
				}
			}
		}, 250);
	}

	/**
	 * Deletes the local copies of the current selection, alerting instead when nothing is
	 * selected.
	 */
	protected void deleteLocalData(boolean reload) {
		List<MeasurementData> selectedList = dataListAdapter.getSelectedList();
		if (selectedList.size() == 0) {
			FenvaDorAndroidUtil.showAlertDialog(this, null, getResources().getString(R.string.common_no_data_selected));
			return;
		}
		deleteLocalData(selectedList, reload);
	}

	/**
	 * For each row with an entry, deletes "<path>/<id>.json" and the folder "<path>/<id>"; a null
	 * path does nothing. With reload, rows are rebuilt from lastLoadMap with no request, so
	 * local-only rows vanish and cloud rows turn cloud_only.
	 */
	protected void deleteLocalData(List<MeasurementData> list, boolean reload) {
		KeyValueEntry grpEntry = getMeasurementGroupEntry();
		String path = CloudUtil.getUserCloudDataPath(this, grpEntry.key, getFolder());
		if (path == null) {
			return;
		}
		for (int n = 0; n < list.size(); n++) {
			MeasurementData data = list.get(n);
			String entryKey = (String) data.get("$ENTRY_KEY");
			KeyValueEntry entry = dataEntryMap.get(entryKey);
			if (entry != null) {
				String id = entry.key;
				File jsonFile = new File(path, id + ".json");
				if (jsonFile.isFile()) {
					jsonFile.delete();
				}
				File dataFolder = new File(path, id);
				try {
					if (dataFolder.isDirectory()) {
						// Folder deletion errors are ignored so the remaining rows are still
						// processed.
						FileUtils.deleteDirectory(dataFolder);
					}
				} catch (Exception e) {
				}
			}
		}
		if (reload) {
			try {
				initDataList(lastLoadMap, grpEntry, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Groups the rows of dataList, not the given list, by the first 10 characters of their date; a
	 * 19-character date string is keyed by its first 10. Because dataList is sorted newest first,
	 * the LinkedHashMap keeps the day groups in that order.
	 */
	@Override
	public synchronized Map<String, List<MeasurementData>> getDataListMap(List<MeasurementData> list) {
		Map<String, List<MeasurementData>> dataListMap = new LinkedHashMap<String, List<MeasurementData>>();

		for (int i = 0; i < dataList.size(); i++) {
			KeyValueEntry entry = dataList.get(i);
			Log.v("HOGE", "entry : " + entry.optionMap);
			String key = ((String) entry.optionMap.get("date")).substring(0, 10);

			List<MeasurementData> tmpList = dataListMap.get(key);
			if (tmpList == null) {
				tmpList = new ArrayList<MeasurementData>();
			}
			tmpList.add((MeasurementData) entry.optionMap.get("$MeasurementData"));
			dataListMap.put(key, tmpList);
		}

		return dataListMap;
	}

	@Override
	protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
		if (debug > 2) {
			Log.v("HOGE", "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
		}
		// Viewer results: threshold or profile export and template selection pass the data back
		// and finish; any other outcome reloads the list after 100 ms.
		if (requestCode == AppUtil.REQUEST_DATA_VIEWER) {
			if (resultCode == RESULT_OK && data != null) {
				String referrer = data.getStringExtra("EXTRA_REFERRER");
				Log.v("HOGE", "referrer : " + referrer);
				if ("threshold_export".equals(referrer) || "profile_export".equals(referrer)) {
					setResult(RESULT_OK, data);
					finish();
					return;
				} else if ("template_selected".equals(referrer)) {
					setResult(RESULT_OK, data);
					finish();
					return;
				}
			} else if (resultCode != RESULT_OK) {
				// The stored group preference only gates the cleanup; when it is set, the last
				// selected entry's local JSON file and folder are deleted.
				String pfMeasurementGroupId = FenvaDorAndroidUtil.getPreferenceValue(this, "PREF_CLOUD_GROUPMEASUREMENT_ID", "");
				if (!FenvaDorUtil.isNullOrNone(pfMeasurementGroupId)) {
					String measurementGroupId = getMeasurementGroupEntry().key;
					String path = CloudUtil.getUserCloudDataPath(this, measurementGroupId, getFolder());
					String id = lastSelectedEntry.key;
					File jsonFile = new File(path, id + ".json");
					File datFile = new File(path, id);

					Log.v("HOGE", "New File : " + datFile + " : " + jsonFile.isFile() + " : " + jsonFile.length() + " : " + FenvaDorUtil.getFileSize(datFile.toString()));
					if (jsonFile.isFile()) {
						jsonFile.delete();
					}
					try {
						if (datFile.isDirectory()) {
							FileUtils.deleteDirectory(datFile);
						}
					} catch (Exception e) {
					}
				}
			}
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadList(getMeasurementGroupEntry());
				}
			}, 100);
		} else {
			// Other request codes go to the base class.
			super.onMyActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void taskCompleted(Map<String, ?> map) {
		// Dispatches on TASK_MODE: cloud API replies by their request path in "MESSAGE", selector
		// choices by their "URI".
		String taskMode = (String) map.get("TASK_MODE");
		if (debug > 2) {
			Log.i("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());
		}
		if ("CloudApiTask".equals(taskMode)) {
			String result = (String) map.get("RESULT");
			if (!FenvaDorUtil.isNullOrNone(result)) {
				String message = (String) map.get("MESSAGE");
				try {
					Map resMap = AppUtil.json2map(result);
					if ("/my_measurement_groups/permission".equals(message)) {
						List repoList = (List) resMap.get("measurementGroups");
						if (repoList == null) {
							repoList = new ArrayList();
						}
						measurementGroupList.clear();
						for (int n = 0; n < repoList.size(); n++) {
							Map tmpMap = (Map) repoList.get(n);
							KeyValueEntry entry = new KeyValueEntry(String.valueOf(tmpMap.get("id")), String.valueOf(tmpMap.get("name")));
							try {
								entry.optionText = AppUtil.map2text(tmpMap);
								entry.optionMap.putAll(tmpMap);
								measurementGroupList.add(entry);
							} catch (Exception e) {
							}
						}
						// With no group at all the screen closes.
						if (measurementGroupList.size() == 0) {
							finish();
						} else {
							// Restores the last used group from "user_meta.json", with the key
							// updateCloudUserData writes; a missing or unknown id falls back to
							// index 0.
							Map userMap = CloudUtil.getCloudUserData(getApplicationContext(), "user_meta.json");
							int pos = -1;
							if (userMap != null) {
								String measurementGroupId = (String) userMap.get(getCloudUserDataeMeasurementGroupId());
								for (int n = 0; n < measurementGroupList.size(); n++) {
									KeyValueEntry entry = measurementGroupList.get(n);
									if (entry.key.equals(measurementGroupId)) {
										pos = n;
										break;
									}
								}
							}
							if (pos == -1) {
								pos = 0;
							}
							loadList(measurementGroupList.get(pos));
						}
					} else if ("/user/session_url".equals(message)) {
						Object status = resMap.get("result");
						if ("OK".equals(status)) {
							String sessionUrl = (String) resMap.get("url");
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sessionUrl)));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure while parsing a reply shows the generic cloud error alert.
					FenvaDorAndroidUtil.showAlertDialog(CloudExtraDataListActivity.this, getString(R.string.common_confirm), getString(R.string.cloud_error_dialog_message));
				}
			}
		} else if ("TASK_MODE_SELECTOR_ITEM_SELECTED".equals(taskMode)) {
			KeyValueEntry entry = (KeyValueEntry) map.get("RESULT");
			String uri = (String) map.get("URI");
			Log.i("HOGE", "entry=" + entry.key + ":" + entry.value + "@" + uri);

			if ("group".equals(uri)) {
				try {
					loadList(entry);
				} catch (Exception e) {
					FenvaDorAndroidUtil.showAlertDialog(CloudExtraDataListActivity.this, getString(R.string.common_confirm), getString(R.string.cloud_error_dialog_message));
				}
			} else if ("cloud_menu".equals(uri)) {
				onMenuSelected(entry.key);
			} else if ("cloud_action_menu".equals(uri)) {
				onMenuSelected(entry.key);
			} else {
				// The three both-updated choices act on lastSelectedData: open as is, download
				// then open, or upload then open.
				if ("both_updated_menu".equals(uri)) {
					if ("open".equals(entry.key)) {
						String entryKey = (String) lastSelectedData.get("$ENTRY_KEY");
						KeyValueEntry targetEntry = dataEntryMap.get(entryKey);
						openCloudData(targetEntry, false);
					} else if ("open_after_download".equals(entry.key)) {
						List<MeasurementData> list = new ArrayList<MeasurementData>();
						list.add(lastSelectedData);
						downloadFiles(list, true);
					} else if ("open_after_upload".equals(entry.key)) {
						List<MeasurementData> list = new ArrayList<MeasurementData>();
						list.add(lastSelectedData);
						uploadFiles(list, true);
					}
				} else if ("delete_menu".equals(uri)) {
					if ("local_data".equals(entry.key)) {
						deleteLocalData(true);
						FenvaDorAndroidUtil.showToast(this, getString(R.string.cloud_data_list_delete_completed));
					} else if ("all".equals(entry.key)) {
						deleteCloudData();
					}
				} else {
					super.taskCompleted(map);
				}
			}
		} else {
			super.taskCompleted(map);
		}
	}

	/**
	 * "reload" refreshes with a toast, "create" first checks the usage limit, and upload or
	 * download act on the selection without opening anything afterwards.
	 */
	protected void onMenuSelected(String key) {
		if ("reload".equals(key)) {
			loadList(getMeasurementGroupEntry(), getString(R.string.cloud_data_list_load_completed), null, null);
		} else if ("create".equals(key)) {
			String errorMessage = getUsageCountError();
			if (errorMessage == null) {
				createExtraData();
			} else {
				FenvaDorAndroidUtil.showToast(this, errorMessage);
			}
		} else if ("upload_to_cloud".equals(key)) {
			uploadFiles(dataListAdapter.getSelectedList(), false);
		} else if ("download_from_cloud".equals(key)) {
			downloadFiles(dataListAdapter.getSelectedList(), false);
		}
	}

	protected void createExtraData() {
		KeyValueEntry grpEntry = getMeasurementGroupEntry();
		String uuid = UUID.randomUUID().toString();

		Map data = new HashMap();
		data.put("measurementGroupId", grpEntry.key);
		data.put("uuid", uuid);
		data.put("title", "");
		String date = AppUtil.getDateTime(Calendar.getInstance().getTime());
		data.put("date", date);
		data.put("size", 0);
		data.put("type", getExportDataType());

		try {
			String path = CloudUtil.getUserCloudDataPath(this, grpEntry.key, getFolder());
			Log.v("HOGE", "writeCloudJson : " + path + " : " + uuid + " : " + FenvaDorUtil.writeFile(new File(path, uuid + ".json"), AppUtil.map2text(data).getBytes(StandardCharsets.UTF_8)) + " : " + data);

			KeyValueEntry entry = CloudUtil.map2entry(this, data, grpEntry.key, getFolder());

			File jsonFile = new File(path, entry.key + "/header.json");
			File datFolder = new File(path, entry.key + "/" + entry.key);
			String headerText = CloudUtil.getHeaderText((String) data.get("date"), getExportDataType(), (String) data.get("uuid"));
			boolean rc = FenvaDorUtil.writeFile(jsonFile, headerText.getBytes(StandardCharsets.UTF_8));
			datFolder.mkdirs();

			Log.v("HOGE", "writeHeaderJson : " + jsonFile + " : " + rc + " : " + headerText);

			// The header text is a JSON array; its first element is turned into the measurement
			// map.
			Map dataMap = MeasurementDataManager.getMeasurementMap((HashMap) AppUtil.json2list(new JSONArray(headerText)).get(0));
			dataMap.put("data_flag", "cloud");
			dataMap.put("folder", "cloud://" + entry.optionMap.get("$FOLDER") + "/" + entry.key);
			entry.optionMap.put("$MeasurementDataMap", dataMap);
			entry.optionMap.put("$LOCAL_ENTRY", entry);
			openCloudData(entry, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected boolean isAllDownloaded() {
		// Checks the current selection.
		return isAllDownloaded(dataListAdapter.getSelectedList());
	}

	/**
	 * Returns true only when every selected row that has an entry also has a local copy; rows with
	 * no entry are ignored. An empty selection alerts and returns false.
	 */
	protected boolean isAllDownloaded(List<MeasurementData> selectedList) {
		int count = selectedList.size();

		if (count == 0) {
			FenvaDorAndroidUtil.showAlertDialog(this, null, getResources().getString(R.string.common_no_data_selected));
			return false;
		}

		final List<MeasurementData> list = new ArrayList<MeasurementData>();
		for (int n = 0; n < count; n++) {
			MeasurementData data = selectedList.get(n);
			String entryKey = (String) data.get("$ENTRY_KEY");
			KeyValueEntry entry = dataEntryMap.get(entryKey);

			if (entry != null) {
				KeyValueEntry localEntry = (KeyValueEntry) entry.optionMap.get("$LOCAL_ENTRY");
				if (localEntry == null) {
					list.add(data);
				}
			}
		}

		// Missing copies lead to a dialog offering to download them without opening, and false is
		// returned so the caller stops; the user repeats the action afterwards.
		if (list.size() > 0) {
			new AlertDialog.Builder(this).setTitle(R.string.common_confirm).setMessage(R.string.cloud_data_list_no_download_dialog_message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							downloadFiles(list, false);
						}
					}).setNegativeButton(android.R.string.cancel, null).show();
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected String getConvertUri(String uri) {
		// URIs pass through unchanged.
		return uri;
	}

	@Override
	protected void shareFiles(String shareType, String nameType) {
		int count = dataListAdapter.getSelectedList().size();
		if (count == 0) {
			FenvaDorAndroidUtil.showAlertDialog(this, null, getResources().getString(R.string.common_no_data_selected));
			return;
		}
		if (!isAllDownloaded()) {
			return;
		}
		// A single item first asks for a naming type, and this method is entered again with one.
		// Only "title" sets titleFlag. Several items are exported without that choice.
		if (count == 1) {
			if (nameType == null) {
				showSelectNameTypeDialog(shareType);
				return;
			}
			boolean titleFlag = nameType.equals("title");
			exportHok(shareType, titleFlag);
			// Records which naming choice was used, with "ShareCloudTab" as the source.
			FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
			if (titleFlag) {
				AppUtil.logFirebaseEventNew(mFirebaseAnalytics, FirebaseAnalytics.Event.SELECT_CONTENT, "", "", app_uuid, "ExportDataWithTitle", "ShareCloudTab", "");
			} else {
				AppUtil.logFirebaseEventNew(mFirebaseAnalytics, FirebaseAnalytics.Event.SELECT_CONTENT, "", "", app_uuid, "ExportDataWithTime", "ShareCloudTab", "");
			}
		} else {
			exportHok(shareType);
		}
	}

	/**
	 * Collects the local copies of the selected rows and archives them with ExportHokTask under a
	 * new random folder name kept in createHokFolder, using the "share" message. The progress
	 * dialog closes when the task ends or when the user cancels.
	 */
	@Override
	protected void exportHok(String shareType) {
		List<MeasurementData> selectedList = dataListAdapter.getSelectedList();
		List<MeasurementData> list = new ArrayList<MeasurementData>();
		for (int n = 0; n < selectedList.size(); n++) {
			MeasurementData data = selectedList.get(n);
			String entryKey = (String) data.get("$ENTRY_KEY");
			KeyValueEntry entry = dataEntryMap.get(entryKey);
			if (entry != null) {
				MeasurementData measurementData = CloudUtil.getMeasurementData(this, entry);
				if (measurementData != null) {
					list.add(measurementData);
				}
			}
		}
		if (list.size() == 0) {
			FenvaDorAndroidUtil.showAlertDialog(this, null, getResources().getString(R.string.common_no_data_selected));
			return;
		}

		final ProgressDialog progressDialog = AppUtil.createProgressDialog(this, getResources().getString(R.string.common_in_archiving));
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancel clears createHokFolder and closes the dialog.
				createHokFolder = null;
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
		progressDialog.show();

		createHokFolder = UUID.randomUUID().toString();
		ExportHokTask task = new ExportHokTask(this, this, deviceManager, null, createHokFolder, list, false, getExportDataType(), "hok") {
			@Override
			protected void onPostExecute(String zipFile) {
				super.onPostExecute(zipFile);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		};
		task.setMessage("share");
		task.execute();
	}

	@Override
	protected void exportHok(String shareType, boolean titleFlag) {
		List<MeasurementData> selectedList = dataListAdapter.getSelectedList();
		List<MeasurementData> list = new ArrayList<MeasurementData>();
		for (int n = 0; n < selectedList.size(); n++) {
			MeasurementData data = selectedList.get(n);
			String entryKey = (String) data.get("$ENTRY_KEY");
			KeyValueEntry entry = dataEntryMap.get(entryKey);
			if (entry != null) {
				MeasurementData measurementData = CloudUtil.getMeasurementData(this, entry);
				if (measurementData != null) {
					list.add(measurementData);
				}
			}
		}
		if (list.size() == 0) {
			FenvaDorAndroidUtil.showAlertDialog(this, null, getResources().getString(R.string.common_no_data_selected));
			return;
		}

		final ProgressDialog progressDialog = AppUtil.createProgressDialog(this, getResources().getString(R.string.common_in_archiving));
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				createHokFolder = null;
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
		progressDialog.show();

		createHokFolder = UUID.randomUUID().toString();
		ExportHokTask task = new ExportHokTask(this, this, deviceManager, null, createHokFolder, list, false, getExportDataType(), "hok", titleFlag) {
			@Override
			protected void onPostExecute(String zipFile) {
				super.onPostExecute(zipFile);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		};
		task.setMessage("share");
		task.execute();
	}

	/**
	 * OK uploads this row and then opens it; Cancel opens the local copy without uploading.
	 */
	private void showUploadConfirmDialog(final MeasurementData data, String message) {
		new AlertDialog.Builder(this).setTitle(R.string.common_confirm).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				List<MeasurementData> list = new ArrayList<MeasurementData>();
				list.add(data);
				uploadFiles(list, true);
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String entryKey = (String) data.get("$ENTRY_KEY");
				KeyValueEntry entry = dataEntryMap.get(entryKey);
				openCloudData(entry, false);
			}
		}).show();
	}

	/**
	 * OK downloads this row and then opens it; Cancel opens the existing local copy.
	 */
	private void showDownloadConfirmDialog(final MeasurementData data, String message) {
		new AlertDialog.Builder(this).setTitle(R.string.common_confirm).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				List<MeasurementData> list = new ArrayList<MeasurementData>();
				list.add(data);
				downloadFiles(list, true);
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String entryKey = (String) data.get("$ENTRY_KEY");
				KeyValueEntry entry = dataEntryMap.get(entryKey);
				openCloudData(entry, false);
			}
		}).show();
	}

	@Override
	protected void onDataItemSelected(MeasurementData data, String uri) {
		lastSelectedData = data;
		if ("selected".equals(uri)) {
			String entryKey = (String) data.get("$ENTRY_KEY");
			Log.v("HOGE", "onDataItemSelected entryKey : " + entryKey);
			KeyValueEntry entry = dataEntryMap.get(entryKey);
			Log.v("HOGE", "onDataItemSelected entry : " + entry);
			if (entry != null) {
				Log.v("HOGE", "onDataItemSelected entry.optionMap : " + entry.optionMap);
				KeyValueEntry localEntry = (KeyValueEntry) entry.optionMap.get("$LOCAL_ENTRY");
				Log.v("HOGE", "onDataItemSelected localEntry : " + localEntry);
				if (localEntry == null) {
					// ダウンロード
					List<MeasurementData> list = new ArrayList<MeasurementData>();
					list.add(data);
					downloadFiles(list, true);
				} else {
					// 同期
					KeyValueEntry grpEntry = getMeasurementGroupEntry();
					// Without write permission the sync state is ignored and the local copy opens
					// as is, so no upload is offered.
					if (!"writable".equals(grpEntry.optionMap.get("permission"))) {
						openCloudData(entry, false);
						return;
					}

					String state = (String) entry.optionMap.get("$STATE");
					if ("local_only".equals(state)) {
						// アップロード要求
						showUploadConfirmDialog(data, getString(R.string.cloud_data_list_open_local_only_message));
					} else if ("cloud_is_latest".equals(state)) {
						// ダウンロード要求
						showDownloadConfirmDialog(data, getString(R.string.cloud_data_list_open_cloud_is_latest_message));
					} else if ("local_is_latest".equals(state)) {
						// アップロード要求
						showUploadConfirmDialog(data, getString(R.string.cloud_data_list_open_local_is_latest_message));
					} else if ("both_updated".equals(state)) {
						// A both-updated row gets a three-way choice; the answer arrives in
						// taskCompleted under "both_updated_menu".
						try {
							List<KeyValueEntry> actionList = KeyValueEntry.getList(this, "cloud_data_list_both_updated_menu");
							String title = getString(R.string.common_confirm);
							SelectorDialogFragment selectorDialogFragment = CloudDataActonSelectorDialogFragment.newInstance(title, "both_updated_menu", actionList, getString(R.string.cloud_data_list_open_both_updated_message), false);
							selectorDialogFragment.show(getSupportFragmentManager(), "SelectorDialogFragment");

						} catch (Exception e) {
						}
					} else if ("cloud_only".equals(state)) {
						// ダウンロード要求
						List<MeasurementData> list = new ArrayList<MeasurementData>();
						list.add(data);
						downloadFiles(list, true);
					} else if ("ok".equals(state)) {
						openCloudData(entry, false);
					}
				}
			}
		} else {
			super.onDataItemSelected(data, uri);
		}
	}

	@Override
	protected void confirmDeleteDialog() {
		KeyValueEntry grpEntry = getMeasurementGroupEntry();
		if ("writable".equals(grpEntry.optionMap.get("permission"))) {
			try {
				List<KeyValueEntry> actionList = KeyValueEntry.getList(this, "cloud_data_list_delete_menu");
				String title = getString(R.string.common_confirm);
				SelectorDialogFragment selectorDialogFragment = CloudDataActonSelectorDialogFragment.newInstance(title, "delete_menu", actionList, getString(R.string.cloud_data_list_delete_dialog_message), true);
				selectorDialogFragment.show(getSupportFragmentManager(), "SelectorDialogFragment");
			} catch (Exception e) {
			}
		} else {
			new AlertDialog.Builder(this).setTitle(R.string.common_confirm).setMessage(R.string.cloud_data_list_delete_local_data_dialog_message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteLocalData(true);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
		}
	}

	@Override
	protected Map getSearchMap() {
		Map map = new HashMap();
		map.put("0.data_flag", getDataFlag());
		map.put("0.status", "1");
		return map;
	}
}
