/*
 * Shows memory entries as rows with a checkbox and a title, building each row from the layout
 * passed to the constructor and reusing rows through a ViewHolder kept in the view tag. A row can
 * be selected only when its entry's optionText is "1"; any other row is disabled, unchecked and
 * drawn in the no-data color. Tapping the checkbox or the title of a selectable row flips the
 * entry's isSelected flag and passes the entry to the constructor's listener, inside a map with
 * TASK_MODE, RESULT and URI keys.
 */
package com.syverel.dpm.func.battery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * @ClassName: BatteryMemoryListAdapter
 * @Description: メモリリストのカスタムアダプタ
 */
public class BatteryMemoryListAdapter extends KeyValueEntryArrayAdapter
{
/**
 * Listener that receives selection results; when it is null, taskCompleted does nothing.
 */
protected TaskCompleteListener task = null;
protected int viewResourceId = 0;
protected LayoutInflater inflater = null;
/**
 * Both colors are resolved once in the constructor; the first is used for rows that can't be
 * selected, the second for rows that can.
 */
protected int list_no_text_color = 0;
protected int data_text_color = 0;

/**
 * Holds the three child views of a row, so they are looked up only when the row is first inflated.
 */
protected static class ViewHolder
{
	public LinearLayout dataListLinearLayout = null;
	public CheckBox dataCheckBox = null;
	public TextView dataTitleTextView = null;
}

/**
 * 
 * @Title: BatteryMemoryListAdapter
 * @Description: コンストラクタ
 * @param context コンテキスト
 * @param viewResourceId リソースID
 * @param items データ
 * @param task コールバック
 */
public BatteryMemoryListAdapter(final Context context, final int viewResourceId, final List<KeyValueEntry> items, final TaskCompleteListener task)
{
    super(context, viewResourceId, items);
	
	this.viewResourceId = viewResourceId;
	this.task = task;
	
	this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	list_no_text_color = ContextCompat.getColor(context, R.color.list_no_text_color);
	data_text_color = ContextCompat.getColor(context, R.color.data_text_color);
}

/**
 * 
 * @Title: initViewHolder
 * @Description: ViewHolderの初期化
 * @param view 対象
 * @return ViewHolder
 */
protected ViewHolder initViewHolder(final View view)
{
	ViewHolder viewHolder = new ViewHolder();

	viewHolder.dataListLinearLayout = (LinearLayout)view.findViewById(R.id.DataListLinearLayout);
	viewHolder.dataCheckBox = (CheckBox)view.findViewById(R.id.DataCheckBox);
	viewHolder.dataTitleTextView  = (TextView)view.findViewById(R.id.DataTitleTextView);
	
	return viewHolder;
}

@Override
public View getView(final int position, final View convertView, final ViewGroup parent)
{
	View view = convertView;
	ViewHolder holder = null;
	if (view == null)
    {
		// The row is inflated without a parent, so the layout parameters on the XML root are not
		// applied.
		view = this.inflater.inflate(this.viewResourceId, null);
		holder = initViewHolder(view);
		// The else branch below depends on every row built here carrying its holder as the tag.
		view.setTag(holder);
    }
	else
	{
		holder = (ViewHolder)view.getTag();
	}
	final KeyValueEntry entry = this.items.get(position);
	// Every field is rebound here because a recycled row may still show the checked state and
	// listeners of an earlier entry.
	initView(holder, entry);
	
	return view;
}

/**
 * 
 * @Title: initView
 * @Description: ViewHolderを使用した表示の初期化
 * @param viewHolder 対象
 * @param entry データ
 */
protected void initView(final ViewHolder viewHolder, final KeyValueEntry entry)
{
	// Only the exact text "1" makes a row selectable; null or any other value takes the disabled
	// branch.
	if("1".equals(entry.optionText))
	{
		viewHolder.dataListLinearLayout.setEnabled(true);
		viewHolder.dataCheckBox.setEnabled(true);

		// The entry is stored as the tag so the click handler reads the entry bound to this row at
		// click time, not one from an earlier bind.
		viewHolder.dataCheckBox.setTag(entry);
		viewHolder.dataCheckBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				CheckBox checkBox = (CheckBox)view;
				KeyValueEntry entry = (KeyValueEntry)view.getTag();
				// The model flag is flipped first, and the box is then set to match it, so the box
				// always shows isSelected.
				entry.isSelected = !entry.isSelected;
				
				checkBox.setChecked(entry.isSelected);
				
				taskCompleted("TASK_MODE_LIST_ITEM_SELECTED", entry, "memory");
			}
		});
		viewHolder.dataCheckBox.setChecked(entry.isSelected);
		
		viewHolder.dataTitleTextView.setTextColor(data_text_color);
		viewHolder.dataTitleTextView.setText(entry.value);

		viewHolder.dataTitleTextView.setTag(entry);
		viewHolder.dataTitleTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                KeyValueEntry entry = (KeyValueEntry)view.getTag();
                entry.isSelected = !entry.isSelected;
             
                // The clicked view here is the title, so the row's checkbox is reached through the
                // captured holder.
                viewHolder.dataCheckBox.setChecked(entry.isSelected);

                taskCompleted("TASK_MODE_LIST_ITEM_SELECTED", entry, "memory");
            }
        });
	}
	else
	{
		viewHolder.dataListLinearLayout.setEnabled(false);
		viewHolder.dataCheckBox.setEnabled(false);
		viewHolder.dataCheckBox.setChecked(false);

		viewHolder.dataTitleTextView.setTextColor(list_no_text_color);
		viewHolder.dataTitleTextView.setText(entry.value);
		// The title's tag and listener are cleared so a recycled row no longer toggles an entry.
		viewHolder.dataTitleTextView.setTag(null);
		viewHolder.dataTitleTextView.setOnClickListener(null);
	}
}

/**
 * 
 * @Title: taskCompleted
 * @Description: タスク，コールバック
 * @param taskMode	タスクモード
 * @param entry　	選択された項目
 * @param uri	URI
 */
public void taskCompleted(final String taskMode, final KeyValueEntry entry, final String uri)
{
	// The result map is built only when a listener exists.
	if(task != null)
	{
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("TASK_MODE", taskMode);
		resultMap.put("RESULT", entry);
		resultMap.put("URI", uri);
		task.taskCompleted(resultMap);
	}
}


}
