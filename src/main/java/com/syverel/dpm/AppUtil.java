package com.syverel.dpm;

/**
 * Every field here is a compile-time constant, so Java copies its value into each class that uses
 * it; after changing a value, recompile those classes too or they keep the old one.
 */
public class AppUtil {

    /**
     * Each action string must stay distinct from the others. Two events sharing a value could not
     * be told apart when matched by string.
     */
    public static final String ACTION_BLE_FOUNDED = "com.syverel.dpm.ble.ACTION_BLE_FOUNDED";
    public static final String ACTION_BLE_RESET = "com.syverel.dpm.ble.ACTION_BLE_RESET";
    public static final String ACTION_BLE_SCAN_STOPPED = "com.syverel.dpm.ble.ACTION_BLE_SCAN_STOPPED";
    public static final String ACTION_BLE_GATT_CONNECTED = "com.syverel.dpm.ble.ACTION_BLE_GATT_CONNECTED";
    public static final String ACTION_BLE_GATT_DISCONNECTED = "com.syverel.dpm.ble.ACTION_BLE_GATT_DISCONNECTED";
    public static final String ACTION_BLE_GATT_SERVICES_DISCOVERED = "com.syverel.dpm.ble.ACTION_BLE_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_BLE_DATA_AVAILABLE = "com.syverel.dpm.ble.ACTION_BLE_DATA_AVAILABLE";
    public static final String ACTION_BLE_DESCRIPTOR_WRITE = "com.syverel.dpm.ble.ACTION_BLE_DESCRIPTOR_WRITE";
    public static final String ACTION_BLE_READ_REMOTE_RSSI = "com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI";
    public static final String ACTION_BLE_SERVICE_CONNECTED = "com.syverel.dpm.ble.ACTION_BLE_SERVICE_CONNECTED";

    /**
     * This is a relative path with a trailing slash, so a file or folder name can be appended
     * directly without adding a separator.
     */
    public static final String BASE_APP_DIRECTORY = "SYVEREL_DPM/";

    /**
     * The scale is BigDecimal's count of digits right of the decimal point. 16 is the working
     * value and must not exceed BIGDECIMAL_SCALE_MAX.
     */
    public static final int BIGDECIMAL_SCALE = 16;
    public static final int BIGDECIMAL_SCALE_MAX = 33;

    /**
     * This is a compile-time switch. Branches that test it are fixed at compile time, not chosen
     * at run time.
     */
    public static final boolean BLE_NEW_API = true;

    public static final boolean BLE_REACTION = true;
    /**
     * Durations are in milliseconds, written as seconds times 1000: 1000 * 5 = 5000 ms. The
     * product is computed in int before it widens to long. That is fine here, but it overflows
     * past 2,147,483,647 ms (about 24.8 days) unless a factor gets an L suffix.
     */
    public static final long BLE_RE_CONNECT = 1000 * 5;
    /**
     * 1000 * 7 + 500 = 7500 ms, which is 7.5 s. This is longer than each 5000 ms phase timeout
     * below.
     */
    public static final long BLE_TIME_OUT = 1000 * 7 + 500;
    public static final long BLE_CONNECTING_TIME_OUT = 1000 * 5;
    public static final long BLE_DISCONNECTING_TIME_OUT = 1000 * 5;
    public static final long BLE_SERVICE_DISCOVERED_TIME_OUT = 1000 * 5;

    /**
     * Status values equal their own names. Any stored or compared status text changes if a value
     * is edited.
     */
    public static final String BLE_STATUS_CONNECTED = "BLE_STATUS_CONNECTED";
    public static final String BLE_STATUS_CONNECTING = "BLE_STATUS_CONNECTING";
    public static final String BLE_STATUS_DISCONNECTED = "BLE_STATUS_DISCONNECTED";
    public static final String BLE_STATUS_DISCONNECTING = "BLE_STATUS_DISCONNECTING";
    public static final String BLE_STATUS_SERVICE_DISCOVERED = "BLE_STATUS_SERVICE_DISCOVERED";
    public static final String BLE_STATUS_SERVICE_READY = "BLE_STATUS_SERVICE_READY";

    public static final String BROWSER_EXTRA = "BROWSER_EXTRA";
    public static final String BROWSER_EXTRA_MODE = "BROWSER_EXTRA_MODE";
    public static final String BROWSER_EXTRA_MODE_HTML = "BROWSER_EXTRA_MODE_HTML";
    public static final String BROWSER_EXTRA_MODE_URL = "BROWSER_EXTRA_MODE_URL";
    public static final String BROWSER_EXTRA_TITLE = "BROWSER_EXTRA_TITLE";

    /**
     * Device commands end with CR LF. A value ending in "\r\n" is a whole command that can be sent
     * as it is. A value ending in a space is a prefix: the caller appends the arguments and then
     * COMMAND_CR_LF.
     */
    public static final String COMMAND_CR_LF = "\r\n";
    public static final String COMMAND_IDN = "*IDN?\r\n";

    /**
     * Unlike its neighbours, this is not protocol text. It has no leading colon and no CR LF, and
     * its value equals its own name.
     */
    public static final String COMMAND_DEVICE_FIRMWARE_UPDATE = "COMMAND_DEVICE_FIRMWARE_UPDATE";

    public static final String COMMAND_ENERGYCHECK_FUNC_A = ":FUNC A\r\n";
    public static final String COMMAND_ENERGYCHECK_FUNC_CMP = ":FUNC CMP\r\n";
    public static final String COMMAND_ENERGYCHECK_GET_METER_NUMBER = ":SET:METER:NUMBER?\r\n";
    /**
     * These _N prefixes end in a space. The caller appends the number or parameters and then
     * COMMAND_CR_LF.
     */
    public static final String COMMAND_ENERGYCHECK_GET_METER_PARAM_N = ":SET:METER:PARAM? ";
    public static final String COMMAND_ENERGYCHECK_SET_METER_NUMBER_N = ":SET:METER:NUMBER ";
    public static final String COMMAND_ENERGYCHECK_SET_METER_PARAM_N = ":SET:METER:PARAM ";
    public static final String COMMAND_ENERGYCHECK_SET_METER_EXPMULT = ":SET:METER:EXPMULT ";

    public static final String COMMAND_ENERGYCHECK_HOLD_ON = ":MEAS:HOLD ON\r\n";
    public static final String COMMAND_ENERGYCHECK_HOLD_OFF = ":MEAS:HOLD OFF\r\n";
    public static final String COMMAND_ENERGYCHECK_IS_HOLD = ":MEAS:HOLD?\r\n";
    public static final String COMMAND_ENERGYCHECK_INTEGRATION_START = ":MEAS:ENERGY START\r\n";
    public static final String COMMAND_ENERGYCHECK_INTEGRATION_STOP = ":MEAS:ENERGY STOP\r\n";
    public static final String COMMAND_ENERGYCHECK_INTEGRATION_TIME = ":MEAS:ENERGY:TIME?\r\n";
    public static final String COMMAND_ENERGYCHECK_REMOTE_TOUDEN_START = ":REMOTE:TOUDEN START\r\n";
    public static final String COMMAND_ENERGYCHECK_REMOTE_TOUDEN_STOP = ":REMOTE:TOUDEN STOP\r\n";


    public static final String COMMAND_BLE_HOLD_ON = ":BLE:HOLD 1\r\n";
    public static final String COMMAND_BLE_HOLD_OFF = ":BLE:HOLD 0\r\n";
    public static final String COMMAND_BLE_INRUSH = ":BLE:INRUSH?\r\n";
    public static final String COMMAND_BLE_EMEAS = ":BLE:EMEAS?\r\n";
    public static final String COMMAND_BLE_QMEAS = ":BLE:QMEAS?\r\n";
    public static final String COMMAND_BLE_QMEAS_X = ":BLE:QMEAS? ";
    public static final String COMMAND_BLE_WQMEAS = ":BLE:WQMEAS?\r\n";
    /**
     * These two lists differ only by the trailing 12. Code that picks one by channel count depends
     * on the exact list.
     */
    public static final String COMMAND_BLE_QMEAS_1_11 = ":BLE:QMEAS? 1,2,3,4,5,6,7,8,9,10,11\r\n";
    public static final String COMMAND_BLE_QMEAS_1_12 = ":BLE:QMEAS? 1,2,3,4,5,6,7,8,9,10,11,12\r\n";
    public static final String COMMAND_BLE_QMEAS_2 = ":BLE:QMEAS? 2\r\n";
    public static final String COMMAND_BLE_QMEAS_4 = ":BLE:QMEAS? 4\r\n";
    /**
     * This value ends with neither a space nor CR LF. Anything appended follows the question mark
     * directly, and the line is complete only once the caller adds COMMAND_CR_LF.
     */
    public static final String COMMAND_BLE_LMEAS = ":BLE:LMEAS?";
    public static final String COMMAND_BLE_LSTART = ":BLE:LSTART\r\n";
    public static final String COMMAND_BLE_LSTOP = ":BLE:LSTOP\r\n";
    /**
     * This value also has no trailing space or CR LF, so the caller supplies both the separator
     * and the terminator.
     */
    public static final String COMMAND_BLE_DLINRUSH = ":BLE:DLINRUSH?";
    public static final String COMMAND_BLE_MEM_SIZE = ":BLE:MEM:SIZE?\r\n";
    public static final String COMMAND_BLE_MEM_STAT = ":BLE:MEM:STAT?\r\n";
    public static final String COMMAND_BLE_MEM_LIST = ":BLE:MEM:LIST?\r\n";
    public static final String COMMAND_BLE_MEM_DL = ":BLE:MEM:DL?\r\n";
    public static final String COMMAND_BLE_MEM_QDL_LIST = ":BLE:MEM:QDL:LIST? ";
    public static final String COMMAND_BLE_MEM_LDL_LIST = ":BLE:MEM:LDL:LIST? ";
    public static final String COMMAND_BLE_DLCANCEL = ":BLE:DLCANCEL\r\n";
    public static final String COMMAND_BLE_BEEP = ":BLE:BEEP\r\n";
    public static final String COMMAND_BLE_DISP_CHAR = ":BLE:DISP:CHAR ";
    public static final String COMMAND_BLE_REBOOT = ":BLE:REBOOT\r\n";
    public static final String COMMAND_BLE_SET_QMEAS_0 = ":BLE:SET:QMEAS 0\r\n";
    /**
     * The argument list here is a leading 1 followed by the same 1..12 and 1..11 lists as
     * COMMAND_BLE_QMEAS_1_12 and COMMAND_BLE_QMEAS_1_11. Keep the pairs in step when editing.
     */
    public static final String COMMAND_BLE_SET_QMEAS_1_1_12 = ":BLE:SET:QMEAS 1,1,2,3,4,5,6,7,8,9,10,11,12\r\n";
    public static final String COMMAND_BLE_SET_QMEAS_1_1_11 = ":BLE:SET:QMEAS 1,1,2,3,4,5,6,7,8,9,10,11\r\n";
    public static final String COMMAND_BLE_CMD_VER = ":BLE:CMD:VER?\r\n";
    public static final String COMMAND_BLE_FIRM_VER = ":BLE:FIRM:VER?\r\n";

    public static final String COMMAND_TIME = ":TIME ";

    public static final String COMMAND_COMP_TABLE_CHECK = ":COMP:TABLE:CHECK?\r\n";
    public static final String COMMAND_COMP_TABLE_TRANS = ":COMP:TABLE:TRANS ";
    public static final String COMMAND_COMP_TABLE_TRANS_DATA = ":COMP:TABLE:TRANS:DATA ";
    public static final String COMMAND_COMP_TABLE_TRANS_DATA_CANCEL = ":COMP:TABLE:TRANS:DATA:CANCEL ";
    public static final String COMMAND_COMP_TABLE_TRANS_DATA_END = ":COMP:TABLE:TRANS:DATA:END ";

    public static final String COMMAND_COMP_DATA_START = ":COMP:DATA:START\r\n";
    public static final String COMMAND_COMP_DATA_BIN = ":COMP:DATA:BIN? ";
    public static final String COMMAND_COMP_DATA_END = ":COMP:DATA:END\r\n";

    public static final String COMMAND_MEM_UNIT_CHECK = ":MEM:UNIT:CHECK? ";
    public static final String COMMAND_MEM_UNIT_PROFILE_CHECK = ":MEM:UNIT:PROFILE:CHECK? ";
    public static final String COMMAND_MEM_CLEAR = ":MEM:CLEAR ";
    public static final String COMMAND_MEM_CLEAR_PROFILE_ALL = ":MEM:CLEAR:PROFILE ALL\r\n";
    public static final String COMMAND_MEM_CLEAR_RANGE = ":MEM:CLEAR:RANGE ";
    public static final String COMMAND_MEM_CHECK = ":MEM:CHECK?\r\n";
    public static final String COMMAND_MEM_DATA_START = ":MEM:DATA:START\r\n";
    public static final String COMMAND_MEM_DATA_BIN = ":MEM:DATA:BIN? ";
    public static final String COMMAND_MEM_DATA_BINFULL = ":MEM:DATA:BINFULL? ";
    public static final String COMMAND_MEM_DATA_END = ":MEM:DATA:END\r\n";

    public static final String COMMAND_PROFILE_TABLE_CHECK = ":PROFILE:TABLE:CHECK?\r\n";
    public static final String COMMAND_PROFILE_TABLE_TRANS = ":PROFILE:TABLE:TRANS ";
    public static final String COMMAND_PROFILE_TABLE_TRANS_DATA = ":PROFILE:TABLE:TRANS:DATA ";
    public static final String COMMAND_PROFILE_TABLE_TRANS_DATA_CANCEL = ":PROFILE:TABLE:TRANS:DATA:CANCEL ";
    public static final String COMMAND_PROFILE_TABLE_TRANS_DATA_END = ":PROFILE:TABLE:TRANS:DATA:END ";

    public static final String COMMAND_PROFILE_DATA_START = ":PROFILE:DATA:START\r\n";
    public static final String COMMAND_PROFILE_DATA_BIN =":PROFILE:DATA:BIN? ";
    public static final String COMMAND_PROFILE_DATA_BINSHORT =":PROFILE:DATA:BINSHORT? ";
    public static final String COMMAND_PROFILE_DATA_END = ":PROFILE:DATA:END\r\n";
    public static final String COMMAND_PROFILE_DATA_TRANS = ":PROFILE:DATA:TRANS ";
    public static final String COMMAND_PROFILE_DATA_TRANS_DATA_END = ":PROFILE:DATA:TRANS:DATA:END ";
    public static final String COMMAND_PROFILE_DATA_TRANS_DATA_CANCEL = ":PROFILE:DATA:TRANS:DATA:CANCEL ";

    public static final String COMMAND_PROFILE_CHECK = ":PROFILE:CHECK?\r\n";
    public static final String COMMAND_PROFILE_CLEAR = ":PROFILE:CLEAR ";

    public static final String COMMAND_HARMONIC_FUNC_VHARM = ":FUNC VHARM\r\n";
    public static final String COMMAND_HARMONIC_FUNC_IHARM = ":FUNC IHARM\r\n";

    public static final String COMMAND_HARMONIC_HARM_MEAS = ":HARM:MEAS ";
    public static final String COMMAND_HARMONIC_HARM_WAVE_INFO = ":HARM:WAVE:INFO?\r\n";
    public static final String COMMAND_HARMONIC_HARM_BWAVE = ":HARM:BWAVE?\r\n";

    public static final String COMMAND_HARMONIC_REMOTE_HARM_START = ":REMOTE:HARM START\r\n";
    public static final String COMMAND_HARMONIC_REMOTE_HARM_STOP = ":REMOTE:HARM STOP\r\n";

    public static final String COMMAND_HARMONIC_BLE_HARM = ":BLE:HARM?\r\n";
    public static final String COMMAND_HARMONIC_BLE_HARM_START = ":BLE:HARM START\r\n";
    public static final String COMMAND_HARMONIC_BLE_HARM_STOP = ":BLE:HARM STOP\r\n";
    public static final String COMMAND_HARMONIC_BLE_HARM_MEAS = ":BLE:HARM:MEAS ";
    public static final String COMMAND_HARMONIC_BLE_HARM_WAVE_INFO = ":BLE:HARM:WAVE:INFO?\r\n";
    public static final String COMMAND_HARMONIC_BLE_HARM_BWAVE = ":BLE:HARM:BWAVE?\r\n";

    public static final String COMMAND_HARMONIC_CONF_RANGE_AUTO_ON = ":CONF:RANGE:AUTO ON\r\n";
    public static final String COMMAND_HARMONIC_CONF_RANGE_AUTO_OFF = ":CONF:RANGE:AUTO OFF\r\n";
    public static final String COMMAND_HARMONIC_CONF_RANGE_X1 = ":CONF:RANGE x1\r\n";
    public static final String COMMAND_HARMONIC_CONF_RANGE_X10 = ":CONF:RANGE x10\r\n";
    public static final String COMMAND_HARMONIC_CONF_RANGE_X100 = ":CONF:RANGE x100\r\n";
    public static final String COMMAND_HARMONIC_CONF_CT = ":CONF:CT?\r\n";

    public static final String COMMAND_MEAS_AUTO_N = ":MEAS:AUTO ";
    /**
     * This is COMMAND_MEAS_AUTO_N with the argument 1 and the terminator already filled in.
     */
    public static final String COMMAND_MEAS_AUTO_1 = ":MEAS:AUTO 1\r\n";
    public static final String COMMAND_MEAS_AUTO = ":MEAS:AUTO?\r\n";

    public static final String COMMAND_MEM = ":MEM?\r\n";
    public static final String COMMAND_MEM_ON = ":MEM ON\r\n";

    public static final String COMMAND_EVENT_EVT_THRESH = ":BLE:EVT:THRESH ";
    public static final String COMMAND_EVENT_EVT_IS_THRESH = ":BLE:EVT:THRESH?\r\n";
    public static final String COMMAND_EVENT_EVT_STAT = ":BLE:EVT:STAT?\r\n";
    public static final String COMMAND_EVENT_EVT_START = ":BLE:EVT:START ";
    public static final String COMMAND_EVENT_EVT_STOP = ":BLE:EVT:STOP\r\n";
    public static final String COMMAND_EVENT_EVT_EXTRACT = ":BLE:EVT:EXTRACT?\r\n";
    public static final String COMMAND_EVENT_EVT_DATAINFO = ":BLE:EVT:DATAINFO?\r\n";
    public static final String COMMAND_EVENT_EVT_STARTTIME = ":BLE:EVT:STARTTIME?\r\n";
    public static final String COMMAND_EVENT_EVT_STOPCOUNT = ":BLE:EVT:STOPCOUNT?\r\n";

    public static final String COMMAND_HOK_STAT = ":HOK:STAT?\r\n";

    public static final String COMMAND_HOK_CMD_VER = ":HOK:CMD:VER?\r\n";

    /**
     * This is the same text as COMMAND_HOK_UPDATE_TARGET_BOOT, and like it has no terminator.
     * Editing one without the other makes the two names send different commands.
     */
    public static final String COMMAND_HOK_REBOOT = ":HOK:UPDATE:TARGET:BOOT";

    public static final String COMMAND_HOK_UPDATE = ":HOK:UPDATE?\r\n";
    public static final String COMMAND_HOK_UPDATE_STAT = ":HOK:UPDATE:STAT?\r\n";
    public static final String COMMAND_HOK_UPDATE_LEVEL = ":HOK:UPDATE:LEVEL?\r\n";
    public static final String COMMAND_HOK_UPDATE_IDN = ":HOK:UPDATE:IDN?\r\n";

    public static final String COMMAND_HOK_UPDATE_METHOD = ":HOK:UPDATE:METHOD?\r\n";

    public static final String COMMAND_HOK_UPDATE_PARAM = ":HOK:UPDATE:PARAM?\r\n";

    public static final String COMMAND_HOK_UPDATE_SKIP = ":HOK:UPDATE:SKIP? ";

    public static final String COMMAND_HOK_UPDATE_START = ":HOK:UPDATE:START\r\n";

    public static final String COMMAND_HOK_UPDATE_TARGET_START = ":HOK:UPDATE:TARGET:START ";

    public static final String COMMAND_HOK_UPDATE_TARGET_BOOT = ":HOK:UPDATE:TARGET:BOOT";

    public static final String COMMAND_GUIDE = ":GUIDE?\r\n";
    /**
     * This value has no trailing space or CR LF, unlike COMMAND_GUIDE_START below it.
     */
    public static final String COMMAND_GUIDE_IN_PROGRESS = ":GUIDE:IN:PROGRESS";
    public static final String COMMAND_GUIDE_START = ":GUIDE:START ";
    public static final String COMMAND_GUIDE_STOP = ":GUIDE:STOP\r\n";


    /**
     * Because this is a static final boolean, javac drops code guarded by "if (DEVELOP_MODE)"
     * while it is false. Turning it on brings that code back only after recompiling.
     */
    public static final boolean DEVELOP_MODE = false;

    public static final String DEVICE_STATUS = "DEVICE_STATUS";
    public static final String DEVICE_STATUS_DISCONNECTED = "DEVICE_STATUS_DISCONNECTED";
    public static final String DEVICE_STATUS_READY = "DEVICE_STATUS_READY";
    public static final String DEVICE_STATUS_TIMEOUT = "DEVICE_STATUS_TIMEOUT";

    /**
     * The prefix is 16 characters. A colon-separated six-byte address is 17, so one more hex digit
     * completes it, giving FF:FF:FF:FF:FF:F0 through FF:FF:FF:FF:FF:FF.
     */
    public static final String DUMMY_ADDRESS_PREFIX = "FF:FF:FF:FF:FF:F";
    public static final String DUMMY_PREFIX = "00000000";

    public static final String EDIT_TYPE_KEY_WORD = "EDIT_TYPE_KEY_WORD";

    public static final int ERROR_LIMIT_COUNT_READING = 5;

    public static final String EXTRA_CHANNEL = "EXTRA_CHANNEL";
    public static final String EXTRA_CLOUD_DATA = "EXTRA_CLOUD_DATA";
    public static final String EXTRA_CLOUD_UPLOAD = "EXTRA_CLOUD_UPLOAD";
    public static final String EXTRA_DATA = "EXTRA_DATA";
    public static final String EXTRA_DEVICE = "EXTRA_DEVICE";
    public static final String EXTRA_DURATION = "EXTRA_DURATION";
    public static final String EXTRA_ENTRY = "EXTRA_ENTRY";
    public static final String EXTRA_INDEX = "EXTRA_INDEX";
    public static final String EXTRA_INTERVAL = "EXTRA_INTERVAL";
    public static final String EXTRA_MEASUREMENT = "EXTRA_MEASUREMENT";
    public static final String EXTRA_MEASUREMENT_ID = "EXTRA_MEASUREMENT_ID";
    public static final String EXTRA_MEASUREMENT_ID_LIST = "EXTRA_MEASUREMENT_ID_LIST";
}
