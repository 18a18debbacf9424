/*
 * Base adapter for reorderable lists. It gives each entry an id from a counter that only grows,
 * and keeps the id of the dragged entry so subclasses can hide its row. Row actions are forwarded
 * to a TaskCompleteListener as a map. add, set, clear and remove update the id map alongside the
 * item list.
 */
package com.syverel.dpm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;
import com.fenvador.android.util.task.TaskCompleteListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicListAdapter extends KeyValueEntryArrayAdapter implements View.OnTouchListener {
    public final int INVALID_ID = -1;

    /**
     * Entry-to-id map. Ids come from id, which only increases, so a removed entry's id is never
     * handed out again.
     */
    HashMap<KeyValueEntry, Integer> mIdMap = new HashMap<KeyValueEntry, Integer>();
    private int id = 0;
    protected LayoutInflater inflater;
    protected TaskCompleteListener task = null;
    protected long dragItemId = INVALID_ID;
    protected int viewResourceId;

    public DynamicListAdapter(Context context, int viewResourceId, List<KeyValueEntry> items, TaskCompleteListener task) {
        super(context, viewResourceId, items);

        this.context = context;
        this.viewResourceId = viewResourceId;
        this.items = items;
        this.task = task;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Entries passed in get ids 0, 1, 2 and so on in list order.
        for (int i = 0; i < items.size(); i++) {
            mIdMap.put(items.get(i), id++);
        }
    }

    /**
     * An out-of-range position stores INVALID_ID, which ends drag hiding.
     */
    public void setDragItemPosition(int position) {
        dragItemId = getItemId(position);
    }

    /**
     * Returns INVALID_ID (-1) for a negative position, a position at or past the end, or an entry
     * with no id.
     */
    @Override
    public long getItemId(int position) {
        long result = INVALID_ID;
        if (position < 0) {
            result = INVALID_ID;
        } else if (position >= items.size()) {
            result = INVALID_ID;
        } else {
            KeyValueEntry item = getItem(position);
            if (mIdMap.containsKey(item)) {
                result = mIdMap.get(item);
            }
        }
        return result;
    }

    @Override
    public void add(KeyValueEntry item) {
        super.add(item);
        mIdMap.put(item, id++);
    }

    public void set(int position, KeyValueEntry item) {
        items.set(position, item);
        // The new entry gets a fresh id, so a row showing it no longer matches an old dragItemId.
        mIdMap.put(item, id++);
    }

    @Override
    public void clear() {
        items.clear();
        mIdMap.clear();
    }

    @Override
    public void remove(KeyValueEntry item) {
        items.remove(item);
        mIdMap.remove(item);
    }

    /**
     * Declares to the list that ids are not stable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Asks the view's grandparent not to intercept the rest of this gesture. Returns false, so the
     * view's own click handling still runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        v.getParent().getParent().requestDisallowInterceptTouchEvent(true);
        return false;
    }

    /**
     * Packs TASK_MODE, RESULT (the entry) and URI into a map for the listener. Does nothing when
     * no listener was given.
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
