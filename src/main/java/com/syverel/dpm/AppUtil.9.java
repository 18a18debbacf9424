package com.syverel.dpm;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.cloud.CloudDataListActivity;
import com.syverel.dpm.cloud.CloudUtil;
import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONObject;
import org.json.simple.JSONArray;

public class AppUtil {

    /**
     * Verbose "HOGE" logging below runs only when debug is above 2, so at 1 it stays off.
     */
    private static int debug = 1;
    /**
     * Fixed en-US locale so formatted values always use "," for grouping and "." for decimals,
     * whatever the device locale is.
     */
    private static final Locale FORMAT_LOCALE = new Locale("en", "US");
    public static final Map<String, String> BATTERY_UNIT_MAP;

    /**
     * Builds a display entry for one battery record. The three-digit ID is the key and the value.
     * When "exist" is set, comparator, resistance and voltage judgements and formatted value texts
     * are added under "$" keys.
     */
    public static KeyValueEntry getBatteryEntry(final Map option) throws Exception {
        // String.valueOf turns a missing d_num into the text "null", which the next line replaces
        // with "---".
        String ID = String.valueOf(option.get("d_num"));
        if ("null".equals(ID)) ID = "---";

        // Asks for 3 - length zeros ahead of the ID, so "7" gets two and "---" gets none. IDs
        // longer than three characters give a negative count.
        ID = FenvaDorUtil.getRepeatText("0", 3 - ID.length(), false) + ID;
        KeyValueEntry data = new KeyValueEntry(ID, ID);
        // The cast unboxes, so a missing or non-Boolean "exist" throws instead of being read as
        // false.
        if ((boolean) option.get("exist")) {
            final String judge = (String) option.get("c_judge");

            String resistance0_text = (String) option.get("resistance");
            if (resistance0_text == null) resistance0_text = "";
            BigDecimal resistance_text = getBigDecimal(resistance0_text, (BigDecimal) null);
            BigDecimal resistance_w = getBigDecimal((String) option.get("c_resistance_w"), (BigDecimal) null);
            BigDecimal resistance_f = getBigDecimal((String) option.get("c_resistance_f"), (BigDecimal) null);

            String voltage0_text = (String) option.get("voltage");
            if (voltage0_text == null) voltage0_text = "";
            BigDecimal voltage_text = getBigDecimal(voltage0_text, (BigDecimal) null);
            BigDecimal voltage_w = getBigDecimal((String) option.get("c_voltage_w"), (BigDecimal) null);

            // Comparator is "no" only when judge is OFF and the voltage warning threshold is
            // missing or zero. Every other case is "yes".
            if ("OFF".equals(judge)) {
                if (voltage_w == null || isZero(voltage_w)) {
                    data.optionMap.put("$ComparatorStatus", "no");
                } else {
                    data.optionMap.put("$ComparatorStatus", "yes");
                }
            } else {
                data.optionMap.put("$ComparatorStatus", "yes");
            }

            String ComparatorStatus = (String) data.optionMap.get("$ComparatorStatus");

            // c_voltage_method が true でなければ絶対値で判定
            if (voltage_text != null && !"true".equals(String.valueOf(option.get("c_voltage_method")))) {
                voltage_text = voltage_text.abs();
            }

            // judge resistance
            String ResistanceStatus = "";
            {
                // OFFの場合
                if ("OFF".equals(judge)) {
                    ResistanceStatus = "";
                }
                // ComparatorStatusがyes以外の場合
                else if (!"yes".equals(ComparatorStatus)) {
                    ResistanceStatus = "";
                }
                // --の場合
                else if (resistance0_text.contains("--")) {
                    ResistanceStatus = "";
                }
                // +OVERの場合
                else if (resistance0_text.contains("+OVER")) {
                    ResistanceStatus = "FAIL";
                }
                // 無効値
                else if (resistance_text == null) {
                    ResistanceStatus = "";
                }
                // 有効値
                else {
                    // warning, failいずれかが設定されていない場合
                    if (resistance_w == null || resistance_f == null) {
                        ResistanceStatus = "PASS";
                    }
                    // warning, fail有効
                    else {
                        // pass
                        if (resistance_text.compareTo(resistance_w) <= 0) {
                            ResistanceStatus = "PASS";
                        }
                        // warning
                        else if (resistance_text.compareTo(resistance_f) <= 0) {
                            ResistanceStatus = "WARNING";
                        }
                        // fail
                        else {
                            ResistanceStatus = "FAIL";
                        }
                    }
                }
            }
            data.optionMap.put("$ResistanceStatus", ResistanceStatus);

            // judge voltage
            String VoltageStatus = "";
            {
                // OFFの場合
                if ("OFF".equals(judge)) {
                    VoltageStatus = "";
                }
                // ComparatorStatusがyes以外の場合
                else if (!"yes".equals(ComparatorStatus)) {
                    VoltageStatus = "";
                }
                // --の場合
                else if (voltage0_text.contains("--")) {
                    VoltageStatus = "";
                }
                // OVERの場合
                else if (voltage0_text.contains("OVER")) {
                    VoltageStatus = "PASS";
                }
                // 無効値
                else if (voltage_text == null) {
                    VoltageStatus = "PASS";
                }
                // 有効値
                else {
                    // warningが設定されていない場合
                    if (voltage_w == null) {
                        VoltageStatus = "PASS";
                    }
                    // warning有効
                    else {
                        // pass
                        if (voltage_text.compareTo(voltage_w) >= 0) {
                            VoltageStatus = "PASS";
                        }
                        // warning
                        else {
                            VoltageStatus = "WARNING";
                        }
                    }
                }
            }
            data.optionMap.put("$VoltageStatus", VoltageStatus);

            // Missing keys become the text "null" and fall to the default formatting case.
            String r_range = String.valueOf(option.get("r_range"));
            String v_range = String.valueOf(option.get("v_range"));
            String temp_unit = String.valueOf(option.get("temp_unit"));
            setBatteryValueText(data, option, r_range, "resistance", "resistance", "$ResistanceValueText"); // 内部抵抗
            setBatteryValueText(data, option, r_range, "c_resistance_w", "resistance", "$ResistanceWarningValueText"); // 内部抵抗(しきい値warning)
            setBatteryValueText(data, option, r_range, "c_resistance_f", "resistance", "$ResistanceFailValueText"); // 内部抵抗(しきい値fail)
            setBatteryValueText(data, option, v_range, "voltage", "voltage", "$VoltageValueText"); // 開放端子電圧
            setBatteryValueText(data, option, v_range, "c_voltage_w", "voltage", "$VoltageWarningValueText"); // 開放端子電圧(しきい値warning)
            // Temperature unit codes "0" and "1" map to C and F. Any other value is passed on
            // unchanged and formats with the default pattern.
            if ("0".equals(temp_unit)) {
                temp_unit = "C";
            } else if ("1".equals(temp_unit)) {
                temp_unit = "F";
            }
            setBatteryValueText(data, option, temp_unit, "temperature", "temperature|" + temp_unit, "$TemperatureValueText"); // 電池温度
        }
        // Raw option values are added after the computed "$" keys, so an option key of the same
        // name would overwrite a computed one.
        data.optionMap.putAll(option);
        // optionText is the JSON of the raw option only, without the computed "$" entries.
        data.optionText = map2json2text(option);
        return data;
    }

    /**
     * Blank or NaN input stores the placeholder in_text, and an exact zero stores an empty string.
     */
    public static void setFloatValueText(KeyValueEntry data, final Map option, final String key, final String in_key, final String in_text) {
        String value_text = (String) option.get(key);
        if (FenvaDorUtil.isNullOrNone(value_text)) {
            data.optionMap.put(in_key, in_text);
            return;
        }
        Float value = getFloat(value_text, getSi(value_text));
        if (Float.isNaN(value)) {
            data.optionMap.put(in_key, in_text);
            return;
        }
        if (value.compareTo(0f) == 0) {
            data.optionMap.put(in_key, "");
        } else {
            data.optionMap.put(in_key, String.valueOf(value));
        }
    }

    public static void setBatteryValueText(final KeyValueEntry data, final Map option, final String range, final String key, final String unit_key, final String in_key) {
        setBatteryValueText(data, option, range, key, unit_key, in_key, true);
    }

    /**
     * The range text picks the SI prefix and decimal places. For example "30mΩ" gives milli with
     * two decimals, and "F" gives whole numbers. Null or unknown ranges keep no prefix and up to
     * three decimals.
     */
    public static void setBatteryValueText(final KeyValueEntry data, final Map option, final String range, final String key, final String unit_key, final String in_key, final boolean showUnit) {
        String value_text = (String) option.get(key);
        String unit_text = BATTERY_UNIT_MAP.get(unit_key);
        String si;
        String pattern;
        if (range == null) {
            si = "";
        } else {
            si = range;
        }
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(FORMAT_LOCALE);
        switch (si) {
            case "3mΩ":
                si = "m";
                pattern = "###,###,##0.000";
                break;
            case "30mΩ":
                si = "m";
                pattern = "###,###,##0.00";
                break;
            case "300mΩ":
                si = "m";
                pattern = "###,###,##0.0";
                break;
            case "3Ω":
            case "6V":
                si = "";
                pattern = "###,###,##0.000";
                break;
            case "60V":
                si = "";
                pattern = "###,###,##0.00";
                break;
            case "C":
                si = "";
                pattern = "###,###,##0.0";
                break;
            case "F":
                si = "";
                pattern = "###,###,##0";
                break;
            default:
                if (si.contains("m")) {
                    pattern = "###,###,##0.###";
                } else {
                    pattern = "###,###,##0.###";
                }
                si = "";
                break;
        }
        // Without units the grouping commas are dropped as well, so 1,234.5 is written as 1234.5.
        if (!showUnit) pattern = FenvaDorUtil.replace(pattern, ",", "");
        decimalFormat.applyPattern(pattern);
        if (value_text == null) {
            data.optionMap.put(in_key, getChartValueText(value_text, si, unit_text, decimalFormat));
        } else if (value_text.contains("--")) {
            data.optionMap.put(in_key, value_text);
        } else if (value_text.contains("OVER")) {
            data.optionMap.put(in_key, value_text);
        } else {
            if (showUnit) {
                data.optionMap.put(in_key, getChartValueText(value_text, si, unit_text, decimalFormat));
            } else {
                String value_unit_text = getChartValueText(value_text, si, "", decimalFormat);
                // Removes every occurrence of the prefix letter from the formatted text.
                String value_unit_text2 = FenvaDorUtil.replace(value_unit_text, si, "");
                data.optionMap.put(in_key, value_unit_text2);
            }
        }
    }

    /**
     * The list holds the entries' own optionMap objects, so changes through it show up in the
     * entries.
     */
    public static List<Map> entry2map(List<KeyValueEntry> entryList) {
        List<Map> list = new ArrayList<>();
        for (int i = 0; i < entryList.size(); i++) {
            list.add(entryList.get(i).optionMap);
        }
        return list;
    }

    /**
     * No checks are made here: a missing key, wrong type or bad index throws.
     */
    public static List map2list2map(Map option, String listKey, int listIndex, String mapKey) {
        Map map = (Map) ((List) option.get(listKey)).get(listIndex);
        return (List) map.get(mapKey);
    }

    public static Map text2map(String text) throws Exception {
        return text2json2map(text);
    }

    public static Map text2json2map(String text) throws Exception {
        return json2map(new JSONObject(text));
    }

    /**
     * Returns null for a missing, non-regular or empty file, for any read or parse failure, and
     * when ID is absent or not a list.
     */
    public static List<Map> file2json2map2list(File file, String ID) {
        if (debug > 2) {
            Log.v("HOGE", "file2json2map2list(" + file + ", " + ID + ")");
        }
        if (!file.isFile()) {
            return null;
        }
        if (file.length() == 0) {
            return null;
        }
        List<Map> listData;
        try {
            String data = new String(FenvaDorUtil.getFileByteArray(file), "UTF-8");
            listData = text2json2map2list(data, ID);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return listData;
    }

    public static List<Map> text2json2map2list(String text, String ID) {
        List<Map> listData = null;
        try {
            if (debug > 2) {
                Log.v("HOGE", "data : " + text);
            }
            Map map = json2map(new JSONObject(text));
            listData = (List<Map>) map.get(ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listData;
    }

    public static Map file2map(File file) throws Exception {
        return file2json2map(file);
    }

    public static Map file2json2map(String filePath) throws Exception {
        File file = new File(filePath);
        return file2json2map(file);
    }

    /**
     * Unlike file2json2map2list, read and parse errors reach the caller. Only a null, missing or
     * empty file yields null.
     */
    public static Map file2json2map(File file) throws Exception {
        if (debug > 2){
            Log.v("HOGE", "file2json2map(" + file + ")");
        }
        if(file == null){
            return null;
        }
        if (!file.isFile()) {
            return null;
        }
        if (file.length() == 0) {
            return null;
        }
        String data = new String(FenvaDorUtil.getFileByteArray(file), "UTF-8");
        if (debug > 2){
            Log.v("HOGE", "data : " + data);
        }
        return json2map(new JSONObject(data));
    }

    public static String list2text(List list) throws Exception {
        return JSONArray.toJSONString(list);
    }

    public static String map2text(Map map) throws Exception {
        return map2json2text(map);
    }

    public static Map getJsonWrapMap(Map wrapMap) throws Exception {
        return getJsonWrapMap(wrapMap, false);
    }

    public static Map getJsonWrapMap(Map wrapMap, boolean recursive) throws Exception {
        return getJsonWrapMap(wrapMap, recursive, false);
    }

    /**
     * With removeSystemKey set, keys starting with "$" (such as $ResistanceStatus) are left out.
     * All keys become strings.
     */
    public static Map getJsonWrapMap(Map wrapMap, boolean recursive, boolean removeSystemKey) throws Exception {
        Map map = new HashMap();
        for (Object entry0 : wrapMap.entrySet()) {
            Map.Entry entry = (Map.Entry) entry0;
            String key = String.valueOf(entry.getKey());
            if (removeSystemKey){
                if (key.length() > 0 && key.charAt(0) == '$') {
                    continue;
                }
            }
            Object value = entry.getValue();
            Object jsonValue = getJsonWrapObject(value, recursive, removeSystemKey);
            if (jsonValue != null) map.put(key, jsonValue);
        }
        return map;
    }

    /**
     * Only String, Integer and Float are kept. Long, Double, Boolean and other values return null
     * and are dropped by the caller. Nested maps and lists are kept only when recursive is set.
     */
    public static Object getJsonWrapObject(Object value, boolean recursive, boolean removeSystemKey) throws Exception {
        if (value instanceof String) {
            return value;
        } else if (value instanceof Integer) {
            return value;
        } else if (value instanceof Float) {
            return value;
        } else if (value instanceof Map) {
            if (recursive) {
                return getJsonWrapMap((Map) value, recursive, removeSystemKey);
            }
            return null;
        } else if (value instanceof List) {
            if (recursive) {
                List list = new ArrayList();
                List list2 = (List) value;
                for (int i = 0; i < list2.size(); i++) {
                    list2.get(i);
                    Object jsonValue = getJsonWrapObject(list2.get(i), recursive, removeSystemKey);
                    if (jsonValue != null) list.add(jsonValue);
                }
                return list;
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Serialises with json-simple, while parsing here uses org.json.
     */
    public static String map2json2text(Map map) throws Exception {
        org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject(map);
        return jsonObject.toJSONString();
    }

    public static Map json2map(String jsonString) throws Exception {
        return json2map(new JSONObject(jsonString));
    }

    /**
     * Nested objects and arrays become HashMap and ArrayList, so the result holds no org.json
     * containers. Key order is not kept.
     */
    public static Map json2map(JSONObject jsonObject) throws Exception {
        Map map = new HashMap();
        Iterator iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            // JSON nulls are skipped, so the key is absent rather than mapped to null.
            if(jsonObject.isNull(key)){
                continue;
            }
            Object val = jsonObject.get(key);
            if (val instanceof JSONObject) {
                map.put(key, json2map((JSONObject) val));
            } else if (val instanceof org.json.JSONArray) {
                map.put(key, json2list((org.json.JSONArray) val));
            } else {
                map.put(key, val);
            }
        }
        return map;
    }

    public static List json2list(org.json.JSONArray jsonArray) throws Exception {
        List list = new ArrayList();
        // Null array elements are not skipped and stay as org.json's NULL marker.
        for(int i = 0; i < jsonArray.length(); i++){
            Object val = jsonArray.get(i);
            if (val instanceof JSONObject) {
                list.add(json2map(jsonArray.getJSONObject(i)));
            } else if (val instanceof org.json.JSONArray) {
                list.add(json2list((org.json.JSONArray) val));
            } else {
                list.add(val);
            }
        }
        return list;
    }

    /**
     * Each enabled tab gets a click handler that opens its screen and finishes this activity when
     * isFinish is set. A disabled tab gets no handler and is drawn with its focus icon and
     * highlight text colour.
     */
    public static void initFooter(final Activity activity, boolean homeEnable, boolean dataListEnable, boolean cloudListEnable, boolean otherEnable, final boolean isFinish, final String referrer, final Map<Integer, ActivityResultLauncher<Intent>> activityResultLauncherMap) {
        if(homeEnable){
            activity.findViewById(R.id.MenuFrameLayout).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(activity.getApplicationContext(), HomeActivity.class);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    if(isFinish) activity.finish();
                }
            });
        }else{
            ImageView imageView = activity.findViewById(R.id.MenuHomeImageView);
            imageView.setImageResource(R.drawable.menu_home_focus);

            TextView textView = activity.findViewById(R.id.MenuHomeTextView);
            textView.setTextColor(ContextCompat.getColor(activity, R.color.menu_label_highlight_text_color));
        }
        if(dataListEnable){
            activity.findViewById(R.id.DataListFrameLayout).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(activity.getApplicationContext(), DataListActivity.class);
                    activity.startActivity(intent);
                    // The data list slides in from the right only when coming from "home"; from
                    // anywhere else it slides in from the left.
                    if("home".equals(referrer)){
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }else{
                        activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    }
                    if(isFinish) activity.finish();
                }
            });
        }else{
            ImageView imageView = activity.findViewById(R.id.MenuDataListImageView);
            imageView.setImageResource(R.drawable.menu_data_focus);

            TextView textView = activity.findViewById(R.id.MenuDataListTextView);
            textView.setTextColor(ContextCompat.getColor(activity, R.color.menu_label_highlight_text_color));
        }
        if(cloudListEnable){
            activity.findViewById(R.id.CloudListFrameLayout).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Opens the cloud list only on "OK". The two session error codes offer the
                    // login page, and any other code does nothing.
                    String responseCode = CloudUtil.isSessionAvailable(activity, true, activityResultLauncherMap);
                    if ("OK".equals(responseCode)) {

                        Intent intent = new Intent(activity.getApplicationContext(), CloudDataListActivity.class);
                        activity.startActivity(intent);
                        // The direction is reversed for the "menu" referrer.
                        if("menu".equals(referrer)){
                            activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                        }else{
                            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        }
                        if(isFinish) activity.finish();

                    } else if ("SESSION_STATUS_ERROR_NO_TOKEN".equals(responseCode)
                            || "SESSION_STATUS_ERROR".equals(responseCode)) {
                        CloudUtil.showConfirmLaunchCloudLoginPage(activity, activity.getString(R.string.function_cloudmonitor_confirm_dialog_launch_message), activityResultLauncherMap);
                    }
                }
            });
        }else{
            ImageView imageView = activity.findViewById(R.id.MenuCloudListImageView);
            imageView.setImageResource(R.drawable.menu_cloud_focus);

            TextView textView = activity.findViewById(R.id.MenuCloudListTextView);
            textView.setTextColor(ContextCompat.getColor(activity, R.color.menu_label_highlight_text_color));
        }
        if(otherEnable){
            activity.findViewById(R.id.OtherFrameLayout).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(activity.getApplicationContext(), HomeMenuActivity.class);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    if(isFinish) activity.finish();
                }
            });
        }else{
            ImageView imageView = activity.findViewById(R.id.MenuOtherImageView);
            imageView.setImageResource(R.drawable.menu_other_focus);

            TextView textView = activity.findViewById(R.id.MenuOtherTextView);
            textView.setTextColor(ContextCompat.getColor(activity, R.color.menu_label_highlight_text_color));
        }
    }

    public static void setMenuItemColor(MenuItem item, int color) {
        SpannableString s = new SpannableString(item.getTitle().toString());
        // The colour span covers the whole title.
        s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
        item.setTitle(s);
    }

    public static void setMenuItemIndent(MenuItem item) {
        // Indents with a full-width ideographic space.
        item.setTitle("　" + item.getTitle().toString());
    }

    public static NumberPicker initNumberPicker(NumberPicker picker, int minValue, int maxValue, int value) {
        // Min and max are set before the value because NumberPicker clamps the value to its range.
        picker.setMinValue(minValue);
        picker.setMaxValue(maxValue);
        picker.setValue(value);
        return picker;
    }
    public static NumberPicker initNumberPicker(NumberPicker picker, int minValue, int maxValue, int value_per, int nowValue) {
        picker.setMinValue(minValue);
        picker.setMaxValue(maxValue);
        picker.setValue(nowValue);
        // Only the shown text is scaled. The picker keeps the index, so with value_per 5 the value
        // 3 is shown as "15".
        if (value_per > 1) {
            picker.setFormatter(new NumberPicker.Formatter() {
                public String format(int value) {
                    return String.format("%d", value * value_per);
                }
            });
        }
        return picker;
    }

    public static View initTabView(View view, int label_id, int icon_id) {
        TextView tab_label_view = (TextView) view.findViewById(R.id.TabTextView);
        tab_label_view.setText(label_id);

        ImageView tab_icon_view = (ImageView) view.findViewById(R.id.TabImageView);
        tab_icon_view.setImageResource(icon_id);
        return view;
    }

    public static WebView initWebView(WebView view) {
        WebSettings webSettings = view.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        // Pages loaded from file URLs may read other file URLs but not other origins.
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        view.setWebChromeClient(new WebChromeClient());
        // Both overloads keep navigation in this view. The String form serves platform levels that
        // never call the request form.
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                view.loadUrl(url);
                return false;
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
                view.loadUrl(String.valueOf(request.getUrl()));
                return false;
            }
        });
        // WebView timers are process-wide, so this resumes them for every WebView in the app.
        view.resumeTimers();
        // Passing true also clears the cached files on disk.
        view.clearCache(true);
        return view;
    }

    public static ActionBar initActionBar(AppCompatActivity activity, String homeAsUpIndicatorText) {
        return initActionBar(activity, homeAsUpIndicatorText, null);
    }

}
