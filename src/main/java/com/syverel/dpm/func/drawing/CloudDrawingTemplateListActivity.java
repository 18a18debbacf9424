/*
 * Lists drawing templates kept in the cloud and plugs template-specific pieces into the generic
 * cloud list screen it extends. It supplies the upload and download tasks, the list and delete API
 * paths and the keys and type tags the base class reads. It hides the create menu entry unless the
 * current measurement group's permission is "writable". Opening an entry starts
 * DrawingTemplateViewerActivity, and a returning create-template request reloads the list. The
 * result launchers must be registered in initActivityResultLauncher before any of them is looked
 * up.
 */
package com.syverel.dpm.func.drawing;

import android.content.Intent;
import android.util.Log;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.cloud.CloudApiTask;
import com.syverel.dpm.cloud.CloudDownloadDrawingTemplateTask;
import com.syverel.dpm.cloud.CloudDownloadExtraDataTask;
import com.syverel.dpm.cloud.CloudExtraDataListActivity;
import com.syverel.dpm.cloud.CloudUploadDrawingTemplateTask;
import com.syverel.dpm.cloud.CloudUploadExtraDataTask;
import com.syverel.dpm.cloud.CloudUtil;
import com.syverel.dpm.dao.MeasurementData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CloudDrawingTemplateListActivity extends CloudExtraDataListActivity {
	// ********************************************************************************
	// 継承メソッド
	// ********************************************************************************

	@Override
	protected void initActivityResultLauncher() {
		super.initActivityResultLauncher();

		// Registers a launcher for the create-template request so that its result reaches
		// onMyActivityResult, which reloads the list.
		activityResultLauncherMap.put(AppUtil.REQUEST_DRAWING_CREATE_TEMPLATE, getActivityResultLauncher(AppUtil.REQUEST_DRAWING_CREATE_TEMPLATE));
	}	

	@Override
	protected List<KeyValueEntry> getMenuList() {
		// Permission is read from the group entry's optionMap; only the exact string "writable"
		// keeps the full menu.
		KeyValueEntry entry = getMeasurementGroupEntry();
		
		try {
			List<KeyValueEntry> list = KeyValueEntry.getList(this, "cloud_drawing_template_list_menu");
			List<KeyValueEntry> menuList = new ArrayList<>();
			
			// 書き込み権限がない場合は作成メニューを除外
			if("writable".equals(entry.optionMap.get("permission"))) {
				menuList.addAll(list);
			} else {
				// Copies every entry except the one keyed "create"; for example, entries keyed
				// "create" and "open" leave only "open".
				for( int i = 0 ; i < list.size() ; i++ ) {
					KeyValueEntry target = list.get(i);
					if(!target.key.equals("create")) {
						menuList.add(target);
					}
				}
			}
			return menuList;
		} catch( Exception ex ) {
		}

		// Reached only when loading or filtering the menu throws; the caller then gets null
		// instead of a list.
		return null;
	}	
	
	@Override
	protected CloudUploadExtraDataTask getCloudUploadExtraDataTask(TaskCompleteListener task, List<MeasurementData> mList, String key) {
		return new CloudUploadDrawingTemplateTask(this, mHandler, task, deviceManager, mList, key, false);
	}

	@Override
	protected void startDataListApi(TaskCompleteListener task, String key) {
		// The key replaces the "*", so key "g1" requests "/drawing_templates/g1"; no further
		// arguments are passed.
		CloudUtil.startApi(this, task, "/drawing_templates/*".replace("*", key), null, null);	
	}
	
	@Override
	protected void initExtraData(Map map) {
		// Tags the extra data with the type "drawing_temp", the same value getExportDataType
		// returns.
		map.put("type", getExportDataType());
	}
	
	@Override
	protected void openCloudData(KeyValueEntry entry, boolean groupLink) {
		// クラウドにあるテンプレートを開く
		MeasurementData m = CloudUtil.getMeasurementData(this, entry);
		
		lastSelectedEntry = entry;
		Log.v("HOGE", "openCloudData : " +m.get("folder"));
		// The group key is stored only when the template was opened through a group link;
		// otherwise the preference is set to an empty string rather than left holding an earlier
		// value.
		if(groupLink) {
			FenvaDorAndroidUtil.setPreferenceValue(this, "PREF_CLOUD_GROUPMEASUREMENT_ID", getMeasurementGroupEntry().key);
		} else {
			FenvaDorAndroidUtil.setPreferenceValue(this, "PREF_CLOUD_GROUPMEASUREMENT_ID", "");
		}
		Intent intent = new Intent(this, DrawingTemplateViewerActivity.class);
		
		intent.putExtra("EXTRA_MEASUREMENT", m);
		intent.putExtra("EXTRA_TEXT", extraText);
		// The permission goes to the viewer as a string; String.valueOf turns a missing permission
		// into "null".
		intent.putExtra("EXTRA_CLOUD_DATA", String.valueOf(getMeasurementGroupEntry().optionMap.get("permission")));
		// The viewer is launched with the data-viewer request, so its result is not intercepted
		// below and is handled by the base class.
		activityResultLauncherMap.get(AppUtil.REQUEST_DATA_VIEWER).launch(intent);
	}	

	@Override
	protected CloudDownloadExtraDataTask getCloudDownloadExtraDataTask(TaskCompleteListener task, List<KeyValueEntry> entryList, String key) {
		return new CloudDownloadDrawingTemplateTask(this, mHandler, task, entryList, key, getFolder());
	}

	@Override
	protected CloudApiTask getDeleteApiTask(String measurementGroupId, String id) {
		// The request path is "/drawing_templates/<measurementGroupId>/<id>". For example,
		// measurementGroupId "abc" and id "t1" give "/drawing_templates/abc/t1".
		return CloudUtil.startApi(this, null, "/drawing_templates/*".replace("*", measurementGroupId) + "/" + id, "/drawing_templates/*/DELETE", null, null, null);
	}

	@Override
	protected void onMyActivityResult(int requestCode, int resultCode, Intent intent) {
        // 他のアクティビティからの返答
        if( debug>2 ) Log.v("HOGE", "onActivityResult("+requestCode+", "+resultCode+", "+intent+")");

		if( requestCode == AppUtil.REQUEST_DRAWING_CREATE_TEMPLATE ) {
			// A finished create request reloads the list whatever the result code, so a newly made
			// template shows up.
			initDataList();
		} else {
			super.onMyActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	protected String getCloudUserDataeMeasurementGroupId() {
		// Base-class hooks end here: each returns a fixed key or tag that the generic cloud list
		// code reads for templates.
		return "drawingTemplateMeasurementGroupId";
	}

	@Override
	protected String getDataFlag() {
		return "drawing";
	}
	
	@Override
	protected String getExportDataType() {
		return "drawing_temp";
	}
	
	@Override
	protected String getExtraDataKey() {
		return "drawingTemplates";
	}

	@Override
	protected String getUsageCountKey() {
		return "drawingTemplateCount";
	}
}
