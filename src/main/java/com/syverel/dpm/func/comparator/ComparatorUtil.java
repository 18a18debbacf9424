/*
 * Holds constants shared by the comparator screens (chart and data tab tags, criteria types,
 * history action types) and three helpers. getCriteriaMap parses a channel's STATUS2 text into a
 * fixed-value criteria map. compareThreshold tells whether two criteria define the same threshold.
 * getChartLimitValue turns criteria operators into chart limit lines.
 */
package com.syverel.dpm.func.comparator;

import android.util.Log;

import com.fenvador.android.util.FenvaDorUtil;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.dao.ChannelValue;

import java.util.HashMap;
import java.util.Map;

public class ComparatorUtil {

    public static final String COMPARATOR_DATA_MENU = "comparator_data_menu";
    public static final int COMPARATOR_COMMAND_INTERVAL = 5;
    /////////////////////////////////////////////////
    // COMPARATOR TABS
    /////////////////////////////////////////////////
    public static final String COMPARATOR_TAB_TAG_CHART = "f0";
    public static final String COMPARATOR_TAB_TAG_DATA = "f1";
    /////////////////////////////////////////////////
    // COMPARATOR CRITERIA TYPE
    /////////////////////////////////////////////////
    public static final String COMPARATOR_CRETERIA_TYPE_NONE = "COMPARATOR_CRETERIA_TYPE_NONE";
    public static final String COMPARATOR_CRETERIA_TYPE_CHANNEL = "COMPARATOR_CRETERIA_TYPE_CHANNEL";
    public static final String COMPARATOR_CRETERIA_TYPE_AVERAGE_VALUE = "COMPARATOR_CRETERIA_TYPE_AVERAGE_VALUE";
    public static final String COMPARATOR_CRETERIA_TYPE_FIXED_VALUE = "COMPARATOR_CRETERIA_TYPE_FIXED_VALUE";
    /////////////////////////////////////////////////
    // COMPARATOR HISTORY-TYPE
    /////////////////////////////////////////////////
    public static final String COMPARATOR_HISTORY_TYPE_ADD = "COMPARATOR_HISTORY_TYPE_ADD";
    public static final String COMPARATOR_HISTORY_TYPE_DELETE = "COMPARATOR_HISTORY_TYPE_DELETE";
    public static final String COMPARATOR_HISTORY_TYPE_REPLACE = "COMPARATOR_HISTORY_TYPE_REPLACE";
    /**
     * At 3 the threshold values are logged in compareThreshold.
     */
    private static int debug = 3;

    // Parses the fixed-value criteria held in STATUS2 into a criteria map.
    public static Map getCriteriaMap(ChannelValue cv) throws Exception {

        // Worked example: for status2 "F(:|5|>=:A)", criteria is "|5|>=:A". The si is "A", and
        // criteria becomes "|5|>=". That ends with ">=", so the value is "|5|". The bars mark it
        // absolute, which leaves the value "5".
        String status2 = cv.status2;

        int index;

        //STATUS2
        if (!status2.contains("(") || !status2.contains(")")) {
            throw new Exception("INVALD STATUS2");
        }
        // Takes the text after the first ':' and drops the last character. With no ':' at all,
        // indexOf returns -1 and the text starts at index 0.
        String criteria = status2.substring(status2.indexOf(":") + 1, status2.length() - 1);

        String criteria_si;
        String criteria_value;
        String criteria_inequality;
        Boolean opt_absolute;

        //:si
        index = criteria.indexOf(":");
        // With no second ':', the si comes from the channel itself.
        if (index == -1) {
            //連動形式
            criteria_si = cv.si;
        } else {
            criteria_si = criteria.substring(index + 1);
            criteria = criteria.substring(0, index);
        }

        // A string ending in ">=" does not end with ">", so this order still picks ">=" correctly;
        // the same holds for "<=" and "<".
        if (criteria.endsWith(">")) {
            criteria_inequality = ">";
            criteria_value = criteria.substring(0, criteria.length() - 1);
        } else if (criteria.endsWith(">=")) {
            criteria_inequality = ">=";
            criteria_value = criteria.substring(0, criteria.length() - 2);
        } else if (criteria.endsWith("<=")) {
            criteria_inequality = "<=";
            criteria_value = criteria.substring(0, criteria.length() - 2);
        } else if (criteria.endsWith("<")) {
            criteria_inequality = "<";
            criteria_value = criteria.substring(0, criteria.length() - 1);
        } else {
            criteria_inequality = "";
            criteria_value = "";
        }

        // |value| means absolute value
        if (criteria_value.charAt(0) != '|' || criteria_value.charAt(criteria_value.length() - 1) != '|') {
            opt_absolute = false;
        } else {
            criteria_value = criteria_value.substring(1, criteria_value.length() - 1);
            opt_absolute = true;
        }

        //Criteria
        Map criteriaMap = new HashMap();
        criteriaMap.put("type", COMPARATOR_CRETERIA_TYPE_FIXED_VALUE);
        criteriaMap.put("absolute", opt_absolute);
        criteriaMap.put("inequality", criteria_inequality);
        criteriaMap.put("comparator_si", criteria_si);
        criteriaMap.put("comparator_value", criteria_value);

        return criteriaMap;
    }

    // True when type, inequality, absolute flag and threshold value all match.
    public static boolean compareThreshold(ComparatorCriteria criteria1, ComparatorCriteria criteria2) {

        // The later checks run only if the earlier ones matched, and the threshold value is
        // compared last.
        boolean areEqual = true;

        if (criteria1.get("type").equals(criteria2.get("type")) == false) {
            areEqual = false;
        } else if (criteria1.get("inequality").equals(criteria2.get("inequality")) == false) {
            areEqual = false;
        } else if (criteria1.isAbsolute() != criteria2.isAbsolute()) {
            areEqual = false;
        }

        if (areEqual) {
            //PLAIN STRING
            if (debug > 2)
                Log.v("HOGE", criteria1.thresholdValue.toPlainString() + " : " + criteria2.thresholdValue.toPlainString());

            //value1
            if (criteria1.thresholdValue.compareTo(criteria2.thresholdValue) != 0) {
                areEqual = false;
            }
        }

        return areEqual;
    }


    // Chart limit values; an absolute ('|') criterion also gets the negated value.
    public static float[] getChartLimitValue(String channelSi, String minOperator, String maxOperator) {

        // Returns an empty array, meaning no limit lines, when either operator is null or "none".
        if (FenvaDorUtil.isNullOrNone(minOperator) == true || FenvaDorUtil.isNullOrNone(maxOperator) == true) {
            return new float[]{};
        }

        float[] channelMinMaxValue;

        // The value always comes from minOperator. A '|' in maxOperator only adds a mirrored line:
        // a limit of 5 gives {5, -5}. The si falls back to the operator's own si when channelSi is
        // null.
        if (maxOperator == null || maxOperator.contains("|") == false) {
            channelMinMaxValue = new float[1];
            channelMinMaxValue[0] = AppUtil.getChartValue(channelSi == null ? AppUtil.getSi(minOperator) : channelSi, minOperator);
        } else {

            channelMinMaxValue = new float[2];
            channelMinMaxValue[0] = AppUtil.getChartValue(channelSi == null ? AppUtil.getSi(minOperator) : channelSi, minOperator);
            channelMinMaxValue[1] = -channelMinMaxValue[0];

        }

        return channelMinMaxValue;
    }

}
