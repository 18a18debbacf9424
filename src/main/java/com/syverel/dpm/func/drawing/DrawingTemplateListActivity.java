/*
 * Lists the stored drawing templates and lets the user create, copy, share, delete and upload
 * them. It builds on DataDeleteActivity and fills in its hooks: the data type, the data flag, the
 * search filter, the toolbar wiring and the result handling. Child screens are started through
 * activityResultLauncherMap, keyed by request code, and their results come back in
 * onMyActivityResult. Creating and copying both check the stored template count against
 * DrawingUtil.DRAWING_TEMPLATE_MAX_COUNT first. A template picked in the viewer is passed on to
 * this activity's own caller, and this activity then closes.
 */
package com.syverel.dpm.func.drawing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import com.syverel.dpm.cloud.CloudUploadDrawingTemplateTask;
import com.syverel.dpm.cloud.CloudUploaderDialogFragment;
import com.syverel.dpm.cloud.CloudUtil;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 図面データ
 *
 */
public class DrawingTemplateListActivity extends DataDeleteActivity {
	
	@Override
    protected void initActivityResultLauncher() {
		super.initActivityResultLauncher();
		// The AddButton handler looks up this launcher by the same key, so it must be registered
		// here before any click can reach it.
		activityResultLauncherMap.put(AppUtil.REQUEST_DRAWING_CREATE_TEMPLATE, getActivityResultLauncher(AppUtil.REQUEST_DRAWING_CREATE_TEMPLATE));
	}
	
	@Override
	protected void initActionView() {
		findViewById(R.id.AllCheckButton).setVisibility(View.GONE);
		findViewById(R.id.DataListSearchCheckFrameLayout).setVisibility(View.GONE);
		findViewById(R.id.ActionButton).setBackgroundResource(R.drawable.custom_btn_orange);
		if(findViewById(R.id.ActionImageView) != null) findViewById(R.id.ActionImageView).setVisibility(View.GONE);
		TextView at = (TextView)findViewById(R.id.ActionTextView);
		at.setTextColor(Color.WHITE);
		at.setText(R.string.common_delete_selected);
		
		findViewById(R.id.ShareButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSendButton();
			}
		});
		
		//ツールバー処理
		findViewById(R.id.MenuFrameLayout).setVisibility(View.GONE);
		findViewById(R.id.OtherFrameLayout).setVisibility(View.GONE);
		dataListAdapter.setShowDataSearchWord(false);
		if(findViewById(R.id.CopyButton) != null) {
			findViewById(R.id.CopyButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickCopyButton(v);
				}
			});
		}
		if(findViewById(R.id.AddButton) != null) {
			findViewById(R.id.AddButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppDBConnection dbc = AppDBConnection.createAppDBConnection(getApplicationContext());
					// A fresh connection counts the stored "drawing_temp" rows with flag
					// "drawing". The -1 handed to s2i is the fallback value, and it is treated
					// below as a failed count.
					int cnt = FenvaDorUtil.s2i(dbc.getMeasurementDataCount("drawing_temp", "drawing"), -1);
					dbc.close();
					if(cnt == -1) {
						FenvaDorAndroidUtil.showAlertDialog(DrawingTemplateListActivity.this, null, DrawingTemplateListActivity.this.getString(R.string.commmon_error_message));
					}
					else if(cnt >= DrawingUtil.DRAWING_TEMPLATE_MAX_COUNT) {
						FenvaDorAndroidUtil.showAlertDialog(DrawingTemplateListActivity.this, DrawingTemplateListActivity.this.getString(R.string.common_caution), DrawingTemplateListActivity.this.getString(R.string.function_drawing_template_max_alert_dialog_message));
					}
					else {
						Intent intent = new Intent(getApplicationContext(), DrawingTemplateActivity.class);
						intent.putExtra("EXTRA_REFERRER", "create");
						// The result returns to onMyActivityResult under
						// REQUEST_DRAWING_CREATE_TEMPLATE, which reloads the list whatever the
						// result code.
						activityResultLauncherMap.get(AppUtil.REQUEST_DRAWING_CREATE_TEMPLATE).launch(intent);
					}
				}
			});
		}
		findViewById(R.id.SendCloudButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSendCloudButton();
			}
		});
		
		//ナビゲーションバー処理
		((ImageView)findViewById(R.id.MenuDataListImageView)).setImageResource(R.drawable.menu_data_focus);
		((TextView)findViewById(R.id.MenuDataListTextView)).setTextColor(ContextCompat.getColor(this, R.color.menu_label_highlight_text_color));
		findViewById(R.id.CloudListFrameLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickCloudListButton();
			}
		});
	}
	
	@Override
	protected int getContentViewId() {
		return R.layout.function_drawing_template_list;
	}

	@Override
	protected void initMenu(Menu menu) {}

	@Override
	protected void initPrepareOptionsMenu(Menu menu) {}

	@Override
	protected String getExportDataType() {
		return "drawing_temp";
	}

	@Override
	protected String getDataFlag() {
		return "drawing";
	}
	
	@Override
	protected Map getSearchMap() {
		Map ret = new HashMap();
		// The keys carry a "0." prefix, and together they limit the list to rows whose data_flag
		// is "drawing" and whose status is "1".
		ret.put("0.data_flag", getDataFlag());
		ret.put("0.status", "1");
		return ret;
	}

	protected void onClickCloudListButton() {
		// When the account plan check returns false, nothing is opened. The launcher map is passed
		// along to that check.
		if(CloudUtil.isValidAccountPlan(this, activityResultLauncherMap) == false) return;
		
		Intent intent = new Intent(this, CloudDrawingTemplateListActivity.class);
		// The REQUEST_CLOUD_DATA_LIST launcher is not registered in this class. Its results reach
		// super.onMyActivityResult through the final else branch.
		activityResultLauncherMap.get(AppUtil.REQUEST_CLOUD_DATA_LIST).launch(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	@Override
	protected void onClickSendCloudButton() {
		if(CloudUtil.isValidAccountPlan(this, activityResultLauncherMap) == false) return;
		
		uploadFiles();
	}
	
    @Override
    protected String getConvertUri(String name) {
   		// Names are returned unchanged.
   		return name;
    }
	
	/**
	 * クラウドフォルダ選択処理
	 * @throws Exception
	 */
    @Override
	protected void showFolderSelector(KeyValueEntry ret) throws Exception {
		// The chosen folder's key becomes the measurement group id. No folder is passed.
		uploadFiles(dataListAdapter.getSelectedList(), ret.key, null);
	}

	@Override
    protected void uploadFiles(final List<MeasurementData> selectedList, final String measurementGroupId, String folder) {
		// The progress dialog is shown first, and the upload task starts 250 ms later on mHandler.
		// Whatever the outcome, the listener dismisses the dialog and ignores any exception from
		// dismiss.
		final CloudUploaderDialogFragment dialogFragment = CloudUploaderDialogFragment.newInstance(false); 
		dialogFragment.show(getSupportFragmentManager(), "CloudUploaderDialogFragment");
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				TaskCompleteListener cl = new TaskCompleteListener() {
					@Override
					public void taskCompleted(Map<String, ?> result) {
						// A null RESULT counts as success and shows a toast. Any other string is
						// shown to the user as the message of a confirm dialog.
						String ret = (String)result.get("RESULT");
						if(ret == null) {
					        FenvaDorAndroidUtil.showToast(DrawingTemplateListActivity.this, getString(R.string.cloud_upload_completed));
						}
						else {
							FenvaDorAndroidUtil.showAlertDialog(DrawingTemplateListActivity.this, getString(R.string.common_confirm), ret);
						}
						try{ dialogFragment.dismiss(); }catch(Exception ex){}
					}
				};
				new CloudUploadDrawingTemplateTask(DrawingTemplateListActivity.this, mHandler, cl, deviceManager, selectedList, measurementGroupId, true).execute();
			}
		}, 250L);
    }

	@Override
	protected void backToReferrer() {
		// The activity just closes instead of navigating anywhere.
		finish();
	}
	
	/**
	 * 複製ボタン押下処理
	 * @param view
	 */
	protected void onClickCopyButton(View view) {
		List<MeasurementData> selectedList = dataListAdapter.getSelectedList();
		if(selectedList.size() == 0) {
			FenvaDorAndroidUtil.showAlertDialog(this, null, getString(R.string.common_no_data_selected));
			return;
		}
		
		// This uses the activity's dbc connection rather than opening a new one as the AddButton
		// does.
		int cnt = FenvaDorUtil.s2i(dbc.getMeasurementDataCount(getExportDataType(), "drawing"), -1);
		if(cnt == -1) {
			FenvaDorAndroidUtil.showAlertDialog(this, null, getString(R.string.commmon_error_message));
			return;
		}
		else if(cnt + selectedList.size() > DrawingUtil.DRAWING_TEMPLATE_MAX_COUNT ) {
			FenvaDorAndroidUtil.showAlertDialog(DrawingTemplateListActivity.this, getString(R.string.common_caution), getString(R.string.function_drawing_template_max_alert_dialog_message));
			return;
		}
		
		copyHok();
	}
	
	/**
	 * 送信処理
	 * @param shareType
	 * @param nameType
	 */
	@Override
    protected void shareFiles(String shareType, String nameType) {
		String text = "";
		int cnt = dataListAdapter.getSelectedList().size();
		if(cnt == 0) {
			text = getResources().getString(R.string.common_no_data_selected);
			FenvaDorAndroidUtil.showAlertDialog(this, null, text);
			return;
		}
		else if(cnt == 1) {
			if(nameType == null) {
				// While nameType is still null, this asks for it with showSelectNameTypeDialog and
				// returns without exporting.
				showSelectNameTypeDialog(shareType);
				return;
			}
			else {
				// Only the value "title" selects title naming. Any other non-null value exports by
				// time, which matches the "ExportDataWithTime" event logged below.
				boolean titleFlag = nameType.equals("title");
				exportHok("hok", titleFlag);
				
				//Firebase Analytics イベント記録
				FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
				if(titleFlag) {
					AppUtil.logFirebaseEventNew(mFirebaseAnalytics,
							FirebaseAnalytics.Event.SELECT_CONTENT,
							"",	"",
							super.app_uuid,
							"ExportDataWithTitle",
							"Share",
							"");
				}
				else {
					AppUtil.logFirebaseEventNew(mFirebaseAnalytics,
							FirebaseAnalytics.Event.SELECT_CONTENT,
							"",	"",
							super.app_uuid,
							"ExportDataWithTime",
							"Share",
							"");
				}
			}
		}
		else {
			// When more than one item is selected, the export runs with no naming choice and no
			// analytics event.
			exportHok("hok");
		}
	}

	@Override
    protected void onDataItemSelected(MeasurementData md, String uri) {
		// A "selected" tap opens the template viewer. Other URIs keep the inherited
		// behaviour.
		if("selected".equals(uri)) {
			Intent intent = new Intent(this, DrawingTemplateViewerActivity.class);
			intent.putExtra("EXTRA_MEASUREMENT", md);
			intent.putExtra("EXTRA_TEXT", extraText);
			// The viewer's result comes back under REQUEST_DATA_VIEWER and is handled in
			// onMyActivityResult.
			activityResultLauncherMap.get(AppUtil.REQUEST_DATA_VIEWER).launch(intent);
		}
		else {
			super.onDataItemSelected(md, uri);
		}
	}
	
	@Override
	protected void confirmDeleteDialog() {
		new AlertDialog.Builder(this)
        .setTitle(R.string.common_confirm)
        .setMessage(R.string.function_drawing_template_data_delete_confirm_dialog_message)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	// Data is deleted only when the positive button is pressed. The negative button
            	// just closes the dialog.
            	deleteData();
            }
        })
        .setNegativeButton(android.R.string.no, null)
        .show();
	}
    
    @Override
    protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
		// After an OK viewer result, the referrers "threshold_export" and "template_selected" pass
		// the viewer's intent on to this activity's caller and close this screen. Any other
		// referrer, or null data, only reloads the list. A viewer result that is not OK goes to
		// super.
		if(requestCode == AppUtil.REQUEST_DATA_VIEWER && resultCode == RESULT_OK) {
			if(data != null) {
	            String referrer = data.getStringExtra("EXTRA_REFERRER");
	            if("threshold_export".equals(referrer)) {
			        setResult(RESULT_OK, data);
			        finish();
			        return;
	            }
	            else if("template_selected".equals(referrer)) {
			        setResult(RESULT_OK, data);
			        finish();
			        return;
	            }
			}
			reload();
		}
		else if(requestCode == AppUtil.REQUEST_DRAWING_CREATE_TEMPLATE) {
			// The list is reloaded for every create result, including a cancelled one.
			reload();
		}
		else {
			super.onMyActivityResult(requestCode, resultCode, data);
		}
    }
}
