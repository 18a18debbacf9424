package com.syverel.dpm;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

public class AppUtil {

	/**
	 * Fixed to en_US so both formats always use '.' as the decimal point whatever the device
	 * locale is.
	 */
	private static final Locale FORMAT_LOCALE = new Locale("en", "US");

	/**
	 * The cast is needed for applyPattern; the formats are shared static instances.
	 */
	public static DecimalFormat MEAS_VALUE_FORMAT = (DecimalFormat)NumberFormat.getNumberInstance(FORMAT_LOCALE);
	public static DecimalFormat CHART_VALUE_FORMAT = (DecimalFormat)NumberFormat.getNumberInstance(FORMAT_LOCALE);

	static{
		// Fixed mantissa of four significant digits with a two-digit exponent, e.g. 12345.6 gives
		// "1.235E04" and 0.00123 gives "1.230E-03".
		MEAS_VALUE_FORMAT.applyPattern("0.000E00");
		// There is no grouping comma, and at most three decimals with trailing zeros dropped, e.g.
		// 1234.5 gives "1234.5" and 0.12345 gives "0.123". The '#' signs do not cap the integer
		// digits.
		CHART_VALUE_FORMAT.applyPattern("########0.###");
	}	
	
	public static final int REQUEST_KEY_WORD_EDIT;
	public static final int REQUEST_KEY_WORD_DELETE;
	public static final int REQUEST_MEMO_EDIT;
	public static final int REQUEST_DATA_SEARCH;
	public static final int REQUEST_DATA_DELETE;
	public static final int REQUEST_DATA_VIEWER;
	public static final int REQUEST_REPORT_LOGO_SELECT;
	public static final int REQUEST_REPORT_PAGE_ORDER_SELECT;
	public static final int REQUEST_DATA_CONFIRM;

	public static final int REQUEST_BATTERY_THRESHOLD_EDIT;
	public static final int REQUEST_DEVICE_BLACK_LIST;

	public static final int REQUEST_DEVICE_EDIT;

	public static final int REQUEST_MEASUREMENT_SETTINGS;
	public static final int REQUEST_MEASUREMENT_CHANNEL_CALCULUS;

	public static final int REQUEST_ENABLE_BLUETOOTH;

	public static final int REQUEST_BATTERY_MEMORY_LIST;

	public static final int REQUEST_IMPORT_FILE_SELECTOR;

	public static final int REQUEST_BATTERY_THRESHOLD_LIST;

	public static final int REQUEST_COMPARATOR_CRETERIA_EDIT;
	public static final int REQUEST_MEASUREMENT_START;

	public static final int REQUEST_ENERGYCHECK_SETTINGS;
	public static final int REQUEST_ENERGYCHECK_MAP;	
	public static final int REQUEST_ENERGYCHECK_IMAGE_VIEWER;	
	public static final int REQUEST_ENERGYCHECK_MAP_IMAGE_VIEWER;	
	public static final int REQUEST_ENERGYCHECK_STEP_MEASURE;	
	public static final int REQUEST_LUX_WORK_EDIT;
	public static final int REQUEST_LUX_PICTURE_SELECT;
	public static final int REQUEST_LUX_PDF_IMAGE_SELECTOR;
	public static final int REQUEST_LUX_PICTURE_CAMERA;
	public static final int REQUEST_LUX_MEASURE;

	public static final int REQUEST_HARMONIC_SETTINGS;
	public static final int REQUEST_HARMONIC_LOGGING_SETTINGS;

	public static final int REQUEST_DRAWING_SELECT_PICTURE;
	public static final int REQUEST_DRAWING_WORK_EDIT;
	public static final int REQUEST_DRAWING_PICTURE_SELECT;
	public static final int REQUEST_DRAWING_PICTURE_CAMERA;
	public static final int REQUEST_DRAWING_PDF_IMAGE_SELECTOR;
	public static final int REQUEST_DRAWING_MEASURE;
	public static final int REQUEST_DRAWING_SELECT_DEVICE;
	public static final int REQUEST_DRAWING_VALUE_EDIT;
	public static final int REQUEST_DRAWING_SELECT_TEMPLATE_LIST;
	public static final int REQUEST_DRAWING_EDIT_TEMPLATE;
	public static final int REQUEST_DRAWING_CREATE_TEMPLATE;

	public static final int REQUEST_EVENT_DATA_LIST;
	public static final int REQUEST_EVENT_DATA_DETAIL;
	public static final int REQUEST_EVENT_IMPORT;

	public static final int REQUEST_MEASUREMENT_CAMERA;
	public static final int REQUEST_MEASUREMENT_PHOTO_VIEWER;
	public static final int REQUEST_MEASUREMENT_MAP;
	public static final int REQUEST_MEASUREMENT_MAP_IMAGE_VIEWER;
	public static final int REQUEST_IMPORT_PICTURE_SELECT;
	public static final int REQUEST_IMPORT_HOK_SELECT;

	public static final int REQUEST_VECTOR_COMPARISON_SELECT;
	public static final int REQUEST_VECTOR_DATA_LIST;

	public static final int REQUEST_FIRMWARE_VERSION_UP;

	public static final int REQUEST_BATTERY_PROFILE_EDIT;
	public static final int REQUEST_BATTERY_PROFILE_LIST;
	public static final int REQUEST_BATTERY_PROFILE_CONFIRM;

	public static final int REQUEST_CLOUD_LOGIN;
	public static final int REQUEST_CLOUD_ACCOUNT;
	public static final int REQUEST_CLOUD_PICTURE_SELECT;
	public static final int REQUEST_CLOUD_ALARM_SETTING;
	public static final int REQUEST_CLOUD_UPLOAD_FILE_SELECT;
	public static final int REQUEST_CLOUD_DATA_LIST;

	public static final int REQUEST_DEVICE_LIST_DOWNLOAD;

	public static final int REQUEST_PERMISSION;
	public static final int REQUEST_PERMISSION_STORAGE;
	public static final int REQUEST_PERMISSION_BLUETOOTH;

	// Request codes count up one by one from 18902 in this order.
	static {
		int index = 1;
		REQUEST_KEY_WORD_EDIT = 18901 + index++;
		REQUEST_KEY_WORD_DELETE = 18901 + index++;
		REQUEST_MEMO_EDIT = 18901 + index++;
		REQUEST_DATA_SEARCH = 18901 + index++;
		REQUEST_DATA_DELETE = 18901 + index++;
		REQUEST_DATA_VIEWER = 18901 + index++;
		REQUEST_REPORT_LOGO_SELECT = 18901 + index++;
		REQUEST_REPORT_PAGE_ORDER_SELECT = 18901 + index++;
		REQUEST_DATA_CONFIRM = 18901 + index++;

		REQUEST_BATTERY_THRESHOLD_EDIT = 18901 + index++;
		REQUEST_DEVICE_BLACK_LIST = 18901 + index++;

		REQUEST_DEVICE_EDIT = 18901 + index++;

		REQUEST_MEASUREMENT_SETTINGS = 18901 + index++;
		REQUEST_MEASUREMENT_CHANNEL_CALCULUS = 18901 + index++;

		REQUEST_ENABLE_BLUETOOTH = 18901 + index++;

		REQUEST_BATTERY_MEMORY_LIST = 18901 + index++;

		REQUEST_IMPORT_FILE_SELECTOR = 18901 + index++;

		REQUEST_BATTERY_THRESHOLD_LIST = 18901 + index++;

		REQUEST_COMPARATOR_CRETERIA_EDIT = 18901 + index++;
		REQUEST_MEASUREMENT_START = 18901 + index++;

		REQUEST_ENERGYCHECK_SETTINGS = 18901 + index++;
		REQUEST_ENERGYCHECK_MAP = 18901 + index++;
		REQUEST_ENERGYCHECK_IMAGE_VIEWER = 18901 + index++;
		REQUEST_ENERGYCHECK_MAP_IMAGE_VIEWER = 18901 + index++;
		REQUEST_ENERGYCHECK_STEP_MEASURE = 18901 + index++;
		REQUEST_LUX_WORK_EDIT = 18901 + index++;
		REQUEST_LUX_PICTURE_SELECT = 18901 + index++;
		REQUEST_LUX_PDF_IMAGE_SELECTOR = 18901 + index++;
		REQUEST_LUX_PICTURE_CAMERA = 18901 + index++;
		REQUEST_LUX_MEASURE = 18901 + index++;

		REQUEST_HARMONIC_SETTINGS = 18901 + index++;
		REQUEST_HARMONIC_LOGGING_SETTINGS = 18901 + index++;

		REQUEST_DRAWING_SELECT_PICTURE = 18901 + index++;
		REQUEST_DRAWING_WORK_EDIT = 18901 + index++;
		REQUEST_DRAWING_PICTURE_SELECT = 18901 + index++;
		REQUEST_DRAWING_PICTURE_CAMERA = 18901 + index++;
		REQUEST_DRAWING_PDF_IMAGE_SELECTOR = 18901 + index++;
		REQUEST_DRAWING_MEASURE = 18901 + index++;
		REQUEST_DRAWING_SELECT_DEVICE = 18901 + index++;
		REQUEST_DRAWING_VALUE_EDIT = 18901 + index++;
		REQUEST_DRAWING_SELECT_TEMPLATE_LIST = 18901 + index++;
		REQUEST_DRAWING_EDIT_TEMPLATE = 18901 + index++;
		REQUEST_DRAWING_CREATE_TEMPLATE = 18901 + index++;

		REQUEST_EVENT_DATA_LIST = 18901 + index++;
		REQUEST_EVENT_DATA_DETAIL = 18901 + index++;
		REQUEST_EVENT_IMPORT = 18901 + index++;

		REQUEST_MEASUREMENT_CAMERA = 18901 + index++;
		REQUEST_MEASUREMENT_PHOTO_VIEWER = 18901 + index++;
		REQUEST_MEASUREMENT_MAP = 18901 + index++;
		REQUEST_MEASUREMENT_MAP_IMAGE_VIEWER = 18901 + index++;
		REQUEST_IMPORT_PICTURE_SELECT = 18901 + index++;
		REQUEST_IMPORT_HOK_SELECT = 18901 + index++;

		REQUEST_VECTOR_COMPARISON_SELECT = 18901 + index++;
		REQUEST_VECTOR_DATA_LIST = 18901 + index++;

		REQUEST_FIRMWARE_VERSION_UP = 18901 + index++;

		REQUEST_BATTERY_PROFILE_EDIT = 18901 + index++;
		REQUEST_BATTERY_PROFILE_LIST = 18901 + index++;
		REQUEST_BATTERY_PROFILE_CONFIRM = 18901 + index++;

		REQUEST_CLOUD_LOGIN = 18901 + index++;
		REQUEST_CLOUD_ACCOUNT = 18901 + index++;
		REQUEST_CLOUD_PICTURE_SELECT = 18901 + index++;
		REQUEST_CLOUD_ALARM_SETTING = 18901 + index++;
		REQUEST_CLOUD_UPLOAD_FILE_SELECT = 18901 + index++;
		REQUEST_CLOUD_DATA_LIST = 18901 + index++;

		REQUEST_DEVICE_LIST_DOWNLOAD = 18901 + index++;

		REQUEST_PERMISSION = 18901 + index++;
		REQUEST_PERMISSION_STORAGE = 18901 + index++;
		REQUEST_PERMISSION_BLUETOOTH = 18901 + index++;
		REQUEST_PERMISSION_CAMERA = 18901 + index++;
		REQUEST_PERMISSION_LOCATION = 18901 + index++;

		REQUEST_GROUNDFALUT_SETTINGS = 18901 + index++;
		REQUEST_MEMORYDOWNLOAD_LIST = 18901 + index++;

		REQUEST_HIDSET_VALUE_SELECTOR = 18901 + index++;
		REQUEST_HIDSET_EDIT = 18901 + index++;
		// When REQUEST_HIDSET_EDIT takes its code, index moves on to 75. REQUEST_HIDSET_LIST then
		// uses 18901 + 75 = 18976 without another increment, and REQUEST_INDEX (76) is the offset
		// after it. The codes span 18902 to 18976, and inserting a line anywhere above renumbers
		// every code after it.
		REQUEST_INDEX = index + 1;
		REQUEST_HIDSET_LIST = 18901 + index;

		//BLEケーブル／無線ACアダプタの対応コマンドバージョン
		CHECK_HOK_CMD_VER = new BigDecimal("1.03");
		// Built from strings, so each version has an exact two-place scale. BigDecimal.equals also
		// compares scale, so 1.01 and 1.010 are equal only under compareTo.
		CHECK_BLE_CMD_VER = new BigDecimal("1.01");

		//BLEケーブル／無線ACアダプタのBluetoothデバイスのダミーMACアドレス一覧
		DUMMY_ADDRESS_LIST =
			new ArrayList<String>(Arrays.asList("FF:FF:FF:FF:FF:F1",
												"FF:FF:FF:FF:FF:F2",
												"FF:FF:FF:FF:FF:F3",
												"FF:FF:FF:FF:FF:F4"));

		//ダミーアドレス使用機器が対応しているコマンド一覧
		DUMMY_SUPPORT_COMMAND_LIST =
			new ArrayList<String>(Arrays.asList(":BLE:QMEAS?\r\n",
												":BLE:LMEAS?",
												":BLE:LSTOP\r\n",
												"*IDN?\r\n",
												":BLE:CMD:VER?\r\n",
												":BLE:LSTART\r\n"));

		// Field names of one channel value, in this order.
		CHANNEL_VALUE_KEYS = new String[]{ "value", "si", "unit", "function", "mode", "status1", "status2" };
		// LinkedHashMap keeps the prefixes in ascending order from f to T. The empty key is the
		// factor 1 for a bare unit. Keys are case-sensitive, so "m" (0.001) and "M" (1000000)
		// differ, e.g. 12.5 with "k" is 12500.
		SI_MAP = new LinkedHashMap<String, BigDecimal>();
		SI_MAP.put("f", new BigDecimal("0.000000000000001"));
		SI_MAP.put("p", new BigDecimal("0.000000000001"));
		SI_MAP.put("n", new BigDecimal("0.000000001"));
		SI_MAP.put("u", new BigDecimal("0.000001"));
		SI_MAP.put("m", new BigDecimal("0.001"));
		SI_MAP.put("", new BigDecimal("1"));	
		SI_MAP.put("k", new BigDecimal("1000"));
		SI_MAP.put("M", new BigDecimal("1000000"));
		SI_MAP.put("G", new BigDecimal("1000000000"));
		SI_MAP.put("T", new BigDecimal("1000000000000"));

		BATTERY_COLOR_MAP = new HashMap<String, String>();
		// Eight hex digits with the alpha byte first. The r_w and v_w entries hold the same value.
		BATTERY_COLOR_MAP.put("color_r", "FF649664");
		BATTERY_COLOR_MAP.put("color_v", "FF646496");
		BATTERY_COLOR_MAP.put("color_t", "FF966464");
		BATTERY_COLOR_MAP.put("color_r_w", "FFFFFF00");
		BATTERY_COLOR_MAP.put("color_r_f", "FFFF0000");
		BATTERY_COLOR_MAP.put("color_v_w", "FFFFFF00");

		BATTERY_UNIT_MAP = new HashMap<String, String>();
		// A key is a quantity alone or "quantity|setting". Only temperature changes with the
		// setting, with 1, the degree-F symbol or "F" giving Fahrenheit. Keys not listed return
		// null from get.
		BATTERY_UNIT_MAP.put("resistance", "\u03A9");	//Ω
		BATTERY_UNIT_MAP.put("resistance|0", "\u03A9");	//Ω
		BATTERY_UNIT_MAP.put("resistance|1", "\u03A9");	//Ω

		BATTERY_UNIT_MAP.put("voltage", "V");	//V
		BATTERY_UNIT_MAP.put("voltage|0", "V");	//V
		BATTERY_UNIT_MAP.put("voltage|1", "V");	//V

		BATTERY_UNIT_MAP.put("temperature", "\u2103");		//℃
		BATTERY_UNIT_MAP.put("temperature|0", "\u2103");	//℃
		BATTERY_UNIT_MAP.put("temperature|1", "\u2109");	//℉
		BATTERY_UNIT_MAP.put("temperature|\u2103", "\u2103");	//℃
		BATTERY_UNIT_MAP.put("temperature|\u2109", "\u2109");	//℉
		BATTERY_UNIT_MAP.put("temperature|C", "\u2103");	//℃
		BATTERY_UNIT_MAP.put("temperature|F", "\u2109");	//℉

		FUNCTION_MAP = new HashMap<String, String>();
		// Keys are decimal strings, not ints. "0" maps to an empty label, and codes above "11" are
		// absent.
		FUNCTION_MAP.put("0","");
		FUNCTION_MAP.put("1","AUTO AC");
		FUNCTION_MAP.put("2","AUTO DC");
		FUNCTION_MAP.put("3","AUTO AC DC");
		FUNCTION_MAP.put("4","AC");
		FUNCTION_MAP.put("5","DC");
		FUNCTION_MAP.put("6","AC DC");
		FUNCTION_MAP.put("7","CONT");
		FUNCTION_MAP.put("8","DIODE");
		FUNCTION_MAP.put("9","PV");
		FUNCTION_MAP.put("10","Reserved");
		FUNCTION_MAP.put("11","Reserved");

		// Same key form as FUNCTION_MAP, with "0" as an empty label.
		MODE_MAP = new HashMap<String, String>();
		MODE_MAP.put("0", "");
		MODE_MAP.put("1", "MAX");
		MODE_MAP.put("2", "MIN");
		MODE_MAP.put("3", "AVG");
		MODE_MAP.put("4", "PEAK MAX");
		MODE_MAP.put("5", "PEAK MIN");
		MODE_MAP.put("6", "INRUSH");
		MODE_MAP.put("7", "PEAK");
		MODE_MAP.put("8", "RE");
		MODE_MAP.put("9", "RS");
		MODE_MAP.put("10", "RH");
		MODE_MAP.put("11", "Reserved");

		CAMERA_SHUTTER_VOLUME_MIN_BRAND = new String[]{ "samsung" };

		// Nine ARGB colours with full alpha. Literals above 0x7FFFFFFF are negative ints but keep
		// the same bit pattern.
		CHART_COLOR = new int[]{	0xFF416FA6,
									0xFFA8423F,
									0xFF86A44A,
									0xFF6E548D,
									0xFF3D96AE,
									0xFFDA8137,
									0xFF8EA5CB,
									0xFFCE8E8D,
									0xFFB5CA92 };

		HEADER_KEY = new String[]{
			"type",
			"date",
			"#gps",
			"title",
			"#additional",
			"comment",
			"#tag",
			"#model",
			"#serial",
			"#instrument",
			"folder",
			"#co_folders",
			"group_path",
		};

		MERGE_HEADER_KEY = new String[]{
			"title",
			"#additional",
			"comment",
			"@tag",
			"#model",
			"#serial",
			"#instrument",
			"#co_folders",
		};

		// Fades from opaque to clear in 250 ms and back, so one full blink takes 500 ms and
		// repeats until cancelled. This single instance is shared by every view that starts it.
		ANIMATION_BLINK = new AlphaAnimation(1.0f, 0.0f);
		ANIMATION_BLINK.setDuration(250);
		ANIMATION_BLINK.setStartOffset(0);
		ANIMATION_BLINK.setRepeatMode(Animation.REVERSE);
		ANIMATION_BLINK.setRepeatCount(Animation.INFINITE);

		BUILD_MODEL_NO_CAMERA_ROTATE = new String[]{ "Z380M", "SGP611", "SGP612" };
		BUILD_MODEL_SWITCH_CAMERA_SIZE = new String[]{ "SGP611", "SGP612" };

		isHelpDownloading = false;
		// Left null, not false, so no answer is held until it is set.
		isExternalStorageDirectorySupport = null;

		// Lookup arrays indexed from 0. STATUS1 index 2 shows nothing.
		STATUS1 = new String[]{ "DPF", "MAX INRUSH", "" };
		UNIT = new String[]{ "\u03A9", "A", "V" };
		C_JUDGE = new String[]{ "OFF", "PASS", "WARNING", "FAIL" };
		FREQ_SHIFT = new String[]{ "OFF", "+50", "-50" };
	}
}
