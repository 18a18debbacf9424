/*
 * Builds the rows of the event feature's device list. Each row shows a checkbox, a signal strength
 * icon, a "model#serial" label, the instrument name and an event status icon, all taken from the
 * entry's optionMap. getView reuses row views through a ViewHolder kept in the view tag and picks
 * one of three states. With no address, it shows blank placeholders. When disconnected or timed
 * out, it shows a fixed signal icon and no checkbox. When connected, only entries with "IDN" set
 * to "yes" and a signal strength get the checkbox, the signal icon and the status icon from
 * initButton. The inflater, items, dragItemId and name color fields come from DeviceListAdapter;
 * the constructor fills in the color and placeholder text.
 */
package com.syverel.dpm.func.event;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.adapter.DeviceListAdapter;

import java.util.List;

public class EventDeviceListAdapter extends DeviceListAdapter {
    /**
     * Logging level; any value above 2 logs each row's instrument and label.
     */
    private int debug = 3;

    /*
     * ViewHolderの実装
     */
    private static class ViewHolder {
        /** 選択CheckBox */
        public CheckBox deviceCheckBox;
        /** 電波強度イメージ */
        public ImageView deviceSignalStrengthImageView;
        /** 機器シリアル */
        public TextView deviceLabelTextView;
        /** 機器名 */
        public TextView deviceTitleTextView;
        /** イベントステータス(状態)を表示するImageView */
        public ImageView deviceStatImageView;
    }

    /**
     * When false, getView clears isSelected on every row that has an address and hides its
     * checkbox, whatever state was chosen above.
     */
    protected boolean showCheckBox;

    /**
     * コンストラクタ
     * @param context 親Activity等
     * @param viewResourceId 表示用レイアウト
     * @param items 表示対象リスト
     */
    public EventDeviceListAdapter(Context context, int viewResourceId, List<KeyValueEntry> items, TaskCompleteListener task, boolean showCheckBox) {
        // The parent is built first, then the placeholder text and the two name colors are loaded
        // from resources.
        super(context, viewResourceId, items, task);

        this.noNameSetText = context.getResources().getString(R.string.no_name_set);
        this.nameColor = ContextCompat.getColor(context, R.color.list_text_color);
        this.noNameColor = ContextCompat.getColor(context, R.color.list_no_text_color);
        this.showCheckBox = showCheckBox;
    }

    /**
     * Every branch sets visibility, checked state and colors explicitly, because a recycled row
     * still holds the previous item's settings.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // ビュー生成済か判定
        if (convertView == null) {
            // レイアウトファイルからビュー生成
            convertView = inflater.inflate(viewResourceId, null);

            // ビューホルダー生成
            holder = new ViewHolder();
            // インスタンスを取得
            holder.deviceCheckBox = (CheckBox) convertView.findViewById(R.id.DeviceCheckBox);
            holder.deviceSignalStrengthImageView = (ImageView) convertView.findViewById(R.id.DeviceSignalStrengthImageView);
            holder.deviceLabelTextView = (TextView) convertView.findViewById(R.id.DeviceLabelTextView);
            holder.deviceTitleTextView = (TextView) convertView.findViewById(R.id.DeviceTitleTextView);
            holder.deviceStatImageView = (ImageView) convertView.findViewById(R.id.DeviceStatImageView);
            // The holder is kept in the view tag, so a recycled convertView skips the findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A dragItemId of -1 means no drag is in progress. The row being dragged is made
        // INVISIBLE, so it keeps its space in the list.
        if (dragItemId == -1) {
            convertView.setVisibility(View.VISIBLE);
        } else if (getItemId(position) == dragItemId) {
            convertView.setVisibility(View.INVISIBLE);
        } else {
            convertView.setVisibility(View.VISIBLE);
        }

        final KeyValueEntry entry = items.get(position);
        // データ設定
        String addressTxt = (String) entry.optionMap.get("address");
        // A missing address is turned into an empty string before the no-address check.
        addressTxt = addressTxt != null ? addressTxt : "";
        // The tag is set on every pass, so a recycled checkbox always points at its current entry.
        holder.deviceCheckBox.setTag(entry);

        String connectStat = (String) entry.optionMap.get("DEVICE_STATUS");
        // Rows with no address show placeholders only. The showCheckBox handling and the label and
        // title code below are skipped for them.
        if (FenvaDorUtil.isNullOrNone(addressTxt)) {
            holder.deviceCheckBox.setVisibility(View.INVISIBLE);
            holder.deviceCheckBox.setChecked(false);
            holder.deviceCheckBox.setEnabled(false);
            holder.deviceSignalStrengthImageView.setVisibility(View.INVISIBLE);
            holder.deviceLabelTextView.setText(R.string.common_null);
            holder.deviceTitleTextView.setText(R.string.common_null);
            holder.deviceStatImageView.setVisibility(View.INVISIBLE);
        } else {
            // Disconnected and timed-out rows show the fixed rf_strength_4 icon and no checkbox or
            // status icon, but still get their label and title below.
            if ("DEVICE_STATUS_DISCONNECTED".equals(connectStat) || "DEVICE_STATUS_TIMEOUT".equals(connectStat)) {
                holder.deviceCheckBox.setVisibility(View.INVISIBLE);
                holder.deviceCheckBox.setChecked(false);
                holder.deviceCheckBox.setEnabled(false);
                holder.deviceSignalStrengthImageView.setVisibility(View.VISIBLE);
                holder.deviceSignalStrengthImageView.setImageResource(R.drawable.rf_strength_4);
                holder.deviceStatImageView.setVisibility(View.INVISIBLE);
            } else {
                String idnCheck = (String) entry.optionMap.get("IDN");
                String rfStrength = (String) entry.optionMap.get("rf_strength");

                // Both "IDN" equal to "yes" and a present signal strength are needed; a row
                // missing either is hidden like an unidentified device.
                if ("yes".equals(idnCheck) && !FenvaDorUtil.isNullOrNone(rfStrength)) {
                    holder.deviceCheckBox.setVisibility(View.VISIBLE);
                    holder.deviceCheckBox.setEnabled(true);
                    // The checkbox shows the state but does not take taps itself.
                    holder.deviceCheckBox.setClickable(false);
                    holder.deviceSignalStrengthImageView.setVisibility(View.VISIBLE);
                    // rf_strength_4 is given as the fallback argument for the strength lookup.
                    holder.deviceSignalStrengthImageView.setImageResource(AppUtil.getSignalStrengthResourceId(rfStrength, R.drawable.rf_strength_4));
                    initButton(holder, entry);
                } else {
                    holder.deviceCheckBox.setVisibility(View.INVISIBLE);
                    holder.deviceCheckBox.setChecked(false);
                    holder.deviceCheckBox.setEnabled(false);
                    holder.deviceSignalStrengthImageView.setVisibility(View.INVISIBLE);
                    holder.deviceStatImageView.setVisibility(View.INVISIBLE);
                }
            }
            // The checked state comes from entry.isSelected only when checkboxes are enabled for
            // this adapter.
            if (showCheckBox) {
                holder.deviceCheckBox.setChecked(entry.isSelected);
            } else {
                // This changes the entry itself, so a hidden checkbox can never leave an item
                // selected.
                entry.isSelected = false;
                holder.deviceCheckBox.setChecked(entry.isSelected);
                holder.deviceCheckBox.setVisibility(View.INVISIBLE);
            }

            String serial = (String) entry.optionMap.get("serial");
            String model = (String) entry.optionMap.get("model");
            model = model != null ? model : "";
            serial = serial != null ? serial : "";
            // A model "AB" with serial "12" gives "AB#12", and a model alone gives "AB#". With
            // both missing the result is "#", which is then blanked.
            String label = model + "#" + serial;
            if ("#".equals(label)) {
                label = "";
            }
            holder.deviceLabelTextView.setText(label);

            String title = (String) entry.optionMap.get("instrument");
            if (debug > 2) Log.v("HOGE", "instrument" + "=" + title + " : " + label);
            // A missing instrument name shows noNameSetText in noNameColor. Otherwise nameColor is
            // set again, since a recycled row may still carry the no-name color.
            if (FenvaDorUtil.isNullOrNone(title)) {
                title = noNameSetText;
                holder.deviceTitleTextView.setTextColor(noNameColor);
            } else {
                holder.deviceTitleTextView.setTextColor(nameColor);
            }
            holder.deviceTitleTextView.setText(title);
        }

        return convertView;
    }

    /**
     * Maps the "EVENT_STAT" string to a status icon: "1" is extracted, "2" not extracted, "3"
     * recording. "0", any other value or a missing value hides the icon. Only the identified
     * connected branch calls this; the other branches hide the icon themselves.
     */
    protected void initButton(ViewHolder holder, KeyValueEntry entry) {
        // リスト項目にイベントステータスを表示
        if ("0".equals(entry.optionMap.get("EVENT_STAT"))) {
            holder.deviceStatImageView.setVisibility(View.INVISIBLE);
        } else if ("1".equals(entry.optionMap.get("EVENT_STAT"))) {
            holder.deviceStatImageView.setVisibility(View.VISIBLE);
            holder.deviceStatImageView.setImageResource(R.drawable.function_event_stat_extracted);
        } else if ("2".equals(entry.optionMap.get("EVENT_STAT"))) {
            holder.deviceStatImageView.setVisibility(View.VISIBLE);
            holder.deviceStatImageView.setImageResource(R.drawable.function_event_stat_not_extracted);
        } else if ("3".equals(entry.optionMap.get("EVENT_STAT"))) {
            holder.deviceStatImageView.setVisibility(View.VISIBLE);
            holder.deviceStatImageView.setImageResource(R.drawable.function_event_stat_recording);
        } else {
            holder.deviceStatImageView.setVisibility(View.INVISIBLE);
        }
    }
}
