/*
 * Holds one reading as its text fields plus actualValue, a BigDecimal parsed from value and the SI
 * prefix. It can be built from JSON text, comma-separated text, a map, separate strings or an
 * array. Each path ends in initActualValue. toString serializes the text fields back to JSON, and
 * that text can feed the String constructor again.
 */
package com.syverel.dpm.dao;

import android.util.Log;

import com.fenvador.android.util.FenvaDorUtil;
import com.syverel.dpm.AppUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class ChannelValue {
	private int debug = 3;

	public String value = null;
	public String si = null;
	public String unit = null;
	public String function = null;
	public String mode = null;
	public String status1 = null;
	public String status2 = null;
	public String battery_level = null;
	/**
	 * Stays null when value is missing or cannot be parsed; ChannelCalculusData then falls into
	 * its empty-result path.
	 */
	public BigDecimal actualValue = null;

	/**
	 * Text starting with '{' is read as JSON. Anything else must split into at least seven
	 * comma-separated fields or indexing throws, and empty text throws at charAt(0).
	 */
	public ChannelValue(String txt) throws Exception {
		// JSON object text or comma separated values
		if (txt.charAt(0) == '{') {
			initData(AppUtil.text2json2map(txt));
		} else {
			String[] values = FenvaDorUtil.getStrings(txt, ",");

			value = values[0].replaceAll(" ", "");
			si = values[1];
			unit = values[2];
			function = values[3];
			mode = values[4];
			status1 = values[5];
			status2 = values[6];
			initActualValue(value, si);
		}
	}

	public ChannelValue(String value, String si, String unit, String function, String mode, String status1, String status2) {
		if (value != null) {
			value = value.replaceAll(" ", "");
		}
		this.value = value;
		this.si = si;
		this.unit = unit;
		this.function = function;
		this.mode = mode;
		this.status1 = status1;
		this.status2 = status2;
		initActualValue(value, si);
	}

	public ChannelValue(Map map) {
		initData(map);
	}

	/**
	 * Only the first three entries are required; function, mode, status1 and status2 follow in
	 * that order while entries remain.
	 */
	public ChannelValue(String[] values) {
		Log.v("HOGE", FenvaDorUtil.getDebugText(values, ","));
		value = values[0].replaceAll(" ", "");
		si = values[1];
		unit = values[2];
		int i = 3;
		if (i < values.length) {
			function = values[i++];
		}
		if (i < values.length) {
			mode = values[i++];
		}
		if (i < values.length) {
			status1 = values[i++];
		}
		if (i < values.length) {
			status2 = values[i++];
		}
		initActualValue(value, si);
	}

	private void initData(Map map) {
		value = (String)map.get("value");
		if (value != null) {
			value = value.replaceAll(" ", "");
		}
		si = (String)map.get("si");
		unit = (String)map.get("unit");
		function = (String)map.get("function");
		mode = (String)map.get("mode");
		status1 = (String)map.get("status1");
		status2 = (String)map.get("status2");
		initActualValue(value, si);
	}

	/**
	 * A leading > or < marker is dropped before parsing, so ">1.5" parses as 1.5; a parse failure
	 * leaves actualValue unchanged.
	 */
	private void initActualValue(String value, String si) {
		if (value != null) {
			value = value.replaceAll(" ", "");
			try {
				if (value.startsWith(">")) {
					value = value.substring(1).trim();
				} else if (value.startsWith("<")) {
					value = value.substring(1).trim();
				}
				actualValue = AppUtil.getBigDecimal(value, si);
			} catch (Exception e) {
			}
		}
	}

	public String getValueSi() {
		StringBuilder sb = new StringBuilder();
		if (si != null) {
			if ("u".equals(si)) {
				sb.append("\u03bc");
			} else {
				sb.append(si);
			}
		}
		return sb.toString();
	}

	/**
	 * The prefix u is shown as μ, so si u with unit A gives μA, and si m with unit V gives mV.
	 */
	public String getValueUnit() {
		StringBuilder sb = new StringBuilder();
		if (si != null) {
			if ("u".equals(si)) {
				sb.append("\u03bc");
			} else {
				sb.append(si);
			}
		}
		if (unit != null) {
			sb.append(unit);
		}
		return sb.toString();
	}

	public String getValueText(boolean usePrefix) {
		if (usePrefix) {
			return AppUtil.getChartValueText(value, "", getValueUnit());
		} else {
			return AppUtil.getChartValueText(value, "", "");
		}
	}

	/**
	 * battery_level and actualValue are not included, so toString carries only the text fields;
	 * actualValue is rebuilt when the text is parsed again.
	 */
	public Map<String, String> getValueMap() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("value",	value);
		map.put("si",		si);
		map.put("unit",		unit);
		map.put("function",	function);
		map.put("mode",		mode);
		map.put("status1",	status1);
		map.put("status2",	status2);
		return map;
	}

	/**
	 * Returns null if JSON conversion fails.
	 */
	@Override
	public String toString() {
		Map<String, String> map = getValueMap();
		try {
			return AppUtil.map2json2text(map);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
