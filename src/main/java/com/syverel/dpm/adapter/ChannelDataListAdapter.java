/*
 * Fills list rows for channel readings. Each entry carries a ChannelData object in its optionMap
 * under "$ChannelData". A device header with the signal icon and instrument name is shown only
 * when a row's device differs from the previous row's, so runs of channels from one device appear
 * under a single header. Each row shows the channel name plus the last value, unit and function
 * icon, or a no-value placeholder. Row views are recycled through a ViewHolder kept in the view
 * tag.
 */
package com.syverel.dpm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.ChannelData;
import com.syverel.dpm.dao.ChannelValue;

import java.util.List;

/**
 * チャネルデータ一覧用アダプターです。<br />
 */
public class ChannelDataListAdapter
extends KeyValueEntryArrayAdapter {

	/**
	 * Listener given at construction; getView does not call it.
	 */
	protected TaskCompleteListener task = null;

	protected String mode = null;
	
	public ChannelDataListAdapter(Context context, int resourceId,
			List<KeyValueEntry> items, TaskCompleteListener task) {
		super(context, resourceId, items);
		this.context = context;
		this.viewResourceId = resourceId;
		this.items = items;
		this.task = task;
		//LayoutInflaterのインスタンス生成
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Placeholder from the no_value resource, shown when a channel has no last value.
		noValueText = context.getResources().getString(R.string.no_value);
	}
	
	/**
	 * This initializer runs before the constructor body, which then replaces the empty string.
	 */
	protected String noValueText = "";

	protected LayoutInflater inflater;
	protected int viewResourceId;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder = null;
		// A recycled view already holds its ViewHolder in its tag, so lookups are done only on
		// first inflation.
		if (view == null) {
			//レイアウトファイルから、Viewをインスタンス化させる
			view = inflater.inflate(viewResourceId, null);
			holder = new ViewHolder();
			holder.deviceLinearLayout = (LinearLayout) view.findViewById(R.id.DeviceLinearLayout);
			holder.deviceSignalStrengthImageView = (ImageView)view.findViewById(R.id.DeviceSignalStrengthImageView);
			holder.deviceTitleTextView = (TextView)view.findViewById(R.id.DeviceTitleTextView);
			holder.dataChannelTextView = (TextView)view.findViewById(R.id.DataChannelTextView);
			holder.dataValueTextView = (TextView)view.findViewById(R.id.DataValueTextView);
			holder.dataFunctionImageView = (ImageView)view.findViewById(R.id.DataFunctionImageView);
			holder.dataUnitTextView = (TextView)view.findViewById(R.id.DataUnitTextView);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}	
		// The cast assumes every entry carries ChannelData under this key; without it, the next
		// line fails.
		ChannelData channelData = (ChannelData)items.get(position).optionMap.get("$ChannelData");
		KeyValueEntry deviceEntry = channelData.getDeviceEntry();

		// 直前の行と同じ機器の場合は機器タイトルを表示しない
		boolean needTitle = true;
		// Example: with devices A, A, B at positions 0, 1, 2, headers appear at 0 and 2 and are
		// hidden at 1.
		if ((position != 0) && (items.size() != 1)) {
			ChannelData prevChannelData = (ChannelData)items.get(position-1).optionMap.get("$ChannelData");
			KeyValueEntry prevDeviceEntry = prevChannelData.getDeviceEntry();
			// Sameness of devices is decided by KeyValueEntry.equals.
			if (prevDeviceEntry.equals(deviceEntry)) {
				needTitle = false;
			}
		}
		if (needTitle) {
			// The header is explicitly set to visible or gone because a recycled view may carry
			// the other state.
			holder.deviceLinearLayout.setVisibility(View.VISIBLE);

			// シグナル強度
			holder.deviceSignalStrengthImageView.setImageResource(
					AppUtil.getSignalStrengthResourceId((String)deviceEntry.optionMap.get("rf_strength")));
			// 機器
			holder.deviceTitleTextView.setText(channelData.getInstrument());
			// A model containing "DUMMY" replaces the signal icon with the dummy device icon.
			if (deviceEntry != null  && deviceEntry.optionMap.get("model") != null && deviceEntry.optionMap.get("model").toString().contains("DUMMY")) {
				holder.deviceSignalStrengthImageView.setImageResource(R.drawable.dummy_device_icon);
			}
		} else {
			holder.deviceLinearLayout.setVisibility(View.GONE);
		}

		// チャネルデータ
		ChannelValue channelValue = channelData.getLastChannelValue();
		holder.dataChannelTextView.setText(channelData.getChannelName());
		// Both branches set the value, unit and icon, so a recycled row never keeps stale data.
		if (channelValue != null) {
			holder.dataValueTextView.setText(channelValue.getValueText(false));
			holder.dataUnitTextView.setText(channelValue.getValueUnit());
			holder.dataFunctionImageView.setVisibility(View.VISIBLE);
			holder.dataFunctionImageView.setImageResource(AppUtil.getFunctionResourceId(channelValue.function));
		} else {
			holder.dataValueTextView.setText(noValueText);
			holder.dataUnitTextView.setText("");
			// INVISIBLE keeps the icon's space in the layout, unlike GONE.
			holder.dataFunctionImageView.setVisibility(View.INVISIBLE);
		}

		return view;
	}

	
	/**
	 * Caches the row's child views so getView avoids repeated findViewById calls.
	 */
	private static class ViewHolder {

		public LinearLayout deviceLinearLayout;
		public ImageView deviceSignalStrengthImageView;
		public TextView deviceTitleTextView;
		public TextView dataChannelTextView;
		public TextView dataValueTextView;
		public ImageView dataFunctionImageView;
		public TextView dataUnitTextView;

	}
	
}
