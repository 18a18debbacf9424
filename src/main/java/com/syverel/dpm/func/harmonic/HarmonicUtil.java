/*
 * Groups static helpers for the harmonic function. The default settings it builds are overridden
 * by the same harmonic_settings.json that the settings screen writes, and those defaults match the
 * fallbacks that screen applies to missing keys. Measurement results are saved as a JSON object
 * holding "results" and "log", and read back by pulling "results" from a measurement's content
 * file. Other helpers format list entries and content values for display, set up bar/line charts,
 * and clamp the harmonic degree to 1 to 30.
 */
package com.syverel.dpm.func.harmonic;

import android.content.Context;
import android.util.Log;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorDAO;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.components.XAxis;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HarmonicUtil {

    public static final int INTERVAL = 5;

    public static final int DURATION = 60;

    //--------------------------------------------------------------------------------
    // Static Variable(s)
    //--------------------------------------------------------------------------------

    /**
     * 平方根2のBigDecimal
     */
    public static final BigDecimal SQRT2 = BigDecimal.valueOf(Math.sqrt(2));

    /**
     * Verbose logging runs only while this is greater than 2.
     */
    private static int debug = 3;

    /**
     * Parsed values above this are shown as "OVER" by getContentText.
     */
    public static final BigDecimal OVER = new BigDecimal("999.9");

    public static final int VIEW_STATUS_LIST_AND_GRAPH = 1;
    public static final int VIEW_STATUS_GRAPH_ONLY = 2;
    public static final int VIEW_STATUS_LIST_ONLY = 3;

    /**
     * ログ測定のログ取得秒間隔
     */
    public static final int LOGGING_SECOND_STEP = 5;

    /**
     * Plain substring test on the device name, and a null name throws NullPointerException.
     */
    public static boolean isRemoteDevice(String name) {
        return name.contains("CM3286");
    }
    public static boolean isCM4001(String name) {
        return name.contains("CM4001");
    }

    /**
     * 測定結果とログ情報をデータフォルダへ JSON ファイルとして保存する
     * @return true:成功, false:失敗
     */
    public static synchronized boolean saveData(Context context, MeasurementData measurementData, List<Map<String, String>> results, Map log) {

        String fileName = "harmonic";
        // The match is case-sensitive, so only "YES" selects "harmonic_logging.json"; anything
        // else, including a missing key, gives "harmonic.json". A null log map throws before the
        // try block is reached.
        if ("YES".equals(log.get("logging"))) {
            fileName = "harmonic_logging";
        }

        String folderName = (String)measurementData.get("folder");

        // {results:[...], log:{...}}
        Map file = new HashMap();
        file.put("results", results);
        file.put("log", log);

        try {
            // Writes the JSON text as UTF-8 and returns writeFile's result. Any exception,
            // including one from a missing folder name or bad conversion, is printed and turns
            // into false.
            return FenvaDorUtil.writeFile(new File(AppUtil.getDataSavePath(context, folderName), fileName+".json"), AppUtil.map2json2text(file).getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Null times leave out "start" or "stop", and an interval of -1 leaves out "interval". Each
     * time string is split into its first 10 characters as the date and everything from index 11
     * on as the time, so the character at index 10 is dropped. A string shorter than 11 characters
     * throws StringIndexOutOfBoundsException.
     */
    public static Map getLoggingMap(String isLogging, String loggingStartTime, String loggingEndTime, int loggingInterval) {

        // {logging:..., start:{date:..., time:...}, stop:{date:..., time:...}, interval:{...}}
        Map logging = new HashMap();
        logging.put("logging", isLogging);
        if (loggingStartTime != null) {
            Map start = new HashMap();
            start.put("date", loggingStartTime.substring(0, 10));
            start.put("time", loggingStartTime.substring(11));
            logging.put("start", start);
        }
        if (loggingEndTime != null) {
            Map stop = new HashMap();
            stop.put("date", loggingEndTime.substring(0, 10));
            stop.put("time", loggingEndTime.substring(11));
            logging.put("stop", stop);
        }
        if (loggingInterval != -1) {
            logging.put("interval", AppUtil.getIntervalMap(loggingInterval));
        }

        return logging;
    }

    /**
     * measurementData の保存ファイルから results を読み出す
     * @return 読み込みに失敗した場合は null
     */
    public static List getResultList(Context context, MeasurementData measurementData) {

        // Any failure returns null: an unreadable file, invalid JSON, or a "results" value that is
        // not a List. A file without "results" also gives null.
        File file = AppUtil.getDataContentFile(context, measurementData);
        try {
            String text = new String(FenvaDorUtil.getFileByteArray(file), "UTF-8");
            if (debug > 2) {
                Log.v("HOGE", "data(results) : " + text);
            }
            Map map = AppUtil.json2map(new JSONObject(text));
            return (List) map.get("results");
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Rewrites each entry's display value in place. An entry without a value shows an empty
     * string. Otherwise the degree and value are formatted through the
     * function_harmonic_degree_value string, and the unit is stored under "$VALUE" in the entry's
     * option map. A null list from AppUtil is returned unchanged.
     */
    public static List<KeyValueEntry> getDataList(Context context, MeasurementData measurementData) {
        List<KeyValueEntry> dataList = AppUtil.getDataList(context, measurementData);
        if (dataList != null) {
            for(int i=0; i<dataList.size(); i++) {
                KeyValueEntry entry = dataList.get(i);
                String value = (String) entry.optionMap.get("value");
                if (FenvaDorUtil.isNullOrNone(value)) {
                    entry.value = "";
                } else {
                    String degree = (String) entry.optionMap.get("degree");
                    if (FenvaDorUtil.isNullOrNone(degree)) {
                        degree = "";
                    }
                    entry.value = context.getResources().getString(R.string.function_harmonic_degree_value, degree, value);
                    Map unitMap = new HashMap();
                    unitMap.put("unit", entry.optionMap.get("unit"));
                    entry.optionMap.put("$VALUE", unitMap);

                    if(debug>2){Log.v("HOGE", "entry.value="+value);}
                }
            }
        }

        return dataList;
    }

    public static int getDegreeTo(int degreeTo) {

        // Out-of-range degrees fall back to the maximum. For example, 0 or 31 become 30, while 15
        // stays 15.
        if (degreeTo < 1 || degreeTo > 30) {
            degreeTo = 30;
        }

        return degreeTo;
    }

    public static String getContentText(String value, boolean isContent) {

        if (value == null) {
            return "";
        } else if ("---".equals(value)) {
            return value;
        } else if ("OVER".equals(value)) {
            return value;
        }

        // Non-numeric text other than "---" and "OVER" comes back unchanged, with no "%" added.
        BigDecimal bigDecimal = AppUtil.getBigDecimal(value, (BigDecimal)null);
        if (bigDecimal != null) {
            // compareTo ignores scale, so "999.90" is not over. "1000" returns "OVER", and "999.9"
            // with isContent returns "999.9%".
            if (bigDecimal.compareTo(OVER) > 0) {
                return "OVER";
            }
            if (isContent) {
                value += "%";
            }
        }

        return value;
    }

    public static void initChart(BarLineChartBase chart) {

        // Turns off the description and legend, and disables the right axis so that only the left
        // Y axis is drawn.
        chart.setDescription(null);
        chart.getLegend().setEnabled(false);

        AppUtil.initChartGestureListener(chart, "zoomIn");

        XAxis xAxis = chart.getXAxis();
        xAxis.setGranularityEnabled(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAvoidFirstLastClipping(true);

        chart.getAxisRight().setEnabled(false);
    }

    /**
     * harmonic機能でのセッティングデータを返す。
     * 初期値を設定ファイルの内容で上書きする。
     */
    public static FenvaDorDAO getDefaultSettings(Context context) {
        // Each default here equals the value the settings screen falls back to when a key is
        // missing, so both must change together.
        FenvaDorDAO dao = new FenvaDorDAO();

        dao.put("only_odd", "no");
        dao.put("degree_to", "30");
        dao.put("list_value_type_level", "yes");
        dao.put("list_value_type_content", "no");
        dao.put("list_type", "one");
        dao.put("show_type_harmonic", "yes");
        dao.put("show_type_wave", "no");
        dao.put("target_type", "level");
        dao.put("y_axis_type", "linear");

        //セッティングデータを読み込む
        try {
            String filePath = AppUtil.getAppFilePath(context, "harmonic_settings.json");
            Map json2map = AppUtil.file2json2map(filePath);
            if(json2map!=null) {
                dao.set(FenvaDorAndroidUtil.map2cv(json2map));
            }
        } catch (Exception e) {
        }

        return dao;
    }

}
