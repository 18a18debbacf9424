/*
 * Backs a list of saved readings, each a KeyValueEntry, and builds one row view per entry. getView
 * reuses rows through a ViewHolder stored as the view tag, and fills them from the entry's value
 * and optionMap. setDataListMode switches rows between a normal mode with a note button and a
 * delete mode with check boxes. Check box clicks flip each entry's isSelected flag, which
 * setChecked, getSelectedList and getNotSelectedList then overwrite or read. Note button clicks
 * are passed through taskCompleted to the TaskCompleteListener given at construction.
 */
package com.syverel.dpm.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ListViewに表示する対象データを保持するとともにViewの表示処理を行うクラスです。 </br>
 * View部はListViewの各データ要素のレイアウトを適宜設定します。
 *
 */
public class SaveDataListAdapter extends KeyValueEntryArrayAdapter {
	/** 非表示モードの定義 */
	public static final String MODE_DELETE = "MODE_DELETE";

	/** 処理結果の通知先 */
	protected TaskCompleteListener task = null;
	/** 非表示モード指定（null=通常） */
	protected String mode = null;

	/**
	 * Background colour for the highlighted row, read once from resources in the constructor.
	 */
	private int highLightColor = 0;
	protected LayoutInflater inflater;
	/**
	 * Row position drawn with highLightColor; the initial -1 matches no position, so no row is
	 * highlighted.
	 */
	private int highLightIndex = -1;

	/** 各レコード表示用レイアウトのリソースID */
	protected int viewResourceId;

	/** View部が保持する要素 ViewとKeya-Value値の紐づけ */
	private static class ViewHolder {
		public LinearLayout saveDataLinearLayout;
		public CheckBox dataCheckBox;
		public TextView dataIndexTextView;
		public TextView dataTimeTextView;
		public TextView dataValueTextView;
		public ImageView dataFunctionImageView;
		public TextView dataUnitTextView;
		public ImageButton dataNoteEditImageButton;
	}

	/**
	 * コンストラクタ
	 *
	 * @param context ListViewのOwner
	 * @param viewResourceId 各レコード表示用レイアウトのリソースID
	 * @param items 表示対象データ
	 * @param task 処理結果の通知先
	 */
	public SaveDataListAdapter(Context context, int viewResourceId,
			List<KeyValueEntry> items, TaskCompleteListener task) {
		super(context, viewResourceId, items);

		this.context = context;
		this.viewResourceId = viewResourceId;
		// The same list given to super is kept here, and getView indexes it by position.
		this.items = items;
		this.task = task;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		highLightColor = ContextCompat.getColor(context, R.color.data_highlight_bg_color);
	}

	/**
	 * 非表示モード設定を行います。
	 *
	 * @param mode 非表示モード（null=通常表示に戻す）
	 */
	public void setDataListMode(String mode) {
		this.mode = mode;
	}

	/**
	 * 指定したレコードをハイライトします。
	 *
	 * @param highLightIndex ハイライト対象レコードのindex
	 */
	public void setHighLightIndex(int highLightIndex){
		// A value at or past the end is clamped to the last row, e.g. 9 with 5 rows becomes 4;
		// with no rows it becomes -1, and negative values are kept as given.
		this.highLightIndex = highLightIndex;
		// 件数を超える場合は最後のレコードに合わせる
		if(highLightIndex >= getCount()){
			this.highLightIndex = getCount() -1;
		}
	}

	/**
	 * 要素のすべての選択・非選択状態を強制的に設定します。
	 *
	 * @param isSelected 選択状態
	 */
	public void setChecked(boolean isSelected) {
		// Only the isSelected flags change and no redraw is requested here, so check boxes already
		// on screen keep their state until getView runs for them again.
		int size = getCount();
		for (int i = 0; i < size; i++) {
			getItem(i).isSelected = isSelected;
		}
	}

	/**
	 * 選択状態にある要素を抽出して取得します。
	 *
	 * @return 選択状態にある要素のリスト
	 */
	public List<KeyValueEntry> getSelectedList() {
		// Builds a new list on each call, but its entries are the adapter's own objects; an empty
		// adapter gives an empty list.
		List<KeyValueEntry> ret = new ArrayList<KeyValueEntry>();
		int size = getCount();
		for (int i = 0; i < size; i++) {
			KeyValueEntry entry = getItem(i);
			if (entry.isSelected) {
				ret.add(entry);
			}
		}
		return ret;
	}

	/**
	 * 非選択状態にある要素を抽出して取得します。
	 *
	 * @return 非選択状態にある要素のリスト
	 */
	public List<KeyValueEntry> getNotSelectedList() {
		// This is the complement of getSelectedList, so the two lists together hold every entry
		// exactly once.
		List<KeyValueEntry> ret = new ArrayList<KeyValueEntry>();
		int size = getCount();
		for (int i = 0; i < size; i++) {
			KeyValueEntry entry = getItem(i);
			if (!entry.isSelected) {
				ret.add(entry);
			}
		}
		return ret;
	}

	/**
	 * 各レコード表示用のViewを生成します。 </br>
	 * 各データの表示設定もここにて行います。
	 *
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// A new row is inflated and its child views are looked up once; a reused convertView gets
		// them back from its tag instead of searching again.
		if (convertView == null) {
			convertView = inflater.inflate(viewResourceId, null);
			holder = new ViewHolder();
			holder.saveDataLinearLayout = (LinearLayout) convertView
					.findViewById(R.id.SaveDataLinearLayout);
			holder.dataCheckBox = (CheckBox) convertView
					.findViewById(R.id.DataCheckBox);
			holder.dataIndexTextView = (TextView) convertView
					.findViewById(R.id.DataIndexTextView);
			holder.dataTimeTextView = (TextView) convertView
					.findViewById(R.id.DataTimeTextView);
			holder.dataValueTextView = (TextView) convertView
					.findViewById(R.id.DataValueTextView);
			holder.dataFunctionImageView = (ImageView) convertView
					.findViewById(R.id.DataFunctionImageView);
			holder.dataUnitTextView = (TextView) convertView
					.findViewById(R.id.DataUnitTextView);
			holder.dataNoteEditImageButton = (ImageButton) convertView
					.findViewById(R.id.DataEditImageButton);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// $VALUE is cast to a string map; when it is absent an empty map is used, so the function,
		// si and unit lookups below yield null instead of throwing.
		KeyValueEntry entry = items.get(position);
		Map<String, String> mainValue = (Map<String, String>) entry.optionMap
				.get("$VALUE");
		if (null == mainValue) {
			mainValue = new HashMap<String, String>();
		}

		String itemValue = null;

		// In delete mode the check box replaces the index number. The entry is stored in the box's
		// tag, so the click listener toggles whichever entry the recycled row currently shows.
		if (MODE_DELETE.equals(mode)) {
			if (null != holder.dataCheckBox) {
				holder.dataCheckBox.setVisibility(View.VISIBLE);
				holder.dataCheckBox.setTag(entry);
				holder.dataCheckBox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						CheckBox checkBox = (CheckBox) v;
						KeyValueEntry entry = (KeyValueEntry) v.getTag();
						// The entry's flag is the state that counts, and the box is set from it
						// rather than the other way round.
						entry.isSelected = !entry.isSelected;
						checkBox.setChecked(entry.isSelected);
					}
				});

				// Restores the box from the entry, since a recycled row may still show the
				// previous entry's state.
				holder.dataCheckBox.setChecked(entry.isSelected);
			}
			// dataIndexTextView is used without a null check, so the row layout must contain
			// DataIndexTextView.
			holder.dataIndexTextView.setVisibility(View.GONE);
		} else {
			if (null != holder.dataCheckBox) {
				holder.dataCheckBox.setVisibility(View.GONE);
			}
			holder.dataIndexTextView.setVisibility(View.VISIBLE);
		}

		// Both branches set a colour, so a recycled row that was highlighted is reset to
		// transparent.
		if (null != holder.saveDataLinearLayout){
			if (position == highLightIndex) {
				holder.saveDataLinearLayout.setBackgroundColor(highLightColor);
			} else {
				holder.saveDataLinearLayout.setBackgroundColor(Color.TRANSPARENT);
			}
		}

		String time = (String) entry.optionMap.get("time");
		// When FenvaDorUtil.isNullOrNone flags the time, a --:-- placeholder is shown instead.
		if ( FenvaDorUtil.isNullOrNone(time) ) {
			time = "--:--";
		}
		// Rows are numbered from the end: with 5 items, position 0 shows 5 and position 4 shows 1.
		itemValue = String.valueOf(items.size() - position);
		holder.dataIndexTextView.setText(itemValue);
		holder.dataTimeTextView.setText(time);
		holder.dataValueTextView.setText(entry.value);

		if (null != holder.dataFunctionImageView) {
			int functionResourceId = AppUtil.getFunctionResourceId(mainValue
					.get("function"));
			// A resource id of 0 means there is no icon for this function; INVISIBLE hides the
			// icon but keeps its space in the layout.
			if (0 == functionResourceId) {
				holder.dataFunctionImageView.setVisibility(View.INVISIBLE);
			} else {
				holder.dataFunctionImageView.setVisibility(View.VISIBLE);
				holder.dataFunctionImageView.setImageResource(functionResourceId);
			}
		}

		if (null != holder.dataUnitTextView) {
			// The unit text is the si prefix followed by the unit, e.g. prefix u and unit A show
			// as μA.
			itemValue = FenvaDorUtil.replaceIfTxt(mainValue.get("si"),
					null, "");
			// 接頭辞 u は μ で表示する
			if ("u".equals(itemValue)) {
				itemValue = "μ";
			}
			itemValue += FenvaDorUtil.replaceIfTxt(mainValue.get("unit"),
					null, "");
			holder.dataUnitTextView.setText(itemValue);
		}

		if (null != holder.dataNoteEditImageButton) {
			// In delete mode the note button is hidden but keeps its space. Otherwise its icon
			// shows whether the entry has a comment.
			if (MODE_DELETE.equals(mode)) {
				holder.dataNoteEditImageButton.setVisibility(View.INVISIBLE);
			} else {
				holder.dataNoteEditImageButton.setVisibility(View.VISIBLE);
				itemValue = (String) entry.optionMap.get("comment");
				if (FenvaDorUtil.isNullOrNone(itemValue)) {
					holder.dataNoteEditImageButton
							.setImageResource(R.drawable.no_note_icon);
				} else {
					holder.dataNoteEditImageButton
							.setImageResource(R.drawable.note_icon);
				}
				// The entry travels in the tag, so the listener reports the entry now bound to the
				// row, with task mode TASK_MODE_LIST_ITEM_SELECTED and uri note.
				holder.dataNoteEditImageButton.setTag(entry);
				holder.dataNoteEditImageButton
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								KeyValueEntry entry = (KeyValueEntry) (v
										.getTag());
								SaveDataListAdapter.this.taskCompleted(
										"TASK_MODE_LIST_ITEM_SELECTED", entry,
										"note");
							}
						});
			}
		}

		return convertView;
	}

	/**
	 * TaskCompleteListenerに処理結果を通知します。
	 *
	 * @param taskMode 通知先にて行う処理モード
	 * @param result 処理対象データ
	 * @param uri URIとして渡す文字列
	 */

	public void taskCompleted(String taskMode, KeyValueEntry result, String uri) {
		// With no listener the event is dropped; otherwise the listener receives a map with the
		// keys TASK_MODE, RESULT and URI.
		if (null != task) {
			Map<String, Object> taskResult = new HashMap<String, Object>();
			taskResult.put("TASK_MODE", taskMode);
			taskResult.put("RESULT", result);
			taskResult.put("URI", uri);
			task.taskCompleted(taskResult);
		}
	}
}
