/*
 * Represents one measurement channel of a device. It holds the device identity taken from the
 * entry's option map, the history of readings as ChannelValue objects, and an optional list-row
 * view with its holder. Construction stores the channel number through the DAO's set, then
 * initData copies the options into fields and DAO values and empties the history. Readings are
 * appended through the addValue overloads and read back mainly through getLastChannelValue. The
 * parcel constructor and writeToParcel must mirror each other: device entry, value strings, then
 * option-map JSON.
 */
package com.syverel.dpm.dao;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import com.fenvador.android.util.FenvaDorDAO;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelData extends FenvaDorDAO implements Parcelable {
	private int debug = 3;
	protected String address;
	protected String model;
	protected String serial;
	protected KeyValueEntry deviceEntry;
	protected int channel = -1;
	protected String instrument;
	protected List<ChannelValue> valueList;
	protected boolean isChecked = false;
	protected View view = null;
	private ChannelValueHolder holder = null;

	/**
	 * The channel goes into the DAO first because initData reads it back with get("channel").
	 */
	public ChannelData(KeyValueEntry deviceEntry, int channel) {
		this.deviceEntry = deviceEntry;
		set("channel", channel);
		valueList = new ArrayList<ChannelValue>();
		initData();
	}

	/**
	 * instrument falls back to getKey(), so model and serial must already be assigned above it.
	 * Calling this again discards every stored reading.
	 */
	public void initData() {
		address = (String)deviceEntry.optionMap.get("address");
		model = (String)deviceEntry.optionMap.get("model");
		serial = (String)deviceEntry.optionMap.get("serial");
		instrument = (String)deviceEntry.optionMap.get("instrument");
		channel = (int)get("channel");
		if (debug > 2) {
			Log.v("HOGE", "ChannelData("+ model +", "+ serial +", "+ instrument +", "+ channel +")");
		}
		if (FenvaDorUtil.isNullOrNone(instrument)) {
			instrument = getKey();
		}
		set("address", address);
		set("model", model);
		set("serial", serial);
		set("instrument", instrument);
		valueList.clear();
	}

	/**
	 * The holder is created only here, so initView, clearView and setCheckBoxVisibility depend on
	 * this call.
	 */
	public void setView(View v, int bgColor1, int bgColor2) {
		view = v;
		holder = ChannelValueHolder.createHolder(view, bgColor1, bgColor2);
	}

	public View getView() {
		return view;
	}

	/**
	 * Shows the latest reading's fields, or an empty map when there is none, merged with the
	 * entry's blink and bg_color options.
	 */
	public void initView(boolean showCheckBox) {
		if (view == null) {
			return;
		}

		Map map = null;

		ChannelValue cv = getLastChannelValue();

		if (cv != null) {
			map = cv.getValueMap();
		}

		if (map == null) {
			map = new HashMap();
		}

		map.put("blink", deviceEntry.optionMap.get("blink"));
		map.put("bg_color", deviceEntry.optionMap.get("bg_color"));

		holder.initView(map, showCheckBox);
	}

	/**
	 * Removes blink and bg_color from the device options first, so the later lookups no longer see
	 * the old settings, and the row is drawn with no reading.
	 */
	public void clearView(boolean showCheckBox) {
		if (view == null) {
			return;
		}

		deviceEntry.optionMap.remove("blink");
		deviceEntry.optionMap.remove("bg_color");

		Map map = new HashMap();

		map.put("blink", deviceEntry.optionMap.get("blink"));
		map.put("bg_color", deviceEntry.optionMap.get("bg_color"));

		holder.initView(map, showCheckBox);
	}

	/**
	 * Makes a deep copy and trims its history to the single latest reading; with no reading the
	 * copy ends up empty, because addValue skips null.
	 */
	public static ChannelData copyForParcelable(ChannelData cd) {
		if (cd == null) {
			return null;
		}
		ChannelData cd2 = (ChannelData)AppUtil.deepCopy(cd, ChannelData.class.getClassLoader());
		cd2.getChannelValueList().clear();
		cd2.addValue(cd.getLastChannelValue());
		return cd2;
	}

	/**
	 * initData empties valueList, so the list is created and initData runs before the parcelled
	 * readings are parsed and added. Entries that fail to parse are skipped with a stack trace.
	 * The option map is merged twice, from the entry's optionText and then from the JSON written
	 * after the value list.
	 */
	protected ChannelData(Parcel parcel) {
		super(parcel);

		deviceEntry = parcel.readParcelable(KeyValueEntry.class.getClassLoader());
		try {
			deviceEntry.optionMap.putAll(AppUtil.text2map(deviceEntry.optionText));
		} catch (Exception e) {
			e.printStackTrace();
		}
		List<String> list = parcel.createStringArrayList();
		try {
			String jsonText = parcel.readString();
			if (debug > 2) {
				Log.v("HOGE", "deviceEntry.optionMap jsonText="+jsonText);
			}
			deviceEntry.optionMap.putAll(AppUtil.text2map(jsonText));
		} catch (Exception e) {
			e.printStackTrace();
		}

		valueList = new ArrayList<ChannelValue>();
		initData();

		for (int i = 0; i < list.size(); i++) {
			try {
				ChannelValue cd = new ChannelValue(list.get(i));
				valueList.add(cd);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public ChannelData createFromParcel(Parcel in) {
			return new ChannelData(in);
		}
		public ChannelData[] newArray(int size) {
			return new ChannelData[size];
		}
	};
	/**
	 * Each reading is written as its toString JSON text, in the same order the parcel constructor
	 * reads them.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);

		parcel.writeParcelable(deviceEntry, flags);
		int size = valueList.size();
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < size; i++) {
			list.add(valueList.get(i).toString());
		}
		parcel.writeStringList(list);
		try {
			String jsonText = AppUtil.map2text(AppUtil.getJsonWrapMap(deviceEntry.optionMap));
			if (debug > 2) {
				Log.v("HOGE", "deviceEntry.optionMap jsonText="+jsonText);
			}
			parcel.writeString(jsonText);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getLastChannelValueText(String defaultValue) {
		ChannelValue cd = getLastChannelValue();
		if (cd == null) {
			return defaultValue;
		} else {
			return cd.getValueText(false);
		}
	}

	public String getLastChannelValueUnit() {
		ChannelValue cd = getLastChannelValue();
		if (cd == null) {
			return "";
		} else {
			return cd.getValueUnit();
		}
	}

	/**
	 * Returns null on an empty history, which callers such as getLastChannelValueText turn into a
	 * default.
	 */
	public ChannelValue getLastChannelValue() {
		if (valueList.size() == 0) {
			return null;
		}
		return valueList.get(valueList.size()-1);
	}

	/**
	 * Returns the live list, so changes made through it alter this channel's history.
	 */
	public List<ChannelValue> getChannelValueList() {
		return valueList;
	}

	/**
	 * The state is kept both in the field and in the DAO values, and the checkbox is updated only
	 * when a view is bound.
	 */
	public void setChecked(boolean checked) {
		isChecked = checked;
		set("isChecked", checked);
		if (holder != null) {
			holder.dataCheckBox.setChecked(isChecked);
		}
	}

	public void setCheckBoxVisibility(int visibility) {
		holder.dataCheckBox.setVisibility(visibility);
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void addValue(Map map) {
		addValue(new ChannelValue(map));
	}
	/**
	 * Text that cannot be parsed into a ChannelValue is silently dropped.
	 */
	public void addValue(String text) {
		try {
			addValue(new ChannelValue(text));
		} catch (Exception e) {
		}
	}

	public void addValue(String value, String si, String unit, String function, String mode, String status1, String status2) {
		addValue(new ChannelValue(value, si, unit, function, mode, status1, status2));
	}

	public void addValue(ChannelValue cd) {
		if (cd == null) {
			return;
		}
		valueList.add(cd);
	}

	public KeyValueEntry getDeviceEntry() {
		return deviceEntry;
	}

	public int getChannel() {
		return channel;
	}

	public String getInstrument() {
		return instrument;
	}

	/**
	 * Channels count from 0, so channel 0 is shown as CH1.
	 */
	public String getChannelName() {
		return "CH"+(channel+1);
	}

	public String getKey() {
		return getKey(false, false);
	}

	/**
	 * With model M, serial S and channel 2, the result is M#S, or M#S@2 when useChannel is set;
	 * useAddress swaps model#serial for the address.
	 */
	public String getKey(boolean useAddress, boolean useChannel) {
		StringBuilder sb = new StringBuilder();
		if (useAddress) {
			sb.append(address);
		} else {
			sb.append(model).append("#").append(serial);
		}
		if (useChannel) {
			sb.append("@").append(channel);
		}
		return sb.toString();
	}

	/**
	 * Equality uses model, serial and channel, so the same channel of the same device matches even
	 * with different readings.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		ChannelData cd = (ChannelData)o;
		try {
			return getKey(false, true).equals(cd.getKey(false, true));
		} catch (Exception e) {
			return false;
		}
	}
}
