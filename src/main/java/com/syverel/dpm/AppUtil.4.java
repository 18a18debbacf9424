package com.syverel.dpm;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorSecurityUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.dao.DeviceManager;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppUtil {

	/**
	 * Levels above 0 print stack traces, and levels above 2 also log the JSON and file names.
	 */
	private static int debug = 1;



	/** 外部ストレージディレクトリがサポートされているか */
	public static Boolean isExternalStorageDirectorySupport = null;

	public static boolean checkExternalStorageDirectorySupport(Context context) {
		if (Build.VERSION.SDK_INT >= 29) {
			// From SDK 29 on, shared storage support is decided by a real write, not by the
			// version.
			isExternalStorageDirectorySupport = canSaveExternalStorage();
		}
		else {
			isExternalStorageDirectorySupport = true;
		}

		// Once migration has completed, files always go to the app-specific directory, even where
		// shared storage is writable.
		if (isExternalStorageDirectorySupport) {
			if (isMigrated(context)) {
				// 移行完了
				isExternalStorageDirectorySupport = false;
			}
		}

		return isExternalStorageDirectorySupport;
	}

	public static boolean canSaveExternalStorage() {
		String fileDirPath = FenvaDorAndroidUtil.getSaveExternalStorageFileName("SYVEREL_DPM/");
		if (!fileDirPath.endsWith("/")) {
			fileDirPath += "/";
		}
		// The probe file is written to the shared folder and is left in place after the check.
		File file = new File(fileDirPath, "dummy.json");
		try {
			if (FenvaDorUtil.writeFile(file, "{}".getBytes("UTF-8"))) {
				// 保存できる
				return true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// 保存できない
		return false;
	}

	public static boolean isMigrated(Context context) {
		return FenvaDorAndroidUtil.getPreferenceValue(context, "PREF_MIGRATION", false);
	}

	public static boolean isRfStrengthMigrated(Context context) {
		return FenvaDorAndroidUtil.getPreferenceValue(context, "PREF_MIGRATION_RF_STRENGTH", false);
	}

	public static String getFunctionFilePath(Context context) {
		return getAppFilePath(context, "function.json");
	}

	public static List<Map> getListMap(String path, String key) {
		Map map;
		try {
			map = file2json2map(new File(path));
		}
		catch (Exception e) {
			if (debug > 0) e.printStackTrace();
			map = new HashMap();
		}
		if (debug > 2) Log.v("HOGE", "data "+ key +" : "+ map);
		// A read failure, an empty object and a missing key all give null, so callers can't tell
		// them apart.
		if ((map == null) || (map.size() == 0)) {
			return null;
		}
		return (List) map.get(key);
	}

	public static List<String> getListString(String path, String key) {
		Map map;
		try {
			map = file2json2map(new File(path));
		}
		catch (Exception e) {
			if (debug > 0) e.printStackTrace();
			map = new HashMap();
		}
		if (debug > 2) Log.v("HOGE", "data "+ key +" : "+ map);
		if ((map == null) || (map.size() == 0)) {
			return null;
		}
		return (List) map.get(key);
	}

	public static List<Map> getFunctionListMap(Context context) {
		return getListMap(getFunctionFilePath(context), "function");
	}

	public static String getImportErrorMessage(AppDBConnection appDBConnection, String importKind, Map importData) {
		if ("drawing_temp".equals(importData.get("type"))) {
			// An unparsable count becomes -1. At most 10 drawing_temp records are allowed before
			// import is refused.
			int count = FenvaDorUtil.s2i(appDBConnection.getMeasurementDataCount((String) importData.get("type"), "drawing"), -1);
			if (count == -1) {
				return "IMPORT_ERROR_INVALID";
			}
			if (count >= 10) {
				return "IMPORT_ERROR_LIMIT_COUNT";
			}
		}
		return null;
	}

	public static boolean setFunctionListMap(Context context,
										   List<KeyValueEntry> items) {

		//items to map_list
		List<Map> map_list = new ArrayList();
		for (int i = 0, size = items.size(); i < size; i++) {
			KeyValueEntry item = items.get(i);
			Map map = new HashMap();
			map.put("type", item.key);
			if (item.isSelected) {
				// The selection is stored as the string "yes" or "no", not as a JSON boolean.
				map.put("$isSelected", "yes");
			}
			else {
				map.put("$isSelected", "no");
			}
			map_list.add(map);
		}

		Map map = new HashMap();
		map.put("function", map_list);

		//write
		try {
			String jsontext = map2json2text(map);
			if (debug > 2) Log.v("HOGE", "json="+ jsontext);

			boolean result = FenvaDorUtil.writeFile(getFunctionFilePath(context), jsontext.getBytes("UTF-8"));
			if (debug > 2) Log.v("HOGE", "write function json : "+ result);
			return result;
		}
		catch (Exception e) {
			return false;
		}
	}

	public static String getFunctionAppFilePath(Context context) {
		return getAppFilePath(context, "app.json");
	}

	public static String getAppFileDirPath(Context context, String dirPath) {
		// The result is computed once and cached in the static field. Later calls reuse it until
		// the check is run again.
		if (isExternalStorageDirectorySupport == null) {
			checkExternalStorageDirectorySupport(context);
		}
		return getAppFileDirPath(context, dirPath, isExternalStorageDirectorySupport);
	}

	public static String getAppFileDirPath(Context context, String dirPath, boolean isExternalStorageDirectorySupport) {
		String base;
		if (isExternalStorageDirectorySupport) {
			base = FenvaDorAndroidUtil.getSaveExternalStorageFileName(dirPath);
		}
		else {
			// Without shared storage, the "SYVEREL_DPM/" prefix is dropped. For example,
			// "SYVEREL_DPM/.app/" becomes ".app" under the app's external files directory.
			base = context.getExternalFilesDir(FenvaDorUtil.replace(dirPath, "SYVEREL_DPM/", "")).getAbsolutePath();
		}
		if (!base.endsWith("/")) {
			base += "/";
		}
		return base;
	}

	public static String getAppFilePath(Context context, String name) {
		return getAppFileDirPath(context, "SYVEREL_DPM/.app/") + name;
	}

	/**
	 * There are three outcomes: null on any read or hash error, "" when help.json has no help key,
	 * and otherwise the help folder for that key.
	 */
	public static String getHelpPath(Context context) {
		try {
			Map map = file2map(new File(getAppFilePath(context, "help.json")));
			String helpKey = (String) map.get("help");
			if (!FenvaDorUtil.isNullOrNone(helpKey)) {
				return getHelpPath(context, helpKey);
			}
		}
		catch (Exception e) {
			return null;
		}

		return "";
	}

	public static String getHelpPath(Context context, String path) {
		String ret = getAppFileDirPath(context, "SYVEREL_DPM/.app/");
		try {
			String sha1 = FenvaDorSecurityUtil.sha1sum(path);
			// Each help key gets its own folder named by its SHA-1, which ends with "/".
			return ret + "help" + "/" + sha1 + "/";
		}
		catch (Exception e) {
			return null;
		}
	}

	public static String getSegmentFilePath(Context context) {
		return getAppFilePath(context, "segment.json");
	}

	public static String getDevicesFilePath(Context context) {
		return getAppFilePath(context, "devices.json");
	}

	public static List<Map> getDevicesListMap(Context context) {
		return getListMap(getDevicesFilePath(context), "devices");
	}

	public static String getDeviceBlackListFilePath(Context context) {
		return getAppFilePath(context, "device_black_list.json");
	}

	public static boolean setBlackList(Context context, List<String > items) {
		return setListMap(getDeviceBlackListFilePath(context), "devices", items);
	}

	public static List<KeyValueEntry> getBlackList(Context context) {
		List<String > items = getListString(getDeviceBlackListFilePath(context), "devices");

		List<KeyValueEntry> ret = new ArrayList();
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				ret.add(new KeyValueEntry(items.get(i), items.get(i)));
			}
		}

		return ret;
	}

	public static String getDeviceFilePath(Context context) {
		return getAppFilePath(context, "device.json");
	}

	public static List<Map> getDeviceListMap(Context context) {
		return getListMap(getDeviceFilePath(context), "device");
	}

	public static List<Map> getSegmentListMap(Context context) {
		return getListMap(getSegmentFilePath(context), "segment");
	}

	public static String getSegmentIconFilePath(Context context, String iconHash) {
		return getIconFilePath(context, iconHash, "segment");
	}

	public static String getIconFilePath(Context context, String path, String dir) {
		String ret = getAppFileDirPath(context, "SYVEREL_DPM/.app/");

		// The path must contain a "."; otherwise substring(-1) throws. The extension is kept and
		// any "/" is removed from it, so "icons/a.png" becomes "<sha1>.png".
		String postfix = path.substring(path.lastIndexOf("."));
		postfix = FenvaDorUtil.replace(postfix, "/", "");
		try {
			String sha1 = FenvaDorSecurityUtil.sha1sum(path);
			return ret + dir + "/" + sha1 + postfix;
		}
		catch (Exception e) {
			return null;
		}
	}

	public static String getFunctionAppIconFilePath(Context context, String path) {
		return getIconFilePath(context, path, "icon");
	}

	public static String getDeviceFirmwareSavePath(Context context) {
		return getAppFileDirPath(context, "SYVEREL_DPM/.data/")+ "firmware";
	}

	public static String getDeviceFirmwareFilePath(Context context, String firmwareFileName) {
		return getDeviceFirmwareSavePath(context) + "/" + firmwareFileName;
	}

	public static int getDeviceFirmwareVersion(String firmwareFileName) {
		if (firmwareFileName == null) {
			return -1;
		}
		// The version is the digits after the last "V" (or the last "W" if there is no "V") up to
		// the last "." or the end. "ABCV123.bin" gives 123, and anything unparsable gives -1. The
		// match is case-sensitive, which is why callers uppercase the name first.
		int index = firmwareFileName.lastIndexOf("V");
		if (index == -1) {
			index = firmwareFileName.lastIndexOf("W");
			if (index == -1) {
				return -1;
			}
		}

		int lastIndex = firmwareFileName.lastIndexOf(".");
		if (lastIndex == -1) {
			lastIndex = firmwareFileName.length();
		}
		return FenvaDorUtil.s2i(firmwareFileName.substring(index + 1, lastIndex), -1);
	}

	/**
	 * Formats with two digits after the point. 5 gives "0.05", 12 gives "0.12", 123 gives "1.23",
	 * and 1234 gives "1.234".
	 */
	public static String getVersionText(int version) {
		String versionString = String.valueOf(version);
		if (versionString.length() == 1) {
			return "0.0" + versionString;
		}
		if (versionString.length() == 2) {
			return "0." + versionString;
		}
		return versionString.charAt(0) + "." + versionString.substring(1);
	}

	public static String getDeviceFirmwareTarget(String firmwareFileName) {
		if (firmwareFileName == null) {
			return "";
		}
		int index = firmwareFileName.lastIndexOf("V");
		if (index == -1) {
			index = firmwareFileName.lastIndexOf("W");
			if (index == -1) {
				return "";
			}
		}
		return firmwareFileName.substring(0, index + 1);
	}

	public static void checkDeviceFirmwareFile(Context context) {
		File dir = new File(getDeviceFirmwareSavePath(context));
		File files[] = dir.listFiles();
		if ((files == null) || (files.length == 0)) {
			Log.v("HOGE", "no DeviceFirmwareFile");
			return;
		}
		for (int i = 0; i < files.length; i++) {
			Log.v("HOGE", "DeviceFirmwareFile[" + i + "]=" + files[i].getName());
		}
	}

	public static int removeDeviceFirmwareFile(Context context, List<File> saveFirmFileList) {
		File dir = new File(getDeviceFirmwareSavePath(context));
		File files[] = dir.listFiles();
		if (files == null) {
			return -999999;
		}
		int removeCount = 0;
		for (int i=0; i < files.length; i++) {
			// Matching uses File.equals, so kept files must use the same path form as this
			// listing. -999999 marks a folder that can't be listed.
			if (! saveFirmFileList.contains(files[i])) {
				if (files[i].delete()) {
					removeCount++;
				}
			}
		}
		return removeCount;
	}

	public static String getDeviceFirmwareUpdateFilePath(Context context, String firmFileName) {
		if (debug > 2) Log.v("HOGE", "getDeviceFirmwareUpdateFilePath : firmFileName = "+ firmFileName);
		File dir = new File(getDeviceFirmwareSavePath(context));
		File files[] = dir.listFiles();
		if (files == null) {
			return null;
		}

		String firmwareTarget = getDeviceFirmwareTarget(firmFileName).toUpperCase();
		// The V and W forms of a name are both accepted: for "ABCV123.BIN" the target is "ABCV"
		// and the second target is "ABCW", so files starting with either one are candidates.
		String firmwareTarget2 = firmwareTarget.isEmpty() ? "" : firmwareTarget.substring(0, firmwareTarget.length() - 1) + "W";
		if (debug > 2) Log.v("HOGE", "getDeviceFirmwareUpdateFilePath : firmwareTarget = "+ firmwareTarget);
		if (FenvaDorUtil.isNullOrNone(firmwareTarget)) {
			//FirmwareTargetが無いファイルは処理しない
			return null;
		}

		String ret = "";
		// Only a file with a strictly higher version than the given name replaces the result, so
		// this returns "" when nothing newer exists and null when the folder can't be listed or
		// the name has no target.
		int latestVersion = getDeviceFirmwareVersion(firmFileName);
		for (int i=0; i < files.length; i++) {
			String upperCasename = files[i].getName().toUpperCase();
			if (debug > 2) Log.v("HOGE", "fileName = "+ upperCasename);

			if ((upperCasename.startsWith(firmwareTarget)) || (upperCasename.startsWith(firmwareTarget2))) {
				int version = getDeviceFirmwareVersion(upperCasename);
				if (version > latestVersion) {
					ret = files[i].getAbsolutePath();
					latestVersion = version;
				}
			}
		}
		return ret;
	}

	public static List<Map> getFunctionAppListMap(Context context) {
		return getListMap(getFunctionAppFilePath(context), "app");
	}

	public static boolean setListMap(String path,
										 String key, List list) {

		Map map = new HashMap();
		map.put(key, list);

		return setMap(path, key, map);
	}

	public static boolean setMap(String path,
								 String key, Map map) {
		//write
		try {
			String jsontext = map2json2text(map);
			if (debug > 2) Log.v("HOGE", "json="+ jsontext);

			boolean result = FenvaDorUtil.writeFile(path, jsontext.getBytes("UTF-8"));
			if (debug > 2) Log.v("HOGE", "write "+ key +" json : "+ result);
			return result;
		}
		catch (Exception e) {
			return false;
		}
	}

	public static boolean setHelpMap(Context context,
								 Map<String, String> map) {
		//write
		try {
			String jsontext = map2json2text(map);
			if (debug > 2) Log.v("HOGE", "json="+ jsontext);

			boolean result = FenvaDorUtil.writeFile(getAppFilePath(context, "help.json"), jsontext.getBytes("UTF-8"));
			if (debug > 2) Log.v("HOGE", "write help json : "+ result);
			return result;
		}
		catch (Exception e) {
			return false;
		}
	}

	public static boolean setDeviceListMap(Context context,
										   List<Map> items) {

		return setListMap(getDeviceFilePath(context), "device", items);
	}

	public static boolean setSegmentListMap(Context context,
											List<Map> items) {

		return setListMap(getSegmentFilePath(context), "segment", items);
	}

	public static boolean setFunctionAppListMap(Context context,
											List<KeyValueEntry> items) {

		//items to map_list
		List<Map> list = new ArrayList();
		for (int i = 0, size = items.size(); i < size; i++) {
			KeyValueEntry item = items.get(i);
			Map map = new HashMap(item.optionMap);
			if (item.isSelected) {
				map.put("$isSelected", "yes");
			}
			else {
				map.put("$isSelected", "no");
			}

			// These entries are dropped from the copy before writing, so they never reach
			// app.json. The entry's own optionMap is left untouched.
			map.remove("$VIEW");
			map.remove("$PARENT");

			list.add(map);
		}

		return setListMap(getFunctionAppFilePath(context), "app", list);
	}

	public static String getDataSavePath(Context context, String dataFileId) {
		StringBuilder ret = new StringBuilder();
		if (dataFileId.startsWith("cloud://")) {
			// クラウドストレージ
			ret.append(getAppFileDirPath(context, "SYVEREL_DPM/.cloud/user/"));
			ret.append(dataFileId.substring("cloud://".length()));
		}
		else {
			ret.append(getAppFileDirPath(context, "SYVEREL_DPM/.data/"));
			ret.append(dataFileId);
		}
		return ret.toString();
	}

	public static File getDataContentFile(Context context, MeasurementData data) {
		return getTargetContentFile(context, data);
	}

	public static long getDataSize(Context context, MeasurementData data) {
		String dataFileId = (String) data.get("folder");
		File dir = new File(getDataSavePath(context, dataFileId));
		// Only the direct children are summed, without recursion. An empty folder gives 0 and a
		// path that is not a folder gives -1.
		if (dir.isDirectory()) {
			File files[] = dir.listFiles();
			if ((files == null) || (files.length == 0)) {
				return 0;
			}
			long size = 0L;
			for (int i=0; i < files.length; i++) {
				size += files[i].length();
			}
			return size;
		}
		return -1L;
	}

	public static String getFileSizeText(long size) {
		//1GB以上
		final long GIGABYTE = 1 * 1024 * 1024 * 1024;
		//1MB以上
		final long MEGABYTE = 1 * 1024 * 1024;
		//1KB以上
		final long KILOBYTE = 1 * 1024;

		BigDecimal value = new BigDecimal(String.valueOf(size));
		if (size >= GIGABYTE) {
			// The value is divided with 16 digits (FLOOR), then rounded HALF_UP to one decimal.
			// 1536 gives "1.5KB" and 1048575 gives "1024.0KB", because it stays below the MB
			// threshold.
			return value.divide(new BigDecimal(String.valueOf(GIGABYTE)), 16, RoundingMode.FLOOR).setScale(1, RoundingMode.HALF_UP).toPlainString() + "GB";
		}
		if (size >= MEGABYTE) {
			return value.divide(new BigDecimal(String.valueOf(MEGABYTE)), 16, RoundingMode.FLOOR).setScale(1, RoundingMode.HALF_UP).toPlainString() + "MB";
		}
		if (size >= KILOBYTE) {
			return value.divide(new BigDecimal(String.valueOf(KILOBYTE)), 16, RoundingMode.FLOOR).setScale(1, RoundingMode.HALF_UP).toPlainString() + "KB";
		}
		return String.valueOf(size) + "B";
	}

	public static File getDataContentFile(Context context, MeasurementData data, String fileName) {
		String dataFileId = (String) data.get("folder");
		// A folder stored as the text "null" counts the same as a missing folder.
		if ((!FenvaDorUtil.isNullOrNone(dataFileId)) && (!"null".equals(data.get("folder")))) {
			File dir = new File(getDataSavePath(context, dataFileId));
			if (dir.isDirectory()) {
				File files[] = dir.listFiles();
				if ((files == null) || (files.length == 0)) {
					return null;
				}

				if (FenvaDorUtil.isNullOrNone(fileName)) {
					//最初のファイルを返します。
					return files[0];
				}
				String searchMode = "";
				/*
				 * *～：*より後の文字と一致
				 * ～*：*より前の文字と一致
				 * それ以外：一致
				 */
				if (fileName.charAt(0) == '*') {
					searchMode = "endsWith";
					fileName = fileName.substring(1);
				}
				else if (fileName.charAt(fileName.length() - 1) == '*') {
					searchMode = "startsWith";
					fileName = fileName.substring(0, fileName.length() - 1);
				}

				for (int i = 0; i < files.length; i++) {
					// Only the listed name is lowercased, so a pattern needs to be lowercase to
					// match. A leading "*" takes precedence over a trailing one, and only one "*"
					// is stripped.
					String name = files[i].getName().toLowerCase();

					if ("endsWith".equals(searchMode)) {
						if (name.endsWith(fileName)) {
							//一致したファイルを返します。
							return files[i];
						}
					}
					else if ("startsWith".equals(searchMode)) {
						if (name.startsWith(fileName)) {
							//一致したファイルを返します。
							return files[i];
						}
					}
					else {
						if (name.equals(fileName)) {
							//一致したファイルを返します。
							return files[i];
						}
					}
				}
			}

		}
		return null;
	}

	public static boolean isImage(String fileName) {
		if (FenvaDorUtil.isNullOrNone(fileName)) {
			return false;
		}
		// The extension check ignores case.
		String fileName2 = fileName.toLowerCase();
		if (fileName2.endsWith(".jpg")) {
			return true;
		}
		if (fileName2.endsWith(".jpeg")) {
			return true;
		}
		if (fileName2.endsWith(".png")) {
			return true;
		}
		if (fileName2.endsWith(".gif")) {
			return true;
		}
		return false;
	}

	/**
	 * 対象データのファイル形式に応じたファイルをセットした ByteArray を返します。
	 * @param context
	 * @param deviceManager
	 * @param data
	 * @return
	 */
	public static byte[] convertFile(Context context, DeviceManager deviceManager, MeasurementData data) throws Exception {
		String type = (String) data.get("type");

		if (type.endsWith("_img")) {
			File file = getDataContentFile(context, data);
			// This check is case-sensitive, so a ".JPG" file is decoded and re-encoded like any
			// other image. Other images are re-encoded as JPEG at quality 100.
			if (file.getName().endsWith(".jpg")) {
				return FenvaDorUtil.getFileByteArray(file);
			}

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			BitmapFactory.decodeFile(file.getAbsolutePath()).compress(Bitmap.CompressFormat.JPEG, 100, os);
			byte[] bytes = os.toByteArray();
			return bytes;
		}
		else if (type.equals("pdf")) {
			File file = getDataContentFile(context, data);
			return FenvaDorUtil.getFileByteArray(file);
		}
		else {
			ByteArrayOutputStream os = new ByteArrayOutputStream();

			//UTF-8のBOM有り
			byte bom[] = new byte[]{(byte)0xEF, (byte)0xBB, (byte)0xBF};
			// The BOM lets spreadsheet programs detect UTF-8 when they open the CSV.
			os.write(bom);

			String csv = convertCSV(context, deviceManager, data);
			os.write(csv.getBytes("UTF-8"));

			return os.toByteArray();
		}
	}

}
