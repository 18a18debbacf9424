/*
 * Draws each device row as its address text and a version-up image button. Inflated rows are
 * reused through a ViewHolder stored in the view tag. The row being dragged is hidden. Tapping a
 * row's button calls the inherited taskCompleted with TASK_MODE_LIST_ITEM_SELECTED, the row's
 * entry and "selected", the values the activity's taskCompleted checks for.
 */
package com.syverel.dpm.firmware;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;
import com.syverel.dpm.adapter.DynamicListAdapter;

import java.util.List;

/**
 * 　接続デバイスリストアダプタ
 */
public class RecoveryDeviceListAdapter extends DynamicListAdapter {

    private int debug = 0;

    public RecoveryDeviceListAdapter(Context context,
                                     int viewResourceId,
                                     List<KeyValueEntry> items,
                                     TaskCompleteListener taskCompleteListener) {
        super(context, viewResourceId, items, taskCompleteListener);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        View view = convertView;
        if(view == null) {

            // Inflated only when no recycled view is offered; the holder is kept in the tag so the
            // findViewById lookups run once per view.
            view = inflater.inflate(viewResourceId, null);

            holder = new ViewHolder();

            holder.deviceAddressTextView = (TextView)view.findViewById(R.id.DeviceAddressTextView);
            holder.deviceVersionUpButton = (ImageView)view.findViewById(R.id.DeviceVersionUpButton);

            view.setTag(holder);

        } else {

            holder = (ViewHolder)view.getTag();
        }

        // With no drag active (INVALID_ID), every row is visible. During a drag only the row whose
        // id equals dragItemId is hidden, and every other row is set visible explicitly because a
        // recycled view may still be hidden from an earlier drag.
        if(dragItemId == INVALID_ID) {

            view.setVisibility(View.VISIBLE);
        }
        else {

            if(getItemId(position) == dragItemId) {

                view.setVisibility(View.INVISIBLE);
            }
            else {

                view.setVisibility(View.VISIBLE);
            }
        }

        KeyValueEntry entry = items.get(position);

        // A null key is shown as an empty address rather than failing.
        String address = entry.key != null ? entry.key : "";
        if(debug > 2) Log.v("HOGE", "[" + position + "]=" + address);
        holder.deviceAddressTextView.setText(address);

        // The entry rides in the button's tag and the click handler reads it back from the clicked
        // view, so a recycled view reports the entry it was last bound to.
        holder.deviceVersionUpButton.setTag(entry);
        holder.deviceVersionUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                KeyValueEntry entry = (KeyValueEntry)view.getTag();

                taskCompleted("TASK_MODE_LIST_ITEM_SELECTED", entry, "selected");
            }
        });

        return view;

    } // getView

    /**
     * Caches a row's child views so a recycled view needs no new lookups.
     */
    private static class ViewHolder {
        public TextView deviceAddressTextView;
        public ImageView deviceVersionUpButton;
    } // class ViewHolder
}
