/*
 * Renders KeyValueEntry rows as a checkbox with a label and a title, laid out according to a
 * checkMode string fixed at construction, and reports taps to a TaskCompleteListener. The checkbox
 * only mirrors each entry's isSelected flag, and the adapter never changes that flag itself. Every
 * tap passes through taskCompleted, which packs the mode, the entry as RESULT and the URI
 * "checked" into a map. Only the download-instrument mode tells a tap on the info area
 * (TASK_MODE_SELECTOR_ITEM_SELECTED) apart from one on the row or checkbox.
 */
package com.syverel.dpm.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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

/**
 * Custom adapter for displaying an array of KeyValueEntry objects.
 *
 */
public class DeviceCheckListAdapter extends KeyValueEntryArrayAdapter {

	// データ・コンテキスト
	protected List<KeyValueEntry> items;
	protected Context context;
	
	/**
	 * Compared against the CHECK_MODE_* strings in getView, and any other value leaves both texts
	 * as the recycled or inflated view had them.
	 */
	protected String checkMode;
	protected TaskCompleteListener task;
	protected int viewResourceId;
	protected LayoutInflater inflater;
	
	// カラー
	protected int list_no_text_color = 0;
	protected int data_text_color = 0;
	/**
	 * Holds the resource id of the theme's selectableItemBackground, which becomes the info area's
	 * touch-feedback background.
	 */
	protected int bg_id = 0;
	
	// Viewホルダ
	private static class ViewHolder {
		public View deviceLinearLayout;	
		public View deviceInfoLinearLayout;
		public CheckBox deviceCheckBox;
		public TextView deviceLabelTextView;
		public TextView deviceTitleTextView;
    }
	
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param viewResourceId ViewリソースID
	 * @param items アイテム
	 * @param checkMode チェックモード
	 * @param task タスク
	 */
    public DeviceCheckListAdapter(Context context, int viewResourceId, List<KeyValueEntry> items, String checkMode, TaskCompleteListener task) {
    	super(context, viewResourceId, items);
    	this.context = context;
		this.viewResourceId = viewResourceId;
		this.items = items;
		this.checkMode = checkMode;
		this.task = task;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    list_no_text_color = ContextCompat.getColor(context, R.color.list_no_text_color);
	    data_text_color = ContextCompat.getColor(context, R.color.data_text_color);

	    TypedValue typedValue = new TypedValue();
		// Passing true for resolveRefs makes resourceId the final resource rather than an
		// attribute reference.
		getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                typedValue, true);
        bg_id = typedValue.resourceId;
	}
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	ViewHolder holder;
    	
   		// 対象Viewが存在してなければ生成
    	if (convertView == null) {
    		convertView = inflater.inflate(viewResourceId, null);
    		
    		holder = new ViewHolder();
    		
        	holder.deviceLinearLayout = convertView.findViewById(R.id.DeviceLinearLayout);
			holder.deviceInfoLinearLayout = convertView.findViewById(R.id.DeviceInfoLinearLayout);
        	holder.deviceCheckBox = (CheckBox)convertView.findViewById(R.id.DeviceCheckBox);
        	holder.deviceLabelTextView = (TextView)convertView.findViewById(R.id.DeviceLabelTextView);
        	holder.deviceTitleTextView = (TextView)convertView.findViewById(R.id.DeviceTitleTextView);

    		convertView.setTag(holder);
        // 既に存在していれば取得
    	} else {
			holder = (ViewHolder)convertView.getTag();
    	}	

    	// The entry is captured as final so each listener reports the entry bound in this call,
    	// since a recycled view gets fresh listeners on every bind.
    	final KeyValueEntry entry = items.get(position);

        // 当該データ・ビューの選択イベント
		holder.deviceLinearLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				if (task != null) {
					taskCompleted("TASK_MODE_LIST_ITEM_SELECTED", entry, "checked");
				}
			}
		});

		// チェックON/OFF
		holder.deviceCheckBox.setClickable(false);
		// The checkbox is made non-clickable so taps reach the row. The later setOnClickListener
		// in the download-instrument branch makes it clickable again, so in that mode the checkbox
		// reports its own taps.
		holder.deviceCheckBox.setChecked(entry.isSelected);

		// チェックモード
		if ("CHECK_MODE_BLACK_LIST".equals(checkMode)) {
			// The label is hidden and the value is shown as the title instead.
			holder.deviceLabelTextView.setVisibility(View.GONE);
			holder.deviceLabelTextView.setText(entry.value);
			holder.deviceTitleTextView.setText(entry.value);
		// アップロード
        } else if ("CHECK_MODE_UPLOAD_LIST".equals(checkMode)) {
			holder.deviceLabelTextView.setText(entry.value);
            // ラベル未設定
            if (FenvaDorUtil.isNullOrNone(entry.optionText)) {
            	// An entry without optionText shows the no-name placeholder in the dimmed color,
            	// and both branches set a color because the view may be recycled.
            	holder.deviceTitleTextView.setTextColor(list_no_text_color);
            	holder.deviceTitleTextView.setText(R.string.no_name_set);
            // ラベル設定
            } else {
	        	holder.deviceTitleTextView.setTextColor(data_text_color);
 	            holder.deviceTitleTextView.setText(entry.optionText);
            }
		} else if ("CHECK_MODE_DOWNLOAD_INSTRUMENT_LIST".equals(checkMode)) {
			holder.deviceLabelTextView.setVisibility(View.GONE);
			holder.deviceLabelTextView.setText(entry.value);
			holder.deviceTitleTextView.setText(entry.value);
			// 装置のビュー
			holder.deviceInfoLinearLayout.setBackgroundResource(bg_id);
			// The info area reports a selector action with its own touch feedback, separate from
			// the list-item action sent by the row and checkbox.
			holder.deviceInfoLinearLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View paramView) {
					if (task != null) {
						taskCompleted("TASK_MODE_SELECTOR_ITEM_SELECTED", entry, "checked");
					}
				}
			});
			// チェックボックスのビュー
			holder.deviceCheckBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View paramView) {
					if (task != null) {
						taskCompleted("TASK_MODE_LIST_ITEM_SELECTED", entry, "checked");
					}
				}
			});
		// ダウンロード
        } else if ("CHECK_MODE_DOWNLOAD_DEVICE_LIST".equals(checkMode)) {
        	holder.deviceLabelTextView.setText(entry.value);
            // ラベル未設定時
            if (FenvaDorUtil.isNullOrNone(entry.optionText)) {
            	holder.deviceTitleTextView.setTextColor(list_no_text_color);
            	holder.deviceTitleTextView.setText(R.string.no_name_set);
            // ラベル設定時
            } else {
            	holder.deviceTitleTextView.setTextColor(data_text_color);
            	holder.deviceTitleTextView.setText(entry.optionText);
            }
        }

        return convertView;
    }
    
	/**
	 * タスク完了
	 * @param taskMode タスクモード
	 * @param result 結果
	 * @param uri URI名
	 */
	protected void taskCompleted(String taskMode, KeyValueEntry result, String uri) {
		// Does nothing without a listener, so callers need no null check of their own.
		if (task != null) {
	        Map<String, Object> resultMap = new HashMap<String, Object>();
	        resultMap.put("TASK_MODE", taskMode);
	        resultMap.put("RESULT", result);
	        resultMap.put("URI", uri);
			task.taskCompleted(resultMap);
		}
	}
}
