/*
 * Prepares and stores the data behind a three-phase vector display. getDataList and
 * initKeyValueEntryList turn measurement rows into KeyValueEntry objects whose optionMap holds
 * values, units and ARGB hex colors under "data_" and "comparison_" prefixes.
 * initKeyValueEntryList fixes the order: magnitudes rs, st, tr at indexes 0-2, freq and vunb at
 * 3-4, and angles 0rs, 0st, 0tr at 5-7. getValues, getTheta, getColor and saveData read those
 * fixed indexes, so they need a list in that layout. Display preferences (colors, phase) live
 * apart in vector_settings.json, which is loaded over resource defaults and saved or removed by
 * the settings methods.
 */
package com.syverel.dpm.func.vector;

import android.content.Context;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorDAO;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class VectorUtil {

    /**
     * Log threshold for saveSettings; at its value of 3 the debug > 2 check passes, so every save
     * is logged.
     */
    private static int debug = 3;

    /**
     * Display modes; the constants are distinct integers 1 to 3 and are compared by value.
     */
    public static final int VIEW_STATUS_LIST_AND_GRAPH = 1;
    public static final int VIEW_STATUS_GRAPH_ONLY = 2;
    public static final int VIEW_STATUS_LIST_ONLY = 3;

    /**
     * Writes vector.json into the measurement's folder. It holds the three phase colors, the
     * phase, range, range unit and graph type from measurementData, the per-row results and the
     * parsed comparison. Synchronized on the class so concurrent saves do not interleave their
     * writes. Returns true only if writeFile reports success. A list shorter than three entries, a
     * failed conversion or an I/O error is caught, printed, and yields false.
     */
    public static synchronized boolean saveData(Context context, MeasurementData measurementData, Map judgeResultMap, List<KeyValueEntry> dataList) {
        String folderName = (String) measurementData.get("folder");

        boolean done = false;
        try {
            Map saveDataMap = new HashMap();
            // Entries 0-2 are rs, st and tr in the layout built by initKeyValueEntryList; their
            // data colors become the saved color list in that order.
            KeyValueEntry dataEntry1 = dataList.get(0);
            KeyValueEntry dataEntry2 = dataList.get(1);
            KeyValueEntry dataEntry3 = dataList.get(2);

            String color1Text = AppUtil.getColorText((String) dataEntry1.optionMap.get("data_color"));
            String color2Text = AppUtil.getColorText((String) dataEntry2.optionMap.get("data_color"));
            String color3Text = AppUtil.getColorText((String) dataEntry3.optionMap.get("data_color"));

            List<String> colorList = new ArrayList<>();
            colorList.add(color1Text);
            colorList.add(color2Text);
            colorList.add(color3Text);

            // Without results from the caller, the JSON text already stored on the measurement is
            // reused; if parsing throws, an empty map is stored so the save still goes ahead.
            if (judgeResultMap == null) {
                try {
                    String dataJsonText = (String) measurementData.get("vector_data_json_text");
                    judgeResultMap = AppUtil.text2json2map(dataJsonText);
                } catch (Exception e) {
                    judgeResultMap = new HashMap();
                }
            }

            saveDataMap.put("color", colorList);
            saveDataMap.put("phase", measurementData.get("vector_phase"));
            saveDataMap.put("range", measurementData.get("vector_range"));
            saveDataMap.put("range_unit", measurementData.get("vector_range_unit"));
            saveDataMap.put("graph_type", measurementData.get("vector_graph_type"));
            saveDataMap.put("data", judgeResultMap);

            // A parse failure here is not caught locally, so it ends the whole save at the outer
            // catch and the method returns false.
            String comparisonJsonText = (String) measurementData.get("vector_comparison_json_text");
            Map comparisonResultMap = AppUtil.text2json2map(comparisonJsonText);
            saveDataMap.put("comparison", comparisonResultMap);

            // The file name is fixed, so each folder has a single vector.json path; the JSON text
            // is encoded as UTF-8.
            done = FenvaDorUtil.writeFile(new File(AppUtil.getDataSavePath(context, folderName), "vector" + ".json"), AppUtil.map2json2text(saveDataMap).getBytes("UTF-8"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return done;
    }

    /**
     * Treats the device as in the USA when the default time zone ID, trimmed and lowercased,
     * starts with america/ or us/ or with one of the two Pacific zones listed. For example,
     * "America/New_York" becomes "america/new_york" and matches; any other America/ zone matches
     * too. String.valueOf turns a null ID into "null" rather than throwing.
     */
    public static boolean isUSA() {
        String timeZoneId = String.valueOf(TimeZone.getDefault().getID()).trim().toLowerCase();
        return timeZoneId.startsWith("america/")
                || timeZoneId.startsWith("us/")
                || timeZoneId.startsWith("pacific/honolulu")
                || timeZoneId.startsWith("pacific/johnston")
                ;
    }

    /**
     * Matches the ID jst, anything under jst/, or asia/tokyo after the same trimming and
     * lowercasing; "Asia/Tokyo" matches, "Japan" does not.
     */
    public static boolean isJapan() {
        String timeZoneId = String.valueOf(TimeZone.getDefault().getID()).trim().toLowerCase();
        return timeZoneId.startsWith("jst/")
                || timeZoneId.equals("jst")
                || timeZoneId.equals("asia/tokyo")
                ;
    }

    /**
     * "RS" wiring gets abc under a USA time zone, rst under a Japanese one and l1l2l3 otherwise.
     * "1-2" wiring always gets l1l2l3. Any other value, including null, gets an empty string.
     */
    public static String getInitPhaseSetting(String wiringInfo) {
        if ("RS".equals(wiringInfo)) {
            return (isUSA()) ? "abc" : (isJapan()) ? "rst" : "l1l2l3";
        } else if ("1-2".equals(wiringInfo)) {
            return "l1l2l3";
        } else {
            return "";
        }
    }

    /**
     * Linear search that returns the first entry whose key equals the given key, or null when none
     * does; later duplicates are never reached, and an entry with a null key throws.
     */
    public static KeyValueEntry getKeyValueEntry(List<KeyValueEntry> keyValueEntryList, String key) {
        for (int i = 0; i < keyValueEntryList.size(); i++) {
            KeyValueEntry keyValueEntry = keyValueEntryList.get(i);
            if (keyValueEntry.key.equals(key)) {
                return keyValueEntry;
            }
        }
        return null;
    }

    /**
     * Maps a magnitude key to its angle key and back: rs, st and tr gain a leading 0, and any key
     * starting with 0 loses it, so "0st" gives "st". Other keys give null. An empty key throws
     * from charAt(0), and so does null.
     */
    public static String getRelatedEntryKey(String key) {
        if ("rs".equals(key)) {
            return "0rs";
        } else if ("st".equals(key)) {
            return "0st";
        } else if ("tr".equals(key)) {
            return "0tr";
        } else if (key.charAt(0) == '0') {
            return key.substring(1);
        } else {
            return null;
        }
    }

    /**
     * Loads the measurement's entries through AppUtil and sets value from data_value, or to an
     * empty string when isNullOrNone holds. Each of the five option keys that is missing or null
     * becomes an empty string, so later String casts and text rendering see no null there. A null
     * list is returned unchanged.
     */
    public static List<KeyValueEntry> getDataList(Context context, MeasurementData measurementData) {

        String[] dataEntryOptionKeys = {"data_unit", "data_color", "comparison_value", "comparison_unit", "comparison_color"};

        List<KeyValueEntry> dataList = AppUtil.getDataList(context, measurementData);

        if (dataList != null) {
            for (int i = 0; i < dataList.size(); i++) {
                KeyValueEntry dataEntry = dataList.get(i);
                String dataEntryValue = (String) dataEntry.optionMap.get("data_value");
                if (FenvaDorUtil.isNullOrNone(dataEntryValue)) {
                    dataEntry.value = "";
                } else {
                    dataEntry.value = dataEntryValue;
                }
                for (int j = 0; j < dataEntryOptionKeys.length; j++) {
                    if (dataEntry.optionMap.get(dataEntryOptionKeys[j]) == null) {
                        dataEntry.optionMap.put(dataEntryOptionKeys[j], "");
                    }
                }
            }
        }

        return dataList;
    }

    /**
     * Builds the eight entries in fixed order from raw result rows. Colors start from resources,
     * are replaced by colorList entries 0-2 when present, and are padded to eight-digit ARGB. Each
     * row in dataList and dataComparisonList is routed by its status1; rows with any other status1
     * are ignored, and a later row for the same phase overwrites an earlier one. The units for
     * freq, vunb and the angles, and the comparison colors of the six phase entries, are set after
     * the loops, so they override what the rows supplied.
     */
    public static List<KeyValueEntry> initKeyValueEntryList(Context context, List colorList, List dataList, List dataComparisonList) {
        List<KeyValueEntry> dataEntryList = new ArrayList<>();
        KeyValueEntry rsEntry = new KeyValueEntry("rs", "");
        KeyValueEntry stEntry = new KeyValueEntry("st", "");
        KeyValueEntry trEntry = new KeyValueEntry("tr", "");
        KeyValueEntry freqEntry = new KeyValueEntry("freq", "");
        KeyValueEntry vunbEntry = new KeyValueEntry("vunb", "");
        // Angle entries for each phase; each shares its phase's color and is filled from the same
        // row as its magnitude entry.
        KeyValueEntry theta1Entry = new KeyValueEntry("0rs", "");
        KeyValueEntry theta2Entry = new KeyValueEntry("0st", "");
        KeyValueEntry theta3Entry = new KeyValueEntry("0tr", "");

        // Integer.toHexString of a resolved color gives its ARGB digits without leading zeros,
        // e.g. opaque black is ff000000.
        String rsColor = Integer.toHexString(ContextCompat.getColor(context, R.color.function_vector_black_bg_color));
        String stColor = Integer.toHexString(ContextCompat.getColor(context, R.color.function_vector_red_bg_color));
        String trColor = Integer.toHexString(ContextCompat.getColor(context, R.color.function_vector_blue_bg_color));

        if (colorList.size() > 0) {
            rsColor = (String) colorList.get(0);
        }
        if (colorList.size() > 1) {
            stColor = (String) colorList.get(1);
        }
        if (colorList.size() > 2) {
            trColor = (String) colorList.get(2);
        }
        // Color text of six or fewer characters is treated as RGB without alpha and gets an FF
        // alpha prefix, with getRepeatText filling the missing digits, so "ff0000" becomes
        // "FFff0000". Eight-digit text passes through unchanged.
        if (rsColor.length() <= 6) {
            rsColor = "FF" + FenvaDorUtil.getRepeatText("0", 6 - rsColor.length(), false) + rsColor;
        }
        if (stColor.length() <= 6) {
            stColor = "FF" + FenvaDorUtil.getRepeatText("0", 6 - stColor.length(), false) + stColor;
        }
        if (trColor.length() <= 6) {
            trColor = "FF" + FenvaDorUtil.getRepeatText("0", 6 - trColor.length(), false) + trColor;
        }

        // Default unit for rs, st and tr; setKeyValueEntry overwrites it for any phase that has a
        // row.
        String unitText = context.getString(R.string.function_vector_v_label);

        rsEntry.optionMap.put("data_unit", unitText);
        rsEntry.optionMap.put("comparison_unit", unitText);
        stEntry.optionMap.put("data_unit", unitText);
        stEntry.optionMap.put("comparison_unit", unitText);
        trEntry.optionMap.put("data_unit", unitText);
        trEntry.optionMap.put("comparison_unit", unitText);

        rsEntry.optionMap.put("data_color", rsColor);
        stEntry.optionMap.put("data_color", stColor);
        trEntry.optionMap.put("data_color", trColor);
        theta1Entry.optionMap.put("data_color", rsColor);
        theta2Entry.optionMap.put("data_color", stColor);
        theta3Entry.optionMap.put("data_color", trColor);

        // Each row is a map whose status1 names its phase by letters (RS, ST, TR) or by numbers
        // (1-2, 2-3, 3-1), or is FREQ or Vunb.
        for (int i = 0; i < dataList.size(); i++) {
            Map statusMap = (Map) dataList.get(i);
            if ("RS".equals(statusMap.get("status1")) || "1-2".equals(statusMap.get("status1"))) {
                // The row color comes from the same colorList slot with a leading # removed. It
                // falls back to rsColor when that slot is missing or empty, and is padded the same
                // way, so "#00ff00" becomes "FF00ff00".
                String color = null;
                if (colorList.size() > 0) {
                    color = (String) colorList.get(0);
                    if (!FenvaDorUtil.isNullOrNone(color) && color.charAt(0) == '#') {
                        color = color.substring(1);
                    }
                }
                if (FenvaDorUtil.isNullOrNone(color)) {
                    color = rsColor;
                }
                if (color.length() <= 6) {
                    color = "FF" + FenvaDorUtil.getRepeatText("0", 6 - color.length(), false) + color;
                }
                VectorUtil.setKeyValueEntry("data", rsEntry, theta1Entry, statusMap, color);
            } else if ("ST".equals(statusMap.get("status1")) || "2-3".equals(statusMap.get("status1"))) {
                String color = null;
                if (colorList.size() > 1) {
                    color = (String) colorList.get(1);
                    if (!FenvaDorUtil.isNullOrNone(color) && color.charAt(0) == '#') {
                        color = color.substring(1);
                    }
                }
                if (FenvaDorUtil.isNullOrNone(color)) {
                    color = stColor;
                }
                if (color.length() <= 6) {
                    color = "FF" + FenvaDorUtil.getRepeatText("0", 6 - color.length(), false) + color;
                }
                VectorUtil.setKeyValueEntry("data", stEntry, theta2Entry, statusMap, color);
            } else if ("TR".equals(statusMap.get("status1")) || "3-1".equals(statusMap.get("status1"))) {
                String color = null;
                if (colorList.size() > 2) {
                    color = (String) colorList.get(2);
                    if (!FenvaDorUtil.isNullOrNone(color) && color.charAt(0) == '#') {
                        color = color.substring(1);
                    }
                }
                if (FenvaDorUtil.isNullOrNone(color)) {
                    color = trColor;
                }
                if (color.length() <= 6) {
                    color = "FF" + FenvaDorUtil.getRepeatText("0", 6 - color.length(), false) + color;
                }
                VectorUtil.setKeyValueEntry("data", trEntry, theta3Entry, statusMap, color);
            } else if ("FREQ".equals(statusMap.get("status1"))) {
                //freqEntry
                VectorUtil.setKeyValueEntry("data", freqEntry, null, statusMap, "");
            } else if ("Vunb".equals(statusMap.get("status1"))) {
                //v.u.f
                VectorUtil.setKeyValueEntry("data", vunbEntry, null, statusMap, "");
            }
        }

        // Comparison rows pass an empty color. The phase comparison colors are derived from the
        // data colors below, while freq and vunb keep the empty string if they had a comparison
        // row.
        for (int i = 0; i < dataComparisonList.size(); i++) {
            Map statusMap = (Map) dataComparisonList.get(i);
            if ("RS".equals(statusMap.get("status1")) || "1-2".equals(statusMap.get("status1"))) {
                VectorUtil.setKeyValueEntry("comparison", rsEntry, theta1Entry, statusMap, "");
            } else if ("ST".equals(statusMap.get("status1")) || "2-3".equals(statusMap.get("status1"))) {
                VectorUtil.setKeyValueEntry("comparison", stEntry, theta2Entry, statusMap, "");
            } else if ("TR".equals(statusMap.get("status1")) || "3-1".equals(statusMap.get("status1"))) {
                VectorUtil.setKeyValueEntry("comparison", trEntry, theta3Entry, statusMap, "");
            } else if ("FREQ".equals(statusMap.get("status1"))) {
                //freqEntry
                VectorUtil.setKeyValueEntry("comparison", freqEntry, null, statusMap, "");
            } else if ("Vunb".equals(statusMap.get("status1"))) {
                //v.u.f
                VectorUtil.setKeyValueEntry("comparison", vunbEntry, null, statusMap, "");
            }
        }

        // Set after both loops so these fixed units replace any unit copied in from the rows; the
        // angle unit is the degree sign.
        freqEntry.optionMap.put("data_unit", "Hz");
        freqEntry.optionMap.put("comparison_unit", "Hz");
        vunbEntry.optionMap.put("data_unit", "%");
        vunbEntry.optionMap.put("comparison_unit", "%");
        theta1Entry.optionMap.put("data_unit", "\u00B0");
        theta1Entry.optionMap.put("comparison_unit", "\u00B0");
        theta2Entry.optionMap.put("data_unit", "\u00B0");
        theta2Entry.optionMap.put("comparison_unit", "\u00B0");
        theta3Entry.optionMap.put("data_unit", "\u00B0");
        theta3Entry.optionMap.put("comparison_unit", "\u00B0");

        // Each comparison color is the phase's final data color washed toward white, and the same
        // tint goes to the matching angle entry.
        int rsComparisonColor = getComparisonColor((String) rsEntry.optionMap.get("data_color"), 0);
        rsEntry.optionMap.put("comparison_color", Integer.toHexString(rsComparisonColor));
        theta1Entry.optionMap.put("comparison_color", Integer.toHexString(rsComparisonColor));
        int stComparisonColor = getComparisonColor((String) stEntry.optionMap.get("data_color"), 0);
        stEntry.optionMap.put("comparison_color", Integer.toHexString(stComparisonColor));
        theta2Entry.optionMap.put("comparison_color", Integer.toHexString(stComparisonColor));
        int trComparisonColor = getComparisonColor((String) trEntry.optionMap.get("data_color"), 0);
        trEntry.optionMap.put("comparison_color", Integer.toHexString(trComparisonColor));
        theta3Entry.optionMap.put("comparison_color", Integer.toHexString(trComparisonColor));

        // This order is the layout that getValues, getTheta, getColor and saveData index into.
        dataEntryList.add(rsEntry);
        dataEntryList.add(stEntry);
        dataEntryList.add(trEntry);
        dataEntryList.add(freqEntry);
        dataEntryList.add(vunbEntry);
        dataEntryList.add(theta1Entry);
        dataEntryList.add(theta2Entry);
        dataEntryList.add(theta3Entry);

        return dataEntryList;
    }

    /**
     * Copies every row field into optionMap under the type prefix; with type "comparison", a key
     * "si" becomes "comparison_si". It then sets the value, si, the unit from AppUtil.getUnit and
     * the color, overwriting any copied fields of the same name. When an angle entry is given, it
     * gets the same copied fields, but its value is the row's status2, and its unit and color
     * match the magnitude entry. value and status2 are cast to String, so a non-string there
     * throws.
     */
    public static void setKeyValueEntry(String type, KeyValueEntry keyValueEntry, KeyValueEntry comparisonKeyValueEntry, Map statusMap, String color) {
        for (Object key : statusMap.entrySet()) {
            String objectKey = String.valueOf(((Map.Entry) key).getKey());
            keyValueEntry.optionMap.put(type + "_" + objectKey, statusMap.get(objectKey));
        }

        String dataValue = (String) statusMap.get("value");

        String unit = AppUtil.getUnit((String) statusMap.get("si"), (String) statusMap.get("unit"));

        keyValueEntry.optionMap.put(type + "_value", dataValue);

        keyValueEntry.optionMap.put(type + "_si", statusMap.get("si"));

        keyValueEntry.optionMap.put(type + "_unit", unit);

        keyValueEntry.optionMap.put(type + "_color", color);

        if (comparisonKeyValueEntry != null) {
            for (Object key : statusMap.entrySet()) {
                String objectKey = String.valueOf(((Map.Entry) key).getKey());
                comparisonKeyValueEntry.optionMap.put(type + "_" + objectKey, statusMap.get(objectKey));
            }

            String dataValue2 = (String) statusMap.get("status2");

            comparisonKeyValueEntry.optionMap.put(type + "_value", dataValue2);

            comparisonKeyValueEntry.optionMap.put(type + "_unit", unit);

            comparisonKeyValueEntry.optionMap.put(type + "_color", color);
        }
    }

    /**
     * Returns six chart values: the data magnitudes of entries 0-2 in slots 0-2, then their
     * comparison magnitudes in slots 3-5, each converted by AppUtil.getChartValue with the entry's
     * si field.
     */
    public static float[] getValues(List<KeyValueEntry> dataList) {
        float[] values = new float[6];
        KeyValueEntry dataEntry1 = dataList.get(0);
        KeyValueEntry dataEntry2 = dataList.get(1);
        KeyValueEntry dataEntry3 = dataList.get(2);

        values[0] = AppUtil.getChartValue("", (String) dataEntry1.optionMap.get("data_si"), ((String) dataEntry1.optionMap.get("data_value")));
        values[1] = AppUtil.getChartValue("", (String) dataEntry2.optionMap.get("data_si"), ((String) dataEntry2.optionMap.get("data_value")));
        values[2] = AppUtil.getChartValue("", (String) dataEntry3.optionMap.get("data_si"), ((String) dataEntry3.optionMap.get("data_value")));

        values[3] = AppUtil.getChartValue("", (String) dataEntry1.optionMap.get("comparison_si"), ((String) dataEntry1.optionMap.get("comparison_value")));
        values[4] = AppUtil.getChartValue("", (String) dataEntry2.optionMap.get("comparison_si"), ((String) dataEntry2.optionMap.get("comparison_value")));
        values[5] = AppUtil.getChartValue("", (String) dataEntry3.optionMap.get("comparison_si"), ((String) dataEntry3.optionMap.get("comparison_value")));
        return values;
    }

    /**
     * Same six-slot layout as getValues, read from the angle entries at indexes 5-7 and converted
     * without an si field.
     */
    public static float[] getTheta(List<KeyValueEntry> dataList) {
        float[] values = new float[6];
        KeyValueEntry dataEntry1 = dataList.get(5);
        KeyValueEntry dataEntry2 = dataList.get(6);
        KeyValueEntry dataEntry3 = dataList.get(7);

        values[0] = AppUtil.getChartValue("", ((String) dataEntry1.optionMap.get("data_value")));
        values[1] = AppUtil.getChartValue("", ((String) dataEntry2.optionMap.get("data_value")));
        values[2] = AppUtil.getChartValue("", ((String) dataEntry3.optionMap.get("data_value")));

        values[3] = AppUtil.getChartValue("", ((String) dataEntry1.optionMap.get("comparison_value")));
        values[4] = AppUtil.getChartValue("", ((String) dataEntry2.optionMap.get("comparison_value")));
        values[5] = AppUtil.getChartValue("", ((String) dataEntry3.optionMap.get("comparison_value")));
        return values;
    }

    /**
     * Parses the data colors of entries 0-2 into slots 0-2 and their comparison colors into slots
     * 3-5, with 0 as the fallback passed to AppUtil.getColor.
     */
    public static int[] getColor(List<KeyValueEntry> dataList) {
        int[] values = new int[6];
        KeyValueEntry dataEntry1 = dataList.get(0);
        KeyValueEntry dataEntry2 = dataList.get(1);
        KeyValueEntry dataEntry3 = dataList.get(2);

        values[0] = AppUtil.getColor((String) dataEntry1.optionMap.get("data_color"), 0);
        values[1] = AppUtil.getColor((String) dataEntry2.optionMap.get("data_color"), 0);
        values[2] = AppUtil.getColor((String) dataEntry3.optionMap.get("data_color"), 0);

        values[3] = AppUtil.getColor((String) dataEntry1.optionMap.get("comparison_color"), 0);
        values[4] = AppUtil.getColor((String) dataEntry2.optionMap.get("comparison_color"), 0);
        values[5] = AppUtil.getColor((String) dataEntry3.optionMap.get("comparison_color"), 0);
        return values;
    }

    /**
     * Composites white at alpha 0xA0 (160 of 255, about 63%) over the parsed color, giving a
     * lighter tint of the same hue; opaque black becomes FFA0A0A0.
     */
    public static int getComparisonColor(String colorCodeText, int defaultColor) {
        return ColorUtils.compositeColors(0xA0FFFFFF, AppUtil.getColor(colorCodeText, defaultColor));
    }

    /**
     * Starts from the three resource colors and an empty phase, then lays the contents of
     * vector_settings.json over them. A missing file gives a null map, and any exception while
     * reading or applying it is ignored, so the defaults are returned.
     */
    public static FenvaDorDAO getDefaultSettings(Context context) {
        FenvaDorDAO vectorSettingDAO = new FenvaDorDAO();
        vectorSettingDAO.put("color1", Integer.toHexString(ContextCompat.getColor(context, R.color.function_vector_black_bg_color)));
        vectorSettingDAO.put("color2", Integer.toHexString(ContextCompat.getColor(context, R.color.function_vector_red_bg_color)));
        vectorSettingDAO.put("color3", Integer.toHexString(ContextCompat.getColor(context, R.color.function_vector_blue_bg_color)));
        vectorSettingDAO.put("phase", "");

        try {
            Map map = AppUtil.file2json2map(AppUtil.getAppFilePath(context, "vector_settings.json"));
            if (map != null) {
                vectorSettingDAO.set(FenvaDorAndroidUtil.map2cv(map));
            }
        } catch (Exception e) {
            //Do nothing here!
        }
        return vectorSettingDAO;
    }

    /**
     * Writes the DAO's values to vector_settings.json under the name vector_settings and returns
     * whether AppUtil.setMap reported success.
     */
    public static boolean saveSettings(Context context, FenvaDorDAO vectorSettingDAO) {
        boolean done = AppUtil.setMap(AppUtil.getAppFilePath(context, "vector_settings.json"), "vector_settings", FenvaDorAndroidUtil.cv2map(vectorSettingDAO.getContentValues()));
        if (debug > 2) {
            Log.v("HOGE", "AppUtil.setMap=" + done);
        }
        return done;
    }

    /**
     * Deletes the settings file, so the next getDefaultSettings returns resource defaults.
     * File.delete returns false when the file does not exist or cannot be removed.
     */
    public static boolean removeSettings(Context context) {
        return new File(AppUtil.getAppFilePath(context, "vector_settings.json")).delete();
    }

    public static String getInitGraphTypeSetting() {
        return "star";
    }

    public static String getInitRangeSetting() {
        return "";
    }
}
