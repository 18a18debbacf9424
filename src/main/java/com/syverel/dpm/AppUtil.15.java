package com.syverel.dpm;

import android.os.Bundle;
import android.util.Log;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class AppUtil {

	/**
	 * A fixed US locale keeps '.' as the decimal mark, so formatted readings never add commas to
	 * the comma-separated reply.
	 */
	private static final Locale FORMAT_LOCALE = new Locale("en", "US");

	/** ダミーデバイスのアドレスリスト **/
	public static final List<String> DUMMY_ADDRESS_LIST;

	public static final List<String> DUMMY_SUPPORT_COMMAND_LIST;

	static public void debugMemory() {
		try {
			DecimalFormat frt = new DecimalFormat("#,###MB");
			DecimalFormat fru = new DecimalFormat("##.#");
			// Integer division truncates each value to whole megabytes.
			long free = Runtime.getRuntime().freeMemory() / 1024 / 1024;
			long total = Runtime.getRuntime().totalMemory() / 1024 / 1024;
			long maxm = Runtime.getRuntime().maxMemory() / 1024 / 1024;
			long used = total - free;
			// The ratio is used as a percentage of total. For example, 30 MB used of 120 MB gives
			// 25.0.
			double rt = (double) (100 * used) / total;
			Log.v("HOGE", "freeMemory() = " + frt.format(free) + "<br />");
			Log.v("HOGE", "totalMemory() = " + frt.format(total) + "<br />");
			Log.v("HOGE", "maxMemory() = " + frt.format(maxm) + "<br />");
			Log.v("HOGE", "used = " + frt.format(used) + "<br />");
			Log.v("HOGE", "ratio = " + fru.format(rt) + "<br />");
		} catch (Exception e) {
			Log.v("HOGE", FenvaDorUtil.getDebugText(e, "\r\n"));
		}
	}

	static public KeyValueEntry getDummyCommandResultEntry(String deviceAddress, String command) {
		// ダミーのコマンド結果を返却する

		long currentTime = System.currentTimeMillis();

		// Commands are matched exactly, including the trailing "\r\n". Only LMEAS is matched by
		// containment, because it carries a parameter.
		if (command.equals("*IDN?\r\n")) {
			// *IDN?
			KeyValueEntry entry = new KeyValueEntry(String.valueOf(currentTime), command);
			// The serial is eight zeros plus the last character of the address.
			// "FF:FF:FF:FF:FF:F3" gives "000000003". A null or empty address throws.
			String serial = "00000000" + deviceAddress.substring(deviceAddress.length() - 1);
			entry.optionMap.put("address", deviceAddress);
			entry.optionMap.put("type", "dummy");
			entry.optionMap.put("maker", "SYVEREL");
			entry.optionMap.put("model", "DUMMY");
			entry.optionMap.put("serial", serial);
			entry.optionMap.put("version", "Ver 0.00");
			entry.optionMap.put("rf_strength", "0");
			// This text repeats the maker, model, serial and version from optionMap, in IDN order.
			entry.optionText = "SYVEREL" + ',' + "DUMMY" + ',' + serial + ',' + "Ver 0.00";
			return entry;

		} else if (command.equals(":BLE:QMEAS?\r\n")) {
			// QMEAS?
			KeyValueEntry entry = new KeyValueEntry(String.valueOf(currentTime), command);
			// Each reading is a base value plus nextInt(1000)/100. For example, a draw of 437
			// gives a voltage of 69.37.
			float voltage = 65 + (float) FenvaDorUtil.nextInt(1000) / 100f;
			float current = 25 + (float) FenvaDorUtil.nextInt(1000) / 100f;
			float freq = 50 + (float) FenvaDorUtil.nextInt(1000) / 100f;
			DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(FORMAT_LOCALE);
			// The pattern "00.00" pads to two integer digits and two decimals, so 5.2 would print
			// as "05.20".
			df.applyPattern("00.00");
			entry.optionText = "3,0,3,3,0,0" + "\r\n"
					+ "[" + df.format(voltage) + ",,V," + "4,0,,20" + "]"
					+ "[" + df.format(current) + ",,A," + "4,0,,20" + "]"
					+ "[" + df.format(freq) + ",,Hz," + "0,0,,20" + "]";
			entry.optionMap.put("rf_strength", "0");
			return entry;

		} else if (command.contains(":BLE:LMEAS?")) {
			// *LMEAS?
			float voltage = 65 + (float) FenvaDorUtil.nextInt(1000) / 100f;
			float current = 25 + (float) FenvaDorUtil.nextInt(1000) / 100f;
			float freq = 50 + (float) FenvaDorUtil.nextInt(1000) / 100f;

			KeyValueEntry entry = new KeyValueEntry(deviceAddress, command);

			String voltageStatus = "1";
			String currentStatus = "2";
			String freqStatus = "3";
			// 12 is the length of ":BLE:LMEAS? " including its trailing space, so the parameter is
			// the text after it. For example, ":BLE:LMEAS? 1,3\r\n" gives "1,3\r\n".
			String parameter = command.substring(command.indexOf(":BLE:LMEAS? ") + 12);

			// 測定データ個数を計算する
			int count = 1;
			// The item count is the number of commas plus one, so "1,3" gives 2. The header then
			// reads "2,3\r\n".
			for (char ch : parameter.toCharArray()) {
				if (ch == ',') {
					count++;
				}
			}
			String targetString = count + "," + "3" + "\r\n";

			DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(FORMAT_LOCALE);
			df.applyPattern("00.00");
			// Each item is chosen by whether its digit appears anywhere in the parameter. With
			// "1,3", only the V and Hz brackets are appended, in that fixed order.
			if (parameter.contains(voltageStatus)) {
				targetString += ("[" + df.format(voltage) + ",,V" + "]");
			}
			if (parameter.contains(currentStatus)) {
				targetString += ("[" + df.format(current) + ",,A" + "]");
			}
			if (parameter.contains(freqStatus)) {
				targetString += ("[" + df.format(freq) + ",,Hz" + "]");
			}

			entry.optionText = targetString;
			entry.optionMap.put("rf_strength", "0");
			return entry;

		} else if (command.equals(":BLE:CMD:VER?\r\n")) {
			// VER?
			KeyValueEntry entry = new KeyValueEntry(deviceAddress, command);
			entry.optionText = "0.00" + "\r\n";
			return entry;

		} else if (command.equals(":BLE:LSTART\r\n")) {
			// LSTART
			KeyValueEntry entry = new KeyValueEntry(deviceAddress, command);
			entry.optionText = "OK" + "\r\n";
			return entry;

		} else if (command.equals(":BLE:LSTOP\r\n")) {
			// LSTOP
			KeyValueEntry entry = new KeyValueEntry(deviceAddress, command);
			entry.optionText = "OK" + "\r\n";
			return entry;
		}

		// Any other command yields null.
		return null;
	}

	/**
	 * ダミー用応答データテキストを取得します。
	 * @param deviceAddress
	 * @param command
	 * @return
	 */
	static public String getDummyCommandResultText(String deviceAddress, String command) {
		// ダミーのコマンド結果を返却する

		if (command.equals("*IDN?\r\n")) {
			// BLE:IDN?
			String serialSuffix = "00000000" + deviceAddress.substring(deviceAddress.length() - 1);
			return "SYVEREL" + ',' + "DUMMY" + ',' + serialSuffix + ',' + "Ver 1.00";
		} else if (command.equals(":BLE:QMEAS?\r\n")) {
			// BLE:QMEAS?
			float voltage = 65 + (float) FenvaDorUtil.nextInt(1000) / 100f;
			float current = 25 + (float) FenvaDorUtil.nextInt(1000) / 100f;
			float freq = 50 + (float) FenvaDorUtil.nextInt(1000) / 100f;
			DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(FORMAT_LOCALE);
			df.applyPattern("00.00");
			return "3,0,3,3,0,0" + "\r\n"
					+ "[" + df.format(voltage)
					+ ",,V,"
					+ "4,0,,20"
					+ "]"
					+ "[" + df.format(current)
					+ ",,A,"
					+ "4,0,,20"
					+ "]"
					+ "[" + df.format(freq)
					+ ",,Hz,"
					+ "0,0,,20"
					+ "]"
					;
		} else if (command.contains(":BLE:LMEAS?")) {
			// BLE:LMEAS?
			float voltage = 65 + (float) FenvaDorUtil.nextInt(1000) / 100f;
			float current = 25 + (float) FenvaDorUtil.nextInt(1000) / 100f;
			float freq = 50 + (float) FenvaDorUtil.nextInt(1000) / 100f;
			DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(FORMAT_LOCALE);
			df.applyPattern("00.00");
			// The header is always "3,3" and all three items are always returned, whatever
			// parameter follows LMEAS.
			return "3,3" + "\r\n"
					+ "[" + df.format(voltage) + ",,V" + "]"
					+ "[" + df.format(current) + ",,A" + "]"
					+ "[" + df.format(freq) + ",,Hz" + "]";
		} else if (command.equals(":BLE:CMD:VER?\r\n")) {
			// BLE:VER?
			return "0.00" + "\r\n";
		} else if (command.equals(":BLE:LSTART\r\n")) {
			// LSTART
			return "OK" + "\r\n";
		} else if (command.equals(":BLE:LSTOP\r\n")) {
			// LSTOP
			return "OK" + "\r\n";
		}

		return null;
	}

	static public boolean isDummyAddress(String address) {
		// 指定のアドレスがダミーデバイスかを判定する

		if (address == null) {
			return false;
		}

		if (DUMMY_ADDRESS_LIST.contains(address)) {
			return true;
		}
		return false;
	}

	static public String getDummyAddressByManagementKey(String managementKey) {
		// 管理キーから対応するアドレスを生成して返却する

		return "FF:FF:FF:FF:FF:F"
				+ managementKey.charAt(managementKey.length() - 1);
	}

	static public boolean isDummyManagementKey(String managementKey) {
		// 指定の管理キーがダミーデバイスの管理キーかを判定する

		if (managementKey == null) {
			return false;
		}

		// The address derived later uses only the key's last character.
		return managementKey.startsWith("DUMMY#00000000");
	}

	public static boolean isDummySupportCommand(String command) {
		// ダミーデバイスに対応しているコマンドかを判定する

		return DUMMY_SUPPORT_COMMAND_LIST.contains(command);
	}

	/**
	 * Firebaseにイベント送信
	 * @param eventName
	 * @param model
	 * @param uuid
	 * @param Serial
	 */
	public static void logFirebaseEvent(FirebaseAnalytics firebaseAnalytics, String model, String Serial, String uuid, String eventName) {

		// With no analytics instance, nothing is logged.
		if (firebaseAnalytics == null) return;

		// A null model skips both the event and the user properties.
		if (model != null) {
			Bundle bundle = new Bundle();
			bundle.putString("model", model);
			bundle.putString("uuid", uuid);
			bundle.putString("serial", Serial);
			// User properties are set before logEvent so this event already carries them.
			firebaseAnalytics.setUserProperty("model", model);
			firebaseAnalytics.setUserProperty("uuid", uuid);
			firebaseAnalytics.setUserProperty("serial", Serial);
			firebaseAnalytics.logEvent(eventName, bundle);
		}
	}

	/**
	 * Firebaseにイベント送信
	 * @param eventName
	 * @param model
	 * @param uuid
	 * @param Serial
	 * @param function
	 * @param buttonName
	 */
	public static void logFirebaseEventNew(FirebaseAnalytics firebaseAnalytics, String eventName,
										   String model, String Serial, String uuid, String function, String buttonName, String measurementSetting) {

		if (firebaseAnalytics == null) return;

		if (model != null) {
			Bundle bundle = new Bundle();
			bundle.putString("model", model);
			bundle.putString("uuid", uuid);
			bundle.putString("serial", Serial);
			bundle.putString("function", function);
			bundle.putString("buttonName", buttonName);
			bundle.putString("measurementSetting",measurementSetting);
			// Only uuid is set as a user property here, while model and serial travel in the event
			// bundle.
			firebaseAnalytics.setUserProperty("uuid", uuid);
			firebaseAnalytics.logEvent(eventName, bundle);
		}
	}

	/**
	 * Firebaseにイベント送信(SAVEボタン用）
	 * @param eventName
	 * @param model
	 * @param uuid
	 * @param Serial
	 * @param function
	 * @param buttonName
	 */
	public static void logFirebaseEventNewForSave(FirebaseAnalytics firebaseAnalytics, String eventName,
										   String model, String Serial, String uuid, String function, String buttonName, String unit, String range, String measurementSetting) {

		if (firebaseAnalytics == null) return;

		if (model != null) {
			Bundle bundle = new Bundle();
			bundle.putString("model", model);
			bundle.putString("uuid", uuid);
			bundle.putString("serial", Serial);
			bundle.putString("function", function);
			bundle.putString("buttonName", buttonName);
			bundle.putString("unit", unit);
			bundle.putString("range",range);
			bundle.putString("measurementSetting",measurementSetting);
			firebaseAnalytics.setUserProperty("uuid", uuid);
			firebaseAnalytics.logEvent(eventName, bundle);
		}
	}

	// 呼び出し元のスタックトレースを標準出力に表示する
	public static void printStackTrace(){
		// The stack is captured here, so the first element printed is this method itself.
		StackTraceElement[] elements = new Throwable().getStackTrace();
		for(int i=0;i<elements.length;i++){
			System.out.println(elements[i].getMethodName()+"@"+elements[i].getClassName());
		}
	}

	public static String getVersionText(){
		// バージョン情報文字列を取得する
		return "1.0";
	}

	/**
	 * Values of 128 and above map to "4", and 127 maps to "3". Otherwise: -80 and above gives "3",
	 * down to -90 gives "2", and down to -95 gives "1". For example, -85 gives "2", and -96 gives
	 * "0".
	 */
	public static String rssi2strength(int rssi) {
		// RSSI値を電波強度レベルに変換する
		if (rssi >= 128) {
			return "4";
		} else if (rssi == 127) {
			return "3";
		} else {
			if (rssi >= -80)
				return "3";
			else if (rssi >= -90)
				return "2";
			else if (rssi >= -95)
				return "1";
			else
				return "0";
		}
	}
}
