/*
 * Shows the measurement picture from the host LuxViewerActivity in a zoomable TouchImageView and
 * lets the user add, select, drag, measure and delete points on it. Every touch is mapped from
 * screen to bitmap coordinates by inverting the view's touch matrix, then hit-tested against each
 * entry's stored "$ValuePointRect<RectF>". The entry currently selected is kept as the image
 * view's tag; getKeyValueEntry, deleteValue, updateValue and the drag-stop handler all read it
 * from there. updateValue builds a pending updateEntry, measureValue writes it into the activity's
 * data list, and resetView discards it. onAttach runs before onCreateView in the fragment
 * lifecycle and sets the activity field that the view code depends on.
 */
package com.syverel.dpm.func.lux;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.fragment.SelectorDialogFragment;
import com.syverel.dpm.view.TouchImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuxPictureFragment extends Fragment
{
	/**
	 * Logging level: the Log.v calls guarded by this field only print when it is above 2, so at 0
	 * only the unguarded calls print.
	 */
	private int debug = 0;

	/**
	 * Host activity, set in onAttach; it supplies the data list, the current mode, the rendered
	 * bitmaps and the edit-button state.
	 */
	protected LuxViewerActivity activity = null;
	/**
	 * Resolved in onAttach from the parent fragment, or from the activity when there is no parent
	 * fragment.
	 */
	protected TaskCompleteListener task = null;

	protected TouchImageView pictureImageView = null;
	protected TextView dataNumberTextView = null;
	protected TextView dataValueTextView = null;
	protected TextView dataUnitTextView = null;

	protected View setPictureLinearLayout = null;

	// フォーカスするデータ
	protected KeyValueEntry targetEntry = null;

	/**
	 * Copy of the selected entry with new values merged in by updateValue; measureValue commits it
	 * to the data list and resetView clears it.
	 */
	protected KeyValueEntry updateEntry = null;

	/**
	 * Set by setEntryAnimation; when onCreateView restores a leftover targetEntry, this makes it
	 * replay the animation once, then it is reset to false.
	 */
	protected boolean isTargetAnimationFlag = false;

	/**
	 * Filled in onCreateView from the "function_lux_data_format" list and passed to the format
	 * selector dialog; it stays empty if loading throws.
	 */
	protected List<KeyValueEntry> dataFormatList = new ArrayList<KeyValueEntry>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * Placeholder shown in the value field when an entry has no value; it is loaded from resources
	 * in onCreateView.
	 */
	private String noValueText = "";

	/**
	 * Inflates the layout and shows the picture; the tap handler is always installed, the long-tap
	 * and drag handlers only outside viewer mode, and a leftover selection is restored at the end.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (debug > 2) Log.v("HOGE", "onCreateView(" + container + ")");

		// GUIパーツにR.Layoutのxmlを設定する.
		View v = inflater.inflate(R.layout.function_lux_picture, container, false);
		// The activity is dereferenced straight after this, so onAttach must already have set it.
		Log.v("HOGE", "activity=" + activity);

		noValueText = getResources().getString(R.string.no_dot_value);

		// The null entry gives the picture with no point selected; a null bitmap leaves the
		// picture-choice area at its layout visibility in edit modes.
		Bitmap pictureBitmap = activity.getPictureBitmap(null, true);
		pictureImageView = (TouchImageView) v.findViewById(R.id.PictureImageView);
		pictureImageView.setImageBitmap(pictureBitmap);
		pictureImageView.setMaxZoom(20f);
		pictureImageView.setOnSingleTapListener(new TouchImageView.OnSingleTapListener()
		{
			@Override
			public boolean onTap(MotionEvent e)
			{
				// マトリクスの逆変換　タッチ座標を画像座標に変換
				Matrix tc = pictureImageView.getTouchMatrix();
				Matrix tc_i = new Matrix();
				// Inverting the touch matrix turns screen pixels back into bitmap pixels, the same
				// space as the stored rects and coordinates; at zoom 2 with no pan, a tap at
				// (200,100) maps to (100,50).
				tc.invert(tc_i);
				float pts[] = {e.getX(), e.getY()};
				tc_i.mapPoints(pts);

				// With a null canvas and the last argument false, this call is used only for the
				// size of the marker rect; halving that size moves the tap to the marker's
				// top-left corner, so a 40x30 marker tapped at (100,50) gives x=80, y=35.
				RectF rect = activity.drawValuePoint(null, "", "", (int) pts[0], (int) pts[1], false);

				// 画像境界座標
				float x = pts[0] - (rect.width() / 2);
				float y = pts[1] - (rect.height() / 2);

				// tap時に過去のものをクリアする
				resetView();

				// 照度データ配列を取得する
				List<KeyValueEntry> valueList = activity.getDataList();

				// 画像の中であるかどうかの判定
				if (!pictureImageView.isInImage(x, y))
				{
					// 画像表示を元に戻す
					updateImageView(false);
					return true;
				}

				// 領域座標から既存の値があるかを確認する
				KeyValueEntry targetEntry = null;
				// The first entry whose stored rect contains the tap point wins; entries that have
				// no rect yet are skipped.
				for (int i = 0; i < valueList.size(); i++)
				{
					KeyValueEntry entry = valueList.get(i);
					RectF targetRect = (RectF) entry.optionMap.get("$ValuePointRect<RectF>");
					if (targetRect != null && targetRect.contains(pts[0], pts[1]))
					{
						targetEntry = entry;
						break;
					}
				}

				// データがないドット点のタップ
				if (targetEntry == null)
				{
					// In viewer mode a tap on an empty spot only redraws the picture and adds
					// nothing.
					if ("LUX_MEASUREMENT_MODE_VIEWER".equals(activity.getMode()))
					{
						// 画像表示を元に戻す
						updateImageView(false);
						return true;
					}

					// ここで値の登録処理を行う
					KeyValueEntry uiKeyValueEntry = new KeyValueEntry("", "");

					// 画像の中であるかどうかの判定、範囲外の時には何もしない
					if (!pictureImageView.isInImage(pts[0], pts[1], 20f))
					{
						return true;
					}

					// データが多すぎる場合にはドット点の登録を行わない
					if (valueList.size() >= LuxUtil.LUX_DATA_MAX_COUNT)
					{
						// 画像表示を元に戻す
						updateImageView(false);
						return true;
					}

					// 座標保存
					Map<String, String> coordinateMap = new HashMap<String, String>();
					// The marker's top-left corner is stored as truncated integer strings, and z
					// is always "0".
					coordinateMap.put("x", String.valueOf((int) x));
					coordinateMap.put("y", String.valueOf((int) y));
					coordinateMap.put("z", "0");

					// 座標情報を保存
					uiKeyValueEntry.optionMap.put("coordinate", coordinateMap);

					//表示
					dataNumberTextView.setVisibility(View.VISIBLE);
					// The number shown is the list size plus one, the same value as the key
					// assigned below.
					dataNumberTextView.setText(String.valueOf(valueList.size() + 1));
					dataNumberTextView.setBackgroundResource(R.drawable.simple_fill_red_round_frame);
					dataValueTextView.setText(noValueText);
					dataUnitTextView.setText("");
					// tag 初期化ここから新しい
					pictureImageView.setTag(uiKeyValueEntry);

					// 新しいkeyを付与、リスト登録
					uiKeyValueEntry.key = String.valueOf(activity.getDataList().size() + 1);
					// The new entry has no "value" option, so it shows red and counts as
					// unmeasured everywhere.
					activity.getDataList().add(uiKeyValueEntry);
					// 機能利用シーンの登録
					AppUtil.incrementOperationSummary(getActivity(), "PREF_create_list_lux");

					// 対象ドット点の描画更新をここで行う
					pictureImageView.setImageBitmap(activity.getPictureBitmap(uiKeyValueEntry, true));

					// 編集ボタン活性化処理
					activity.setEditButtonEnabled(true, true, LuxUtil.getMeasureTextResourceId(activity.getMode()), true);
				}
				else
				{
					// リストからの選択状態を設定
					setKeyValueEntry(targetEntry);
				}

				return true;
			}
		});

		// Dragging points only applies in modes that edit data.
		if (!"LUX_MEASUREMENT_MODE_VIEWER".equals(activity.getMode()))
		{
			// 長押し処理
			pictureImageView.setOnLongTapListener(new TouchImageView.OnLongTapListener()
			{
				@Override
				public void onLongTap(MotionEvent e)
				{
					if (debug > 2) Log.v("HOGE", "onLongTap(" + e + ")");

					// マトリクスの逆変換　タッチ座標を画像座標に変換
					Matrix tc = pictureImageView.getTouchMatrix();
					Matrix tc_i = new Matrix();
					tc.invert(tc_i);
					float pts[] = {e.getX(), e.getY()};
					tc_i.mapPoints(pts);

					// tap時に過去のものをクリアする
					resetView();

					// 画像の中であるかどうかの判定、範囲外の時には何もしない
					if (!pictureImageView.isInImage(pts[0], pts[1])) return;

					// 照度データ配列を取得する
					List<KeyValueEntry> valueList = activity.getDataList();

					// 領域座標から既存の値があるかを確認する
					KeyValueEntry targetEntry = null;
					for (int i = 0; i < valueList.size(); i++)
					{
						KeyValueEntry entry = valueList.get(i);
						RectF targetRect = (RectF) entry.optionMap.get("$ValuePointRect<RectF>");
						if (targetRect != null && targetRect.contains(pts[0], pts[1]))
						{
							targetEntry = entry;
							break;
						}
					}

					// データがないドット点のロングタップ
					if (targetEntry == null)
					{
						// 対象ドット点の描画更新をここで行う
						pictureImageView.setImageBitmap(activity.getPictureBitmap(null, true));
					}
					else
					{
						// バイブレーション処理を実施する。
						AppUtil.vibrate(activity, 100);

						RectF rect = (RectF) targetEntry.optionMap.get("$ValuePointRect<RectF>");

						if (debug > 2) Log.v("HOGE", "rect =" + rect);

						// The marker is drawn at (0,0) into a bitmap the size of its rect, and
						// that bitmap is what follows the finger while dragging.
						Bitmap bitmap = Bitmap.createBitmap((int) rect.width(), (int) rect.height(), Bitmap.Config.RGB_565);
						Canvas canvas = new Canvas(bitmap);

						//表示
						dataNumberTextView.setVisibility(View.VISIBLE);
						dataNumberTextView.setText(targetEntry.key);
						// Red means the entry has no value and blue means it has one, the same
						// rule setKeyValueEntry applies.
						if (FenvaDorUtil.isNullOrNone((String) targetEntry.optionMap.get("value")))
						{
							dataNumberTextView.setBackgroundResource(R.drawable.simple_fill_red_round_frame);
						}
						else
						{
							dataNumberTextView.setBackgroundResource(R.drawable.simple_fill_blue_round_frame);
						}

						dataValueTextView.setText(FenvaDorUtil.replaceIfTxt((String) targetEntry.optionMap.get("value"), null, noValueText));
						dataUnitTextView.setText(FenvaDorUtil.replaceIfTxt((String) targetEntry.optionMap.get("unit"), null, ""));

						String strVal = LuxUtil.getValueText(targetEntry);
						activity.drawValuePoint(canvas, targetEntry.key, strVal, 0, 0);

						// tag 初期化
						pictureImageView.setTag(targetEntry);
						// 対象ドット点の描画更新をここで行う
						pictureImageView.setImageBitmap(activity.getPictureBitmap(targetEntry, false));

						// ドラッグするBitmapをセットする
						pictureImageView.setDragBitmap(bitmap, e.getX(), e.getY());
					}

				}
			});
			// ロングタップドラッグしたあとの処理
			pictureImageView.setOnDragBitmapStopListener(new TouchImageView.OnDragBitmapStopListener()
			{
				@Override
				public void onDragBitmapStop(MotionEvent e, float x, float y, Bitmap dragBitmap)
				{
					// 現在、選択状態でtagがある前提
					KeyValueEntry keyValueEntry = (KeyValueEntry) pictureImageView.getTag();
					if (keyValueEntry == null)
					{
						return;
					}

					// マトリクスの逆変換　タッチ座標を画像座標に変換
					Matrix tc = pictureImageView.getTouchMatrix();
					Matrix tc_i = new Matrix();
					tc.invert(tc_i);
					// The drop point is in screen coordinates, so it is inverted the same way; it
					// is stored as-is, without the half-marker offset that a tap applies.
					float pts[] = {x, y};
					tc_i.mapPoints(pts);

					// A drop outside the image reselects the entry with its coordinate unchanged.
					if (!pictureImageView.isInImage(pts[0], pts[1]))
					{
						setKeyValueEntry(keyValueEntry);
						return;
					}

					// 座標保存
					Map<String, String> coordinateMap = new HashMap<String, String>();
					coordinateMap.put("x", String.valueOf((int) pts[0]));
					coordinateMap.put("y", String.valueOf((int) pts[1]));
					coordinateMap.put("z", "0");

					// 座標情報を保存
					keyValueEntry.optionMap.put("coordinate", coordinateMap);

					// マーカーを戻しつつ編集モードにする
					setKeyValueEntry(keyValueEntry);
				}
			});
		}
		// 写真選択
		setPictureLinearLayout = v.findViewById(R.id.SetPictureLinearLayout);
		// Viewer mode hides the picture-choice area and wires none of its buttons.
		if ("LUX_MEASUREMENT_MODE_VIEWER".equals(activity.getMode()))
		{
			//画像エリア非表示
			setPictureLinearLayout.setVisibility(View.GONE);
		}
		else
		{
			//編集ボタン無効化
			activity.setEditButtonEnabled(false, false, LuxUtil.getMeasureTextResourceId(activity.getMode()), true);

			v.findViewById(R.id.SetPictureByLibraryButton).setOnClickListener(new View.OnClickListener()
			{
				// ライブラリ設定ボタン
				public void onClick(View v)
				{
					showDataFormatSelectorDialog();
				}
			});

			// カメラ設定ボタン
			v.findViewById(R.id.SetPictureByCameraButton).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					startCamera();
				}
			});

			//画像エリア表示制御　初期表示処理
			if (pictureBitmap != null)
				setPictureLinearLayout.setVisibility(View.GONE);

		}

		// チェックボックスのレイアウトを非表示化
		v.findViewById(R.id.DataCheckBox).setVisibility(View.GONE);

		dataNumberTextView = (TextView) v.findViewById(R.id.DataNumberTextView);
		dataNumberTextView.setTextColor(Color.WHITE);
		// The number badge stays hidden until an entry is shown.
		dataNumberTextView.setVisibility(View.INVISIBLE);

		dataValueTextView = (TextView) v.findViewById(R.id.DataValueTextView);
		dataUnitTextView = (TextView) v.findViewById(R.id.DataUnitTextView);

		// targetEntry survives from an earlier view when setKeyValueEntry set it and neither
		// resetView nor clearValue cleared it; the selection is shown again with zoom reset to the
		// minimum.
		if (targetEntry != null)
		{
			setKeyValueEntry(targetEntry);
			pictureImageView.setZoom(pictureImageView.getMinZoom());
			if (isTargetAnimationFlag) setEntryAnimation();
			isTargetAnimationFlag = false;
			// Cleared so the restore happens once per selection.
			targetEntry = null;
		}

		// データフォーマットアダプタを構築する
		try
		{
			//フォーマット一覧読み込み
			dataFormatList = KeyValueEntryArrayAdapter.getList(getActivity(), "function_lux_data_format");
		}
		catch (Exception e)
		{

		}

		// フラグメント上に配置したIdで指定したViewを返す.
		return v;
	}

	//■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■
	//■カメラ起動
	//■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■
	public void startCamera()
	{
		// The picture is taken in LuxCameraEditActivity, which is given the current measurement
		// data.
		Intent intent = new Intent(activity, LuxCameraEditActivity.class);
		intent.putExtra("EXTRA_MEASUREMENT", activity.getMeasurementData());
		// The activity's map must hold a launcher for this key; a missing one makes launch throw
		// NullPointerException.
		ActivityResultLauncher launcher = (ActivityResultLauncher) activity.getActivityResultLauncherMap().get(AppUtil.REQUEST_LUX_PICTURE_CAMERA);

		launcher.launch(intent);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	//■データフォーマット選択
	protected void showDataFormatSelectorDialog()
	{
		// フォーマット選択ダイアログ
		SelectorDialogFragment fragment = SelectorDialogFragment.newInstance(
			getResources().getString(R.string.data_format_title),
			"SELECTOR_MODE_SINGLE",
			"LUX_DATA_FORMAT",
			dataFormatList,
			true);

		fragment.show(getActivity().getSupportFragmentManager(), "SelectorDialogFragment");
	}

	/**
	 * Pans to center the entry's marker while keeping the current zoom; the focus is a fraction of
	 * the image size, so a rect at left 80 and width 40 on a 400-pixel-wide image gives focusX =
	 * 100/400 = 0.25.
	 */
	protected void moveToEntry(KeyValueEntry dataEntry)
	{
		if (dataEntry == null) return;
		// 座標が含まれているかを確認する
		RectF rect = (RectF) dataEntry.optionMap.get("$ValuePointRect<RectF>");
		// Entries that have never been drawn have no rect, so nothing moves.
		if (rect == null) return;

		float imageW = pictureImageView.getDrawable().getIntrinsicWidth();
		float imageH = pictureImageView.getDrawable().getIntrinsicHeight();

		float focusX = (rect.left + (rect.width() / 2)) / imageW;
		float focusY = (rect.top + (rect.height() / 2)) / imageH;

		pictureImageView.setZoom(pictureImageView.getCurrentZoom(), focusX, focusY, pictureImageView.getScaleType());

	}

	/**
	 * Makes the entry current in targetEntry and the tag, fills the three text views, redraws its
	 * highlight and sets the edit button for the mode; entry must not be null.
	 */
	public void setKeyValueEntry(KeyValueEntry entry)
	{
		if (debug > 2) Log.v("HOGE", "getStackTrace=" + AppUtil.getDebugText(new Throwable().getStackTrace()));
		Log.v("HOGE", "setKeyValueEntry(" + entry + ")");
		targetEntry = entry;
		// Emptiness is judged by the "value" option, not by entry.value.
		boolean isNone = FenvaDorUtil.isNullOrNone((String) entry.optionMap.get("value"));

		//表示
		dataNumberTextView.setVisibility(View.VISIBLE);
		dataNumberTextView.setText(entry.key);
		if (isNone)
		{
			dataNumberTextView.setBackgroundResource(R.drawable.simple_fill_red_round_frame);
		}
		else
		{
			dataNumberTextView.setBackgroundResource(R.drawable.simple_fill_blue_round_frame);
		}

		dataValueTextView.setText(FenvaDorUtil.replaceIfTxt((String) entry.optionMap.get("value"), null, noValueText));
		dataUnitTextView.setText(FenvaDorUtil.replaceIfTxt((String) entry.optionMap.get("unit"), null, ""));

		// tag 初期化
		pictureImageView.setTag(targetEntry);

		// 対象ドット点の描画更新
		pictureImageView.setImageBitmap(activity.getPictureBitmap(targetEntry, true));

		//編集ボタン活性化処理
		if ("LUX_MEASUREMENT_MODE_MANUAL".equals(activity.getMode()))
		{
			activity.setEditButtonEnabled(true, true, R.string.common_input, true);
		}
		else if (isNone)
		{
			activity.setEditButtonEnabled(true, false, R.string.function_lux_button_measure, true);
		}
		else
		{
			activity.setEditButtonEnabled(true, true, R.string.function_lux_button_remeasure, true);
		}

	}

	/**
	 * Draws the selected marker into its own bitmap and hands it to the view to animate at the
	 * marker's center; it needs both the rect and the coordinate options.
	 */
	public void setEntryAnimation()
	{
		KeyValueEntry keyValueEntry = getKeyValueEntry();
		if (keyValueEntry == null) return;

		// The flag is set before the early returns, so onCreateView replays the animation even
		// when this call stops early.
		isTargetAnimationFlag = true;

		RectF rect = (RectF) keyValueEntry.optionMap.get("$ValuePointRect<RectF>");
		if (debug > 2) Log.v("HOGE", "rect = " + rect);

		Map<String, String> coordinateMap = (Map<String, String>) keyValueEntry.optionMap.get("coordinate");
		if (coordinateMap == null) return;

		// Missing or unparsable values become -1; the method returns only when both x and y are
		// -1.
		int x = FenvaDorUtil.s2i(coordinateMap.get("x"), -1);
		int y = FenvaDorUtil.s2i(coordinateMap.get("y"), -1);
		if (x == -1 && y == -1) return;

		Bitmap bitmap = Bitmap.createBitmap((int) rect.width(), (int) rect.height(), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);

		String strVal = LuxUtil.getValueText(keyValueEntry);
		activity.drawValuePoint(canvas, keyValueEntry.key, strVal, 0, 0);

		// The stored coordinate is the top-left corner, so adding half the size gives the center:
		// (80,35) with a 40x30 rect becomes (100,50).
		x += (int) (rect.width() / 2);
		y += (int) (rect.height() / 2);
		pictureImageView.setAnimationBitmap(bitmap, x, y);
	}

	/**
	 * The tag is the one place the current selection is kept.
	 */
	public KeyValueEntry getKeyValueEntry()
	{
		//現在編集中のKeyValueEntryオブジェクトを返す
		return (KeyValueEntry) pictureImageView.getTag();
	}

	/**
	 * The index comes from the key, with no search: key "3" gives 2, a non-numeric key parses as 0
	 * and gives -1, and a key past the end also gives -1.
	 */
	private int getValueIndex(KeyValueEntry searchEntry)
	{
		List<KeyValueEntry> valueList = activity.getDataList();

		int index = FenvaDorUtil.s2i(searchEntry.key, 0) - 1;
		if (index == -1 || index >= valueList.size()) return -1;

		return index;
	}

	private void showDataDeleteConfirmDialog()
	{
		// deleteValue only reaches this dialog for entries that have a value.
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.common_confirm)
			.setMessage(R.string.function_lux_data_delete_confirm_dialog_message)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// OK button pressed

					// 編集ボタン無効化
					activity.setEditButtonEnabled(false, false, LuxUtil.getMeasureTextResourceId(activity.getMode()), true);

					KeyValueEntry keyValueEntry = (KeyValueEntry) pictureImageView.getTag();
					if (keyValueEntry != null)
					{
						// keyValueEntryを元にgetDataList()から対象データ位置を取得
						int index = getValueIndex(keyValueEntry);
						Log.v("HOGE", "showDataDeleteConfirmDialog delete(" + index + ")");
						if (index != -1)
						{
							// 削除処理
							activity.getDataList().remove(index);
							// 表示制御
							activity.refreshDataList();
							// 画面クリア
							clearValue();
						}
					}
				}
			})
			.setNegativeButton(android.R.string.no, null).show();
	}

	/**
	 * Like resetView, but it also redraws the picture without a selection and leaves updateEntry
	 * and the edit buttons alone.
	 */
	public void clearValue()
	{
		dataNumberTextView.setVisibility(View.INVISIBLE);
		dataValueTextView.setText(noValueText);
		dataUnitTextView.setText("");
		pictureImageView.setTag(null);
		targetEntry = null;
		pictureImageView.setImageBitmap(activity.getPictureBitmap(null, true));
	}

	//■削除処理
	public void deleteValue()
	{
		// Checks entry.value: an empty entry is removed at once, while an entry with a value goes
		// through the confirmation dialog.
		KeyValueEntry keyValueEntry = (KeyValueEntry) pictureImageView.getTag();
		if (keyValueEntry == null) return;
		//void setKeyValueEntry()時点で、表示してあるはず
		dataNumberTextView.setVisibility(View.VISIBLE);


		if (FenvaDorUtil.isNullOrNone(keyValueEntry.value))
		{
			int index = getValueIndex(keyValueEntry);
			if (index != -1)
			{
				activity.getDataList().remove(index);
				// 表示制御
				activity.refreshDataList();
				// 編集ボタン無効化
				activity.setEditButtonEnabled(false, false, LuxUtil.getMeasureTextResourceId(activity.getMode()), true);
				clearValue();
			}
		}
		else
		{
			showDataDeleteConfirmDialog();
		}


	}

	// ■測定処理
	public void measureValue()
	{
		if (debug > 2) Log.v("HOGE", "measureValue : " + updateEntry);
		// The local copy shadows the field for the rest of the method.
		KeyValueEntry updateEntry = this.updateEntry;
		if (updateEntry == null) return;

		List<KeyValueEntry> valueList = activity.getDataList();
		int index = getValueIndex(updateEntry);
		if (index == -1)
		{
			updateEntry.key = String.valueOf(valueList.size() + 1);
			valueList.add(updateEntry);
		}
		else
		{
			valueList.set(index, updateEntry);
		}

		// Reselecting makes the views and buttons show the committed values.
		setKeyValueEntry(updateEntry);
	}

	/**
	 * Unlike clearValue this does not redraw the picture; the callers redraw afterwards.
	 */
	public void resetView()
	{
		updateEntry = null;
		//編集ボタン無効化
		activity.setEditButtonEnabled(false, false, LuxUtil.getMeasureTextResourceId(activity.getMode()), true);

		dataNumberTextView.setVisibility(View.INVISIBLE);
		dataValueTextView.setText(noValueText);
		dataUnitTextView.setText("");
		pictureImageView.setTag(null);
		targetEntry = null;

	}

	/**
	 * Builds updateEntry from the selected entry and structure; the data list is untouched until
	 * measureValue.
	 */
	public void updateValue(Map structure, boolean isAnimationFlag)
	{
		if (debug > 2) Log.v("HOGE", "updateValue(" + structure + ")");

		KeyValueEntry keyValueEntry = (KeyValueEntry) pictureImageView.getTag();
		if (keyValueEntry == null) return;
		//void setKeyValueEntry()時点で、表示してあるはず
		dataNumberTextView.setVisibility(View.VISIBLE);


		// An unmeasured entry shows the new value at once, while a measured one keeps showing its
		// old value and unit and gets no animation.
		if (FenvaDorUtil.isNullOrNone((String) keyValueEntry.optionMap.get("value")))
		{
			dataNumberTextView.setBackgroundResource(R.drawable.simple_fill_red_round_frame);

			updateEntry = new KeyValueEntry(keyValueEntry.key, (String) structure.get("value"));

			dataNumberTextView.setText(updateEntry.key);
			dataValueTextView.setText(updateEntry.value);
			dataUnitTextView.setText(FenvaDorUtil.replaceIfTxt((String) structure.get("unit"), null, ""));
		}
		else
		{
			dataNumberTextView.setBackgroundResource(R.drawable.simple_fill_blue_round_frame);

			updateEntry = new KeyValueEntry(keyValueEntry.key, (String) structure.get("value"));

			dataNumberTextView.setText(updateEntry.key);
			dataValueTextView.setText(keyValueEntry.value);
			dataUnitTextView.setText(FenvaDorUtil.replaceIfTxt((String) keyValueEntry.optionMap.get("unit"), null, ""));
			isAnimationFlag = false;
		}

		// The selected entry's options go in first and structure overrides them, so a new "value"
		// or "unit" wins.
		updateEntry.optionMap.putAll(keyValueEntry.optionMap);
		updateEntry.optionMap.putAll(structure);
		if (isAnimationFlag)
		{

			Integer colorFrom = ContextCompat.getColor(getActivity(), R.color.bg_color_2);
			// The ActionButton background fades from bg_color_2 to 0, which is fully transparent,
			// over 500 ms.
			Integer colorTo = 0;
			ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
			colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animator)
				{
					View view = getView();
					// The fragment's view may be destroyed while the animation is running.
					if (view == null) return;
					view.findViewById(R.id.ActionButton).setBackgroundColor((Integer) animator.getAnimatedValue());
				}

			});
			colorAnimation.setDuration(500);
			colorAnimation.setInterpolator(new LinearInterpolator());
			colorAnimation.start();
		}

		//編集ボタン活性化処理
		activity.setEditButtonEnabled(true, true, -1, true);

	}

	/**
	 * Redraws the picture, highlighting the tag's entry only when isSelected is true, and in edit
	 * modes shows the choice area only when there is no picture.
	 */
	public void updateImageView(boolean isSelected)
	{
		KeyValueEntry keyValueEntry = null;
		if (isSelected) keyValueEntry = (KeyValueEntry) pictureImageView.getTag();
		Bitmap pictureBitmap = activity.getPictureBitmap(keyValueEntry, true);
		if (!"LUX_MEASUREMENT_MODE_VIEWER".equals(activity.getMode()))
		{
			if (pictureBitmap == null) setPictureLinearLayout.setVisibility(View.VISIBLE);
			else setPictureLinearLayout.setVisibility(View.GONE);
		}
		pictureImageView.setImageBitmap(pictureBitmap);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.v("HOGE", "onResume tag : " + pictureImageView.getTag());
		Log.v("HOGE", "onResume list : " + activity.getDataList());

	}

	/**
	 * The target is the parent fragment, or the activity if there is none, and must be a
	 * TaskCompleteListener. The activity must be a LuxViewerActivity. If the activity is the
	 * target and not a TaskCompleteListener, IllegalStateException is thrown.
	 */
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		Object target = getParentFragment();
		if (target == null)
		{
			target = getActivity();
			if (!(target instanceof TaskCompleteListener)) throw new IllegalStateException();
		}
		// A parent fragment is cast without a check, so a parent that is not a listener fails here
		// with ClassCastException.
		task = (TaskCompleteListener) target;
		activity = (LuxViewerActivity) getActivity();
	}


}
