/*
 * Draws each row of the HIDSET device picker from its KeyValueEntry: a read-only checkbox, a
 * signal icon, a model#serial label and the instrument name. Rows whose firmware flag is "ok" are
 * enabled and given the theme's selectable background; all other rows are greyed and disabled. The
 * option keys it reads (DEVICE_STATUS, IDN, rf_strength and the firmware-query key) are written by
 * HidSetSelectDeviceActivity.
 */
package com.syverel.dpm.func.hidset;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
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

/**
 * 機器選択のアダプター
 */
public class HidSetSelectDeviceAdapter extends DeviceListAdapter {
	/**
	 * Log threshold; at 0 the instrument log stays off.
	 */
	private int debug = 0;
	
	/** 背景 */
	protected int bg_id = 0;
	
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param viewResourceId
	 * @param objects
	 * @param task
	 */
	public HidSetSelectDeviceAdapter(Context context, int viewResourceId, List<KeyValueEntry> objects, TaskCompleteListener task) {
		super(context, viewResourceId, objects, task);
		
		// initialize bg
		TypedValue typedValue = new TypedValue();
		// Resolves the theme's selectableItemBackground once; enabled rows reuse this drawable id.
		getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
		bg_id = typedValue.resourceId;
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param viewResourceId
	 * @param objects
	 */
	public HidSetSelectDeviceAdapter(Context context, int viewResourceId, List<KeyValueEntry> objects, TaskCompleteListener task, String mode) {
		this(context, viewResourceId, objects, task);
		
		// Same setup as the four-argument constructor, then stores mode in the inherited field.
		this.mode = mode;
	}
	
	/**
	 * ViewHolderパターンクラス
	 * 
	 */
	private static class ViewHolder {
	    /** 装置線 */
	    public View deviceLinearLayout;
	
	    /** 装置情報 */  
	    public View deviceInfoLinearLayout;
	
	    /** 機器選択チェックボックス */
	    public CheckBox deviceCheckBox;
	
	    /** BLEシグナル */
	    public ImageView deviceSignalStrengthImageView;
	    
	    /** 装置ラベル */
	    public TextView deviceLabelTextView;
	
	    /** 装置タイトル */
	    public TextView deviceTitleTextView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row looks up its child views once and keeps them in a ViewHolder tag; recycled
		// rows reuse the holder.
		if (convertView == null) {
			convertView = inflater.inflate(viewResourceId, null);
			holder = new ViewHolder();
			
			holder.deviceLinearLayout = (View) convertView.findViewById(R.id.DeviceLinearLayout);
			holder.deviceInfoLinearLayout = (View) convertView.findViewById(R.id.DeviceInfoLinearLayout);

			holder.deviceCheckBox = (CheckBox) convertView.findViewById(R.id.DeviceCheckBox);
			holder.deviceSignalStrengthImageView = (ImageView) convertView.findViewById(R.id.DeviceSignalStrengthImageView);

			holder.deviceLabelTextView = (TextView) convertView.findViewById(R.id.DeviceLabelTextView);
			holder.deviceTitleTextView = (TextView) convertView.findViewById(R.id.DeviceTitleTextView);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		KeyValueEntry entry = items.get(position);
		// Taps are handled by the row, not the box. The box only mirrors entry.isSelected, which
		// deviceSelected toggles.
		holder.deviceCheckBox.setClickable(false);
		holder.deviceCheckBox.setChecked(entry.isSelected);
		
		// ↓↓signal strengthの設定（新規以外）
		String deviceStatus = (String) entry.optionMap.get("DEVICE_STATUS");
		// Disconnected or timed-out devices always show rf_strength_4, whatever strength was last
		// stored.
		if ("DEVICE_STATUS_DISCONNECTED".equals(deviceStatus) || 
				"DEVICE_STATUS_TIMEOUT".equals(deviceStatus)) {
			holder.deviceSignalStrengthImageView.setVisibility(View.VISIBLE);
			holder.deviceSignalStrengthImageView.setImageResource(R.drawable.rf_strength_4);
		} else {
			String idn = (String) entry.optionMap.get("IDN");
			String rf_strength = (String) entry.optionMap.get("rf_strength");
			
			// Otherwise the icon stays hidden until the device is identified and has a strength
			// reading.
			if (!"yes".equals(idn) || FenvaDorUtil.isNullOrNone(rf_strength)) {
				holder.deviceSignalStrengthImageView.setVisibility(View.INVISIBLE);
			} else {
				holder.deviceSignalStrengthImageView.setVisibility(View.VISIBLE);
				holder.deviceSignalStrengthImageView.setImageResource(AppUtil.getSignalStrengthResourceId(rf_strength, R.drawable.rf_strength_4));
			}
		}
		// ↑↑
		
		String model = (String) entry.optionMap.get("model");
		if (model == null) {
			model = "";
		}
		
		String serial = (String) entry.optionMap.get("serial");
		if (serial == null) {
			serial = "";
		}

		// Example: model "X" with no serial gives "X#". The bare "#" is blanked only when both
		// values are missing.
		String label = model + "#" + serial;
		if ("#".equals(label)) {
			label = "";
		}
		holder.deviceLabelTextView.setText(label);
		
		String instrument = (String) entry.optionMap.get("instrument");
		
		if (debug > 2) Log.v("HOGE", "instrument=" + instrument + " : " + label);

		// Instruments with no name show noNameSetText in noNameColor.
		if (FenvaDorUtil.isNullOrNone(instrument)) {
			instrument = noNameSetText;
			holder.deviceTitleTextView.setTextColor(noNameColor);
		} else {
			holder.deviceTitleTextView.setTextColor(nameColor);
		}
		holder.deviceTitleTextView.setText(instrument);
		
		// 機器の選択
		Log.v("HOGE", "entry.optionMap=" + entry.optionMap);
		// Any flag other than "ok" disables the row, including rows that have no flag yet.
		if ("ok".equals(entry.optionMap.get(":BLE:FIRM:VER?\r\n"))) {
			// HIDSET 対応機器
			holder.deviceLinearLayout.setEnabled(true);
			holder.deviceLinearLayout.setBackgroundResource(bg_id);
			holder.deviceCheckBox.setEnabled(true);
		} else {
			// HIDSET 未対応機器
			holder.deviceLinearLayout.setEnabled(false);
			holder.deviceLinearLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_color_3));
			holder.deviceCheckBox.setEnabled(false);
		}
		
		return convertView;
	}
}
