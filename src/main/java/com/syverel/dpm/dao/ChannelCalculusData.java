/*
 * Derives a virtual channel from up to two other channels. The latest reading of each source is
 * scaled by its factor, the two results are combined by the chosen operator, and an offset is
 * added. set or the setters fill in the operands. getChannelValue does the arithmetic and packs
 * the result into a ChannelValue. addValue appends that computed result to the inherited history
 * and ignores the value it is given. getFormula renders the whole configuration as text, and
 * equals uses that text to compare instances.
 */
package com.syverel.dpm.dao;

import android.os.Parcel;
import android.util.Log;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

public class ChannelCalculusData extends ChannelData {
	/**
	 * At 1, the debug > 2 logging in getChannelValue stays silent.
	 */
	private int debug = 1;

	protected float aValue = 0.0f;
	protected ChannelData aChannelData = null;
	protected String aChannelDataText = "";
	/**
	 * Only this full-width plus is a default; getChannelValue also accepts ASCII and other dash,
	 * times and slash spellings.
	 */
	protected String operator = "＋"; // ＋ , − , × , ÷
	protected float bValue = 0.0f;
	protected ChannelData bChannelData = null;
	protected String bChannelDataText = "";
	protected float cValue = 0.0f;
	protected String unit = "";
	protected String label = "";

	/**
	 * Fills the numeric and text settings from string values, passing 1.0f as the s2f fallback for
	 * both factors and 0.0f for the offset. The channel references themselves are left as they
	 * are, so only the *ChannelDataText fields change here.
	 */
	public void set(Map map) {
		aValue = FenvaDorUtil.s2f((String)map.get("aValue"), 1.0f);
		aChannelDataText = (String)map.get("aChannelDataText");
		operator = (String)map.get("operator");
		bValue = FenvaDorUtil.s2f((String)map.get("bValue"), 1.0f);
		bChannelDataText = (String)map.get("bChannelDataText");
		cValue = FenvaDorUtil.s2f((String)map.get("cValue"), 0.0f);
		unit = (String)map.get("unit");
		label = (String)map.get("label");
	}

	/**
	 * True as soon as either source is set; a missing source counts as zero in getChannelValue.
	 */
	public boolean isReady() {
		if (aChannelData != null || bChannelData != null) {
			return true;
		}
		else {
			return false;
		}
	}

	public void setAValue(float v) {
		aValue = v;
	}

	public float getAValue() {
		return aValue;
	}

	public void setAChannelData(ChannelData cd) {
		aChannelData = cd;
	}

	public ChannelData getAChannelData() {
		return aChannelData;
	}

	public void setAChannelDataText(String text) {
		aChannelDataText = text;
	}

	public String getAChannelDataText() {
		return aChannelDataText;
	}

	public void setOperator(String o) {
		operator = o;
	}

	public String getOperator() {
		return operator;
	}

	public void setBValue(float v) {
		bValue = v;
	}

	public float getBValue() {
		return bValue;
	}

	public void setBChannelData(ChannelData cd) {
		bChannelData = cd;
	}

	public ChannelData getBChannelData() {
		return bChannelData;
	}

	public void setBChannelDataText(String text) {
		bChannelDataText = text;
	}

	public String getBChannelDataText() {
		return bChannelDataText;
	}

	public void setCValue(float v) {
		cValue = v;
	}

	public float getCValue() {
		return cValue;
	}

	public void setUnit(String u) {
		unit = u;
	}

	public String getUnit() {
		return unit;
	}

	public void setLabel(String t) {
		label = t;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * The result is factor times last reading for A, combined with the same for B, plus cValue.
	 * For example, aValue 2 with a last A value of 3.5, operator ＋, bValue 1 with B at 1.5, and
	 * cValue 0.5 gives 7 + 1.5 + 0.5 = 9. Any exception returns a value with an empty value
	 * string: a source with no readings, a null actualValue, or an unknown operator that leaves
	 * abc null.
	 */
	public ChannelValue getChannelValue() {
		try {
			BigDecimal a;
			BigDecimal b;

			if (aChannelData == null) {
				a = new BigDecimal(0);
			} else {
				// new BigDecimal(float) keeps the float's exact binary value, so a factor such as
				// 0.1f brings many digits into the result.
				a = aChannelData.getLastChannelValue().actualValue.multiply(new BigDecimal(aValue));
			}

			if (bChannelData == null) {
				b = new BigDecimal(0);
			} else {
				b = bChannelData.getLastChannelValue().actualValue.multiply(new BigDecimal(bValue));
			}

			BigDecimal abc = null;

			if ("＋".equals(operator) || "+".equals(operator)) {
				abc = a.add(b);
			} else if ("−".equals(operator) || "-".equals(operator) || "－".equals(operator) || "―".equals(operator)) {
				abc = a.subtract(b);
			} else if ("×".equals(operator) || "x".equals(operator) || "X".equals(operator) || "*".equals(operator)) {
				abc = a.multiply(b);
			} else if ("÷".equals(operator) || "/".equals(operator)) {
				// division by zero is reported as an over-range value
				if (b.compareTo(BigDecimal.ZERO) == 0) {
					Map overMap = new HashMap();
					// A zero or positive dividend reports +OVER, a negative one reports -OVER.
					if (a.compareTo(BigDecimal.ZERO) >= 0) {
						overMap.put("value", "+OVER");
					} else {
						overMap.put("value", "-OVER");
					}
					overMap.put("si", "");
					overMap.put("unit", unit);
					overMap.put("function", "");
					overMap.put("mode", "");
					overMap.put("status1", "");
					overMap.put("status2", getFormula());
					return new ChannelValue(overMap);
				} else {
					// The quotient is kept to 8 decimal places with HALF_UP rounding, because a
					// non-terminating quotient would make divide without a scale throw.
					abc = a.divide(b, 8, RoundingMode.HALF_UP);
				}
			}

			abc = abc.add(new BigDecimal(cValue));

			Log.v("HOGE", "abc="+abc.toPlainString());

			String si = AppUtil.getSi(abc);

			Log.v("HOGE", "si="+si);

			// The SI prefix chosen by getSi is handed to getChartValue together with the raw sum,
			// and the value is stored as a float string next to that prefix.
			float value = AppUtil.getChartValue(si, abc);

			Map map = new HashMap();
			map.put("value",	String.valueOf(value));
			map.put("si",		si);
			map.put("unit",		unit);
			map.put("function",	"");
			map.put("mode",		"");
			map.put("status1",	"");
			// status2 carries the formula text, so every computed value records how it was
			// derived.
			map.put("status2",	getFormula());

			ChannelValue cd = new ChannelValue(map);

			if (debug > 2) {
				Log.v("HOGE", "getChannelValue : " + map);
			}

			return cd;
		} catch (Exception e) {
			Map map = new HashMap();
			map.put("value",	"");
			map.put("si",		"");
			map.put("unit",		unit);
			map.put("function",	"");
			map.put("mode",		"");
			map.put("status1",	"");
			map.put("status2",	getFormula());

			ChannelValue cd = new ChannelValue(map);

			if (debug > 2) {
				Log.v("HOGE", "getChannelValue : " + map);
			}

			return cd;
		}
	}

	/**
	 * Replaces the given value with a freshly computed one, so each call snapshots the sources'
	 * current readings into this channel's history.
	 */
	@Override
	public void addValue(ChannelValue cd) {
		valueList.add(getChannelValue());
	}

	public ChannelCalculusData(KeyValueEntry deviceEntry) {
		// A calculated channel always sits at channel 0 of its device entry.
		super(deviceEntry, 0);
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them, after the inherited state.
	 * The sources come back as new ChannelData objects read from the parcel.
	 */
	protected ChannelCalculusData(Parcel parcel) {
		super(parcel);

		aValue = parcel.readFloat();
		aChannelData = (ChannelData)parcel.readParcelable(ChannelData.class.getClassLoader());
		aChannelDataText = parcel.readString();
		operator = parcel.readString();
		bValue = parcel.readFloat();
		bChannelData = (ChannelData)parcel.readParcelable(ChannelData.class.getClassLoader());
		bChannelDataText = parcel.readString();
		cValue = parcel.readFloat();
		unit = parcel.readString();
		label = parcel.readString();
	}

	public static final Creator CREATOR = new Creator() {
		public ChannelCalculusData createFromParcel(Parcel in) {
			return new ChannelCalculusData(in);
		}
		public ChannelCalculusData[] newArray(int size) {
			return new ChannelCalculusData[size];
		}
	};
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);

		parcel.writeFloat(aValue);
		parcel.writeParcelable(aChannelData, flags);
		parcel.writeString(aChannelDataText);
		parcel.writeString(operator);
		parcel.writeFloat(bValue);
		parcel.writeParcelable(bChannelData, flags);
		parcel.writeString(bChannelDataText);
		parcel.writeFloat(cValue);
		parcel.writeString(unit);
		parcel.writeString(label);
	}

	/**
	 * Builds factor, source key, operator, factor, source key, "+", offset, then unit. For
	 * example, aValue 2, source A with key M#S@0, ＋, bValue 1, no B, cValue 0.5 and unit V give
	 * "2.0M#S@0＋1.0null+0.5V", since appending a null object adds the text null.
	 */
	public String getFormula() {
		StringBuilder sb = new StringBuilder();

		sb.append(aValue);
		if (aChannelData == null) {
			sb.append(aChannelData);
		} else {
			sb.append(aChannelData.getKey(false, true));
		}

		sb.append(operator);

		sb.append(bValue);
		if (bChannelData == null) {
			sb.append(bChannelData);
		} else {
			sb.append(bChannelData.getKey(false, true));
		}

		sb.append("+").append(cValue);

		sb.append(unit);

		return sb.toString();
	}

	/**
	 * Two calculated channels are equal when their formulas match, which covers factors, source
	 * keys, operator, offset and unit but not label; any object that is not a ChannelCalculusData
	 * fails the cast and yields false.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		try {
			ChannelCalculusData mcd = (ChannelCalculusData)o;
			return getFormula().equals(mcd.getFormula());
		} catch (Exception e) {
			return false;
		}
	}
}
