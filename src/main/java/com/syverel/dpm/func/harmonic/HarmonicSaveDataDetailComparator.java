/*
 * Orders saved harmonic detail entries. The default mode sorts by integer key ascending. Mode 2
 * sorts by the option-map value descending and breaks ties by key ascending.
 */
package com.syverel.dpm.func.harmonic;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;

import java.math.BigDecimal;
import java.util.Comparator;

class HarmonicSaveDataDetailComparator implements Comparator<KeyValueEntry> {
	private int sortMode = 0;
	public HarmonicSaveDataDetailComparator(int sortMode){
		this.sortMode = sortMode;
	}
	@Override
	public int compare(KeyValueEntry lhs, KeyValueEntry rhs) {
		int order = 0;
		// Keys are compared as integers, so "10" sorts after "9". The value -1 is the fallback
		// passed to s2i.
		Integer lKey = FenvaDorUtil.s2i(lhs.key, -1);
		Integer rKey = FenvaDorUtil.s2i(rhs.key, -1);

		BigDecimal lValue = AppUtil.getBigDecimal((String)lhs.optionMap.get("value"), BigDecimal.ZERO);
		BigDecimal rValue = AppUtil.getBigDecimal((String)rhs.optionMap.get("value"), BigDecimal.ZERO);

		switch (sortMode) {
		case 2:
			// 値の降順、同値ならキーの昇順
			order = rValue.compareTo(lValue);
			if (order == 0) {
				order = lKey.compareTo(rKey);
			}
			break;
		default:
			order = lKey.compareTo(rKey);
		}
		return order;
	}
}
