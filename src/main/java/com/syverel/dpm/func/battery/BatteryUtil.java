/*
 * Static helpers for the battery screens. They check the device model, build zero-filled reset
 * code strings, convert bytes to and from '0'/'1' text eight bits per byte, and derive memory and
 * display numbers. Parse failures give "" instead of throwing.
 */
package com.syverel.dpm.func.battery;

import android.util.Log;

import com.fenvador.android.util.FenvaDorUtil;
import com.syverel.dpm.dao.DeviceManager;

import java.util.Map;

public class BatteryUtil {
	private static int debug = 3;
	public static final int VIEW_STATUS_LIST_AND_GUIDE = 1;
	public static final int VIEW_STATUS_GUIDE_ONLY = 2;
	public static final int VIEW_STATUS_LIST_ONLY = 3;
	public static final String EXTRA_REFERRER_PROFILE_DELETE_ALL = "EXTRA_REFERRER_PROFILE_DELETE_ALL";
	public static final String EXTRA_REFERRER_PROFILE_DELETE_BEFORE_TRANSFER_SELECTED = "EXTRA_REFERRER_PROFILE_DELETE_BEFORE_TRANSFER_SELECTED";
	public static final String EXTRA_REFERRER_PROFILE_DELETE_ALL_BEFORE_TRANSFER_ALL = "EXTRA_REFERRER_PROFILE_DELETE_ALL_BEFORE_TRANSFER_ALL";
	public static final String TASK_COMPLETED = "TASK_COMPLETED";
	public static final String TASK_ERROR = "TASK_ERROR";
	public static final String UNIT = "ABCDEFGHJLNP";

	public static boolean isFormerModel(DeviceManager dm, String device_id){
		String battery_model = dm.getConfigText(device_id, "battery_model");
		if( debug > 2 ) Log.v("HOGE","battery_model="+battery_model);
		// Only an exact "01" counts; null or any other value gives false.
		if( "01".equals(battery_model) ) return true;
		return false;
	}

	public static String getProfileResetCode(int num, String profileNumber){
		StringBuilder sb = new StringBuilder();
		sb.append(num);
		sb.append(profileNumber);
		// The result is num, then profileNumber, then 148×8 = 1184 zeros, minus the last
		// character. E.g. (1, "2") gives "12" followed by 1183 zeros.
		sb.append(getResetCode(148));
		return sb.substring(0, sb.length()-1);
	}

	public static String getResetCode(int len){
		StringBuilder sb = new StringBuilder();
		for( int i=0; i<len ; i++ ){
			sb.append("00000000");
		}
		return sb.toString();
	}

	public static String getBinaryCode(byte[] bytes){
		StringBuilder sb = new StringBuilder();
		for( int i=0; i<bytes.length; i++){
			// Masking with 0xff makes the byte unsigned before formatting: -1 → "11111111", 5 →
			// "00000101".
			String binary = Integer.toBinaryString(bytes[i]&0xff);
			String zeroPad = String.format("%8s", binary).replace(' ', '0');
			sb.append(zeroPad);
		}
		return sb.toString();
	}

	public static byte[] getBinaryFromBinary(String bf){
		// Each group of eight characters becomes one byte, e.g. "0000010111111111" → {5, -1}. The
		// length must be a multiple of 8, or substring throws.
		int len = bf.length()/8;
		byte[] output = new byte[len];
		int pos = 0;
		int target = 0;
		int end = 0;
		while(pos < bf.length()){
			end = pos + 8;
			target = Integer.parseInt(bf.substring(pos, end), 2);
			output[pos / 8] = (byte)target;
			pos += 8;
		}
		return output;
	}

	public static String getMemoryNumEnd(Map idDtl){
		return getMemoryNumEnd((String) idDtl.get("battery_num_start"), (String)idDtl.get("battery_num_end"), (String)idDtl.get("memory_num_start"));
	}

	public static String getMemoryNumEnd(String bnums, String bnume, String mnums){
		try{
			int bns = Integer.parseInt(bnums);
			int bne = Integer.parseInt(bnume);
			int mns = Integer.parseInt(mnums);
			// The memory range has the same length as the battery range: batteries 5–12 with
			// memory starting at 20 end at 27.
			int mne = mns + (bne - bns);
			return String.valueOf(mne);
		}catch(Exception e){
			return "";
		}
	}

	public static String getNumberText(String intext){
		int target = FenvaDorUtil.s2i(intext, -1);
		// A negative value, including the -1 fallback, gives "". Otherwise the number is padded to
		// three digits, e.g. "7" → "007", and longer numbers are kept as they are.
		if( target < 0 ) return "";

		String num = String.valueOf(target);
		if( num.length() == 1 ){
			return "00"+num;
		}else if( num.length() == 2 ){
			return "0"+num;
		}
		return num;
	}
}
