/*
 * Shows the saved entries of one measurement in two views, a row list and a two-column photo grid,
 * and sends taps, menu items and buttons to the detail, map, delete and re-edit screens. reload
 * fills saveDataList, and setPhotoList derives photoList from it, linking each photo to its data
 * entry so a tap in either view opens the same detail screen. The expand button cycles the views
 * LIST, BOTH, PHOTO, then LIST again. Results from launched screens arrive in onMyActivityResult,
 * which reloads and rebuilds the photos before notifying both adapters. reload must run before
 * setPhotoList, because the photos are taken from saveDataList.
 */
package com.syverel.dpm.func.measure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataViewerActivity;
import com.syverel.dpm.DeviceListActivity;
import com.syverel.dpm.R;
import com.syverel.dpm.adapter.SaveDataListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MeasureViewerActivity extends DataViewerActivity {

	/**
	 * Logging in taskCompleted and onMyActivityResult runs only when this is above 2, so the value
	 * 3 turns it on.
	 */
	private int debug = 3;

	/**
	 * Source for both the list and the photo grid; reload clears and refills this same object
	 * rather than assigning a new list.
	 */
	protected List<KeyValueEntry> saveDataList = new ArrayList<KeyValueEntry>();
	protected SaveDataListAdapter saveDataListAdapter = null;
	protected ListView saveDataListView = null;

	protected ImageButton expandImageButton = null;

	protected RecyclerView photoRecyclerView = null;
	/**
	 * Holds one entry per saved entry that has at least one photo, so its positions need not match
	 * saveDataList positions.
	 */
	protected List<KeyValueEntry> photoList = new ArrayList<KeyValueEntry>();
	protected MeasurePhotoAdapter photoAdapter = null;
	/**
	 * Holds one of "VIEW_STATUS_LIST", "VIEW_STATUS_BOTH" or "VIEW_STATUS_PHOTO"; the touch
	 * handler reads it to pick the next state.
	 */
	protected String viewStatus = "VIEW_STATUS_BOTH";

	/**
	 * Every launch in this class fetches its launcher from activityResultLauncherMap by request
	 * code, so a code not registered here would give a null launcher at launch time.
	 */
	@Override
	protected void initActivityResultLauncher(){
		// 測定マップ
		activityResultLauncherMap.put(AppUtil.REQUEST_MEASUREMENT_MAP, getActivityResultLauncher(AppUtil.REQUEST_MEASUREMENT_MAP));
		// 測定マップ画像ビューワー
		activityResultLauncherMap.put(AppUtil.REQUEST_MEASUREMENT_MAP_IMAGE_VIEWER, getActivityResultLauncher(AppUtil.REQUEST_MEASUREMENT_MAP_IMAGE_VIEWER));
		// 測定データ削除
		activityResultLauncherMap.put(AppUtil.REQUEST_DATA_DELETE, getActivityResultLauncher(AppUtil.REQUEST_DATA_DELETE));
		// 測定データビューワー
		activityResultLauncherMap.put(AppUtil.REQUEST_DATA_VIEWER, getActivityResultLauncher(AppUtil.REQUEST_DATA_VIEWER));
	}

	protected void initDataListAdapter(){

		this.saveDataListAdapter = new SaveDataListAdapter(this, R.layout.function_device_save_data_view, this.saveDataList, this);
		this.saveDataListView = (ListView) this.findViewById(R.id.SaveDataListView);
		this.saveDataListView.setAdapter(this.saveDataListAdapter);

		this.saveDataListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Passes the adapter item at the tapped position, which matches saveDataList when
				// the adapter keeps the list's order.
				onDataClick(saveDataListAdapter.getItem(position));
			}
		});
	}

	/**
	 * Rebuilds photoList from saveDataList, using only the last name in each entry's "photo_name"
	 * list; entries whose list is null or empty are skipped.
	 */
	protected void setPhotoList(){
		String savePath = AppUtil.getDataSavePath(this, (String) measurementData.get("folder"));
		int itemCount = saveDataList.size();

		photoList.clear();

		for(int i = 0; i < itemCount; i++){
			KeyValueEntry saveData = saveDataList.get(i);
			List<String> photoNameList = (List<String>) saveData.optionMap.get("photo_name");

			if(photoNameList != null && photoNameList.size() != 0){
				// Numbers from the end, so with 5 entries the first entry gets "5" and the last
				// gets "1".
				String label = String.valueOf(itemCount - i);
				String photoName = photoNameList.get(photoNameList.size()-1);

				KeyValueEntry newEntry = new KeyValueEntry(label, savePath + "/" + photoName);
				// Selection is copied once at build time; later changes to the data entry are not
				// mirrored until the next rebuild.
				newEntry.isSelected = saveData.isSelected;
				this.photoList.add(newEntry);

				// Two-way link: the photo tap handler follows "$DataEntry" back to the data entry,
				// and the data entry can reach its photo through "$PhotoEntry".
				saveData.optionMap.put("$PhotoEntry", newEntry);
				newEntry.optionMap.put("$DataEntry", saveData);
			}
		}
	}

	protected void initPhotoRecyclerView(){

		// 写真用 RecyclerView
		this.photoRecyclerView = (RecyclerView) this.findViewById(R.id.PhotoRecyclerView);
		this.photoRecyclerView.setLayoutManager(new GridLayoutManager(this.getApplicationContext(), 2));

		// Relies on saveDataList being filled already, which initView ensures by calling reload
		// first.
		setPhotoList();

		this.photoAdapter = new MeasurePhotoAdapter(this.getApplicationContext(), this.photoList, false, true);
		this.photoAdapter.setOnItemClickListener(new MeasurePhotoAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				KeyValueEntry photoEntry = photoAdapter.getItem(position);
				KeyValueEntry dataEntry = (KeyValueEntry) photoEntry.optionMap.get("$DataEntry");
				onDataClick(dataEntry);
			}
		});
		this.photoRecyclerView.setAdapter(this.photoAdapter);
	}

	/**
	 * Without a general map image, View Map is hidden and Create Map is shown only when Play
	 * services are available and enabled only when getGpsCount finds GPS data; with an image only
	 * View Map shows. Listeners are attached only when i_isInitialize is true, so reload's calls
	 * with false refresh state without adding them again.
	 */
	protected void initActionLayout(boolean i_isInitialize){
		if(FenvaDorUtil.isNullOrNone((String) this.measurementData.get("general_map_image"))){
			int gpsCount = MeasureUtil.getGpsCount(this.saveDataList);

			this.findViewById(R.id.ViewMapButton).setVisibility(View.GONE);
			// マップ表示可能な場合は地図作成ボタンを表示
			if(AppUtil.isGooglePlayServicesAvailable(this, false)){
				this.findViewById(R.id.CreateMapButton).setVisibility(View.VISIBLE);

			}else{
				this.findViewById(R.id.CreateMapButton).setVisibility(View.GONE);
			}

			// GPS情報がある場合は地図作成ボタンを有効化
			if(gpsCount > 0){
				this.findViewById(R.id.CreateMapButton).setEnabled(true);
			}else{
				this.findViewById(R.id.CreateMapButton).setEnabled(false);
			}
		}else{
			this.findViewById(R.id.CreateMapButton).setVisibility(View.GONE);
			this.findViewById(R.id.ViewMapButton).setVisibility(View.VISIBLE);
		}

		this.findViewById(R.id.FinishLinearLayout).setVisibility(View.GONE);
		this.findViewById(R.id.DeleteLinearLayout).setVisibility(View.GONE);

		if(i_isInitialize){
			this.findViewById(R.id.CreateMapButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The result comes back under REQUEST_MEASUREMENT_MAP, where
					// onMyActivityResult reloads both views.
					Intent intent = new Intent(getApplicationContext(), MeasureMapActivity.class);
					intent.putExtra("EXTRA_MEASUREMENT", measurementData);
					intent.putExtra("EXTRA_REFERRER", "viewer");

					ActivityResultLauncher<Intent> activityResultLauncher = activityResultLauncherMap.get(AppUtil.REQUEST_MEASUREMENT_MAP);
					activityResultLauncher.launch(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			});

			this.findViewById(R.id.ViewMapButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityResultLauncher<Intent> activityResultLauncher = activityResultLauncherMap.get(AppUtil.REQUEST_MEASUREMENT_MAP_IMAGE_VIEWER);
					MeasureUtil.startImageViewerActivity(instance, measurementData, "map", activityResultLauncher, false);
				}
			});
		}
	}

	@Override
	protected boolean initButtonAction(){
		super.initButtonAction();

		// Passes true so the map button listeners are attached once, here.
		initActionLayout(true);

		return true;
	}

	@Override
	protected void onClickActionButton (){

		// With no devices from AppUtil.getDevices, opens the device list and keeps this screen;
		// otherwise re-editing opens MeasureActivity and finishes this one, after a confirm dialog
		// when a general map image exists.
		if(AppUtil.getDevices(getApplicationContext(), false).size() == 0){
			Intent intent = new Intent(getApplicationContext(), DeviceListActivity.class);
			startActivity(intent);

		}else {
			if (FenvaDorUtil.isNullOrNone((String) measurementData.get("general_map_image"))) {
				Intent intent = new Intent(this, MeasureActivity.class);
				intent.putExtra("EXTRA_MEASUREMENT", measurementData);
				startActivity(intent);
				finish();
			} else {
				showReEditWithMapConfirmDialog();
			}

		}
	}

	private void showReEditWithMapConfirmDialog(){

		// Only the positive button acts; cancel just closes the dialog.
		new AlertDialog.Builder(this).setTitle(R.string.common_confirm)
				.setMessage(R.string.function_measure_reedit_with_map_confirm_dialog_message)
				.setPositiveButton(R.string.common_reedit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(MeasureViewerActivity.this, MeasureActivity.class);
						intent.putExtra("EXTRA_MEASUREMENT", measurementData);
						startActivity(intent);
						finish();
					}
				})
				.setNegativeButton(R.string.common_cancel, null)
				.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.function_measure_viewer, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		// The home button closes the viewer.
		if (id == android.R.id.home) {
			this.finish();
			return true;
		}else if (id == R.id.FunctionMeasureDeleteMenuItem) {
			Intent intent = new Intent(this.getApplicationContext(), MeasureDataDeleteActivity.class);
			intent.putExtra("EXTRA_MEASUREMENT", this.measurementData);
			ActivityResultLauncher<Intent> activityResultLauncher = activityResultLauncherMap.get(AppUtil.REQUEST_DATA_DELETE);
			activityResultLauncher.launch(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shared by list row taps and photo taps, both opening the detail with referrer "viewer".
	 */
	protected void onDataClick(KeyValueEntry entry){
		Log.v("HOGE", "onItemClick(" + entry + ")");
		openSaveDataDetail("viewer", entry);
	}

	/**
	 * Stores entries in reverse of the order getDataList returns, so [a, b, c] becomes [c, b, a];
	 * a null result leaves the list empty. It neither rebuilds photoList nor notifies adapters, so
	 * callers do both.
	 */
	protected void reload(){
		Log.v("HOGE", "reload()");
		this.saveDataList.clear();

		List<KeyValueEntry> dataList = AppUtil.getDataList(getApplicationContext(), this.measurementData);
		// 測定項目リストを降順に追加
		if( dataList != null ) {
			for (int i = dataList.size() - 1; i >= 0; i--) {
				this.saveDataList.add(dataList.get(i));
			}
		}

		initActionLayout(false);
	}

	/**
	 * The referrer is "viewer" for taps and "note|viewer" from the note selection in
	 * taskCompleted.
	 */
	protected void openSaveDataDetail(String referrer, KeyValueEntry saveData){
		Intent intent = new Intent(getApplicationContext(), MeasureSaveDataDetailActivity.class);
		intent.putExtra("EXTRA_REFERRER", referrer);
		intent.putExtra("EXTRA_MEASUREMENT", measurementData);
		intent.putExtra("EXTRA_ENTRY", saveData);
		ActivityResultLauncher<Intent> activityResultLauncher = activityResultLauncherMap.get(AppUtil.REQUEST_DATA_VIEWER);
		activityResultLauncher.launch(intent);
	}

	/**
	 * An unknown status is still stored but changes no visibility. The up arrow shows in LIST and
	 * BOTH, the down arrow in PHOTO.
	 */
	protected void setViewStatus(String status){
		this.viewStatus = status;

		if("VIEW_STATUS_LIST".equals(status)){

			this.saveDataListView.setVisibility(View.VISIBLE);
			this.expandImageButton.setImageResource(R.drawable.abc_ic_ab_up_holo_light);
			this.photoRecyclerView.setVisibility(View.GONE);

		}else if("VIEW_STATUS_BOTH".equals(status)){

			this.saveDataListView.setVisibility(View.VISIBLE);
			this.expandImageButton.setImageResource(R.drawable.abc_ic_ab_up_holo_light);
			this.photoRecyclerView.setVisibility(View.VISIBLE);

		}else if("VIEW_STATUS_PHOTO".equals(status)){

			this.saveDataListView.setVisibility(View.GONE);
			this.expandImageButton.setImageResource(R.drawable.abc_ic_ab_down_holo_light);
			this.photoRecyclerView.setVisibility(View.VISIBLE);

		}
	}

	@Override
	public void taskCompleted(Map<String, ?> i_valueMap) {
		// Modes other than the two below are ignored.
		String taskMode = (String)i_valueMap.get("TASK_MODE");

		if(debug > 2) Log.v("HOGE", "taskMode=" + taskMode + "@" + this.getClass().getSimpleName());

		if("TASK_MODE_LIST_ITEM_SELECTED".equals(taskMode)) {
			KeyValueEntry entry = (KeyValueEntry) i_valueMap.get("RESULT");
			String uri = (String) i_valueMap.get("URI");

			Log.v("HOGE", "entry=" + entry.key + ":" + entry.value + "@" + uri);

			// Only the "note" URI opens the detail, with the referrer joined as "note|viewer".
			if("note".equals(uri)){
				openSaveDataDetail(uri + "|" + "viewer", entry);

			}

		}else if("TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode)) {

			String uri = (String) i_valueMap.get("URI");
			String value = (String) i_valueMap.get("RESULT");
			// A null result becomes an empty string, so setDataTitle never receives null.
			value = value == null ? "" : value;

			if("data_title".equals(uri)){
				this.setDataTitle(value);
			}
		}
	}

	@Override
	protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
		if(debug > 2) Log.v("HOGE", "onActivityResult(" + requestCode + " : " + resultCode + ")");

		// Both map results reload the list and rebuild the photos whatever the result code.
		if (requestCode == AppUtil.REQUEST_MEASUREMENT_MAP) {
			reload();
			this.saveDataListAdapter.notifyDataSetChanged();
			setPhotoList();
			this.photoAdapter.notifyDataSetChanged();
		}
		else if (requestCode == AppUtil.REQUEST_MEASUREMENT_MAP_IMAGE_VIEWER) {
			reload();
			this.saveDataListAdapter.notifyDataSetChanged();
			setPhotoList();
			this.photoAdapter.notifyDataSetChanged();
		}
		else if (requestCode == AppUtil.REQUEST_DATA_VIEWER) {
			// On OK with returned data, the matching entry is highlighted by indexOf, which yields
			// -1 when no equal entry is found after reload; any other result clears the highlight
			// with -1 and skips reload.
			if(resultCode == Activity.RESULT_OK){
				if(data == null){
					reload();
					this.saveDataListAdapter.notifyDataSetChanged();
				}else{
					KeyValueEntry returnEntry = data.getParcelableExtra("EXTRA_ENTRY");

					reload();

					this.saveDataListAdapter.setHighLightIndex(this.saveDataList.indexOf(returnEntry));
					this.saveDataListAdapter.notifyDataSetChanged();
				}
			}else{
				this.saveDataListAdapter.setHighLightIndex(-1);
				this.saveDataListAdapter.notifyDataSetChanged();
			}

			// The photo list is rebuilt in every branch so selection and links follow the current
			// data entries.
			setPhotoList();
			this.photoAdapter.notifyDataSetChanged();

		}
		else if (requestCode == AppUtil.REQUEST_DATA_DELETE) {
			// Reloads only when the delete screen reports OK, but rebuilds the photo list in
			// either case.
			if(resultCode == Activity.RESULT_OK){
				reload();
				this.saveDataListAdapter.notifyDataSetChanged();
			}

			setPhotoList();
			this.photoAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected boolean initMeasurementData() {
		super.initMeasurementData();

		// Returns false when the base class leaves measurementData null.
		return this.measurementData != null;
	}

	@Override
	protected boolean initView(){
		// Order matters: reload fills saveDataList, which the list adapter and then
		// initPhotoRecyclerView's setPhotoList read.
		reload();
		initDataListAdapter();
		initPhotoRecyclerView();

		this.expandImageButton = (ImageButton) this.findViewById(R.id.ExpandImageButton);
		this.expandImageButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Acts only on ACTION_DOWN and returns true to consume every event, so one press
				// advances the cycle once.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					if("VIEW_STATUS_LIST".equals(viewStatus)){
						setViewStatus("VIEW_STATUS_BOTH");
					}else if("VIEW_STATUS_BOTH".equals(viewStatus)){
						setViewStatus("VIEW_STATUS_PHOTO");
					}else if("VIEW_STATUS_PHOTO".equals(viewStatus)){
						setViewStatus("VIEW_STATUS_LIST");
					}
				}
				return true;
			}
		});

		// Applies the initial state, so visibility and the arrow icon match viewStatus before any
		// touch.
		setViewStatus(this.viewStatus);

		return true;
	}

	@Override
	protected int getContentViewResourceId(){
		return R.layout.function_measure_viewer;
	}
}
