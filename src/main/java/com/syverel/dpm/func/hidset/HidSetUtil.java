/*
 * Static helpers for HID output settings. They turn a setting map into the #HIDSET command, and
 * turn the device's reply back into the same five keys. They keep a list of named settings in
 * hidset.json with add, update and delete by position, and store one device's setting in its
 * device map. They also mark the selected entry in KeyValueEntry lists. Each write first reads the
 * whole list from the file, changes it in memory and then rewrites the whole file, so list
 * positions are the only identity a saved setting has.
 */
package com.syverel.dpm.func.hidset;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.TextView;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HidSetUtil {
    /**
     * Log level gate: values above 2 turn on the verbose logs in this class, and test() logs only
     * above 3.
     */
    private static int debug = 3;

    /** Edit Mode **/
    public static String EDIT_MODE_HIDSET_NEW = "EDIT_MODE_HIDSET_NEW";
    public static String EDIT_MODE_HIDSET_UPDATE = "EDIT_MODE_HIDSET_UPDATE";
    public static String EDIT_MODE_HIDSET_PRESET = "EDIT_MODE_HIDSET_PRESET";

    /** HID Set Mode **/
    public static String MODE_HIDSET = "MODE_HIDSET";
    public static String MODE_HIDSET_READONLY = "MODE_HIDSET_READONLY";
    public static String MODE_HIDSET_NOT_AVAILABLE = "MODE_HIDSET_NOT_AVAILABLE";

    /**
     * The five fields that make up one setting, the same names getHidSetCommand reads and
     * parseHidSetResult writes; isValidHidSet requires all of them, and isSameHidSet compares only
     * these, so other keys such as name or last_sync_time are ignored.
     */
    public static final String[] HIDSET_KEYS = { "value_unit", "value_format", "value_index",
        "value_separator", "value_termination" };

    public static final String TASK_COMPLETED = "TASK_COMPLETED";
    public static final String TASK_ERROR = "TASK_ERROR";

    public static final String COMMAND_3PLUS = "+++";
    /**
     * Device commands end in CRLF; the query form carries a question mark, while getHidSetCommand
     * builds the set form with its arguments.
     */
    public static final String COMMAND_HIDSET = "#HIDSET?\r\n";
    public static final String COMMAND_HIDEND = "#HIDEND\r\n";
    public static final String COMMAND_SPPTOHID = "#SPPTOHID\r\n";

    /**
     * Builds "#HIDSET option,separator,termination\r\n", where option is a bit mask and is the
     * exact inverse of the code table in parseHidSetResult. For example, unit "no", format
     * "exponent" and index "all" give 1 + 2 = 3, so a map holding separator 2B and termination 28
     * yields "#HIDSET 3,2B,28\r\n".
     */
    public static String getHidSetCommand(Map<String, String> hidSetMap) {
        StringBuilder sb = new StringBuilder();
        sb.append("#HIDSET ");
        int option = 0;
        // A missing key counts as a non-default value, so a null value_unit still sets bit 0x01;
        // the same holds for the other two bits.
        option += !"yes".equals(hidSetMap.get("value_unit"))
            ? 0x01
            : 0x00; // 単位なし
        option += !"default".equals(hidSetMap.get("value_format"))
            ? 0x02
            : 0x00; // 指数表示
        option += !"all".equals(hidSetMap.get("value_index"))
            ? 0x04
            : 0x00; // 先頭のみ
        sb.append(option).append(",");
        // Separator and termination are copied as the stored strings, not as numbers.
        sb.append(hidSetMap.get("value_separator")).append(","); // MODE, Separator
        sb.append(hidSetMap.get("value_termination")).append( "\r\n"); // MODE, Termination
        return sb.toString();
    }

    /**
     * Logs each entry's key, value and the "address" entry of its option map, for debugging only.
     */
    public static void debugDeviceList(List<KeyValueEntry> deviceList) {
        if(deviceList == null) {
            Log.v("HOGE", "***** device list is null");
            return;
        }

        Log.v("HOGE", "***** device list is " + deviceList.size());
        for(int i=0; i<deviceList.size(); i++) {
            KeyValueEntry device = deviceList.get(i);
            Log.v("HOGE", "***** device(" + i + ") = " + device.key + " : " + device.value + " : " + device.optionMap.get("address"));
        }
    }

    /**
     * Compares the firmware version as a decimal number rather than as text, with BigDecimal.ZERO
     * passed as the fallback: "2.3" gives 2.30 >= 2.20, so it is supported, while "2.10" is not.
     */
    public static boolean isHidSetSupported(String firmwareVersion) {
        if (debug > 2) Log.v("HOGE", "********** " + firmwareVersion + " **********");
        return (AppUtil.getBigDecimal(firmwareVersion, BigDecimal.ZERO).compareTo(new BigDecimal("2.20")) >= 0);
    }

    /**
     * Paints the first string black and the appended second string light gray in one TextView; an
     * empty first string makes the black span empty.
     */
    public static void setPreviewText(TextView textView, String firstLayerValue, String secondLayerValue, int gravity) {
        String value = firstLayerValue + secondLayerValue;
        SpannableString spannableString = new SpannableString(value);
        int index = firstLayerValue.length();
        spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.LTGRAY), index, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
        textView.setGravity(gravity);
    }

    /**
     * Marks every entry whose key equals key and clears all the others; if several entries match,
     * all of them stay marked and the last one is returned. With no match, it marks and returns
     * the entry for defaultKey, or else the first entry, so an empty list throws on get(0).
     */
    public static KeyValueEntry setKeyValueEntry(List<KeyValueEntry> list, String key, String defaultKey) {
        KeyValueEntry result = null;
        KeyValueEntry defaultItem = null;
        for(int i=0; i<list.size(); i++) {
            KeyValueEntry item = list.get(i);
            item.isSelected = item.key.equals(key);
            if(item.isSelected) result = item;
            if(item.key.equals(defaultKey)) defaultItem = item;
        }
        if(result == null) {
            result = (defaultItem == null) ? list.get(0) : defaultItem;
            result.isSelected = true;
        }
        return result;
    }

    public static KeyValueEntry setHidSetSetting(List<KeyValueEntry> list, KeyValueEntry selectedItem) {
        KeyValueEntry result = null;
        // indexOf uses equals and takes the first match; if nothing matches, the index is -1,
        // every entry is cleared and null is returned.
        int selectedIndex = list.indexOf(selectedItem);
        for(int i=0; i<list.size(); i++) {
            KeyValueEntry item = list.get(i);
            item.isSelected = (i == selectedIndex);
            if(item.isSelected) result = item;
        }
        return result;
    }

    /**
     * Returns the first marked entry, falling back to the first entry; an empty list throws.
     */
    public static KeyValueEntry getHidSetSetting(List<KeyValueEntry> list) {
        for(int i=0; i<list.size(); i++) {
            KeyValueEntry item = list.get(i);
            if(item.isSelected) return item;
        }
        return list.get(0);
    }

    private static String getHidSetFilePath(Context context) {
        return AppUtil.getAppFilePath(context, "hidset.json");
    }

    /**
     * ファイルのJSONデータを元に「設定一覧」を取得する
     *
     * @param context
     * @return
     */
    public static List<Map> getHidSetMapList(Context context) {
        // Reads the list stored under the "hidset" key, the same root key that setHidSetMapList
        // writes.
        return AppUtil.getListMap(getHidSetFilePath(context), "hidset");
    }

    /**
     * 「設定一覧」を「Adapter用の配列」にして返す
     *
     * @param context
     * @return
     */
    public static List<KeyValueEntry> getHidSetList(Context context) {
        // 設定一覧を取得する
        List<Map> hidSetMapList = getHidSetMapList(context);
        if(hidSetMapList == null) hidSetMapList = new ArrayList<Map>();

        // Adapter用の配列にする
        List<KeyValueEntry> list = new ArrayList<KeyValueEntry>();
        for(int i=0; i<hidSetMapList.size(); i++) {
            Map hidSetMap = hidSetMapList.get(i);
            // The entry key is the list position as text, which is the position that setHidSetMap
            // and deleteHidSetMap later expect; the display value is the setting's "name".
            KeyValueEntry entry = new KeyValueEntry(String.valueOf(i), (String) hidSetMap.get("name"));
            entry.optionMap.putAll(hidSetMap);
            list.add(entry);
        }
        return list;
    }

    /**
     * Only "default" and "nounit" are presets, and they differ only in value_unit; any other key
     * returns null, so callers must check for it.
     */
    public static KeyValueEntry getPresetEntry(Context context, String key) {
        KeyValueEntry entry = new KeyValueEntry(key, key);
        if("default".equals(key)) {
            entry.value = context.getString(R.string.function_hidset_preset_default_label);
            entry.optionMap.put("value_unit", "yes");
            entry.optionMap.put("value_format", "default");
            entry.optionMap.put("value_index", "all");
            entry.optionMap.put("value_separator", "2B");
            entry.optionMap.put("value_termination", "28");
        }
        else if("nounit".equals(key)) {
            entry.value = context.getString(R.string.function_hidset_preset_nounit_label);
            entry.optionMap.put("value_unit", "no");
            entry.optionMap.put("value_format", "default");
            entry.optionMap.put("value_index", "all");
            entry.optionMap.put("value_separator", "2B");
            entry.optionMap.put("value_termination", "28");
        }
        else {
            entry = null;
        }
        return entry;
    }

    /**
     * Valid only when none of the five keys is rejected by FenvaDorUtil.isNullOrNone.
     */
    public static boolean isValidHidSet(Map<String, String> hidSetMap) {
        for(int i=0; i<HIDSET_KEYS.length; i++) {
            if(FenvaDorUtil.isNullOrNone(hidSetMap.get(HIDSET_KEYS[i]))) return false;
        }
        return true;
    }

    /**
     * Both maps must contain every key in HIDSET_KEYS with equal values; one missing key in either
     * map is enough to return false.
     */
    public static boolean isSameHidSet(Map hidSetMap1, Map hidSetMap2) {
        for(int i=0; i<HIDSET_KEYS.length; i++) {
            if(!hidSetMap1.containsKey(HIDSET_KEYS[i])) return false;
            if(!hidSetMap2.containsKey(HIDSET_KEYS[i])) return false;
            if(!hidSetMap1.get(HIDSET_KEYS[i]).equals(hidSetMap2.get(HIDSET_KEYS[i]))) return false;
        }
        return true;
    }

    /**
     * ファイルに「設定一覧」を保存する
     *
     * @param context
     * @param hidSetMapList
     * @return
     */
    public static boolean setHidSetMapList(Context context, List<Map> hidSetMapList) {
        // Wraps the list under "hidset" so the file has the same shape that getHidSetMapList
        // reads.
        Map<String, List<Map>> root = new HashMap<String, List<Map>>();
        root.put("hidset", hidSetMapList);
        return setHidSetMapList(context, root);
    }

    /**
     * Serialises the whole map to JSON and writes it as UTF-8, replacing the file; any exception
     * during conversion or writing is reported as false.
     */
    public static boolean setHidSetMapList(Context context, Map<String, List<Map>> hidSetMapListMap) {
        boolean result = false;
        try {
            String value = AppUtil.map2json2text(hidSetMapListMap);
            result = FenvaDorUtil.writeFile(getHidSetFilePath(context), value.getBytes("UTF-8"));
            if (debug > 2) Log.v("HOGE", "write devices json : " + result);
        }
        catch (Exception e) {
            result = false;
        }
        return result;
    }

    public static boolean addHidSetMap(Context context, Map hidSetMap) {
        // Invalid settings are rejected before the file is read, so nothing is written for them.
        if(!isValidHidSet(hidSetMap)) return false;

        // 設定一覧を取得する
        List<Map> hidSetMapList = getHidSetMapList(context);
        if(hidSetMapList == null) hidSetMapList = new ArrayList<Map>();
        // ADDする
        hidSetMapList.add(hidSetMap);

        // ファイルに保存する
        return setHidSetMapList(context, hidSetMapList);
    }

    /**
     * Position -1 means add, other positions outside the list return false, and a valid position
     * is updated in place. Unlike the add path, the update is not checked with isValidHidSet.
     */
    public static boolean setHidSetMap(Context context, int position, Map hidSetMap) {
        // -1 は新規追加
        if(position == -1) return addHidSetMap(context, hidSetMap);

        // 設定一覧を取得する
        List<Map> hidSetMapList = getHidSetMapList(context);
        if(hidSetMapList == null) hidSetMapList = new ArrayList<Map>();
        // UPDATEする
        if(position < 0 || position >= hidSetMapList.size()) {
            return false;
        } else {
            // putAll merges into the stored map, so keys absent from hidSetMap, such as name, keep
            // their old values.
            hidSetMapList.get(position).putAll(hidSetMap);
        }

        // ファイルに保存する
        return setHidSetMapList(context, hidSetMapList);
    }

    /**
     * Removes the setting at this position, the key of its getHidSetList entry. Any other
     * position returns false without writing.
     */
    public static boolean deleteHidSetMap(Context context, int position) {
        List<Map> hidSetMapList = getHidSetMapList(context);
        if(hidSetMapList == null || position < 0 || position >= hidSetMapList.size()) return false;
        // Every later setting moves down one place, so keys taken earlier from getHidSetList no
        // longer line up with the stored positions and the list must be reloaded.
        hidSetMapList.remove(position);
        return setHidSetMapList(context, hidSetMapList);
    }

    /**
     * デバイスの接続管理用KEYを使って「設定」を保存する
     *
     * @param context
     * @param deviceKey デバイス管理用のKEY
     * @param hidSetMap 設定
     */
    public static boolean setHidSetMap(Context context, KeyValueEntry deviceKey, Map<String, String> hidSetMap) {
        // The device is addressed by the management key that BluetoothLeManager derives from the
        // entry's option map.
        return setHidSetMap(context, BluetoothLeManager.createManagementKey(deviceKey.optionMap), hidSetMap);
    }

    public static boolean setHidSetMap(Context context, String deviceKey, Map<String, String> hidSetMap) {
        // A key rejected by FenvaDorUtil.isNullOrNone returns false without writing.
        if(FenvaDorUtil.isNullOrNone(deviceKey)) return false;
        Map deviceMap = new HashMap<>();
        // The setting is nested under "hidset" in the map passed to AppUtil.putDeviceMap for this
        // device key.
        deviceMap.put("hidset", hidSetMap);
        return AppUtil.putDeviceMap(context, deviceKey, deviceMap);
    }

    /**
     * When the completion preference is set, the activity finishes and true is returned. The flag
     * is cleared only when newTask is true, so calls with false leave it set and later calls also
     * finish.
     */
    public static boolean shouldFinish(Activity activity, boolean newTask) {
        boolean result = FenvaDorAndroidUtil.getPreferenceValue(activity,
            "PREF_FUNCTION_HIDSET_SET_COMPLETED", false);
        if(result) {
            if(newTask) FenvaDorAndroidUtil.setPreferenceValue(activity, "PREF_FUNCTION_HIDSET_SET_COMPLETED", false);
            activity.finish();
        }
        return result;
    }

    public static Map<String, String> parseHidSetResult(String data) {
        Map<String, String> result = new HashMap<String, String>();
        try {
            // The time stamp is added first, but the catch clears it too, so a failed parse always
            // returns an empty map.
            result.put("last_sync_time", AppUtil.getDateTime().substring(0, 16));
            // The reply is expected as "code,separator,termination"; a reply with fewer than three
            // fields fails at the array index and ends in the catch. For example, "5,2B,28" gives
            // unit "no", format "default", index "first", separator 2B and termination 28.
            String[] hidSetValues = FenvaDorUtil.getStrings(data.trim(), ",");
            // Codes 0 to 7 are the bit mask from getHidSetCommand: 1 means no unit, 2 means
            // exponent and 4 means first value only.
            switch(hidSetValues[0]) {
                case "0":
                    result.put("value_unit", "yes"); // 単位あり
                    result.put("value_format", "default"); // 固定小数点表示
                    result.put("value_index", "all"); // 全データ
                    break;
                case "1":
                    result.put("value_unit", "no"); // 単位なし
                    result.put("value_format", "default"); // 固定小数点表示
                    result.put("value_index", "all"); // 全データ
                    break;
                case "2":
                    result.put("value_unit", "yes"); // 単位あり
                    result.put("value_format", "exponent"); // 指数表示
                    result.put("value_index", "all"); // 全データ
                    break;
                case "3":
                    result.put("value_unit", "no"); // 単位なし
                    result.put("value_format", "exponent"); // 指数表示
                    result.put("value_index", "all"); // 全データ
                    break;
                case "4":
                    result.put("value_unit", "yes"); // 単位あり
                    result.put("value_format", "default"); // 固定小数点表示
                    result.put("value_index", "first"); // 先頭のみ
                    break;
                case "5":
                    result.put("value_unit", "no"); // 単位なし
                    result.put("value_format", "default"); // 固定小数点表示
                    result.put("value_index", "first"); // 先頭のみ
                    break;
                case "6":
                    result.put("value_unit", "yes"); // 単位あり
                    result.put("value_format", "exponent"); // 指数表示
                    result.put("value_index", "first"); // 先頭のみ
                    break;
                case "7":
                    result.put("value_unit", "no"); // 単位なし
                    result.put("value_format", "exponent"); // 指数表示
                    result.put("value_index", "first"); // 先頭のみ
                    break;
                default:
                    // 値が不正の場合は、ひとまず初期値にしておく
                    result.put("value_unit", "yes");
                    result.put("value_format", "default");
                    result.put("value_index", "all");
                    break;
            }
            // The separator and termination fields are taken as they appear in the reply, even
            // when the code fell to the default case.
            result.put("value_separator", hidSetValues[1]);
            result.put("value_termination", hidSetValues[2]);
        } catch(Exception e) {
            result.clear();
        }
        return result;
    }

    /**
     * Matches case-insensitively against on/yes/true/ok and off/no/false/ng; null or any other
     * text returns defaultValue.
     */
    public static boolean getBoolean(String s, boolean defaultValue) {
        if(s == null) return defaultValue;
        String s2 = s.toLowerCase();
        if ("on".equals(s2) || "yes".equals(s2) || "true".equals(s2) || "ok".equals(s2)) return true;
        if ("off".equals(s2) || "no".equals(s2) || "false".equals(s2) || "ng".equals(s2)) return false;
        return defaultValue;
    }

    public static void test () {
        if (debug > 3) Log.v("HOGE", "test");
    }
}
