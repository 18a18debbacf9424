package com.syverel.dpm.func.wave;

import java.math.BigDecimal;

public class WaveUtil {

	public static final int WAVE_FFT_THRESHOLD = 6;

	
	public static final String WAVE_TAB_TAG_WAVE = "f0";
	
	public static final String WAVE_TAB_TAG_FFT = "f1";

	
	/**
	 * Returns true only for CM3286 models whose frequency is within 0.5 of 50 or 60, bounds
	 * included. For example, 49.5 and 60.5 give true, while 50.6 gives false.
	 */
	public static boolean isDirectFFT(String model, BigDecimal bigDecimal) {
		if (model == null) return false;
		if (bigDecimal == null) return false;
		
		if (model.startsWith("CM3286")) {
			double frequency = bigDecimal.floatValue();
			if (frequency >= 49.5 && frequency <= 50.5) {
				return true;
			} else if (frequency >= 59.5 && frequency <= 60.5) {
				return true;
			}
		}
		
		return false;
	}


	
}
