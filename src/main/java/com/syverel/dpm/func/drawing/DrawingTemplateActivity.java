/*
 * Edits a drawing template: a picture with numbered value markers held in dataList, plus display
 * settings (dim, continuity, display mode, deployable count) mirrored into measurementData under
 * "drawing_*" keys. Each user edit goes through saveHistory, which records a snapshot in the
 * superclass and, for actions DrawingUtil marks as auto-save, starts a throttled background save;
 * historyBack pops those snapshots to undo. Saving runs saveData, then createMeasureData, which
 * writes the files through DrawingUtil.saveData, inserts or updates the database record, and
 * reloads measurementData and dataList from it. save() then either uploads to a cloud group or
 * finishes directly. Work on the picture itself is handed to the DrawingPictureFragment tagged
 * "f0", and every call first checks that it was found. Memo-edit and adjust modes swap layouts and
 * menu items, and onHomeClicked decides how each mode is left.
 */
package com.syverel.dpm.func.drawing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorImageUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.MeasurementDataEditor;
import com.syverel.dpm.R;
import com.syverel.dpm.cloud.CloudUploadDrawingTemplateTask;
import com.syverel.dpm.cloud.CloudUploaderDialogFragment;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.db.MeasurementDataManager;
import com.syverel.dpm.fragment.ColorPickerDialogFragment;
import com.syverel.dpm.fragment.EditTextDialogFragment;
import com.syverel.dpm.fragment.SeekBarDialogFragment;
import com.skydoves.balloon.ArrowPositionRules;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;
import com.skydoves.balloon.BalloonSizeSpec;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.toptas.fancyshowcase.FancyShowCaseView;

import org.apache.commons.io.FileUtils;

/**
 * 作業書テンプレートの編集アクティビティです。
 * 
 *
 */
public class DrawingTemplateActivity extends DrawingViewerActivity implements MeasurementDataEditor {

	//挙動フラグ
	protected int debug = 3;

	//作業書編集画面のモード
	protected String mode = "DRAWING_MODE_TEMPLATE";

	//DIMモード
	protected boolean isDimMode = false;

	//連続計測モード
	protected boolean isContinuityMeasureMode = true;

	//絵型写真の再選択時にデータリストを保持するかどうか
	protected boolean isKeepDataList = false;

	//調整モード
	protected boolean isAdjustMode = false;

	//メモ編集モード
	protected boolean isEditMemoMode = false;

	//フリー編集描画色
	protected int fingerDrawColor = -15658735;

	//来歴UIリソース
	protected ImageView editMemoUndoImageView = null;
	/**
	 * Paired with editMemoUndoImageView. setEditMemoMode and setFragmentAction grey out or darken
	 * both together. The image view's tag ("no_memo_history" or "set_memo_history") is what
	 * onHomeClicked reads to decide whether leaving memo mode needs a confirmation dialog.
	 */
	protected TextView editMemoUndoTextView = null;

	//来歴UIリソース
	protected ImageView adjustUndoImageView = null;
	/**
	 * Paired with adjustUndoImageView. The image view's tag ("no_adjust_history" or
	 * "set_adjust_history") lets onHomeClicked leave adjust mode without a prompt when nothing was
	 * adjusted.
	 */
	protected TextView adjustUndoTextView = null;

	//吹き出しヒント
	protected boolean showBallonHint = true;

	//自動保存済み時間
	protected long lastSavedTime = 0;
	
	//保存中フラグ
	protected boolean isSaving = false;

	/**
	 * Registers the launchers for picture selection and work editing under their request codes.
	 * openSelectPictureActivity and the edit-work menu item fetch them from
	 * activityResultLauncherMap by code, so without these entries they would have no launcher to
	 * call.
	 */
	@Override
	protected void initActivityResultLauncher(){

		super.initActivityResultLauncher();

		//絵型写真選択アクティビティ
		activityResultLauncherMap.put(AppUtil.REQUEST_DRAWING_SELECT_PICTURE, getActivityResultLauncher(AppUtil.REQUEST_DRAWING_SELECT_PICTURE));

		//絵型写真編集アクティビティ
		activityResultLauncherMap.put(AppUtil.REQUEST_DRAWING_WORK_EDIT, getActivityResultLauncher(AppUtil.REQUEST_DRAWING_WORK_EDIT));
	}

	/**
	 * コンポーネントの初期化処理を行います。
	 * 
	 * @return {@code true} : 初期化成功 {@code false} : 初期化失敗
	 */
	@Override
	protected boolean initLast() {

		// Without a picture file on disk, the picture keys are blanked and picture selection opens
		// at once; the selection result handler then clears history and records its own "init"
		// snapshot. With a picture, an "init" snapshot is recorded here, so undo has a base state
		// to return to.
		if(DrawingUtil.getPictureFile(getApplicationContext(), measurementData) == null){

			measurementData.put("drawing_picture", "");
			measurementData.put("drawing_figure", "");
			openSelectPictureActivity("");

		}else{

			saveHistory("init");

		}

		Log.v("HOGE", "measurementData.date = " + measurementData.getDate(true));

		return true;
	}

	/**
	 * アクションバーヘッダーを表示します。
	 * 
	 * @return {@code true} : 表示成功 {@code false} : 表示失敗
	 */
	@Override
	protected boolean initActionBar(){

		// The custom action bar's back arrow is made visible; presses on it reach onHomeClicked
		// through TASK_MODE_BACK_FROM_ACTION_BAR in taskCompleted.
		ActionBar actionBar = AppUtil.initActionBar(this, null, this);

		ImageView backImageView = (ImageView)actionBar.getCustomView().findViewById(R.id.ActionBarBackImageView);
		backImageView.setVisibility(View.VISIBLE);

		return true;
	}

	/**
	 * データリストの初期化を行います。
	 * 
	 */
	@Override
	protected void initValueListAdapter(){

		// The adapter is in edit mode unless getMode returns the viewer mode. In this class
		// getMode returns the template mode, so editing stays on unless a subclass changes that.
		// isTemplateMode tells the adapter it is listing template entries.
		valueListAdapter = new DrawingDataListAdapter(this,R.layout.function_drawing_value_view,dataList,this);
		valueListAdapter.isEditMode = "DRAWING_MODE_VIEWER".equals(getMode()) ? false: true;
		valueListAdapter.isTemplateMode = true;
	}

	/**
	 * 画面表示を初期化します。
	 * 
	 * @return {@code true} : 初期化成功 {@code false} : 初期化失敗
	 */
	@Override
	protected boolean initView(){

		// The superclass builds the shared views first; this override then reads the mode flags
		// from measurementData and reconfigures buttons for template editing. The two flags
		// default differently: dim mode is on only when "drawing_dark" is exactly "on", so a
		// missing key means off.
		super.initView();


		//画面の初期値表示を設定する

		//DIMモード
		if("on".equals(measurementData.get("drawing_dark"))){
			isDimMode = true;
		}else{
			isDimMode = false;
		}

		//連続値計測モード
		Log.v("HOGE", "measurementData.drawing_continuity=" + measurementData.get("drawing_continuity"));
		// Continuity mode is off only when the key is exactly "off". A missing key or any other
		// value, such as "on" or null, leaves it on.
		if("off".equals(measurementData.get("drawing_continuity"))){
			isContinuityMeasureMode = false;
		}else{
			isContinuityMeasureMode = true;
		}

		//テンプレート作成のみ対応なので表示・編集の切り替えはなし
		findViewById(R.id.ViewLinearLayout).setVisibility(View.GONE);
		// Only the edit bar is shown, because this screen never switches to a read-only view.
		findViewById(R.id.EditLinearLayout).setVisibility(View.VISIBLE);

		//削除ボタンの機能を設定する
		findViewById(R.id.DeleteButton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// The delete button acts on the fragment's current selection; the
						// list-side delete goes through deleteValue and its confirmation dialog
						// instead.
						onClickDeleteButton();
					}
				});

		//計測ボタンは使用しない
		findViewById(R.id.MeasureButton).setVisibility(View.GONE);

		//保存ボタンの機能を設定する
		((TextView)findViewById(R.id.FinishTextView)).setText(R.string.function_drawing_template_button_save);
		// The finish button is relabelled as save and its icon hidden. setEditButtonEnabled keeps
		// it disabled while dataList is empty.
		findViewById(R.id.FinishImageView).setVisibility(View.GONE);
		findViewById(R.id.FinishButton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onClickFinishButton();
					}
				});

		//測定情報の表示領域は使用しない
		deviceSignalStrengthImageView.setVisibility(View.INVISIBLE);
		// The device status area stays in the layout but is blanked, since templates are not tied
		// to a measuring instrument.
		deviceTitleTextView.setText("");
		deviceBatteryStrengthImageView.setVisibility(View.INVISIBLE);

		//日時表示は使用しない
		findViewById(R.id.DataTimeTextView).setVisibility(View.GONE);

		//計測器情報の表示領域を表示する
		findViewById(R.id.DeviceViewBox).setVisibility(View.VISIBLE);



		//アンドゥボタンの機能を設定する
		findViewById(R.id.UndoFrameLayout).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onClickUndoButton();
					}
				});

		// historyBack greys out these cached undo views once fewer than two snapshots remain.
		undoImageView = (ImageView)findViewById(R.id.UndoImageView);
		undoTextView = (TextView)findViewById(R.id.UndoTextView);



		//ボタン類の初期状態を設定する
		setEditButtonEnabled(false,false,DrawingUtil.getMeasureTextResourceId(getMode()),dataList.size() != 0);


		//編集系ボタンの機能を設定する

		//全てチェックボタン
		final Button allCheckButton = (Button)findViewById(R.id.AllCheckButton);

		// The button's tag stores the toggle. A null tag means this click checks every item and
		// then sets the tag; a non-null tag means this click clears them and resets the tag to
		// null. The fragment performs the actual selection.
		allCheckButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {

				boolean isCheckAll = view.getTag() == null;
				if(isCheckAll){
					view.setTag("");
					allCheckButton.setText(R.string.common_check_all);
				}else{
					view.setTag(null);
					allCheckButton.setText(R.string.common_clear_all);
				}

				// "f0" is the tag of the picture page. The lookup returns null while that page is
				// not attached, which is why every call on it is guarded.
				DrawingPictureFragment frg = (DrawingPictureFragment)getSupportFragmentManager().findFragmentByTag("f0");
				if(frg != null) frg.onClickAllCheckButton(isCheckAll);
			}
		});



		//メモ編集のアンドゥボタンの機能を設定する
		editMemoUndoImageView = (ImageView)findViewById(R.id.EditMemoUndoImageView);
		editMemoUndoTextView = (TextView)findViewById(R.id.EditMemoUndoTextView);
		findViewById(R.id.EditMemoUndoButton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Memo undo is kept by the fragment. It reports whether history remains
						// through setFragmentAction, which updates these views.
						DrawingPictureFragment frg = (DrawingPictureFragment)getSupportFragmentManager().findFragmentByTag("f0");
						if(frg != null) frg.onClickEditMemoUndoButton();
					}
				});


		//メモ編集の保存ボタンの機能を設定する
		findViewById(R.id.EditMemoSaveButton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Saving a memo only leaves memo mode. The memo edits themselves stay in
						// the fragment, and clearing its memo history is reserved for the cancel
						// path.
						setEditMemoMode(false);
					}
				});



		//調整アンドゥボタンの機能を設定する
		adjustUndoImageView = (ImageView)findViewById(R.id.AdjustUndoImageView);
		adjustUndoTextView = (TextView)findViewById(R.id.AdjustUndoTextView);
		findViewById(R.id.AdjustUndoButton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Adjust undo is also kept by the fragment, which reports through
						// setFragmentAction with the "set_adjust_history" or "no_adjust_history"
						// action.
						DrawingPictureFragment frg = (DrawingPictureFragment)getSupportFragmentManager().findFragmentByTag("f0");
						if(frg != null) frg.onClickAdjustUndoButton();
					}
				});



		//調整保存ボタンの機能を設定する
		findViewById(R.id.AdjustFinishButton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Leaving adjust mode through this button also logs the completion event
						// in setAdjustMode.
						setAdjustMode(false);
					}
				});



		//四方の矢印をクリックした際の処理を設定する
		findViewById(R.id.AdjustToUpImageView).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Each arrow passes a fixed adjust-type string to the fragment through
						// onClickAdjustButton. Only the fragment interprets these strings.
						onClickAdjustButton("ADJUST_TYPE_TO_UP");
					}
				});

		findViewById(R.id.AdjustToDownImageView).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onClickAdjustButton("ADJUST_TYPE_TO_DOWN");
					}
				});

		findViewById(R.id.AdjustToLeftImageView).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onClickAdjustButton("ADJUST_TYPE_TO_LEFT");
					}
				});

		findViewById(R.id.AdjustToVerticalImageView).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onClickAdjustButton("ADJUST_TYPE_TO_VERTICAL");
					}
				});

		findViewById(R.id.AdjustToHorizonImageView).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onClickAdjustButton("ADJUST_TYPE_TO_HORIZON");
					}
				});

		return true;
	}

	/**
	 * Shared by all five direction controls; nothing happens if the picture page is not attached.
	 */
	protected void onClickAdjustButton(String adjustType){

		DrawingPictureFragment frg = (DrawingPictureFragment)getSupportFragmentManager().findFragmentByTag("f0");
		if(frg != null) frg.onClickAdjustButton(adjustType);
	}

	/**
	 * 削除ボタンをクリックした際の処理を行います。
	 * 
	 */
	@Override
	protected void onClickDeleteButton(){

		//表示中のフラグメントを取得する
		DrawingPictureFragment frg = (DrawingPictureFragment)getSupportFragmentManager().findFragmentByTag("f0");
		// Delegated to the fragment, which holds the selection on the picture page.
		if(frg != null) frg.deleteValue();
	}

	/**
	 * アンドゥボタンをクリックした際の処理を行います。
	 * 
	 */
	protected void onClickUndoButton(){

		// At least two snapshots are needed, because the newest one is the current state. With
		// only the "init" snapshot there is nothing earlier to restore, so no dialog is shown.
		if(historyList.size() < 2) return;

		new AlertDialog.Builder(this)
		.setTitle(R.string.common_confirm)
		.setMessage(R.string.function_drawing_undo_confirm_dialog_message)
		.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				historyBack();
			}
		})
		.setNegativeButton(R.string.common_cancel,null)
		.show();

	}

	/**
	 * 変更履歴を戻します。
	 * 
	 */
	protected void historyBack(){

		// Returns early on an empty history or while a save is running. The isSaving check must
		// come before the remove, so a blocked undo does not lose a snapshot.
		if(historyList.isEmpty()) return;

		//まずは末尾の履歴を取得して最新の履歴を削除する
		if(isSaving) return;
		// The newest snapshot is popped. A rotation is undone by rotating the current picture the
		// opposite way; any other action is undone by restoring the snapshot that is now last,
		// which stays in the list. Example: [init, title, remove] becomes [init, title] with the
		// "title" state restored.
		DrawingHistoryHolder now = historyList.remove(historyList.size() - 1);

		//90度回転の場合は写真を-90度回転する
		if("rotate90".equals(now.getHistoryAction())){

			if(pictureBitmap != null){

				// Rotating by -90 with mode "rotate-90" makes setPictureBitmap move the markers
				// with the same geometry as a forward left rotation, so marker positions return to
				// where they were before the original "rotate90".
				Bitmap bitmap = FenvaDorImageUtil.rotateBitmap(pictureBitmap, -90);
				setPictureBitmap(bitmap, "rotate-90",false);


				//画像を保存する
				savePictureBitmap();



				//表示を更新する
				DrawingPictureFragment frg = (DrawingPictureFragment)getSupportFragmentManager().findFragmentByTag("f0");
				if(frg != null) frg.updateImageView(true);
			}

		//-90度回転の場合は写真を90度回転する
		}else if("rotate-90".equals(now.getHistoryAction())){

			if(pictureBitmap != null){

				// Mirror of the branch above: a "rotate-90" entry is undone by rotating +90, with
				// the matching mode string so markers move as well.
				Bitmap bitmap = FenvaDorImageUtil.rotateBitmap(pictureBitmap, 90);
				setPictureBitmap(bitmap,"rotate90",false);

				//画像を保存する
				savePictureBitmap();



				//表示を更新する
				DrawingPictureFragment frg = (DrawingPictureFragment)getSupportFragmentManager().findFragmentByTag("f0");
				if(frg != null) frg.updateImageView(true);
			}

		}else{

			//１つ前の変更履歴を取得する
			DrawingHistoryHolder pre = historyList.get(historyList.size() - 1);

			//遷移前のデータにする
			Log.v("HOGE", "measurementData(1) : " + measurementData);
			String measurementId = measurementData.getMeasurementId();
			measurementData = (MeasurementData)AppUtil.saveToAndRestoreFromParcel(pre.getData());
			// The snapshot may predate the auto-save that wrote the record, so the record's id is
			// kept and the next save updates that record instead of inserting a second one.
			if(!FenvaDorUtil.isNullOrNone(measurementId)) measurementData.put("measurement_id", measurementId);
			Log.v("HOGE", "measurementData(2) : " + measurementData);

			//遷移前のデータリストにする
			Parcelable[] re = pre.getList();
			// A snapshot without a list leaves dataList as it is. Otherwise the list is rebuilt
			// entry by entry.
			if(re != null){

				dataList.clear();
				for(int i=0; i < re.length; i++){

					// Each entry is restored from its parcel, and its optionMap is refilled from
					// optionText via text2map. An entry whose text fails to parse throws, is
					// logged and is left out of the rebuilt list, so later entries are still
					// restored.
					KeyValueEntry vo = (KeyValueEntry)AppUtil.saveToAndRestoreFromParcel(re[i]);
					try{
						vo.optionMap.putAll(AppUtil.text2map(vo.optionText));
						dataList.add(vo);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}

			//タイトルを設定する
			Log.v("HOGE", "setTitleAndSave : " + dataTitleEditText.getText().toString() + " > " + measurementData.getTitle());
			// The title is put back from the restored data; the existing log line shows the edit
			// text's value before this call.
			setTitleAndSave(measurementData.getTitle());

			String display = (String)measurementData.get("drawing_display");
			Log.v("HOGE","displayMode=" + displayMode + " : " + display);
			// The display index falls back to 0 when "drawing_display" is missing or matches no
			// entry of DrawingUtil.DISPLAY_MODE. Example: with modes [a, b, c] and a stored "c",
			// the index is 2; a stored "x" gives 0 and mode a.
			displayModeIndex = 0;
			for(int i=0; i < DrawingUtil.DISPLAY_MODE.length; i++){
				if(DrawingUtil.DISPLAY_MODE[i].equals(display)){
					displayModeIndex = i;
					break;
				}
			}
			displayMode = DrawingUtil.DISPLAY_MODE[displayModeIndex];
			Log.v("HOGE","displayMode=" + displayMode + " : " + display);


			//DIMモード
			if("on".equals(measurementData.get("drawing_dark"))){
				isDimMode = true;
			}else{
				isDimMode = false;
			}

			//連続値計測モード
			if("off".equals(measurementData.get("drawing_continuity"))){
				isContinuityMeasureMode = false;
			}else{
				isContinuityMeasureMode = true;
			}

			//メニューの初期化
			initPrepareRootMenu();

			//表示を更新する
			deployableCount = FenvaDorUtil.s2i((String)measurementData.get("drawing_deployable_cnt"),5);
			initPaint(DrawingUtil.getFontSize(pictureBitmap,deployableCount,textMarginWidth));
			DrawingPictureFragment frg = (DrawingPictureFragment)getSupportFragmentManager().findFragmentByTag("f0");
			if(frg != null){
				frg.resetView();
				frg.updateImageView(false);
			}
		}

		// An undo changes the stored state, so an auto-save is requested with retry, which is
		// throttled like any other save.
		if(pictureBitmap != null){

			startHokSaveTask(true);
		}

		// Once only the base snapshot remains, the undo control is greyed out. onClickUndoButton
		// refuses in that state anyway.
		if(historyList.size() < 2){
			undoImageView.setImageResource(R.drawable.back_disabled_icon);
			undoTextView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_text_color));
		}
	}

	/**
	 * データのタイトルを変更します。
	 * 
	 * @param title データのタイトル
	 */
	@Override
	protected void setDataTitle(String title){

		// The old title is read before super.setDataTitle changes the edit text, so a snapshot is
		// recorded only when the title really changed. Setting the same title again records
		// nothing.
		String dataTitle = dataTitleEditText.getText().toString();
		Log.v("HOGE", "setDataTitle : " + dataTitle + " > " + title);
		super.setDataTitle(title);
		if(!dataTitle.equals(title)) saveHistory("title");
	}

	/**
	 * 保存ボタンをクリックした際の処理を行います。
	 * 
	 */
	protected void onClickFinishButton(){

		// The save button always asks for confirmation; the actual work is save(true).
		showDataSaveConfirmDialog();
	}

	/**
	 * 作業機能のアクションボタンの活性状態を設定します。
	 * 
	 * @param deleteButtonEnabled 削除ボタンの活性状態
	 * @param measureButtonEnabled 計測／停止ボタンの活性状態
	 * @param textId 計測／停止ボタンのテキストリソースID
	 * @param selectedItemExists 選択済の項目の有無
	 */
	@Override
	protected void setEditButtonEnabled(boolean deleteButtonEnabled,boolean measureButtonEnabled,int textId,boolean selectedItemExists){

		// textId -1 keeps the measure label unchanged. The finish button ignores the selection
		// argument and is enabled only when dataList has entries.
		findViewById(R.id.DeleteButton).setEnabled(deleteButtonEnabled);
		findViewById(R.id.MeasureButton).setEnabled(measureButtonEnabled);

		if(textId != -1) measureTextView.setText(textId);

		findViewById(R.id.FinishButton).setEnabled(dataList.size() != 0);
	}

	/**
	 * 絵型写真選択アクティビティを開きます。
	 * 
	 * @param mode 絵型写真選択時の処理の制御に利用する文字列
	 */
	protected void openSelectPictureActivity(String mode){

		// The current measurementData goes with the intent. The result returns through
		// onMyActivityResult under REQUEST_DRAWING_SELECT_PICTURE, where the returned data
		// replaces measurementData.
		Intent i = new Intent(getApplicationContext(), DrawingTemplateSelectPictureActivity.class);
		i.putExtra("EXTRA_REFERRER", mode);
		i.putExtra("EXTRA_MEASUREMENT", measurementData);
		activityResultLauncherMap.get(AppUtil.REQUEST_DRAWING_SELECT_PICTURE).launch(i);

	}

	/**
	 * 絵型写真リセットの実行確認ダイアログを表示します。
	 * <br />・完全リセット・・・記録済みの絵型写真、作業項目を削除して初期状態に戻します。
	 * <br />・部分リセット・・・作業項目は削除せず、絵型写真のみ初期状態に戻します。
	 * 
	 */
	protected void showResetPictureConfirmDialog(){

		// Resetting needs a loaded picture. The Yes/No choice is stored in isKeepDataList and read
		// only when the selection result returns: Yes keeps the markers and rescales them, No
		// clears them, and Cancel leaves everything unchanged.
		if(pictureBitmap == null) return;

		new AlertDialog.Builder(this)
		.setTitle(R.string.common_caution)
		.setIconAttribute(android.R.attr.alertDialogIcon)
		.setMessage(R.string.function_drawing_reset_picture_confirm_dialog_message)
		.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				//データリストを保持して絵型写真を選択する
				isKeepDataList = true;
				openSelectPictureActivity("");
			}
		})
		.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				//データリストを破棄して絵型写真を選択する
				isKeepDataList = false;
				openSelectPictureActivity("");
			}
		})
		.setNeutralButton(R.string.common_cancel,null)
		.show();
	}

	/**
	 * データの削除確認ダイアログを表示します。
	 * 
	 */
	protected void showDataDeleteConfirmDialog(){

		new AlertDialog.Builder(this)
		.setTitle(R.string.common_confirm)
		.setMessage(R.string.data_delete_confirm_dialog_message)
		.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Selected entries are removed in place. i is stepped back after each removal, so
				// the entry that shifted into slot i is also checked. Example: with [A*, B*, C],
				// removing A moves B* to slot 0, and B* is then removed too.
				for(int i=0; i < dataList.size(); i++){
					KeyValueEntry vo = dataList.get(i);
					if(vo.isSelected){
						dataList.remove(i);
						i--;
					}
				}

				//表示を更新する
				refreshDataList();

				//表示中のフラグメントを取得する
				DrawingPictureFragment frg = (DrawingPictureFragment)getSupportFragmentManager().findFragmentByTag("f0");
				// The fragment clears its own value view after the list shrinks.
				// saveHistory("remove") then records the new state, so the deletion can be undone.
				if(frg != null) frg.clearValue();
				valueListAdapter.notifyDataSetChanged();

				saveHistory("remove");
			}
		})
		.setNegativeButton(R.string.common_cancel,null)
		.show();
	}

	/**
	 * データ保存確認ダイアログを表示します。
	 * 
	 */
	protected void showDataSaveConfirmDialog(){

		new AlertDialog.Builder(this)
		.setTitle(R.string.common_confirm)
		.setMessage(R.string.function_drawing_template_save_confirm_dialog_message)
		.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// true marks a save started from the save button rather than the back dialog;
				// save() handles both the same way.
				save(true);
			}
		})
		.setNegativeButton(R.string.common_cancel,null)
		.show();
	}

	/**
	 * テンプレートを保存します。
	 * 
	 * @param fromFinish 保存ボタンから呼び出された場合は {@code true} / それ以外は {@code false}
	 */
	protected void save(final boolean fromFinish) {

		// Nothing else happens unless saveData succeeds. isSaving is then set and not reset on
		// this path, so undo, rotation and auto-save stay blocked while the screen finishes or the
		// upload runs.
		if(saveData()){
			
			isSaving = true;

			FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.function_drawing_template_data_saved));

			//設定値を取得する
			final String folder = (String)measurementData.get("folder");
			final String groupId = FenvaDorAndroidUtil.getPreferenceValue(this,"PREF_CLOUD_GROUPMEASUREMENT_ID","");
			Log.v("HOGE", "save drawing_template : " + folder + ", " + groupId);

			//クラウドフォルダでグループが設定されている場合はアップロードする
			if(folder.startsWith("cloud://") && !FenvaDorUtil.isNullOrNone(groupId)){

				// The non-cancelable-looking progress dialog is created with false and shown
				// before the upload is scheduled. It is dismissed in the completion listener.
				final CloudUploaderDialogFragment pd = CloudUploaderDialogFragment.newInstance(false);
				pd.show(getSupportFragmentManager(), "CloudUploaderDialogFragment");

				//同期処理を開始する
				mHandler.postDelayed(new Runnable(){
					@Override
					public void run() {

						//同期処理完了リスナーを設定する
						TaskCompleteListener tdListener = new TaskCompleteListener(){

							@Override
							public void taskCompleted(Map<String,?> result) {

								// A non-null RESULT text is shown as a toast. The dismiss is
								// wrapped because the dialog may no longer be attached, and the
								// activity finishes with RESULT_OK in either case.
								String resultValue = (String)result.get("RESULT");
								if(resultValue != null) FenvaDorAndroidUtil.showToast(getApplicationContext(), resultValue);

								try{
									pd.dismiss();
								}catch(Exception e){
								}

								setResult(Activity.RESULT_OK);
								finish();
							}
						};

						//アップロードデータリストを取得する
						List<MeasurementData> uploadList = new ArrayList<MeasurementData>();
						// Only the record just saved is uploaded. measurementData at this point is
						// the copy reloaded from the database by createMeasureData.
						uploadList.add(measurementData);

						//アップロード処理を開始する
						new CloudUploadDrawingTemplateTask(DrawingTemplateActivity.this
								,mHandler
								,tdListener
								,null
								,uploadList
								,groupId
								,false).execute();
					}
				},250);

			}else{

				// Local folders need no upload, so the activity ends as soon as the save succeeds.
				setResult(Activity.RESULT_OK);
				finish();
			}

		}else{

			FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
		}
	}

	/**
	 * メモ編集のキャンセル実行の確認ダイアログを表示します。
	 * 
	 */
	protected void showCancelEditMemoConfirmDialog(){

		// Offered only when memo history exists. Confirming throws away the fragment's memo
		// history and leaves memo mode; this does nothing if the picture page is not attached.
		new AlertDialog.Builder(this)
		.setTitle(R.string.common_confirm)
		.setMessage(R.string.function_drawing_cancel_edit_memo_dialog_message)
		.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				DrawingPictureFragment frg = (DrawingPictureFragment)getSupportFragmentManager().findFragmentByTag("f0");
				if(frg != null){
					frg.clearEditMemoHistoryList();
					setEditMemoMode(false);
				}
			}
		})
		.setNeutralButton(R.string.common_cancel,null)
		.show();
	}

	/**
	 * ホーム画面に戻る確認ダイアログを表示します。
	 * 
	 */
	protected void showBackToHomeConfirmDialog(){

		// Yes saves and finishes through save(false). No finishes without saving, so any edits
		// since the last auto-save are lost. Cancel stays on the screen.
		new AlertDialog.Builder(this)
		.setTitle(R.string.common_confirm)
		.setMessage(R.string.function_drawing_template_back_confirm_dialog_message)
		.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				save(false);
			}
		})
		.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				finish();
			}
		})
		.setNeutralButton(R.string.common_cancel,null)
		.show();
	}

	/**
	 * ActionBarホームアイコンをクリックした時の処理を行います。
	 * 
	 */
	@Override
	protected boolean onHomeClicked() {

		// The checks run in priority order: memo mode, then adjust mode, then no picture, then the
		// save prompt. So back first leaves an open mode before it can offer to leave the screen.
		if(debug > 2) Log.v("HOGE", "onHomeClicked()");

		if(isEditMemoMode){

			//メモ編集を編集前の状態に戻す
			if("no_memo_history".equals(editMemoUndoImageView.getTag())){

				DrawingPictureFragment frg = (DrawingPictureFragment)getSupportFragmentManager().findFragmentByTag("f0");
				if(frg != null) frg.clearEditMemoHistoryList();
				setEditMemoMode(false);

			}else{

				showCancelEditMemoConfirmDialog();
			}

		}else if(isAdjustMode){

			// Adjust mode on a template picture, or with no adjust history, is left directly. In
			// the remaining case, adjustments made on a non-template picture, the press is
			// consumed and the mode stays; the adjust finish button is then the way out.
			if(isPictureByTemplate()){

				setAdjustMode(false);

			}else if("no_adjust_history".equals(adjustUndoImageView.getTag())){

				setAdjustMode(false);
			}

		}else if(pictureBitmap == null){

			// Without a picture there is nothing to save, so the screen closes with the slide-back
			// animation and no prompt.
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

		}else{

			showBackToHomeConfirmDialog();
		}

		return true;
	}

	/**
	 * オプションメニューを初期化します。
	 * 
	 * @param menu オプションメニュー
	 */
	@Override
	protected void initPrepareOptionsMenu(Menu menu){

		super.initPrepareOptionsMenu(menu);

		// The color menu icon is a blank spacer tinted with fingerDrawColor through an XOR filter,
		// so it shows the current drawing color. TASK_MODE_PICK_COLOR_COMPLETED rebuilds it the
		// same way after a new pick.
		Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.spacer_108x108, null);
		d.setColorFilter(new PorterDuffColorFilter(fingerDrawColor, PorterDuff.Mode.XOR));

		mMenu.findItem(R.id.EditMemoChangeColorMenuItem).setIcon(d);
	}

	/**
	 * タブの変更処理を行います。
	 * 
	 * @param tag 選択されたタブのタグ
	 */
	@Override
	public void onTabChanged(String tag) {

		// The "f0" picture page shows the root menu, delete and undo. The "f1" page swaps in the
		// delete menu item and hides those controls. Any other tag changes nothing.
		if("f0".equals(tag)){

			if(mMenu != null){
				mMenu.findItem(R.id.FunctionDrawingRootMenuItem).setVisible(true);
				mMenu.findItem(R.id.FunctionDrawingDeleteMenuItem).setVisible(false);
			}

			initPrepareRootMenu();

			findViewById(R.id.DeleteButton).setVisibility(View.VISIBLE);
			findViewById(R.id.UndoFrameLayout).setVisibility(View.VISIBLE);

		}else if("f1".equals(tag)){

			if(mMenu != null){
				mMenu.findItem(R.id.FunctionDrawingRootMenuItem).setVisible(false);
				mMenu.findItem(R.id.FunctionDrawingDeleteMenuItem).setVisible(true);
			}

			findViewById(R.id.DeleteButton).setVisibility(View.GONE);
			findViewById(R.id.UndoFrameLayout).setVisibility(View.GONE);
		}
	}

	/**
	 * ルートメニューの初期化を行います。
	 * 
	 */
	protected void initPrepareRootMenu(){

		// mMenu stays null until initMenu runs, so calls made earlier, as from historyBack during
		// start-up, return here.
		if(mMenu == null) return;

		//計測器選択は使用しない
		mMenu.findItem(R.id.FunctionDrawingSelectDeviceMenuItem).setEnabled(false);

		//作業書を編集は使用しない
		mMenu.findItem(R.id.FunctionDrawingEditWorkMenuItem).setEnabled(false);

		//DIMモード
		mMenu.findItem(R.id.FunctionDrawingChangeDimModeMenuItem).setChecked(isDimMode);

		//連続値計測モード
		mMenu.findItem(R.id.FunctionDrawingContinuityMeasureModeMenuItem).setChecked(isContinuityMeasureMode);

		//各種メニュー項目の活性化状態を設定する
		mMenu.findItem(R.id.FunctionDrawingChangePictureValueMenuItem).setEnabled(dataList.size() != 0);
		// Changing the display mode or size only matters once markers exist, so both items are
		// disabled while dataList is empty.
		mMenu.findItem(R.id.FunctionDrawingPictureValueSizeMenuItem).setEnabled(dataList.size() != 0);
	}

	/**
	 * 説明用の吹き出しを表示します。
	 * 
	 * @param prefCheck 既定設定を確認しない場合は {@code false}
	 * 
	 */
	protected void showBalloonHint(boolean prefCheck){

		// With prefCheck, the hint is shown only if "PREF_FUNCTION_DRAWING_HINT" is true, which is
		// its default, and the fragment is asked to show its own hint first. The fragment can then
		// request this balloon through the "show_ballon_hint" action, which calls this method with
		// false.
		if(prefCheck){

			if(FenvaDorAndroidUtil.getPreferenceValue(this, "PREF_FUNCTION_DRAWING_HINT" ,true)){

				//表示中のフラグメントを取得する
				DrawingPictureFragment frg = (DrawingPictureFragment)getSupportFragmentManager().findFragmentByTag("f0");
				if(frg != null) frg.showBalloonHint();
			}
			return;
		}

		//バルーンを作成する
		final Balloon balloon = new Balloon.Builder(this)
				.setLayout(R.layout.hide_at_nexttime_view)
				.setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
				.setArrowSize(10)
				.setWidthRatio(0.75f)
				.setHeight(BalloonSizeSpec.WRAP)
				.setCornerRadius(4f)
				.setTextColor(ContextCompat.getColor(this, R.color.data_text_color))
				.setBackgroundColor(Color.WHITE)
				.setBalloonAnimation(BalloonAnimation.FADE)
				.setDismissWhenTouchOutside(false)
				.setLifecycleOwner(this)
				.build();

		TextView messageTextView = balloon.getContentView().findViewById(R.id.MessageTextView);
		messageTextView.setText(R.string.function_drawing_explanation2);

		final View anchor = findViewById(R.id.FunctionDrawingAdjustMenuItem);
		Log.v("HOGE", "balloon : " + anchor);

		// findViewById returns null when the adjust item has no view in the layout, for example
		// when it is hidden. No hint is shown then, and the showcase is never built.
		if(anchor == null) return;

		//ヘルプ表示用の領域設定を作成する
		final FancyShowCaseView showCaseView = new FancyShowCaseView.Builder(this)
				.focusOn(anchor)
				.closeOnTouch(false)
				.build();

		//OKボタンのクリック処理を設定する
		Button okayButton = balloon.getContentView().findViewById(R.id.OkayButton);
		okayButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {

						// Ticking the checkbox stores false under the hint preference, so later
						// calls with prefCheck skip the hints.
						CheckBox hideCheckBox = (CheckBox)balloon.getContentView().findViewById(R.id.HideAtNextTimeCheckBox);
						if(hideCheckBox.isChecked()){

							FenvaDorAndroidUtil.setPreferenceValue(DrawingTemplateActivity.this, "PREF_FUNCTION_DRAWING_HINT", false);
						}

						//ヘルプ用領域設定を非表示にする
						showCaseView.hide();

						//吹き出しを非表示にする
						balloon.dismiss();
					}
				});

		//ヘルプ用領域設定を表示する
		showCaseView.show();

		//吹き出しを表示する
		balloon.showAlignBottom(anchor);
	}

	/**
	 * メニューのクリック処理を行います。
	 * 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(debug > 2) Log.v("HOGE", "onOptionsItemSelected(" + item + ")");

		int id = item.getItemId();

		//ルートメニュー
		if (id == R.id.FunctionDrawingRootMenuItem) {

			//各種メニュー項目の活性化状態を設定する
			initPrepareRootMenu();

			// The submenu's enabled and checked states are refreshed from current data before the
			// superclass opens it.
			return super.onOptionsItemSelected(item);
		}

		if (id == R.id.FunctionDrawingEditWorkMenuItem) {

			// The edit-work item is disabled by initPrepareRootMenu but still handled here. Its
			// result returns under REQUEST_DRAWING_WORK_EDIT.
			Intent i = new Intent(getApplicationContext(), DrawingWorkEditActivity.class);
			i.putExtra("EXTRA_MEASUREMENT", measurementData);
			activityResultLauncherMap.get(AppUtil.REQUEST_DRAWING_WORK_EDIT).launch(i);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

			return true;
		}

		//絵型写真をリセット
		if (id == R.id.FunctionDrawingResetPictureMenuItem) {

			// The dialog returns early when no picture is loaded.
			showResetPictureConfirmDialog();
			return true;
		}

		//メモ編集
		if (id == R.id.FunctionDrawingEditMemoMenuItem) {

			setEditMemoMode(true);
			return true;
		}

		//DIMモードに変更する
		if (id == R.id.FunctionDrawingChangeDimModeMenuItem) {

			// The new state is the inverse of the current check mark. It is stored as "on" or
			// "off" so createMeasureData and historyBack read the same key, and the "settings"
			// snapshot makes it undoable.
			isDimMode = !item.isChecked();
			item.setChecked(isDimMode);

			if(isDimMode){
				measurementData.put("drawing_dark", "on");
			}else{
				measurementData.put("drawing_dark", "off");
			}

			saveHistory("settings");
			return true;
		}

		//連続値計測モードに変更する
		if (id == R.id.FunctionDrawingContinuityMeasureModeMenuItem) {

			// Same toggle pattern as dim mode, stored under "drawing_continuity"; initView treats
			// anything other than "off" as on.
			isContinuityMeasureMode = !item.isChecked();
			item.setChecked(isContinuityMeasureMode);

			if(isContinuityMeasureMode){
				measurementData.put("drawing_continuity", "on");
			}else{
				measurementData.put("drawing_continuity", "off");
			}

			saveHistory("settings");
			return true;
		}

		//数値の表示モードを変更する
		if (id == R.id.FunctionDrawingChangePictureValueMenuItem) {

			// The index cycles through DrawingUtil.DISPLAY_MODE and wraps. Example: with three
			// modes, index 2 goes back to 0.
			displayModeIndex++;
			if(displayModeIndex >= DrawingUtil.DISPLAY_MODE.length){
				displayModeIndex = 0;
			}
			displayMode = DrawingUtil.DISPLAY_MODE[displayModeIndex];

			//表示を更新する
			updateImageView(true);

			//表示モードを変更する
			measurementData.put("drawing_display", displayMode);

			//メニューの状態を復旧する
			new Handler().postDelayed(new Runnable(){
				public void run() {

					mMenu.performIdentifierAction(R.id.FunctionDrawingRootMenuItem, 0);
				}
			}, 100);

			saveHistory("settings");
			return true;
		}

		//画像を右に回転する
		if (id == R.id.FunctionDrawingRotatePictureRightMenuItem) {

			// Rotation is refused while a save runs, because the save renders the picture and
			// markers.
			if(isSaving) return false;

			if(pictureBitmap != null){

				// The rotated bitmap is passed with "rotate90" so setPictureBitmap moves every
				// marker using the old width and height. The matching history action lets
				// historyBack rotate back.
				Bitmap bitmap = FenvaDorImageUtil.rotateBitmap(pictureBitmap, 90);
				setPictureBitmap(bitmap,"rotate90",false);


				//画像を保存する
				savePictureBitmap();



				//表示を更新する
				DrawingPictureFragment frg = (DrawingPictureFragment)getSupportFragmentManager().findFragmentByTag("f0");
				if(frg != null) frg.updateImageView(true);


				//変更履歴を登録する
				saveHistory("rotate90");
			}
			return true;
		}

		//画像を左に回転する
		if (id == R.id.FunctionDrawingRotatePictureLeftMenuItem) {

			if(isSaving) return false;

			if(pictureBitmap != null){

				// Mirror of the right rotation; "rotate-90" is both the marker transform mode and
				// the history action read by historyBack.
				Bitmap bitmap = FenvaDorImageUtil.rotateBitmap(pictureBitmap, -90);
				setPictureBitmap(bitmap,"rotate-90",false);


				//画像を保存する
				savePictureBitmap();


				//表示を更新する
				DrawingPictureFragment frg = (DrawingPictureFragment)getSupportFragmentManager().findFragmentByTag("f0");
				if(frg != null) frg.updateImageView(true);


				//変更履歴を登録する
				saveHistory("rotate-90");
			}
			return true;
		}

		//数値の表示サイズを変更する
		if (id == R.id.FunctionDrawingPictureValueSizeMenuItem) {

			//数値表示サイズ用シークバーを作成する
			SeekBarDialogFragment frg = SeekBarDialogFragment.newInstance(null,"deployable_cnt",40 - deployableCount,null,5, 35, 1, "BOTTOM");
			frg.show(getSupportFragmentManager(), "SeekBarDialogFragment");

			return true;
		}

		//計測データを削除する
		if (id == R.id.FunctionDrawingDeleteMenuItem) {

			// deleteValue first checks that something is selected, then asks for confirmation.
			deleteValue();

			return true;
		}

		//調整する
		if (id == R.id.FunctionDrawingAdjustMenuItem) {

			// Adjust mode is entered, and the superclass still receives the item.
			setAdjustMode(true);

			return super.onOptionsItemSelected(item);
		}

		//フリー編集カラー変更
		if (id == R.id.EditMemoChangeColorMenuItem) {

			DrawingPictureFragment frg = (DrawingPictureFragment)getSupportFragmentManager().findFragmentByTag("f0");
			// The picker opens only when the picture page exists; its result returns as
			// TASK_MODE_PICK_COLOR_COMPLETED with the current color as the start value.
			if(frg != null) ColorPickerDialogFragment.newInstance(getResources().getString(R.string.edit_memo_change_color_menu_item_title), "color_picker",fingerDrawColor,false)
			.show(getSupportFragmentManager(), "ColorPickerDialogFragment");

			return true;
		}

		//フリー編集文字
		if (id == R.id.EditMemoAddTextMenuItem) {

			DrawingPictureFragment frg = (DrawingPictureFragment)getSupportFragmentManager().findFragmentByTag("f0");
			if(frg != null){

				// The fragment is prepared before the text dialog opens. The typed text returns
				// under the "memo_edit" URI and is added after a 250 ms delay.
				frg.prepareEditMemo();

				EditTextDialogFragment.newInstance(this.getResources().getString(R.string.memo_edit_title), "memo_edit", "",null,InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, null)
				.show(getSupportFragmentManager(), "EditTextDialogFragment");
			}

			return true;
		}

		//フリー編集手書き
		if (id == R.id.EditMemoAddHandWritingMenuItem) {

			// The check mark holds the handwriting toggle, and the fragment's drag mode follows
			// it. setEditMemoMode resets both to off.
			boolean isDragEnabled = !item.isChecked();
			item.setChecked(isDragEnabled);

			DrawingPictureFragment frg = (DrawingPictureFragment)getSupportFragmentManager().findFragmentByTag("f0");
			if(frg != null) frg.setDragEnabled(isDragEnabled);

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * メモ編集のモードを設定します。
	 * 
	 * @param isEditMemoMode  メモ編集モードの場合は {@code true} / それ以外は {@code false}
	 */
	protected void setEditMemoMode(boolean isEditMemoMode){

		// mMenu must already exist, because its items are changed without a null check. Entering
		// memo mode jumps the pager to the picture page and hides the title, device box, tabs and
		// edit bar behind the memo bar. Leaving restores them, with the adjust item shown only for
		// non-template pictures.
		this.isEditMemoMode = isEditMemoMode;

		ActionBar actionBar = getSupportActionBar();
		TextView backTextView = (TextView)actionBar.getCustomView().findViewById(R.id.ActionBarBackTextView);
		if(isEditMemoMode){

			((ViewPager2)findViewById(R.id.pager)).setCurrentItem(0);

			backTextView.setText(R.string.common_back);
			mMenu.findItem(R.id.FunctionDrawingAdjustMenuItem).setVisible(false);
			mMenu.findItem(R.id.FunctionDrawingMemoMenuItem).setVisible(true);
			mMenu.findItem(R.id.FunctionDrawingRootMenuItem).setVisible(false);
			findViewById(R.id.DataTitleLinearLayout).setVisibility(View.GONE);
			findViewById(R.id.DeviceViewBox).setVisibility(View.GONE);
			findViewById(R.id.tab_layout).setVisibility(View.GONE);
			findViewById(R.id.EditMemoLinearLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.EditLinearLayout).setVisibility(View.GONE);

		}else{

			backTextView.setText(R.string.home_title);
			mMenu.findItem(R.id.FunctionDrawingAdjustMenuItem).setVisible(!isPictureByTemplate());
			mMenu.findItem(R.id.FunctionDrawingMemoMenuItem).setVisible(false);
			mMenu.findItem(R.id.FunctionDrawingRootMenuItem).setVisible(true);
			findViewById(R.id.DataTitleLinearLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.DeviceViewBox).setVisibility(View.VISIBLE);
			findViewById(R.id.tab_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.EditMemoLinearLayout).setVisibility(View.GONE);
			findViewById(R.id.EditLinearLayout).setVisibility(View.VISIBLE);
		}

		// Each switch turns handwriting off, both the check mark and the fragment's drag mode, so
		// a new memo session starts without drawing active.
		mMenu.findItem(R.id.EditMemoAddHandWritingMenuItem).setChecked(false);

		//表示中のフラグメントを取得する
		DrawingPictureFragment frg = (DrawingPictureFragment)getSupportFragmentManager().findFragmentByTag("f0");
		if(frg != null){

			// The memo undo control is reset to disabled with the "no_memo_history" tag on every
			// switch, but only when the fragment exists; the fragment updates it later through
			// setFragmentAction.
			editMemoUndoImageView.setTag("no_memo_history");
			editMemoUndoImageView.setImageResource(R.drawable.back_disabled_icon);
			editMemoUndoTextView.setTextColor(ContextCompat.getColor(DrawingTemplateActivity.this, R.color.menu_label_text_color));

			frg.setEditMemoMode(isEditMemoMode);
			frg.setDragEnabled(false);
		}
	}

	/**
	 * 調整モードのモードを設定します。
	 * 
	 * @param isAdjustMode  調整モードの場合は {@code true} / それ以外は {@code false}
	 */
	protected void setAdjustMode(boolean isAdjustMode){

		// Like memo mode, entering jumps to the picture page and hides the back view and root
		// menus. A template picture gets only the edit strip, while the direction arrows and check
		// row stay invisible. Leaving restores the normal layout and turns handwriting off.
		this.isAdjustMode = isAdjustMode;

		ActionBar actionBar = getSupportActionBar();
		if(isAdjustMode){

			((ViewPager2)findViewById(R.id.pager)).setCurrentItem(0);

			View backView = actionBar.getCustomView().findViewById(R.id.ActionBarBackView);
			backView.setVisibility(View.INVISIBLE);

			mMenu.findItem(R.id.FunctionDrawingAdjustMenuItem).setVisible(false);
			mMenu.findItem(R.id.FunctionDrawingRootMenuItem).setVisible(false);

			//テンプレートの絵型写真の場合は一部の調整機能のみ表示する
			if(isPictureByTemplate()){

				findViewById(R.id.DataTitleLinearLayout).setVisibility(View.GONE);
				findViewById(R.id.DeviceViewBox).setVisibility(View.GONE);
				findViewById(R.id.AdjustCheckLinearLayout).setVisibility(View.INVISIBLE);
				findViewById(R.id.tab_layout).setVisibility(View.GONE);
				findViewById(R.id.AdjustActionLinearLayout).setVisibility(View.INVISIBLE);
				findViewById(R.id.AdjustEditLinearLayout).setVisibility(View.VISIBLE);
				findViewById(R.id.EditLinearLayout).setVisibility(View.GONE);

			}else{

				findViewById(R.id.DataTitleLinearLayout).setVisibility(View.GONE);
				findViewById(R.id.DeviceViewBox).setVisibility(View.GONE);
				findViewById(R.id.AdjustCheckLinearLayout).setVisibility(View.VISIBLE);
				findViewById(R.id.tab_layout).setVisibility(View.GONE);
				findViewById(R.id.AdjustActionLinearLayout).setVisibility(View.VISIBLE);
				findViewById(R.id.AdjustEditLinearLayout).setVisibility(View.VISIBLE);
				findViewById(R.id.EditLinearLayout).setVisibility(View.GONE);
			}

		}else{

			mMenu.findItem(R.id.EditMemoAddHandWritingMenuItem).setChecked(false);

			View backView = actionBar.getCustomView().findViewById(R.id.ActionBarBackView);
			backView.setVisibility(View.VISIBLE);

			mMenu.findItem(R.id.FunctionDrawingAdjustMenuItem).setVisible(!isPictureByTemplate());
			mMenu.findItem(R.id.FunctionDrawingRootMenuItem).setVisible(true);

			findViewById(R.id.DataTitleLinearLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.DeviceViewBox).setVisibility(View.VISIBLE);
			findViewById(R.id.AdjustCheckLinearLayout).setVisibility(View.GONE);
			findViewById(R.id.tab_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.AdjustActionLinearLayout).setVisibility(View.GONE);
			findViewById(R.id.AdjustEditLinearLayout).setVisibility(View.GONE);
			findViewById(R.id.EditLinearLayout).setVisibility(View.VISIBLE);

			// Each exit from adjust mode logs a SELECT_CONTENT analytics event with the stored app
			// UUID. The last argument is "Template" when the picture came from a template and
			// empty otherwise.
			FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			AppUtil.logFirebaseEventNew(firebaseAnalytics, FirebaseAnalytics.Event.SELECT_CONTENT, "", "", pref.getString("PREF_APP_UUID", ""), "Drawing", "Complete", isPictureByTemplate() ? "Template" : "");
		}

		//表示中のフラグメントを取得する
		DrawingPictureFragment frg = (DrawingPictureFragment)getSupportFragmentManager().findFragmentByTag("f0");
		if(frg != null){

			// The adjust undo control is reset to disabled with the "no_adjust_history" tag
			// whenever the mode changes and the fragment exists.
			adjustUndoImageView.setTag("no_adjust_history");
			adjustUndoImageView.setImageResource(R.drawable.back_disabled_icon);
			adjustUndoTextView.setTextColor(ContextCompat.getColor(DrawingTemplateActivity.this, R.color.menu_label_text_color));

			frg.setAdjustMode(isAdjustMode);
		}
	}

	/**
	 * 選択中の記録済み数値表示を削除します。
	 * 
	 */
	protected void deleteValue(){

		// An empty selection shows an alert instead of the delete dialog.
		int checkedCount = valueListAdapter.getSelectedItemList().size();
		if(checkedCount == 0){

			FenvaDorAndroidUtil.showAlertDialog(this, null, getResources().getString(R.string.common_no_data_selected));

		}else{

			showDataDeleteConfirmDialog();
		}

	}

	/**
	 * オプションメニューを初期化します。
	 * 
	 * @param menu オプションメニュー
	 */
	@Override
	protected void initMenu(Menu menu){

		//メニュー項目を設定する
		getMenuInflater().inflate(R.menu.function_drawing, menu);
		// The inflated menu is stored for all later item lookups. The "f0" tab state is applied,
		// then visibility is set for the current mode, so a rebuilt menu matches a memo or adjust
		// session already in progress.
		mMenu = menu;

		onTabChanged("f0");

		//フリー編集モード
		if(isEditMemoMode){

			mMenu.findItem(R.id.FunctionDrawingAdjustMenuItem).setVisible(false);
			mMenu.findItem(R.id.FunctionDrawingMemoMenuItem).setVisible(true);
			mMenu.findItem(R.id.FunctionDrawingRootMenuItem).setVisible(false);

			//表示中のフラグメントを取得する
			DrawingPictureFragment frg = (DrawingPictureFragment)getSupportFragmentManager().findFragmentByTag("f0");
			if(frg == null){

				mMenu.findItem(R.id.EditMemoAddHandWritingMenuItem).setChecked(false);

			}else{
				// In memo mode the handwriting check mark is restored from the fragment's drag
				// state, or unchecked if the fragment is absent.
				mMenu.findItem(R.id.EditMemoAddHandWritingMenuItem).setChecked(frg.getDragEnabled());
			}

		//調整モード
		}else if(isAdjustMode){

			mMenu.findItem(R.id.FunctionDrawingAdjustMenuItem).setVisible(false);
			mMenu.findItem(R.id.FunctionDrawingMemoMenuItem).setVisible(false);
			mMenu.findItem(R.id.FunctionDrawingRootMenuItem).setVisible(false);

		//その他のモード
		}else{

			mMenu.findItem(R.id.FunctionDrawingAdjustMenuItem).setVisible(!isPictureByTemplate());
			mMenu.findItem(R.id.FunctionDrawingMemoMenuItem).setVisible(false);
			mMenu.findItem(R.id.FunctionDrawingRootMenuItem).setVisible(true);
		}
	}

	/**
	 * 絵型写真のサイズ変更時に記録済み数値表示の位置を再設定します。
	 * 
	 * @param ow 変更前の絵型写真の幅
	 * @param oh 変更前の絵型写真の高さ
	 * @param nw 変更後の絵型写真の幅
	 * @param nh 変更後の絵型写真の高さ
	 */
	protected void setCoordinate(float ow,float oh,float nw,float nh){

		// Each marker is scaled by nw/ow and nh/oh, computed with 8 decimal places and HALF_UP
		// rounding, and truncated by intValue. Example: ow 1000, nw 800 gives a rate of 0.8, so x
		// 500 becomes 400.
		if(pictureWidth != 0 || pictureHeight != 0){

			BigDecimal rateW = new BigDecimal(nw).divide(new BigDecimal(ow), 8, RoundingMode.HALF_UP);
			BigDecimal rateH = new BigDecimal(nh).divide(new BigDecimal(oh), 8, RoundingMode.HALF_UP);

			Log.v("HOGE", "w : " + ow + " > " + nw + " , h : " + oh + " > " + nh);
			Log.v("HOGE", "rate : " + rateW.toPlainString() + ", " + rateH.toPlainString());

			for(int i=0; i < dataList.size(); i++){

				KeyValueEntry vo = dataList.get(i);

				Map<String,String> c = (Map<String,String>)vo.optionMap.get("coordinate");
				// Entries without a coordinate map, or whose x and y both read as -1, are left
				// untouched.
				if(c == null) continue;

				int left = FenvaDorUtil.s2i(c.get("x"),-1);
				int top = FenvaDorUtil.s2i(c.get("y"),-1);
				if(left == -1 && top == -1) continue;

				//変更後の数値表示の位置を算出する
				int left2 = rateW.multiply(new BigDecimal(left)).intValue();
				int top2 = rateH.multiply(new BigDecimal(top)).intValue();

				Log.v("HOGE", "x : " + left + " > " + left2 + " , y : " + top + " > " + top2);
				Log.v("HOGE", "x : " + left + " > " + left2 + " , y : " + top + " > " + top2);

				//数値表示の領域を算出する
				float[] ptsDest = new float[2];
				// drawValuePoint is called with null as its first argument; only the returned
				// rectangle's size is used, to find the marker's centre.
				RectF pointRect = drawValuePoint(null, true,"","",left2,top2,"r","number",false);
				ptsDest[0] = left2 + pointRect.width() / 2f;
				ptsDest[1] = top2 + pointRect.height() / 2f;

				//数値表示が絵型写真の外にはみ出さないようにする
				if(ptsDest[0] > nw - 20){
					left2 = (int)(nw - 20 - pointRect.width() / 2f);
				}
				if(ptsDest[1] > nh - 20){
					top2 = (int)(nh - 20 - pointRect.height() / 2f);
				}

				c.put("x", String.valueOf(left2));
				c.put("y", String.valueOf(top2));
				vo.optionMap.put("coordinate",c);
			}
		}
	}

	/**
	 * 絵型写真を設定します。
	 * 
	 * @param bitmap 絵型写真のビットマップ
	 * @param mode サイズ変更時の値の位置再設定用モード
	 * @param isReset 絵型写真を変更する場合は {@code true}
	 */
	@Override
	protected void setPictureBitmap(Bitmap bitmap,String mode,boolean isReset){

		Log.v("HOGE", "setPictureBitmap(" + bitmap + ", " + mode + ", " + isReset + ")");
		// A null bitmap leaves the picture, its size and the markers unchanged.
		if(bitmap == null) return;

		float newWidth = bitmap.getWidth();
		float newHeight = bitmap.getHeight();


		//絵型写真をリセットする場合
		if(isReset){
			// A reset discards every marker, because they belong to the old picture.
			dataList.clear();

		//絵型写真をリセットしない場合
		}else{

			//90度回転の場合
			if("rotate90".equals(mode)){

				for(int i=0; i < dataList.size(); i++){

					KeyValueEntry vo = dataList.get(i);

					Map<String,String> c = (Map<String,String>)vo.optionMap.get("coordinate");
					if(c == null) continue;

					int left = FenvaDorUtil.s2i(c.get("x"),-1);
					int top = FenvaDorUtil.s2i(c.get("y"),-1);
					if(left == -1 && top == -1) continue;

					// The transforms below need the marker rectangle cached on the entry under
					// "$ValuePointRect<RectF>"; createMeasureData keeps that cache across a
					// reload.
					RectF r = (RectF)vo.optionMap.get("$ValuePointRect<RectF>");

					//変更後の数値表示の位置を算出する
					int left2 = (int)(pictureHeight - top - r.height() / 2f - r.width() / 2f);
					int top2 =  (int)(left + r.width() / 2f - r.height() / 2f);

					c.put("x", String.valueOf(left2));
					c.put("y", String.valueOf(top2));
					vo.optionMap.put("coordinate",c);
				}

			//-90度回転の場合
			}else if("rotate-90".equals(mode)){

				for(int i=0; i < dataList.size(); i++){

					KeyValueEntry vo = dataList.get(i);

					Map<String,String> c = (Map<String,String>)vo.optionMap.get("coordinate");
					if(c == null) continue;

					int left = FenvaDorUtil.s2i(c.get("x"),-1);
					int top = FenvaDorUtil.s2i(c.get("y"),-1);
					if(left == -1 && top == -1) continue;

					RectF r = (RectF)vo.optionMap.get("$ValuePointRect<RectF>");

					//変更後の数値表示の位置を算出する
					int left2 = (int)(top + r.height() / 2f - r.width() / 2f);
					int top2 =  (int)(pictureWidth - left - r.width() / 2f - r.height() / 2f);

					c.put("x", String.valueOf(left2));
					c.put("y", String.valueOf(top2));
					vo.optionMap.put("coordinate",c);
				}

			//その他の場合
			}else{

				//数値表示の位置を再設定する
				if(String.valueOf(true).equals(mode)){
					setCoordinate(pictureWidth,pictureHeight,newWidth,newHeight);
				}
			}

		}

		// The stored size is updated only after the transforms, because they read the old width
		// and height.
		pictureBitmap = bitmap;
		pictureWidth = pictureBitmap.getWidth();
		pictureHeight = pictureBitmap.getHeight();
	}

	@Override
	public void onResume() {

		super.onResume();

		// 750 ms after each resume, the hint is shown once per activity instance if a picture is
		// loaded. The flag is cleared before showing, so later resumes skip it.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {

				//テンプレートの場合はこのタイミングで表示する

				//吹き出しヒントを表示する
				if(pictureBitmap != null && showBallonHint){

					showBallonHint = false;
					showBalloonHint(true);
				}
			}
		}, 750);
	}

	/**
	 * 通信対応計測機器で計測値のダミーを取得します。
	 * 
	 * @return 計測値のダミー
	 */
	@Override
	public String getMeasurementDummyResult(){

		// Template editing measures nothing, so the dummy result is empty.
		StringBuilder sb = new StringBuilder();

		return sb.toString();
	}

	@Override
	public String createMeasureData(){

		Calendar cal = Calendar.getInstance();

		//作業書テンプレートセレクターのフォルダ名を継承する場合は引き継いだフォルダ名を利用する
		String folder = (String)measurementData.get("folder");
		// A missing folder gets a fresh UUID, and it is written back into measurementData so later
		// saves reuse the same directory.
		if(FenvaDorUtil.isNullOrNone(folder)){
			folder = UUID.randomUUID().toString();
			measurementData.put("folder", folder);
		}

		//計測データIDを取得する
		String id = measurementData.getMeasurementId();

		//計測データをDBに保存する
		String[] models = new String[0];
		String[] serials = new String[0];
		String[] instruments = new String[0];
		Map<String,String> data = new HashMap<String,String>();
		data.put("type", dataType);
		data.put("title", dataTitleEditText.getText().toString());
		data.put("folder", folder);

		//フォルダ名が既定のプレフィックスで始まる場合はcloudフォルダに保存する
		if(folder.startsWith("cloud://")){
			data.put("data_flag", "cloud");

		}else{
			data.put("data_flag", "drawing");
		}

		// Templates have no instruments, so empty arrays are stored through a2s.
		data.put("model", MeasurementData.a2s(models));
		data.put("serial", MeasurementData.a2s(serials));
		data.put("instrument", MeasurementData.a2s(instruments));

		// A new record gets empty optional fields and header remarks built from "". An existing
		// record carries its values over through replaceIfTxt with null and "". Both set the date
		// to now.
		if(FenvaDorUtil.isNullOrNone(id)){

			data.put("date", AppUtil.getDateTime(cal.getTime()));
			data.put("gps", "");
			data.put("additional", "");
			data.put("comment", "");
			data.put("tag", "");
			data.put("co_folders", "");
			data.put("group_path", "");
			data.put("remarks", AppUtil.getHaaderRemarks(""));

		}else{

			data.put("date", AppUtil.getDateTime(cal.getTime()));
			data.put("gps", FenvaDorUtil.replaceIfTxt((String)measurementData.get("gps"),null,""));
			data.put("additional", FenvaDorUtil.replaceIfTxt((String)measurementData.get("additional"),null,""));
			data.put("comment", FenvaDorUtil.replaceIfTxt((String)measurementData.get("comment"),null,""));
			data.put("tag", FenvaDorUtil.replaceIfTxt((String)measurementData.get("tag"),null,""));
			data.put("co_folders", FenvaDorUtil.replaceIfTxt((String)measurementData.get("co_folders"),null,""));
			data.put("group_path", FenvaDorUtil.replaceIfTxt((String)measurementData.get("group_path"),null,""));
			data.put("remarks", AppUtil.getHaaderRemarks(FenvaDorUtil.replaceIfTxt((String)measurementData.get("remarks"),null,"")));
		}

		if(debug > 2) Log.v("HOGE", "data=" + data);

		//ディレクトリが存在しない場合はここでフォルダを作成する
		File root = new File(AppUtil.getDataSavePath(getApplicationContext(),folder));
		// The data directory is created on first save; the mkdirs result is not checked before
		// DrawingUtil.saveData writes to it.
		if(!root.exists()) root.mkdirs();

		//拡張情報を作成する
		Map<String,String> addInfo = new HashMap<String,String>();
		// temp_id is a new UUID on every save. The other entries store the current display
		// settings as "on"/"off" strings and the deployable count.
		addInfo.put("ver", "1.00");
		addInfo.put("temp_id", UUID.randomUUID().toString());
		addInfo.put("deployable_cnt", String.valueOf(deployableCount));
		addInfo.put("display", displayMode);

		//DIMモード
		if(isDimMode){
			addInfo.put("dark", "on");
		}else{
			addInfo.put("dark", "off");
		}

		//連続値計測モード
		if(isContinuityMeasureMode){
			addInfo.put("continuity", "on");
		}else{
			addInfo.put("continuity", "off");
		}

		addInfo.put("lux_mode",luxMode);

		// 表示モードに応じたBitmap 作る
		Bitmap figureBitmap = DrawingUtil.getPictureBitmap(pictureBitmap, null, true, dataList, valuePaint, valueEditPaint, noValuePaint, noValueEditPaint, displayMode,textMarginWidth,textMarginHeight);


		if(null != figureBitmap) {
			if(debug > 2) Log.v("HOGE","figure bitmap : " + figureBitmap.getWidth() + ", " + figureBitmap.getHeight());
			//横長画像は縦画像に回転させる
			if(figureBitmap.getWidth() > figureBitmap.getHeight()){
				figureBitmap = FenvaDorImageUtil.rotateBitmap(figureBitmap, 90);
				if(debug > 2) Log.v("HOGE","figureBitmap : " + figureBitmap.getWidth() + ", " + figureBitmap.getHeight());
			}
		}

		// Files are written before the database, and a false result skips the database step, shows
		// a toast and returns null.
		boolean res = DrawingUtil.saveData(getApplicationContext(), measurementData, dataList, figureBitmap, addInfo,  true);

		if(res){

			AppDBConnection adc = null;
			try{

				//DBに測定データを登録する
				adc = AppDBConnection.createAppDBConnection(getApplicationContext());
				int updateCount = 0;
				// Without an id a record is inserted, and "-1" is turned into an exception that
				// leads to the failure toast and a null return. With an id the record is updated;
				// the update count is only logged.
				if(FenvaDorUtil.isNullOrNone(id)){
					id = String.valueOf(adc.insertMeasurementData(data));
					if("-1".equals(id)) throw new Exception("insertMeasurementData : " + id);

					if(debug > 1) Log.v("HOGE", "insertMeasurementData : " + id);
				}else{
					updateCount = adc.updateMeasurementData(id, data, false);
					if(debug > 1) Log.v("HOGE", "udpateMeasurementData : " + updateCount);
				}

				//作成したデータIDからMeasurementDataクラスを取得する
				Log.v("HOGE", "measurementData.date 1 = " + measurementData.getDate(true));
				// measurementData is replaced by the reloaded record, so it now carries the
				// database id, and the next save updates this record instead of inserting another.
				measurementData = adc.getMeasurementData(id, true);
				Log.v("HOGE", "measurementData.date 2 = " + measurementData.getDate(true));

				// The rebuilt list loses the cached marker rectangles, so they are saved by entry
				// key and put back afterwards. If keys repeat, the last entry's rectangle wins; a
				// key absent before the reload gets null.
				Map<String,RectF> rectMap = new HashMap<String,RectF>();
				for(int i=0; i < this.dataList.size(); i++){
					KeyValueEntry entry = this.dataList.get(i);
					rectMap.put(entry.key, (RectF)entry.optionMap.get("$ValuePointRect<RectF>"));
				}
				this.dataList.clear();
				List<KeyValueEntry> dataList = AppUtil.getDataList(getApplicationContext(),measurementData);
				if(dataList != null) this.dataList.addAll(dataList);
				for(int i=0; i < this.dataList.size(); i++){
					KeyValueEntry entry = this.dataList.get(i);
					entry.optionMap.put("$ValuePointRect<RectF>", rectMap.get(entry.key));
				}


				return id;

			}catch(Exception e){

				FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
				e.printStackTrace();
			}finally{
				// The connection is closed on every path, including the failure path that returns
				// null.
				if(adc != null) adc.close();
			}

		}else{

			FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
		}

		return null;
	}

	/**
	 * 照度計の測定モードを設定します。
	 * 
	 * @param mode 測定モード
	 */
	@Override
	protected void setLuxMode(String mode){

		// Any value other than "off", including null, is stored as "on".
		luxMode = mode;

		if("off".equals(luxMode)){
			measurementData.put("drawing_lux_mode", "off");
		}else{
			measurementData.put("drawing_lux_mode", "on");
		}
	}

	/**
	 * 作業書を保存します。
	 * 
	 */
	@Override
	public boolean saveData() {

		//計測データを作成する
		String measurementId = createMeasureData();

		if(debug > 2) Log.v("HOGE", "measurementId=" + measurementId);

		// saveData is true only when createMeasureData returned an id; each failure path there
		// returns null after its own toast.
		return measurementId != null;
	}

	/**
	 * フラグメントとの通信処理(アクション用)を行います。
	 * 
	 * @param action アクション名
	 * 
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void setFragmentAction(String action, Map<String, ?> params){

		//メモ編集履歴を保持している場合
		if("set_memo_history".equals(action)){

			// The tag set here is what onHomeClicked checks later. Each action string both records
			// and shows whether undo history exists.
			editMemoUndoImageView.setTag(action);
			editMemoUndoImageView.setImageResource(R.drawable.back_icon);
			editMemoUndoTextView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_text_dark_color));

		//メモ編集履歴を保持していない場合
		}else if("no_memo_history".equals(action)){

			editMemoUndoImageView.setTag(action);
			editMemoUndoImageView.setImageResource(R.drawable.back_disabled_icon);
			editMemoUndoTextView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_text_color));

		//調整履歴を保持している場合
		}else if("set_adjust_history".equals(action)){

			adjustUndoImageView.setTag(action);
			adjustUndoImageView.setImageResource(R.drawable.back_icon);
			adjustUndoTextView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_text_dark_color));

		//調整履歴を保持していない場合
		}else if("no_adjust_history".equals(action)){

			adjustUndoImageView.setTag(action);
			adjustUndoImageView.setImageResource(R.drawable.back_disabled_icon);
			adjustUndoTextView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_text_color));

		//変更履歴を保持している場合
		}else if("set_history".equals(action)){

			KeyValueEntry ve = (KeyValueEntry)params.get("HistoryEntry");

		//吹き出しヒントを表示する場合
		}else if("show_ballon_hint".equals(action)){

			// Second step of the hint, requested by the fragment after its own hint; it shows the
			// balloon without the preference check.
			showBalloonHint(false);
		}
	}

	/**
	 * 処理完了時のリスナーインターフェースです。
	 * 
	 * @param result 処理結果
	 * 
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void taskCompleted(Map<String, ?> result) {

		//タスクの種類を取得する
		String taskMode = (String)result.get("TASK_MODE");
		// The result is dispatched on "TASK_MODE" and, within each mode, on "URI". Modes and URIs
		// not handled here go to the superclass.
		if(debug > 2) Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());

		//数値表示サイズ用シークバーで選択を解除した場合
		if("TASK_MODE_DISMISSED".equals(taskMode)){

			String uri = (String)result.get("URI");
			if(debug > 2) Log.v("HOGE", "uri=" + uri);

			// Dismissing the seek bar restores the font size of the committed deployableCount,
			// undoing any preview made while dragging.
			if("deployable_cnt".equals(uri)){

				//数値の表示フォントサイズを変更する
				initPaint(DrawingUtil.getFontSize(pictureBitmap, deployableCount, textMarginWidth));


				//表示を更新する
				updateImageView(true);
			}

		//数値表示サイズ用シークバーの状態が変更した場合
		}else if("TASK_MODE_SEEK_BAR_CHANGED".equals(taskMode)){

			String uri = (String)result.get("URI");
			if("deployable_cnt".equals(uri)){

				//設定値を取得する
				int value = FenvaDorUtil.s2i((String)result.get("RESULT"),60);
				String caller = (String)result.get("MESSAGE");

				//シークバーの操作を終えた場合
				if("onStopTrackingTouch".equals(caller)){
					int dc = 40 - value;
					if(dc < DrawingUtil.DRAWING_DEPLOYABLE_COUNT_MIN){
						dc = DrawingUtil.DRAWING_DEPLOYABLE_COUNT_MIN;
					}else if(dc > DrawingUtil.DRAWING_DEPLOYABLE_COUNT_MAX){
						dc = DrawingUtil.DRAWING_DEPLOYABLE_COUNT_MAX;
					}
					Log.v("HOGE", "deployableCount=" + dc);

					//数値の表示フォントサイズを変更する
					float fontSize = DrawingUtil.getFontSize(pictureBitmap, dc, textMarginWidth);
					Log.v("HOGE", "fontSize=" + fontSize);
					initPaint(fontSize);

					//表示を更新する
					updateImageView(true);
				}

			}

		//数値表示サイズ用シークバーで決定ボタンを押下した場合
		}else if("TASK_MODE_SEEK_BAR_COMPLETED".equals(taskMode)){

			String uri = (String)result.get("URI");

			if("deployable_cnt".equals(uri)){

				//設定値を取得する
				deployableCount = 40 - FenvaDorUtil.s2i((String)result.get("RESULT"),60);
				if(deployableCount < DrawingUtil.DRAWING_DEPLOYABLE_COUNT_MIN){
					deployableCount = DrawingUtil.DRAWING_DEPLOYABLE_COUNT_MIN;
				}else if(deployableCount > DrawingUtil.DRAWING_DEPLOYABLE_COUNT_MAX){
					deployableCount = DrawingUtil.DRAWING_DEPLOYABLE_COUNT_MAX;
				}
				Log.v("HOGE", "deployableCount=" + deployableCount);

				//数値の表示フォントサイズを変更する
				float fontSize = DrawingUtil.getFontSize(pictureBitmap, deployableCount, textMarginWidth);
				Log.v("HOGE", "fontSize=" + fontSize);
				initPaint(fontSize);


				//表示を更新する
				updateImageView(true);


				//表示数を保存する
				measurementData.put("drawing_deployable_cnt", String.valueOf(deployableCount));

				saveHistory("settings");
			}

		//数値リストのアイテムをクリックした場合
		}else if("TASK_MODE_LIST_ITEM_SELECTED".equals(taskMode)){

			String uri = (String)result.get("URI");
			// Tapping a list entry opens a comment editor whose URI is the list name plus "|" and
			// the entry key. The text returns through TASK_MODE_EDIT_TEXT_COMPLETED.
			KeyValueEntry entry = (KeyValueEntry)result.get("RESULT");

			if("data_list".equals(uri)){

				String comment = (String)entry.optionMap.get("comment");
				EditTextDialogFragment.newInstance(this.getResources().getString(R.string.common_data_no) + entry.key,
						uri + "|" + entry.key,comment,null,InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, null)
				.show(getSupportFragmentManager(), "EditTextDialogFragment");

			}else if("data_value_list".equals(uri)){

				String comment = (String)entry.optionMap.get("comment");
				EditTextDialogFragment.newInstance(this.getResources().getString(R.string.common_data_no) + entry.key,
						uri + "|" + entry.key,comment,null,InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, null)
				.show(getSupportFragmentManager(), "EditTextDialogFragment");

			}else{

				super.taskCompleted(result);
			}

		//テキスト入力ダイアログを選択時の処理を行う
		}else if("TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode)){

			String uri = (String)result.get("URI");
			// A result without a URI is ignored, and a null text becomes "", so later comparisons
			// need no null checks.
			if(uri == null) return;

			String text = (String)result.get("RESULT");
			if(text == null) text = "";

			//作業書名
			if("data_title".equals(uri)){

				setDataTitle(text);

			//共通コメント
			}else if("data_comment".equals(uri)){

				//表示中のフラグメントを取得する
				DrawingPictureFragment frg = (DrawingPictureFragment)getSupportFragmentManager().findFragmentByTag("f0");
				if(frg != null){

					//保存する
					Map<String,String> values = new HashMap<String,String>();
					values.put("comment", text);
					// The common comment goes to the fragment's current value, not to dataList
					// entries.
					frg.updateValue(values, false);
					frg.measureValue();
				}

			//数値コメント
			}else if(uri.startsWith("data_list|") || uri.startsWith("data_value_list|")){

				// The key is everything after the first "|". Example: "data_value_list|12" gives
				// "12".
				String key = uri.substring(uri.indexOf("|") + 1);
				boolean commentChanged = false;
				for(int i=0; i < dataList.size(); i++){
					KeyValueEntry vo = dataList.get(i);
					if(debug > 2) Log.v("HOGE", "dataEntry(" + i + ") = " + vo.key + " : " + vo.value + " : " + vo.optionText);

					if(vo.key.equals(key)){

						// A snapshot is recorded only when the new text differs from the stored
						// comment. If no entry has the key, nothing changes and no snapshot is
						// made.
						commentChanged = !text.equals(vo.optionMap.get("comment"));

						vo.optionMap.put("comment", text);
						break;
					}
				}

				if(debug > 2) Log.v("HOGE", "uri = " + uri);
				// Comments edited from the value list are also pushed to the fragment's current
				// value.
				if(uri.startsWith("data_value_list|")){

					//表示中のフラグメントを取得する
					DrawingPictureFragment frg = (DrawingPictureFragment)getSupportFragmentManager().findFragmentByTag("f0");

					if(debug > 2) Log.v("HOGE", "fragment = " + frg);

					if(frg != null){
						//保存する
						Map<String,String> values = new HashMap<String,String>();
						values.put("comment", text);
						frg.updateValue(values, false);
						frg.measureValue();
					}
				}

				notifyDataSetChanged();

				if(commentChanged) saveHistory("value_comment");

			//フリー編集文字
			}else if("memo_edit".equals(uri)){

				// Adding the memo waits 250 ms after the dialog closes, and empty text adds
				// nothing.
				final String finalResult = text;
				mHandler.postDelayed(new Runnable(){
					@Override
					public void run() {

						DrawingPictureFragment frg = (DrawingPictureFragment)getSupportFragmentManager().findFragmentByTag("f0");
						if(debug > 2) Log.v("HOGE", "memo_edit : " + frg + " : " + finalResult);
						if(!FenvaDorUtil.isNullOrNone(finalResult) && frg != null){

							frg.addMemo(mInflater,finalResult,fingerDrawColor);
						}
					}}, 250);
			}

		//セレクタリストアイテムを選択した場合
		}else if("TASK_MODE_SELECTOR_ITEM_SELECTED".equals(taskMode)){

			String uri = (String)result.get("URI");
			KeyValueEntry entry = (KeyValueEntry)result.get("RESULT");
			if(debug > 2) Log.v("HOGE", "entry=" + entry.key + ":" + entry.value + "@" + uri);

			//数値選択ボタンを選択した場合
			if(uri.indexOf("#") != -1){

				super.taskCompleted(result);


			//メニュー選択時の処理を行う
			}else{

				onMenuSelected(entry.key);
			}

		//アクションバーの戻るをクリックした際の処理を行う
		}else if("TASK_MODE_BACK_FROM_ACTION_BAR".equals(taskMode)){

			// The action bar's back control goes through the same decision path as the hardware
			// back key.
			onHomeClicked();

		//色設定完了時の処理を行う
		}else if("TASK_MODE_PICK_COLOR_COMPLETED".equals(taskMode)){

			String c = (String)result.get("RESULT");
			if(debug > 2) Log.v("HOGE", "result=" + c);

			//表示中のフラグメントを取得する
			DrawingPictureFragment frg = (DrawingPictureFragment)getSupportFragmentManager().findFragmentByTag("f0");
			if(frg != null){

				// The picked text is converted by AppUtil.getColor, with the current color passed
				// as the fallback. The icon and the fragment then get the same value.
				fingerDrawColor = AppUtil.getColor(c, fingerDrawColor);

				Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.spacer_108x108, null);
				d.setColorFilter(new PorterDuffColorFilter(fingerDrawColor, PorterDuff.Mode.XOR));

				mMenu.findItem(R.id.EditMemoChangeColorMenuItem).setIcon(d);
				frg.setFingerDrawColor(fingerDrawColor);
			}

		}else{

			// Task modes not named above fall through to the superclass.
			super.taskCompleted(result);
 		}
	}

	/**
	 * 作業書編集画面の計測データを初期化します。
	 * <br />編集画面の種別によって以下の処理を行います。
	 * <br /><br />・新規作成・・・フォルダ名を新規作成
	 * <br />・照度計の測定データ・・・作業書のデータに変換
	 * <br />・それ以外・・・作業書のフォルダをコピーして複製
	 * 
	 */
	@Override
	protected boolean initMeasurementData() {

		// The superclass runs first. A missing record is created with this screen's data type, and
		// a MeasurementDataManager is attached.
		super.initMeasurementData();

		//計測データクラスを初期化する
		dataType = getDataType();
		if(measurementData == null){

			measurementData = new MeasurementData();
			measurementData.setMeasurementDataManager(MeasurementDataManager.createMeasurementDataManager(this));
			measurementData.put("type", dataType);
		}

		//新規作成の場合
		if(FenvaDorUtil.isNullOrNone(measurementData.getMeasurementId())){

			//フォルダ名を作成する
			String folder = UUID.randomUUID().toString();
			measurementData.put("folder", folder);

			//既定の表示設定を作成する
			measurementData.put("drawing_mode", "number,value,unit");

		//既存データから作成する場合
		}else{

			//照度機器測定値経由の場合
			if("lux".equals(measurementData.getType())){

				// Data of type "lux" is converted into a drawing, and a failed conversion makes
				// initialisation return false.
				measurementData = DrawingUtil.lux2drawing(this, measurementData);
				if(measurementData == null) return false;

			//それ以外の場合
			}else{

				//フォルダ名を取得する
				String folder = (String)measurementData.get("folder");
				if(folder == null) folder = "";
				Log.v("HOGE", "folder :  " + folder);

				//フォルダがクラウド同期フォルダではない場合
				if(!folder.startsWith("cloud://")){

					//絵型写真を複製する
					String folder2 = UUID.randomUUID().toString();
					try{
						File srcRoot = new File(AppUtil.getDataSavePath(getApplicationContext(),folder));
						File destRoot = new File(AppUtil.getDataSavePath(getApplicationContext(),folder2));
						destRoot.mkdirs();

						if(debug > 2) Log.v("HOGE", "src=" + srcRoot + " : dest=" + destRoot);
						FileUtils.copyDirectory(srcRoot, destRoot, true);

						measurementData.put("folder", folder2);

					}catch(Exception e){
						measurementData.put("folder", "");
					}
				}
			}
		}

		return true;
	}

	/**
	 * onActivityResultメソッドです。
	 * 
	 * @param requestCode --- 要求コード
	 * @param resultCode --- 結果コード
	 * @param data --- 結果データ
	 */
	@Override
	protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {

		if(debug > 2) Log.v("HOGE", "onActivityResult(" + requestCode + " : " + resultCode +")");
		// From the data viewer, the returned entry is applied through updateEntry. A "finish"
		// result then opens the same save confirmation as the save button.
		if(requestCode == AppUtil.REQUEST_DATA_VIEWER) {

			if(data == null) return;

			//テキストをもとに値のコメントを更新する
			updateEntry(data.getStringExtra("EXTRA_REFERRER"),data.getStringExtra("EXTRA_INDEX"), (KeyValueEntry)data.getParcelableExtra("EXTRA_ENTRY"));
			if("finish".equals(data.getStringExtra("EXTRA_RESULT"))){

				onClickFinishButton();
			}

		//絵型写真選択画面からの遷移の場合
		}else if(requestCode == AppUtil.REQUEST_DRAWING_SELECT_PICTURE){

			//画像選択アクティビティから正常に戻った場合
			if (resultCode == Activity.RESULT_OK) {

				//絵型写真画像を設定する
				measurementData = (MeasurementData)data.getParcelableExtra("EXTRA_MEASUREMENT");
				String folder = (String)measurementData.get("folder");
				Log.v("HOGE", "folder = " + folder);
				File root = new File(AppUtil.getDataSavePath(getApplicationContext(),folder));
				String imageName = (String)measurementData.get("drawing_picture");
				if(FenvaDorUtil.isNullOrNone(imageName)) imageName = "picture.jpg";
				String imagePath = new File(root,imageName).getAbsolutePath();

				File imageFile = new File(imagePath);
				if(imageFile.isFile()){

					BitmapFactory.Options opt = AppUtil.getBitmapOptions(false);
					opt.inMutable = true;
					Bitmap b = BitmapFactory.decodeFile(imageFile.getAbsolutePath(),opt);
					setPictureBitmap(b,String.valueOf(isKeepDataList),!isKeepDataList);

					//数値の表示フォントサイズを変更する
					initPaint(DrawingUtil.getFontSize(pictureBitmap, deployableCount, textMarginWidth));
				}

				//変更履歴をクリアする
				historyList.clear();
				saveHistory("init");

				DrawingPictureFragment frg = (DrawingPictureFragment)getSupportFragmentManager().findFragmentByTag("f0");
				if(frg != null){
					frg.updateImageView(false);
					// The fragment's view is reset only when markers were discarded; kept markers
					// stay on screen after the image update.
					if(!isKeepDataList) frg.resetView();
				}

			//絵型写真の画像選択に失敗した場合
			}else if(pictureBitmap == null){

				// Cancelling with no picture yet means the template was never started, so the
				// screen closes with RESULT_CANCELED. With a picture already loaded, editing
				// continues unchanged.
				setResult(Activity.RESULT_CANCELED);
				finish();
			}

		}
	}

	/**
	 * 作業書履歴を保存します。
	 * 
	 * @param action 履歴のアクション種別
	 */
	@Override
	protected void saveHistory(String action) {

		// The superclass records the snapshot. An auto-save follows only when a picture exists and
		// DrawingUtil.isAutoSaveAction accepts the action.
		super.saveHistory(action);

		if(pictureBitmap != null){
			if(DrawingUtil.isAutoSaveAction(action)){
				startHokSaveTask(true);
			}
		}
	}

	/**
	 * 作業書の自動保存処理を開始します。
	 * 
	 */
	private void startHokSaveTask(boolean needRetry){

		//保存中の場合は終了する
		if(isSaving) return;

		//写真が登録済みの場合のみ実行する
		if(pictureBitmap == null) return;

		// A save runs only when the whole seconds since lastSavedTime exceed
		// DrawingUtil.SAVE_SKIP_INTERVAL_SECOND. lastSavedTime starts at 0, so the first request
		// passes. It is stamped before the task is queued, so requests arriving meanwhile fall
		// into the retry branch.
		if((System.currentTimeMillis() - lastSavedTime) / 1000 > DrawingUtil.SAVE_SKIP_INTERVAL_SECOND){

			lastSavedTime = System.currentTimeMillis();
			new HokSaveTask().execute();

		//保存済み時間が60秒以内の場合
		}else{

			//1分後に再度保存を試みるようにする
			if(needRetry){

				// A throttled request with needRetry schedules one more attempt a minute later
				// with needRetry false, so each request retries once at most. Several throttled
				// requests each schedule their own retry.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {

						//写真が登録済みの場合のみ実行する
						if(pictureBitmap != null) startHokSaveTask(false);
					}
				}, 60 * 1000);
			}
		}
	}

	/**
	 * Runs saveData on the main thread, as the save button does, because the save replaces
	 * measurementData and refills dataList, which the screen uses. The toast is posted there too,
	 * and isSaving and lastSavedTime are reset after the save returns.
	 */
	class HokSaveTask implements Runnable {

		/**
		 * Bound to the main looper, so execute queues run on the main thread instead of running it
		 * immediately.
		 */
		private Handler handler = new Handler(Looper.getMainLooper());

		public void execute(){

			handler.post( this );
		}

		@Override
		public void run() {


			mHandler.post(new Runnable() {

				@Override
				public void run() {
					FenvaDorAndroidUtil.showToast(getApplicationContext(),getString(R.string.common_in_auto_saving));
				}
			});

			// This flag blocks undo, rotation and new auto-saves until the reset posted below
			// has run.
			isSaving = true;

			//データを保存する
			saveData();


			handler.post(new Runnable() {

				@Override
				public void run() {

					// The reset is queued behind anything already posted, so lastSavedTime is
					// stamped when the queue reaches it, after the save.
					lastSavedTime = System.currentTimeMillis();
					isSaving = false;
				}
			});
		}
	}

	/**
	 * ハードウェアバックキー押下時の処理を行います。
	 * 
	 */
	@Override
	public void onBackPressed() {

		// Hardware back follows the same priorities as the home control, so it never finishes
		// directly while a mode is open or edits could be lost.
		onHomeClicked();
	}

	/**
	 * 作業書のファイルタイプを取得します。
	 * 
	 * @return 作業書ファイルタイプ
	 */
	protected String getDataType(){
		// "drawing_temp" becomes the record type in initMeasurementData and the "type" column
		// written by createMeasureData.
		return "drawing_temp";
	}

	/**
	 * 作業書編集画面のモードを取得します。
	 * 
	 * @return 作業書編集画面のモード
	 * 
	 */
	@Override
	public String getMode(){
		// Fixed here and read by initValueListAdapter and initView to choose the edit adapter and
		// button labels.
		return "DRAWING_MODE_TEMPLATE";
	}

	/**
	 * オプションメニューを選択時の処理を行います
	 * 
	 * @param code 選択したメニューコード
	 * 
	 * @return {@code true} 状態変更処理を実行済みの場合
	 */
	protected boolean onMenuSelected(String code){
		// Selector items without "#" end here, and this class takes no action on them.
		return true;
	}

	/**
	 * 計測ボタンを選択時の処理を行います
	 * 
	 * @param isEditMode 編集モードかどうか
	 */
	protected void onClickMeasureButton(boolean isEditMode){
	}
}
