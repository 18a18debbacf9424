/*
 * Binds each KeyValueEntry's value to a row that has a delete button, and reports to the
 * TaskCompleteListener given at construction. The delete button sends TASK_MODE_LIST_ITEM_SELECTED
 * with URI delete through the base class's taskCompleted. Every notifyDataSetChanged sends
 * TASK_MODE_DATA_LIST_UPDATED with the current items, which DrawingWorkListActivity saves to its
 * file.
 */
package com.syverel.dpm.func.drawing;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;
import com.syverel.dpm.adapter.DynamicListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrawingWorkListAdapter extends DynamicListAdapter {

    public DrawingWorkListAdapter(Context context, int viewResourceId, List<KeyValueEntry> items, TaskCompleteListener task) {
        super(context, viewResourceId, items, task);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(viewResourceId, null);

            holder = new ViewHolder();
            holder.workListTextView = (TextView) convertView.findViewById(R.id.WorkListTextView);
            holder.workListDeleteImageButton = (ImageButton) convertView.findViewById(R.id.WorkListDeleteImageButton);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Hide the item that is currently being dragged.
        if (dragItemId == INVALID_ID) {
            convertView.setVisibility(View.VISIBLE);
        } else {
            // Only the row whose id equals dragItemId is hidden. Every other row is made visible
            // again, because recycled views may still be invisible from an earlier bind.
            if (getItemId(position) == dragItemId) {
                convertView.setVisibility(View.INVISIBLE);
            } else {
                convertView.setVisibility(View.VISIBLE);
            }
        }

        KeyValueEntry entry = items.get(position);
        holder.workListTextView.setText(entry.value);

        // The click handler reads the entry from the button's tag at click time, so a recycled row
        // reports the entry it currently shows.
        holder.workListDeleteImageButton.setTag(entry);
        holder.workListDeleteImageButton.setOnTouchListener(this);
        holder.workListDeleteImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyValueEntry entry = (KeyValueEntry) v.getTag();
                taskCompleted("TASK_MODE_LIST_ITEM_SELECTED", entry, "delete");
            }
        });

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Refreshes the list first, then reports the change. With no listener, only the refresh
        // happens.
        super.notifyDataSetChanged();

        if (task != null) {
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("TASK_MODE", "TASK_MODE_DATA_LIST_UPDATED");
            result.put("RESULT", getItems());

            task.taskCompleted(result);
        }
    }

    /**
     * Stored in the row's tag so a recycled row skips the findViewById calls.
     */
    private static class ViewHolder {
        public TextView workListTextView;
        public ImageButton workListDeleteImageButton;
    }
}
