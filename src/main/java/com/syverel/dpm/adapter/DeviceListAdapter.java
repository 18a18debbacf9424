/*
 * Builds one list row per device entry from the entry's optionMap. It picks icons, the signal
 * image, the label and the name text from the keys address, DEVICE_STATUS, $DEVICE_UPDATE, IDN,
 * rf_strength, model, serial and instrument. Taps on the row, the update badge, the delete button
 * and the disconnect button all go to taskCompleted with the mode TASK_MODE_LIST_ITEM_SELECTED.
 * Each carries a URI of "selected", "icon", "delete" or "disconnect", so one listener can tell
 * them apart. Item ids and hiding the dragged row come from DynamicListAdapter. With autoSave on,
 * a data change writes the device list through AppUtil, but only when its text form differs from
 * the last saved one.
 */
package com.syverel.dpm.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;

import java.util.List;
import java.util.Map;

public class DeviceListAdapter extends DynamicListAdapter {
    /**
     * Caches the row's child views on the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    private static class ViewHolder {
        public View deviceIconLinearLayout;
        public ImageView deviceCommunicationTypeImageView;
        public ImageView deviceSignalStrengthImageView;

        public View deviceLinearLayout;
        public TextView deviceLabelTextView;
        public TextView deviceTitleTextView;
        public ImageButton deviceDeleteImageButton;
        public ImageButton deviceDisconnectImageButton;
    }

    /**
     * When mode equals this value, the delete and disconnect buttons are removed from the layout.
     * Any other mode, including null, leaves their visibility to getView.
     */
    public static final String MODE_NO_BUTTON = "MODE_NO_BUTTON";
    protected String mode = null;
    /**
     * Title colours resolved once in the constructor: nameColor for a set instrument name,
     * noNameColor for the placeholder text.
     */
    protected int nameColor = 0;
    protected int noNameColor = 0;
    protected boolean autoSave = false;
    protected String noNameSetText;
    /**
     * Text form of the device list at the last save, compared in notifyDataSetChanged to skip
     * saves when nothing changed.
     */
    String lastListText = "";

    /**
     * Extra logging in getView runs only when this exceeds 2, so at 0 nothing is logged.
     */
    private int debug = 0;

    /**
     * Leaves mode null, so rows show their buttons.
     */
    public DeviceListAdapter(
            Context context,
            int viewResourceId,
            List<KeyValueEntry> items,
            TaskCompleteListener task) {
        super(context, viewResourceId, items, task);
        this.noNameSetText = context.getResources().getString(R.string.no_name_set);
        this.nameColor = ContextCompat.getColor(context, R.color.list_text_color);
        this.noNameColor = ContextCompat.getColor(context, R.color.list_no_text_color);
    }

    public DeviceListAdapter(Context context, int viewResourceId, List<KeyValueEntry> items, TaskCompleteListener task, String mode) {
        super(context, viewResourceId, items, task);
        this.mode = mode;
        this.noNameSetText = context.getResources().getString(R.string.no_name_set);
        this.nameColor = ContextCompat.getColor(context, R.color.list_text_color);
        this.noNameColor = ContextCompat.getColor(context, R.color.list_no_text_color);
    }

    /**
     * Read on each notifyDataSetChanged, so turning it on saves nothing until the next change
     * notification.
     */
    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * Every branch below sets visibility and listeners explicitly, because a recycled row still
     * carries the state of the entry it showed before.
     */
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

            holder.deviceIconLinearLayout = convertView.findViewById(R.id.DeviceIconLinearLayout);
            holder.deviceCommunicationTypeImageView = (ImageView) convertView.findViewById(R.id.DeviceCommunicationTypeImageView);
            holder.deviceSignalStrengthImageView = (ImageView) convertView.findViewById(R.id.DeviceSignalStrengthImageView);
            holder.deviceLinearLayout = convertView.findViewById(R.id.DeviceLinearLayout);
            holder.deviceLabelTextView = (TextView) convertView.findViewById(R.id.DeviceLabelTextView);
            holder.deviceTitleTextView = (TextView) convertView.findViewById(R.id.DeviceTitleTextView);
            holder.deviceDeleteImageButton = (ImageButton) convertView.findViewById(R.id.DeviceDeleteImageButton);
            holder.deviceDisconnectImageButton = (ImageButton) convertView.findViewById(R.id.DeviceDisconnectImageButton);
            convertView.setTag(holder);
        } else {
            // 保持しておいた viewHolder を取り出す
            holder = (ViewHolder) convertView.getTag();
        }
        // Hides only the row whose id matches the dragged item's id. When no drag is active, every
        // row is shown.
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
        // A missing address becomes empty and is handled like a blank entry.
        String address = (String) entry.optionMap.get("address");
        if (address == null) {
            address = "";
        }
        String device_status = (String) entry.optionMap.get("DEVICE_STATUS");

        // Rows without an address act as empty slots: icons and buttons are hidden, both texts get
        // the common null string, and the row click listener is removed.
        if (FenvaDorUtil.isNullOrNone(address)) {
            holder.deviceIconLinearLayout.setVisibility(View.INVISIBLE);
            holder.deviceCommunicationTypeImageView.setVisibility(View.INVISIBLE);
            holder.deviceSignalStrengthImageView.setVisibility(View.INVISIBLE);
            holder.deviceLabelTextView.setText(R.string.common_null);
            holder.deviceTitleTextView.setText(R.string.common_null);

            holder.deviceLinearLayout.setTag(entry);
            holder.deviceLinearLayout.setOnClickListener(null);
            holder.deviceDeleteImageButton.setVisibility(View.INVISIBLE);
            holder.deviceDisconnectImageButton.setVisibility(View.INVISIBLE);

        } else {
            // Made visible again because a dummy-address branch below may have hidden the type
            // image on an earlier use of this row.
            holder.deviceIconLinearLayout.setVisibility(View.VISIBLE);
            holder.deviceCommunicationTypeImageView.setVisibility(View.VISIBLE);
            // Shows the badge icon and wires the icon tap only when $DEVICE_UPDATE has a value.
            // The status branches below can reset the icon to dongle_icon and drop this listener,
            // so the badge and its tap remain only for a non-dummy entry with IDN "yes" and a
            // rf_strength value.
            if (FenvaDorUtil.isNullOrNone((String) entry.optionMap.get("$DEVICE_UPDATE"))) {
                holder.deviceCommunicationTypeImageView.setImageResource(R.drawable.dongle_icon);
                holder.deviceIconLinearLayout.setOnClickListener(null);
            } else {
                holder.deviceCommunicationTypeImageView.setImageResource(R.drawable.dongle_badge_icon);
                holder.deviceIconLinearLayout.setTag(entry);
                holder.deviceIconLinearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KeyValueEntry entry = (KeyValueEntry) v.getTag();
                        taskCompleted("TASK_MODE_LIST_ITEM_SELECTED", entry, "icon");
                    }
                });
            }

            // Disconnected and timed-out devices hide the disconnect button. A non-dummy one shows
            // the fixed image rf_strength_4 rather than a measured value.
            if ("DEVICE_STATUS_DISCONNECTED".equals(device_status)
                    || "DEVICE_STATUS_TIMEOUT".equals(device_status)) {
                // A dummy address looks the same in every status: the dummy icon in the signal
                // slot, the type image hidden, no disconnect button and no icon tap.
                if (AppUtil.isDummyAddress(address)) {
                    holder.deviceSignalStrengthImageView.setVisibility(View.VISIBLE);
                    holder.deviceSignalStrengthImageView.setImageResource(R.drawable.dummy_device_icon);
                    holder.deviceDisconnectImageButton.setVisibility(View.INVISIBLE);
                    holder.deviceCommunicationTypeImageView.setVisibility(View.INVISIBLE);
                    holder.deviceIconLinearLayout.setOnClickListener(null);
                } else {
                    holder.deviceSignalStrengthImageView.setVisibility(View.VISIBLE);
                    holder.deviceSignalStrengthImageView.setImageResource(R.drawable.rf_strength_4);
                    holder.deviceDisconnectImageButton.setVisibility(View.INVISIBLE);
                    holder.deviceCommunicationTypeImageView.setImageResource(R.drawable.dongle_icon);
                    holder.deviceIconLinearLayout.setOnClickListener(null);
                }
            } else {
                String idn = (String) entry.optionMap.get("IDN");
                String rf_strength = (String) entry.optionMap.get("rf_strength");
                // Only a device with IDN "yes" and a signal value is shown with a measured signal
                // image and the disconnect button.
                if ("yes".equals(idn)
                        && !FenvaDorUtil.isNullOrNone(rf_strength)) {
                    if (AppUtil.isDummyAddress(address)) {
                        holder.deviceSignalStrengthImageView.setVisibility(View.VISIBLE);
                        holder.deviceSignalStrengthImageView.setImageResource(R.drawable.dummy_device_icon);
                        holder.deviceDisconnectImageButton.setVisibility(View.INVISIBLE);
                        holder.deviceCommunicationTypeImageView.setVisibility(View.INVISIBLE);
                        holder.deviceIconLinearLayout.setOnClickListener(null);
                    } else {
                        holder.deviceSignalStrengthImageView.setVisibility(View.VISIBLE);
                        // AppUtil maps the rf_strength text to an image, with rf_strength_4 as the
                        // fallback resource.
                        holder.deviceSignalStrengthImageView.setImageResource(AppUtil.getSignalStrengthResourceId(rf_strength, R.drawable.rf_strength_4));
                        holder.deviceDisconnectImageButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (AppUtil.isDummyAddress(address)) {
                        holder.deviceSignalStrengthImageView.setVisibility(View.VISIBLE);
                        holder.deviceSignalStrengthImageView.setImageResource(R.drawable.dummy_device_icon);
                        holder.deviceDisconnectImageButton.setVisibility(View.INVISIBLE);
                        holder.deviceCommunicationTypeImageView.setVisibility(View.INVISIBLE);
                        holder.deviceIconLinearLayout.setOnClickListener(null);
                    } else {
                        // Status is neither disconnected nor timed out, but IDN or the signal
                        // value is missing, so no signal image and no disconnect button are shown.
                        holder.deviceSignalStrengthImageView.setVisibility(View.INVISIBLE);
                        holder.deviceDisconnectImageButton.setVisibility(View.INVISIBLE);
                        holder.deviceCommunicationTypeImageView.setImageResource(R.drawable.dongle_icon);
                        holder.deviceIconLinearLayout.setOnClickListener(null);
                    }
                }
            }

            String model = (String) entry.optionMap.get("model");
            if (model == null) {
                model = "";
            }
            String serial = (String) entry.optionMap.get("serial");
            if (serial == null) {
                serial = "";
            }
            // The label is model, "#", serial. For model "X1" with no serial it reads "X1#", and
            // when both are missing the bare "#" is cleared to an empty label.
            String label = model + "#" + serial;
            if ("#".equals(label)) {
                label = "";
            }
            holder.deviceLabelTextView.setText(label);

            String instrument = (String) entry.optionMap.get("instrument");
            if (debug > 2) {
                Log.v("HOGE", "instrument=" + instrument + " : " + label);
            }
            // A blank instrument shows the no-name text in noNameColor. The colour is set on both
            // paths because the TextView is reused.
            if (FenvaDorUtil.isNullOrNone(instrument)) {
                instrument = noNameSetText;
                holder.deviceTitleTextView.setTextColor(noNameColor);
            } else {
                holder.deviceTitleTextView.setTextColor(nameColor);
            }
            holder.deviceTitleTextView.setText(instrument);

            holder.deviceLinearLayout.setTag(entry);
            holder.deviceLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KeyValueEntry entry = (KeyValueEntry) v.getTag();
                    taskCompleted("TASK_MODE_LIST_ITEM_SELECTED", entry, "selected");
                }
            });
            // Returns false, so the long press is reported as not handled by this row.
            holder.deviceLinearLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return false;
                }
            });
            // The delete button is shown for every entry that has an address, though initButton
            // may still remove it.
            holder.deviceDeleteImageButton.setVisibility(View.VISIBLE);
        }

        //
        //  ボタンの表示設定
        //
        initButton(holder, entry);

        return convertView;
    }

    /**
     * Runs after getView's visibility choices, so MODE_NO_BUTTON can override them with GONE,
     * which also frees the buttons' space. Otherwise it tags both buttons with the entry and wires
     * their clicks. The touch listener is this adapter's onTouch, which keeps the row's
     * grandparent from intercepting the gesture.
     */
    protected void initButton(ViewHolder holder, KeyValueEntry entry) {
        if (MODE_NO_BUTTON.equals(mode)) {
            holder.deviceDeleteImageButton.setVisibility(View.GONE);
            holder.deviceDisconnectImageButton.setVisibility(View.GONE);
        } else {
            holder.deviceDeleteImageButton.setTag(entry);
            holder.deviceDeleteImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KeyValueEntry entry = (KeyValueEntry) v.getTag();
                    taskCompleted("TASK_MODE_LIST_ITEM_SELECTED", entry, "delete");
                }
            });
            holder.deviceDeleteImageButton.setOnTouchListener(this);

            holder.deviceDisconnectImageButton.setTag(entry);
            holder.deviceDisconnectImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KeyValueEntry entry = (KeyValueEntry) v.getTag();
                    taskCompleted("TASK_MODE_LIST_ITEM_SELECTED", entry, "disconnect");
                }
            });
            holder.deviceDisconnectImageButton.setOnTouchListener(this);
        }
    }

    /**
     * Refreshes the list, then, with autoSave on, compares the text form of AppUtil's device maps
     * against lastListText. It writes through AppUtil.setDeviceList only on a difference, so
     * repeated notifications with unchanged data do not save again.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (autoSave) {
            List<Map> maplist = AppUtil.getDeviceMapList(getItems());
            String text = FenvaDorUtil.getDebugText(maplist, "\r\n");
            if (!lastListText.equals(text)) {
                AppUtil.setDeviceList(context, maplist);
                lastListText = text;
            }
        }
    }
}
