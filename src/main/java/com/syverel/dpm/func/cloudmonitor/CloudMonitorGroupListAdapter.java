/*
 * Renders measurement-group entries as list rows that show a permission icon and the group name,
 * and turns a tap on a row into a result map sent to a TaskCompleteListener. Rows are inflated
 * once and reused, with their child views cached in a ViewHolder kept as the row's tag. Taps and
 * the public taskCompleted method both send maps with the same three keys, TASK_MODE, RESULT and
 * URI. Nothing is sent when no listener was given.
 */
package com.syverel.dpm.func.cloudmonitor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudMonitorGroupListAdapter extends KeyValueEntryArrayAdapter {
    protected LayoutInflater inflater;
    protected int viewResourceId;
    /**
     * May be null; both places that report a result check it first.
     */
    protected TaskCompleteListener task;

    public CloudMonitorGroupListAdapter(Context context, int viewResourceId, List<KeyValueEntry> list, TaskCompleteListener task) {
        super(context, viewResourceId, list);
        this.viewResourceId = viewResourceId;
        this.task = task;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    protected ViewHolder initViewHolder(View view) {
        ViewHolder holder = new ViewHolder();

        holder.dataLinearLayout = view;
        // Both ids must exist in the layout passed as viewResourceId, or these fields stay null.
        holder.permissionImageView = view.findViewById(R.id.PermissionImageView);
        holder.groupNameTextView = view.findViewById(R.id.GroupNameTextView);

        return holder;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A recycled row already carries its ViewHolder in its tag, so only new rows are inflated
        // and looked up.
        if (convertView == null) {
            convertView = inflater.inflate(viewResourceId, null);
            holder = initViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        initView(holder, items.get(position));

        return convertView;
    }

    protected void initView(ViewHolder holder, KeyValueEntry entry) {
        // The listener is replaced on each bind, so a reused row reports the entry it shows now,
        // not the one it showed before.
        holder.dataLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (task != null) {
                    Map<String, Object> result = new HashMap<String, Object>();
                    result.put("TASK_MODE", "TASK_MODE_LIST_ITEM_SELECTED");
                    result.put("RESULT", entry);
                    result.put("URI", "selected");
                    task.taskCompleted(result);
                }
            }
        });
        // Only the exact text "writable" shows the cloud_ok icon; null or any other value shows
        // cloud_ng.
        if ("writable".equals(entry.optionText)) {
            holder.permissionImageView.setImageResource(R.drawable.cloud_ok);
        } else {
            holder.permissionImageView.setImageResource(R.drawable.cloud_ng);
        }

        holder.groupNameTextView.setText(entry.value);
    }

    /**
     * Builds the same map shape as a tap, but with the caller's mode and uri instead of the fixed
     * selection values.
     */
    public void taskCompleted(String mode, KeyValueEntry entry, String uri) {
        if (task != null) {
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("TASK_MODE", mode);
            result.put("RESULT", entry);
            result.put("URI", uri);
            task.taskCompleted(result);
        }
    }

    protected static class ViewHolder {
        public View dataLinearLayout;
        public ImageView permissionImageView;
        public TextView groupNameTextView;
    }
}
