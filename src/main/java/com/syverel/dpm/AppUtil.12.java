package com.syverel.dpm;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.syverel.dpm.ble.BluetoothLeManager;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppUtil {

    /**
     * Log calls below run only when this is above 2 or 3.
     */
    private static int debug = 1;

    /**
     * SimpleDateFormat is not thread-safe, and this one instance is shared by every getDateTime
     * and parseDateTime call, so those calls must not run concurrently.
     */
    private static final SimpleDateFormat SQLITE_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", AppUtil.FORMAT_LOCALE);

    public static DecimalFormat MEAS_VALUE_FORMAT;

    public static DecimalFormat CHART_VALUE_FORMAT;

    public static final Map<String, BigDecimal> SI_MAP;

    /**
     * Returns the first stored device whose management key matches, or null.
     */
    public static Map getDeviceMap(Context context, String deviceKey) {

        if (FenvaDorUtil.isNullOrNone(deviceKey)) {
            return null;
        }

        List<Map> deviceList = AppUtil.getDevicesListMap(context);
        if (deviceList == null) {
            return null;
        }

        for (int i = 0; i < deviceList.size(); i ++) {
            Map deviceMap = deviceList.get(i);
            if (deviceKey.equals(BluetoothLeManager.createManagementKey(deviceMap))) {
                return deviceMap;
            }
        }
        return null;
    }

    /**
     * Merges into the first device whose management key matches. Returns false for an empty key,
     * no stored list, or no match.
     */
    public static boolean putDeviceMap(Context context, String deviceKey, Map measDataMap) {
        if (FenvaDorUtil.isNullOrNone(deviceKey)) {
            return false;
        }

        List<Map> deviceList = AppUtil.getDevicesListMap(context);
        if (deviceList == null) {
            return false;
        }

        for (int i = 0; i < deviceList.size(); i ++) {
            Map deviceMap = deviceList.get(i);
            if (deviceKey.equals(BluetoothLeManager.createManagementKey(deviceMap))) {
                // measDataMap overwrites matching keys of the device, then the whole list is
                // written back. The result is that of setDeviceList.
                deviceMap.putAll(measDataMap);
                return AppUtil.setDeviceList(context, deviceList);
            }
        }
        return false;
    }

    public static List<KeyValueEntry> getDevices(Context context, boolean isDummy) {

        List<Map> list = getDevicesListMap(context);
        if (list == null) {
            list = new ArrayList<>();
        }

        List<KeyValueEntry> deviceOptionList = new ArrayList<>();

        // Produces at most 100 entries. With isDummy, every slot from 0 to 99 is filled, using
        // empty entries past the end of the stored list. Without it, only stored devices that have
        // an address are listed.
        for (int i = 0; i < 100; i ++) {
            Map m = null;
            if (i < list.size()) {
                m = list.get(i);
            }

            if ((m != null) || isDummy) {

                if (m == null) {
                    m = new HashMap();
                }

                String address = m.get("address") == null ? "" : (String) m.get("address");

                String model = m.get("model") == null ? "" : (String) m.get("model");
                String serial = m.get("serial") == null ? "" : (String) m.get("serial");

                if (! FenvaDorUtil.isNullOrNone(address) || isDummy) {

                    String optionText = "";
                    optionText = (String) m.get("instrument");
                    if (FenvaDorUtil.isNullOrNone(optionText)) {
                        // model#serial
                        optionText = model + "#" + serial;
                        // With model and serial both empty the text would be just "#", so it is
                        // shown as empty instead. One empty part still gives text such as "X#".
                        if ("#".equals(optionText)) {
                            optionText = "";
                        }
                    }
                    // The key is the device's position in the stored list, so it matches only
                    // while that list keeps its order.
                    KeyValueEntry deviceOptionMap = new KeyValueEntry(String.valueOf(i), optionText);
                    // If map2text fails, the entry is still added, but without optionText or the
                    // copied map.
                    try {
                        String optionMapText = AppUtil.map2text(m);
                        deviceOptionMap.optionText = optionMapText;
                        deviceOptionMap.optionMap.putAll(m);
                    }
                    catch (Exception e) {
                    }
                    if (debug > 2) Log.v("HOGE", "getDevices.add(" + deviceOptionMap + ")");
                    deviceOptionList.add(deviceOptionMap);
                    FenvaDorUtil.isNullOrNone(address);
                }
            }
        }
        return deviceOptionList;
    }

    /**
     * Orientation check
     */
    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isTablet(Context context){
        // Large and extra-large screen layouts both count as tablets.
        boolean tabletSize = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        boolean megaTabletSize = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
        return (tabletSize || megaTabletSize);
    }

    /**
     * HHmmss to HH:mm:ss
     */
    public static String hms2time(String s) {
        // The first two character pairs become hours and minutes, and everything after becomes
        // seconds: "123456" gives "12:34:56". Fewer than four characters throws
        // StringIndexOutOfBoundsException.
        return s.substring(0, 2) + ":" + s.substring(2, 4) + ":" + s.substring(4);
    }

    /**
     * yyyyMMdd to yyyy-MM-dd
     */
    public static String ymd2date(String s) {
        // Splits the same way into year, month and the remainder as day. Fewer than six characters
        // throws.
        return s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6);
    }

    /**
     * Formats a yyyyMMdd date with the localized date format; empty on failure.
     */
    public static String ymd2date(Context context, String ymd, boolean short_local) {
        String s = "";
        String df = "";
        if (short_local) {
            df = context.getResources().getString(R.string.date_format_m);
        }
        else {
            df = context.getResources().getString(R.string.date_format_l);
        }
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTimeInMillis(FenvaDorUtil.getDateTime(ymd, "yyyyMMdd"));
            s = FenvaDorUtil.format(df, calendar.getTime());
        }
        catch (Exception e) {
            s = "";
        }
        return s;
    }

    public static void setAnimation(Handler handler, final Animation animation, final View view, int delayMilliSeconds) {

        // The posted Runnable holds the view and animation until it runs on the handler's thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.startAnimation(animation);
            }
        }, delayMilliSeconds);
    }

    /**
     * 開発中toast
     *
     * @param context
     */
    public static void showDeveloping(Context context) {
        AppUtil.showDeveloping(context, "開発中");
    }

    /**
     * 開発中toast
     *
     * @param context
     */
    public static void showDeveloping(Context context, String msg) {
        FenvaDorAndroidUtil.showToast(context, msg);
    }

    public static boolean isReport(String reportType) {
        // The match is case-insensitive, and null gives false.
        return "pdf".equalsIgnoreCase(reportType) || "report".equalsIgnoreCase(reportType);
    }

    public static void registMediaDB(Context context, String file, String mimeType) {
        // Registration happens only when the regist_media_db string resource is exactly "yes".
        if ("yes".equals(context.getResources().getString(R.string.regist_media_db))) {
            ContentValues contentValues = new ContentValues();
            ContentResolver contentResolver = context.getContentResolver();
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            contentValues.put(MediaStore.Images.Media.DATA, file);
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        }
    }

    /**
     *
     * @param activity
     * @param showDialog
     * @return true if Google Play Services is available
     */
    public static boolean isGooglePlayServicesAvailable(Activity activity, boolean showDialog) {

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result == ConnectionResult.SUCCESS) {
            return true;
        } else {
            // A resolvable error shows the dialog only when showDialog is set. A non-resolvable
            // one always shows a toast. Every non-success result returns false.
            if (googleAPI.isUserResolvableError(result)) {
                if (showDialog) {
                    googleAPI.getErrorDialog(activity, result, 0).show();
                }
            } else {
                FenvaDorAndroidUtil.showToast(activity, "This device is not supported.");
            }
            return false;
        }
    }

    public static boolean isFunctionAvailable(Activity activity, String function) {

        if (debug > 3) Log.v("HOEG", "isFunctionAvailable(" + function + ")");

        // Only this function depends on Google Play Services, checked without a dialog. Any other
        // name, including null, is available.
        if ("function_energycheck".equals(function)) {
            return isGooglePlayServicesAvailable(activity, false);
        }
        return true;
    }

    public static String getDateTime() {
        Calendar calendar = Calendar.getInstance();
        return getDateTime(calendar.getTime());
    }

    public static String getDateTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return getDateTime(calendar.getTime());
    }

    public static String getDateTime(Object date) {
        // DateFormat.format accepts a Date or a Number of epoch milliseconds; any other type
        // throws IllegalArgumentException.
        return SQLITE_DATE_FORMATTER.format(date);
    }

    public static Date parseDateTime(String value) throws Exception {
        // Throws ParseException when the text does not begin with the "yyyy-MM-dd HH:mm:ss"
        // pattern.
        Date date = SQLITE_DATE_FORMATTER.parse(value);
        return date;
    }

    public static String getLikeWord(String word) {
        // Null or empty gives "" rather than two tabs.
        if (FenvaDorUtil.isNullOrNone(word)) {
            return "";
        }
        return "\t" + word + "\t";
    }

    /**
     * Only the keys of sourceMap are checked, so extra keys in compareMap are ignored: {a=1}
     * against {a=1, b=2} is true. Keys beginning with '$' always count as matching. Every key must
     * be non-empty and every sourceMap value non-null, or charAt or equals throws.
     */
    public static boolean isMapEquals(Map sourceMap, Map compareMap) {

        int len = 0;
        Set entries = sourceMap.entrySet();
        Iterator itr = entries.iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            String key = entry.getKey().toString();
            // Keys starting with '$' are not compared
            if (key.charAt(0) == '$') {
                len ++;
            }
            else if (entry.getValue().equals(compareMap.get(entry.getKey()))) {
                len ++;
            }
        }
        if (sourceMap.size() == len) {
            return true;
        }
        return false;
    }

    public static int getFunctionResourceId(String functionCode) {
        if ("1".equals(functionCode)) {
            return R.drawable.device_function_1;
        } else if ("2".equals(functionCode)) {
            return R.drawable.device_function_2;
        } else if ("3".equals(functionCode)) {
            return R.drawable.device_function_3;
        } else if ("4".equals(functionCode)) {
            return R.drawable.device_function_4;
        } else if ("5".equals(functionCode)) {
            return R.drawable.device_function_5;
        } else if ("6".equals(functionCode)) {
            return R.drawable.device_function_6;
        } else if ("7".equals(functionCode)) {
            return R.drawable.device_function_7;
        } else if ("8".equals(functionCode)) {
            return R.drawable.device_function_8;
        } else if ("9".equals(functionCode)) {
            return R.drawable.device_function_9;
        } else if ("10".equals(functionCode)) {
            return R.drawable.device_function_10;
        } else {
            // 0 means no drawable for codes outside "1" to "10".
            return 0;
        }
    }

    public static int getModeResourceId(String functionCode) {
        if ("1".equals(functionCode)) {
            return R.drawable.device_mode_1;
        } else if ("2".equals(functionCode)) {
            return R.drawable.device_mode_2;
        } else if ("3".equals(functionCode)) {
            return R.drawable.device_mode_3;
        } else if ("4".equals(functionCode)) {
            return R.drawable.device_mode_4;
        } else if ("5".equals(functionCode)) {
            return R.drawable.device_mode_5;
        } else if ("6".equals(functionCode)) {
            return R.drawable.device_mode_6;
        } else if ("7".equals(functionCode)) {
            return R.drawable.device_mode_7;
        } else if ("8".equals(functionCode)) {
            return R.drawable.device_mode_8;
        } else if ("9".equals(functionCode)) {
            return R.drawable.device_mode_9;
        } else if ("10".equals(functionCode)) {
            return R.drawable.device_mode_10;
        } else {
            return 0;
        }
    }

    public static int getBatteryStrengthResourceId(String batteryStrengthValue) {
        if ("0".equals(batteryStrengthValue)) {
            return R.drawable.battery_level_0;
        } else if ("1".equals(batteryStrengthValue)) {
            return R.drawable.battery_level_1;
        } else if ("2".equals(batteryStrengthValue)) {
            return R.drawable.battery_level_2;
        } else if ("3".equals(batteryStrengthValue)) {
            return R.drawable.battery_level_3;
        } else if ("4".equals(batteryStrengthValue)) {
            return R.drawable.battery_level_4;
        } else {
            // Unknown levels get a spacer drawable instead of 0.
            return R.drawable.spacer_32_32;
        }
    }

    public static int getSignalStrengthResourceId(String strengthValue) {
        return getSignalStrengthResourceId(strengthValue, 0);
    }

    public static int getSignalStrengthResourceId(String strengthValue,int defaultResourceId) {
        if ("0".equals(strengthValue)) {
            return R.drawable.rf_strength_0;
        } else if ("1".equals(strengthValue)) {
            return R.drawable.rf_strength_1;
        } else if ("2".equals(strengthValue)) {
            return R.drawable.rf_strength_2;
        } else if ("3".equals(strengthValue)) {
            return R.drawable.rf_strength_3;
        } else if ("-".equals(strengthValue)) {
            return 0;
        } else {
            return defaultResourceId;
        }
    }

    public static String getExponent(String valueText, String siUnit) {
        BigDecimal value = getBigDecimal(valueText, siUnit);
        if (value == null) return "";
        return getExponent(value);
    }

    public static String getExponent(float f) {
        String result = "";
        try {
            // Going through Float.toString keeps the short decimal form: 0.1f becomes 0.1, not the
            // long binary expansion that new BigDecimal(0.1f) gives. NaN and infinities fail to
            // parse and return "".
            result = getExponent(new BigDecimal(Float.toString(f)));
        }
        catch (Exception e) {
        }
        return result;
    }

    public static String getExponent(BigDecimal value) {
        String exponent = MEAS_VALUE_FORMAT.format(value);

        // Always show the sign of the exponent
        if (! exponent.contains("E-")) {
            // A formatted "1.5E3" becomes "1.5E+3". If the formatted text has no "E", this replace
            // changes nothing.
            exponent = exponent.replace("E", "E+");
        }
        // A positive value gets a leading "+". A negative value keeps the formatter's "-", and
        // zero gets no sign.
        if (AppUtil.isPlus(value)) {
            exponent = "+" + exponent;
        }
        return exponent;
    }

    public static boolean isOverOrOpenValue(String value) {
        if (value == null) return false;

        // This is a substring match, so any text containing either marker counts.
        if (value.contains("OVER") || value.contains("OPEN")) {
            return true;
        }
        return false;
    }

    /**
     * @return the value scaled by the SI prefix, or null if it cannot be parsed
     */
    public static BigDecimal getBigDecimal(String valueText, String siUnit) {
        BigDecimal value = null;
        try {
            // Multiplies by the prefix factor. An unparsable number or a unit not in SI_MAP gives
            // null.
            value = new BigDecimal(valueText).multiply(SI_MAP.get(siUnit));
        }
        catch (Exception e) {
        }
        return value;
    }

    public static BigDecimal getBigDecimal(String valueText) {
        // Unlike the two-argument form with a unit, invalid text gives zero, not null.
        return getBigDecimal(valueText, BigDecimal.ZERO);
    }

    public static BigDecimal getBigDecimal(String valueText, BigDecimal ifInvalid) {
        BigDecimal value = ifInvalid;
        try {
            value = new BigDecimal(valueText);
        }
        catch (Exception e) {
        }
        return value;
    }

    public static float getFloat(String valueText, String siUnit) {
        float result;
        try {
            BigDecimal value = new BigDecimal(valueText);
            // Divides by the prefix factor, the reverse of getBigDecimal, to 16 decimal places
            // with FLOOR. Failure gives NaN.
            result = value.divide(SI_MAP.get(siUnit), 16, RoundingMode.FLOOR).floatValue();
        }
        catch (Exception e) {
            result = Float.NaN;
        }
        return result;
    }

    public static String getChartValueText(String measValue, String siUnit, String unitSuffix) {
        return getChartValueText(measValue, siUnit, unitSuffix, null);
    }

    public static String getChartValueText(String measValue, String siUnit, String unitSuffix, DecimalFormat chartValueFmt) {
        // On an unparsable value or an unknown unit, the text comes back unchanged, without unit
        // or suffix.
        String result = measValue;

        try {
            BigDecimal bigDecimal = new BigDecimal(measValue);
            bigDecimal = bigDecimal.divide(SI_MAP.get(siUnit), 16, RoundingMode.FLOOR);

            if (unitSuffix == null) {
                unitSuffix = "";
            }
            result = AppUtil.getChartValue(chartValueFmt, bigDecimal) + siUnit + unitSuffix;
        }
        catch (Exception e) {
        }
        return result;
    }

    public static float getChartValue(String sourceSiUnit, String destSiUnit, String valueText) {
        try {
            BigDecimal b = getScale(sourceSiUnit, destSiUnit);
            // Multiplies by getScale, so with source factor 1 and destination factor 1000, a text
            // of "2" gives 2000. Failure gives 0.
            return new BigDecimal(valueText).multiply(b).floatValue();
        }
        catch (Exception e) {
            return new BigDecimal(0).floatValue();
        }
    }

    public static float getChartValue(String siUnit, String valueText) {
        try {
            return AppUtil.getChartValue(siUnit, new BigDecimal(valueText));
        }
        catch (Exception e) {
            return new BigDecimal(0).floatValue();
        }
    }

    public static float getChartValue(String siUnit, BigDecimal bigDecimal) {
        // Throws for a unit not in SI_MAP; the String overload above turns that into 0.
        return bigDecimal.divide(SI_MAP.get(siUnit), 16, RoundingMode.FLOOR).floatValue();
    }

    public static String getSi(String valueText) {
        try {
            return AppUtil.getSi(new BigDecimal(valueText));
        }
        catch (Exception e) {
            return "";
        }
    }

    public static boolean isPlus(BigDecimal value) {
        return (value.compareTo(BigDecimal.ZERO) > 0);
    }

    public static boolean isZero(BigDecimal value) {
        // compareTo ignores scale, so 0.00 counts as zero, unlike equals.
        return (value.compareTo(BigDecimal.ZERO) == 0);
    }

    public static boolean isMinus(BigDecimal value) {
        return (value.compareTo(BigDecimal.ZERO) < 0);
    }

    /**
     * Returns the SI prefix key for a value's magnitude. Zero gives "", and a negative value gets
     * the same prefix as its absolute value.
     */
    public static String getSi(BigDecimal value) {

        // 0
        if (value.compareTo(BigDecimal.ZERO) == 0) {
            return "";
        }
        // + or -
        value = value.add(BigDecimal.ZERO);
        if (value.compareTo(BigDecimal.ZERO) < 0) {
            value = value.multiply(new BigDecimal(-1));
        }

        String result = "f";
        // Relies on SI_MAP iterating in ascending order of factor: the loop returns the last key
        // whose factor does not exceed the magnitude. A magnitude below the smallest factor yields
        // "f".
        for (Map.Entry<String, BigDecimal> entry : SI_MAP.entrySet()) {
            String key = entry.getKey();
            if (entry.getValue().compareTo(value) > 0) {
                return result;
            }
            result = key;
        }

        return result;
    }

    public static BigDecimal getScale(String sourceSiUnit, String destSiUnit) {
        // The factor is dest/source, cut to 16 decimal places with FLOOR, so a ratio that does not
        // terminate is truncated: 1/3 becomes 0.3333333333333333. A unit not in SI_MAP throws
        // NullPointerException.
        return SI_MAP.get(destSiUnit).divide(SI_MAP.get(sourceSiUnit), 16, RoundingMode.FLOOR);
    }

    public static String getViewPortHandlerText(ViewPortHandler viewPortHandler) {
        String result = "transX=" + viewPortHandler.getTransX() + " : "
                + "transY=" + viewPortHandler.getTransY() + " : ";

        return result;
    }

    public static ValueFormatter getChartYAxisLogValueFormat(float yAxisMin) {
        return new ValueFormatter() {
            @Override
            public String getFormattedValue(float v) {
                if (AppUtil.debug > 2) Log.v("HOGE", "getFormattedValue(" + v + ")");
                try {
                    // v is a log10 exponent relative to yAxisMin
                    if (v >= 6.1F) {
                        return "";
                    }
                    // The label value is 10^v times yAxisMin, rounded half-up to 3 decimals. new
                    // BigDecimal(yAxisMin) takes the float's exact binary value, so with yAxisMin
                    // 0.01 and v 2 the product is 0.99999997..., which rounds to 1.000.
                    BigDecimal value = BigDecimal.valueOf(Math.pow(10, v)).multiply(new BigDecimal(yAxisMin)).setScale(3, BigDecimal.ROUND_HALF_UP);
                    // A value that rounds to just under a whole step, such as 1.999, is rounded
                    // again to 2 decimals and becomes 2.00.
                    if (value.toPlainString().endsWith(".999")) {
                        value = value.setScale(2, BigDecimal.ROUND_HALF_UP);
                    }
                    // BigDecimal.toString は指数表記（1E-9等）を返す
                    return AppUtil.getChartValue(CHART_VALUE_FORMAT, value);
                }
                catch (Exception e) {
                    // For a non-finite v, Math.pow gives NaN or infinity and BigDecimal.valueOf
                    // throws, so such labels read "N/A".
                    return "N/A";
                }
            }
        };
    }

    public static ValueFormatter getChartXAxisValueFormat() {
        return new ValueFormatter() {
            @Override
            public String getFormattedValue(float v) {
                // Remove ".0"
                return "" + (Math.round(v) + 1);
            }
        };
    }

    public static ValueFormatter getChartYAxisValueFormat() {
        return new ValueFormatter() {
            @Override
            public String getFormattedValue(float v) {
                // new BigDecimal(v) takes the float's exact binary value before rounding to 3
                // decimals.
                BigDecimal value = new BigDecimal(v).setScale(3, BigDecimal.ROUND_HALF_UP);
                if (value.toPlainString().endsWith(".999")) {
                    value = value.setScale(2, BigDecimal.ROUND_HALF_UP);
                }
                // BigDecimal.toString は指数表記（1E-9等）を返す
                return AppUtil.getChartValue(CHART_VALUE_FORMAT, value);
            }
        };
    }

    /**
     * Formats axis labels after adding the given offset to each value
     */
    public static ValueFormatter getChartOffsetAxisValueFormat(final float offset) {
        return new ValueFormatter() {
            @Override
            public String getFormattedValue(float v) {
                // The offset is added in float arithmetic before the conversion.
                BigDecimal value = new BigDecimal(v + offset).setScale(3, BigDecimal.ROUND_HALF_UP);
                if (value.toPlainString().endsWith(".999")) {
                    value = value.setScale(2, BigDecimal.ROUND_HALF_UP);
                }
                // BigDecimal.toString は指数表記（1E-9等）を返す
                return AppUtil.getChartValue(CHART_VALUE_FORMAT, value);
            }
        };
    }

    public static ValueFormatter getChartValueFormat() {
        return new ValueFormatter() {
            @Override
            public String getFormattedValue(float v) {
                return AppUtil.getChartValue(v);
            }
        };
    }

    public static void initChartGestureListener(BarLineChartBase chart, String zoomInStack) {
        initChartGestureListener(chart, zoomInStack, null);
    }

    public static void initChartGestureListener(final BarLineChartBase chart, final String zoomInStack, final TaskCompleteListener task) {

        chart.setOnChartGestureListener(new OnChartGestureListener() {

            // Starts at -1, so a long press before any scale gesture is never suppressed.
            private long lastScaleTime = -1;

            /**
             * Called when user long-presses an empty area in the graph, causing a Highlight selection event.
             */
            public void onChartLongPressed(MotionEvent me) {

                // センスロング(onChartScale)とロングタップが同時発生する場合が有る
                long time = System.currentTimeMillis() - lastScaleTime;
                // A long press within 750 ms of the last scale event is ignored.
                if (time < 750) {
                    // Cancel
                    return;
                }

                // Without a listener, a long press resets the zoom. With one, the listener
                // receives TASK_MODE_CHART_LONG_CLICKED and the chart instead.
                if (task == null) {
                    chart.fitScreen();
                }
                else {
                    Map taskResultMap = new HashMap();
                    taskResultMap.put("TASK_MODE", "TASK_MODE_CHART_LONG_CLICKED");
                    taskResultMap.put("RESULT", chart);
                    task.taskCompleted(taskResultMap);
                }

            }

            /**
             * Called when the chart is being doubletapped
             */
            public void onChartDoubleTapped(MotionEvent me) {
                // ズームインスタックがOFFの場合
                if (zoomInStack == null || !zoomInStack.contains("zoomIn")) {
                    // A null zoomInStack counts as off.
                    chart.zoomIn();
                }
            }

            /**
             * Called when the chart is being flinged (a long touch movement with subsequent letting-go)
             */
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
                Log.v("HOGE", "onChartFling(" + me1 + ", " + me2 + ", " + velocityX + ", " + velocityY + ")");
            }

            /**
             * Called when the user is performing a pinch-zoom, pan or dragging gesture cross the chart.
             */
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
                lastScaleTime = System.currentTimeMillis();
            }

            /**
             * Called when the chart is being translated (dragged across the graph)
             */
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
            }

            /**
             * Called when the user ends touching the chart (lifts the finger up from the screen)
             */
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastGesture) {
            }

            /**
             * Called when a user performs a single touch down on the chart
             */
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastGesture) {
            }

            /**
             * Called when a user performs a single tap event.
             */
            public void onChartSingleTapped(MotionEvent me) {
            }
        });
    }

    public static String getChartValue(double measValue) {
        return CHART_VALUE_FORMAT.format(measValue);
    }

}
