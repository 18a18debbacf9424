/*
 * Shows home menu entries as tiles with an icon, a label and an optional badge. A tap on a tile is
 * reported to a TaskCompleteListener as a map holding the tapped entry and the URI "selected".
 * Unlike the DynamicListAdapter subclasses, it has no item ids or drag handling.
 */
package com.syverel.dpm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeMenuListAdapter extends KeyValueEntryArrayAdapter {
    /**
     * Holds the tile's child views on the row tag, so recycled rows skip the lookups.
     */
    private static class ViewHolder {
        public FrameLayout menuFrameLayout;
        public ImageView menuImageView;
        public ImageView badgeImageView;
        public TextView menuTextView;
    }

    protected Context context;
    protected int viewResourceId;
    protected List<KeyValueEntry> items;
    protected LayoutInflater inflater;
    protected TaskCompleteListener task = null;

    public HomeMenuListAdapter(Context context, int viewResourceId, List<KeyValueEntry> items, TaskCompleteListener task) {
        super(context, viewResourceId, items);
        this.context = context;
        this.viewResourceId = viewResourceId;
        this.items = items;
        this.task = task;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // RecyclerViewのViewHolderみたいなもの
        ViewHolder holder;

        // 再利用できるビューがあるか
        if (convertView == null) {
            // リストで使うレイアウトから View を作成
            convertView = inflater.inflate(viewResourceId, null);

            // ListViewの要素事に対して素早くgetViewを実行できるように、と viewHolderを使う
            holder = new ViewHolder();

            holder.menuFrameLayout = (FrameLayout) convertView.findViewById(R.id.MenuFrameLayout);
            holder.menuImageView = (ImageView) convertView.findViewById(R.id.MenuImageView);
            holder.badgeImageView= (ImageView) convertView.findViewById(R.id.BadgeImageView);
            holder.menuTextView = (TextView) convertView.findViewById(R.id.MenuTextView);

            convertView.setTag(holder);
        } else {
            // 保持しておいた viewHolder を取り出す
            holder = (ViewHolder) convertView.getTag();
        }

        final KeyValueEntry entry = items.get(position);

        // The entry travels on the frame's tag, so the click listener reads whichever entry the
        // recycled view shows at tap time.
        holder.menuFrameLayout.setTag(entry);
        holder.menuFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyValueEntry entry = (KeyValueEntry) v.getTag();
                taskCompleted("TASK_MODE_LIST_ITEM_SELECTED", entry, "selected");
            }
        });

        // entry.value is the label text.
        holder.menuTextView.setText(entry.value);
        // Each entry must carry an Integer drawable id under $ResourceId. A missing value makes
        // the unboxing throw a NullPointerException.
        int resourceId = (Integer) entry.optionMap.get("$ResourceId");
        holder.menuImageView.setImageResource(resourceId);
        // The badge follows isSelected. Both states are set because a recycled tile may still show
        // the previous entry's badge, and GONE removes the badge from the layout rather than
        // leaving empty space.
        if (entry.isSelected) {
            holder.badgeImageView.setVisibility(View.VISIBLE);
        } else {
            holder.badgeImageView.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Builds the same map shape as DynamicListAdapter.taskCompleted: TASK_MODE, RESULT and URI.
     * With no listener, the tap is dropped.
     */
    public void taskCompleted(String taskMode, KeyValueEntry entry, String uri) {
        if (task != null) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("TASK_MODE", taskMode);
            map.put("RESULT", entry);
            map.put("URI", uri);
            task.taskCompleted(map);
        }
    }
}
