/*
 * Turns instrument responses about stored memory into lists and chart data: getMemoryList parses
 * the memory index into entries whose size and format fields go into optionMap, getDownloadCommand
 * and getDataType map a format code of "1" or "2" to the matching query and data kind, and
 * getChannelValues parses downloaded measurement text. getLoggingDataList then regroups samples,
 * given as one list of per-channel rows per time step, into one LoggingData per channel with
 * timestamped values and running min, max and average. Unknown format codes yield empty strings.
 */
package com.syverel.dpm.func.memorydownload;

import android.util.Log;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.dao.ChannelValue;
import com.syverel.dpm.func.logging.LoggingData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemoryDownloadUtil {

    /**
     * Values above 2 turn on the Log.v traces in getLoggingDataList.
     */
    private static int debug = 3;

    /**
     * Expects the count on the first line and all entries on the second, e.g.
     * "2\r\n[1,100,1][2,200,2]" gives entries keyed "1" and "2" with sizes "100" and "200"; each
     * entry needs at least three comma fields.
     */
    public static List<KeyValueEntry> getMemoryList(String responseText) {
        String[] lines = FenvaDorUtil.getStrings(responseText, "\r\n");
        List<KeyValueEntry> arList = new ArrayList<KeyValueEntry>();
        int count = FenvaDorUtil.s2i(lines[0].trim(), 0);
        // Splitting on "][" leaves the opening bracket on the first piece and the closing one on
        // the last, which the loop strips.
        String[] arrays = FenvaDorUtil.getStrings(lines[1].trim(), "][");
        for (int i=0; i<arrays.length; i++) {
            if (arrays[i].startsWith("[")) {
                arrays[i] = arrays[i].substring(1);
            }
            if (arrays[i].endsWith("]")) {
                arrays[i] = arrays[i].substring(0, arrays[i].length() - 1);
            }
            String[] parts = FenvaDorUtil.getStrings(arrays[i], ",");
            // Key and value both take the first field.
            KeyValueEntry kve = new KeyValueEntry(parts[0], parts[0]);
            kve.optionText = arrays[i];
            kve.optionMap.put("size", parts[1]);
            kve.optionMap.put("format", parts[2]);
            arList.add(kve);
        }
        // the list is only valid when its size matches the announced count
        if (arList.size() != count) {
            // A mismatch yields an empty list, never a partial one, so callers can test for
            // emptiness.
            arList.clear();
        }
        return arList;
    }

    /**
     * Any format other than "1" or "2" gives ""; the number follows a space and the command ends
     * with CRLF.
     */
    public static String getDownloadCommand(String no, String format) {
        String cmd = "";
        if ("1".equals(format)) {
            cmd = ":BLE:MEM:QDL:LIST? " + no + "\r\n";
        } else if ("2".equals(format)) {
            cmd = ":BLE:MEM:LDL:LIST? " + no + "\r\n";
        }
        return cmd;
    }

    public static String getDataType(String format) {
        String type = "";
        if ("1".equals(format)) {
            type = "general";
        } else if ("2".equals(format)) {
            type = "logging";
        }
        return type;
    }

    /**
     * lvofar.get(j) holds the rows of sample j, so the channel count comes from the first sample
     * and every later sample needs at least that many rows; an empty outer list gives an empty
     * result.
     */
    public static List<LoggingData> getLoggingDataList(Date date, int interval, List<List<String[]>> lvofar) {
        int size = 0;
        if (lvofar.size() > 0) {
            size = lvofar.get(0).size();
        }
        int dataSize = lvofar.size();
        String[] dates = new String[dataSize];
        // Sample j is stamped j*interval seconds after date, e.g. interval 10 gives +0, +10, +20
        // s.
        for (int i=0; i<dataSize; i++) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.SECOND, i*interval);
            dates[i] = AppUtil.getDateTime(cal.getTime());
        }
        List<LoggingData> list = new ArrayList<>();
        for (int i=0; i<size; i++) {
            Map<String, Object> json = new HashMap<>();
            // Colours cycle, so the channel whose index equals CHART_COLOR's length reuses the
            // first colour.
            json.put("color", Integer.toHexString(AppUtil.CHART_COLOR[i % AppUtil.CHART_COLOR.length]));
            json.put("statistics", new HashMap<>());
            json.put("values", new ArrayList<>());
            LoggingData ld = new LoggingData(String.valueOf(i), json);
            List<Map<String, String>> values = ld.getValues();
            for (int j = 0; j < lvofar.size(); j++) {
                List<String[]> lar = lvofar.get(j);
                ChannelValue cv = new ChannelValue(lar.get(i));
                Map<String, String> dt = AppUtil.getDateMap(dates[j]);
                String date2 = dt.get("date");
                String time = dt.get("time");
                Map<String, String> vmap = new HashMap<>();
                vmap.put("date", date2);
                vmap.put("time", time);
                // Without an actual value the exponent field falls back to the raw value text;
                // otherwise it is derived from value and si.
                if (cv.actualValue == null) {
                    vmap.put("unit", cv.unit);
                    vmap.put("value", cv.value);
                    vmap.put("si", cv.si);
                    vmap.put("exp", cv.value);
                } else {
                    vmap.put("unit", cv.unit);
                    vmap.put("value", cv.value);
                    vmap.put("si", cv.si);
                    vmap.put("exp", AppUtil.getExponent(vmap.get("value"), vmap.get("si")));
                }
                // Min and max are read before this sample is recorded, so comparisons are against
                // earlier samples of the same channel.
                BigDecimal minimum = AppUtil.getBigDecimal(ld.getStatistic("min", "value"), ld.getStatistic("min", "si"));
                BigDecimal maximum = AppUtil.getBigDecimal(ld.getStatistic("max", "value"), ld.getStatistic("max", "si"));
                BigDecimal current = AppUtil.getBigDecimal(vmap.get("value"), vmap.get("si"));
                // A value that yields no number affects statistics only when it is an over or open
                // marker: one starting with '-' becomes the minimum, any other the maximum; it
                // stays out of the average.
                if (current == null) {
                    if (debug > 2) {
                        Log.v("HOGE", "currentValue="+current);
                    }
                    String val = String.valueOf(vmap.get("value"));
                    if (AppUtil.isOverOrOpenValue(val)) {
                        if (val.charAt(0) == '-') {
                            ld.setMin(date2, time, vmap.get("value"), vmap.get("si"), vmap.get("unit"));
                        } else {
                            ld.setMax(date2, time, vmap.get("value"), vmap.get("si"), vmap.get("unit"));
                        }
                    }
                } else {
                    if (debug > 2) {
                        Log.v("HOGE", "currentValue="+current.toPlainString());
                    }
                    // With no comparable stored minimum, the current value is taken only when the
                    // stored min text is empty, so the first numeric sample seeds it and a stored
                    // over or open marker is kept.
                    if (minimum == null) {
                        if (FenvaDorUtil.isNullOrNone(ld.getStatistic("min", "value"))) {
                            ld.setMin(date2, time, vmap.get("value"), vmap.get("si"), vmap.get("unit"));
                        }
                    } else if (current.compareTo(minimum) < 0) {
                        ld.setMin(date2, time, vmap.get("value"), vmap.get("si"), vmap.get("unit"));
                    }
                    if (maximum == null) {
                        if (FenvaDorUtil.isNullOrNone(ld.getStatistic("max", "value"))) {
                            ld.setMax(date2, time, vmap.get("value"), vmap.get("si"), vmap.get("unit"));
                        }
                    } else if (current.compareTo(maximum) > 0) {
                        ld.setMax(date2, time, vmap.get("value"), vmap.get("si"), vmap.get("unit"));
                    }
                    BigDecimal averageBD = ld.calcAverage(current);
                    String siStr = vmap.get("si");
                    String sVal = String.valueOf(AppUtil.getChartValue(siStr, averageBD));
                    // keep the average to four significant digits
                    int dgt = 0;
                    int len = sVal.length();
                    for (int m=0; m<sVal.length(); m++) {
                        String s = sVal.substring(m, m + 1);
                        if ("0123456789".contains(s)) {
                            dgt++;
                        }
                        if (dgt == 4) {
                            len = m + 1;
                            break;
                        }
                    }
                    ld.setAverage(sVal.substring(0, len), siStr, vmap.get("unit"));
                }
                values.add(vmap);
            }
            list.add(ld);
        }
        return list;
    }

    /**
     * Parses with an empty first argument and drops the first row returned.
     */
    public static List<String[]> getChannelValues(String string) {
        List<String[]> lsar = AppUtil.parseMeasurementText("", string);
        lsar.remove(0);
        return lsar;
    }
}
