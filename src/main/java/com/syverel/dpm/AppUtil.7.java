package com.syverel.dpm;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.db.MeasurementDataManager;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONObject;

public class AppUtil {

	private static int debug = 1;

	public static final String[] MERGE_HEADER_KEY;

	public static String getInstrumentText(Map map) {
		String model = (String) map.get("model");
		if (model == null) {
			model = "";
		}
		String serial = (String) map.get("serial");
		if (serial == null) {
			serial = "";
		}
		String instrument = (String) map.get("instrument");
		return getInstrumentText(model, serial, instrument);
	}

	public static String getInstrumentText(String model, String serial, String instrument) {
		if (FenvaDorUtil.isNullOrNone(instrument)) {
			// Fallback label, e.g. model "A" and serial "1" give "A#1"; with both empty only "#"
			// is left, which becomes "".
			instrument = model + "#" + serial;
			if ("#".equals(instrument)) {
				instrument = "";
			}
		}
		return instrument;
	}

	public static String getInstrumentArrayText(String instrumentArraysText, String modelArraysText,
			String serialArraysText) {
		String separator = "\t";
		String newInstrumentArraysText = FenvaDorUtil.replaceIfTxt(instrumentArraysText, null, "");
		// trim also strips leading and trailing tabs before the split.
		newInstrumentArraysText = newInstrumentArraysText.trim();
		String[] instrumentArrays = FenvaDorUtil.getStrings(newInstrumentArraysText, separator);

		String newModelArraysText = FenvaDorUtil.replaceIfTxt(modelArraysText, null, "");
		newModelArraysText = newModelArraysText.trim();
		String[] modelArrays = FenvaDorUtil.getStrings(newModelArraysText, separator);

		String newSerialArraysText = FenvaDorUtil.replaceIfTxt(serialArraysText, null, "");
		newSerialArraysText = newSerialArraysText.trim();
		String[] serialArrays = FenvaDorUtil.getStrings(newSerialArraysText, separator);

		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < instrumentArrays.length; i++) {

			// A comma is added for every index, so an entry with neither an instrument nor a
			// model/serial pair still leaves an empty slot between commas.
			if (i != 0) {
				buf.append(",");
			}

			String instrument = instrumentArrays[i];
			if (FenvaDorUtil.isNullOrNone(instrument)) {
				// no instrument name: fall back to "model#serial"
				if (i < modelArrays.length && i < serialArrays.length) {
					buf.append(modelArrays[i]);
					buf.append("#");
					buf.append(serialArrays[i]);
				}
			} else {
				buf.append(instrument);
			}
		}

		// Quotes are doubled for CSV but the result is not wrapped in quotes; the caller has to
		// add them.
		return FenvaDorUtil.replace(buf.toString(), "\"", "\"\"");
	}

	public static String getValueAndUnit(String value, String unit) {
		if (FenvaDorUtil.isNullOrNone(value)) {
			return "" + unit;
		}

		String mohm = "m\u03A9";
		String ohm = "\u03A9";
		// Check "mΩ" before "Ω": "12mΩ" also ends with "Ω", so with the order swapped a prefix "k"
		// would give "12mkΩ" instead of "12kmΩ"-style placement before the whole symbol.
		if (value.endsWith(mohm)) {
			// The prefix goes before the unit symbol, e.g. "12.3V" with "m" gives "12.3mV".
			return FenvaDorUtil.replace(value, mohm, unit + mohm);
		} else if (value.endsWith(ohm)) {
			return FenvaDorUtil.replace(value, ohm, unit + ohm);
		} else if (value.endsWith("V")) {
			return FenvaDorUtil.replace(value, "V", unit + "V");
		} else {

			return value + unit;
		}
	}

	public static String getUnit(Map map) {
		String si = (String) map.get("si");
		String unit = (String) map.get("unit");
		return getUnit(si, unit);
	}

	public static String getUnit(String si, String unit) {
		StringBuilder buf = new StringBuilder();
		if (!FenvaDorUtil.isNullOrNone(si)) {
			// "u" is the ASCII spelling of micro and is shown as μ. The prefix and unit are
			// joined, e.g. si "m" and unit "V" give "mV".
			if ("u".equals(si)) {
				buf.append("\u03BC");
			} else {
				buf.append(si);
			}
		}
		if (!FenvaDorUtil.isNullOrNone(unit)) {
			buf.append(unit);
		}
		return buf.toString();
	}

	public static String getInt(String str, boolean isLeftZero) {
		int value = FenvaDorUtil.s2i(str, 0);
		// Pads to two digits, e.g. "7" gives "07". Values of 10 and over are unchanged.
		if (isLeftZero && value < 10) {
			return "0" + value;
		} else {
			return String.valueOf(value);
		}
	}

	public static String getArrays(String str) {
		if (str == null) {
			return "";
		} else {
			str = str.trim();
			// Turns a tab-separated list into a comma-separated one after trimming the outer
			// whitespace.
			str = str.replace('\t', ',');
			return str;
		}
	}

	public static String getValue(String value) {
		if (value == null) {
			return "";
		} else if (value.contains("\"")) {
			// Only values holding a quote get wrapped: a"b becomes "a""b". A value with a comma is
			// returned as is.
			return "\"" + FenvaDorUtil.replace(value, "\"", "\"\"") + "\"";
		} else {
			return value;
		}
	}

	//
	// header file
	//
	public static String getReportLogoSavePath(Context context) {
		StringBuilder buf = new StringBuilder();
		buf.append(AppUtil.getAppFileDirPath(context, "SYVEREL_DPM/.app/report/"));
		return buf.toString();
	}

	public static String getReportHeaderFilePath(Context context) {
		StringBuilder buf = new StringBuilder();
		buf.append(AppUtil.getAppFileDirPath(context, "SYVEREL_DPM/.app/"));
		buf.append("report.json");
		return buf.toString();
	}

	public static Map<String, String> getReportHeaderMap(Context context) {
		Map dataList = null;
		try {
			File headerFile = new File(getReportHeaderFilePath(context));
			dataList = AppUtil.file2json2map(headerFile);
		} catch (Exception e) {
			if (debug > 0) e.printStackTrace();
			dataList = new HashMap();
		}

		if (debug > 2)
			Log.v("HOGE", "data : " + dataList);

		if (dataList == null) {
			return new HashMap<String, String>();
		}

		// A failed read leaves dataList as an empty map, so this returns null, not an empty map;
		// only a null parse result reaches the empty-map return above.
		Map dataMap = (HashMap) dataList.get("report");
		return dataMap;
	}

	public static boolean setReportHeaderMap(Context context, Map<String, String> dataTree) {

		Map<Object, Object> data = new HashMap<Object, Object>();
		// Wrapped under "report" so that getReportHeaderMap finds it under the same key.
		data.put("report", dataTree);

		try {
			String jsonText = map2json2text(data);
			if (debug > 2) Log.v("HOGE", "json=" + jsonText);
			boolean res = FenvaDorUtil.writeFile(getReportHeaderFilePath(context), jsonText.getBytes("UTF-8"));
			if (debug > 2) Log.v("HOGE", "write report header json : " + res);
			return res;
		} catch (Exception e) {
			return false;
		}
	}

	//
	// search file
	//
	public static String getDataSearchFilePath(Context context, String fileName) {
		StringBuilder buf = new StringBuilder();
		buf.append(AppUtil.getAppFileDirPath(context, "SYVEREL_DPM/.app/"));

		// No name means the shared search.json.
		if (FenvaDorUtil.isNullOrNone(fileName)) {
			buf.append("search.json");
		} else if (fileName.charAt(0) == '$') {
			buf.append("search_");
			buf.append(fileName.substring(1));
			buf.append(".json");
		} else {
			buf.append("search_");
			buf.append(fileName);
			buf.append(".json");
		}
		return buf.toString();
	}

	public static Map<String, String> getDataSearchMap(Context context, String fileName) {
		Map dataMap = null;
		try {
			File file = new File(getDataSearchFilePath(context, fileName));
			dataMap = AppUtil.file2json2map(file);
		} catch (Exception e) {
			if (debug > 0) e.printStackTrace();
			dataMap = new HashMap();
		}

		if (debug > 2) Log.v("HOGE", "data : " + dataMap);

		if (dataMap == null) {
			return new HashMap<String, String>();
		}

		// Same as the report header: a read exception makes this return null, and so does a file
		// without a "search" key.
		Map newMap = (Map) dataMap.get("search");
		return newMap;
	}

	public static boolean setDataSearchMap(Context context, Map<String, String> searchList, String fileName) {
		Map<Object, Object> data = new HashMap<Object, Object>();
		data.put("search", searchList);

		try {
			String jsonText = map2json2text(data);
			if (debug > 2) Log.v("HOGE", "json=" + jsonText);
			boolean res = FenvaDorUtil.writeFile(getDataSearchFilePath(context, fileName), jsonText.getBytes("UTF-8"));
			if (debug > 2) Log.v("HOGE", "write data search json : " + res);
			return res;
		} catch (Exception e) {
			return false;
		}
	}

	//
	// json value read/write
	//
	public static String getTagFilePath(Context context) {
		StringBuilder buf = new StringBuilder();
		buf.append(AppUtil.getAppFileDirPath(context, "SYVEREL_DPM/.app/"));
		buf.append("tag.json");
		return buf.toString();
	}

	public static int setTagList(Context context, List<KeyValueEntry> tagEntryList) {
		Map<Object, Object> tagTree = new HashMap<Object, Object>();
		int size = tagEntryList.size();
		List<String> tagList = new ArrayList<String>();
		for (int i = 0; i < size; i++) {
			KeyValueEntry entry = tagEntryList.get(i);
			// Only the values are stored; getTagList rebuilds each entry with the tag as both key
			// and value.
			tagList.add(entry.value);
		}

		tagTree.put("tag", tagList);

		try {
			String jsonText = map2json2text(tagTree);
			if (debug > 2) Log.v("HOGE", "json=" + jsonText);
			boolean res = FenvaDorUtil.writeFile(getTagFilePath(context), jsonText.getBytes("UTF-8"));
			if (debug > 2) Log.v("HOGE", "write tag json : " + res);
			// Returns the number of tags written, or -1 on any failure.
			if (res) {
				return size;
			} else {
				return -1;
			}
		} catch (Exception e) {
			return -1;
		}
	}

	public static List<KeyValueEntry> getTagList(Context context) {
		List<KeyValueEntry> returnList = new ArrayList<KeyValueEntry>();

		Map tagMap = null;
		try {
			File tagFile = new File(getTagFilePath(context));
			tagMap = AppUtil.file2json2map(tagFile);
		} catch (Exception e) {
			if (debug > 0) e.printStackTrace();
		}

		if (debug > 2) Log.v("HOGE", "tagMap : " + tagMap);

		if (tagMap == null) {
			return returnList;
		}

		List tagList = (ArrayList) tagMap.get("tag");
		if (debug > 2) Log.v("HOGE", "tagList : " + tagList);

		if (tagList == null) {
			return returnList;
		}

		int size = tagList.size();
		for (int i = 0; i < size; i++) {
			String tag = (String) tagList.get(i);
			// Empty tags in the file are skipped, so reading can return fewer entries than
			// setTagList reported.
			if (FenvaDorUtil.isNullOrNone(tag)) {
				continue;
			}

			KeyValueEntry entry = new KeyValueEntry(tag, tag);
			returnList.add(entry);
		}

		return returnList;
	}

	/*
	 * Keys starting with '@' are tab-separated lists merged without duplicates,
	 * keys starting with '#' are joined with a tab, other keys with a comma.
	 */
	public static void mergeMeasurementData(MeasurementData dest, MeasurementData src) {
		for (int i = 0; i < MERGE_HEADER_KEY.length; i++) {
			String destKey = MERGE_HEADER_KEY[i];
			// Every MERGE_HEADER_KEY entry must be non-empty, or charAt(0) throws.
			char head = destKey.charAt(0);
			if (head == '@') {
				destKey = destKey.substring(1);
				// List
				String value = (String) src.get(destKey);
				if (FenvaDorUtil.isNullOrNone(value)) {
					continue;
				}
				String[] splits = FenvaDorUtil.getStrings(value, "\t");
				List list = FenvaDorUtil.s2a(splits);

				String value2 = (String) dest.get(destKey);
				if (!FenvaDorUtil.isNullOrNone(value2)) {
					String[] splits2 = FenvaDorUtil.getStrings(value2, "\t");
					List list2 = FenvaDorUtil.s2a(splits2);
					list.addAll(list2);
				}

				// Going through a HashSet drops duplicates but does not keep order, so the merged
				// tab list can come out in any order.
				list = new ArrayList(new HashSet(list));

				String listText = FenvaDorUtil.getDebugText(list, "\t");

				dest.set(destKey, listText);
			} else {
				String delimiter;
				if (head == '#') {
					destKey = destKey.substring(1);
					delimiter = "\t";
				} else {
					delimiter = ",";
				}

				// String and merge
				String value = (String) src.get(destKey);
				// An empty src value never clears or changes dest.
				if (FenvaDorUtil.isNullOrNone(value)) {
					continue;
				}
				String value2 = (String) dest.get(destKey);
				if (!FenvaDorUtil.isNullOrNone(value2)) {
					// Dest value comes first, then src: dest "a" and src "b" give "a,b", or "a\tb"
					// for '#' keys.
					value = value2 + delimiter + value;
				}
				dest.set(destKey, value);
			}
		}
	}

	public static long insertMeasurementData(Activity activity, MeasurementData data) throws Exception {
		// Each call opens its own connection and closes it after the insert.
		AppDBConnection con = AppDBConnection.createAppDBConnection(activity);
		long ret = con.insertMeasurementData(data);
		con.close();
		return ret;
	}

	public static long insertMeasurementData(Activity activity, Map<String, String> dataMap) throws Exception {
		AppDBConnection con = AppDBConnection.createAppDBConnection(activity);
		MeasurementDataManager manager = con.getMeasurementDataManager();
		MeasurementData data = new MeasurementData(manager, dataMap);
		long ret = con.insertMeasurementData(data);
		con.close();
		return ret;
	}

	public static long insertMeasurementData(Activity activity, ContentValues contentValues) throws Exception {
		AppDBConnection con = AppDBConnection.createAppDBConnection(activity);
		MeasurementDataManager manager = con.getMeasurementDataManager();
		MeasurementData data = new MeasurementData(manager, contentValues);
		long ret = con.insertMeasurementData(data);
		con.close();
		return ret;
	}

	public static MeasurementData getMeasurementData(Context activity, String folderText) {
		AppDBConnection con = AppDBConnection.createAppDBConnection(activity);
		MeasurementData data = con.getMeasurementData(folderText, true);
		con.close();
		return data;
	}

	public static boolean appendLogText(Context context, String line) {
		return appendLogText(context, new String[] { line });
	}

	public static boolean appendLogText(Context context, String[] lines) {
		StringBuilder buf = new StringBuilder();
		buf.append(AppUtil.getAppFileDirPath(context, "SYVEREL_DPM/.log/"));
		Calendar cal = Calendar.getInstance();
		// One log file per day: the name starts with the yyyyMMdd date and the file is opened for
		// append.
		String dateText = FenvaDorUtil.format("yyyyMMdd", cal.getTime());
		buf.append(dateText);
		buf.append("measurementData.log");
		String path = buf.toString();
		try {
			File logFile = new File(path);
			File parentFile = logFile.getParentFile();
			parentFile.mkdirs();
			// All lines in one call share the same timestamp, each one followed by CRLF.
			String nowText = getDateTime();

			PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(logFile, true)));
			buf = new StringBuilder();
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];
				buf.append(nowText);
				buf.append("\t");
				buf.append(line);
				buf.append("\r\n");
			}
			pw.print(buf.toString());
			pw.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public static File getTargetContentFile(Context context, MeasurementData data) {
		// These types keep their content as JSON files; all other types pass a null pattern.
		return "energycheck".equals(data.get("type")) ? AppUtil.getDataContentFile(context, data, "*.json"):
			"lux".equals(data.get("type")) ? AppUtil.getDataContentFile(context, data, "*.json"): 
			"drawing".equals(data.get("type")) ? AppUtil.getDataContentFile(context, data, "*.json"): 
			"drawing_temp".equals(data.get("type")) ? AppUtil.getDataContentFile(context, data, "*.json"): 
			"general".equals(data.get("type")) ? AppUtil.getDataContentFile(context, data, "*.json"): 
			AppUtil.getDataContentFile(context, data, null);
	}

	public static boolean setDataList(Context context, MeasurementData data, Map dataMap) {
		File file = getTargetContentFile(context, data);
		// A record with no content file cannot be written and reports false.
		if (file == null) {
			return false;
		}

		try {
			if (debug > 2) Log.v("HOGE", "setDataList : data=" + dataMap);
			if (debug > 2) AppUtil.appendLogText(context, "setDataList : data=" + dataMap);
			String jsonText = map2json2text(dataMap);
			byte[] bytes = jsonText.getBytes("UTF-8");
			return FenvaDorUtil.writeFile(file, bytes);
		} catch (Exception e) {
			e.printStackTrace();
			if (debug > 2) AppUtil.appendLogText(context, "setDataList : error =" + FenvaDorUtil.getDebugText(e, "\r\n"));
			return false;
		}
	}

	public static List getListFromTextByKey(String text, String keyStr) {
		try {
			Map map = json2map(new JSONObject(text));
			// Returns null both on unparsable text and when the key is missing.
			return (List) map.get(keyStr);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Map<String, String> createBatteryDataMap(String type, String title, String[] models, String[] serials, String[] instruments) {
		Calendar toDay = Calendar.getInstance();
		String dateTimeString = AppUtil.getDateTime(toDay.getTime());
		
		Map<String, String> data = new HashMap<String, String>();
		
		data.put("type", type);
		data.put("date", dateTimeString);
		// Unused fields are set to "" rather than left out, so later reads get empty text instead
		// of null.
		data.put("gps", "");
		data.put("title", title);
		data.put("additional", "");
		data.put("comment", "");
		data.put("tag", "");
		data.put("model", MeasurementData.a2s(models));
		data.put("serial", MeasurementData.a2s(serials));
		data.put("instrument", MeasurementData.a2s(instruments));
		// A random UUID gives each new record its own folder.
		data.put("folder", UUID.randomUUID().toString());
		data.put("co_folders", "");
		data.put("group_path", "");
		data.put("data_flag", "battery");
		
		data.put("remarks", AppUtil.getHaaderRemarks(""));

		return data;
	}
}
