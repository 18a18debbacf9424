package com.syverel.dpm.func.lux;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;
import com.syverel.dpm.adapter.DynamicListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 輝度測定機能のデータ一覧アダプタ.
 */
public class LuxDataListAdapter
        extends DynamicListAdapter {
        
    
    /** 編集モードフラグ */
    protected boolean isEditMode = false;
    
    /** リソースID */
    protected int viewResourceId;
    
    /** タスク */
    protected TaskCompleteListener task;
    
    /** 値なしテキスト */
    protected String noValueText = "";
    
    /** インフレータ */
    protected LayoutInflater inflater;
    
    
    /**
     * コンストラクタ.
     *
     * @param context  コンテキスト
     * @param resource リソースID
     * @param objects  データリスト
     * @param task     タスクコンプリートリスナ
     */
    public LuxDataListAdapter(Context context, int resource, List<KeyValueEntry> objects, TaskCompleteListener task) {
        // The task also goes to the superclass. The copy kept here is used by taskCompleted below.
        super(context, resource, objects, task);

        viewResourceId = resource;
        this.task = task;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Placeholder shown in a row that has no value.
        noValueText = context.getResources().getString(R.string.no_dot_value);
    }
    
    
    /**
     * 行ビューの取得.
     *
     * @param position    位置
     * @param convertView 行ビュー
     * @param parent      行ビューの親
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        // 行ビューの生成
        View view; // ListViewのItemView
        LuxValueHolder holder; // ViewHolder

        // Rows are recycled. A holder is created once per inflated view and carried in its tag.
        if (convertView == null) {
            // キャッシュがなければ、新しく作成
            view = inflater.inflate(viewResourceId, null);
            // ViewHolderを生成
            holder = LuxValueHolder.createHolder(view);
            view.setTag(holder);
        } else {
            // キャッシュがあれば、そこから取得
            view = convertView;
            // ViewHolderを取得
            holder = (LuxValueHolder) view.getTag();
        }
        
        // A dragItemId of INVALID_ID means no drag is in progress. Every branch sets visibility
        // explicitly, because a recycled view may still be INVISIBLE from the dragged row.
        if (dragItemId == INVALID_ID) {
            view.setVisibility(View.VISIBLE);
        } else if (getItemId(position) == dragItemId) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
        }

        // データを取得
        KeyValueEntry entry = items.get(position);
        
        if (isEditMode) {
            // The entry travels in the checkbox tag, so the listener updates whatever entry the
            // recycled row shows now.
            holder.dataCheckBox.setTag(entry);
            holder.dataCheckBox.setVisibility(View.VISIBLE);
            // This does not fire the listener below, which is a click listener and not a
            // checked-change listener.
            holder.dataCheckBox.setChecked(entry.isSelected);
            holder.dataCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    KeyValueEntry _entry = (KeyValueEntry) v.getTag();
                    _entry.isSelected = cb.isChecked();
                }
            });
        } else {
            // Outside edit mode the checkbox is hidden and takes no space.
            holder.dataCheckBox.setVisibility(View.GONE);
        }

        // No.の表示
        holder.dataNumberTextView.setText(String.valueOf(position + 1));
        
        // データのセット
        String dataValue = (String) entry.optionMap.get("value");
        // When FenvaDorUtil.isNullOrNone holds, the placeholder is shown and the unit is blanked so a
        // stale unit from a recycled row does not remain.
        if (FenvaDorUtil.isNullOrNone(dataValue)) {
            holder.dataValueTextView.setText(noValueText);
            holder.dataUnitTextView.setText("");
        } else {
            holder.dataValueTextView.setText(dataValue);
            holder.dataUnitTextView.setText((String) entry.optionMap.get("unit"));
        }

        // 行ビューを返す
        return view;
    }
    
    
    /**
     * タスク・コンプリート値を登録.
     *
     * @param taskMode 処理モード
     * @param entry    エントリ
     * @param uri      URI
     */
    @Override
    public void taskCompleted(String taskMode, KeyValueEntry entry, String uri) {
        // Repackages the values into the TASK_MODE, RESULT and URI map that listeners read.
        // Without a task nothing is sent.
        if (task != null) {
            Map<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put("TASK_MODE", taskMode);
            resultMap.put("RESULT", entry);
            resultMap.put("URI", uri);
            task.taskCompleted(resultMap);
        }
    }
    

} // end class LuxDataListAdapter.
