package com.syverel.dpm;

import android.view.animation.Animation;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * App-wide constants: request and result codes, task-mode and selector strings, preference keys,
 * storage paths, limits and lookup tables. Other classes refer to them by name, so changing a
 * value changes behaviour everywhere it is used.
 */
public class AppUtil {
    //region Formats
    private static final Locale FORMAT_LOCALE = new Locale("en", "US");
    /**
     * Uses a 24-hour clock (HH) and the same "YYYY-MM-DD HH:MM:SS" layout as SQLite's text
     * datetimes, so stored values sort correctly as strings.
     */
    public static final String SQLITE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Eight digits with no separators, so dates in this form also sort correctly as text.
     */
    public static final String YMD_FORMAT = "yyyyMMdd";
    /**
     * Pinned to US English so digits and separators stay ASCII under any device locale. The shared
     * instance must keep this exact pattern, because text it writes is read back with the same
     * pattern.
     */
    private static final SimpleDateFormat SQLITE_DATE_FORMATTER = new SimpleDateFormat(SQLITE_DATE_FORMAT, FORMAT_LOCALE);
    public static DecimalFormat MEAS_VALUE_FORMAT;
    public static DecimalFormat CHART_VALUE_FORMAT;
    //endregion

    //region Request keys

    private static int REQUEST_INDEX;

    /**
     * A blank static final must be assigned exactly once in a static initializer before the class
     * finishes loading. These codes get their values there, not at the declaration.
     */
    public static final int REQUEST_KEY_WORD_EDIT;
    public static final int REQUEST_KEY_WORD_DELETE;
    /**
     * This code is a literal, not assigned with the others. It must still differ from every other
     * request code, or results from two screens could not be told apart.
     */
    public static final int REQUEST_KEY_WORD_LIST = 18901;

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
    public static final int REQUEST_PERMISSION_CAMERA;
    public static final int REQUEST_PERMISSION_LOCATION;

    public static final int REQUEST_GROUNDFALUT_SETTINGS;

    public static final int REQUEST_MEMORYDOWNLOAD_LIST;

    public static final int REQUEST_HIDSET_VALUE_SELECTOR;
    public static final int REQUEST_HIDSET_EDIT;
    public static final int REQUEST_HIDSET_LIST;
    //endregion

    //region Tasks

    public static final String TASK_MODE_BLE_SCAN_START = "TASK_MODE_BLE_SCAN_START";
    public static final String TASK_MODE_BLE_SCAN_STOP = "TASK_MODE_BLE_SCAN_STOP";
    public static final String TASK_MODE_BLE_DATA_RECEIVED = "TASK_MODE_BLE_DATA_RECEIVED";
    public static final String TASK_MODE_BLE_TIME_OUT = "TASK_MODE_BLE_TIME_OUT";

    public static final String TASK_MODE_LIST_ITEM_SELECTED = "TASK_MODE_LIST_ITEM_SELECTED";
    public static final String TASK_MODE_KEY_WORD_EDIT = "TASK_MODE_KEY_WORD_EDIT";
    public static final String TASK_MODE_PICK_COLOR_COMPLETED = "TASK_MODE_PICK_COLOR_COMPLETED";

    public static final String TASK_MODE_SEEK_BAR_CHANGED = "TASK_MODE_SEEK_BAR_CHANGED";
    public static final String TASK_MODE_SEEK_BAR_COMPLETED = "TASK_MODE_SEEK_BAR_COMPLETED";
    public static final String TASK_MODE_NUMBER_PICKER_COMPLETED = "TASK_MODE_NUMBER_PICKER_COMPLETED";

    public static final String TASK_MODE_DATE_PICK = "TASK_MODE_DATE_PICK";
    public static final String TASK_MODE_TIME_PICK = "TASK_MODE_TIME_PICK";
    public static final String TASK_MODE_PROGRESS_COMPLETED = "TASK_MODE_PROGRESS_COMPLETED";

    public static final String TASK_MODE_DATA_LIST_UPDATED = "TASK_MODE_DATA_LIST_UPDATED";
    public static final String TASK_MODE_DATA_CHECKBOX_CHECKED = "TASK_MODE_DATA_CHECKBOX_CHECKED";
    public static final String TASK_MODE_DATA_SWAPPED = "TASK_MODE_DATA_SWAPPED";

    public static final String TASK_MODE_EDIT_COMPLETED = "TASK_MODE_EDIT_COMPLETED";
    public static final String TASK_MODE_RADIO_GROUP_SELECTOR_COMPLETED = "TASK_MODE_RADIO_GROUP_SELECTOR_COMPLETED";
    public static final String TASK_MODE_EDIT_TEXT_COMPLETED = "TASK_MODE_EDIT_TEXT_COMPLETED";

    public static final String TASK_MODE_BACK_FROM_ACTION_BAR = "TASK_MODE_BACK_FROM_ACTION_BAR";
    public static final String TASK_MODE_CHART_LONG_CLICKED = "TASK_MODE_CHART_LONG_CLICKED";
    public static final String TASK_MODE_DISMISSED = "TASK_MODE_DISMISSED";

    public static final String TASK_MODE_SELECTOR_NAME_SELECTED = "TASK_MODE_SELECTOR_NAME_SELECTED";
    public static final String TASK_MODE_SELECTOR_ITEM_SELECTED = "TASK_MODE_SELECTOR_ITEM_SELECTED";
    public static final String TASK_MODE_SELECTOR_ITEMS_SELECTED = "TASK_MODE_SELECTOR_ITEMS_SELECTED";

    public static final String TASK_MODE_DATE_EDIT = "TASK_MODE_DATE_EDIT";
    public static final String TASK_MODE_DATE_EDIT_CANCELED = "TASK_MODE_DATE_EDIT_CANCELED";
    public static final String TASK_MODE_REACTION = "TASK_MODE_REACTION";

    public static final String TASK_MODE_CONFIRM_COMPLETED = "TASK_MODE_CONFIRM_COMPLETED";

    public static final String TASK_MODE_CANCELED = "TASK_MODE_CANCELED";

    public static final String TASK_MODE_REPORT_EDIT_LOGO = "TASK_MODE_REPORT_EDIT_LOGO";
    public static final String TASK_MODE_REPORT_DATA_TITLE_SETTING = "TASK_MODE_REPORT_DATA_TITLE_SETTING";
    public static final String TASK_MODE_REPORT_EDIT_PAGE_ORDER = "TASK_MODE_REPORT_EDIT_PAGE_ORDER";

    public static final String TASK_MODE_REPORT_CREATE_SETTINGS_COMPLETED = "TASK_MODE_REPORT_CREATE_SETTINGS_COMPLETED";

    public static final String TASK_MODE_PERMISSION_SET_OR_NOT = "TASK_MODE_PERMISSION_SET_OR_NOT";
    //endregion

    //region Result
    public static final int RESULT_UPDATED = 2;
    public static final int RESULT_DELETED = 3;
    public static final int RESULT_ERROR = 4;

    /**
     * These strings are exact text, including the space in "CMD ERR". Changing case or spacing
     * changes what matches them.
     */
    public static final String RESULT_HOK_STAT_BUSY = "BUSY";
    public static final String RESULT_CMD_ERR = "CMD ERR";
    //endregion

    //region Selection mode
    public static final String SELECTOR_MODE = "SELECTOR_MODE";
    public static final String SELECTOR_MODE_SINGLE = "SELECTOR_MODE_SINGLE";
    public static final String SELECTOR_MODE_FILENAME = "SELECTOR_MODE_FILENAME";
    public static final String SELECTOR_MODE_MULTI = "SELECTOR_MODE_MULTI";
    public static final String SELECTOR_MODE_SINGLE_CHECK = "SELECTOR_MODE_SINGLE_CHECK";

    public static final String SELECTOR_MODE_ITEMS = "SELECTOR_MODE_ITEMS";
    //endregion

    //region Search type
    public static final String SEARCH_TYPE_DATE = "SEARCH_TYPE_DATE";
    public static final String SEARCH_TYPE_FULL_TEXT = "SEARCH_TYPE_FULL_TEXT";
    public static final String SEARCH_TYPE_FUNCTION = "SEARCH_TYPE_FUNCTION";
    public static final String SEARCH_TYPE_KEY_WORD = "SEARCH_TYPE_KEY_WORD";
    public static final String SEARCH_TYPE_MODEL = "SEARCH_TYPE_MODEL";
    //endregion

    //region Functions
    public static final String FUNCTION_BATTERY = "function_battery";
    public static final String FUNCTION_CLOUDMONITOR = "function_cloudmonitor";
    public static final String FUNCTION_COMPARATOR = "function_comparator";
    public static final String FUNCTION_DRAWING = "function_drawing";
    public static final String FUNCTION_ENERGYCHECK = "function_energycheck";
    public static final String FUNCTION_EVENT = "function_event";
    public static final String FUNCTION_GROUNDFAULT = "function_groundfault";
    public static final String FUNCTION_HARMONIC = "function_harmonic";
    public static final String FUNCTION_HIDSET = "function_hidset";
    public static final String FUNCTION_LOGGING = "function_logging";
    public static final String FUNCTION_LUX = "function_lux";
    public static final String FUNCTION_MEASURE = "function_measure";
    public static final String FUNCTION_MEMORYDOWNLOAD = "function_memorydownload";
    public static final String FUNCTION_VECTOR = "function_vector";
    public static final String FUNCTION_WAVE = "function_wave";
    //endregion

    //region Permission type
    public static final String PERMISSION_TYPE_STORAGE = "PERMISSION_TYPE_STORAGE";
    public static final String PERMISSION_TYPE_BLUETOOTH = "PERMISSION_TYPE_BLUETOOTH";
    public static final String PERMISSION_TYPE_CAMERA = "PERMISSION_TYPE_CAMERA";
    public static final String PERMISSION_TYPE_ENERGY_CHECK = "PERMISSION_TYPE_ENERGY_CHECK";
    public static final String PERMISSION_TYPE_LOCATION = "PERMISSION_TYPE_LOCATION";
    public static final String PERMISSION_TYPE_NOTIFICATION = "PERMISSION_TYPE_NOTIFICATION";
    //endregion

    //region Preferences
    public static final String PREF_FIRST_START = "PREF_FIRST_START";
    public static final String PREF_PRIVACY_POLICY_ACCEPTED_DATE = "PREF_PRIVACY_POLICY_ACCEPTED_DATE";
    public static final String PREF_APP_UUID = "PREF_APP_UUID";
    public static final String PREF_APP_LAUNCH = "PREF_APP_LAUNCH";
    public static final String PREF_CREATE_PDF = "PREF_CREATE_PDF";
    public static final String PREF_MIGRATION = "PREF_MIGRATION";
    public static final String PREF_MIGRATION_RF_STRENGTH = "PREF_MIGRATION_RF_STRENGTH";
    public static final String PREF_FUNCTION_HIDSET_SET_CONFIRMED = "PREF_FUNCTION_HIDSET_SET_CONFIRMED";
    public static final String PREF_FUNCTION_HIDSET_SET_CODE_CONFIRMED = "PREF_FUNCTION_HIDSET_SET_CODE_CONFIRMED";
    public static final String PREF_FUNCTION_HIDSET_SELECT_CONFIRMED = "PREF_FUNCTION_HIDSET_SELECT_CONFIRMED";
    public static final String PREF_FUNCTION_HIDSET_SET_COMPLETED = "PREF_FUNCTION_HIDSET_SET_COMPLETED";
    public static final String PREF_FUNCTION_DRAWING_HINT = "PREF_FUNCTION_DRAWING_HINT";
    public static final String PREF_FUNCTION_DRAWING_MIGRATED_TO_LUX = "PREF_FUNCTION_DRAWING_MIGRATED_TO_LUX";
    /**
     * The string value is the stored preference key. Changing its spelling would stop reading
     * values already saved under the old text. The same applies to every PREF_ key here.
     */
    public static final String PREF_BLUETOOTH_PERMISSON_CONFIRM_AT_DEVICE_LIST = "PREF_BLUETOOTH_PERMISSON_CONFIRM_AT_DEVICE_LIST";
    public static final String PREF_LOCAION_PERMISSON_CONFIRM_AT_HOME = "PREF_LOCAION_PERMISSON_CONFIRM_AT_HOME";

    public static final String PREF_CLOUD_API_SITE = "PREF_CLOUD_API_SITE";
    public static final String PREF_CLOUD_ACCOUNT = "PREF_CLOUD_ACCOUNT";
    public static final String PREF_CLOUD_API_TOKEN = "PREF_CLOUD_API_TOKEN";
    public static final String PREF_CLOUD_PLAN = "PREF_CLOUD_PLAN";
    public static final String PREF_CLOUD_GROUPMEASUREMENT_ID = "PREF_CLOUD_GROUPMEASUREMENT_ID";
    /**
     * Unlike the other keys, this value is not the constant's name. It ends with an underscore, so
     * it is used as a prefix rather than as a whole key.
     */
    public static final String PREF_CLOUD_APPLICATION_ID_BY_ACCOUNT_ID = "PREF_CLOUD_APPLICATION_ID_BY_";
    public static final String PREF_FCM_REGISTRATION_ID = "PREF_FCM_REGISTRATION_ID";
    public static final String PREF_PUSH_URL = "PREF_PUSH_URL";
    //endregion

    //region Misc
    private static int debug = 1;
    public static final String IMPORT_ERROR_NO_FOLDER = "IMPORT_ERROR_NO_FOLDER";
    public static final String IMPORT_ERROR_INVALID = "IMPORT_ERROR_INVALID";
    public static final String IMPORT_ERROR_LIMIT_COUNT = "IMPORT_ERROR_LIMIT_COUNT";

    public static final int MAX_DEVICE_CONNECTION_COUNT = 8;
    public static final int MAX_DEVICE_LIST_COUNT = 100;
    public static final int MAX_PICTURE_WIDTH = 3072;
    public static final int REPORT_LOGO_MAX_LENGTH = 600;

    public static final int MAX_LOGGING_CHANNEL_COUNT = 8;

    /**
     * Version thresholds are held as BigDecimal. BigDecimal.equals also compares scale, so 1.0 and
     * 1.00 are not equal. Compare versions with compareTo, where those two count as the same.
     */
    public static final BigDecimal CHECK_HOK_CMD_VER;
    public static final BigDecimal CHECK_BLE_CMD_VER;

    public static boolean isHelpDownloading = false;
    /**
     * This is a boxed Boolean, so it can be null as well as true or false. Unboxing it while it is
     * null throws NullPointerException.
     */
    public static Boolean isExternalStorageDirectorySupport;

    /**
     * This is a compile-time constant. Code guarded by it cannot be switched on at run time, only
     * by changing this value and rebuilding.
     */
    public static final boolean FORCE_BLE_ENABLED = false;

    public static final int PROGRESS_INTERVAL = 500;

    private static final String PATH_DOCUMENT = "document";
    private static final String PATH_TREE = "tree";

    /**
     * These paths are relative and end in a slash, so a file name can be appended directly. Each
     * folder starting with a dot is hidden in normal Unix-style listings.
     */
    public static final String SAVE_LOG_DIRECTORY = "SYVEREL_DPM/.log/";
    public static final String SAVE_APP_DIRECTORY = "SYVEREL_DPM/.app/";
    public static final String SAVE_DATA_DIRECTORY = "SYVEREL_DPM/.data/";
    public static final String SAVE_CLOUD_FILES_UPDATEDAT_DIRECTORY = "SYVEREL_DPM/.cloud/files_updatedat/";
    public static final String SAVE_CLOUD_USER_DIRECTORY = "SYVEREL_DPM/.cloud/user/";
    public static final String SAVE_SHARE_DIRECTORY = "SYVEREL_DPM/.share/";
    /**
     * Built from the app directory. With the values here it gives "SYVEREL_DPM/.app/report/".
     */
    public static final String SAVE_REPORT_LOGO_DIRECTORY = SAVE_APP_DIRECTORY + "report/";

    /**
     * This is a compile-time constant like FORCE_BLE_ENABLED. Changing the mode requires a
     * rebuild.
     */
    public static final boolean PAGING_SAME_DATA_TYPE_MODE = false;

    public static final String EXTRA_TEXT = "EXTRA_TEXT";
    public static final String EXTRA_RSSI = "EXTRA_RSSI";
    public static final String EXTRA_REFERRER = "EXTRA_REFERRER";
    public static final String EXTRA_RESULT = "EXTRA_RESULT";

    /**
     * Fields in joined text are split on a single tab character. Any field that itself contains a
     * tab would be split in the wrong place.
     */
    public static final String SEPARATOR = "\t";

    /**
     * A final array only fixes the reference. Any caller can still overwrite its elements, and
     * every user of the class would see the change. The same holds for the other final arrays,
     * lists and maps here.
     */
    public static final String[] HEADER_KEY;

    public static final String[] MERGE_HEADER_KEY;

    public static final Map<String, BigDecimal> SI_MAP;

    public static final Map<String, String> BATTERY_COLOR_MAP;

    public static final Map<String, String> BATTERY_UNIT_MAP;

    public static final Map<String, String> FUNCTION_MAP;

    public static final Map<String, String> MODE_MAP;

    public static final String[] CHANNEL_VALUE_KEYS;

    public static final String[] CAMERA_SHUTTER_VOLUME_MIN_BRAND;

    public static final String[] BUILD_MODEL_NO_CAMERA_ROTATE;

    public static final String[] BUILD_MODEL_SWITCH_CAMERA_SIZE;

    public static final List<String> DUMMY_ADDRESS_LIST;

    public static final List<String> DUMMY_SUPPORT_COMMAND_LIST;

    public static final Animation ANIMATION_BLINK;
    //endregion

    //region Chart
    // constants of chart
    public static final int[] CHART_COLOR;
    //endregion

    public static String[] STATUS1;
    public static String[] UNIT;
    public static String[] C_JUDGE;
    public static String[] FREQ_SHIFT;
}
