/*
 * Loads the device definitions and segment icons once in the constructor. It then answers queries
 * about a device's supported functions, its config values and the status segments packed into a
 * hex bit string. deviceMap, functionMap and configMap are keyed by upper-cased device code, and
 * segmentMap by the segment's "value". Every segment method decodes the same way: parse the hex,
 * convert it to binary, and map bit i (counted from the least significant) to the name "segment"+i
 * from the device's map. For a device not found, bits 0 to 2 are named HOLD, A.HOLD and FILTER.
 */
package com.syverel.dpm.dao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.fenvador.android.util.FenvaDorUtil;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.wefika.flowlayout.FlowLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class DeviceManager {

    private int debug = 3;

    public int bg_color_1 = Color.RED;
    public int bg_color_2 = Color.BLUE;
    public int bg_color_3 = Color.LTGRAY;

    /**
     * Device code to the device's own map, which also holds its parsed segment names.
     */
    Map deviceMap = new HashMap();
    Map segmentMap = new HashMap();
    /**
     * Device code to its comma-terminated function list, for example "DCV,ACV,".
     */
    Map<String, String> functionMap = new HashMap<String, String>();
    Map<String, Map<String, String>> configMap = new HashMap<String, Map<String, String>>();

    public DeviceManager(Context c) throws Exception {
        List<Map> dList = AppUtil.getDeviceListMap(c);
        if (dList == null) {
            dList = new ArrayList<Map>();
        }

        for (int i1 = 0, n1 = dList.size(); i1 < n1; i1++) {
            Map m1 = dList.get(i1);

            String code = (String) m1.get("DeviceCode");
            String segment = (String) m1.get("DeviceSegmentTypeCodes");
            String function = (String) m1.get("DeviceFunctionTypeCode");
            String config = (String) m1.get("ApplicationConfigText");

            // A trailing comma lets the lookups match whole names. With the leading comma they
            // add, "DCV,ACV" becomes ",DCV,ACV,", which contains ",ACV," but not ",AC,".
            if (FenvaDorUtil.isNullOrNone(function) == false) {
                function += ",";

            } else {
                function = "";
            }

            // map
            m1.putAll(FenvaDorUtil.getParameter(segment, "UTF-8"));
            // The segment definitions parsed just above are merged into this same map, which is
            // where the segment methods later read the keys segment0 to segment19. Each entry
            // needs a DeviceCode, because toUpperCase is called on it.
            deviceMap.put(code.toUpperCase(), m1);

            // function map
            functionMap.put(code.toUpperCase(), function);
            // config map
            if (!FenvaDorUtil.isNullOrNone(config)) {
                // If the config text fails to parse, it is ignored; the device then has no
                // configMap entry and getConfigMap returns null for it.
                try {
                    Map<String, String> mcf = FenvaDorUtil
                            .getParameter(config, "UTF-8");
                    configMap.put(code.toUpperCase(), mcf);
                } catch (Exception e) {
                    // なにもしない
                }
            }

            if (debug > 2) {
                Log.v("HOGE", code + " : " + function);
            }
        }

        // セグメントデータ
        List<Map> sList = AppUtil.getSegmentListMap(c);
        int sSize = sList.size();

        Bitmap bitmap = null;
        BitmapFactory.Options options = AppUtil.getBitmapOptions(true);
        for (int i2 = 0; i2 < sSize; i2++) {
            Map m = sList.get(i2);

            // A bitmap is decoded only when the icon path points to an existing file. It is stored
            // under "$Bitmap" in the segment's own map; without one, setDeviceSegment falls back
            // to a default drawable.
            String srcValue = (String) m.get("src");
            String iconPath = AppUtil.getSegmentIconFilePath(c, srcValue);
            if (iconPath != null) {
                File file = new File(iconPath);
                if (file.isFile()) {
                    bitmap = BitmapFactory
                            .decodeFile(file.getAbsolutePath(), options);
                    m.put("$Bitmap", bitmap);
                }
            }
            // Keyed by "value", which setDeviceSegment matches against the segment names taken
            // from the device map.
            segmentMap.put(m.get("value"), m);
        }

        // The colour resources replace the field defaults once the device data has loaded.
        bg_color_1 = ContextCompat.getColor(c, R.color.bg_color_1);
        bg_color_2 = ContextCompat.getColor(c, R.color.bg_color_2);
        bg_color_3 = ContextCompat.getColor(c, R.color.bg_color_3);
    }

    public Map<String, String> getFunctionMap() {
        return functionMap;
    }

    /**
     * Whether the device supports the function
     *
     * @param sCode
     * @param function
     * @return
     */
    public boolean isSupportFunction(String sCode, String function) {
        // Function指定なし
        if (FenvaDorUtil.isNullOrNone(function)) {
            // No function given means no requirement, so every device, known or not, supports it.
            return true;
        }

        // The code is looked up as given here, not upper-cased, so it must already match the
        // upper-cased key.
        String s = functionMap.get(sCode);
        if (debug > 2) {
            Log.v("HOGE", sCode + " : " + function + " : " + s);
        }
        if (s == null) {
            return false;
        }

        return ("," + s).contains("," + function + ",");
    }

    /**
     * Uses the same comma matching as isSupportFunction, across all devices. The list order
     * follows HashMap iteration, so it is not fixed.
     */
    public List<String> getDeviceCodeList(String function) {
        List<String> deviceCodeList = new ArrayList<String>();

        String funstr = function + ",";
        Iterator<Entry<String, String>> iter = functionMap.entrySet()
                .iterator();
        while (iter.hasNext()) {
            Entry<String, String> entry = iter.next();
            if (("," + entry.getValue()).contains("," + funstr)) {
                deviceCodeList.add(entry.getKey());
            }
        }

        return deviceCodeList;
    }

    /**
     *
     * @param deviceCode
     * @return configs
     */
    public Map<String, String> getConfigMap(String deviceCode) {
        Log.v("HOGE", "configMap(" + deviceCode + ")=" + configMap);
        if (FenvaDorUtil.isNullOrNone(deviceCode)) {
            return null;
        }

        // Unlike the other lookups, this one upper-cases the code itself.
        return configMap.get(deviceCode.toUpperCase());
    }

    /**
     *
     * @param deviceCode
     * @param key
     * @return
     */
    public String getConfigText(String deviceCode, String key) {
        Map<String, String> m = getConfigMap(deviceCode);
        if (m != null) {
            return m.get(key);
        }
        return null;
    }

    /**
     * get Segment Text String
     *
     * @param deviceCode
     * @param segString
     * @param separator
     * @return
     */
    public String getSegmentText(String deviceCode, String segString,
            String separator) {
        StringBuilder textBuild = new StringBuilder();

        int iSegString = 0;
        try {
            // Hex that does not parse, including values beyond int range, leaves 0. That gives
            // binary "0", so no segment is set and the result is "".
            iSegString = Integer.parseInt(segString, 16);

        } catch (Exception e) {

        }

        segString = Integer.toBinaryString(iSegString);
        // The map is looked up with deviceCode as given; a code not stored in upper case falls
        // back to the HOLD, A.HOLD and FILTER names.
        Map<String, String> resourceMap = (Map) deviceMap.get(deviceCode);

        // Only the low 20 bits are examined. Binary has no leading zeros, so a bit above the
        // highest set bit gives a negative pos and counts as unset.
        for (int i = 0; i < 20; i++) {
            String sText = "";

            if (resourceMap == null) {
                if (i == 0) {
                    sText = "HOLD";

                } else if (i == 1) {
                    sText = "A.HOLD";

                } else if (i == 2) {
                    sText = "FILTER";

                }

            } else {
                sText = resourceMap.get("segment" + i);
            }

            // Bit i is counted from the right. For segString "5", binary "101", bits 0 and 2 are
            // set, so an unknown device gives "HOLD" + separator + "FILTER".
            int pos = segString.length() - 1 - i;

            if (pos < 0 || segString.charAt(pos) == '0') {
                continue;
            }

            if (FenvaDorUtil.isNullOrNone(sText)) {
                continue;
            }

            // The separator goes only between names, never before the first.
            if (textBuild.length() != 0) {
                textBuild.append(separator);
            }
            textBuild.append(sText);
        }

        return textBuild.toString();
    }

    /**
     * get the bit of the named segment
     *
     * @param deviceCode
     * @param segString
     * @param segment
     * @return "0" or "1", "" if the segment is not found
     */
    public String getSegmentCode(String deviceCode, String segString,
            String segment) {

        int iSegString = 0;
        try {
            iSegString = Integer.parseInt(segString, 16);

        } catch (Exception e) {

        }

        segString = Integer.toBinaryString(iSegString);
        Map<String, String> resourceMap = (Map) deviceMap.get(deviceCode);

        for (int i = 0; i < 20; i++) {
            String sText = "";

            if (resourceMap == null) {
                if (i == 0) {
                    sText = "HOLD";

                } else if (i == 1) {
                    sText = "A.HOLD";

                } else if (i == 2) {
                    sText = "FILTER";

                }

            } else {
                sText = resourceMap.get("segment" + i);
            }

            // Returns the bit of the first index whose name matches. If that bit lies above the
            // highest set bit, pos is negative and the loop goes on, so "1" asked for FILTER
            // returns "" rather than "0".
            if (segment.equals(sText)) {
                int pos = segString.length() - 1 - i;
                if (pos >= 0) {
                    return String.valueOf(segString.charAt(pos));
                }
            }
        }

        return "";
    }

    public boolean hasTargetSegment(String deviceCode, String segString,
            String segment) {
        return hasTargetSegment(deviceCode, segString, new String[]{segment});
    }

    /**
     * has Segment Text String
     *
     * @param deviceCode
     * @param segString
     * @param segments
     * @return
     */
    public boolean hasTargetSegment(String deviceCode, String segString,
            String[] segments) {

        int iSegString = 0;
        try {
            iSegString = Integer.parseInt(segString, 16);

        } catch (Exception e) {

        }

        segString = Integer.toBinaryString(iSegString);
        Map<String, String> resourceMap = (Map) deviceMap.get(deviceCode);

        for (int i = 0; i < 20; i++) {
            String segment = "";

            if (resourceMap == null) {
                if (i == 0) {
                    segment = "HOLD";

                } else if (i == 1) {
                    segment = "A.HOLD";

                } else if (i == 2) {
                    segment = "FILTER";

                }

            } else {
                segment = resourceMap.get("segment" + i);
            }

            // Unnamed bits are skipped before the bit test, so only named, set segments can match.
            if (FenvaDorUtil.isNullOrNone(segment)) {
                continue;
            }

            int pos = segString.length() - 1 - i;

            if (pos < 0 || segString.charAt(pos) == '0') {
                continue;
            }

            // 一致したら終了
            for (int j = 0; j < segments.length; j++) {
                // Stops at the first set segment whose name is in segments, so the order within
                // segments does not matter.
                if (segment.equals(segments[j])) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * has Hold Segment Text String
     *
     * @param deviceCode
     * @param segString
     * @return
     */
    public boolean hasHoldSegment(String deviceCode, String segString) {
        return hasTargetSegment(deviceCode, segString,
                new String[]{"HOLD", "A.HOLD"});
    }

    /*
     * Layoutにデータを設定する
     */
    public void setDeviceSegment(FlowLayout layout, String deviceCode,
            String segString, String bgColor) {
        // Same decoding as getSegmentText. Hex that does not parse counts as 0, which hides every
        // child.
        int iSegString = 0;
        try {
            iSegString = Integer.parseInt(segString, 16);

        } catch (Exception e) {

        }
        segString = Integer.toBinaryString(iSegString);
        Map resourceMap = (Map) deviceMap.get(deviceCode);

        int idx = 0;
        for (int i = 0; i < 20; i++) {
            String resourceName = "";

            if (resourceMap == null) {
                if (i == 0) {
                    resourceName = "HOLD";

                } else if (i == 1) {
                    resourceName = "A.HOLD";

                } else if (i == 2) {
                    resourceName = "FILTER";

                }

            } else {
                resourceName = (String) resourceMap.get("segment" + i);
            }

            // The layout must have at least 20 children, one per bit, each containing a
            // SegmentImageView.
            View v = layout.getChildAt(i);
            if (FenvaDorUtil.isNullOrNone(resourceName)) {
                v.setVisibility(View.GONE);
                continue;
            }

            int pos = segString.length() - 1 - i;
            if (pos < 0 || segString.charAt(pos) == '0') {
                v.setVisibility(View.GONE);
                continue;
            }

            // The segment name looks up the icon loaded in the constructor. A missing entry or
            // bitmap shows R.drawable.segment instead.
            Map m = (Map) segmentMap.get(resourceName);
            Bitmap bitmap = null;
            if (m != null) {
                bitmap = (Bitmap) m.get("$Bitmap");
            }

            v.setVisibility(View.VISIBLE);
            ImageView image = (ImageView) v
                    .findViewById(R.id.SegmentImageView);
            if (bitmap == null) {
                image.setImageResource(R.drawable.segment);

            } else {
                image.setImageBitmap(bitmap);
            }
            // Counts the visible segments, for the check after the loop.
            idx++;
        }

        // With nothing shown, the first child is made INVISIBLE rather than GONE, so it still
        // takes up its space in the layout.
        if (idx == 0) {
            layout.getChildAt(0).setVisibility(View.INVISIBLE);
        }

        int iBgColor = FenvaDorUtil.s2i(bgColor, 0);
        layout.setBackgroundColor(getBackgroundColor(iBgColor));
    }

    /**
     * Maps the background code to a colour: 1, 2 and 3 give the colours loaded from resources, and
     * any other code, including 0, gives transparent.
     */
    public int getBackgroundColor(int bg_color) {
        if (bg_color == 1) {
            return bg_color_1;
        } else if (bg_color == 2) {
            return bg_color_2;
        } else if (bg_color == 3) {
            return bg_color_3;
        } else {
            return Color.TRANSPARENT;
        }
    }
}
