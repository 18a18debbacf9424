package com.syverel.dpm;
import android.content.Context;
import android.util.Log;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.dao.DeviceManager;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.func.drawing.DrawingUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import org.json.JSONObject;

/**
 * プログラム全般の共通機能。
 */
public class AppUtil {
	
	/**
	 * Log.v dumps run only when this is above 2, so at 1 they are skipped.
	 */
	private static int debug = 1;
	
	/**
	 * Raw mode and function codes are turned into output text through these maps. A code missing
	 * from a map gives null.
	 */
	public static final Map<String, String> MODE_MAP;
	public static final Map<String, String> FUNCTION_MAP;
	
	///(Chart colors R/G/B)
	public static final int[] CHART_COLOR; 
	
	/**
	 * Builds the CSV text for one stored measurement, with a layout chosen by data "type". Returns
	 * null when no content file is found. Returns an empty string for "energycheck" and for
	 * unknown types. Within a branch, an exception is caught and printed, and the text built up to
	 * that point is returned.
	 */
	public static String convertCSV(Context context, DeviceManager manager, MeasurementData data) throws Exception{
		
		File targetContentFile = getTargetContentFile(context, data);
		if (targetContentFile == null) return null;
		
		StringBuilder sb = new StringBuilder();

		// Each branch writes the same header block (type, date, model, serial, instrument,
		// additional, tag, title, comment), then its own sections. Lines end with CRLF.
		String type = (String)data.get("type");
		if ("general".equals(type)) {
			try{
				sb.append("#Type,=,\"general\"");
				sb.append("\r\n");
				sb.append("#Date,=,\"");
				sb.append(data.get("date"));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Model No.,=,\"");
				sb.append(getArrays((String)data.get("model")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Serial No.,=,\"");
				sb.append(getArrays((String)data.get("serial")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Instrument,=,\"");
				sb.append(getInstrumentArrayText((String)data.get("instrument"), (String)data.get("model"), (String)data.get("serial")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Additional Info.,=,\"");
				sb.append(getArrays((String)data.get("additional")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Tag,=,\"");
				sb.append(getArrays((String)data.get("tag")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Title,=,\"");
				sb.append(data.get("title"));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Comment,=,\"");
				sb.append(data.get("comment"));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("\r\n");
				
				List dataList = file2json2map2list(targetContentFile, "data");
				if(debug > 2) Log.v("HOGE", "dataList="+dataList);
				if(dataList != null){
					// 集計用Map
					Map<String, Map<String, String>> measureMap = new HashMap<String, Map<String,String>>();
					List<KeyValueEntry> installationList = new ArrayList<KeyValueEntry>();
					int dataSize = dataList.size();
					
					for(int i=0; i<dataSize; i++){
						Map item = (Map)dataList.get(i);
						List resultList = (List)item.get("results");
						if(resultList == null || resultList.size() <= 0)continue;
						
						for(int j=0; j<resultList.size(); j++){
							Map resultMap = (Map)resultList.get(j);
							List constList = (List)resultMap.get("values");
							if(constList == null){
								constList = new ArrayList();
							}
							String model = (String)resultMap.get("model");
							String instrument = (String)resultMap.get("instrument");
							// The column key joins model@instrument with function, mode, status1,
							// filter and unit, separated by tabs. Results from different data rows
							// that share this key fall into one column. Their values are kept
							// apart by the "@row" suffix.
							String mk_mo_ins = model + "@" + instrument; // <-- [model] + "@" + [instrument]
							for(int k=0; k<constList.size(); k++){
								Map constMap = (Map)constList.get(k);
								StringBuilder keyBuilder = new StringBuilder();
								keyBuilder.append(mk_mo_ins)
										  .append("\t")
										  .append(constMap.get("function"))
										  .append("\t")
										  .append(constMap.get("mode"))
										  .append("\t")
										  .append(constMap.get("status1"));
								// フィルター
								String segment = (String)resultMap.get("segment");
								String segFilter = manager.getSegmentCode(model, segment, "FILTER");
								String filter = "1".equals(segFilter) ? "ON" : "";
								// 電池テスタはフィルタはなし...
								if("1".equals(segFilter) && Pattern.compile("IR505[01]").matcher(getArrays((String)data.get("model"))).find()){
									filter = "";
								}
								keyBuilder.append("\t").append(filter)
								.append("\t").append(constMap.get("unit"));
								
								// The map is reused when the key already exists, so values from
								// earlier rows stay in it. The descriptive fields are rewritten on
								// each pass.
								Map<String, String> valueMap = measureMap.get(keyBuilder.toString());
								if(valueMap == null){
									valueMap = new HashMap<String, String>();
								} 
								valueMap.put("model", model);
								valueMap.put("instrument", instrument);
								valueMap.put("function", FUNCTION_MAP.get(constMap.get("function")));
								valueMap.put("mode", MODE_MAP.get(constMap.get("mode")));
								valueMap.put("status", (String)constMap.get("status1"));
								valueMap.put("filter", filter);
								valueMap.put("unit", (String)constMap.get("unit"));
								
								
								String valueString = (String)constMap.get("value");
								if(valueString == null)valueString = "";
								// A leading ">" or "<" is stripped before exponent conversion. If
								// getExponent yields nothing, the raw value, marker included, is
								// written instead.
								if(valueString.startsWith(">")){
									valueString = valueString.substring(1).trim();
								} else if (valueString.startsWith("<")){
									valueString = valueString.substring(1).trim();
								}
								String tempString = getExponent(valueString, (String)constMap.get("si"));
								
								if(FenvaDorUtil.isNullOrNone(tempString)){
									tempString = (String)constMap.get("value");
								} else if( tempString.charAt(0) == '+' && tempString.contains("E") ){
									tempString = tempString.substring(1);
								}
								// The suffix is the 1-based data row index. It must match "No." (i
								// + 1) in the Data List loop, which reads these entries back row
								// by row.
								valueMap.put("value@" + (i+1), tempString);
								valueMap.put("segment@" + (i+1), manager.getSegmentText(model, (String)resultMap.get("segment"), " "));
								
								measureMap.put(keyBuilder.toString(), valueMap);
								
								String key = FenvaDorUtil.replaceIfTxt((String)valueMap.get("function"), null, "")
										   + "\t" + FenvaDorUtil.replaceIfTxt((String)valueMap.get("mode"), null, "")
										   + "\t" + FenvaDorUtil.replaceIfTxt((String)valueMap.get("status"), null, "")
										   + "\t" + FenvaDorUtil.replaceIfTxt((String)valueMap.get("filter"), null, "")
										   + "\t" + FenvaDorUtil.replaceIfTxt((String)valueMap.get("unit"), null, "");
								
								KeyValueEntry entry = new KeyValueEntry(
										keyBuilder.toString(), 
										model 
										+ "\t" + instrument
										+ "\t" + key 
										+ "\t"
								);
								
								if(!installationList.contains(entry)){
									installationList.add(entry);
								}
							}
						}
					}
						
					//--------------------------------------
					// 出力
					if(debug > 2){
						for(int i=0; i<installationList.size(); i++){
							KeyValueEntry entry = (KeyValueEntry)installationList.get(i);
							Log.v("HOGE", "entry("+i+")="+entry.key+" : "+entry.value);
						}
					}
					// Columns are ordered by the entry value,
					// "model\tinstrument\tfunction\tmode\tstatus\tfilter\tunit\t", in descending
					// string order. A null value sorts as "". For example, "B\t..." comes before
					// "A\t...".
					Collections.sort(installationList, new Comparator<KeyValueEntry>(){
						
						@Override
						public int compare(KeyValueEntry object1, KeyValueEntry object2) {
							String s1 = object1.value == null ? "" : object1.value;
							String s2 = object2.value == null ? "" : object2.value;
							return s2.compareTo(s1);
						}
					});
					if(debug > 2){
						for(int i=0; i<installationList.size(); i++){
							KeyValueEntry entry = (KeyValueEntry)installationList.get(i);
							Log.v("HOGE", "entry("+i+")="+entry.key+" : "+entry.value);
						}
					}
					
					sb.append("#Information");
					sb.append("\r\n");
					sb.append("\r\n");
					
					// Every measurement column takes two cells, Value and Misc. So each info row
					// adds ",," before its entry. With one column this gives ",,,Info.1" and
					// "Model,,,X", which puts the entry in cell 4, under "Value1(...)" after
					// "No.,Date,Time".
					StringBuilder informationBuilder = new StringBuilder(",");
					StringBuilder modelBuilder = new StringBuilder("Model,");
					StringBuilder instBuilder = new StringBuilder("Instrument,");
					StringBuilder funcBuilder = new StringBuilder("Func,");
					StringBuilder modeBuilder = new StringBuilder("Mode,");
					StringBuilder statusBuilder = new StringBuilder("Status,");
					StringBuilder filterBuilder = new StringBuilder("Filter,");
					StringBuilder dateTimeBuilder = new StringBuilder("No.,Date,Time");
					
					// For models matching IR505[01], the list and the map are swapped for
					// battery-tester versions after sorting. Every later lookup, in both the
					// header rows and the Data List, uses the swapped map. Keys must therefore
					// come from the swapped list.
					if(Pattern.compile("IR505[01]").matcher(getArrays((String)data.get("model"))).find()){
						// 電池テスターの場合は専用の集計に置き換える
						Map installationMap = getDataMap4IR505x(measureMap, installationList, dataSize);
						installationList = getEntry4IR505x(installationList, installationMap);
						measureMap = installationMap;
					}
					
					for(int i=0; i<installationList.size(); i++){
						KeyValueEntry entry = (KeyValueEntry)installationList.get(i);
						Map ibMap = (Map)measureMap.get(entry.key);
						String key = entry.key;
						String segment = entry.value;
						informationBuilder.append(",,")
										.append("Info.")
										.append(i+1);
						modelBuilder.append(",,")
								.append(getValue((String)ibMap.get("model")));
						instBuilder.append(",,")
								.append(getValue((String)ibMap.get("instrument")));
						funcBuilder.append(",,")
								.append(getValue((String)ibMap.get("function")));
						modeBuilder.append(",,")
								.append(getValue((String)ibMap.get("mode")));
						statusBuilder.append(",,")
								.append(getValue((String)ibMap.get("status")));
						filterBuilder.append(",,")
								.append(getValue((String)ibMap.get("filter")));
						dateTimeBuilder.append(",Value")
								.append(i+1)
								.append("(")
								.append(getValue((String)ibMap.get("unit")))
								.append(")");
						dateTimeBuilder.append(",Misc.")
										.append(i+1);
					}
					
					sb.append(informationBuilder.toString()).append("\r\n");
					sb.append(modelBuilder.toString()).append("\r\n");
					sb.append(instBuilder.toString()).append("\r\n");
					sb.append(funcBuilder.toString()).append("\r\n");
					sb.append(modeBuilder.toString()).append("\r\n");
					sb.append(statusBuilder.toString()).append("\r\n");
					sb.append(filterBuilder.toString()).append("\r\n");
					sb.append("\r\n");
					sb.append("#Data List");
					sb.append("\r\n");
					sb.append("\r\n");
					sb.append(dateTimeBuilder.toString());
					sb.append(",Comment,GPS(latitude),GPS(longnitude),GPS(accuracy)");
					sb.append("\r\n");
					for (int i = 0; i < dataSize; i++) {	//logging回数
						Map dataMap = (Map)dataList.get(i);
						sb.append(i + 1).append(",");
						sb.append(dataMap.get("date")).append(",");
						sb.append(dataMap.get("time")).append(",");
						
						for(int j=0; j<installationList.size(); j++){
							String key = ((KeyValueEntry)installationList.get(j)).key;
							// 保存用のMapから取り出す
							Map valueMap = (Map)measureMap.get(key);
							// A column with no map still writes two empty cells, so later columns
							// stay aligned with the header.
							if(valueMap == null){
								// 値なし
								sb.append(",,");
							} else {
								sb.append(getValue((String)valueMap.get("value@" + (i+1)))).append(",");
								sb.append(getValue((String)valueMap.get("segment@" + (i+1)))).append(",");
							}
						}
						sb.append(getValue((String)dataMap.get("comment"))).append(",");
						
						List<String> gps = (List<String>)dataMap.get("gps");
						String alt = "";
						String lat = "";
						String lng = "";
						// GPS is written only when the list has at least 4 elements. Elements 0, 1
						// and 3 go to latitude, longitude and accuracy, and element 2 is not
						// written.
						if(gps != null && gps.size() >= 4){
							lat = gps.get(0);
							lng = gps.get(1);
							alt = gps.get(3);
						}
						sb.append(getValue(lat)).append(",");
						sb.append(getValue(lng)).append(",");
						sb.append(getValue(alt)).append("\r\n");
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		} else if ("logging".equals(type)) { 
			try {
				sb.append("#Type,=,\"logging\"");
				sb.append("\r\n");
				sb.append("#Date,=,\"");
				sb.append(data.get("date"));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Model No.,=,\"");
				sb.append(getArrays((String)data.get("model")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Serial No.,=,\"");
				sb.append(getArrays((String)data.get("serial")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Instrument,=,\"");
				sb.append(getInstrumentArrayText((String)data.get("instrument"), (String)data.get("model"), (String)data.get("serial")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Additional Info.,=,\"");
				sb.append(getArrays((String)data.get("additional")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Tag,=,\"");
				sb.append(getArrays((String)data.get("tag")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Title,=,\"");
				sb.append(data.get("title"));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Comment,=,\"");
				sb.append(data.get("comment"));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("\r\n");
				
				String dataText = new String( FenvaDorUtil.getFileByteArray(targetContentFile), "UTF-8" );
				if(debug > 2) Log.v("HOGE", "data : "+dataText);
				
				Map thdMap = json2map(new JSONObject(dataText));
				if(thdMap != null){
					List instrumentList = (List)thdMap.get("instruments");
					List colorList = (List)thdMap.get("color");
					List commentList = (List)thdMap.get("comment");
					
					Map startMap = (Map)thdMap.get("start");
					Map stopMap = (Map)thdMap.get("stop");
					Map intervalMap = (Map)thdMap.get("interval");
	
					// ロギング設定は気にせず出す
					sb.append("#Start,=,").append(getValue((String)startMap.get("date"))).append(" ").append(getValue((String)startMap.get("time"))).append("\r\n");
					sb.append("#Stop,=,").append(getValue((String)stopMap.get("date"))).append(" ").append(getValue((String)stopMap.get("time"))).append("\r\n");
					sb.append("#Interval,=,")
						  .append(getInt((String)intervalMap.get("hh"), false)).append(":")
						  .append(getInt((String)intervalMap.get("mm"), true)).append(":")
						  .append(getInt((String)intervalMap.get("ss"), true))
						  .append("\r\n");
					sb.append("\r\n");
					sb.append("#Channel Information");
					sb.append("\r\n");
					sb.append("\r\n");
					
					// channels
					List channelList = map2list2map(thdMap, "statistics", 0, "channels");
					// log
					List<Map> logList = (List) thdMap.get("list");
					
					// The channel count comes from the instruments list. The statistics list must
					// hold at least that many entries, or the get below throws.
					int channelSize = instrumentList.size();
					sb.append("CH,Instrument,Comment").append("\r\n");
					for(int i=0; i<channelSize; i++){
						String inst = (String)instrumentList.get(i);
						
						String color = null;
						if(colorList != null && i < colorList.size()) {
							color = (String)colorList.get(i);
						}
						if(!FenvaDorUtil.isNullOrNone(color)){
							try {
								String stringColor;
								if(color.length() <= 6){
									stringColor = "FF" + FenvaDorUtil.getRepeatText("0", 6-color.length(), false) + color;
								} else {
									stringColor = color;
								}
								int argb = (int)Long.parseLong(stringColor, 16);
								Integer.toHexString(argb);
							} catch (Exception e) {
								// 解析できない色は既定の色にする
								Integer.toHexString(CHART_COLOR[i % CHART_COLOR.length]);
							}
						}
						
						String comment = null;
						if(commentList != null && i < commentList.size()){
							comment = (String)commentList.get(i);
						}
						sb.append("CH").append(i+1);
						sb.append(",")
							.append(getValue(inst));
						sb.append(",")
							.append(getValue(comment));
						sb.append("\r\n");
					}
					sb.append("\r\n");
					
					// Statistics
					sb.append("#Statistics").append("\r\n");
					sb.append("\r\n");
					sb.append("CH,Ave,,Max,,Date,Time,Min,,Date,Time").append("\r\n");
					for(int i=0; i<channelSize; i++){
						Map chm = (Map)channelList.get(i);
						sb.append("CH").append(i+1).append(",");
						
						Map avem = (Map)chm.get("ave");
						sb.append(getValue((String)avem.get("value"))).append(",");
						sb.append(getUnit(avem)).append(",");
						
						Map maxm = (Map)chm.get("max");
						sb.append(getValue((String)maxm.get("value"))).append(",");
						sb.append(getUnit(maxm)).append(",");
						sb.append(getValue((String)maxm.get("date"))).append(",");
						sb.append(getValue((String)maxm.get("time"))).append(",");
						
						Map minm = (Map)chm.get("min");
						sb.append(getValue((String)minm.get("value"))).append(",");
						sb.append(getUnit(minm)).append(",");
						sb.append(getValue((String)minm.get("date"))).append(",");
						sb.append(getValue((String)minm.get("time"))).append("\r\n");
					}
					sb.append("\r\n");
					
					// Data List
					sb.append("#Data List").append("\r\n");
					sb.append("\r\n");
					sb.append("No.,Date,Time");
					for(int i=0; i<logList.size(); i++){
						Map valuem = (Map)logList.get(i);
						List channelValueList = (List)valuem.get("channels");
						if(i == 0){
							// The CH1..CH8 header is written once, with units taken from the first
							// log entry only. There are always 8 channel cells. Missing channels
							// stay empty, and channels past 8 are not written.
							for(int k=0; k<8; k++){
								sb.append(",").append("CH").append(k+1);
								if(k < channelValueList.size()){
									Map chvm = (Map)channelValueList.get(k);
									sb.append("(").append(getValue((String)chvm.get("unit"))).append(")");
								}
							}
							sb.append("\r\n");
						}
						sb.append(i+1)
							.append(",")
							.append(getValue((String)valuem.get("date")))
							.append(",")
							.append(getValue((String)valuem.get("time")));
						
						for(int k=0; k<8; k++){
							sb.append(",");
							if(k < channelValueList.size()){
								Map chvm = (Map)channelValueList.get(k);
								sb.append(getValue((String)chvm.get("exp")));
							}
						}
						sb.append("\r\n");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ("battery".equals(type)) {
			try {
				sb.append("#Type,=,\"battery\"");
				sb.append("\r\n");
				sb.append("#Date,=,\"");
				sb.append(data.get("date"));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Model No.,=,\"");
				sb.append(getArrays((String)data.get("model")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Serial No.,=,\"");
				sb.append(getArrays((String)data.get("serial")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Instrument,=,\"");
				sb.append(getInstrumentArrayText((String)data.get("instrument"), (String)data.get("model"), (String)data.get("serial")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Additional Info.,=,\"");
				sb.append(getArrays((String)data.get("additional")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Tag,=,\"");
				sb.append(getArrays((String)data.get("tag")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Title,=,\"");
				sb.append(data.get("title"));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Comment,=,\"");
				sb.append(data.get("comment"));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("\r\n");

				String dataText = new String( FenvaDorUtil.getFileByteArray(targetContentFile), "UTF-8" );
				if(debug > 2) Log.v("HOGE", "data : "+dataText);
				
				Map thdMap = json2map(new JSONObject(dataText));
				if(thdMap != null){
					List dataList = (List)thdMap.get("data");
					
					sb.append("#Memory,=,\"UNIT ").append((String)thdMap.get("memory")).append("\"");
					sb.append("\r\n");
					sb.append("\r\n");
					sb.append("No.,Date,Time,R-Range,Resistance,,R-Threshold(WARNING),,R-Threshold(FAIL),,V-Range,Voltage,,V-Threshold(WARNING),,Temperature,,Result,Comment,Voltage Judgement,Profile-No.,Location,Device,Battery-No.");
					sb.append("\r\n");
					
					int dataSize = dataList.size();
					for(int i=0; i<dataSize; i++){
						Map ibMap = (Map)dataList.get(i);
						
						// d_num is parsed as an int and written back. For example, "007" is
						// written as "7". A non-numeric d_num throws, and the battery output stops
						// at this row.
						sb.append(String.valueOf(
							Integer.parseInt(String.valueOf(ibMap.get("d_num"))) 
								));
						sb.append(",");
						
						sb.append(getValue((String)ibMap.get("date"))).append(",");
						sb.append(getValue((String)ibMap.get("time"))).append(",");
						sb.append(getValue((String)ibMap.get("r_range"))).append(",");
						
						// Each getValueAndUnit call fills two cells, value and unit. This matches
						// the ",," after Resistance, the thresholds and Voltage in the header.
						KeyValueEntry batteryEntry = getBatteryEntry(ibMap);
						Map om = batteryEntry.optionMap;
						sb.append(getValueAndUnit((String)om.get("$ResistanceValueText"), ","));
						sb.append(",");
						sb.append(getValueAndUnit((String)om.get("$ResistanceWarningValueText"), ","));
						sb.append(",");
						sb.append(getValueAndUnit((String)om.get("$ResistanceFailValueText"), ","));
						sb.append(",");
						
						sb.append(getValue((String)ibMap.get("v_range"))).append(",");
						sb.append(getValueAndUnit((String)om.get("$VoltageValueText"), ","));
						sb.append(",");
						sb.append(getValueAndUnit((String)om.get("$VoltageWarningValueText"), ","));
						sb.append(",");
						sb.append(getValue((String)ibMap.get("temperature"))).append(",");
						
						// String.valueOf turns a missing temp_unit into the text "null", so that
						// case is matched here and written as an empty cell. Codes other than "0",
						// "1" or missing are written through unchanged.
						String temp_unit = String.valueOf(ibMap.get("temp_unit"));
						if("0".equals(temp_unit)) temp_unit="℃"; 
						else if("1".equals(temp_unit)) temp_unit="F";
						else if("null".equals(temp_unit)) temp_unit="";
						sb.append(getValue(temp_unit)).append(",");
						sb.append(getValue((String)ibMap.get("c_judge"))).append(",");
						sb.append(getValue((String)ibMap.get("comment"))).append(",");
						// String.valueOf lets both a Boolean true and the text "true" match.
						if("true".equals(String.valueOf(ibMap.get("c_voltage_method")))){
							sb.append("Include polarity check,");
						}else{
							sb.append(",");
						}
						// Without a profile, three commas give four empty cells for Profile-No.,
						// Location, Device and Battery-No., matching the four values written
						// otherwise.
						if("true".equals(String.valueOf(ibMap.get("prof_exist")))){
							sb.append(getValue(String.valueOf(ibMap.get("prof_num")))).append(",");
							sb.append(getValue((String)ibMap.get("location_info"))).append(",");
							sb.append(getValue((String)ibMap.get("device_info"))).append(",");
							sb.append(getValue(String.valueOf(ibMap.get("battery_num")))).append("\r\n");
						}else{
							sb.append(",").append(",").append(",").append("\r\n");
						}
						
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} else if ("comparator".equals(type)) {
			try {
				String dataText = new String( FenvaDorUtil.getFileByteArray(targetContentFile), "UTF-8" );
				if(debug > 2) Log.v("HOGE", "data : "+dataText);
				Map thdMap = json2map(new JSONObject(dataText));
				if(thdMap == null)thdMap = new HashMap<String, String>();
				//ヘッダ
				sb.append("#Type,=,\"comparator\"");
				sb.append("\r\n");
				sb.append("#Date,=,\"");
				sb.append(data.get("date"));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Model No.,=,\"");
				sb.append(getArrays((String)data.get("model")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Serial No.,=,\"");
				sb.append(getArrays((String)data.get("serial")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Instrument,=,\"");
				sb.append(getInstrumentArrayText((String)data.get("instrument"), (String)data.get("model"), (String)data.get("serial")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Additional Info.,=,\"");
				sb.append(getArrays((String)data.get("additional")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Tag,=,\"");
				sb.append(getArrays((String)data.get("tag")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Title,=,\"");
				sb.append(data.get("title"));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Comment,=,\"");
				sb.append(data.get("comment"));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("\r\n");

				sb.append("#Data List\r\n");
				sb.append("\r\n");

				// Limit and inequality are read once from the top level and repeated on every row.
				// Fail-Range spans three cells: limit, the row's unit, and inequality.
				String limitText = getValue((String)thdMap.get("expthreshold"));
		        String ineqText = getValue((String)thdMap.get("inequality"));
				sb.append("No.,Date,Time,Value,Unit,Function,Mode,Status,Fail-Range,,,Result,Comment").append("\r\n");
				
				List logList = (List)thdMap.get("list");
				if(logList == null)logList = new ArrayList();
				int logSize = logList.size();
				for(int i=0; i<logSize; i++){
					Map valuem = (Map)logList.get(i);
					
					sb.append(i+1).append(",").append(getValue((String)valuem.get("date"))).append(",");
					sb.append(getValue((String)valuem.get("time"))).append(",");
					sb.append(getValue((String)valuem.get("expvalue"))).append(",");
					sb.append(getValue((String)valuem.get("unit"))).append(",");
					sb.append(getValue(FUNCTION_MAP.get(valuem.get("function")))).append(",");
					sb.append(getValue(MODE_MAP.get(valuem.get("mode")))).append(",");
					sb.append(getValue((String)valuem.get("status1"))).append(",");
					sb.append(limitText).append(",");
					sb.append(getValue((String)valuem.get("unit"))).append(",");
					sb.append(ineqText).append(",");
					sb.append(getValue((String)valuem.get("result"))).append(",");
					sb.append(getValue((String)valuem.get("comment"))).append("\r\n");
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}

		} else if ("energycheck".equals(type)) {
			// 出力なし
				
		} else if ("lux".equals(type)) {
			try {
				String dataText = new String( FenvaDorUtil.getFileByteArray(targetContentFile), "UTF-8" );
				if(debug > 2) Log.v("HOGE", "data : "+dataText);
				Map luxMap = json2map(new JSONObject(dataText));
				if(luxMap == null)luxMap = new HashMap<String, String>();
				
				sb.append("#Type,=,\"lux\"").append("\r\n");
				sb.append("#Date,=,\"")
						.append(data.get("date"))
						.append("\"")
						.append("\r\n");
				sb.append("#Model No.,=,\"")
						.append(getArrays((String)data.get("model")))
						.append("\"")
						.append("\r\n");
				sb.append("#Serial No.,=,\"")
						.append(getArrays((String)data.get("serial")))
						.append("\"")
						.append("\r\n");
				sb.append("#Instrument,=,\"")
						.append(getInstrumentArrayText((String)data.get("instrument"), (String)data.get("model"), (String)data.get("serial")))
						.append("\"")
						.append("\r\n");
				sb.append("#Additional Info.,=,\"")
						.append(getArrays((String)data.get("additional")))
						.append("\"")
						.append("\r\n");
				sb.append("#Tag,=,\"")
						.append(getArrays((String)data.get("tag")))
						.append("\"")
						.append("\r\n");
				sb.append("#Title,=,\"")
						.append(data.get("title"))
						.append("\"")
						.append("\r\n");
				sb.append("#Comment,=,\"")
						.append(data.get("comment"))
						.append("\"")
						.append("\r\n");
				sb.append("\r\n");
				
				sb.append("#Information").append("\r\n");
				sb.append("\r\n");
				
				sb.append("Name,\"").append(getInstrumentArrayText((String)data.get("instrument"), (String)data.get("model"), (String)data.get("serial"))).append("\"").append("\r\n");
				sb.append("Model,\"").append(getArrays((String)data.get("model"))).append("\"").append("\r\n");
				sb.append("Maker,\"").append(luxMap.get("maker")).append("\"").append("\r\n");
				sb.append("Serial No,\"").append(getArrays((String)data.get("serial"))).append("\"").append("\r\n");
				sb.append("Place,\"").append(data.get("title")).append("\"").append("\r\n");
				sb.append("Date,\"").append(data.get("date")).append("\"").append("\r\n");
				sb.append("Measurer,\"").append(luxMap.get("measurer")).append("\"").append("\r\n");
				sb.append("Witness,\"").append(luxMap.get("witness")).append("\"").append("\r\n");
				
				sb.append("\r\n");
				
				sb.append("#Data List").append("\r\n");
				sb.append("\r\n");
				sb.append("No.,Date,Time,Value,Unit,Comment").append("\r\n");

				List luxDataList = (List)luxMap.get("data");
				if(luxDataList == null)luxDataList = new ArrayList();
				int luxDataSize = luxDataList.size();
				
				for(int i=0; i<luxDataSize; i++){
					Map luxData = (Map)luxDataList.get(i);
					// Date and time for each row are taken from measuretime and merged into the
					// parsed entry.
					luxData.putAll(getDateMap((String)luxData.get("measuretime")));
					int num = i + 1;
					sb.append(num).append(",")
							.append(getValue((String)luxData.get("date"))).append(",")
							.append(getValue((String)luxData.get("time"))).append(",")
							.append(getValue((String)luxData.get("value"))).append(",")
							.append(getValue((String)luxData.get("unit"))).append(",")
							.append(getValue((String)luxData.get("comment")))
							.append("\r\n");
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		} else if ("harmonic".equals(type) || "harmonic_logging".equals(type)) {
			try {
				String dataText = new String(FenvaDorUtil.getFileByteArray(targetContentFile), "UTF-8");
				if(debug > 2) Log.v("HOGE", "data : "+dataText);
				
				Map thdMap = json2map(new JSONObject(dataText));
				if(thdMap == null)thdMap = new HashMap<String, String>();

				sb.append("#Type,=,\"").append(type).append("\"").append("\r\n");
				sb.append("#Date,=,\"")
						.append(data.get("date"))
						.append("\"")
						.append("\r\n");
				sb.append("#Model No.,=,\"")
						.append(getArrays((String)data.get("model")))
						.append("\"")
						.append("\r\n");
				sb.append("#Serial No.,=,\"")
						.append(getArrays((String)data.get("serial")))
						.append("\"")
						.append("\r\n");
				sb.append("#Instrument,=,\"")
						.append(getInstrumentArrayText((String)data.get("instrument"), (String)data.get("model"), (String)data.get("serial")))
						.append("\"")
						.append("\r\n");
				sb.append("#Additional Info.,=,\"")
						.append(getArrays((String)data.get("additional")))
						.append("\"")
						.append("\r\n");
				sb.append("#Tag,=,\"")
						.append(getArrays((String)data.get("tag")))
						.append("\"")
						.append("\r\n");
				sb.append("#Title,=,\"")
						.append(data.get("title"))
						.append("\"")
						.append("\r\n");
				sb.append("#Comment,=,\"")
						.append(data.get("comment"))
						.append("\"")
						.append("\r\n");
				sb.append("\r\n");
				
				Map logging = (Map)thdMap.get("log");
				if(logging == null)logging = new HashMap();

				Map startMap = (Map)logging.get("start");
				Map stopMap = (Map)logging.get("stop");
				Map intervalMap = (Map)logging.get("interval");

				// Start, stop and interval are written only when logging is "YES". Otherwise the
				// three lines are written with empty values, and the start, stop and interval maps
				// are not read.
				if("YES".equals(logging.get("logging"))){
					sb.append("#Start,=,").append(getValue((String)startMap.get("date"))).append(" ").append(getValue((String)startMap.get("time"))).append("\r\n");
					sb.append("#Stop,=,").append(getValue((String)stopMap.get("date"))).append(" ").append(getValue((String)stopMap.get("time"))).append("\r\n");
					sb.append("#Interval,=,")
							.append(getInt((String)intervalMap.get("hh"), false)).append(":")
							.append(getInt((String)intervalMap.get("mm"), true)).append(":")
							.append(getInt((String)intervalMap.get("ss"), true))
							.append("\r\n");
				}else{
					sb.append("#Start,=,").append("\r\n");
					sb.append("#Stop,=,").append("\r\n");
					sb.append("#Interval,=,").append("\r\n");
				}
				sb.append("\r\n");
				sb.append("#Data List").append("\r\n");
				sb.append("\r\n");
				sb.append("No.,Date,Time,Mode,Range,Frequency,Thdf,Thdr")
				  .append(",1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30")
				  .append(",Unit,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30")
				  .append(",,Comment")
				  .append("\r\n");

				List thdDataList = (List)thdMap.get("results");
				// The count is taken before the null list is replaced, so a missing "results"
				// gives zero rows.
				int thdDataSize = thdDataList == null ? 0 : thdDataList.size();
				if(thdDataList == null)thdDataList = new ArrayList();
				
				for(int i=0; i<thdDataSize; i++){
					Map valuem = (Map)thdDataList.get(i);
					sb.append(i+1).append(",")
							.append(getValue((String)valuem.get("date"))).append(",")
							.append(getValue((String)valuem.get("time"))).append(",")
							.append(getValue((String)valuem.get("mode"))).append(",")
							.append(getValue((String)valuem.get("range"))).append(",")
							.append(getValue((String)valuem.get("frequency"))).append("Hz,")
							.append(getValue((String)valuem.get("thdf"))).append("%,")
							.append(getValue((String)valuem.get("thdr"))).append("%,")
							;


					List expList = (List)valuem.get("lists");
					if(expList == null)expList = new ArrayList();
					// Always exactly 30 harmonic cells, matching the 1..30 header. Short lists are
					// padded with empty maps, and entries past 30 are dropped.
					int expListMax = 30;
					String unit = null;
					for(int h=0; h<expListMax; h++){
						Map expMap;
						if(h < expList.size()){
							expMap = (Map)expList.get(h);
						} else {
							expMap = new HashMap();
						}
						sb.append(getValue((String)expMap.get("value"))).append(",");
						// The unit is taken from the first entry that has one. If none does,
						// StringBuilder appends the text "null".
						if(unit == null){
							unit = (String)expMap.get("unit");
						}
					}
					sb.append(unit).append(","); 
					for(int h=0; h<expListMax; h++){
						Map expMap;
						if(h < expList.size()){
							expMap = (Map)expList.get(h);
						} else {
							expMap = new HashMap();
						}
						sb.append(getValue((String)expMap.get("content"))).append(",");
					}
					// The "%" fills the empty header cell between the content columns and Comment.
					sb.append("%,")
							.append(getValue((String)valuem.get("comment")))
							.append("\r\n");
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		} else if ("drawing".equals(type)) {
			try {
				String dataText = new String(FenvaDorUtil.getFileByteArray(targetContentFile), "UTF-8");
				
				Map drawingMap = json2map(new JSONObject(dataText));
				if(drawingMap == null)drawingMap = new HashMap<String, String>();
				List dataList = (List)drawingMap.get("data");
				if(dataList == null)dataList = new ArrayList();

				// Lux layout is used only when lux_mode is not "off" and DrawingUtil.isLuxMode
				// accepts the data list. Otherwise the column-aggregated layout below is used.
				boolean isLuxMode = !"off".equals(drawingMap.get("lux_mode")) 
						&& DrawingUtil.isLuxMode(dataList);

				sb.append("#Type,=,\"").append(type).append("\"").append("\r\n");
				sb.append("#Date,=,\"")
						.append(data.get("date"))
						.append("\"")
						.append("\r\n");
				sb.append("#Model No.,=,\"")
						.append(getArrays((String)data.get("model")))
						.append("\"")
						.append("\r\n");
				sb.append("#Serial No.,=,\"")
						.append(getArrays((String)data.get("serial")))
						.append("\"")
						.append("\r\n");
				sb.append("#Instrument,=,\"")
						.append(getInstrumentArrayText((String)data.get("instrument"), (String)data.get("model"), (String)data.get("serial")))
						.append("\"")
						.append("\r\n");
				sb.append("#Additional Info.,=,\"")
						.append(getArrays((String)data.get("additional")))
						.append("\"")
						.append("\r\n");
				sb.append("#Tag,=,\"")
						.append(getArrays((String)data.get("tag")))
						.append("\"")
						.append("\r\n");
				sb.append("#Title,=,\"")
						.append(data.get("title"))
						.append("\"")
						.append("\r\n");
				sb.append("#Comment,=,\"")
						.append(data.get("comment"))
						.append("\"")
						.append("\r\n");
				sb.append("\r\n");
				
				if(debug > 2) Log.v("HOGE", "dataList="+dataList);

				int dataSize = dataList.size();
				
				sb.append("#Information").append("\r\n");
				sb.append("\r\n");
				
				if (isLuxMode) {
					sb.append("Name,\"").append(getInstrumentArrayText((String)data.get("instrument"), (String)data.get("model"), (String)data.get("serial"))).append("\"").append("\r\n");
					sb.append("Model,\"").append(getArrays((String)data.get("model"))).append("\"").append("\r\n");
					sb.append("Maker,\"").append("EXAMPLE").append("\"").append("\r\n");
					sb.append("Serial No,\"").append(getArrays((String)data.get("serial"))).append("\"").append("\r\n");
					sb.append("Place,\"").append(drawingMap.get("place")).append("\"").append("\r\n");
					sb.append("Date,\"").append(data.get("date")).append("\"").append("\r\n");
					sb.append("Measurer,\"").append(drawingMap.get("measurer")).append("\"").append("\r\n");
					sb.append("Witness,\"").append(drawingMap.get("witness")).append("\"").append("\r\n");
					sb.append("\r\n");
					
					sb.append("#Data List").append("\r\n");
					sb.append("\r\n");
					// 測定値を1列に並べる
					List channelList = new ArrayList();
					for(int i=0; i<dataSize; i++){
						Map m = (Map)dataList.get(i);
						List values = (List)m.get("values");
						if(values == null)values = new ArrayList();
						for(int j=0; j<values.size(); j++){
							Map vm = (Map)values.get(j);
							// Each flattened value takes measuretime and comment from its parent
							// entry, so every value becomes its own numbered row.
							vm.put("measuretime", m.get("measuretime"));
							vm.put("comment", m.get("comment"));
							channelList.add(vm);
						}
					}
					
					sb.append("No.,Date,Time,Value,Unit,Comment").append("\r\n");
					for(int i=0; i<channelList.size(); i++){
						Map m = (Map)channelList.get(i);
						// getDateMap results overwrite any date and time already in the map. Date
						// and time come from measuretime.
						m.putAll(getDateMap((String)m.get("measuretime")));
						sb.append(i + 1).append(",")
								.append(getValue((String)m.get("date"))).append(",")
								.append(getValue((String)m.get("time"))).append(",")
								.append(getValue((String)m.get("value"))).append(",")
								.append(getValue((String)m.get("unit"))).append(",")
								.append(getValue((String)m.get("comment")))
								.append("\r\n");
					}
				} else {
					// 集計用Map
					Map<String, Map<String, String>> measureMap = new HashMap<String, Map<String,String>>();
					List<KeyValueEntry> installationList = new ArrayList<KeyValueEntry>();
					
					for(int i=0; i<dataSize; i++){
						Map valuemap = (Map)dataList.get(i);
						List values = (List)valuemap.get("values");
						if(values == null) values = new ArrayList();
						String model = (String)valuemap.get("model");
						String inst = (String) valuemap.get("instrument");
						String mk_mo_ins = model + "@" + inst;
						for(int j=0; j<values.size(); j++){
							Map modelMap = (Map)values.get(j);
							StringBuilder keyBuilder = new StringBuilder();
							keyBuilder.append(mk_mo_ins)
									  .append("\t").append(modelMap.get("function"))
									  .append("\t").append(modelMap.get("mode"))
									  .append("\t").append(modelMap.get("status1"));
							// フィルター
							String segment = (String)valuemap.get("segment");
							// Unlike the general branch, the filter is never cleared by model
							// here.
							String filter = "1".equals(manager.getSegmentCode(model, segment, "FILTER")) ? "ON" : "";
							keyBuilder.append("\t").append(filter)
							.append("\t").append(modelMap.get("unit"));

							Map<String, String> valueMap = measureMap.get(keyBuilder.toString());
							if(valueMap == null){
								valueMap = new HashMap<String, String>();
							}
							valueMap.put("model", model);
							valueMap.put("instrument", inst);
							valueMap.put("function", FUNCTION_MAP.get(modelMap.get("function")));
							valueMap.put("mode", MODE_MAP.get(modelMap.get("mode")));
							valueMap.put("status", (String)modelMap.get("status1"));
							valueMap.put("filter", filter);
							valueMap.put("unit", (String)modelMap.get("unit"));

							
							String valueString = (String)modelMap.get("value");
							if(valueString == null)valueString = "";
							if(valueString.startsWith(">")){
								valueString = valueString.substring(1).trim();
							} else if (valueString.startsWith("<")){
								valueString = valueString.substring(1).trim();
							}
							String tempString = getExponent(valueString, (String)modelMap.get("si"));
							
							if(FenvaDorUtil.isNullOrNone(tempString)){
								tempString = (String)modelMap.get("value");
							} else if( tempString.charAt(0) == '+' && tempString.contains("E") ){
								tempString = tempString.substring(1);
							}
							valueMap.put("value@" + (i+1), tempString);
							valueMap.put("segment@" + (i+1), manager.getSegmentText(model, (String)valuemap.get("segment"), " "));
							
							measureMap.put(keyBuilder.toString(), valueMap);
							
							String key = FenvaDorUtil.replaceIfTxt((String)valueMap.get("function"), null, "")
									   + "\t" + FenvaDorUtil.replaceIfTxt((String)valueMap.get("mode"), null, "")
									   + "\t" + FenvaDorUtil.replaceIfTxt((String)valueMap.get("status"), null, "")
									   + "\t" + FenvaDorUtil.replaceIfTxt((String)valueMap.get("filter"), null, "")
									   + "\t" + FenvaDorUtil.replaceIfTxt((String)valueMap.get("unit"), null, "");

							KeyValueEntry entry = new KeyValueEntry(
									keyBuilder.toString(), 
									model 
									+ "\t" + inst
									+ "\t" + key 
									+ "\t"
							);
							
							if(!installationList.contains(entry)){
								installationList.add(entry);
							}
						}
					}
					
					//--------------------------------------
					// 出力
					if(debug > 2){
						for(int i=0; i<installationList.size(); i++){
							KeyValueEntry entry = (KeyValueEntry)installationList.get(i);
							Log.v("HOGE", "entry("+i+")="+entry.key+" : "+entry.value);
						}
					}
					Collections.sort(installationList, new Comparator<KeyValueEntry>(){
						
						@Override
						public int compare(KeyValueEntry object1, KeyValueEntry object2) {
							String s1 = object1.value == null ? "" : object1.value;
							String s2 = object2.value == null ? "" : object2.value;
							return s2.compareTo(s1);
						}
					});
					if(debug > 2){
						for(int i=0; i<installationList.size(); i++){
							KeyValueEntry entry = (KeyValueEntry)installationList.get(i);
							Log.v("HOGE", "entry("+i+")="+entry.key+" : "+entry.value);
						}
					}
					
					// タイトル設定
					StringBuilder informationBuilder = new StringBuilder(",");
					StringBuilder modelBuilder = new StringBuilder("Model,");
					StringBuilder instBuilder = new StringBuilder("Instrument,");
					StringBuilder funcBuilder = new StringBuilder("Func,");
					StringBuilder modeBuilder = new StringBuilder("Mode,");
					StringBuilder statusBuilder = new StringBuilder("Status,");
					StringBuilder filterBuilder = new StringBuilder("Filter,");
					StringBuilder dateTimeBuilder = new StringBuilder("No.,Date,Time");
					
					for(int i=0; i<installationList.size(); i++){
						KeyValueEntry entry = (KeyValueEntry)installationList.get(i);
						Map ibMap = (Map)measureMap.get(entry.key);
						String key = entry.key;
						String segment = entry.value;
						informationBuilder.append(",,")
										.append("Info.")
										.append(i+1);
						modelBuilder.append(",,")
								.append(getValue((String)ibMap.get("model")));
						instBuilder.append(",,")
								.append(getValue((String)ibMap.get("instrument")));
						funcBuilder.append(",,")
								.append(getValue((String)ibMap.get("function")));
						modeBuilder.append(",,")
								.append(getValue((String)ibMap.get("mode")));
						statusBuilder.append(",,")
								.append(getValue((String)ibMap.get("status")));
						filterBuilder.append(",,")
								.append(getValue((String)ibMap.get("filter")));
						dateTimeBuilder.append(",Value")
								.append(i+1)
								.append("(")
								.append(getValue((String)ibMap.get("unit")))
								.append(")");
						dateTimeBuilder.append(",Misc.")
										.append(i+1);
					}
					
					sb.append(informationBuilder.toString()).append("\r\n");
					sb.append(modelBuilder.toString()).append("\r\n");
					sb.append(instBuilder.toString()).append("\r\n");
					sb.append(funcBuilder.toString()).append("\r\n");
					sb.append(modeBuilder.toString()).append("\r\n");
					sb.append(statusBuilder.toString()).append("\r\n");
					sb.append(filterBuilder.toString()).append("\r\n");
					sb.append("\r\n");
					sb.append("#Data List");
					sb.append("\r\n");
					sb.append("\r\n");
					sb.append(dateTimeBuilder.toString()).append(",Comment")
							  .append("\r\n");
					
					// No GPS columns in this layout. Each row ends with the entry's comment.
					for(int i=0; i<dataSize; i++){						
						Map valuemap = (Map)dataList.get(i);
						valuemap.putAll(getDateMap((String)valuemap.get("measuretime")));
						sb.append(i + 1).append(",");
						sb.append(FenvaDorUtil.replaceIfTxt((String)valuemap.get("date"), null, "")).append(",");
						sb.append(FenvaDorUtil.replaceIfTxt((String)valuemap.get("time"), null, "")).append(",");
						
						for(int j=0; j<installationList.size(); j++){
							String key = ((KeyValueEntry)installationList.get(j)).key;
							Map valueMap = (Map)measureMap.get(key);
							if(valueMap == null){
								// 値なし
								sb.append(",,");
							} else {
								sb.append(getValue((String)valueMap.get("value@" + (i+1)))).append(",");
								sb.append(getValue((String)valueMap.get("segment@" + (i+1)))).append(",");
							}
						}
						sb.append(getValue((String)valuemap.get("comment")));
						sb.append("\r\n");
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		} else if ("event".equals(type)) {
			try {
				
				String dataText = new String(FenvaDorUtil.getFileByteArray(targetContentFile), "UTF-8");
				if(debug > 2) Log.v("HOGE", "data : "+dataText);
				
				Map eventMap = json2map(new JSONObject(dataText));
				if(eventMap == null)eventMap = new HashMap<String, String>();
				
				sb.append("#Type,=,\"").append(type).append("\"").append("\r\n");
				sb.append("#Date,=,\"")
						.append(data.get("date"))
						.append("\"")
						.append("\r\n");
				sb.append("#Model No.,=,\"")
						.append(getArrays((String)data.get("model")))
						.append("\"")
						.append("\r\n");
				sb.append("#Serial No.,=,\"")
						.append(getArrays((String)data.get("serial")))
						.append("\"")
						.append("\r\n");
				sb.append("#Instrument,=,\"")
						.append(getInstrumentArrayText((String)data.get("instrument"), (String)data.get("model"), (String)data.get("serial")))
						.append("\"")
						.append("\r\n");
				sb.append("#Additional Info.,=,\"")
						.append(getArrays((String)data.get("additional")))
						.append("\"")
						.append("\r\n");
				sb.append("#Tag,=,\"")
						.append(getArrays((String)data.get("tag")))
						.append("\"")
						.append("\r\n");
				sb.append("#Title,=,\"")
						.append(data.get("title"))
						.append("\"")
						.append("\r\n");
				sb.append("#Comment,=,\"")
						.append(data.get("comment"))
						.append("\"")
						.append("\r\n");
				sb.append("\r\n");
				
				String eventType = getValue((String)eventMap.get("eventtype"));
				sb.append("#EventType,=,").append(eventType).append("\r\n");
				
				sb.append("\r\n");

				List instList = (List)eventMap.get("data");
				if(instList == null)instList = new ArrayList();
				
				int instSize = instList.size();
				sb.append("#Instruments\r\n");
				sb.append("No.,instrument,model,serial,start,stop,thresh,,,function,filter,count\r\n");
				for(int i=0; i<instSize; i++){
					Map instMap = (Map)instList.get(i);
					
					Map startMap = (Map)instMap.get("start");
					Map stopMap = (Map)instMap.get("stop");
					Map thresholdMap = (Map)instMap.get("thresh");
					
					StringBuilder instTxt = new StringBuilder();
					instTxt.append("#")
						.append(i+1)
						.append(",").append(getValue((String)instMap.get("instrument")))
						.append(",").append(getValue((String)instMap.get("model")))
						.append(",").append(getValue((String)instMap.get("serial")))
						.append(",").append(getValue((String)startMap.get("date"))).append(" ").append(getValue((String)startMap.get("time")))
						.append(",").append(getValue((String)stopMap.get("date"))).append(" ").append(getValue((String)stopMap.get("time")))
						.append(",").append(getValue((String)thresholdMap.get("inequality")))
						.append(",").append(getValue(getExponent((String)thresholdMap.get("value"), (String)thresholdMap.get("si"))))
						.append(",").append(getValue((String)thresholdMap.get("unit")))
						.append(",").append(getValue(FUNCTION_MAP.get(thresholdMap.get("function"))))
						.append(",").append(getValue((String)thresholdMap.get("filter")))
						.append(",").append(getValue((String)instMap.get("count")));
				
					// The formatted instrument row is stored back under "#Instruments", so the
					// Data List can repeat it above each instrument's events without rebuilding
					// it.
					instMap.put("#Instruments", instTxt.toString());
					
					sb.append(instTxt.toString())
							.append("\r\n");
				}
				sb.append("\r\n");

				sb.append("#Data List").append("\r\n");
				
				for(int i=0; i<instSize; i++){
					Map instMap = (Map)instList.get(i);
					
					sb.append("No.,instrument,model,serial,start,stop,thresh,,,function,filter,count")
							.append("\r\n");
					sb.append((String)instMap.get("#Instruments")).append("\r\n");
					sb.append("No.,In,,Out,,time,,Value,,,worst").append("\r\n");
					
					List eventList = (List)instMap.get("events");
					
					// An instrument without "events" throws here, and the event output stops at
					// that instrument.
					for(int j=0; j<eventList.size(); j++){
						Map eventTxtMap = (Map)eventList.get(j);
						
						Map inMap = (Map)eventTxtMap.get("in");
						Map outMap = (Map)eventTxtMap.get("out");
						Map timeMap = (Map)eventTxtMap.get("time");
						
						String worst = "";
						// worst is written as "0" for "false" and "1" for "true". Any other value
						// gives an empty cell.
						if("false".equals(eventTxtMap.get("worst"))){
							worst = "0";
						} else if ("true".equals(eventTxtMap.get("worst"))){
							worst = "1";
						}

						StringBuilder eventTxtBuilder = new StringBuilder()
							.append(getValue((String)eventTxtMap.get("num")))
							.append(",").append(getValue((String)inMap.get("date"))).append(",").append(getValue((String)inMap.get("time")))
							.append(",").append(getValue((String)outMap.get("date"))).append(",").append(getValue((String)outMap.get("time")))
							.append(",").append(getValue((String)timeMap.get("date"))).append(",").append(getValue((String)timeMap.get("time")))
							.append(",").append(getValue((String)eventTxtMap.get("over")))
							.append(",").append(getValue(getExponent((String)eventTxtMap.get("value"), (String)eventTxtMap.get("si"))))
							.append(",").append(getValue((String)eventTxtMap.get("unit")))
							.append(",").append(getValue(worst))
							;

						sb.append(eventTxtBuilder.toString()).append("\r\n");
					}
					sb.append("\r\n");
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		} else if ("vector".equals(type)) {
			try {
				String dataText = new String(FenvaDorUtil.getFileByteArray(targetContentFile), "UTF-8");
				if(debug > 2) Log.v("HOGE", "data : "+dataText);
				
				Map vectorTotalMap = json2map(new JSONObject(dataText));
				if(vectorTotalMap == null)vectorTotalMap = new HashMap<String, String>();
				
				sb.append("#Type,=,\"").append(type).append("\"").append("\r\n");
				sb.append("#Date,=,\"")
						.append(data.get("date"))
						.append("\"")
						.append("\r\n");
				sb.append("#Model No.,=,\"")
						.append(getArrays((String)data.get("model")))
						.append("\"")
						.append("\r\n");
				sb.append("#Serial No.,=,\"")
						.append(getArrays((String)data.get("serial")))
						.append("\"")
						.append("\r\n");
				sb.append("#Instrument,=,\"")
						.append(getInstrumentArrayText((String)data.get("instrument"), (String)data.get("model"), (String)data.get("serial")))
						.append("\"")
						.append("\r\n");
				sb.append("#Additional Info.,=,\"")
						.append(getArrays((String)data.get("additional")))
						.append("\"")
						.append("\r\n");
				sb.append("#Tag,=,\"")
						.append(getArrays((String)data.get("tag")))
						.append("\"")
						.append("\r\n");
				sb.append("#Title,=,\"")
						.append(data.get("title"))
						.append("\"")
						.append("\r\n");
				sb.append("#Comment,=,\"")
						.append(data.get("comment"))
						.append("\"")
						.append("\r\n");
				sb.append("\r\n");

				String[] targets = new String[]{
						"#Data",
						"#Comparison Data"
				};
				// Two passes write the same table, first for "data" and then for "comparison". A
				// missing map still produces a header and a row of empty cells.
				for(int k=0; k<targets.length; k++){
					Map vectorMap = null;
					if(k == 0){
						vectorMap = (Map)vectorTotalMap.get("data");
					} else if (k == 1){
						vectorMap = (Map)vectorTotalMap.get("comparison");
					}
					if(vectorMap == null)vectorMap = new HashMap();
					
					sb.append(targets[k])
							.append("\r\n");
					sb.append("\r\n");

					List resultList = (List)vectorMap.get("values");
					if(resultList == null)resultList = new ArrayList();
					
					for(int j=0; j<resultList.size(); j++){
						Map valueMap = (Map)resultList.get(j);
						
						// status1 may use either letter pairs or numbered pairs: "RS" or "1-2",
						// "ST" or "2-3", "TR" or "3-1".
						boolean isRS = "RS".equals((String)valueMap.get("status1"));// 1-2
						isRS = isRS || "1-2".equals((String)valueMap.get("status1"));
						
						boolean isST = "ST".equals((String)valueMap.get("status1"));// 2-3
						isST = isST || "2-3".equals((String)valueMap.get("status1"));
						
						boolean isTR = "TR".equals((String)valueMap.get("status1"));// 3-1
						isTR = isTR || "3-1".equals((String)valueMap.get("status1"));
						
						// Derived keys are written into the same map that the row is read from. A
						// later result with the same status overwrites an earlier one.
						if(isRS){
							vectorMap.put("rs_value", valueMap.get("value"));
							vectorMap.put("rs_deg", valueMap.get("status2"));
						} else if(isST){
							vectorMap.put("st_value", valueMap.get("value"));
							vectorMap.put("st_deg", valueMap.get("status2"));
						} else if(isTR){
							vectorMap.put("tr_value", valueMap.get("value"));
							vectorMap.put("tr_deg", valueMap.get("status2"));
						} else if("FREQ".equals((String)valueMap.get("status1"))){
							vectorMap.put("freq_value", valueMap.get("value"));
						} else if("Vunb".equals((String)valueMap.get("status1"))){
							vectorMap.put("vunb_value", valueMap.get("value"));
						}
					}
					
					// phase_sequence "0" is written as REV and "1" as POS. Anything else gives an
					// empty cell.
					if("0".equals((String)vectorMap.get("phase_sequence"))){
						vectorMap.put("phase_sequence_text", "REV");
					} else if ("1".equals((String)vectorMap.get("phase_sequence"))){
						vectorMap.put("phase_sequence_text", "POS");
					} else {
						vectorMap.put("phase_sequence_text", "");
					}
					
					sb.append("Date,Time,RS-Voltage(V),RS-Phase(deg),ST-Voltage(V),ST-Phase(deg),TR-Voltage(V),TR-Phase(deg),Frequency(Hz),Unbalance factor(%),Phase sequence,")
							.append("\r\n");
					
					sb.append(getValue((String)((Map)vectorMap).get("date"))).append(",");
					sb.append(getValue((String)((Map)vectorMap).get("time"))).append(",");
					sb.append(getValue((String)((Map)vectorMap).get("rs_value"))).append(",");
					sb.append(getValue((String)((Map)vectorMap).get("rs_deg"))).append(",");
					sb.append(getValue((String)((Map)vectorMap).get("st_value"))).append(",");
					sb.append(getValue((String)((Map)vectorMap).get("st_deg"))).append(",");
					sb.append(getValue((String)((Map)vectorMap).get("tr_value"))).append(",");
					sb.append(getValue((String)((Map)vectorMap).get("tr_deg"))).append(",");
					sb.append(getValue((String)((Map)vectorMap).get("freq_value"))).append(",");
					sb.append(getValue((String)((Map)vectorMap).get("vunb_value"))).append(",");
					sb.append(getValue((String)((Map)vectorMap).get("phase_sequence_text"))).append(",");
					sb.append("\r\n");
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Branches that wrote nothing return an empty string, not null.
		return sb.toString();

	}
	

}
