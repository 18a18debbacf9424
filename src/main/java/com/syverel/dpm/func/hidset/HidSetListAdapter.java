/*
 * Binds each HID SET entry to a row that shows its name, and forwards row taps to a
 * TaskCompleteListener. getView inflates the row layout only when no recycled view is given and
 * caches its three child views in a ViewHolder tag. Each bind sets text, colour and click listener
 * again. A tap sends a map with TASK_MODE "TASK_MODE_LIST_ITEM_SELECTED" and the entry under
 * RESULT, the form HidSetListActivity reads.
 */
package com.syverel.dpm.func.hidset;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HidSetListAdapter extends KeyValueEntryArrayAdapter {

	/**
	 * Cached in the row's tag so recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder {
		public View hidSetView;
		public TextView nameTextView;
		public View presetView;
	}

	protected int nameColor = 0;
	protected int noNameColor = 0;

	protected TaskCompleteListener task = null;
	protected int viewResourceId = 0;
	protected String noNameSetText = null;

	protected LayoutInflater inflater = null;


	/**
	 * コンストラクタ
	 *
	 * @param context
	 * @param viewResourceId
	 * @param items
	 * @param task
	 */
	public HidSetListAdapter(Context context, int viewResourceId, List<KeyValueEntry> items, TaskCompleteListener task) {
		super(context, viewResourceId, items);
		this.context = context;
		this.viewResourceId = viewResourceId;
		this.items = items;
		this.task = task;
		// 画面表示用データ
		noNameSetText = context.getResources().getString(R.string.no_name_set);
		// 色
		nameColor = ContextCompat.getColor(context, R.color.list_text_color);
		noNameColor = ContextCompat.getColor(context, R.color.list_no_text_color);
		// Label and both colours are read once here and reused for every row.
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * (非 Javadoc)
	 *
	 * @see android.widget.BaseAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// 最初に表示項目を初期化する
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(viewResourceId, null);
			viewHolder = new ViewHolder();
			viewHolder.hidSetView = (View) convertView.findViewById(R.id.HidSetView);
			viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.NameTextView);
			viewHolder.presetView = (View) convertView.findViewById(R.id.PresetView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// 対象のデータ
		final KeyValueEntry entry = items.get(position);
		// 表示名のテキストを作成
		String nameText = noNameSetText;
		// A null or empty value shows the no-name label in its own colour; both branches set the
		// colour because recycled rows keep the previous one.
		if (FenvaDorUtil.isNullOrNone(entry.value)) {
			nameText = noNameSetText;
			viewHolder.nameTextView.setTextColor(noNameColor);
		} else {
			nameText = entry.value;
			viewHolder.nameTextView.setTextColor(nameColor);
		}
		viewHolder.nameTextView.setText(nameText);
		// INVISIBLE keeps the preset marker's space, so list rows line up with the preset rows.
		viewHolder.presetView.setVisibility(View.INVISIBLE);

		// 行選択
		viewHolder.hidSetView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				taskCompleted("TASK_MODE_LIST_ITEM_SELECTED", entry, "selected");
			}

		});

		return convertView;
	}

	/**
	 * 呼び出し元へ処理完了通知
	 *
	 * @param taskMode
	 * @param entry
	 * @param uri
	 */
	public void taskCompleted(String taskMode, KeyValueEntry entry, String uri) {
		// Without a listener, taps are dropped.
		if (task != null) {
			HashMap<String, Object> result = new HashMap<>();
			result.put("TASK_MODE", taskMode);
			result.put("RESULT", entry);
			result.put("URI", uri);
			task.taskCompleted(result);
		}
	}

}
