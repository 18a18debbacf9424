/*
 * Holds one logging record. Scalar string fields go through the base DAO, and the record also has
 * a color, a statistics map keyed "ave", "max" and "min", and an ordered list of sample maps with
 * items such as value, si, unit, date and time. It is built from JSON text or from a parsed map,
 * and both paths end in initData. Only loggingId and the raw text go into a Parcel, so a parceled
 * copy rebuilds its data by parsing that text again. While the value index is -1 and setLastIndex
 * is true, readers default to the last sample. Equality and hashing use loggingId alone.
 */
package com.syverel.dpm.func.logging;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fenvador.android.util.FenvaDorDAO;
import com.fenvador.android.util.FenvaDorUtil;
import com.syverel.dpm.AppUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LoggingData extends FenvaDorDAO implements Parcelable {

	private int debug = 0;
	private String loggerText = "";
	protected String loggingId = "";
	protected boolean setLastIndex = true;
	protected int index = -1;
	protected int color = 0;
	protected String colorText = null;
	/**
	 * Maps a statistic key such as "max" to its items, for example value, si, unit, date and time.
	 */
	protected Map<String, Map<String, String>> statistics = new HashMap<String, Map<String, String>>();
	protected List<Map<String, String>> values = new ArrayList<Map<String, String>>();
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public LoggingData createFromParcel(Parcel in) {
            return new LoggingData(in);
        }
        public LoggingData[] newArray(int size) {
            return new LoggingData[size];
        }
	};
	protected LoggingData(Parcel parcel){
		super(parcel);
		// These two fields must have been stored by writeToParcel. Any failure in parsing or in
		// initData is ignored, which leaves whatever was filled in before it.
		this.loggingId = (String)this.get("loggingId");
		this.loggerText = (String)this.get("loggerText");
		try{
			this.initData(AppUtil.text2json2map(loggerText));
		}catch(Exception e){
		}
	}
	/**
	 * Unlike the parcel constructor, this one lets parse errors reach the caller.
	 */
	public LoggingData(String loggingId, String loggerText) throws Exception {
		this.loggingId = loggingId;
		this.loggerText = loggerText;
		this.initData(AppUtil.text2json2map(loggerText));
	}
	public LoggingData(String loggingId, Map dataMap) {
		this.loggingId = loggingId;
		// Kept as text, as the other constructor keeps it, since only the text travels in a parcel.
		try{
			this.loggerText = AppUtil.map2json2text(dataMap);
		}catch(Exception e){
		}
		this.initData(dataMap);
	}
	public void initData(Map dataMap){
        // Only String values become DAO fields. Nested maps and lists are skipped here and handled
        // by the next lines.
        for(Map.Entry entry : (Set<Map.Entry>) dataMap.entrySet()) {
            String key = (String)entry.getKey();
            Object optObject = entry.getValue();
            if(optObject instanceof String) this.set(key, (String)optObject);
        }
        // This also assigns colorText. A map without "color" leaves it null, which makes isHide
        // return true.
        this.setColor(colorText = (String)dataMap.get("color"));
        // The map must contain both "statistics" and "values", because putAll and addAll throw
        // NullPointerException on null. Both add to any data already held.
        statistics.putAll((Map<? extends String, ? extends Map<String, String>>) dataMap.get("statistics"));
		values.addAll((List<? extends Map<String, String>>) dataMap.get("values"));
	}
	public void setStatistic(String key, String item, String value){
		Map<String, String> item2valueMap = statistics.get(key);
		if(item2valueMap == null){
			item2valueMap = new HashMap<String, String>();
			statistics.put(key, item2valueMap);
		}
		item2valueMap.put(item, value);
	}
	public String getStatistic(String key, String item){
		Map<String, String> item2valueMap = statistics.get(key);
		// A missing key or item reads as an empty string, unlike getValue, which returns null.
		if(item2valueMap == null) return "";
		return FenvaDorUtil.replaceIfTxt(item2valueMap.get(item), null, "");
	}
	public String getValue(int index, String item) {
		// Any index out of range returns null, including -1, which is what an empty list gives for
		// the last index.
		if(values.size() == 0) return null;
		if(index < 0) return null;
		if(index >= values.size()) return null;
		
		Map<String, String> valueMap = values.get(index);
		if(valueMap == null) return null;
		return valueMap.get(item);
	}
	public void setLastIndex(boolean setLastIndex){
		this.setLastIndex = setLastIndex;
	}
	public boolean isHide(){
		return FenvaDorUtil.isNullOrNone(colorText);
	}
	public void setColor(String colorText) {
		this.colorText = colorText;
		color = AppUtil.getColor(colorText, AppUtil.CHART_COLOR[0]);
	}
	public int getColor() {
		if(debug > 2) Log.v("HOGE", "color="+Integer.toHexString(color));
		return color;
	}
	public int getValueIndex() {
		return index;
	}
	public void setValueIndex(int index) {
		this.index = index;
	}
	public String getValue() {
		// Example: with 5 samples, index -1 and setLastIndex true, this reads sample 4. With
		// setLastIndex false it reads index -1 and returns null.
		if(setLastIndex && index == -1) return getValue(values.size()-1, "value");
		return getValue(index, "value");
	}
	public String getValueByIndex(int index) {
		return getValue(index, "value");
	}
	public String getValueWithUnit() {
		if(setLastIndex && index == -1) return getValueWithUnit(values.size()-1);
		return getValueWithUnit(index);
	}
	public String getValueWithUnit(int index) {
		// The two parts are joined as strings, so a missing value shows as "null" before the unit.
		return getValue(index, "value")+getUnit(index);
	}
	public String getUnit() {
		if(setLastIndex && index == -1) return getUnit(values.size()-1);
		return getUnit(index);
	}
	private String getUnit(String si, String unit){
		return AppUtil.getUnit(si, unit);
	}
	private String getDateTime(String date, String time) {
		// Only date is checked, so a null time still gives the date followed by " null".
		if(date == null) return null;
		return date+" "+time;
	}
	public String getUnit(int index) {
		return getUnit(getValue(index, "si"), getValue(index, "unit"));
	}
	public String getListValueDateTime() {
		int index = values.size()-1;
		return getDateTime(getValue(index, "date"), getValue(index, "time"));
	}
	public String getListValueDateTime(int index) {
		return getDateTime(getValue(index, "date"), getValue(index, "time"));
	}
	public String getListValue(int index) {
		return getValue(index, "value");
	}
	
	public String getAverageValue(){
		return getStatistic("ave", "value");
	}
	public String getAverageUnit(){
		return getUnit(getStatistic("ave", "si"), getStatistic("ave", "unit"));
	}
	public void setAverage(String value, String si, String unit){
		Map<String, String> ave = statistics.get("ave");
		// An existing map is updated in place. A new one is created and stored only when none
		// exists.
		if(ave == null) ave = new HashMap<String, String>();
		ave.put("value", value);
		ave.put("si", si);
		ave.put("unit", unit);
		statistics.put("ave", ave);
	}
	public String getMaxValue(){
		return getStatistic("max", "value");
	}
	public String getMaxUnit(){
		return getUnit(getStatistic("max", "si"), getStatistic("max", "unit"));
	}
	public String getMaxDateTime(){
		return getDateTime(getStatistic("max", "date"), getStatistic("max", "time"));
	}
	public void setMax(String date, String time, String value, String si, String unit){
		Map<String, String> max = statistics.get("max");
		if(max == null) max = new HashMap<String, String>();
		Log.v("HOGE", "max="+value+" : "+si+" : "+unit);
		max.put("date", date);
		max.put("time", time);
		max.put("value", value);
		max.put("si", si);
		max.put("unit", unit);
		statistics.put("max", max);
	}
	public String getMinValue(){
		return getStatistic("min", "value");
	}
	public String getMinUnit(){
		return getUnit(getStatistic("min", "si"), getStatistic("min", "unit"));
	}
	public String getMinDateTime(){
		return getDateTime(getStatistic("min", "date"), getStatistic("min", "time"));
	}
	public void setMin(String date, String time, String value, String si, String unit){
		Map<String, String> min = statistics.get("min");
		if(min == null) min = new HashMap<String, String>();
		min.put("date", date);
		min.put("time", time);
		min.put("value", value);
		min.put("si", si);
		min.put("unit", unit);
		statistics.put("min", min);
	}
	private int addCount = 0;
	private BigDecimal sum = new BigDecimal(0);
	/**
	 * Keeps its own running sum and count, separate from the stored statistics. Example: 2 then 4
	 * gives 2, then 6/2 = 3, at BIGDECIMAL_SCALE with HALF_UP rounding.
	 */
	public BigDecimal calcAverage(BigDecimal value) {
		
		sum = sum.add(value);
		addCount++;
		
		return sum.divide(new BigDecimal(addCount), AppUtil.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
	}
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Both fields go into the DAO before the base class writes, because the parcel constructor
		// reads them back by these names.
		this.set("loggingId", loggingId);
		this.set("loggerText", loggerText);
		super.writeToParcel(parcel, flags);
	}
	public int getValuesCount() {
		return values.size();
	}
	public Map<String, String> getValue(int index) {
		if(index < 0) return null;
		if(index >= values.size()) return null;
		return values.get(index);
	}
	public List<Map<String, String>> getValues() {
		return values;
	}
	@Override
	public boolean equals(Object object) {
		if(!(object instanceof LoggingData)) return false;
		LoggingData data = (LoggingData)object;
		return loggingId.equals(data.loggingId);
	}
	@Override
	public int hashCode() {
		return loggingId == null ? 0 : loggingId.hashCode();
	}
}
