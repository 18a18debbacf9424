/*
 * Shows one drawing template on top of DrawingViewerActivity, with the title, device box, tabs,
 * data navigation, edit area and value list hidden. The action button opens
 * DrawingTemplateActivity to edit the template. The save button hands the template back to the
 * caller with the referrer "template_selected". When the template has no picture file, the picture
 * and figure are cleared and the editor opens at once. Any result from the editor closes this
 * viewer, and an OK result also marks it "template_updated" for the caller.
 */
package com.syverel.dpm.func.drawing;

import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;

public class DrawingTemplateViewerActivity extends DrawingViewerActivity {

	@Override
	protected int getContentViewResourceId() {
		return R.layout.function_drawing_viewer;
	}
	
	@Override
	protected boolean initLast() {
		// When there is no picture file, the editor is opened straight away, yet true is still
		// returned so the viewer finishes its setup.
		if(DrawingUtil.getPictureFile(getApplicationContext(), measurementData) == null) {
	    	//写真なしの場合は編集画面へ
			measurementData.put("drawing_picture", "");
			// Both fields are cleared before onClickActionButton puts measurementData into the
			// editor's intent, so the editor gets them empty.
			measurementData.put("drawing_figure", "");
			onClickActionButton();
		}
		return true;
	}
	
	@Override
	protected void initMenu(Menu menu) {
        mMenu = menu;
	}
	
	@Override
	protected boolean initView() {
		super.initView();
		
		findViewById(R.id.DataTitleLinearLayout).setVisibility(View.GONE);
		findViewById(R.id.DeviceViewBox).setVisibility(View.GONE);
		findViewById(R.id.ViewLinearLayout).setVisibility(View.VISIBLE);
		Button btn = (Button)findViewById(R.id.ActionButton);
		btn.setText(R.string.function_drawing_template_menu_edit);

        /* クラウドの場合は、編集ボタンを非表示にする */
        Intent intent = getIntent();
        if (intent != null) {
            String ret = intent.getStringExtra("EXTRA_CLOUD_DATA");
            // Only the value "readable" hides the edit button. With a missing extra or any other
            // value, the button stays visible.
            if("readable".equals(ret)) {
                btn.setVisibility(View.GONE);
            }
        }

        btn = (Button)findViewById(R.id.SaveButton);
		btn.setText(R.string.common_measure);
		
		findViewById(R.id.PrevDataFrameLayout).setVisibility(View.GONE);
		findViewById(R.id.NextDataFrameLayout).setVisibility(View.GONE);
		findViewById(R.id.EditLinearLayout).setVisibility(View.GONE);

		return true;
	}

    @Override
    protected boolean hideDataValueListView() {
		return true;
	}
	
	/**
	 * タブ画面制御
	 */
	@Override
	public void initTabView() {
		super.initTabView();
		View tabLayout = (View)findViewById(R.id.tab_layout);
		tabLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onClickActionButton() {
        Intent intent = new Intent(this, DrawingTemplateActivity.class);
        intent.putExtra("EXTRA_MEASUREMENT", measurementData);
        intent.putExtra("EXTRA_MEASUREMENT_ID", measurementData.getMeasurementId());
        activityResultLauncherMap.get(AppUtil.REQUEST_DATA_VIEWER).launch(intent);
	}
	
	/**
	 * データ選択ボタン押下処理
	 */
	@Override
	protected void onClickSaveButton() {
        // The launching intent is reused, so the caller gets its own extras back plus the
        // measurement. DrawingTemplateListActivity passes the "template_selected" referrer on to
        // its own caller and finishes.
        Intent intent = getIntent();
        intent.putExtra("EXTRA_MEASUREMENT", measurementData);
        intent.putExtra("EXTRA_REFERRER", "template_selected");
        setResult(RESULT_OK, intent);
		finish();
	}

    @Override
    protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
		if(debug > 2) Log.v("HOGE", "onActivityResult(" + requestCode + " : " + resultCode + ")");
		
		// Results for other request codes are ignored here, and super is not called for them.
		// Every editor result, even a cancelled one, ends with finish, so cancelling an editor
		// opened from initLast also closes the viewer.
		if(requestCode == AppUtil.REQUEST_DATA_VIEWER) {
			super.onMyActivityResult(requestCode, resultCode, data);
			if(resultCode == RESULT_OK) {
		        Intent intent = getIntent();
		        intent.putExtra("EXTRA_REFERRER", "template_updated");
		        setResult(RESULT_OK, intent);
			}
			finish();
		}
	}
}
