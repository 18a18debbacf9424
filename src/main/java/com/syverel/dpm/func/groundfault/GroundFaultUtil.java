/*
 * Static ground fault arithmetic on three voltage readings: a Voc value and the N-E and P-E
 * voltages. getBigDecimal parses each string and scales kV to V, and getGroundFaultResult judges
 * whether the voltage left after both earth readings is under 70% of Voc. getSeriesCountResult and
 * getVocInputResult run only when that result is YES and share a number out in proportion to V P-E
 * or V N-E depending on side. The String overloads parse and delegate to the BigDecimal ones, and
 * isGroundFaultChannel decides which channels the feature accepts.
 */
package com.syverel.dpm.func.groundfault;

import com.syverel.dpm.AppUtil;
import com.syverel.dpm.dao.ChannelData;
import com.syverel.dpm.dao.ChannelValue;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class GroundFaultUtil {
    public static final String GROUND_FAULT_TARGET_VOC_PN = "GROUND_FAULT_TARGET_VOC_PN";
    public static final String GROUND_FAULT_TARGET_V_NE = "GROUND_FAULT_TARGET_V_NE";
    public static final String GROUND_FAULT_TARGET_V_PE = "GROUND_FAULT_TARGET_V_PE";
    public static final String GROUND_FAULT_TARGET_VOC = "GROUND_FAULT_TARGET_VOC";
    public static final String GROUND_FAULT_TARGET_SERIES_COUNT = "TARGET_SERIES_COUNT";
    public static final String GROUND_FAULT_TARGET_ELAPSED_YEARS = "GROUND_FAULT_TARGET_ELAPSED_YEARS";
    public static final String GROUND_FAULT_RESULT_YES = "GROUND_FAULT_RESULT_YES";
    public static final String GROUND_FAULT_RESULT_NO = "GROUND_FAULT_RESULT_NO";
    public static final String GROUND_FAULT_RESULT_NA = "GROUND_FAULT_RESULT_NA";
    public static final String GROUND_FAULT_TAB_TAG_VOC = "f1";
    public static final String GROUND_FAULT_TAB_TAG_SERIES_COUNT = "f0";
    public static final int VALUE_MAX_LENGTH = 7;
    /**
     * Limit for the remainder ratio, compared after dividing to four decimals.
     */
    public static final BigDecimal THRESHOLD = new BigDecimal("0.7");
    public static final BigDecimal KV_VALUE = new BigDecimal("1000");
    public static final BigDecimal VALUE_10 = new BigDecimal("10");

    /**
     * AppUtil.getBigDecimal is given null as its default, and a null result passes through
     * unscaled; unit "kV" multiplies by 1000, so "1.2" becomes 1200.0, while any other unit, null
     * included, leaves the number as is.
     */
    public static BigDecimal getBigDecimal(String valueString, String unit) {
        BigDecimal value = AppUtil.getBigDecimal(valueString, (BigDecimal) null);
        if (value != null && "kV".equals(unit)) {
            value = value.multiply(KV_VALUE);
        }
        return value;
    }

    public static String getGroundFaultResult(String vocPnString, String vocPnUnit
            , String vNeString, String vNeUnit
            , String vPeString, String vPeUnit
    ) {
        BigDecimal vocPnValue = getBigDecimal(vocPnString, vocPnUnit);
        BigDecimal vNeValue = getBigDecimal(vNeString, vNeUnit);
        BigDecimal vPeValue = getBigDecimal(vPeString, vPeUnit);
        return getGroundFaultResult(vocPnValue, vNeValue, vPeValue);
    }

    /**
     * Returns NA when a reading is missing or Voc is zero, NO when Voc minus both earth readings
     * is negative, and otherwise YES only if that remainder over Voc is below 0.7. Example: 500,
     * 100 and 40 leave 360, a ratio of 0.72, so NO.
     */
    public static String getGroundFaultResult(BigDecimal vocPNBigDecimal, BigDecimal vNeBigDecimal, BigDecimal vPeBigDecimal) {
        String result = GROUND_FAULT_RESULT_NA;
        if (vocPNBigDecimal == null || vNeBigDecimal == null || vPeBigDecimal == null) return result;
        // Signs are dropped, so a reading of -300 counts the same as 300.
        vocPNBigDecimal = vocPNBigDecimal.abs();
        vNeBigDecimal = vNeBigDecimal.abs();
        vPeBigDecimal = vPeBigDecimal.abs();
        if (AppUtil.isZero(vocPNBigDecimal)) return GROUND_FAULT_RESULT_NA;
        BigDecimal value = vocPNBigDecimal.subtract(vNeBigDecimal).subtract(vPeBigDecimal);
        if (AppUtil.isMinus(value)) {
            result = GROUND_FAULT_RESULT_NO;
        } else {
            result = GROUND_FAULT_RESULT_NO;
            // The ratio keeps four decimals, whatever the scale of the inputs: 1000, 200 and 200
            // give 0.6 (YES).
            value = value.divide(vocPNBigDecimal, 4, RoundingMode.HALF_UP);
            // a ratio below the threshold means a ground fault
            if (value.compareTo(THRESHOLD) < 0) {
                result = GROUND_FAULT_RESULT_YES;
            }
        }
        return result;
    }

    public static int getSeriesCountResult(String vocString, String vocUnit
            , String vNeString, String vNeUnit
            , String vPeString, String vPeUnit
            , String targetSeriesCountString, String side
    ) {
        BigDecimal vocBigDecimal = getBigDecimal(vocString, vocUnit);
        BigDecimal vNe = getBigDecimal(vNeString, vNeUnit);
        BigDecimal vPeBigDecimal = getBigDecimal(vPeString, vPeUnit);
        BigDecimal targetSeriesCountBigDecimal = AppUtil.getBigDecimal(targetSeriesCountString, (BigDecimal) null);
        return getSeriesCountResult(vocBigDecimal, vNe, vPeBigDecimal, targetSeriesCountBigDecimal, side);
    }

    /**
     * Returns -1 unless the fault result is YES and the sum of both earth readings is non-zero.
     * Side "N" uses the V P-E share and any other side, null included, the V N-E share; with a
     * target count, that share of the count is rounded half up. Example: 1000, 300 and 100 give
     * YES, and with count 20 side "N" gives 100*20/400 = 5, another side 15.
     */
    public static int getSeriesCountResult(BigDecimal vocBigDecimal, BigDecimal vNeBigDecimal, BigDecimal vPeBigDecimal
            , BigDecimal targetSeriesCountBigDecimal, String side
    ) {
        if (vocBigDecimal == null || vNeBigDecimal == null || vPeBigDecimal == null) return -1;
        if (!GROUND_FAULT_RESULT_YES.equals(getGroundFaultResult(vocBigDecimal, vNeBigDecimal, vPeBigDecimal)))
            return -1;
        vNeBigDecimal = vNeBigDecimal.abs();
        vPeBigDecimal = vPeBigDecimal.abs();
        BigDecimal denominator = vNeBigDecimal.add(vPeBigDecimal);
        if (AppUtil.isZero(denominator)) return -1;
        BigDecimal seriesCount;
        if ("N".equals(side)) {
            // without a series count, the position is given in percent
            if (targetSeriesCountBigDecimal == null) {
                // Percent rounded to tens: 100*10/400 = 2.5, rounded half up to 3, times 10 gives
                // 30.
                seriesCount = vPeBigDecimal.multiply(VALUE_10);
                seriesCount = seriesCount.divide(denominator, 0, RoundingMode.HALF_UP).multiply(VALUE_10);
            } else {
                seriesCount = vPeBigDecimal.multiply(targetSeriesCountBigDecimal);
                seriesCount = seriesCount.divide(denominator, 0, RoundingMode.HALF_UP);
            }
        } else {
            if (targetSeriesCountBigDecimal == null) {
                seriesCount = vNeBigDecimal.multiply(VALUE_10);
                seriesCount = seriesCount.divide(denominator, 0, RoundingMode.HALF_UP).multiply(VALUE_10);
            } else {
                seriesCount = vNeBigDecimal.multiply(targetSeriesCountBigDecimal);
                seriesCount = seriesCount.divide(denominator, 0, RoundingMode.HALF_UP);
            }
        }
        return seriesCount.intValue();
    }

    public static int getVocInputResult(String vocString, String vocUnit
            , String vNeString, String vNeUnit
            , String vPeString, String vPeUnit
            , String targetVocString, String elapsedYearsString, String side
    ) {
        BigDecimal vocValue = getBigDecimal(vocString, vocUnit);
        BigDecimal vNeValue = getBigDecimal(vNeString, vNeUnit);
        BigDecimal vPeValue = getBigDecimal(vPeString, vPeUnit);
        BigDecimal targetVocValue = AppUtil.getBigDecimal(targetVocString, (BigDecimal) null);
        return getVocInputResult(vocValue, vNeValue, vPeValue, targetVocValue, getElapsedYearsValue(elapsedYearsString), side);
    }

    /**
     * Returns -1 unless the fault result is YES, the target Voc is positive and the earth readings
     * sum to non-zero. Voc is divided by target Voc times the elapsed-years factor, then split by
     * the V P-E share on side "N" or the V N-E share otherwise. Example: 1000, target 40, factor
     * 0.8550 give 1000/34.2, rounded to 29; with 300 and 100, side "N" gives 29*100/400 = 7.25, so
     * 7.
     */
    public static int getVocInputResult(BigDecimal vocValue, BigDecimal vNeValue, BigDecimal vPeValue
            , BigDecimal targetVocValue
            , BigDecimal elapsedYearsValue
            , String side
    ) {
        if (vocValue == null || vNeValue == null || vPeValue == null) return -1;
        if (!GROUND_FAULT_RESULT_YES.equals(getGroundFaultResult(vocValue, vNeValue, vPeValue)))
            return -1;
        if (targetVocValue == null) return -1;
        if (!AppUtil.isPlus(targetVocValue)) return -1;
        vocValue = vocValue.abs();
        vNeValue = vNeValue.abs();
        vPeValue = vPeValue.abs();
        BigDecimal denominator = vNeValue.add(vPeValue);
        if (AppUtil.isZero(denominator)) return -1;
        BigDecimal numerator;
        // Rounded to a whole number before the split, so the final result is rounded twice.
        numerator = vocValue.divide(targetVocValue.multiply(elapsedYearsValue), 0, RoundingMode.HALF_UP);
        if ("N".equals(side)) {
            numerator = numerator.multiply(vPeValue);
            numerator = numerator.divide(denominator, 0, RoundingMode.HALF_UP);
        } else {
            numerator = numerator.multiply(vNeValue);
            numerator = numerator.divide(denominator, 0, RoundingMode.HALF_UP);
        }
        return numerator.intValue();
    }

    /**
     * Only "5", "10", "15" and "20" are recognised; any other string, null included, gets the same
     * factor as "10".
     */
    private static BigDecimal getElapsedYearsValue(String elapsedYearsString) {
        if ("5".equals(elapsedYearsString)) {
            return new BigDecimal("0.9012");
        } else if ("10".equals(elapsedYearsString)) {
            return new BigDecimal("0.8550");
        } else if ("15".equals(elapsedYearsString)) {
            return new BigDecimal("0.8111");
        } else if ("20".equals(elapsedYearsString)) {
            return new BigDecimal("0.7695");
        }
        return new BigDecimal("0.8550");
    }

    /**
     * Judges a channel by its last value only; channelData itself must not be null.
     */
    public static boolean isGroundFaultChannel(ChannelData channelData) {
        return isGroundFaultChannel(channelData.getLastChannelValue());
    }

    /**
     * Accepts only a value whose unit is exactly "V", case-sensitive, and whose function code is
     * "1", "2" or "5".
     */
    public static boolean isGroundFaultChannel(ChannelValue channelValue) {
        if (channelValue == null) return false;
        if (!"V".equals(channelValue.unit)) return false;
        if ("1".equals(channelValue.function)
                || "2".equals(channelValue.function)
                || "5".equals(channelValue.function)) {
            return true;
        }
        return false;
    }
}
