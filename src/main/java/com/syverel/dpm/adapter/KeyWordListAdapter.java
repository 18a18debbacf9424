/*
 * Shows keyword entries, each with a delete button, and hides the row being dragged. Deletes are
 * reported to the listener with the URI "delete". Every data change writes the whole list back
 * through AppUtil.setTagList.
 */
package com.syverel.dpm.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;

import java.util.List;

public class KeyWordListAdapter extends DynamicListAdapter {
    private static class ViewHolder {
        public TextView keyWordTextView;

        public ImageButton keyWordDeleteImageButton;
    }

    public KeyWordListAdapter(
            Context context,
            int viewResourceId,
            List<KeyValueEntry> items,
            TaskCompleteListener task) {
        super(context, viewResourceId, items, task);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // RecyclerViewのViewHolderみたいなもの
        ViewHolder holder;

        // 再利用できるビューがあるか
        if (convertView == null) {
            // リストで使うレイアウトから View を作成
            convertView = inflater.inflate(viewResourceId, null);

            //ListViewの要素事に対して素早くgetViewを実行できるように、と viewHolderを使う
            holder = new ViewHolder();

            holder.keyWordTextView = (TextView) convertView.findViewById(R.id.KeyWordTextView);
            holder.keyWordDeleteImageButton = (ImageButton) convertView.findViewById(R.id.KeyWordDeleteImageButton);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Hides only the row whose id equals the dragged item's id. Other rows, and all rows when
        // no drag is active, are shown.
        if (dragItemId == INVALID_ID) {
            convertView.setVisibility(View.VISIBLE);
        } else {
            if (getItemId(position) == dragItemId) {
                convertView.setVisibility(View.INVISIBLE);
            } else {
                convertView.setVisibility(View.VISIBLE);
            }
        }

        KeyValueEntry entry = items.get(position);
        // The text is the entry's value.
        holder.keyWordTextView.setText(entry.value);
        holder.keyWordDeleteImageButton.setTag(entry);
        // The shared onTouch keeps the row's grandparent from intercepting the gesture, so the
        // press reaches the delete button.
        holder.keyWordDeleteImageButton.setOnTouchListener(this);
        holder.keyWordDeleteImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyValueEntry entry = (KeyValueEntry) v.getTag();
                taskCompleted("TASK_MODE_LIST_ITEM_SELECTED", entry, "delete");
            }
        });

        return convertView;
    }

    /**
     * Saves after every notification, without the change check DeviceListAdapter uses, so
     * unchanged data is written again.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        AppUtil.setTagList(context, getItems());
    }
}
