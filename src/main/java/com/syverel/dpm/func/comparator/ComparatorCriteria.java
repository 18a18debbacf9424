/*
 * Holds one comparator criterion, read from a channel value or from JSON, and judges readings as
 * "PASS", "FAIL", "WARNING" or "NONE". The "type" entry chooses the rule: no judgement, the
 * verdict carried in a reading's status2, a fixed threshold, or the running average of counted
 * readings plus an optional offset. init reads the threshold, offset and absolute flag once.
 * getResult updates the running total, the count and the last reading, and getExpthreshold,
 * getInequality and getCriteriaText read these to describe the current threshold. A caller can
 * restore that state through the four-argument constructor or the setters.
 */
package com.syverel.dpm.func.comparator;

import android.util.Log;

import com.fenvador.android.util.FenvaDorUtil;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.dao.ChannelValue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

public class ComparatorCriteria {
    private int debug = 3;

    /**
     * JSON text rebuilt from criteriaMap in init, whichever constructor parsed the criterion.
     */
    private String jsonText;

    /**
     * Keys read are type, absolute, offset, comparator_value, comparator_si and inequality.
     */
    Map criteriaMap;
    boolean absolute = false;
    boolean offset = false;
    /**
     * thresholdValue is set only for the fixed-value type, and offsetValue only for the average
     * type with offset on. Otherwise both stay zero, so adding offsetValue to the average changes
     * nothing.
     */
    BigDecimal thresholdValue = new BigDecimal(0);
    BigDecimal offsetValue = new BigDecimal(0);
    /**
     * Running sum and count of counted readings, used for the average. lastChannelValue is the
     * latest reading seen by the channel type.
     */
    private BigDecimal total = new BigDecimal(0);
    private BigDecimal count = new BigDecimal(0);
    private ChannelValue lastChannelValue = null;

    public ComparatorCriteria(ChannelValue channelValue) throws Exception {
        criteriaMap = ComparatorUtil.getCriteriaMap(channelValue);
        // Field initializers have already run, so the total and count passed here are the fields'
        // own zeros, and lastChannelValue stays null.
        init(total, count, null);
    }

    public ComparatorCriteria(String jsonText) throws Exception {
        criteriaMap = AppUtil.text2json2map(jsonText);
        init(total, count, null);
    }

    public ComparatorCriteria(String jsonText, BigDecimal total, BigDecimal count, ChannelValue lastChannelValue) throws Exception {
        criteriaMap = AppUtil.text2json2map(jsonText);
        init(total, count, lastChannelValue);
    }

    public String getJsonText() {
        return jsonText;
    }

    /**
     * Must run after criteriaMap is set, since every value comes from it. A missing absolute or
     * offset entry counts as false, while a non-Boolean one throws ClassCastException.
     */
    private void init(BigDecimal total, BigDecimal count, ChannelValue lastChannelValue) throws Exception {
        jsonText = AppUtil.map2json2text(criteriaMap);
        Boolean criteriaAbsolute = (Boolean) criteriaMap.get("absolute");
        absolute = criteriaAbsolute != null && criteriaAbsolute.booleanValue();
        if ("COMPARATOR_CRETERIA_TYPE_FIXED_VALUE".equals(get("type"))) {
            thresholdValue = AppUtil.getBigDecimal(get("comparator_value"), get("comparator_si"));
        } else if ("COMPARATOR_CRETERIA_TYPE_AVERAGE_VALUE".equals(get("type"))) {
            Boolean criteriaOffset = (Boolean) criteriaMap.get("offset");
            offset = criteriaOffset != null && criteriaOffset.booleanValue();
            if (offset) {
                offsetValue = AppUtil.getBigDecimal(get("comparator_value"), get("comparator_si"));
            }
        }
        // Assigned last, so the passed values replace the zero defaults.
        this.total = total;
        this.count = count;
        this.lastChannelValue = lastChannelValue;
    }

    /**
     * Returns the threshold passed through AppUtil.getExponent, or "" when there is none. That
     * happens for the none type and unknown types, for the channel type with no reading yet or
     * unreadable criteria, and for the average type before any reading is counted.
     */
    public String getExpthreshold() {
        String type = get("type");
        if ("COMPARATOR_CRETERIA_TYPE_NONE".equals(type)) {
            return "";
        } else if ("COMPARATOR_CRETERIA_TYPE_CHANNEL".equals(type)) {
            if (lastChannelValue == null) {
                return "";
            }
            try {
                // The channel threshold comes from the criteria stored with the last reading, not
                // from this object's map.
                Map criteriaMap = ComparatorUtil.getCriteriaMap(lastChannelValue);
                BigDecimal threshold = AppUtil.getBigDecimal((String) criteriaMap.get("comparator_value"),
                        (String) criteriaMap.get("comparator_si"));
                return AppUtil.getExponent(threshold);
            } catch (Exception e) {
                return "";
            }
        } else if ("COMPARATOR_CRETERIA_TYPE_FIXED_VALUE".equals(type)) {
            return AppUtil.getExponent(thresholdValue);
        } else if ("COMPARATOR_CRETERIA_TYPE_AVERAGE_VALUE".equals(type)) {
            if (AppUtil.isZero(count)) {
                return "";
            }
            // Average plus offset, e.g. total 30 and count 3 give 10, and an offset of 0.5 makes
            // 10.5.
            BigDecimal threshold = total.divide(count, AppUtil.BIGDECIMAL_SCALE, RoundingMode.HALF_UP).add(offsetValue);
            return AppUtil.getExponent(threshold);
        }
        return "";
    }

    /**
     * Threshold text followed by the inequality, with bars around the threshold when absolute. For
     * example, an absolute fixed criterion with "<=" gets "|<=|" from getInequality, stripped to
     * "<=", giving "|T|<=" for threshold text T.
     */
    public String getCriteriaText() {
        String expthreshold = getExpthreshold();
        String si = AppUtil.getSi(expthreshold);
        String thresholdText = AppUtil.getChartValueText(expthreshold, si, null);

        StringBuilder builder = new StringBuilder();
        if (isAbsolute()) {
            builder.append("|");
            builder.append(thresholdText);
            builder.append("|");
        } else {
            builder.append(thresholdText);
        }
        // Bars that getInequality adds are removed, because absoluteness is already shown around
        // the threshold.
        builder.append(FenvaDorUtil.replace(getInequality(), "|", ""));
        return builder.toString();
    }

    /**
     * The channel type takes the inequality and absolute flag from the last reading's criteria.
     * The fixed type wraps the inequality in bars when absolute, and the average type never wraps
     * it.
     */
    public String getInequality() {
        String type = get("type");
        if ("COMPARATOR_CRETERIA_TYPE_NONE".equals(type)) {
            return "";
        } else if ("COMPARATOR_CRETERIA_TYPE_CHANNEL".equals(type)) {
            if (lastChannelValue == null) {
                return "";
            }
            try {
                Map criteriaMap = ComparatorUtil.getCriteriaMap(lastChannelValue);
                String inequality = (String) criteriaMap.get("inequality");
                Boolean tmpAbsolute = (Boolean) criteriaMap.get("absolute");
                if (tmpAbsolute != null && tmpAbsolute.booleanValue()) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("|");
                    builder.append(inequality);
                    builder.append("|");
                    inequality = builder.toString();
                }
                return inequality;
            } catch (Exception e) {
                return "";
            }
        } else if ("COMPARATOR_CRETERIA_TYPE_FIXED_VALUE".equals(type)) {
            String inequality = get("inequality");
            if (isAbsolute()) {
                StringBuilder builder = new StringBuilder();
                builder.append("|");
                builder.append(inequality);
                builder.append("|");
                inequality = builder.toString();
            }
            return inequality;
        } else if ("COMPARATOR_CRETERIA_TYPE_AVERAGE_VALUE".equals(type)) {
            String inequality = get("inequality");
            return inequality;
        }
        return "";
    }

    /**
     * Returns any stored value as text, e.g. Boolean true gives "true". A missing key gives null,
     * so the constant.equals(type) checks are false rather than throwing.
     */
    public String get(String key) {
        Object obj = criteriaMap.get(key);
        if (obj == null)
            return null;
        return String.valueOf(obj);
    }

    public boolean isAbsolute() {
        return absolute;
    }

    public boolean isOffset() {
        return offset;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public BigDecimal getCount() {
        return count;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public void setCount(BigDecimal count) {
        this.count = count;
    }

    public void setLastChannelValue(ChannelValue lastChannelValue) {
        this.lastChannelValue = lastChannelValue;
    }

    public ChannelValue getLastChannelValue() {
        return lastChannelValue;
    }

    /**
     * When isCountingData is set and the reading has a numeric value, the reading is added to
     * total and count first, for every type. The average therefore includes the reading being
     * judged: total 20 and count 2 plus a reading of 13 give 33 over 3, so 13 is compared with 11.
     */
    public String getResult(ChannelValue channelValue, boolean isCountingData) {
        String type = get("type");
        if ("COMPARATOR_CRETERIA_TYPE_NONE".equals(type)) {
            if (isCountingData) {
                if (channelValue.actualValue != null) {
                    total = total.add(channelValue.actualValue);
                    count = count.add(BigDecimal.ONE);
                }
            }
            return "NONE";
        } else if ("COMPARATOR_CRETERIA_TYPE_CHANNEL".equals(type)) {
            if (isCountingData) {
                if (channelValue.actualValue != null) {
                    total = total.add(channelValue.actualValue);
                    count = count.add(BigDecimal.ONE);
                }
            }
            // Remembered even when its status gives "NONE", so the describing methods follow this
            // channel's latest criteria.
            this.lastChannelValue = channelValue;
            String status2 = channelValue.status2;
            if (debug > 2) {
                Log.v("HOGE", "status2=" + status2);
            }
            // The verdict comes from the prefix of status2. A null or none status gives "NONE",
            // and an unmatched prefix falls through to the final "NONE".
            if (FenvaDorUtil.isNullOrNone(channelValue.status2)) {
                return "NONE";
            } else if (status2.startsWith("(0:")) {
                return "NONE";
            } else if (status2.startsWith("(1:")) {
                return "PASS";
            } else if (status2.startsWith("(2:")) {
                return "FAIL";
            } else if (status2.startsWith("(3:")) {
                return "WARNING";
            }
        } else if ("COMPARATOR_CRETERIA_TYPE_FIXED_VALUE".equals(type)
                || "COMPARATOR_CRETERIA_TYPE_AVERAGE_VALUE".equals(type)) {
            if (isCountingData) {
                if (channelValue.actualValue != null) {
                    total = total.add(channelValue.actualValue);
                    count = count.add(BigDecimal.ONE);
                }
            }
            // The inequality names the failing condition, not the passing one.
            String inequality = get("inequality");
            // With no numeric value, only over-range readings are judged. +OVER/OVER lie above any
            // threshold and -OVER below it. With absolute, either one exceeds |threshold|, so it
            // passes under "<" or "<=" and fails otherwise.
            if (channelValue.actualValue == null) {
                if ("+OVER".equals(channelValue.value) || "OVER".equals(channelValue.value)) {
                    if (absolute) {
                        return "<".equals(inequality) || "<=".equals(inequality) ? "PASS" : "FAIL";
                    } else {
                        if (">".equals(inequality)) {
                            return "FAIL";
                        } else if (">=".equals(inequality)) {
                            return "FAIL";
                        } else if ("<=".equals(inequality)) {
                            return "PASS";
                        } else if ("<".equals(inequality)) {
                            return "PASS";
                        }
                    }
                } else if ("-OVER".equals(channelValue.value)) {
                    if (absolute) {
                        return "<".equals(inequality) || "<=".equals(inequality) ? "PASS" : "FAIL";
                    } else {
                        if (">".equals(inequality)) {
                            return "PASS";
                        } else if (">=".equals(inequality)) {
                            return "PASS";
                        } else if ("<=".equals(inequality)) {
                            return "FAIL";
                        } else if ("<".equals(inequality)) {
                            return "FAIL";
                        }
                    }
                }
                return "NONE";
            }
            // Before any value is counted there is no average to judge against, as in
            // getExpthreshold.
            if ("COMPARATOR_CRETERIA_TYPE_AVERAGE_VALUE".equals(type) && AppUtil.isZero(count)) {
                return "NONE";
            }
            // BigDecimal.compareTo ignores scale, so 5.0 and 5 count as equal.
            int actualCompareValue = 0;
            if (absolute) {
                // Absolute compares magnitudes: a reading of -7 against threshold 5 compares 7
                // with 5.
                if ("COMPARATOR_CRETERIA_TYPE_AVERAGE_VALUE".equals(get("type"))) {
                    actualCompareValue = channelValue.actualValue.abs()
                            .compareTo(total.divide(count, AppUtil.BIGDECIMAL_SCALE, RoundingMode.HALF_UP).add(offsetValue).abs());
                } else {
                    actualCompareValue = channelValue.actualValue.abs()
                            .compareTo(thresholdValue.abs());
                }
            } else {
                if ("COMPARATOR_CRETERIA_TYPE_AVERAGE_VALUE".equals(get("type"))) {
                    actualCompareValue = channelValue.actualValue
                            .compareTo(total.divide(count, AppUtil.BIGDECIMAL_SCALE, RoundingMode.HALF_UP).add(offsetValue));
                } else {
                    actualCompareValue = channelValue.actualValue.compareTo(thresholdValue);
                }
            }
            // With threshold 5, ">" fails 6 and passes 5, ">=" fails 5, "<=" fails 5 and passes 6,
            // and "<" fails 4. An unknown inequality gives "NONE".
            if (">".equals(inequality)) {
                if (actualCompareValue > 0) {
                    return "FAIL";
                } else {
                    return "PASS";
                }
            } else if (">=".equals(inequality)) {
                if (actualCompareValue >= 0) {
                    return "FAIL";
                } else {
                    return "PASS";
                }
            } else if ("<=".equals(inequality)) {
                if (actualCompareValue <= 0) {
                    return "FAIL";
                } else {
                    return "PASS";
                }
            } else if ("<".equals(inequality)) {
                if (actualCompareValue < 0) {
                    return "FAIL";
                } else {
                    return "PASS";
                }
            } else {
                return "NONE";
            }
        }
        return "NONE";
    }
}
