/*
 * Shows a drawing picture in a zoomable image view and lets the user add, select, move, flip,
 * align and delete numbered value points on it, and draw free-hand strokes and text memos over it.
 * The points live in the host activity's data list; each entry's optionMap carries its coordinate,
 * direction, values and the rect read under "$ValuePointRect<RectF>", which every gesture
 * hit-tests against after mapping the touch through the inverse of the touch matrix. The selected
 * entry is kept as the image view's tag and is mirrored into the value list adapter, the
 * activity's edit button and its device display. pictureMode switches gestures between normal
 * editing, a multi-select adjust mode with its own coordinate undo stack, and a memo mode. In memo
 * mode the overlays follow the picture's matrix and are drawn into the bitmap when the mode ends.
 */
package com.syverel.dpm.func.drawing;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.fenvador.android.util.FenvaDorImageUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.view.FingerDrawView;
import com.syverel.dpm.view.TouchImageView;
import com.skydoves.balloon.ArrowPositionRules;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.toptas.fancyshowcase.FancyShowCaseView;

public class DrawingPictureFragment extends Fragment{
	private static final String TAG = "HOGE";
	
	/**
	 * Divisor for the free-hand stroke scale in onMatrixChanged, so strokes get scale/1.6 of the
	 * picture zoom; e.g. a picture scale of 3.2 gives a stroke scale of 2.
	 */
	private final float BASE_SCALE = 1.6f;
	/**
	 * Verbose logging runs only where debug>2, so at 0 those Log calls are skipped.
	 */
	private int debug = 0;		// 1:little 2:middle 3:high

	// 本画面の実行環境
	protected DrawingViewerActivity activity = null;
	/**
	 * Set in onAttach to the same container object as activity, and handed to the value list
	 * adapter as its completion listener.
	 */
	protected TaskCompleteListener task = null;

	/**
	 * Its tag holds the float[9] written by onMatrixChanged, with both scale slots replaced by the
	 * image view's zoom; setEditMemoMode and addMemo read it back.
	 */
	protected FrameLayout pictureFrameLayout = null;
	protected TouchImageView pictureImageView = null;
	/**
	 * Holds the text memo views; its tag holds the current picture scale as a Float, which
	 * dragListener divides raw finger movement by.
	 */
	protected FrameLayout memoFrameLayout = null;
	/**
	 * Free-hand layer for memo mode; while it or the memo frame is visible, the tap, double-tap
	 * and long-tap handlers on the picture return at once.
	 */
	protected FingerDrawView fingerDrawView = null;
	/**
	 * When set before the view is created, onCreateView shows it once and clears it;
	 * setKeyValueEntry sets it, and resetView, clearValue and setSelected clear it.
	 */
	protected KeyValueEntry targetEntry = null;		// 表示対象のエントリー
	/**
	 * Pending edited copy of the selected entry built by updateValue; measureValue writes it into
	 * the data list and resetView drops it.
	 */
	protected KeyValueEntry updateEntry = null;
	/**
	 * One-shot flag consumed by the next setKeyValueEntry, which then beeps and delays the device
	 * display update by one second.
	 */
	protected boolean beepEnabled = false;
	/**
	 * Set by setEntryAnimation so that when the view is rebuilt with a target entry, onCreateView
	 * replays the animation once and then clears the flag.
	 */
	protected boolean isTargetAnimationFlag = false;

	// コントロールや状態
	protected int viewStatus = 1;

	// データ編集時に使用するメンバー変数
	protected List<KeyValueEntry> dataValueList = new ArrayList<KeyValueEntry>();
	/**
	 * Adapter built in onCreateView over dataValueList; every update clears and refills that same
	 * list in place, so the adapter always sees the current rows.
	 */
	protected DrawingDataValueListAdapter dataValueListAdapter = null;
	protected ListView dataValueListView = null;
	protected ImageButton expandImageButton = null;

	// 履歴
	protected List<KeyValueEntry> adjustHistoryList = new ArrayList<KeyValueEntry>();
	/**
	 * Undo stack for memo mode, popped from the end; entries are keyed HISTORY_TYPE_HAND_WRITING,
	 * HISTORY_TYPE_VIEW_CREATED or HISTORY_TYPE_VIEW_DRAGED, and the view ones carry the memo view
	 * under "$VIEW". adjustHistoryList above is the matching stack of coordinate snapshots for
	 * adjust mode.
	 */
	protected List<KeyValueEntry> editMemoHistoryList = new ArrayList<KeyValueEntry>();
	
	// 画像のModeについて
	// null:通常 PICTURE_MODE_EDIT_MEMO:メモ編集中 PICTURE_MODE_ADJUST:位置調整機能がONのとき
	private String pictureMode = null;
	/**
	 * Snapshot of the image view's matrix taken by prepareEditMemo; addMemo places new memos from
	 * it and writes it back, so prepareEditMemo must run first.
	 */
	private float[] pictureImageMatrixValues = new float[9];

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * Builds the picture, the value list and the overlay views and wires the gestures. The tap
     * handler is installed in every mode, while double tap, long tap, drag, list reordering,
     * matrix tracking and the memo hooks are installed only outside DRAWING_MODE_VIEWER. It reads
     * activity, so onAttach must already have run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	if(debug>2)Log.v(TAG,"onCreateView(" + container + ")");
    	View view = inflater.inflate(R.layout.function_drawing_picture, container, false);
    	
    	Log.v(TAG,"activity=" + activity);
    	// Initial picture with no entry highlighted.
    	final Bitmap pictureBitmap = activity.getPictureBitmap(null, true);
        
        // 画像の表示を行う
    	this.pictureFrameLayout = (FrameLayout) view.findViewById(R.id.PictureFrameLayout);
        this.pictureImageView = (TouchImageView) view.findViewById(R.id.PictureImageView);
        this.pictureImageView.setImageBitmap(pictureBitmap);
        this.pictureImageView.setMaxZoom(20);		// 20倍まで拡大できる
        // Single tap: selects the point under the finger, toggles its check in adjust mode, or
        // adds a new point at the spot in the editing modes.
        this.pictureImageView.setOnSingleTapListener(new TouchImageView.OnSingleTapListener() {
			@Override
			public boolean onTap(MotionEvent e) {
				// Taps are ignored while either memo overlay is shown, so memo drawing does not
				// also edit points.
				if(fingerDrawView.getVisibility() == View.VISIBLE)return true;
				if(memoFrameLayout.getVisibility() == View.VISIBLE)return true;
				
				// The touch matrix maps picture pixels to the screen; inverting it turns the
				// screen tap into picture pixels, the space in which coordinates and rects are
				// stored.
				Matrix moveToPicture = pictureImageView.getTouchMatrix();
			   	Matrix pictureToMove = new Matrix();
			   	moveToPicture.invert(pictureToMove);
			   	float[] touchPoint = new float[2];
			   	touchPoint[0] = e.getX();		// touched x
			   	touchPoint[1] = e.getY();		// touched y
			   	pictureToMove.mapPoints(touchPoint);		// Convert user touch coordinate to picture's coordinate.

			   	// 0. 仮でポイントを作成し、RectFを取得する
			   	RectF valuePointRect = activity.drawValuePoint(null, true, "", "", (int)touchPoint[0], (int)touchPoint[1], "r", "number", false);
			   	// タッチ座標のX,YからRectFの幅と高さの半分を引いた位置を基準座標とする
			   	float rectTouchX = touchPoint[0] - valuePointRect.width() / 2f;
			   	// Example: a 60×20 rect for a tap at (200, 100) gives a top-left of (170, 90), so
			   	// the new point is centred on the finger.
			   	float rectTouchY = touchPoint[1] - valuePointRect.height() / 2f;
			   	
			   	// Clears the selection and the pending edit before any branch, so every tap, even
			   	// one that hits nothing, deselects first.
			   	resetView();
			   	
				// 1. 値のデータを取得
				List<KeyValueEntry> dataList = activity.getDataList();
				// This tests the raw touch point; the new rect's top-left corner is tested before adding.
				if(pictureImageView.isInImage(touchPoint[0], touchPoint[1]) == false){
					// Outside the image only the highlight is removed, by redrawing with no entry.
					updateImageView(false);
		        	return true;
		        }

				Log.v("HOGE1","activity1" + dataList);

				// 画面の中かを検索し、該当エントリーを保存する
			   	KeyValueEntry dataEntry = null;
			   	// Hit test in list order; the first entry whose stored rect contains the tap wins,
			   	// and entries with no stored rect are skipped.
			   	for(int i = 0; i < dataList.size(); i++){
			   		KeyValueEntry checkEntry = dataList.get(i);
					RectF rectF = (RectF) checkEntry.optionMap.get("$ValuePointRect<RectF>");
					if(rectF == null)continue;
					if(rectF.contains(touchPoint[0], touchPoint[1])){
						dataEntry = checkEntry;
						break;
					}
			   	}

			   	// In adjust mode a tap only flips the entry between checked and unchecked, and a
			   	// miss does nothing.
			   	if("PICTURE_MODE_ADJUST".equals(pictureMode)){
			   		// 値の位置調整中の場合、タッチしたエントリーのdraw_value_typeをONOFFする
			   		if(dataEntry != null){
			   			if("DRAW_VALUE_TYPE_CHECKED".equals(dataEntry.optionMap.get("draw_value_type"))){
			   				dataEntry.optionMap.put("draw_value_type", null);
			   			}else{
			   				dataEntry.optionMap.put("draw_value_type", "DRAW_VALUE_TYPE_CHECKED");
			   			}
						updateImageView(false);
			   		}
					return true;
				}
				
			   	// A miss adds a new point unless the screen is the viewer; a hit only selects that
			   	// entry.
			   	if(dataEntry == null){
			   		if(!"DRAWING_MODE_VIEWER".equals(activity.getMode())){
			   			// タッチ座標がイメージの内部かチェックする
			   			if(pictureImageView.isInImage(touchPoint[0], touchPoint[1], 20) == false || pictureImageView.isInImage(rectTouchX, rectTouchY) == false){
			   				updateImageView(false);
			   				return true;
			   			}

			   			// 3. テンプレートで受け取ったイメージの場合は、追加できない
			   			if(activity.isPictureByTemplate()){
			   				updateImageView(false);
			   				return true;
			   			}
			   			
			   			// 4. 最大1000個まで編集できる
			   			if(dataList.size() >= DrawingUtil.DRAWING_DATA_MAX_COUNT){
			   				updateImageView(false);
			   				return true;
			   			}

			   			// エントリーを作成する
						KeyValueEntry entry = new KeyValueEntry("", "");		// key : index, value : value data
						// Coordinates are stored as strings of whole picture pixels, truncated
						// from the float tap values.
						Map<String, String> coordinateMap = new HashMap<String, String>();
						coordinateMap.put("x", String.valueOf((int)rectTouchX));
						coordinateMap.put("y", String.valueOf((int)rectTouchY));
						coordinateMap.put("z", "0");		// zは0固定
						entry.optionMap.put("coordinate", coordinateMap);

						// データが無い場合、現在の値の最後に追加する
						entry.key = String.valueOf(activity.getDataList().size() + 1);

						// The key set above is the 1-based position the entry takes at the end of
						// the list, matching getValueIndex; e.g. with 4 points the new key is "5".
						// If serialising the options throws, the point is not added.
						try{
							entry.optionText = AppUtil.map2text(entry.optionMap);
						}catch(Exception ex){
							ex.printStackTrace();
							return true;
						}

						// 選択エントリーとして設定する
						pictureImageView.setTag(entry);
						
						// ドキュメントに追加する
						activity.getDataList().add(entry);
						// The entry is already appended here, so the operation counter and the
						// "add" history snapshot include it.
						AppUtil.incrementOperationSummary(getActivity(), "PREF_create_list_drawing");
						activity.saveHistory("add");
						
						// エントリーデータを画面に設定する
						List<KeyValueEntry> valueEntryList = DrawingUtil.getValuesEntryList(entry, true);
						// Refill the shared list in place so the adapter shows the new entry's
						// values.
						dataValueList.clear();
						dataValueList.addAll(valueEntryList);
						dataValueListView.invalidateViews();
						dataValueListAdapter.setDataEntry(entry);
						dataValueListAdapter.notifyDataSetChanged();

						// 端末の表示を変更する
						activity.setDispChar("1", entry.key, "0");
						
						// イメージを更新する
						pictureImageView.setImageBitmap(activity.getPictureBitmap(entry, true));
						
						// Outside the device editor the edit button is labelled as input; in the
						// device editor it is labelled as measure, with the second flag false.
						if(!"DRAWING_MODE_EDITOR_BY_DEVICE".equals(activity.getMode())){
							activity.setEditButtonEnabled(true, true, R.string.common_input, true);
						}else{
							activity.setEditButtonEnabled(true, false, R.string.function_drawing_button_measure, true);
						}
			   		}
				}else{
					// Tapping an existing point selects it, redraws it highlighted and updates the
					// button and display.
					setKeyValueEntry(dataEntry);
				}
				
				return true;
			}
        });

        // The remaining editing gestures are wired only outside the viewer mode.
        if(!"DRAWING_MODE_VIEWER".equals(activity.getMode())){
		    this.pictureImageView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener(){
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					if(debug>2)Log.v(TAG,"onDoubleTap(" + e + ")");

					if(fingerDrawView.getVisibility() == View.VISIBLE)return true;
					if(memoFrameLayout.getVisibility() == View.VISIBLE)return true;

					// Configuration from touch coordinate to picture coordinate
				   	Matrix moveToPicture = pictureImageView.getTouchMatrix();
				   	Matrix pictureToMove = new Matrix();
				   	moveToPicture.invert(pictureToMove);
				   	float[] touchPoint = new float[2];
				   	touchPoint[0] = e.getX();		// touched x
				   	touchPoint[1] = e.getY();		// touched y
				   	pictureToMove.mapPoints(touchPoint);		// Convert user touch coordinate to picture's coordinate.
	
				   	// 0. リセットする
				   	resetView();
				   	
				   	// 1. D&Dエリアに入っていない場合は、処理を行わない
				   	if(pictureImageView.isInImage(touchPoint[0], touchPoint[1], 20) == false){
				   		// Returning false leaves the double tap unconsumed.
				   		return false;
				   	}
				   	
				   	// 2. 編集モードの場合のみ、dataIdが無いものを処理対象とする
				   	KeyValueEntry entry = null;
				   		
				   	List<KeyValueEntry> dataList = activity.getDataList();
				   	for(int i = 0; i < dataList.size(); i++){
				   		KeyValueEntry checkEntry = dataList.get(i);
				   		RectF rectF = (RectF) checkEntry.optionMap.get("$ValuePointRect<RectF>");
				   		if(rectF == null)continue;
						if(rectF.contains(touchPoint[0], touchPoint[1])){
							entry = checkEntry;
							break;
						}
				   	}
	
				   	if(entry != null){
					   	String mode = activity.getMode();
					   	// In the two editor modes an entry with a data_id cannot be flipped; in
					   	// other modes any hit entry can.
					   	if("DRAWING_MODE_EDITOR_BY_DEVICE".equals(mode) || "DRAWING_MODE_EDITOR_BY_MANUAL".equals(mode)){
				   			if(!FenvaDorUtil.isNullOrNone((String) entry.optionMap.get("data_id"))){
				   				// 編集不可
				   				entry = null;
				   			}
				   		}
				   	}
				   	if(entry == null)return false;
				   	
			   		// 3. 左右入れ替え
				   	String direction = (String) entry.optionMap.get("direction");
				   	// A missing or unknown direction counts as "r", so it becomes "l" after the
				   	// flip.
				   	if(!"l".equals(direction))direction = "r";
				   	if("l".equals(direction)){
				   		entry.optionMap.put("direction", "r");
				   	}else{
				   		entry.optionMap.put("direction", "l");
				   	}
				   	
				   	// setKeyValueEntry redraws the point on its new side before the "direction"
				   	// history snapshot is saved.
				   	setKeyValueEntry(entry);
				   	activity.saveHistory("direction");
				   	return true;
				}
		
				@Override
				public boolean onDoubleTapEvent(MotionEvent e) {
		        	Log.v(TAG,"onDoubleTapEvent(" + e + ")");
		        	return false;
				}
	
				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					if(debug>2)Log.v(TAG,"onSingleTapConfirmed(" + e + ")");
					return false;
				}
		    });
	
		    // Long tap starts a drag: in adjust mode the whole checked group moves, otherwise only
		    // the pressed point.
		    this.pictureImageView.setOnLongTapListener(new TouchImageView.OnLongTapListener() {
				@Override
				public void onLongTap(MotionEvent e) {
					if(debug>2)Log.v(TAG,"onLongTap(" + e + ")");

					if(fingerDrawView.getVisibility() == View.VISIBLE)return;
					if(memoFrameLayout.getVisibility() == View.VISIBLE)return;
					
					// Configuration from touch coordinate to picture coordinate
				   	Matrix moveToPicture = pictureImageView.getTouchMatrix();
				   	Matrix pictureToMove = new Matrix();
				   	moveToPicture.invert(pictureToMove);
				   	float[] touchPoint = new float[2];
				   	touchPoint[0] = e.getX();		// touched x
				   	touchPoint[1] = e.getY();		// touched y
				   	pictureToMove.mapPoints(touchPoint);		// Convert user touch coordinate to picture's coordinate.
	
				   	// リセットする
				   	resetView();
				   	
				   	// タッチ座標がイメージの内部かチェックする
				   	if(pictureImageView.isInImage(touchPoint[0], touchPoint[1]) == false){
				   		return;
				   	}
	
				   	// 画面の中かを検索し、該当エントリーを保存する
				   	KeyValueEntry dataEntry = null;
				   	List<KeyValueEntry> dataList = activity.getDataList();
				   	for(int i = 0; i < dataList.size(); i++){
				   		KeyValueEntry checkEntry = dataList.get(i);
				   		RectF rectF = (RectF) checkEntry.optionMap.get("$ValuePointRect<RectF>");
				   		Log.v(TAG,"dataEntry : " + checkEntry + " : " + rectF);
				   		if(rectF == null)continue;
				   		if(rectF.contains(touchPoint[0], touchPoint[1])){
				   			dataEntry = checkEntry;
				   			break;
				   		}
				   	}
				   	
				   	// 編集モードの場合のみ、dataIdが無いものを処理対象とする
					if(dataEntry != null){
						String mode = activity.getMode();
						if("DRAWING_MODE_EDITOR_BY_DEVICE".equals(mode) || "DRAWING_MODE_EDITOR_BY_MANUAL".equals(mode)){
				   			if(!FenvaDorUtil.isNullOrNone((String) dataEntry.optionMap.get("data_id"))){
				   				// 編集不可
					   			dataEntry = null;
				   			}
				   		}
				   	}
					
				   	if(dataEntry == null){
						// A miss only redraws with nothing highlighted.
						pictureImageView.setImageBitmap(activity.getPictureBitmap(null, true));
				   	}else{
						// Vibrates for 100 ms when a drag begins.
						AppUtil.vibrate(activity, 100);

						// 画像の位置調整機能が有効な場合は、チェックされたエントリー全体をドラッグイメージとする
						if("PICTURE_MODE_ADJUST".equals(pictureMode)){
							// The pressed entry joins the checked group even if it was unchecked.
							dataEntry.optionMap.put("draw_value_type", "DRAW_VALUE_TYPE_CHECKED");
							
							// チェックされているエントリーの一覧を取得し、外形矩形だけのイメージを作成する
							List<KeyValueEntry> adjustList = getAdjustList();
							Point[] adjustPoint = getAdjustPoints(adjustList);
							
							// The drag bitmap spans the group's bounding box from getAdjustPoints;
							// Bitmap.createBitmap rejects a zero width or height.
							Bitmap memoBitmap = Bitmap.createBitmap(adjustPoint[1].x - adjustPoint[0].x, adjustPoint[1].y - adjustPoint[0].y, Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(memoBitmap);

							// 配置されている位置に描画を行う
							for(int i = 0; i < adjustList.size(); i++){
								KeyValueEntry adjustEntry = adjustList.get(i);
								Map<String, String> coordinateMap = (Map<String, String>) adjustEntry.optionMap.get("coordinate");
								if(coordinateMap == null){
									continue;
								}
								int coordinateX = FenvaDorUtil.s2i(coordinateMap.get("x"), -1);
								int coordinateY = FenvaDorUtil.s2i(coordinateMap.get("y"), -1);
								// Entries whose x and y both fail to parse (both -1) are not
								// drawn.
								if(coordinateX == -1 && coordinateY == -1){
									continue;
								}
								
								// キャンバスに対してエントリー情報を描画する
								String valueData = DrawingUtil.getValueText(adjustEntry);
								String strDirection = (String) adjustEntry.optionMap.get("direction");
								if(!"l".equals(strDirection))strDirection = "r";
								boolean defaultLabel = !DrawingUtil.hasValue(adjustEntry);
								boolean manualMeasured = "manual".equals(adjustEntry.optionMap.get("model"));
								// Each checked entry is drawn at its offset from the box's
								// top-left; e.g. with the box at (50, 80), a point at (70, 120) is
								// drawn at (20, 40) in the bitmap.
								activity.drawValuePoint(canvas, defaultLabel, adjustEntry.key, valueData, coordinateX - adjustPoint[0].x, coordinateY - adjustPoint[0].y, strDirection, manualMeasured);
							}

							// ドラッグイメージを設定する
							pictureImageView.setImageBitmap(activity.getPictureBitmap(dataEntry, false, "PICTURE_BITMAP_OPTION_DRAGING"));
							pictureImageView.setDragBitmap(memoBitmap, e.getX(), e.getY());
						}else{
							RectF rect = (RectF) dataEntry.optionMap.get("$ValuePointRect<RectF>");
							if(debug>2)Log.v(TAG,"rect =" + rect);
							// Single-point drag: the bitmap is the size of the point's stored
							// rect, and the point is drawn at its origin.
							Bitmap memoBitmap = Bitmap.createBitmap((int) rect.width(), (int) rect.height(), Bitmap.Config.RGB_565);
							Canvas canvas = new Canvas(memoBitmap);

							// エントリーデータを画面に設定する
							List<KeyValueEntry> valueEntryList = DrawingUtil.getValuesEntryList(dataEntry, true);
							dataValueList.clear();
							dataValueList.addAll(valueEntryList);
							dataValueListView.invalidateViews();
							dataValueListAdapter.setDataEntry(dataEntry);
							dataValueListAdapter.notifyDataSetChanged();

							// 2. キャンバスに対してエントリー情報を描画する
							String valueData = DrawingUtil.getValueText(dataEntry);
							String strDirection = (String) dataEntry.optionMap.get("direction");
							if(!"l".equals(strDirection))strDirection = "r";
							boolean defaultLabel = !DrawingUtil.hasValue(dataEntry);
							boolean manualMeasured = "manual".equals(dataEntry.optionMap.get("model"));
							activity.drawValuePoint(canvas, defaultLabel, dataEntry.key, valueData, 0, 0, strDirection, manualMeasured);

							// 3. ドラッグイメージを追加する
							pictureImageView.setTag(dataEntry);
							pictureImageView.setImageBitmap(activity.getPictureBitmap(dataEntry, false));
							pictureImageView.setDragBitmap(memoBitmap, e.getX(), e.getY());
							
							// A point with a value shows "0","X","X" on the device display; an
							// empty one shows its key.
							if(DrawingUtil.hasValue(dataEntry)){
								activity.setDispChar("0", "X", "X");
							}else{
								activity.setDispChar("1", dataEntry.key, "0");
							}
						}
					}
			   	}
			});
	
			// On release, checks that the dropped bitmap fits inside the image, then moves the
			// point or the checked group; if it does not fit, the previous display is restored.
			this.pictureImageView.setOnDragBitmapStopListener(new TouchImageView.OnDragBitmapStopListener(){
				@Override
				public void onDragBitmapStop(MotionEvent event, float toX, float toY, Bitmap memoBitmap) {
					// 移動後の座標が画像にある場合は値の座標を変更する
					Log.v(TAG,"onDragBitmapStop : " + pictureMode);

					KeyValueEntry entry = getKeyValueEntry();
					// Outside adjust mode a drop with no selected entry is ignored; adjust mode
					// works from the checked entries instead.
					if(!"PICTURE_MODE_ADJUST".equals(pictureMode)){
						if(entry == null)return;
					}
					
					// Configuration from touch coordinate to picture coordinate
				   	Matrix moveToPicture = pictureImageView.getTouchMatrix();
				   	Matrix pictureToMove = new Matrix();
				   	moveToPicture.invert(pictureToMove);
				   	float[] touchPoint = new float[2];
				   	touchPoint[0] = toX;		// touched x
				   	touchPoint[1] = toY;		// touched y
				   	pictureToMove.mapPoints(touchPoint);		// Convert user touch coordinate to picture's coordinate.
	
				   	// The drop point is the bitmap's top-left in picture pixels; it must be inside
				   	// the image with the extra argument 20.
				   	if(pictureImageView.isInImage(touchPoint[0], touchPoint[1], 20) == false){
						Log.v(TAG,"onDragBitmapStop : out area");
				   		// 位置調整モードの場合は、背景を再描画して、チェック項目以外を描画する
				   		if("PICTURE_MODE_ADJUST".equals(pictureMode)){
				   			updateImageView(false);
				   		}else{
				   			// DragAndDropの中断を行う
				   			setKeyValueEntry(entry);
				   		}
				   		return;
				   	}
				   	// The opposite corner, top-left plus the bitmap size, must also be inside,
				   	// tested with -20.
				   	if(pictureImageView.isInImage(touchPoint[0] + memoBitmap.getWidth(), touchPoint[1] + memoBitmap.getHeight(), -20) == false){
				   		// 位置調整モードの場合は、背景を再描画して、チェック項目以外を描画する
				   		if("PICTURE_MODE_ADJUST".equals(pictureMode)){
				   			updateImageView(false);
				   		}else{
				   			// DragAndDropの中断を行う
				   			setKeyValueEntry(entry);
				   		}
				   		return;
				   	}
					
				   	if("PICTURE_MODE_ADJUST".equals(pictureMode)){
				   		List<KeyValueEntry> adjustList = getAdjustList();
				   		Log.v(TAG, "onDragBitmapStop : adjustList = " + adjustList);
						Point[] adjustPoint = getAdjustPoints(adjustList);

						Log.v(TAG, "onDragBitmapStop : adjustPoint = " + adjustPoint);
						// This works out to the box's left edge: e.g. 10 and 35 give 45/2 - 25/2 =
						// 22 - 12 = 10. Sum and difference always share parity, so the same holds
						// for any non-negative pair; bitmapTop likewise gives the top edge.
						int bitmapLeft = (adjustPoint[1].x + adjustPoint[0].x) / 2 - (adjustPoint[1].x - adjustPoint[0].x) / 2;
						int bitmapTop = (adjustPoint[1].y + adjustPoint[0].y) / 2 - (adjustPoint[1].y - adjustPoint[0].y) / 2;
				   		
				   		// 移動後の全ての項目が画像内に収まるか確認する
						for(int i = 0; i < adjustList.size(); i++){
							// Every entry is checked before any is moved, so one that would leave
							// the image cancels the whole drop and nothing changes.
							KeyValueEntry dataEntry = adjustList.get(i);
			
							// マージンはそのままにし、x, yに対して加算する
							Map<String, String> coordinateMap = (Map<String, String>) dataEntry.optionMap.get("coordinate");
							int coordinateX = FenvaDorUtil.s2i(coordinateMap.get("x"), -1);
							int coordinateY = FenvaDorUtil.s2i(coordinateMap.get("y"), -1);
							// New position = drop point plus the entry's offset from the box's
							// top-left; e.g. a drop at (300, 200), box at (50, 80) and entry at
							// (70, 120) gives (320, 240).
							if(pictureImageView.isInImage((int)(touchPoint[0] - (bitmapLeft - coordinateX)), (int)(touchPoint[1] - (bitmapTop - coordinateY)), 20) == false){
						   		// 位置調整モードの場合は、背景を再描画して、チェックされた項目以外を描画する
						   		Log.v(TAG, "onDragBitmapStop : out area");
						   		updateImageView(false);
						   		return;
							}

							// 位置から画像のサイズの分をプラスした位置も対象イメージの中にあることを確認する
							RectF rect = (RectF) dataEntry.optionMap.get("$ValuePointRect<RectF>");
							if(rect != null){
								if(pictureImageView.isInImage((int)(touchPoint[0] - (bitmapLeft - coordinateX) + rect.width()), (int)(touchPoint[1] - (bitmapTop - coordinateY) + rect.height()), -20) == false){
							   		// 位置調整モードの場合は、背景を再描画して、チェックされた項目以外を描画する
							   		Log.v(TAG, "onDragBitmapStop : out area");
							   		updateImageView(false);
							   		return;
								}
							}
						}
				   		
				   		// 移動した差分だけ、座標を変更する
				   		KeyValueEntry coordinateEntry = DrawingUtil.getCoordinateEntry(adjustList);	// 変更前の座標を退避
						// The snapshot taken above by DrawingUtil.getCoordinateEntry is pushed
						// only after the move is applied, so undo returns to the positions before
						// this drop.
						for(int i = 0; i < adjustList.size(); i++){
							KeyValueEntry dataEntry = adjustList.get(i);
			
							// マージンはそのままにし、x, yに対して加算する
							Map<String, String> coordinateMap = (Map<String, String>) dataEntry.optionMap.get("coordinate");
							int coordinateX = FenvaDorUtil.s2i(coordinateMap.get("x"), -1);
							int coordinateY = FenvaDorUtil.s2i(coordinateMap.get("y"), -1);

							// Each new position goes through setCoordinate, which adds the text
							// width for "l" entries.
							setCoordinate(dataEntry, (int)(touchPoint[0] - (bitmapLeft - coordinateX)), (int)(touchPoint[1] - (bitmapTop - coordinateY)));
						}
	
						// 画像の再描画を行う
						updateImageView(false);
						
						// 履歴に座標を退避する
						adjustHistoryList.add(coordinateEntry);
						
						// メニューに履歴がある旨を表示する
						Map<String, Object> resultMap = new HashMap<String, Object>();
						// The activity gets the live stack object, so later pushes and pops show
						// through the same reference.
						resultMap.put("HistoryList", adjustHistoryList);
						activity.setFragmentAction("set_adjust_history", resultMap);
				   	}else{
						// Single point: the drop point becomes its coordinate, then it is
						// re-selected and a "move" history snapshot saved.
						setCoordinate(entry, (int)touchPoint[0], (int)touchPoint[1]);
				   		setKeyValueEntry(entry);		// エントリーを保存する
				   		activity.saveHistory("move");
				   	}
				}
			});
        }
		
		// 1. エントリーデータ用のViewを作成する
		this.dataValueList = new ArrayList<KeyValueEntry>();
		// A fresh list replaces the field before the adapter is built on it, so the adapter and
		// dataValueList share one list from here on.
		this.dataValueListAdapter = new DrawingDataValueListAdapter(activity, R.layout.function_drawing_value_view, this.dataValueList, task);
		this.dataValueListView = (ListView) view.findViewById(R.id.DataValueListView);
		this.dataValueListView.setAdapter(this.dataValueListAdapter);
		
		// 2. 展開のボタンを配置する
		this.expandImageButton = (ImageButton) view.findViewById(R.id.ExpandImageButton);
		// The viewer has no expand button; the list is sized once with 1 and false.
		if("DRAWING_MODE_VIEWER".equals(activity.getMode())){
			this.expandImageButton.setVisibility(View.GONE);
			AppUtil.setListViewHeightBasedOnChildren(this.dataValueListView, 1, false);
		}else{
			this.expandImageButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Log.v(TAG,"viewStatus = " + viewStatus);
					// Toggles between status 1 and 2.
					if(viewStatus == 1){
						setViewStatus(2);
					}else{
						setViewStatus(1);
					}
				}
			});

			// Tapping a value row moves the value at that position to the front of the selected
			// entry's values; e.g. [a, b, c] with row 2 tapped becomes [c, a, b]. Row 0 is already
			// first and does nothing.
			this.dataValueListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// エントリーを取得する
					KeyValueEntry dataEntry = getKeyValueEntry();
					if(dataEntry == null)return;
					
					// listの一番先頭にコピーする
					List<Map<String, Object>> values = (List<Map<String, Object>>) dataEntry.optionMap.get("values");
					if(values == null || values.size() == 0)return;
					
					if(position == 0)return;
					values.add(0, values.remove(position));
					
					setKeyValueEntry(dataEntry);		// 値を設定する
					activity.saveHistory("swap");
					// saveHistory runs before the activity is told of the new order.
					activity.setValueOrderKey(dataEntry);		// 画面に対して変更を実施させる
				}
			});
		}

		// メモ用のViewを作成する
		this.fingerDrawView = (FingerDrawView) view.findViewById(R.id.FingerDrawView);
		this.memoFrameLayout = (FrameLayout) view.findViewById(R.id.MemoFrameLayout);
		
        if(!"DRAWING_MODE_VIEWER".equals(activity.getMode())){
			this.pictureImageView.setOnMatrixChangedListener(new TouchImageView.OnMatrixChangedListener(){
				@Override
				public void onMatrixChanged(Matrix matrix, float myZoom) {
					Log.v(TAG,"onMatrixChanged(" + matrix + ")");
					// Android matrix slots: 0 and 4 are the x and y scale, 2 and 5 the x and y
					// translation.
					float[] matrixValues = new float[9];
					matrix.getValues(matrixValues);				// 取得
		
					// FingerDrawViewに座標とScaleを伝達する
					float scale = matrixValues[0];
					matrixValues[0] = myZoom;
					matrixValues[4] = myZoom;
					pictureFrameLayout.setTag(matrixValues);			// pictureFrameLayoutのScale
					// With pivots at (0, 0), set below, translating and scaling the overlay by the
					// picture's matrix keeps its content on the same picture pixels.
					fingerDrawView.setTranslationX(matrixValues[2]);	// Xを移動する
					fingerDrawView.setTranslationY(matrixValues[5]);	// Yを移動する
					fingerDrawView.setScaleX(scale);					// Scaleを変更する
					fingerDrawView.setScaleY(scale);					// Scaleを変更する
					fingerDrawView.setStrokeScale(scale / BASE_SCALE);
					fingerDrawView.invalidate();
		
					// memoFrameLayoutのScaleとXYを移動する
					memoFrameLayout.setTag(Float.valueOf(scale));			// memoFrameLayoutのScale
					memoFrameLayout.setTranslationX(matrixValues[2]);	// Xを移動する
					memoFrameLayout.setTranslationY(matrixValues[5]);	// Yを移動する

					Log.v(TAG,"xy is " + memoFrameLayout.getX() + ", " + memoFrameLayout.getY() + " : " + scale + " : " + myZoom);
					memoFrameLayout.setScaleX(scale);					// Scaleを変更する
					memoFrameLayout.setScaleY(scale);					// Scaleを変更する
					memoFrameLayout.invalidate();
				}
			});

			// Free-hand drawing starts with dragging disabled; setDragEnabled changes it.
			this.fingerDrawView.setDragEnabled(false);
			this.fingerDrawView.setTaskCompleteListener(new TaskCompleteListener(){
				@Override
				public void taskCompleted(Map<String, ?> params) {
					String taskMode = (String) params.get("TASK_MODE");
					if(debug>2)Log.v(TAG,"taskMode=" + taskMode + "@" + getClass().getSimpleName());

					// Each finished stroke becomes one undo step, undone through
					// fingerDrawView.undo().
					if("TASK_MODE_DRAW_COMPLETED".equals(taskMode)){
						// メモの編集を完了が通知されたので、履歴に登録する
						KeyValueEntry historyEntry = new KeyValueEntry("HISTORY_TYPE_HAND_WRITING", taskMode);
						editMemoHistoryList.add(historyEntry);
						
						// メニューに履歴がある旨を表示する
						Map<String, Object> resultMap = new HashMap<String, Object>();
						resultMap.put("HistoryList", editMemoHistoryList);
						activity.setFragmentAction("set_memo_history", resultMap);
					}
				}
			});

			// Pivot at the top-left so setScaleX/Y and the matrix translation line up with the
			// picture's origin.
			fingerDrawView.setPivotX(0);
			fingerDrawView.setPivotY(0);
	
			// Scale starts at 1 until the first matrix change.
			memoFrameLayout.setTag(Float.valueOf(1.0f));			// memoFrameLayoutのScale
			memoFrameLayout.setPivotX(0);
			memoFrameLayout.setPivotY(0);
        }
		// 非表示の場合はGoneに変更する------------------------------------------------------------
        if(activity.hideDataValueListView()){
			dataValueListView.setVisibility(View.GONE);
        }

        // A target set before the view existed is shown once, zoomed out to the minimum, with its
        // animation replayed if setEntryAnimation had asked for it.
        if(targetEntry != null){
			// 対象エントリーが設定されている場合は、そのエントリーを表示する
			setKeyValueEntry(targetEntry);
			
			pictureImageView.setZoom(pictureImageView.getMinZoom());
			
			if(isTargetAnimationFlag)setEntryAnimation();
			isTargetAnimationFlag = false;
			
			targetEntry = null;
		}else{
			// Otherwise the list shows a single blank header row.
			setNoValueEntry();
		}

		// ビューのステータスを更新する
		setViewStatus(this.viewStatus);
    	
    	return view;
    }
    

    /**
     * 座標に対してKeyValueEntryの値を設定する
     * @param entry
     * @param x
     * @param y
     */
    private void setCoordinate(KeyValueEntry entry, int x, int y){
		// For a left-facing point the stored x is moved right by the value text width plus two
		// text margins; e.g. x 100, text width 40 and margin 4 store 148. Any other direction
		// stores x as given.
		String direction = (String) entry.optionMap.get("direction");
		if(!"l".equals(direction))direction = "r";
		Map<String, String> coordinateMap = new HashMap<String, String>();
		if("l".equals(direction)){
			String valueData = DrawingUtil.getValueText(entry);
			coordinateMap.put("x", String.valueOf((int)(x + (activity.valuePaint[0].measureText(valueData) + activity.textMarginWidth * 2))));
			coordinateMap.put("y", String.valueOf(y));
		}else{
			coordinateMap.put("x", String.valueOf(x));
			coordinateMap.put("y", String.valueOf(y));
		}
		coordinateMap.put("z", "0");		// zは0固定

		// A new map replaces the old one rather than editing it, so any other holder of the old
		// map keeps the old values.
		entry.optionMap.put("coordinate", coordinateMap);
		Log.v(TAG, "setCoordinate(" + coordinateMap + ") : " + entry + " : " + entry.optionMap.get("$ValuePointRect<RectF>"));
	}



    /**
     * 全てを選択/選択解除するボタンを実行した場合の処理
     * @param isAllMode
     */
    public void onClickAllCheckButton(boolean isAllMode){
		// Acts only in adjust mode; isAllMode true clears every check and false checks every
		// entry.
		if(!"PICTURE_MODE_ADJUST".equals(pictureMode))return;
		
		if(isAllMode){
			setSelected(null);
		}else{
			setSelected("DRAW_VALUE_TYPE_CHECKED");
		}
    	
    }

	/**
     * 描画されたメモの編集のUndoを実行する
     */
    public void onClickEditMemoUndoButton(){
		// Pops the newest memo step; each kind is undone in its own way.
		if(editMemoHistoryList.size() == 0)return;
    	
    	KeyValueEntry historyEntry = editMemoHistoryList.remove(editMemoHistoryList.size() - 1);
    	// A stroke is undone through the draw view, a created memo is removed, and a dragged memo
    	// gets back the layout params saved when its drag began.
    	if(historyEntry.key.equals("HISTORY_TYPE_HAND_WRITING")){
    		fingerDrawView.undo();
    	}else if(historyEntry.key.equals("HISTORY_TYPE_VIEW_CREATED")){
    		View focusView = (View) historyEntry.optionMap.get("$VIEW");
    		memoFrameLayout.removeView(focusView);
    	}else if(historyEntry.key.equals("HISTORY_TYPE_VIEW_DRAGED")){
    		View focusView = (View) historyEntry.optionMap.get("$VIEW");
    		FrameLayout.LayoutParams afterParams = (FrameLayout.LayoutParams) historyEntry.optionMap.get("$FrameLayout.LayoutParams");
    		focusView.setLayoutParams(afterParams);
    		focusView.invalidate();
    		memoFrameLayout.invalidate();
    	}
    	
    	if(editMemoHistoryList.size() == 0){
			// メニューに履歴がない旨を表示する
			activity.setFragmentAction("no_memo_history", null);
    	}
    }
    
	/**
     * 位置調整のUndoを実行する
     */
    public void onClickAdjustUndoButton(){
		// Pops the newest coordinate snapshot; only a HISTORY_TYPE_ADJUST snapshot changes
		// anything.
		if(adjustHistoryList.size() == 0)return;
    	
    	KeyValueEntry saveHistoryEntry = adjustHistoryList.remove(adjustHistoryList.size() - 1);
    	if(saveHistoryEntry.key.equals("HISTORY_TYPE_ADJUST")){
    		// 対象エントリーを復元する
    		List<KeyValueEntry> dataList = activity.getDataList();
    		// The snapshot lists entries whose optionMap holds the saved coordinate fields; each
    		// is found in the live list with indexOf, and its optionMap becomes that entry's
    		// coordinate map again.
    		List<KeyValueEntry> adjustList = (List<KeyValueEntry>) saveHistoryEntry.optionMap.get("HISTORY_TYPE_ADJUST");
    		
    		// 選択されていない項目を除外したリストのインデックスが異なるため、originalEntryをdataListから取得する
    		for(int i = 0; i < adjustList.size(); i++){
    			KeyValueEntry editEntry = adjustList.get(i);
    			
    			// 1. 編集したエントリーのインデックスを見つける
        		int existIndex = dataList.indexOf(editEntry);
        		// An entry no longer in the list, e.g. deleted since, is skipped.
        		if(existIndex == -1)continue;
    			
        		// 格納していたoptionMapを指定する
    			dataList.get(existIndex).optionMap.put("coordinate", editEntry.optionMap);
    		}

    		// 画像の再描画を行う
   			updateImageView(false);
    	}
    	
    	if(adjustHistoryList.size() == 0){
			// メニューに履歴がない旨を表示する
			activity.setFragmentAction("no_adjust_history", null);
    	}
    }

    /**
     * Pans to centre the entry's rect at the current zoom; the focus is the rect centre as a
     * fraction of the drawable size, e.g. x 100 and width 40 in a 1000 px wide picture give 0.12.
     * Entries with no stored rect are left alone.
     */
    protected void moveToEntry(KeyValueEntry dataEntry){
		if(dataEntry == null)return;
		
		RectF rect = (RectF) dataEntry.optionMap.get("$ValuePointRect<RectF>");
		if(rect == null)return;
		
		float intrinsicWidth = pictureImageView.getDrawable().getIntrinsicWidth();
		float intrinsicHeight = pictureImageView.getDrawable().getIntrinsicHeight();
		float focusX = (rect.left + rect.width() / 2) / intrinsicWidth;
		float focusY = (rect.top + rect.height() / 2) / intrinsicHeight;
		pictureImageView.setZoom(pictureImageView.getCurrentZoom(), focusX, focusY, pictureImageView.getScaleType());
    }

    /**
     * Stores the status and resizes the value list: 1 passes 1 and true with the up arrow; any
     * other value passes 2 and false with the down arrow. expandImageButton must already be bound.
     */
    protected void setViewStatus(int viewStatus){
		this.viewStatus = viewStatus;
		
		Log.v(TAG,"viewStatus = " + viewStatus);
		if(viewStatus == 1){
			AppUtil.setListViewHeightBasedOnChildren(this.dataValueListView, 1, true);
			this.expandImageButton.setImageResource(R.drawable.abc_ic_ab_up_holo_light);
		}else{
			AppUtil.setListViewHeightBasedOnChildren(this.dataValueListView, 2, false);
			this.expandImageButton.setImageResource(R.drawable.abc_ic_ab_down_holo_light);
		}
	}

    /**
     * チェックされたエントリーの一覧を取得する
     * @return
     */
	private List<KeyValueEntry> getAdjustList() {
		// Returns a new list of the checked entries in data-list order; the entries are the live
		// ones, so changing them changes the document.
		List<KeyValueEntry> dataList = activity.getDataList();
		List<KeyValueEntry> adjustList = new ArrayList<KeyValueEntry>();
		for (int i = 0; i < dataList.size(); i++) {
			KeyValueEntry dataEntry = dataList.get(i);

			// チェックされた項目のみのリストとなる
			if (!"DRAW_VALUE_TYPE_CHECKED".equals(dataEntry.optionMap.get("draw_value_type")))continue;
			adjustList.add(dataEntry);
		}
		return adjustList;
	}

	/**
	 * アライン時に使用するポイントの作成を行う
	 * @param adjustList
	 * @return
	 */
	private Point[] getAdjustPoints(List<KeyValueEntry> adjustList) {
		// Returns {top-left, bottom-right} of the checked group's box: the smallest x and y, and
		// the largest coordinate plus rect size. -1 marks a corner not yet set, so an empty list
		// returns both as (-1, -1).
		Point[] resultPoints = new Point[2];
		resultPoints[0] = new Point(-1, -1);

		// 画像の外形サイズを算出する
		resultPoints[1] = new Point(-1, -1);
		for (int i = 0; i < adjustList.size(); i++) {
			KeyValueEntry dataEntry = adjustList.get(i);

			//　ValuePointRectを取得し、サイズを算出する
			RectF rectF = (RectF) dataEntry.optionMap.get("$ValuePointRect<RectF>");
			Map<String, String> coordinateMap = (Map<String, String>) dataEntry.optionMap.get("coordinate");
			
			int coordinateX = FenvaDorUtil.s2i(coordinateMap.get("x"), -1);
			int coordinateY = FenvaDorUtil.s2i(coordinateMap.get("y"), -1);
			// An entry's far corner is its coordinate plus its rect size; e.g. (70, 120) with a
			// 60×20 rect gives (130, 140). Each entry here needs both a coordinate map and a
			// stored rect.
			int rectDX = (int)rectF.width() + coordinateX;
			int rectDY = (int)rectF.height() + coordinateY;

			// 左上座標の設定
    		if(resultPoints[0].x == -1)resultPoints[0].x = coordinateX;
    		else if(coordinateX < resultPoints[0].x)resultPoints[0].x = coordinateX;
    		if(resultPoints[0].y == -1)resultPoints[0].y = coordinateY;
    		else if(coordinateY < resultPoints[0].y)resultPoints[0].y = coordinateY;
			
    		// 右下座標の設定
    		if(resultPoints[1].x == -1)resultPoints[1].x = rectDX;
    		else if(rectDX > resultPoints[1].x)resultPoints[1].x = rectDX;
    		if(resultPoints[1].y == -1)resultPoints[1].y = rectDY;
    		else if(rectDY > resultPoints[1].y)resultPoints[1].y = rectDY;
		}
		return resultPoints;
	}
    
	/**
     * 位置調整メニューのボタンを実行した場合の処理
     * @param adjustType
     */
    public void onClickAdjustButton(String adjustType){
		// leftTopPoint holds the target: its y for UP and DOWN, its x for LEFT, and for VERTICAL
		// and HORIZON the first and last sorted values in x and y. -1 means not yet set.
		Point leftTopPoint = new Point(-1, -1);
		
		// 端点を見つける
		List<KeyValueEntry> adjustList = getAdjustList();
		// Snapshot taken before any change; it is pushed to the undo stack only if the alignment
		// is applied.
		KeyValueEntry saveHistoryEntry = DrawingUtil.getCoordinateEntry(adjustList);

		// UP aligns to the smallest y, DOWN to the largest y, LEFT to the smallest x; entries with
		// no coordinate, or with both values unparsable, are not counted.
		for(int i = 0; i < adjustList.size(); i++){
			KeyValueEntry dataEntry = adjustList.get(i);
			Map<String, String> coordinateMap = (Map<String, String>) dataEntry.optionMap.get("coordinate");
			if(coordinateMap == null)continue;
			int coordinateX = FenvaDorUtil.s2i(coordinateMap.get("x"), -1);
			int coordinateY = FenvaDorUtil.s2i(coordinateMap.get("y"), -1);
			if(coordinateX == -1 && coordinateY == -1)continue;
			
			if("ADJUST_TYPE_TO_UP".equals(adjustType)){
				// 一番上の位置
				if(leftTopPoint.y == -1)leftTopPoint.y = coordinateY;
				else if(coordinateY < leftTopPoint.y)leftTopPoint.y = coordinateY;
			}else if("ADJUST_TYPE_TO_DOWN".equals(adjustType)){
				// 一番下の位置
				if(leftTopPoint.y == -1)leftTopPoint.y = coordinateY;
				else if(coordinateY > leftTopPoint.y)leftTopPoint.y = coordinateY;
			}else if("ADJUST_TYPE_TO_LEFT".equals(adjustType)){
				// 一番左の位置
				if(leftTopPoint.x == -1)leftTopPoint.x = coordinateX;
				else if(coordinateX < leftTopPoint.x)leftTopPoint.x = coordinateX;
			}
		}

		// 調整の種類ごとに必要なエントリー数を確認する
		int size = adjustList.size();
		// Size counts every checked entry: UP, DOWN and LEFT need at least 2, and the spacing
		// types at least 3 because both end entries stay fixed. Any other type returns with
		// nothing changed and no history.
		if("ADJUST_TYPE_TO_UP".equals(adjustType)){
			if(size <= 1) return;
		}else if("ADJUST_TYPE_TO_DOWN".equals(adjustType)){
			if(size <= 1) return;
		}else if("ADJUST_TYPE_TO_LEFT".equals(adjustType)){
			if(size <= 1) return;
		}else if("ADJUST_TYPE_TO_VERTICAL".equals(adjustType)){
			if(size <= 2) return;
			
			// y座標をsortする
			sortAdjustList(adjustList, adjustType);
			
			// 先頭と最後の座標を取得する
			KeyValueEntry firstEntry = adjustList.get(0);
			KeyValueEntry lastEntry = adjustList.get(adjustList.size() - 1);
			Map<String, String> firstCoordinate = (Map) firstEntry.optionMap.get("coordinate");
			Map<String, String> lastCoordinate = (Map) lastEntry.optionMap.get("coordinate");
			
			// After the descending sort the first entry has the largest y; e.g. y values 10, 40,
			// 100 sort to 100, 40, 10, so x holds 100 and y holds 10.
			int firstY = FenvaDorUtil.s2i(firstCoordinate.get("y"), -1);
			int lastY = FenvaDorUtil.s2i(lastCoordinate.get("y"), -1);

			leftTopPoint.x = firstY;		// 0番目からの差分を加算していく
			leftTopPoint.y = lastY;		// 配列の最後
		}else if("ADJUST_TYPE_TO_HORIZON".equals(adjustType)){
			if(size <= 2) return;
			
			// x座標をsortする
			sortAdjustList(adjustList, adjustType);
			
			// 先頭と最後の座標を取得する
			KeyValueEntry firstEntry = adjustList.get(0);
			KeyValueEntry lastEntry = adjustList.get(adjustList.size() - 1);
			Map<String, String> firstCoordinate = (Map) firstEntry.optionMap.get("coordinate");
			Map<String, String> lastCoordinate = (Map) lastEntry.optionMap.get("coordinate");
			
			// Same for x: the first entry has the largest x and the last the smallest.
			int firstX = FenvaDorUtil.s2i(firstCoordinate.get("x"), -1);
			int lastX = FenvaDorUtil.s2i(lastCoordinate.get("x"), -1);
			leftTopPoint.x = firstX;
			leftTopPoint.y = lastX;
		}else{
			return;
		}
		
		// 対象をすべて揃える処理を実行する
		for(int i = 0; i < size; i++){
			// The loop uses the sorted order, so i is the rank used for spacing.
			KeyValueEntry dataEntry = adjustList.get(i);
			Map<String, String> coordinateMap = (Map<String, String>) dataEntry.optionMap.get("coordinate");
			if(coordinateMap == null)continue;

			if("ADJUST_TYPE_TO_UP".equals(adjustType)){
				coordinateMap.put("y", String.valueOf(leftTopPoint.y));
			}else if("ADJUST_TYPE_TO_DOWN".equals(adjustType)){
				coordinateMap.put("y", String.valueOf(leftTopPoint.y));
			}else if("ADJUST_TYPE_TO_LEFT".equals(adjustType)){
				coordinateMap.put("x", String.valueOf(leftTopPoint.x));
			}else if("ADJUST_TYPE_TO_VERTICAL".equals(adjustType)){
				// The two end entries keep their positions.
				if(i == 0)continue;
				if(i == size - 1)continue;
				
				// Even spacing from the first value to the last: with 100 and 10 over 3 entries
				// the gap is (10 - 100) / 2 = -45, so the middle entry gets 55. Integer division
				// drops the remainder, e.g. a span of -91 over 2 gives -45.
				int gap = (leftTopPoint.y - leftTopPoint.x) / (size - 1);
				coordinateMap.put("y", String.valueOf(leftTopPoint.x + gap * i));
			}else if("ADJUST_TYPE_TO_HORIZON".equals(adjustType)){
				if(i == 0)continue;
				if(i == size - 1)continue;

				int gap = (leftTopPoint.y - leftTopPoint.x) / (size - 1);
				coordinateMap.put("x", String.valueOf(leftTopPoint.x + gap * i));
			}else{
				continue;
			}
			
			// 元々のデータを更新する
			dataEntry.optionMap.put("coordinate", coordinateMap);
		}
		
		// 画像の再描画を行う
		updateImageView(false);
		
		// 履歴に座標を退避する
		adjustHistoryList.add(saveHistoryEntry);
		
		// メニューに履歴がある旨を表示する
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("HistoryList", adjustHistoryList);
		activity.setFragmentAction("set_adjust_history", resultMap);
    }
    
    /**
     * Sorts in place by y for VERTICAL or by x for HORIZON, largest first, since the comparator
     * returns value2 - value1; other types leave the list as is. Values that fail to parse count
     * as -1.
     */
    private void sortAdjustList(List<KeyValueEntry> adjustList, String adjustType) {
		// 要素をsortする
    	final String key;
    	if("ADJUST_TYPE_TO_VERTICAL".equals(adjustType)){
        	key = "y";
    	}else if("ADJUST_TYPE_TO_HORIZON".equals(adjustType)){
        	key = "x";
    	}else{
    		return;
    	}

		Collections.sort(adjustList, new Comparator<KeyValueEntry>(){
			@Override
			public int compare(KeyValueEntry entry1, KeyValueEntry entry2) {
				Map<String,String> coordinateMap1 = (Map<String, String>) entry1.optionMap.get("coordinate");
				Map<String,String> coordinateMap2 = (Map<String, String>) entry2.optionMap.get("coordinate");
				int value1 = FenvaDorUtil.s2i(coordinateMap1.get(key), -1);
				int value2 = FenvaDorUtil.s2i(coordinateMap2.get(key), -1);
				return value2 - value1;
			}
		});
	}

	/**
	 * Drops every memo undo step without touching what is drawn.
	 */
	public void clearEditMemoHistoryList(){
    	editMemoHistoryList.clear();
    }
    
	/**
     * メモの編集モードの変更
     * @param editMemo
     */
    public void setEditMemoMode(boolean editMemo){
    	View view = getView();
    	// Needs the view; without one the call does nothing.
    	if(view == null){
    		return;
    	}
    	
    	// Entering memo mode: starts an empty undo stack, removes old memo views and resets the
    	// free-hand layer.
    	if(editMemo){
			this.editMemoHistoryList.clear();
			pictureMode = "PICTURE_MODE_EDIT_MEMO";
			
			// 表示をクリアする
			memoFrameLayout.removeAllViews();
        	memoFrameLayout.setVisibility(View.VISIBLE);
            fingerDrawView.setVisibility(View.VISIBLE);
        	fingerDrawView.resetView();
			
			Point imageSizePoint = pictureImageView.getDrawableSize();

			// Precondition: onMatrixChanged must already have stored its float[9] in this tag;
			// slot 0 holds the zoom there.
			float[] matrixValue = (float[]) pictureFrameLayout.getTag();
			float myZoom = matrixValue[0];
			Log.v(TAG,"imageSize=" + imageSizePoint + " : " + memoFrameLayout.getWidth() + ", " + memoFrameLayout.getHeight() + " : " + myZoom);
			
			// Both overlays are sized to the drawable's pixel size, so child positions match
			// picture pixels under the shared matrix transform.
			memoFrameLayout.getLayoutParams().width = imageSizePoint.x;
			memoFrameLayout.getLayoutParams().height = imageSizePoint.y;
			memoFrameLayout.requestLayout();
			Log.v(TAG,"imageSize=" + imageSizePoint + " : " + memoFrameLayout.getWidth() + ", " + memoFrameLayout.getHeight());
			fingerDrawView.getLayoutParams().width = imageSizePoint.x;
			fingerDrawView.getLayoutParams().height = imageSizePoint.y;
			fingerDrawView.requestLayout();
			
        	view.findViewById(R.id.ExpandImageButton).setVisibility(View.GONE);
        	view.findViewById(R.id.DataValueListView).setVisibility(View.GONE);
    	}else{
    		// 書き込んだ履歴がある場合は、画像に描写する
    		if(editMemoHistoryList.size() > 0){
    			// Leaving memo mode with any undo steps draws the picture, then each memo view,
    			// then the strokes onto a new bitmap of the picture's size, which replaces and
    			// saves the picture. With no steps the memos are discarded.
    			Bitmap pictureBitmap = activity.getPictureBitmap();
    			Bitmap memoBitmap = Bitmap.createBitmap(pictureBitmap.getWidth(), pictureBitmap.getHeight(), Bitmap.Config.RGB_565);
        		Canvas canvas = new Canvas(memoBitmap);
        		
        		// 背景Bitmapを設定する
        		canvas.drawBitmap(pictureBitmap, 0, 0, new Paint());
        		
        		// DrawingCacheからBitmapを取得して、キャンバスに対して描画する
        		for(int i = 0; i < memoFrameLayout.getChildCount(); i++){
        			View memoView = memoFrameLayout.getChildAt(i);
        			memoView.setDrawingCacheEnabled(true);
        			Bitmap memoBordered = memoView.getDrawingCache();
        			
    				// 枠も描くように変更しています
    				float saveX = memoView.getX();
    				float saveY = memoView.getY();
    				// addMemo scales memo views equally on both axes, so scaleX is used for width
    				// and height alike.
    				float scaleX = memoView.getScaleX();
        			
        			// Destination rect in picture pixels: position plus cached size times scale,
        			// minus one; e.g. a 100×40 cache at (30, 50) with scale 0.5 fills (30,
        			// 50)-(79, 69).
        			RectF to = new RectF(saveX, saveY, saveX + memoBordered.getWidth() * scaleX - 1, saveY + memoBordered.getHeight() * scaleX - 1);
        			
        			canvas.drawBitmap(memoBordered, null, to, new Paint());
        		}
        		
        		// フリーハンドで描いた内容を追加する
        		fingerDrawView.drawCanvas(canvas, null);

        		// ImageViewに対して設定する
        		activity.setPictureBitmap(memoBitmap, null, false);
        		// Redraws from the new picture with no entry highlighted.
        		updateImageView(false);
        			
        		// 保存ボタンからこの処理に飛ぶので、この中で保存を行う
        		activity.savePictureBitmap();
    		}
    		
    		// 履歴をクリアする
			this.editMemoHistoryList.clear();
			pictureMode = null;
			
			// The mode returns to normal and the overlays are hidden whether or not anything was
			// saved.
			memoFrameLayout.removeAllViews();
        	memoFrameLayout.setVisibility(View.GONE);
            fingerDrawView.setVisibility(View.GONE);
            
        	view.findViewById(R.id.ExpandImageButton).setVisibility(View.VISIBLE);
        	view.findViewById(R.id.DataValueListView).setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * チェックを切り替える
     * @param draw_value_type
     */
    public void setSelected(String draw_value_type){
		// Writes the same draw_value_type to every entry, null clearing it, then drops the
		// selection and redraws.
		List<KeyValueEntry> dataList = activity.getDataList();
		for(int i = 0; i < dataList.size(); i++){
			KeyValueEntry dataEntry = dataList.get(i);
			dataEntry.optionMap.put("draw_value_type", draw_value_type);
		}
    	
    	pictureImageView.setTag(null);
    	targetEntry = null;
		updateImageView(false);
    }
    
	/**
     * 位置調整の有効化と無効化を切り替えるボタンを実行した場合の処理
     * @param isChecked
     */
    public void setAdjustMode(boolean isChecked){
		// Set before the view check, so even without a view the fragment leaves adjust mode; an
		// empty string matches no mode.
		pictureMode = "";
    	View view = getView();
    	if(view == null){
    		return;
    	}
    	
    	// Turning on: empty undo stack, list and expand button hidden, every entry checked.
    	if(isChecked){
			this.adjustHistoryList.clear();
			pictureMode = "PICTURE_MODE_ADJUST";
			
			view.findViewById(R.id.ExpandImageButton).setVisibility(View.GONE);
			view.findViewById(R.id.DataValueListView).setVisibility(View.GONE);
			
    		setSelected("DRAW_VALUE_TYPE_CHECKED");
    	}else{
    		// Turning off saves one "adjust" document history snapshot only if a move or alignment
    		// happened, then unchecks everything.
    		if(adjustHistoryList.size() > 0){
    			activity.saveHistory("adjust");
    		}
			adjustHistoryList.clear();
			pictureMode = null;
			
			view.findViewById(R.id.ExpandImageButton).setVisibility(View.VISIBLE);
			view.findViewById(R.id.DataValueListView).setVisibility(View.VISIBLE);
    		setSelected(null);
    	}
    }

    /**
     * メモ編集を行う
     * @param inflater
     * @param templateText
     * @param orgColor
     */
    public void addMemo(LayoutInflater inflater, String templateText, int orgColor){
		// Text memo: a bordered text view with the given text and color, dragged by the shared
		// dragListener.
		View memoView = inflater.inflate(R.layout.memo_edit_view,null);

		TextView memoTextView = (TextView) memoView.findViewById(R.id.MemoTextView);
		AppUtil.setBorder(memoTextView, 0x80FFFFFF, FenvaDorImageUtil.dip2pixel(activity, 2f), orgColor);
		memoTextView.setText(templateText);
		memoTextView.setTextColor(orgColor);

		// デバイスにタッチイベントを設定
        memoView.setPivotX(0);
        memoView.setPivotY(0);
        memoView.setOnTouchListener(dragListener);
      
        memoView.setDrawingCacheEnabled(true);
		// FrameLayout turns these plain params into FrameLayout.LayoutParams when adding, which
		// dragListener relies on when it casts them.
		this.memoFrameLayout.addView(memoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		float[] matrixValues = (float[]) pictureFrameLayout.getTag();
		PointF baseTrans = pictureImageView.getBaseTrans();

		Log.v(TAG,"addMemo : " + memoFrameLayout + " : " + memoView + " : " + -matrixValues[2] / matrixValues[0] + ", " + -matrixValues[5] / matrixValues[0] + " : " + (1 / pictureImageView.getCurrentZoom()) + " : " + matrixValues[2] + ", " + matrixValues[5] + " : " + matrixValues[0] + " : " + memoFrameLayout.getTranslationX() + ", " + memoFrameLayout.getTranslationY() + " : " + baseTrans.x + ", " + baseTrans.y + " : " + (baseTrans.x - memoFrameLayout.getTranslationX()) + ", " + (baseTrans.y - memoFrameLayout.getTranslationY()));

		// PictureImageViewのMatrixを基準にして初期位置を設定する
		float posX = -pictureImageMatrixValues[2] / pictureImageMatrixValues[0];		// 初期値
		float posY = -pictureImageMatrixValues[5] / pictureImageMatrixValues[4];		// 初期値

		if(posX < 0)posX = 0;
		if(posY < 0)posY = 0;
		
		memoView.setX(posX);
		memoView.setY(posY);

		// Memo scale is 1.6 divided by the zoom, with zooms above 2 first divided by 1.25; e.g.
		// zoom 1 gives 1.6 and zoom 4 gives 1.6 / 3.2 = 0.5.
		float currentZoom = pictureImageView.getCurrentZoom();
		if(currentZoom > 2){
			currentZoom = currentZoom / 1.25f;
		}
		float memoZoom = 1.6f / currentZoom;
		memoView.setScaleX(memoZoom);
		memoView.setScaleY(memoZoom);
		
		// pictureView用のmatrixを更新する
		pictureImageView.setImageMatrix(pictureImageMatrixValues);
		
        
		// 履歴に登録する
		KeyValueEntry historyEntry = new KeyValueEntry("HISTORY_TYPE_VIEW_CREATED", templateText);
		// Keeps the view so undo can remove it.
		historyEntry.optionMap.put("$VIEW", memoView);
		editMemoHistoryList.add(historyEntry);
		
		// メニューに履歴がある旨を表示する
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("HistoryList", editMemoHistoryList);
		activity.setFragmentAction("set_memo_history", resultMap);
    }

    public void prepareEditMemo(){
		// Must run before addMemo, which places memos from this snapshot.
		pictureImageView.getMatrix(pictureImageMatrixValues);		// imageViewのMatrixを取得する
    }
    
    public void setDragEnabled(boolean dragEnable){
    	// Looks the draw view up through getView, so this must only be called while the view
    	// exists.
    	View view = getView();
    	FingerDrawView drawView = (FingerDrawView) view.findViewById(R.id.FingerDrawView);
    	drawView.setDragEnabled(dragEnable);
    }
    
    public boolean getDragEnabled(){
    	return fingerDrawView.getDragEnabled();
    }
    
    /**
     * Sets the free-hand color on the draw view found through getView, so it must only be called
     * while the view exists.
     */
    public void setFingerDrawColor(int color){
    	View view = getView();
    	FingerDrawView drawView = (FingerDrawView) view.findViewById(R.id.FingerDrawView);
    	drawView.setColor(color);
    }
    
    /**
     * Selects the entry: fills the value list, tags the picture with it, redraws it highlighted
     * and sets the edit button. Template mode always enables input; other modes outside the device
     * editor enable it only without a data_id; the device editor labels it measure for an empty
     * entry, remeasure otherwise. Empty entries also show their key on the device display.
     */
    public void setKeyValueEntry(final KeyValueEntry entry){
    	// The entry must not be null; its fields are read right away.
    	Log.v(TAG,"setKeyValueEntry(" + entry + ")");
    	Log.v(TAG,"setKeyValueEntry.optionMap(" + entry.optionMap + ")");
    	Log.v(TAG,"setKeyValueEntry.optionText(" + entry.optionText + ")");
    	this.targetEntry = entry;
		
		// エントリーデータを画面に設定する
		List<KeyValueEntry> valueEntryList = DrawingUtil.getValuesEntryList(targetEntry, true);
    	dataValueList.clear();
    	dataValueList.addAll(valueEntryList);
    	dataValueListView.invalidateViews();
    	dataValueListAdapter.setDataEntry(targetEntry);
    	dataValueListAdapter.notifyDataSetChanged();
    	
    	// noValue is captured now, so the delayed display update uses the state at selection time.
    	final boolean noValue = !DrawingUtil.hasValue(this.targetEntry);
    	pictureImageView.setTag(this.targetEntry);

    	pictureImageView.setImageBitmap(activity.getPictureBitmap(this.targetEntry, true));
		
		boolean editable = FenvaDorUtil.isNullOrNone((String)this.targetEntry.optionMap.get("data_id"));		// dataIdが無ければ編集可
		String mode = activity.getMode();
   		if("DRAWING_MODE_TEMPLATE".equals(mode)){
   			activity.setEditButtonEnabled(true, true, R.string.common_input, true);
   		}else if(!"DRAWING_MODE_EDITOR_BY_DEVICE".equals(mode)){
   			activity.setEditButtonEnabled(editable, true, R.string.common_input, true);
   		}else{
   			if(noValue){
   				activity.setEditButtonEnabled(editable, false, R.string.function_drawing_button_measure, true);
   			}else{
   				activity.setEditButtonEnabled(editable, true, R.string.function_drawing_button_remeasure, true);
   			}
		}
   		
		// The beep flag is one-shot; the display change waits 1000 ms on the calling thread's
		// looper, which the no-argument Handler binds to.
		if(beepEnabled){
			// ビープ音を流し、1秒後に端末の表示を変更する
			beepEnabled = false;
			activity.sendBeep();
			
			Handler handler = new Handler();
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					if(noValue){
						activity.setDispChar("1", entry.key, "0");
					}
				}},1000);
		}else{
			if(noValue){
				activity.setDispChar("1", entry.key, "0");
			}
		}
    }
    
    /**
     * Plays the entry's label as an animation centred on it; e.g. coordinate (70, 120) with a
     * 60×20 rect centres at (100, 130). The flag is set before the checks so a rebuilt view
     * replays it; the entry must already have a stored rect.
     */
    public void setEntryAnimation(){
    	final KeyValueEntry entry = getKeyValueEntry();
		if(entry == null)return;
		
		isTargetAnimationFlag = true;
		
		RectF rect = (RectF) entry.optionMap.get("$ValuePointRect<RectF>");
		if(debug>2)Log.v(TAG,"rect = " + rect);
		
	   	Map<String, String> coordinateMap = (Map<String, String>) entry.optionMap.get("coordinate");
	   	if(coordinateMap == null)return;
	   	
	   	int coordinateX = FenvaDorUtil.s2i(coordinateMap.get("x"), -1);
	   	int coordinateY = FenvaDorUtil.s2i(coordinateMap.get("y"), -1);
	   	if(coordinateX == -1 && coordinateY == -1)return;

	   	Bitmap memoBitmap = Bitmap.createBitmap((int) rect.width(), (int) rect.height(), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(memoBitmap);

		String valueData = DrawingUtil.getValueText(entry);
		String strDirection = (String) entry.optionMap.get("direction");
		if(!"l".equals(strDirection))strDirection = "r";
		boolean defaultLabel = !DrawingUtil.hasValue(entry);
		boolean manualMeasured = "manual".equals(entry.optionMap.get("model"));
		activity.drawValuePoint(canvas, defaultLabel, entry.key, valueData, 0, 0, strDirection, manualMeasured);

		// Bitmapを作って、中央部にアニメーションをする
		coordinateX = coordinateX + (int)(rect.width() / 2);
		coordinateY = coordinateY + (int)(rect.height() / 2);
		pictureImageView.setAnimationBitmap(memoBitmap, coordinateX, coordinateY);
    }
    
    /**
     * The selection lives in the image view's tag; null means none.
     */
    public KeyValueEntry getKeyValueEntry(){
		Object dataTag = pictureImageView.getTag();
		if(dataTag == null)return null;
    	KeyValueEntry entry = (KeyValueEntry) dataTag;
    	if(debug>2)Log.v(TAG,"entry.optionMap = " + entry.optionMap + ")");
    	if(debug>2)Log.v(TAG,"entry.optionText = " + entry.optionText + ")");
    	return entry;
    }

	/**
	 * Turns the 1-based key into a list index, e.g. "3" gives 2; an unparsable key, read as 0, or
	 * one past the end gives -1.
	 */
	private int getValueIndex(KeyValueEntry dataEntry) {
		List<KeyValueEntry> valueDataList = activity.getDataList();
    	int index = FenvaDorUtil.s2i(dataEntry.key, 0) - 1;		// 1 origin
    	if(index == -1 || index >= valueDataList.size())return -1;
    	return index;
	}
    
    private void showDataDeleteConfirmDialog(){
		// On confirm, the selected entry is removed at its key's index, the list refreshed, the
		// selection cleared and a "delete" snapshot saved; cancel does nothing.
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.common_confirm)
		.setMessage(R.string.function_drawing_data_delete_confirm_dialog_message)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
        		activity.setEditButtonEnabled(false, false, DrawingUtil.getMeasureTextResourceId(activity.getMode()), true);

				KeyValueEntry dataEntry = getKeyValueEntry();
				if(dataEntry != null){
					int index = getValueIndex(dataEntry);
					Log.v(TAG,"showDataDeleteConfirmDialog delete(" + index + ")");
					if(index != -1){
						// 削除
						activity.getDataList().remove(index);
						activity.refreshDataList();
						clearValue();
						activity.saveHistory("delete");
					}
				}
			}
		})
		.setNegativeButton(android.R.string.no, null)
		.show();
    	
    }

	/**
	 * Shows one blank header row, with a separate blank entry as the adapter's data entry.
	 */
	private void setNoValueEntry(){
		KeyValueEntry blankEntry = new KeyValueEntry("", "");		// key : index, value : value data
		KeyValueEntry headerEntry = new KeyValueEntry("", "");		// key : index, value : value data
		List<KeyValueEntry> list = new ArrayList<KeyValueEntry>();
		list.add(headerEntry);
		
    	dataValueList.clear();
    	dataValueList.addAll(list);
    	dataValueListView.invalidateViews();
    	dataValueListAdapter.setDataEntry(blankEntry);
    	dataValueListAdapter.notifyDataSetChanged();
	}
    
    /**
     * Unlike resetView, also redraws the picture without any highlight.
     */
    public void clearValue(){
		setNoValueEntry();

    	pictureImageView.setTag(null);
    	targetEntry = null;
		pictureImageView.setImageBitmap(activity.getPictureBitmap(null, true));
    }

    /**
     * An entry with no value text is removed at once, while one with a value asks first; the list
     * is refilled with the entry before either path.
     */
    public void deleteValue(){
    	KeyValueEntry dataEntry = getKeyValueEntry();
    	if(dataEntry == null)return;

		// エントリーデータを画面に設定する
		List<KeyValueEntry> valueEntryList = DrawingUtil.getValuesEntryList(dataEntry, true);
    	dataValueList.clear();
    	dataValueList.addAll(valueEntryList);
    	dataValueListView.invalidateViews();
    	dataValueListAdapter.setDataEntry(dataEntry);
    	dataValueListAdapter.notifyDataSetChanged();
		
		if(FenvaDorUtil.isNullOrNone(dataEntry.value)){
			int index = getValueIndex(dataEntry);
			if(index != -1){
				// データが無い場合、削除ボタンより呼び出されても、削除メッセージを表示しない
				activity.getDataList().remove(index);
	        	activity.refreshDataList();
	        	activity.setEditButtonEnabled(false, false, DrawingUtil.getMeasureTextResourceId(activity.getMode()), true);
				clearValue();
				activity.saveHistory("delete");
			}
		}else{
			showDataDeleteConfirmDialog();
		}
    }
    
    public void setBeepEnabled(boolean beepEnabled){
    	this.beepEnabled = beepEnabled;
    }
    
    /**
     * Commits the pending edit from updateValue: computes its value text, replaces the entry at
     * its key's index or, if that index is -1, appends it with key size+1, then selects it. Does
     * nothing without a pending edit.
     */
    public void measureValue(){
    	if(debug>2)Log.v(TAG,"measureValue : " + this.updateEntry);
    	if(this.updateEntry == null)return;
		
		List<KeyValueEntry> valueDataList = activity.getDataList();
    	int index = getValueIndex(this.updateEntry);
    	
    	// 1. 対象のエントリーの値を更新する
		updateEntry.value = DrawingUtil.getValueText(updateEntry, true);
		
    	// 2. ViewDataListに対してエントリーに追加する
		if(index == -1){
			updateEntry.key = String.valueOf(valueDataList.size() + 1);
			valueDataList.add(updateEntry);
		}else{
			valueDataList.set(index, updateEntry);
		}
		
    	setKeyValueEntry(updateEntry);
    }
    
    /**
     * Drops the pending edit and the selection, disables the edit button and blanks the list
     * without redrawing the picture.
     */
    public void resetView(){
    	this.updateEntry = null;
    	
   		activity.setEditButtonEnabled(false, false, DrawingUtil.getMeasureTextResourceId(activity.getMode()), true);
		setNoValueEntry();

    	pictureImageView.setTag(null);
    	targetEntry = null;
    }
    
    /**
     * 値を更新する
     * @param map
     * @param animation
     */
    public void updateValue(Map map, boolean animation){
		if(debug>2)Log.v(TAG,"updateValue(" + map + ")");
		
    	// Builds a new pending entry from the selected one and shows it; the data list is
    	// unchanged until measureValue.
    	KeyValueEntry entry = getKeyValueEntry();
    	if(entry != null){
        	if(debug>2)Log.v(TAG,"entry.optionMap = " + entry.optionMap + ")");
        	if(debug>2)Log.v(TAG,"entry.optionText = " + entry.optionText + ")");
        	String oldValueText = DrawingUtil.getValueTextFromEntry(DrawingUtil.getValuesEntryList(entry, true), false);
        	
        	String newValueText = DrawingUtil.getValueTextFromMap((List) map.get("values"), false);

			// If the selected entry had no values yet, the pending entry starts with an empty
			// value and may animate; otherwise it takes the new value text and the animation is
			// turned off.
			if(FenvaDorUtil.isNullOrNone(oldValueText)){
				// 新規登録時は、エントリーからオブジェクトを作成する
	    		updateEntry = new KeyValueEntry(entry.key, "");
        	}else{
        		// 既存情報の変更の場合はアニメーションを実行しない
	    		updateEntry = new KeyValueEntry(entry.key, newValueText);
	    		animation = false;
	    	}
        	
        	// 前のオプションに更新したオプションを追加する
        	updateEntry.optionMap.putAll(entry.optionMap);
        	updateEntry.optionMap.putAll(map);
        	
        	// エントリーデータを画面に設定する
    		List<KeyValueEntry> valueEntryList = DrawingUtil.getValuesEntryList(updateEntry, true);
        	dataValueList.clear();
        	dataValueList.addAll(valueEntryList);
        	dataValueListView.invalidateViews();
        	dataValueListAdapter.setDataEntry(updateEntry);
        	dataValueListAdapter.notifyDataSetChanged();
    		
    		if(animation == true){
    			int color = ContextCompat.getColor(getActivity(), R.color.bg_color_2);
    			Log.v("hoja","hoja"+map.get("model"));
    			// A model name containing "DUMMY" uses the other background color and also
    			// recolors the activity's two value paints.
    			if(map.get("model")!=null&&(map.get("model").toString().contains("DUMMY"))){
    				color = ContextCompat.getColor(getActivity(), R.color.bg_color_3);

					int valuePaintColor = ContextCompat.getColor(getActivity(), R.color.list_text_color);
					int lightGray = ContextCompat.getColor(getActivity(), R.color.gray_stroke_color);
					activity.valuePaint[0].setColor(valuePaintColor);
					activity.valuePaint[1].setColor(lightGray);
				}
    			// Fades the list background from that color to 0, fully transparent, over 500 ms.
    			ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), color, 0);
    			
    			colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				    @Override
				    public void onAnimationUpdate(ValueAnimator animator) {
						// The animation can outlive the view; updates stop touching the list once
						// it is gone.
						if(getView() == null){
							return;
						}

						dataValueListView.setBackgroundColor((Integer)animator.getAnimatedValue());
				    }
				});
    			colorAnimation.setDuration(500);
    			colorAnimation.setInterpolator(new LinearInterpolator());
    			colorAnimation.start();
    		}
    		
    		// 編集ボタンを更新する
    		boolean editable = FenvaDorUtil.isNullOrNone((String)updateEntry.optionMap.get("data_id"));		// dataIdが無ければ編集可
			// Enabled only without a data_id, as elsewhere; -1 is passed for the label resource.
			activity.setEditButtonEnabled(editable, true, -1, true);
    	}
    }

	/**
	 * Shows an explanation balloon below the picture over a showcase overlay focused on it; both
	 * stay until OK, which closes them and reports "show_ballon_hint" to the activity.
	 */
	public void showBalloonHint() {
		Balloon balloon = new Balloon.Builder(activity)
    			.setLayout(R.layout.hide_at_nexttime_view)
    	        .setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
    	        .setArrowSize(10)
    	        .setWidthRatio(0.9f)
    	        .setHeight(Integer.MIN_VALUE)
    	        .setCornerRadius(4f)
    	        .setTextColor(ContextCompat.getColor(activity, R.color.data_text_color))
    	        .setBackgroundColor(Color.WHITE)
    	        .setBalloonAnimation(BalloonAnimation.FADE)
    	        .setDismissWhenTouchOutside(false)
    	        .setLifecycleOwner(this)
    	        .build();
    	
		TextView textView = balloon.getContentView().findViewById(R.id.MessageTextView);
		textView.setText(R.string.function_drawing_explanation1);
    	
        View checkBox = balloon.getContentView().findViewById(R.id.HideAtNextTimeCheckBox);
        // The hide-next-time checkbox in this layout is not offered here.
        checkBox.setVisibility(View.GONE);
		
		// カバー処理を行う
		FancyShowCaseView fancyShowCaseView = new FancyShowCaseView.Builder(getActivity())
			.focusOn(pictureFrameLayout)
			.closeOnTouch(false)
			.exitAnimation(null)
			.build();

        Button okayButton = balloon.getContentView().findViewById(R.id.OkayButton);
        okayButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				balloon.dismiss();
				fancyShowCaseView.hide();
				
				// Fragmentに通知
				activity.setFragmentAction("show_ballon_hint", null);
			}
		});
		
		fancyShowCaseView.show();
    	
		Log.v(TAG,"balloon : " + balloon +", " + pictureFrameLayout);
		balloon.showAlignBottom(pictureFrameLayout);
    }

	/**
     * 作成された画像の表示を更新する
     * @param useViewTag タグからエントリーを取得して表示する
     */
    public void updateImageView(boolean useViewTag){
		// With true the selected entry is highlighted; with false the picture is drawn with none.
		KeyValueEntry dataEntry = null;
    	if(useViewTag){
    		dataEntry = getKeyValueEntry();
    	}
    	
		Bitmap bitmap = activity.getPictureBitmap(dataEntry, true);
		
		pictureImageView.setImageBitmap(bitmap);
    }

	@Override
	public void onResume() {
        super.onResume();
        // Only logs the selection and the data list.
        Log.v(TAG,"onResume tag : " + pictureImageView.getTag());
        Log.v(TAG,"onResume list : " + activity.getDataList());
	}


	@Override
    public void onAttach(Context context) {
		super.onAttach(context);

		// 親Fragment、なければActivityをタスクの通知先とする
		Object container = getParentFragment();
		// The parent fragment, or else the activity, is cast to both TaskCompleteListener and
		// DrawingViewerActivity, so it must be both; the listener check runs only for the activity
		// case.
		if(container == null){
			container = getActivity();
			
			// behavior check
			if(!(container instanceof TaskCompleteListener)){
				throw new IllegalStateException();
			}
		}

    	this.task = (TaskCompleteListener) container;
    	this.activity = (DrawingViewerActivity) container;
	}

	/**
	 * One listener serves every memo view, so its fields hold the state of the current gesture and
	 * are reset on ACTION_DOWN.
	 */
	private View.OnTouchListener dragListener = new View.OnTouchListener() {
		float prevX;
		float prevY;
		// Margins accumulate as floats so the int truncation on each move does not lose fractional
		// movement.
		float topMargin;
		float leftMargin;

		// Copy of the params taken at ACTION_DOWN, kept as the undo state for the drag.
		FrameLayout.LayoutParams flp = null;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			FrameLayout.LayoutParams layoutParam = (FrameLayout.LayoutParams) v.getLayoutParams();
			// Raw screen movement is divided by the memo layer's scale; e.g. at scale 2 a 40 px
			// finger move changes the margin by 20.
			float memoZoom = FenvaDorUtil.s2f(String.valueOf(memoFrameLayout.getTag()), 1.0f);
			switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					layoutParam.topMargin = (int) (topMargin += (event.getRawY() / memoZoom - prevY));
					prevY = event.getRawY() / memoZoom;
					layoutParam.leftMargin = (int) (leftMargin += (event.getRawX() / memoZoom - prevX));
					prevX = event.getRawX() / memoZoom;
					v.setLayoutParams(layoutParam);

					break;

				case MotionEvent.ACTION_DOWN:
					prevX = event.getRawX() / memoZoom;
					prevY = event.getRawY() / memoZoom;

					// 削除用に領域を縮小する
					FrameLayout.LayoutParams temp = (FrameLayout.LayoutParams) v.getLayoutParams();
					layoutParam.bottomMargin = v.getHeight() * -2;
					layoutParam.rightMargin = v.getWidth() * -2;
					topMargin = layoutParam.topMargin;
					leftMargin = layoutParam.leftMargin;
					// ------------------------------------------------
					v.setLayoutParams(layoutParam);
			        // Copied after the bottom and right margins change but before any move, so
			        // undo restores the top and left margins from before the drag.
			        flp = new FrameLayout.LayoutParams(temp);
					break;

				case MotionEvent.ACTION_UP:
					// ------------------------------------------------------
					layoutParam.topMargin = (int) (topMargin += (event.getRawY() / memoZoom - prevY));
					layoutParam.leftMargin = (int) (leftMargin += (event.getRawX() / memoZoom - prevX));
					v.setLayoutParams(layoutParam);

					// 履歴に登録する
					KeyValueEntry historyEntry = new KeyValueEntry("HISTORY_TYPE_VIEW_DRAGED", event.toString());
					historyEntry.optionMap.put("$VIEW", v);
					historyEntry.optionMap.put("$FrameLayout.LayoutParams", flp);
					editMemoHistoryList.add(historyEntry);
					
					// メニューに履歴がある旨を表示する
					Map<String, Object> resultMap = new HashMap<String, Object>();
					resultMap.put("HistoryList", editMemoHistoryList);
					activity.setFragmentAction("set_memo_history", resultMap);
					break;
				// Other actions are not handled.
				default:
					return false;
			}
			return true;
		}
	};
	
}
