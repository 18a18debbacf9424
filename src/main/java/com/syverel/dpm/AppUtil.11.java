package com.syverel.dpm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.cloud.CloudUtil;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.func.battery.BatteryProfileViewerActivity;
import com.syverel.dpm.func.battery.BatterySelectDeviceActivity;
import com.syverel.dpm.func.battery.BatteryThresholdViewerActivity;
import com.syverel.dpm.func.battery.BatteryViewerActivity;
import com.syverel.dpm.func.cloudmonitor.CloudMonitorGroupSelectorActivity;
import com.syverel.dpm.func.comparator.ComparatorSelectChannelActivity;
import com.syverel.dpm.func.comparator.ComparatorViewerActivity;
import com.syverel.dpm.func.drawing.DrawingActivity;
import com.syverel.dpm.func.drawing.DrawingTemplateActivity;
import com.syverel.dpm.func.drawing.DrawingViewerActivity;
import com.syverel.dpm.func.energycheck.EnergyCheckSelectDeviceActivity;
import com.syverel.dpm.func.energycheck.EnergyCheckViewerActivity;
import com.syverel.dpm.func.event.EventSelectDeviceActivity;
import com.syverel.dpm.func.event.EventViewerActivity;
import com.syverel.dpm.func.groundfault.GroundFaultSelectChannelActivity;
import com.syverel.dpm.func.harmonic.HarmonicSelectDeviceActivity;
import com.syverel.dpm.func.harmonic.HarmonicViewerActivity;
import com.syverel.dpm.func.hidset.HidSetSelectDeviceActivity;
import com.syverel.dpm.func.logging.LoggingSelectChannelActivity;
import com.syverel.dpm.func.logging.LoggingViewerActivity;
import com.syverel.dpm.func.lux.LuxViewerActivity;
import com.syverel.dpm.func.measure.MeasureActivity;
import com.syverel.dpm.func.measure.MeasureViewerActivity;
import com.syverel.dpm.func.memorydownload.MemoryDownloadSelectDeviceActivity;
import com.syverel.dpm.func.vector.VectorSelectDeviceActivity;
import com.syverel.dpm.func.vector.VectorViewerActivity;
import com.syverel.dpm.func.wave.WaveSelectDeviceActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for launching function and viewer screens, mapping measurement types to data
 * flags, and building or saving device maps. The debug level gates logging: above 0 logs IDN parse
 * errors, above 2 adds verbose traces.
 */
public class AppUtil {
    private static int debug = 1;

    /**
     * Request code for every viewer launched by startViewerActivity, so a caller's
     * onActivityResult can tell a returning viewer by this one value.
     */
    public static final int REQUEST_DATA_VIEWER;

    /**
     * Opens the first screen for a function key and returns whether the key was recognised. The
     * slide-in transition runs only when the result is true. An unknown or null key shows the
     * developing notice and returns false.
     */
    public static boolean startFunctionActivity(Activity activity, String function, String referrer){
        // The session check runs only when a network is available, and it happens before any
        // screen starts. With no connection the function still opens.
        if(isNetWorkConnected(activity)){
            CloudUtil.checkSessionAvailable(activity,false,true);
        }
        boolean result = true;
        if("function_measure".equals(function)){
            Intent intent = new Intent(activity,MeasureActivity.class);
            // The referrer extra is added only when non-null, so the started screen must treat a
            // missing extra as "no referrer".
            if(referrer!=null)intent.putExtra("EXTRA_REFERRER",referrer);
            activity.startActivity(intent);
        }else if("function_logging".equals(function)){
            Intent intent = new Intent(activity,LoggingSelectChannelActivity.class);
            if(referrer!=null)intent.putExtra("EXTRA_REFERRER",referrer);
            activity.startActivity(intent);
        }else if("function_wave".equals(function)){
            Intent intent = new Intent(activity,WaveSelectDeviceActivity.class);
            if(referrer!=null)intent.putExtra("EXTRA_REFERRER",referrer);
            activity.startActivity(intent);
        }else if("function_battery".equals(function)){
            Intent intent = new Intent(activity,BatterySelectDeviceActivity.class);
            if(referrer!=null)intent.putExtra("EXTRA_REFERRER",referrer);
            activity.startActivity(intent);
        }else if("function_comparator".equals(function)){
            Intent intent = new Intent(activity,ComparatorSelectChannelActivity.class);
            if(referrer!=null)intent.putExtra("EXTRA_REFERRER",referrer);
            activity.startActivity(intent);
        }else if("function_energycheck".equals(function)){
            Intent intent = new Intent(activity,EnergyCheckSelectDeviceActivity.class);
            if(referrer!=null)intent.putExtra("EXTRA_REFERRER",referrer);
            activity.startActivity(intent);
        }else if("function_lux".equals(function)){
            // no activity is started for lux, but the call still counts as handled
        }else if("function_harmonic".equals(function)){
            Intent intent = new Intent(activity,HarmonicSelectDeviceActivity.class);
            if(referrer!=null)intent.putExtra("EXTRA_REFERRER",referrer);
            activity.startActivity(intent);
        }else if("function_drawing".equals(function)){
            Intent intent = new Intent(activity,DrawingActivity.class);
            if(referrer!=null)intent.putExtra("EXTRA_REFERRER",referrer);
            activity.startActivity(intent);
        }else if("function_event".equals(function)){
            Intent intent = new Intent(activity, EventSelectDeviceActivity.class);
            if(referrer!=null)intent.putExtra("EXTRA_REFERRER",referrer);
            activity.startActivity(intent);
        }else if("function_memorydownload".equals(function)){
            Intent intent = new Intent(activity, MemoryDownloadSelectDeviceActivity.class);
            if(referrer!=null)intent.putExtra("EXTRA_REFERRER",referrer);
            activity.startActivity(intent);
        }else if("function_vector".equals(function)){
            Intent intent = new Intent(activity,VectorSelectDeviceActivity.class);
            if(referrer!=null)intent.putExtra("EXTRA_REFERRER",referrer);
            activity.startActivity(intent);
        }else if("function_cloudmonitor".equals(function)){
            Intent intent = new Intent(activity,CloudMonitorGroupSelectorActivity.class);
            if(referrer!=null)intent.putExtra("EXTRA_REFERRER",referrer);
            activity.startActivity(intent);
        }else if("function_groundfault".equals(function)){
            Intent intent = new Intent(activity,GroundFaultSelectChannelActivity.class);
            if(referrer!=null)intent.putExtra("EXTRA_REFERRER",referrer);
            activity.startActivity(intent);
        }else if("function_hidset".equals(function)){
            Intent intent = new Intent(activity,HidSetSelectDeviceActivity.class);
            if(referrer!=null)intent.putExtra("EXTRA_REFERRER",referrer);
            activity.startActivity(intent);
        }else{
            // Unknown keys clear the result, which also skips the transition below.
            showDeveloping(activity);
            result = false;
        }
        if(result){
            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
        return result;
    }

    /**
     * Opens the viewer that matches a measurement's type and returns false for types it has no
     * viewer for. If measurementData is given, its own "type" always overrides the type argument.
     * If both are null, the record is loaded by md_id. If only the data is null, a null
     * measurement extra is passed on. items must not be null, because it is copied into a new list
     * for every viewer.
     */
    public static boolean startViewerActivity(Activity activity, MeasurementData measurementData, String MeasurementDataType, String md_id,List<String> items, String transition, String measurement_group_id){
        if(measurementData==null){
            if(MeasurementDataType==null){
                measurementData = getMeasurementData(activity,md_id);
                MeasurementDataType = (String)measurementData.get("type");
            }
        }else{
            MeasurementDataType = (String)measurementData.get("type");
        }
        // A null type becomes "" so the equals and endsWith checks below cannot throw; "" then
        // falls through to the developing notice.
        if(MeasurementDataType==null)MeasurementDataType="";
        if("general".equals(MeasurementDataType)){
            Intent i = new Intent(activity,MeasureViewerActivity.class);
            i.putExtra("EXTRA_MEASUREMENT",measurementData);
            i.putExtra("EXTRA_MEASUREMENT_ID",md_id);
            i.putExtra("EXTRA_TEXT",measurement_group_id);
            i.putStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST",new ArrayList<>(items));
            activity.startActivityForResult(i,AppUtil.REQUEST_DATA_VIEWER);
        }else if(MeasurementDataType.endsWith("_img")){
            if(debug>2)Log.v("HOGE","data="+measurementData+" : "+MeasurementDataType);
            Intent i = new Intent(activity,ImageViewerActivity.class);
            i.putExtra("EXTRA_MEASUREMENT",measurementData);
            i.putExtra("EXTRA_MEASUREMENT_ID",md_id);
            i.putExtra("EXTRA_TEXT",measurement_group_id);
            i.putStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST",new ArrayList<>(items));
            activity.startActivityForResult(i,AppUtil.REQUEST_DATA_VIEWER);
        }else if("logging".equals(MeasurementDataType)){
            Intent i = new Intent(activity,LoggingViewerActivity.class);
            i.putExtra("EXTRA_MEASUREMENT",measurementData);
            i.putExtra("EXTRA_MEASUREMENT_ID",md_id);
            i.putExtra("EXTRA_TEXT",measurement_group_id);
            i.putStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST",new ArrayList<>(items));
            activity.startActivityForResult(i,AppUtil.REQUEST_DATA_VIEWER);
        }else if("pdf".equals(MeasurementDataType)){
            Intent i = new Intent(activity,ReportViewerActivity.class);
            i.putExtra("EXTRA_MEASUREMENT",measurementData);
            i.putExtra("EXTRA_MEASUREMENT_ID",md_id);
            i.putExtra("EXTRA_TEXT",measurement_group_id);
            i.putStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST",new ArrayList<>(items));
            activity.startActivityForResult(i,AppUtil.REQUEST_DATA_VIEWER);
        }else if("battery".equals(MeasurementDataType)){
            Intent i = new Intent(activity,BatteryViewerActivity.class);
            i.putExtra("EXTRA_MEASUREMENT",measurementData);
            i.putExtra("EXTRA_MEASUREMENT_ID",md_id);
            i.putExtra("EXTRA_TEXT",measurement_group_id);
            i.putStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST",new ArrayList<>(items));
            activity.startActivityForResult(i,AppUtil.REQUEST_DATA_VIEWER);
        }else if("battery_thresh".equals(MeasurementDataType)){
            Intent i = new Intent(activity,BatteryThresholdViewerActivity.class);
            i.putExtra("EXTRA_MEASUREMENT",measurementData);
            i.putExtra("EXTRA_MEASUREMENT_ID",md_id);
            i.putExtra("EXTRA_TEXT",measurement_group_id);
            i.putStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST",new ArrayList<>(items));
            activity.startActivityForResult(i,AppUtil.REQUEST_DATA_VIEWER);
        }else if("battery_profile".equals(MeasurementDataType)){
            Intent i = new Intent(activity,BatteryProfileViewerActivity.class);
            i.putExtra("EXTRA_MEASUREMENT",measurementData);
            i.putExtra("EXTRA_MEASUREMENT_ID",md_id);
            i.putExtra("EXTRA_TEXT",measurement_group_id);
            i.putStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST",new ArrayList<>(items));
            activity.startActivityForResult(i,AppUtil.REQUEST_DATA_VIEWER);
        }else if("comparator".equals(MeasurementDataType)){
            Intent i = new Intent(activity,ComparatorViewerActivity.class);
            i.putExtra("EXTRA_MEASUREMENT",measurementData);
            i.putExtra("EXTRA_MEASUREMENT_ID",md_id);
            i.putExtra("EXTRA_TEXT",measurement_group_id);
            i.putStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST",new ArrayList<>(items));
            activity.startActivityForResult(i,AppUtil.REQUEST_DATA_VIEWER);
        }else if("energycheck".equals(MeasurementDataType)){
            Intent i = new Intent(activity,EnergyCheckViewerActivity.class);
            i.putExtra("EXTRA_MEASUREMENT",measurementData);
            i.putExtra("EXTRA_MEASUREMENT_ID",md_id);
            i.putExtra("EXTRA_TEXT",measurement_group_id);
            i.putStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST",new ArrayList<>(items));
            activity.startActivityForResult(i,AppUtil.REQUEST_DATA_VIEWER);
        }else if("lux".equals(MeasurementDataType)){
            Intent i = new Intent(activity,LuxViewerActivity.class);
            i.putExtra("EXTRA_MEASUREMENT",measurementData);
            i.putExtra("EXTRA_MEASUREMENT_ID",md_id);
            i.putExtra("EXTRA_TEXT",measurement_group_id);
            i.putStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST",new ArrayList<>(items));
            activity.startActivityForResult(i,AppUtil.REQUEST_DATA_VIEWER);
        }else if("harmonic".equals(MeasurementDataType) || "harmonic_logging".equals(MeasurementDataType)){
            Intent i = new Intent(activity,HarmonicViewerActivity.class);
            i.putExtra("EXTRA_MEASUREMENT",measurementData);
            i.putExtra("EXTRA_MEASUREMENT_ID",md_id);
            i.putExtra("EXTRA_TEXT",measurement_group_id);
            i.putStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST",new ArrayList<>(items));
            activity.startActivityForResult(i,AppUtil.REQUEST_DATA_VIEWER);
        }else if("drawing".equals(MeasurementDataType)){
            Intent i = new Intent(activity,DrawingViewerActivity.class);
            i.putExtra("EXTRA_MEASUREMENT",measurementData);
            i.putExtra("EXTRA_MEASUREMENT_ID",md_id);
            i.putExtra("EXTRA_TEXT",measurement_group_id);
            i.putStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST",new ArrayList<>(items));
            activity.startActivityForResult(i,AppUtil.REQUEST_DATA_VIEWER);
        }else if("drawing_temp".equals(MeasurementDataType)){
            Intent i = new Intent(activity,DrawingTemplateActivity.class);
            i.putExtra("EXTRA_MEASUREMENT",measurementData);
            i.putExtra("EXTRA_MEASUREMENT_ID",md_id);
            i.putExtra("EXTRA_TEXT",measurement_group_id);
            i.putStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST",new ArrayList<>(items));
            activity.startActivityForResult(i,AppUtil.REQUEST_DATA_VIEWER);
        }else if("event".equals(MeasurementDataType)){
            Intent i = new Intent(activity,EventViewerActivity.class);
            i.putExtra("EXTRA_MEASUREMENT",measurementData);
            i.putExtra("EXTRA_MEASUREMENT_ID",md_id);
            i.putExtra("EXTRA_TEXT",measurement_group_id);
            i.putStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST",new ArrayList<>(items));
            activity.startActivityForResult(i,AppUtil.REQUEST_DATA_VIEWER);
        }else if("vector".equals(MeasurementDataType)){
            Intent i = new Intent(activity,VectorViewerActivity.class);
            i.putExtra("EXTRA_MEASUREMENT",measurementData);
            i.putExtra("EXTRA_MEASUREMENT_ID",md_id);
            i.putExtra("EXTRA_TEXT",measurement_group_id);
            i.putStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST",new ArrayList<>(items));
            activity.startActivityForResult(i,AppUtil.REQUEST_DATA_VIEWER);
        }else{
            // Returns before the transition, so an unsupported type leaves the current screen's
            // animation untouched.
            showDeveloping(activity);
            return false;
        }
        // Only "next" and "prev" change the animation. Any other value, null included, keeps the
        // default transition.
        if("next".equals(transition)){
            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }else if("prev".equals(transition)){
            activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
        return true;
    }

    /**
     * Maps a measurement type to its data flag. Most types give "data". "pdf" gives "pdf", the two
     * battery sub-types give "battery", and "drawing_temp" gives "drawing". Null or unlisted types
     * give "". Image types are listed one by one here rather than matched by suffix as in
     * startViewerActivity, so a new "*_img" type gets "" until it is added to this list.
     */
    public static String getDataFlag(String type) {

        if("general".equals(type)){
            return "data";
        }else if("general_img".equals(type) || "logging_img".equals(type) || "memo_img".equals(type) || "picture_img".equals(type)
                || "battery_img".equals(type) || "waveform_img".equals(type) || "comparator_img".equals(type)
                || "lux_img".equals(type) || "harmonic_img".equals(type) || "harmonic_logging_img".equals(type)
                || "drawing_img".equals(type) || "vector_img".equals(type) || "groundfault_img".equals(type)){
            return "data";
        }else if("logging".equals(type)){
            return "data";
        }else if("pdf".equals(type)){
            return "pdf";
        }else if("battery".equals(type)){
            return "data";
        }else if("battery_thresh".equals(type)){
            return "battery";
        }else if("battery_profile".equals(type)){
            return "battery";
        }else if("comparator".equals(type)){
            return "data";
        }else if("energycheck".equals(type)){
            return "data";
        }else if("lux".equals(type)){
            return "data";
        }else if("harmonic".equals(type)){
            return "data";
        }else if("harmonic_logging".equals(type)){
            return "data";
        }else if("drawing".equals(type)){
            return "data";
        }else if("drawing_temp".equals(type)){
            return "drawing";
        }else if("event".equals(type)){
            return "data";
        }else if("vector".equals(type)){
            return "data";
        }
        return "";
    }

    public static void startAppSettingsConfigActivity(Activity activity)
    {
        Intent intent = new Intent();
        // This settings action needs a "package:" URI naming the app whose details page should
        // open.
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    /**
     * An IDN reply is valid only when, after trimming, it splits on commas into exactly four
     * fields and fields 1 and 2 are non-empty. Example: "A,B,C,D" is valid, "A,,C,D" is not, and
     * "A,B,C,D,E" fails on its five fields.
     */
    public static boolean isValidIdnResult(String idn){
        boolean isAvailable = false;
        if(FenvaDorUtil.isNullOrNone(idn)){
        }else{
            String[] elements = FenvaDorUtil.getStrings(idn.trim(),",");
            if(elements.length==4){
                if(FenvaDorUtil.isNullOrNone(elements[1])){
                }else if(FenvaDorUtil.isNullOrNone(elements[2])){
                }else{
                    isAvailable = true;
                }
            }
        }
        return isAvailable;
    }

    /**
     * Builds a device map from an address and an IDN reply. "type" is always set. "address" is set
     * only when non-null.
     */
    public static Map getDevice(String address, String idn){
        Map device = new HashMap();
        if(address!=null)device.put("address",address);
        // The dummy check is made even for a null address, so whatever isDummyAddress returns for
        // null decides the type.
        if(isDummyAddress(address)){
            device.put("type","dummy");
        }else{
            device.put("type","ble");
        }
        // With an empty IDN the map gets a fixed maker, a test model and a random serial, and no
        // "version" key.
        if(FenvaDorUtil.isNullOrNone(idn)){
            String model = testGetModel();
            String serial = testGetRandomText();
            device.put("maker","SYVEREL");
            device.put("model",model);
            device.put("serial",serial);
        }else {
            idn = idn.trim();
            String[] recordsIDN = FenvaDorUtil.getStrings(idn, ",");
            // Unlike isValidIdnResult, more than four fields are accepted here and the extras are
            // ignored. Because the string is trimmed first, a trailing line break is allowed but
            // an embedded one rejects the reply, leaving only "type" and "address" in the map.
            if(recordsIDN.length<4 || idn.contains("\n")){
                // invalid
            }else{
                try {
                    device.put("maker", recordsIDN[0]);
                    device.put("model", recordsIDN[1]);
                    device.put("serial", recordsIDN[2]);
                    device.put("version",recordsIDN[3]);
                }catch (Exception e){
                    if(debug>0)Log.v("HOGE", "error idn=" + idn);
                    e.printStackTrace();
                }
            }
        }
        return device;
    }

    /**
     * Returns the option map of the dummy "*IDN?" result entry itself, not a copy, so changes to
     * it show up in that entry.
     */
    public static Map getDummyDevice(String name){
        Map m = new HashMap();
        KeyValueEntry cr = getDummyCommandResultEntry(name,"*IDN?\r\n");
        m = cr.optionMap;
        return m;
    }

    /**
     * Copies a fixed set of eight keys from each entry's option map, keeping list order. A key an
     * entry lacks is still stored with a null value, so every resulting map holds all eight keys.
     * Each map is new, but the values are shared with the entries.
     */
    public static List<Map> getDeviceMapList(List<KeyValueEntry>entries){
        List<Map> devices = new ArrayList<>();
        int size = entries.size();
        String[] names = new String[]{"type", "address", "model", "serial", "instrument", "version", "maker","hidset"};
        for (int i = 0; i < size; i++) {
            KeyValueEntry e = entries.get(i);
            Map d = new HashMap();
            for(int j=0;j<names.length;j++){
                d.put(names[j],e.optionMap.get(names[j]));
            }
            devices.add(d);
        }
        return devices;
    }

    /**
     * Wraps the list under the "devices" key, the shape setDevices writes.
     */
    public static boolean setDeviceList(Context context, List<Map> list){
        Map<String,List<Map>> m = new HashMap();
        m.put("devices",list);
        return setDevices(context,m);
    }

    /**
     * Saves the map as UTF-8 JSON to the devices file and returns the write result. Any exception,
     * whether in conversion, encoding or writing, is swallowed and gives false.
     */
    public static boolean setDevices(Context context, Map<String,List<Map>>m){
        try{
            String json = map2json2text(m);
            if(debug>2)Log.v("HOGE","json="+json);
            boolean result = FenvaDorUtil.writeFile(getDevicesFilePath(context),json.getBytes("UTF-8"));
            if(debug>2)Log.v("HOGE","write devices json : "+result);
            return result;
        }catch (Exception e){
        }
        return false;
    }

}
