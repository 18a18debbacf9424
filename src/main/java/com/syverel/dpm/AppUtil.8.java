package com.syverel.dpm;
import android.content.Context;
import android.util.Log;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.func.drawing.DrawingUtil;
import com.syverel.dpm.func.energycheck.EnergyCheckUtil;
import com.syverel.dpm.func.logging.LoggingData;
import com.syverel.dpm.func.measure.MeasureUtil;
import com.syverel.dpm.func.vector.VectorUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * Static helpers that turn a saved measurement file into list entries for display, one branch per
 * measurement type.
 */
public class AppUtil {
    /**
     * Every log call below needs a level above 2, so none of them print while this stays at 1.
     */
    private static int debug = 1;
    /**
     * Battery colour to use, looked up by the same key as the file's colour entry, when that entry
     * is not valid hex.
     */
    public static final Map<String, String> BATTERY_COLOR_MAP;
    /**
     * Colour to use when a logging or event colour is not valid hex, picked by entry index modulo
     * the array length, so the colours repeat after the last one.
     */
    public static final int[] CHART_COLOR;

    /**
     * 測定データのリストを取得
     */
    public static List<KeyValueEntry> getDataList(Context context, MeasurementData data) {
        // Returns null only when no target file is found. Otherwise it returns a list that may be
        // empty. Each type is parsed inside its own try block, so an exception part-way through
        // keeps the entries already added; energycheck is the only type that clears them. As a
        // side effect, header fields are written into data under a prefix for each type.
        File targetFile = getTargetContentFile(context, data);
        if (targetFile == null) {
            return null;
        }

        List<KeyValueEntry> resultList = new ArrayList<KeyValueEntry>();

        // The branch is chosen by exact string match on data's "type"; an unknown or null type
        // returns an empty list.
        if(debug>2)Log.v("HOGE", "type="+data.get("type"));

        // データを読み込み（一般測定）
        if ("general".equals(data.get("type"))) {
            try {
                // The whole file is read into memory and decoded as UTF-8 before JSON parsing.
                String ret = new String(FenvaDorUtil.getFileByteArray(targetFile), "UTF-8");
                JSONObject json = new JSONObject(ret);
                Map<String,Object> map = json2map(json);
                if (map != null) {

                    // key,value を取得
                    for (int i = 0; i < MeasureUtil.DATA_KEYS.length; i++) {
                        // A missing key stores null under "general_" + key. A value that is not a
                        // String throws ClassCastException, which is caught below before any entry
                        // is added.
                        data.put("general_" + MeasureUtil.DATA_KEYS[i],
                                (String)map.get(MeasureUtil.DATA_KEYS[i]));
                    }

                    List<Map<String, Object>> dataList = (List<Map<String, Object>>)map.get("data");
                    if(debug>2)Log.v("HOGE", "dataList="+dataList);
                    if (dataList != null) {
                        int dataListSize = dataList.size();
                        for (int i = 0; i < dataListSize; i++) {
                            // Entry keys are 0-based list indexes, "0", "1", and so on.
                            Map<String, Object> _dataMap = dataList.get(i); // item

                            // results にリストを取得
                            List<Map<String, Object>> _dataResultsList = (List<Map<String, Object>>)_dataMap.get("results");

                            // results・values にリストがある場合は０番目のデータを取得
                            String _value = "";
                            Map<String, Object> _dataResultsValuesMap = null;
                            // Only results[0].values[0].value becomes the displayed value. The
                            // other results stay reachable through the full _dataMap copied into
                            // optionMap and optionText.
                            if ((_dataResultsList != null) && (_dataResultsList.size() > 0)) {
                                Map<String, Object> _dataResultsMap = _dataResultsList.get(0);
                                List<Map<String, Object>> _dataResultsValuesList = (List<Map<String, Object>>)_dataResultsMap.get("values"); //item
                                if ((_dataResultsValuesList != null) && (_dataResultsValuesList.size() > 0)) {
                                    _dataResultsValuesMap = _dataResultsValuesList.get(0); // item
                                    _value = (String)_dataResultsValuesMap.get("value"); // item
                                }
                            }

                            //==========================================
                            // データアイテムを取得
                            //==========================================
                            KeyValueEntry item = new KeyValueEntry(String.valueOf(i), _value);
                            // optionText に、_dataMap を登録：後で items にして使う
                            item.optionText = map2json2text(_dataMap);
                            // optionMap に、_dataMap を登録
                            item.optionMap.putAll(_dataMap);
                            // optionMap に、_dataResultsValuesMap を登録（$VALUE）
                            item.optionMap.put("$VALUE", _dataResultsValuesMap);
                            // "$VALUE" holds null when there is no first result value. The
                            // displayed value is then the empty string.
                            resultList.add(item);
                        }
                    }
                }
            } catch (Exception e) {
                // Entries added before the exception stay in the returned list.
                e.printStackTrace();
            }
        }
        // データを読み込み（ロギング）
        else if ("logging".equals(data.get("type"))) {
            try {
                String ret = new String(FenvaDorUtil.getFileByteArray(targetFile), "UTF-8");
                if(debug>2)Log.v("HOGE", "data(getDataList) : " + ret);
                JSONObject json = new JSONObject(ret);
                Map<String,Object> map = json2map(json);
                if (map == null) {
                    // A null map gives an empty list, not null, so callers can tell it apart from
                    // a missing file.
                    return resultList;
                }

                // ロギングデータを取得
                List<String> instruments  =   (List<String>)map.get("instruments"); // 全データ 器種名
                List<String> colors       =   (List<String>)map.get("color"); // 全データ 表示色
                List<String> comments     =   (List<String>)map.get("comment"); // 全データ コメント
                Map<String,String> start  =   (Map<String,String>)map.get("start");
                Map<String,String> stop   =   (Map<String,String>)map.get("stop");
                Map<String,String> interval  =   (Map<String,String>)map.get("interval");
                List<Map<String,Object>> statisticsList = map2list2map(map, "statistics", 0, "channels"); // 統計（器種分）
                List<Map<String,Object>> dataList = (List<Map<String,Object>>)map.get("list"); // データ（周期分）

                // The instrument list sets the entry count. If it is missing, this throws, and the
                // exception is caught with nothing added. The colour and comment lists may be
                // shorter and are checked against their sizes.
                int dataSize = instruments.size();
                for (int i = 0; i < dataSize; i++) {
                    String _instruments = instruments.get(i); // 器種（単位）
                    String _color = null;
                    if ((colors != null) && (i < colors.size())) {
                        _color = colors.get(i);
                    }
                    if (FenvaDorUtil.isNullOrNone(_color) == false) {
                        try {
                            // Values of 6 or fewer digits are left-padded with zeros to 6 and
                            // prefixed with opaque alpha FF. For example, "F00" becomes
                            // "FF000F00". Values of 7 or 8 digits are used as they are.
                            if (_color.length() <= 6) {
                                String _work = "";
                                _work += "FF" + FenvaDorUtil.getRepeatText("0", 6 - _color.length(), false);
                                _color = _work + _color;
                            }
                            // The value is parsed as a long so that 8 digits with alpha above 7F
                            // do not overflow. The int cast then keeps the low 32 bits. For
                            // example, "FF000F00" becomes "ff000f00". The output is lowercase and
                            // loses leading zeros, so an alpha of 00 gives fewer than 8
                            // characters.
                            long l = Long.parseLong(_color, 16);
                            _color = Integer.toHexString((int)l);
                        } catch (Exception e) {
                            // Text that is not hex falls back to the chart colour for this
                            // instrument index. A null or empty colour skips this whole block and
                            // stays as it is.
                            _color = Integer.toHexString(CHART_COLOR[i % CHART_COLOR.length]);
                        }
                    }
                    String _comment = null;
                    if ((comments != null) && (i < comments.size())) {
                        _comment = comments.get(i);
                    }

                    // statistics[0].channels needs at least one entry for each instrument.
                    // Otherwise an IndexOutOfBoundsException ends the loop and keeps the earlier
                    // instruments.
                    Map<String,Object> statistics = statisticsList.get(i); // 統計（データ：器種ごと）
                    List<Map<String,Object>> values = new ArrayList<Map<String,Object>>(); // 表示データ（日時・測定値）
                    for (int j = 0; j < dataList.size(); j++) {
                        Map<String,Object> row = dataList.get(j); // row
                        // Each row's channels are indexed by instrument in the same order as
                        // instruments. The row's date and time are written into the parsed channel
                        // map itself, and that map is added to values.
                        List<Map<String,Object>> channelsList = (List<Map<String,Object>>)row.get("channels");
                        Map<String,Object> channels = channelsList.get(i);
                        channels.put("date", row.get("date"));
                        channels.put("time", row.get("time"));
                        values.add(channels);
                    }

                    //==========================================
                    // 統計データを作成
                    //==========================================
                    Map<String,Object> data2 = new HashMap<String,Object>(); // optionText に登録する
                    data2.put("instrument", _instruments); // 器種（単位）
                    data2.put("color", _color); // 表示色（"FFFFFFFF"：ＡＡＲＧＢ）
                    data2.put("comment", _comment); // コメント
                    // start, stop and interval must all be present. A missing one throws here and
                    // drops this and every later instrument.
                    data2.put("startDate", start.get("date")); // 開始日付
                    data2.put("startTime", start.get("time")); // 開始時刻
                    data2.put("stopDate", stop.get("date")); // 終了日付
                    data2.put("stopTime", stop.get("time")); // 終了時刻
                    data2.put("intervalHour", interval.get("hh")); // インターバル（時間）
                    data2.put("intervalMiniute", interval.get("mm")); // インターバル（分）
                    data2.put("intervalSecond", interval.get("ss")); // インターバル（秒）
                    data2.put("statistics", statistics); // 統計（器種単位のデータ）
                    data2.put("values", values); // 表示データ（日時・測定値）

                    //==========================================
                    // データアイテムを取得（key=[0:(器種数)]）
                    //==========================================
                    KeyValueEntry item = new KeyValueEntry(String.valueOf(i), _instruments);
                    // optionText に、data2 を登録
                    item.optionText = map2json2text(data2);
                    // optionMap に、LoggingData を登録（$LoggingData）
                    LoggingData wrk = new LoggingData(String.valueOf(i), item.optionText);
                    // The LoggingData takes the same index key and the same JSON text as the
                    // entry, so the two describe one instrument.
                    item.optionMap.put("$LoggingData", wrk);
                    resultList.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // データを読み込み（電池値測定）
        else if ("battery".equals(data.get("type"))) {
            try {
                String ret = new String(FenvaDorUtil.getFileByteArray(targetFile), "UTF-8");
                if(debug>2)Log.v("HOGE", "data(getDataList) : " + ret);
                JSONObject json = new JSONObject(ret);
                Map<String,Object> map = json2map(json);
                if (map == null) {
                    return resultList;
                }

                // The memory value is kept on data here and also copied into every row as
                // memory_unit below.
                data.put("memory", (String)map.get("memory")); // メモリ情報
                Map<String,Object> colors = (Map<String,Object>)map.get("color");
                // A missing color object throws before any row is read, so the list stays empty.
                Iterator<Map.Entry<String,Object>> entries = colors.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, Object> entry = entries.next();
                    String key = entry.getKey().toString();
                    // A null colour value throws, because toString is called before the empty
                    // check.
                    String _value = entry.getValue().toString();
                    if (FenvaDorUtil.isNullOrNone(_value) == false) {
                        try {
                            // Same normalisation as the logging colours: 6 or fewer digits are
                            // zero-padded and given alpha FF, then the low 32 bits are kept as
                            // lowercase hex.
                            if (_value.length() <= 6) {
                                String _work = "";
                                _work += "FF" + FenvaDorUtil.getRepeatText("0", 6 - _value.length(), false);
                                _value = _work + _value;
                            }
                            long l = Long.parseLong(_value, 16);
                            _value = Integer.toHexString((int)l);
                        } catch (Exception e) {
                            // On hex parse failure, the default for this key is used. A key with
                            // no default gets opaque black.
                            _value = BATTERY_COLOR_MAP.get(key);
                            if (FenvaDorUtil.isNullOrNone(_value)) {
                                _value = "FF000000";
                            }
                        }
                    }
                    // Each normalised colour is stored on data under its file key with no prefix,
                    // so it can replace an existing value of the same name.
                    data.put(key, _value);
                }

                List<Map<String,Object>> dataList = (List<Map<String,Object>>)map.get("data");
                int dataSize = dataList.size();
                for (int i = 0; i < dataSize; i++) {
                    Map<String,Object> row = dataList.get(i); // row
                    // memory_unit must be set before getBatteryEntry builds the entry from the
                    // row.
                    row.put("memory_unit", map.get("memory")); // 単位をデータに登録
                    KeyValueEntry item = getBatteryEntry(row);
                    resultList.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // データを読み込み（電池値測定時のしきい値設定）
        else if ("battery_thresh".equals(data.get("type"))) {
            try {
                List<Map<String,Object>> dataList = file2json2map2list(targetFile, "thresholds");
                if(debug>2)Log.v("HOGE", "dataList="+dataList);

                if (dataList != null) {
                    int dataSize = dataList.size();
                    for (int i = 0; i < dataSize; i++) {
                        Map<String,Object> row = dataList.get(i); // row
                        KeyValueEntry item = null;
                        String _key = String.valueOf(row.get("d_num"));
                        // Parsing and printing again removes leading zeros, so "007" becomes "7".
                        // A value that is not an integer, such as "7.5" or "null", throws and ends
                        // the loop.
                        _key = String.valueOf(Integer.parseInt(_key));
                        // Left-padded to 3 digits, so d_num 7 gives key and value "007", and 12
                        // gives "012".
                        _key = FenvaDorUtil.getRepeatText("0", 3 - _key.length(), false) + _key;
                        item = new KeyValueEntry(_key, _key);
                        item.optionMap.putAll(row);

                        String _rRange = String.valueOf(row.get("r_range")); // 内部抵抗測定レンジ
                        String _vRange = String.valueOf(row.get("v_range")); // 電圧測定レンジ

                        // しきい値：内部抵抗・警告
                        setBatteryValueText(item, row, _rRange, "c_resistance_w", "resistance", "$ResistanceWarningValueText");
                        // しきい値：内部抵抗・不良
                        setBatteryValueText(item, row, _rRange, "c_resistance_f", "resistance", "$ResistanceFailValueText");
                        // しきい値：電圧・警告
                        setBatteryValueText(item, row, _vRange, "c_voltage_w", "voltage", "$VoltageWarningValueText");

                        // optionText に、row を登録：後で一般測定と同じ items にして使う
                        item.optionText = map2json2text(row);
                        resultList.add(item);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // データを読み込み（電池値メモリ用プロファイル入力）
        else if ("battery_profile".equals(data.get("type"))) {
            try {
                List<Map<String,Object>> dataList = file2json2map2list(targetFile, "profiles");
                if(debug>2)Log.v("HOGE", "dataList="+dataList);

                if (dataList != null) {
                    int dataSize = dataList.size();
                    for (int i = 0; i < dataSize; i++) {
                        Map<String,Object> row = dataList.get(i); // row
                        KeyValueEntry item = null;
                        String _key = String.valueOf(row.get("prof_num")); // プロファイル番号
                        // Same parsing as d_num, so a value that is not an integer ends the loop.
                        _key = String.valueOf(Integer.parseInt(_key));
                        String _wrk = _key;
                        _key = FenvaDorUtil.getRepeatText("0", 3 - _key.length(), false) + _key;
                        // The key is padded to 3 digits but the value is not. For example,
                        // prof_num 5 gives key "005" and value "5".
                        item = new KeyValueEntry(_key, _wrk);
                        // These fields are stored as text. A missing field becomes the
                        // four-character string "null", not a Java null.
                        row.put("prof_exist", String.valueOf(row.get("prof_exist")));
                        row.put("prof_num", String.valueOf(row.get("prof_num")));
                        row.put("battery_num_start", String.valueOf(row.get("battery_num_start"))); // 1本目の電池番号
                        row.put("battery_num_end", String.valueOf(row.get("battery_num_end"))); // 最後の電池番号
                        row.put("memory_num_start", String.valueOf(row.get("memory_num_start"))); // 開始メモリ番号
                        item.optionMap.putAll(row);

                        // optionText に、row を登録：後で一般測定と同じ items にして使う
                        item.optionText = map2json2text(row);
                        resultList.add(item);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // データを読み込み（コンパレータ）
        else if ("comparator".equals(data.get("type"))) {
            try {
                String ret = new String(FenvaDorUtil.getFileByteArray(targetFile), "UTF-8");
                if(debug>2)Log.v("HOGE", "data(getDataList) : " + ret);
                JSONObject json = new JSONObject(ret);
                Map<String,Object> map = json2map(json);
                if (map != null) {

                    // key,value を取得
                    String[] keys = {"model", "serial", "instrument", "expthreshold", "inequality"};
                    for (int i = 0; i < keys.length; i++) {
                        if(debug>2)Log.v("HOGE", "comparator_" + keys[i] + "=" + map.get(keys[i]));
                        // A missing key stores null. A value that is not a String throws before
                        // any list entry is added.
                        data.put("comparator_" + keys[i], (String)map.get(keys[i]));
                    }

                    List<Map<String, Object>> dataList = (List<Map<String, Object>>)map.get("list");
                    // A missing "list" throws, and the exception is caught with only the header
                    // fields set. Entry keys are 1-based.
                    for (int j = 0, size = dataList.size(); j < size; j++) {
                        Map<String, Object> _dataMap = dataList.get(j); // item
                        String _value = String.valueOf(j + 1); // 項目番号

                        //==========================================
                        // データアイテムを取得
                        //==========================================
                        KeyValueEntry item = new KeyValueEntry(_value, _value);
                        // optionMap に、_dataMap を登録
                        item.optionMap.putAll(_dataMap);
                        // optionText に、_dataMap を登録：後で items にして使う
                        item.optionText = map2json2text(_dataMap);
                        resultList.add(item);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // データを読み込み（省エネ確認）
        else if ("energycheck".equals(data.get("type"))) {
            try {
                String ret = new String(FenvaDorUtil.getFileByteArray(targetFile), "UTF-8");
                JSONObject json = new JSONObject(ret);
                Map<String,Object> map = json2map(json);
                if (map != null) {

                    // key,value を取得
                    for (int i = 0; i < EnergyCheckUtil.DATA_KEYS.length; i++) {
                        // A missing key stores null under "energycheck_" + key. A value that is
                        // not a String throws and is caught below.
                        if(debug>2)Log.v("HOGE", "energycheck_" + EnergyCheckUtil.DATA_KEYS[i] + "=" + map.get(EnergyCheckUtil.DATA_KEYS[i]));
                        data.put("energycheck_" + EnergyCheckUtil.DATA_KEYS[i],
                                (String)map.get(EnergyCheckUtil.DATA_KEYS[i]));
                    }

                    int j = 0;
                    // There are always exactly four entries, keyed "1" to "4". A missing step
                    // gives an entry with an empty map and "{}"-style text rather than being
                    // skipped.
                    for (int i = 0; i < 4; i++) { // step1〜step4
                        j = i + 1;
                        Map<String,Object> _dataMap = (Map<String, Object>)map.get("step"+String.valueOf(j)); // item
                        if (_dataMap == null) _dataMap = new HashMap<String,Object>();
                        String _value = String.valueOf(j); // ステップ番号

                        //==========================================
                        // データアイテムを取得
                        //==========================================
                        KeyValueEntry item = new KeyValueEntry(_value, _value);
                        // optionMap に、_dataMap を登録
                        item.optionMap.putAll(_dataMap);
                        // optionText に、_dataMap を登録：後で items にして使う
                        item.optionText = map2json2text(_dataMap);
                        resultList.add(item);

                    }
                }
            } catch (Exception e) {
                // Unlike the other types, any failure empties the list, so a caller gets either
                // all four steps or none.
                resultList.clear();
                e.printStackTrace();
            }
        }
        // データを読み込み（照度測定）
        else if ("lux".equals(data.get("type"))) {
            try {
                String ret = new String(FenvaDorUtil.getFileByteArray(targetFile), "UTF-8");
                if(debug>2)Log.v("HOGE", "data(getDataList) : " + ret);
                JSONObject json = new JSONObject(ret);
                Map<String,Object> map = json2map(json);
                if (map != null) {

                    // key,value を取得
                    String[] keys = {"ver", "maker", "measurer", "witness", "picture", "figure", "size", "mode", "manualunit", "deployable_cnt", "continuity"};
                    for (int i = 0; i < keys.length; i++) {
                        if(debug>2)Log.v("HOGE", "lux_" + keys[i] + "=" + map.get(keys[i]));
                        // The file values for these keys are written first. The header loop below
                        // overwrites any key with the same name.
                        data.put("lux_" + keys[i], (String)map.get(keys[i]));
                    }
                    {
                        // Header fields are copied under the type prefix. A String is copied as
                        // is, a List contributes its first element as text, an empty List is
                        // skipped, and other value types are ignored.
                        Iterator entries = data.getHeaderMap().entrySet().iterator();
                        while (entries.hasNext()) {
                            Map.Entry entry = (Map.Entry) entries.next();
                            String key = String.valueOf(entry.getKey());
                            Object value = entry.getValue();
                            if (value instanceof String) {
                                data.put("lux_"+key, (String)value);
                            } else if (value instanceof List) {
                                @SuppressWarnings("unchecked")
                                List<Object> list = (List<Object>)value;
                                if (list.size() == 0) continue;
                                data.put("lux_"+key, String.valueOf(list.get(0)));
                            }
                        }
                    }

                    // A missing "data" throws after the header fields are set, leaving the list
                    // empty. Entry keys are 1-based, and the displayed value is the item's
                    // "value".
                    List<Map<String, Object>> dataList = (List<Map<String, Object>>)map.get("data");
                    for (int j = 0, size = dataList.size(); j < size; j++) {
                        Map<String, Object> _dataMap = dataList.get(j); // item
                        String _wrk = String.valueOf(j + 1); // 項目番号

                        //==========================================
                        // データアイテムを取得
                        //==========================================
                        KeyValueEntry item = new KeyValueEntry(_wrk, (String)_dataMap.get("value"));
                        // optionMap に、_dataMap を登録
                        item.optionMap.putAll(_dataMap);
                        // optionText に、_dataMap を登録：後で items にして使う
                        item.optionText = map2json2text(_dataMap);
                        resultList.add(item);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // データを読み込み（高調波測定）
        else if ("harmonic".equals(data.get("type"))
                || "harmonic_logging".equals(data.get("type"))) {
            try {
                String ret = new String(FenvaDorUtil.getFileByteArray(targetFile), "UTF-8");
                if(debug>2)Log.v("HOGE", "data(getDataList) : " + ret);
                JSONObject json = new JSONObject(ret);
                Map<String,Object> map = json2map(json);
                if (map != null) {

                    // key,value を取得
                    {
                        // No fixed key list is read from the file for harmonic types, so the
                        // header map is the only source of harmonic_ fields.
                        Iterator entries = data.getHeaderMap().entrySet().iterator();
                        while (entries.hasNext()) {
                            Map.Entry entry = (Map.Entry) entries.next();
                            String key = String.valueOf(entry.getKey());
                            Object value = entry.getValue();
                            if (value instanceof String) {
                                data.put("harmonic_"+key, (String)value);
                            } else if (value instanceof List) {
                                @SuppressWarnings("unchecked")
                                List<Object> list = (List<Object>)value;
                                if (list.size() == 0) continue;
                                data.put("harmonic_"+key, String.valueOf(list.get(0)));
                            }
                        }
                    }

                    // A missing "results" throws and leaves the list empty. Both harmonic types
                    // use this same layout.
                    List<Map<String,Object>> dataList = (List<Map<String,Object>>)map.get("results");
                    int dataSize = dataList.size();
                    for (int i = 0; i < dataSize; i++) {
                        Map<String,Object> _dataMap = dataList.get(i); // item
                        String _value = String.valueOf(i + 1); // 項目番号
                        List<Map<String,Object>> _dataResultsValuesList = (List<Map<String,Object>>)_dataMap.get("lists"); //item
                        // With no lists, degree, value and unit are set to empty strings, so later
                        // code finds the keys present. Otherwise they come from the first list
                        // element only, and they may be null there.
                        if ((_dataResultsValuesList == null) || (_dataResultsValuesList.size() == 0)) {
                            _dataMap.put("degree", "");
                            _dataMap.put("value", "");
                            _dataMap.put("unit", "");
                        } else {
                            Map<String,Object> _dataResultsValuesMap = _dataResultsValuesList.get(0); // item
                            _dataMap.put("degree", _dataResultsValuesMap.get("degree")); // item
                            _dataMap.put("value", _dataResultsValuesMap.get("value")); // item
                            _dataMap.put("unit", _dataResultsValuesMap.get("unit")); // item
                        }

                        //==========================================
                        // データアイテムを取得
                        //==========================================
                        KeyValueEntry item = new KeyValueEntry(_value, (String)_dataMap.get("value"));
                        // optionMap に、_dataMap を登録
                        item.optionMap.putAll(_dataMap);
                        // optionText に、_dataMap を登録：後で items にして使う
                        item.optionText = map2json2text(_dataMap);
                        resultList.add(item);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // データを読み込み（作図）
        else if ("drawing".equals(data.get("type"))) {
            try {
                String ret = new String(FenvaDorUtil.getFileByteArray(targetFile), "UTF-8");
                if(debug>2)Log.v("HOGE", "data(getDataList) : " + ret);
                JSONObject json = new JSONObject(ret);
                Map<String,Object> map = json2map(json);
                if (map != null) {

                    // key,value を取得
                    String[] keys = DrawingUtil.KEYS;
                    for (int i = 0; i < keys.length; i++) {
                        if(debug>2)Log.v("HOGE", "drawing_" + keys[i] + "=" + map.get(keys[i]));
                        // Keys come from DrawingUtil.KEYS. A non-String value throws before any
                        // entry is built.
                        data.put("drawing_" + keys[i], (String)map.get(keys[i]));
                    }
                    {
                        Iterator entries = data.getHeaderMap().entrySet().iterator();
                        while (entries.hasNext()) {
                            Map.Entry entry = (Map.Entry) entries.next();
                            String key = String.valueOf(entry.getKey());
                            Object value = entry.getValue();
                            if (value instanceof String) {
                                data.put("drawing_"+key, (String)value);
                            } else if (value instanceof List) {
                                @SuppressWarnings("unchecked")
                                List<Object> list = (List<Object>)value;
                                if (list.size() == 0) continue;
                                data.put("drawing_"+key, String.valueOf(list.get(0)));
                            }
                        }
                    }

                    // Entry keys are 1-based. A missing "data" throws after the header fields are
                    // set.
                    List<Map<String, Object>> dataList = (List<Map<String, Object>>)map.get("data");
                    for (int j = 0, size = dataList.size(); j < size; j++) {
                        Map<String, Object> _dataMap = dataList.get(j); // item
                        String _wrk = String.valueOf(j + 1); // 項目番号

                        //==========================================
                        // データアイテムを取得
                        //==========================================
                        KeyValueEntry item = new KeyValueEntry(_wrk, "");
                        item.value = DrawingUtil.getValueText(item, true);
                        // optionMap に、_dataMap を登録
                        item.optionMap.putAll(_dataMap);
                        // optionText に、_dataMap を登録：後で items にして使う
                        item.optionText = map2json2text(_dataMap);
                        resultList.add(item);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // データを読み込み（テンプレート）
        else if ("drawing_temp".equals(data.get("type"))) {
            try {
                String ret = new String(FenvaDorUtil.getFileByteArray(targetFile), "UTF-8");
                if(debug>2)Log.v("HOGE", "data(getDataList) : " + ret);
                JSONObject json = new JSONObject(ret);
                Map<String,Object> map = json2map(json);
                if (map != null) {

                    // key,value を取得
                    String[] keys = {"ver", "temp_id", "picture", "figure", "deployable_cnt", "display", "dark", "continuity"};
                    for (int i = 0; i < keys.length; i++) {
                        if(debug>2)Log.v("HOGE", "drawing_" + keys[i] + "=" + map.get(keys[i]));
                        // Templates write under the same "drawing_" prefix as drawings, so the
                        // keys they share hold the same meaning.
                        data.put("drawing_" + keys[i], (String)map.get(keys[i]));
                    }
                    {
                        Iterator entries = data.getHeaderMap().entrySet().iterator();
                        while (entries.hasNext()) {
                            Map.Entry entry = (Map.Entry) entries.next();
                            String key = String.valueOf(entry.getKey());
                            Object value = entry.getValue();
                            if (value instanceof String) {
                                data.put("drawing_"+key, (String)value);
                            } else if (value instanceof List) {
                                @SuppressWarnings("unchecked")
                                List<Object> list = (List<Object>)value;
                                if (list.size() == 0) continue;
                                data.put("drawing_"+key, String.valueOf(list.get(0)));
                            }
                        }
                    }

                    List<Map<String, Object>> dataList = (List<Map<String, Object>>)map.get("data");
                    for (int j = 0, size = dataList.size(); j < size; j++) {
                        Map<String, Object> _dataMap = dataList.get(j); // item
                        String _wrk = String.valueOf(j + 1); // 項目番号

                        //==========================================
                        // データアイテムを取得
                        //==========================================
                        KeyValueEntry item = new KeyValueEntry(_wrk, "");
                        item.value = DrawingUtil.getValueText(item, true);
                        // optionMap に、_dataMap を登録
                        item.optionMap.putAll(_dataMap);
                        // optionText に、_dataMap を登録：後で items にして使う
                        item.optionText = map2json2text(_dataMap);
                        resultList.add(item);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // データを読み込み（イベント）
        else if ("event".equals(data.get("type"))) {
            try {
                String ret = new String(FenvaDorUtil.getFileByteArray(targetFile), "UTF-8");
                if(debug>2)Log.v("HOGE", "data(getDataList) : " + ret);
                JSONObject json = new JSONObject(ret);
                Map<String,Object> map = json2map(json);
                if (map == null) {
                    return resultList;
                }

                // key,value を取得
                String[] keys = {"eventtype"};
                for (int i = 0; i < keys.length; i++) {
                    if(debug>2)Log.v("HOGE", "event_" + keys[i] + "=" + map.get(keys[i]));
                    // A non-String eventtype throws and is caught, leaving the list empty.
                    data.put("event_" + keys[i], (String)map.get(keys[i]));
                }

                List<Map<String,Object>> dataList = (List<Map<String,Object>>) map.get("data");
                int dataSize = dataList.size();
                for (int i = 0; i < dataSize; i++) {
                    Map<String,Object> row = dataList.get(i); // row
                    // colorはフルカラーに変換(FFRRGGBB形式に)
                    String color = (String)row.get("color"); // 表示色（"FFFFFFFF"：ＡＡＲＧＢ）
                    // Same colour normalisation as logging. The fallback is picked by row index,
                    // and the normalised text is written back into the row before it is copied.
                    if (!FenvaDorUtil.isNullOrNone(color)) {
                        try {
                            if (color.length() <= 6) {
                                String _work = "";
                                _work += "FF" + FenvaDorUtil.getRepeatText("0", 6 - color.length(), false);
                                color = _work + color;
                            }
                            long l = Long.parseLong(color, 16);
                            color = Integer.toHexString((int)l);
                        } catch (Exception e) {
                            color = Integer.toHexString(CHART_COLOR[i % CHART_COLOR.length]);
                        }
                    }
                    row.put("color", color);

                    // Entry key and value are both the 1-based row number.
                    KeyValueEntry item = new KeyValueEntry(String.valueOf(i + 1), String.valueOf(i + 1));
                    item.optionMap.putAll(row);
                    item.optionText = map2json2text(row);
                    resultList.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // データを読み込み（位相測定）
        else if ("vector".equals(data.get("type"))) {
            try {
                String ret = new String(FenvaDorUtil.getFileByteArray(targetFile), "UTF-8");
                if(debug>2)Log.v("HOGE", "data(getDataList) : " + ret);
                JSONObject json = new JSONObject(ret);
                Map<String,Object> map = json2map(json);
                if (map == null) {
                    return resultList;
                }

                {
                    Iterator entries = data.getHeaderMap().entrySet().iterator();
                    while (entries.hasNext()) {
                        Map.Entry entry = (Map.Entry) entries.next();
                        String key = String.valueOf(entry.getKey());
                        Object value = entry.getValue();
                        if (value instanceof String) {
                            // These header fields are written before the file fields below, so a
                            // file key with the same prefixed name replaces them. This is the
                            // reverse of the order used for lux and drawing.
                            data.put("vector_"+key, (String)value);
                        } else if (value instanceof List) {
                            @SuppressWarnings("unchecked")
                            List<Object> list = (List<Object>)value;
                            if (list.size() == 0) continue;
                            data.put("vector_"+key, String.valueOf(list.get(0)));
                        }
                    }
                }

                // key,value を取得
                data.put("vector_" + "phase", (String)map.get("phase"));
                data.put("vector_" + "range", (String)map.get("range")); // レンジ
                data.put("vector_" + "range_unit", (String)map.get("range_unit")); // レンジ単位
                data.put("vector_" + "graph_type", (String)map.get("graph_type")); // グラフ種別
                List<String> color1List = (List<String>)map.get("color"); // 全データ
                // Missing colour, data, comparison and values sections are replaced with empty
                // ones, so VectorUtil always receives non-null lists.
                if (color1List == null) color1List = new ArrayList<String>();
                // data
                Map<String, Object> data1Map = (Map<String, Object>)map.get("data");
                if (data1Map == null) data1Map = new HashMap<String, Object>();
                List<Map<String, Object>> values1List = (List<Map<String, Object>>)data1Map.get("values");
                if (values1List == null) values1List = new ArrayList<Map<String, Object>>();
                data.put("vector_data_" + "phase_sequence", (String) data1Map.get("phase_sequence"));
                // The whole data section is also kept as JSON text. If the section is missing,
                // this is the text of an empty map.
                data.put("vector_data_" + "json_text", AppUtil.map2json2text(data1Map));
                data.put("vector_data_" + "comment",(String) data1Map.get("comment"));
                data.put("vector_data_" + "rf_strength", (String) data1Map.get("rf_strength"));
                data.put("vector_data_" + "battery_level",(String) data1Map.get("battery_level"));
                // comparison
                Map<String,Object> data2Map = (Map<String,Object>)map.get("comparison");
                if (data2Map == null) data2Map = new HashMap<String,Object>();
                List<Map<String,Object>> values2List = (List<Map<String,Object>>)data2Map.get("values");
                if (values2List == null) values2List = new ArrayList<Map<String,Object>>();
                data.put("vector_comparison_" + "phase_sequence", (String) data2Map.get("phase_sequence"));
                data.put("vector_comparison_" + "json_text", AppUtil.map2json2text(data2Map));
                data.put("vector_comparison_" + "comment",(String) data2Map.get("comment"));

                // VectorUtil builds all entries from the measured values, the comparison values
                // and the colours. Key and order are decided there.
                List<KeyValueEntry> dataList = VectorUtil.initKeyValueEntryList(context, color1List, values1List, values2List);
                resultList.addAll(dataList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Types that matched no branch, or failed before adding anything, reach here with an empty
        // list.
        return resultList;
    }
}
