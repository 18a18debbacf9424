package com.syverel.dpm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaActionSound;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ImageProxy;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorImageUtil;
import com.fenvador.android.util.FenvaDorSecurityUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jmedeisis.draglinearlayout.DragLinearLayout;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.cloud.CloudDataListActivity;
import com.syverel.dpm.cloud.CloudUtil;
import com.syverel.dpm.dao.ChannelData;
import com.syverel.dpm.dao.ChannelValue;
import com.syverel.dpm.dao.DeviceManager;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.db.MeasurementDataManager;
import com.syverel.dpm.func.battery.BatteryProfileViewerActivity;
import com.syverel.dpm.func.battery.BatterySelectDeviceActivity;
import com.syverel.dpm.func.battery.BatteryThresholdViewerActivity;
import com.syverel.dpm.func.battery.BatteryViewerActivity;
import com.syverel.dpm.func.cloudmonitor.CloudMonitorGroupSelectorActivity;
import com.syverel.dpm.func.comparator.ComparatorSelectChannelActivity;
import com.syverel.dpm.func.comparator.ComparatorViewerActivity;
import com.syverel.dpm.func.drawing.DrawingActivity;
import com.syverel.dpm.func.drawing.DrawingTemplateActivity;
import com.syverel.dpm.func.drawing.DrawingUtil;
import com.syverel.dpm.func.drawing.DrawingViewerActivity;
import com.syverel.dpm.func.energycheck.EnergyCheckSelectDeviceActivity;
import com.syverel.dpm.func.energycheck.EnergyCheckUtil;
import com.syverel.dpm.func.energycheck.EnergyCheckViewerActivity;
import com.syverel.dpm.func.event.EventSelectDeviceActivity;
import com.syverel.dpm.func.event.EventViewerActivity;
import com.syverel.dpm.func.groundfault.GroundFaultSelectChannelActivity;
import com.syverel.dpm.func.harmonic.HarmonicSelectDeviceActivity;
import com.syverel.dpm.func.harmonic.HarmonicViewerActivity;
import com.syverel.dpm.func.hidset.HidSetSelectDeviceActivity;
import com.syverel.dpm.func.logging.LoggingData;
import com.syverel.dpm.func.logging.LoggingSelectChannelActivity;
import com.syverel.dpm.func.logging.LoggingViewerActivity;
import com.syverel.dpm.func.lux.LuxViewerActivity;
import com.syverel.dpm.func.measure.MeasureActivity;
import com.syverel.dpm.func.measure.MeasureUtil;
import com.syverel.dpm.func.measure.MeasureViewerActivity;
import com.syverel.dpm.func.memorydownload.MemoryDownloadSelectDeviceActivity;
import com.syverel.dpm.func.vector.VectorSelectDeviceActivity;
import com.syverel.dpm.func.vector.VectorUtil;
import com.syverel.dpm.func.vector.VectorViewerActivity;
import com.syverel.dpm.func.wave.WaveSelectDeviceActivity;
import com.wefika.flowlayout.FlowLayout;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;
import org.json.JSONObject;
import org.json.simple.JSONArray;

/**
 * プログラム全般の共通機能。
 * <p>
 * App-wide constants: request and result codes, task-mode and selector strings, preference keys,
 * storage paths, limits and lookup tables. Other classes refer to them by name, so changing a
 * value changes behaviour everywhere it is used. A constant given a constant value at its
 * declaration is a compile-time constant, so Java copies its value into each class that uses it;
 * after changing such a value, recompile those classes too or they keep the old one.
 * <p>
 * Static helpers that turn a saved measurement file into list entries for display, one branch per
 * measurement type.
 * <p>
 * Static helpers for launching function and viewer screens, mapping measurement types to data
 * flags, and building or saving device maps. The debug level gates logging: above 0 logs IDN parse
 * errors, above 2 adds verbose traces.
 */
@SuppressWarnings("unchecked")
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

    //region Formats
	/**
	 * Fixed to en_US so formatted values always use '.' as the decimal point, and "," where a
	 * pattern groups digits, whatever the device locale is.
	 */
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
     * <p>
     * SimpleDateFormat is not thread-safe, and this one instance is shared by every getDateTime
     * and parseDateTime call, so those calls must not run concurrently.
     */
    private static final SimpleDateFormat SQLITE_DATE_FORMATTER = new SimpleDateFormat(SQLITE_DATE_FORMAT, FORMAT_LOCALE);
	/**
	 * The cast is needed for applyPattern; the formats are shared static instances.
	 */
	public static DecimalFormat MEAS_VALUE_FORMAT = (DecimalFormat)NumberFormat.getNumberInstance(FORMAT_LOCALE);
	/**
	 * Must be set before either getChartValue overload uses it. A null decimalFormat falls back to
	 * it.
	 */
	public static DecimalFormat CHART_VALUE_FORMAT = (DecimalFormat)NumberFormat.getNumberInstance(FORMAT_LOCALE);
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
    /**
     * Request code for every viewer launched by startViewerActivity, so a caller's
     * onActivityResult can tell a returning viewer by this one value.
     */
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
	/**
	 * Logging level. Above 0, stack traces and IDN parse errors are printed; the verbose "HOGE"
	 * logs, such as the JSON and file names, run only above 2, and more detail, such as each
	 * parsed row, above 3 and 4.
	 */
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
	/** 外部ストレージディレクトリがサポートされているか */
	public static Boolean isExternalStorageDirectorySupport = null;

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

    /**
     * Battery colour to use, looked up by the same key as the file's colour entry, when that entry
     * is not valid hex.
     */
    public static final Map<String, String> BATTERY_COLOR_MAP;

    public static final Map<String, String> BATTERY_UNIT_MAP;

    public static final Map<String, String> FUNCTION_MAP;

	/**
	 * Raw mode and function codes are turned into output text through these maps. A code missing
	 * from a map gives null.
	 */
    public static final Map<String, String> MODE_MAP;

    public static final String[] CHANNEL_VALUE_KEYS;

    public static final String[] CAMERA_SHUTTER_VOLUME_MIN_BRAND;

    public static final String[] BUILD_MODEL_NO_CAMERA_ROTATE;

    public static final String[] BUILD_MODEL_SWITCH_CAMERA_SIZE;

	/** ダミーデバイスのアドレスリスト **/
    public static final List<String> DUMMY_ADDRESS_LIST;

    public static final List<String> DUMMY_SUPPORT_COMMAND_LIST;

    public static final Animation ANIMATION_BLINK;
    //endregion

    //region Chart
    // constants of chart
	///(Chart colors R/G/B)
    /**
     * Colour to use when a logging or event colour is not valid hex, picked by entry index modulo
     * the array length, so the colours repeat after the last one.
     */
    public static final int[] CHART_COLOR;
    //endregion

    /**
     * The pool that random status1 values are drawn from for debug devices.
     */
    public static String[] STATUS1;
    public static String[] UNIT;
    public static String[] C_JUDGE;
    public static String[] FREQ_SHIFT;

	static{
		// Fixed mantissa of four significant digits with a two-digit exponent, e.g. 12345.6 gives
		// "1.235E04" and 0.00123 gives "1.230E-03".
		MEAS_VALUE_FORMAT.applyPattern("0.000E00");
		// There is no grouping comma, and at most three decimals with trailing zeros dropped, e.g.
		// 1234.5 gives "1234.5" and 0.12345 gives "0.123". The '#' signs do not cap the integer
		// digits.
		CHART_VALUE_FORMAT.applyPattern("########0.###");
	}	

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

	public static boolean checkExternalStorageDirectorySupport(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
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

	public static String getSegmentIconFilePath(Context context, String path) {
		return getIconFilePath(context, path, "segment");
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
			return os.toByteArray();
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

    /**
     * Merges the readings of one measurement group into a single row. The target is the first
     * entry whose status matches pattern and whose key contains keyword. If no entry matches,
     * dataMap is returned unchanged. Every entry key must map to a row with "status" and "unit",
     * or a NullPointerException follows. The map is changed in place.
     */
    private static Map<String, Map<String, String>> bundleDataMap4IR505x(final Map<String, Map<String, String>> dataMap, final List<KeyValueEntry> entry, final Pattern pattern, final String keyword, final int generic_unit_count, final String status_replace_to) {
        int i, index = -1, j;

        for (i = 0; i < entry.size(); i++) {
            KeyValueEntry elm = entry.get(i);

            if (pattern.matcher(dataMap.get(elm.key).get("status")).find() && elm.key.contains(keyword)) {
                index = i;

                break;
            }
        }

        if (index != -1) {
            final String value_sfx_str = "value@";
            final String segment_sfx_str = "segment@";
            Map<String, String> _dataMap_ = dataMap.get(entry.get(index).key);

            for (i = 0; i < generic_unit_count; i++) {
                String log_value_k = value_sfx_str + (i + 1);
                String log_segment_k = segment_sfx_str + (i + 1);

                // A slot the target already holds keeps its value; only its segment is set to the
                // target's own status.
                if (_dataMap_.containsKey(log_value_k)) {
                    _dataMap_.put(log_segment_k, dataMap.get(entry.get(index).key).get("status"));
                } else {
                    // Otherwise the first matching entry that holds this slot fills it. Sources
                    // are matched on unit, not key, so an empty keyword accepts any unit.
                    for (j = 0; j < entry.size(); j++) {
                        KeyValueEntry elm = entry.get(j);

                        if (pattern.matcher(dataMap.get(elm.key).get("status")).find() && dataMap.get(elm.key).get("unit").contains(keyword) && dataMap.get(elm.key).containsKey(log_value_k)) {
                            _dataMap_.put(log_value_k, dataMap.get(elm.key).get(log_value_k));
                            _dataMap_.put(log_segment_k, dataMap.get(elm.key).get("status"));

                            break;
                        }
                    }
                }
            }

            // The status is rewritten only after the loop, because the loop reads the original.
            // The new value no longer matches the time pattern, so bundleEntry4IR505x keeps the
            // target while dropping the rows merged into it.
            _dataMap_.put("status", status_replace_to);
            _dataMap_.put("filter", "");
            dataMap.put(entry.get(index).key, _dataMap_);
        }

        return dataMap;
    }

    /**
     * Call this before getEntry4IR505x. Until a target's status is rewritten it still matches its
     * group pattern and would be removed along with its sources. Statuses look like "05m:30s", "T2
     * 01h:00m", "12VSET" or "SV3 12VSET".
     */
    private static Map<String, Map<String, String>> getDataMap4IR505x(Map<String, Map<String, String>> dataMap, List<KeyValueEntry> entry, final int generic_unit_count) {
        dataMap = bundleDataMap4IR505x(dataMap, entry, Pattern.compile("^[0-9]{2}([mh]):[0-9]{2}([sm])$"), "Ω", generic_unit_count, "LAST");
        dataMap = bundleDataMap4IR505x(dataMap, entry, Pattern.compile("^[0-9]{2}([mh]):[0-9]{2}([sm])$"), "A", generic_unit_count, "LAST");
        dataMap = bundleDataMap4IR505x(dataMap, entry, Pattern.compile("^[0-9]+VSET"), "", generic_unit_count, "LAST");

        dataMap = bundleDataMap4IR505x(dataMap, entry, Pattern.compile("^T2 [0-9]{2}([mh]):[0-9]{2}([sm])$"), "V", generic_unit_count, "T2");
        dataMap = bundleDataMap4IR505x(dataMap, entry, Pattern.compile("^T2 [0-9]{2}([mh]):[0-9]{2}([sm])$"), "Ω", generic_unit_count, "T2");
        dataMap = bundleDataMap4IR505x(dataMap, entry, Pattern.compile("^T2 [0-9]{2}([mh]):[0-9]{2}([sm])$"), "A", generic_unit_count, "T2");

        dataMap = bundleDataMap4IR505x(dataMap, entry, Pattern.compile("^T1 [0-9]{2}([mh]):[0-9]{2}([sm])$"), "V", generic_unit_count, "T1");
        dataMap = bundleDataMap4IR505x(dataMap, entry, Pattern.compile("^T1 [0-9]{2}([mh]):[0-9]{2}([sm])$"), "Ω", generic_unit_count, "T1");
        dataMap = bundleDataMap4IR505x(dataMap, entry, Pattern.compile("^T1 [0-9]{2}([mh]):[0-9]{2}([sm])$"), "A", generic_unit_count, "T1");
        // Covers SV1 through SV5, each merged under its own status label.
        for (int i = 0; i < 5; i++) {
            dataMap = bundleDataMap4IR505x(dataMap, entry, Pattern.compile("^SV" + (i + 1) + " [0-9]{2}([mh]):[0-9]{2}([sm])$"), "Ω", generic_unit_count, "SV" + (i + 1));
            dataMap = bundleDataMap4IR505x(dataMap, entry, Pattern.compile("^SV" + (i + 1) + " [0-9]{2}([mh]):[0-9]{2}([sm])$"), "F", generic_unit_count, "SV" + (i + 1));
            dataMap = bundleDataMap4IR505x(dataMap, entry, Pattern.compile("^SV" + (i + 1) + " [0-9]{2}([mh]):[0-9]{2}([sm])$"), "A", generic_unit_count, "SV" + (i + 1));
            dataMap = bundleDataMap4IR505x(dataMap, entry, Pattern.compile("^SV" + (i + 1) + " [0-9]+VSET"), "V", generic_unit_count, "SV" + (i + 1));
        }
        dataMap = bundleDataMap4IR505x(dataMap, entry, Pattern.compile("^1minLater [0-9]{2}([mh]):[0-9]{2}([sm])$"), "A", generic_unit_count, "1minLater");

        return dataMap;
    }

    /**
     * Removes in place every entry whose status matches pattern and whose unit equals keyword
     * exactly. Matches are collected first so the list is not changed while iterating.
     */
    private static List<KeyValueEntry> bundleEntry4IR505x(final List<KeyValueEntry> entry, Map<String, Map<String, String>> dataMap, final Pattern pattern, final String keyword) {
        List<KeyValueEntry> delete_list = new ArrayList<>();

        for (Iterator<KeyValueEntry> iterator = entry.iterator(); iterator.hasNext(); ) {
            KeyValueEntry elm = iterator.next();

            if (pattern.matcher(dataMap.get(elm.key).get("status")).find() && dataMap.get(elm.key).get("unit").equals(keyword)) {
                delete_list.add(elm);
            }
        }

        delete_list.forEach(entry::remove);

        return entry;
    }

    /**
     * Drops the merged rows, then moves seven leading rows to the front in a fixed order. The
     * passed list is changed in place.
     */
    private static List<KeyValueEntry> getEntry4IR505x(List<KeyValueEntry> entry, Map<String, Map<String, String>> dataMap) {
        entry = bundleEntry4IR505x(entry, dataMap, Pattern.compile("^[0-9]{2}([mh]):[0-9]{2}([sm])$"), "Ω");
        entry = bundleEntry4IR505x(entry, dataMap, Pattern.compile("^[0-9]{2}([mh]):[0-9]{2}([sm])$"), "A");
        entry = bundleEntry4IR505x(entry, dataMap, Pattern.compile("^[0-9]+VSET"), "V");

        entry = bundleEntry4IR505x(entry, dataMap, Pattern.compile("^T2 [0-9]{2}([mh]):[0-9]{2}([sm])$"), "V");
        entry = bundleEntry4IR505x(entry, dataMap, Pattern.compile("^T2 [0-9]{2}([mh]):[0-9]{2}([sm])$"), "Ω");
        entry = bundleEntry4IR505x(entry, dataMap, Pattern.compile("^T2 [0-9]{2}([mh]):[0-9]{2}([sm])$"), "A");

        entry = bundleEntry4IR505x(entry, dataMap, Pattern.compile("^T1 [0-9]{2}([mh]):[0-9]{2}([sm])$"), "V");
        entry = bundleEntry4IR505x(entry, dataMap, Pattern.compile("^T1 [0-9]{2}([mh]):[0-9]{2}([sm])$"), "Ω");
        entry = bundleEntry4IR505x(entry, dataMap, Pattern.compile("^T1 [0-9]{2}([mh]):[0-9]{2}([sm])$"), "A");
        for (int i = 0; i < 5; i++) {
            entry = bundleEntry4IR505x(entry, dataMap, Pattern.compile("^SV" + (i + 1) + " [0-9]{2}([mh]):[0-9]{2}([sm])$"), "Ω");
            entry = bundleEntry4IR505x(entry, dataMap, Pattern.compile("^SV" + (i + 1) + " [0-9]{2}([mh]):[0-9]{2}([sm])$"), "F");
            entry = bundleEntry4IR505x(entry, dataMap, Pattern.compile("^SV" + (i + 1) + " [0-9]{2}([mh]):[0-9]{2}([sm])$"), "A");
            entry = bundleEntry4IR505x(entry, dataMap, Pattern.compile("^SV" + (i + 1) + " [0-9]+VSET"), "V");
        }
        entry = bundleEntry4IR505x(entry, dataMap, Pattern.compile("^1minLater [0-9]{2}([mh]):[0-9]{2}([sm])$"), "A");

        // Slots: 0 MEMORY, 1 LAST VSET, 2 LAST Ω, 3 LAST A, 4 other "min" key, 5 "min" Ω, 6 "min"
        // A. When several entries fit one slot, the last one wins.
        KeyValueEntry[] storage_dat_arr = new KeyValueEntry[7];

        for (Iterator<KeyValueEntry> iterator = entry.iterator(); iterator.hasNext(); ) {
            KeyValueEntry elm = iterator.next();

            // The checks run in this order, so a key containing "MEMORY" lands in slot 0 whatever
            // its status.
            if (elm.key.contains("MEMORY")) {
                storage_dat_arr[0] = elm;
            } else if (dataMap.get(elm.key).get("status").equals("LAST")) {
                if (elm.key.contains("VSET")) {
                    storage_dat_arr[1] = elm;
                } else if (elm.key.contains("Ω")) {
                    storage_dat_arr[2] = elm;
                } else if (elm.key.contains("A")) {
                    storage_dat_arr[3] = elm;
                }
            } else if (elm.key.contains("min")) {
                if (elm.key.contains("Ω")) {
                    storage_dat_arr[5] = elm;
                } else if (elm.key.contains("A")) {
                    storage_dat_arr[6] = elm;
                } else {
                    storage_dat_arr[4] = elm;
                }
            }
        }

        // Reorder only when all seven leading entries were found
        for (KeyValueEntry i : storage_dat_arr) {
            if (i == null) {
                return entry;
            }
        }

        // Each entry fills at most one slot, so the seven are distinct, and indexOf returns the
        // same objects.
        List<KeyValueEntry> arranged_list = new ArrayList<>();

        arranged_list.add(entry.get(entry.indexOf(storage_dat_arr[0])));
        arranged_list.add(entry.get(entry.indexOf(storage_dat_arr[1])));
        arranged_list.add(entry.get(entry.indexOf(storage_dat_arr[2])));
        arranged_list.add(entry.get(entry.indexOf(storage_dat_arr[3])));
        arranged_list.add(entry.get(entry.indexOf(storage_dat_arr[4])));
        arranged_list.add(entry.get(entry.indexOf(storage_dat_arr[5])));
        arranged_list.add(entry.get(entry.indexOf(storage_dat_arr[6])));

        // The remaining rows are then appended after the seven in their original order.
        entry.remove(storage_dat_arr[0]);
        entry.remove(storage_dat_arr[1]);
        entry.remove(storage_dat_arr[2]);
        entry.remove(storage_dat_arr[3]);
        entry.remove(storage_dat_arr[4]);
        entry.remove(storage_dat_arr[5]);
        entry.remove(storage_dat_arr[6]);

        arranged_list.addAll(entry);

        KeyValueEntry[] t1_elm_arr = new KeyValueEntry[2];

        // Only the remaining rows are scanned, so the seven leading rows are never swapped. If
        // several T1 V or Ω rows exist, the last one is used.
        for (KeyValueEntry elm : entry) {
            if (dataMap.get(elm.key).get("status").equals("T1")) {
                if (dataMap.get(elm.key).get("unit").equals("V")) {
                    t1_elm_arr[0] = elm;
                } else if (dataMap.get(elm.key).get("unit").equals("Ω")) {
                    t1_elm_arr[1] = elm;
                }
            }
        }

        // The T1 V and Ω rows trade places. The T2 pair is swapped only when the T1 pair was
        // found.
        if (t1_elm_arr[0] != null && t1_elm_arr[1] != null) {
            int unit_v_index = arranged_list.indexOf(t1_elm_arr[0]);
            int unit_omega_index = arranged_list.indexOf(t1_elm_arr[1]);

            Collections.swap(arranged_list, unit_v_index, unit_omega_index);

            KeyValueEntry[] t2_elm_arr = new KeyValueEntry[2];

            for (KeyValueEntry elm : entry) {
                if (dataMap.get(elm.key).get("status").equals("T2")) {
                    if (dataMap.get(elm.key).get("unit").equals("V")) {
                        t2_elm_arr[0] = elm;
                    } else if (dataMap.get(elm.key).get("unit").equals("Ω")) {
                        t2_elm_arr[1] = elm;
                    }
                }
            }

            if (t2_elm_arr[0] != null && t2_elm_arr[1] != null) {
                unit_v_index = arranged_list.indexOf(t2_elm_arr[0]);
                unit_omega_index = arranged_list.indexOf(t2_elm_arr[1]);

                Collections.swap(arranged_list, unit_v_index, unit_omega_index);
            }
        }
        return arranged_list;
    }

	
	/**
	 * Builds the CSV text for one stored measurement, with a layout chosen by data "type". Returns
	 * null when no content file is found. Returns an empty string for "energycheck" and for
	 * unknown types. Within a branch, an exception is caught and printed, and the text built up to
	 * that point is returned.
	 */
	public static String convertCSV(Context context, DeviceManager manager, MeasurementData data) throws Exception{
		
		File targetContentFile = getTargetContentFile(context, data);
		if (targetContentFile == null) return null;
		
		StringBuilder sb = new StringBuilder();

		// Each branch writes the same header block (type, date, model, serial, instrument,
		// additional, tag, title, comment), then its own sections. Lines end with CRLF.
		String type = (String)data.get("type");
		if ("general".equals(type)) {
			try{
				sb.append("#Type,=,\"general\"");
				sb.append("\r\n");
				sb.append("#Date,=,\"");
				sb.append(data.get("date"));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Model No.,=,\"");
				sb.append(getArrays((String)data.get("model")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Serial No.,=,\"");
				sb.append(getArrays((String)data.get("serial")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Instrument,=,\"");
				sb.append(getInstrumentArrayText((String)data.get("instrument"), (String)data.get("model"), (String)data.get("serial")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Additional Info.,=,\"");
				sb.append(getArrays((String)data.get("additional")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Tag,=,\"");
				sb.append(getArrays((String)data.get("tag")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Title,=,\"");
				sb.append(data.get("title"));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Comment,=,\"");
				sb.append(data.get("comment"));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("\r\n");
				
				List dataList = file2json2map2list(targetContentFile, "data");
				if(debug > 2) Log.v("HOGE", "dataList="+dataList);
				if(dataList != null){
					// 集計用Map
					Map<String, Map<String, String>> measureMap = new HashMap<String, Map<String,String>>();
					List<KeyValueEntry> installationList = new ArrayList<KeyValueEntry>();
					int dataSize = dataList.size();
					
					for(int i=0; i<dataSize; i++){
						Map item = (Map)dataList.get(i);
						List resultList = (List)item.get("results");
						if(resultList == null || resultList.size() <= 0)continue;
						
						for(int j=0; j<resultList.size(); j++){
							Map resultMap = (Map)resultList.get(j);
							List constList = (List)resultMap.get("values");
							if(constList == null){
								constList = new ArrayList();
							}
							String model = (String)resultMap.get("model");
							String instrument = (String)resultMap.get("instrument");
							// The column key joins model@instrument with function, mode, status1,
							// filter and unit, separated by tabs. Results from different data rows
							// that share this key fall into one column. Their values are kept
							// apart by the "@row" suffix.
							String mk_mo_ins = model + "@" + instrument; // <-- [model] + "@" + [instrument]
							for(int k=0; k<constList.size(); k++){
								Map constMap = (Map)constList.get(k);
								StringBuilder keyBuilder = new StringBuilder();
								keyBuilder.append(mk_mo_ins)
										  .append("\t")
										  .append(constMap.get("function"))
										  .append("\t")
										  .append(constMap.get("mode"))
										  .append("\t")
										  .append(constMap.get("status1"));
								// フィルター
								String segment = (String)resultMap.get("segment");
								String segFilter = manager.getSegmentCode(model, segment, "FILTER");
								String filter = "1".equals(segFilter) ? "ON" : "";
								// 電池テスタはフィルタはなし...
								if("1".equals(segFilter) && Pattern.compile("IR505[01]").matcher(getArrays((String)data.get("model"))).find()){
									filter = "";
								}
								keyBuilder.append("\t").append(filter)
								.append("\t").append(constMap.get("unit"));
								
								// The map is reused when the key already exists, so values from
								// earlier rows stay in it. The descriptive fields are rewritten on
								// each pass.
								Map<String, String> valueMap = measureMap.get(keyBuilder.toString());
								if(valueMap == null){
									valueMap = new HashMap<String, String>();
								} 
								valueMap.put("model", model);
								valueMap.put("instrument", instrument);
								valueMap.put("function", FUNCTION_MAP.get(constMap.get("function")));
								valueMap.put("mode", MODE_MAP.get(constMap.get("mode")));
								valueMap.put("status", (String)constMap.get("status1"));
								valueMap.put("filter", filter);
								valueMap.put("unit", (String)constMap.get("unit"));
								
								
								String valueString = (String)constMap.get("value");
								if(valueString == null)valueString = "";
								// A leading ">" or "<" is stripped before exponent conversion. If
								// getExponent yields nothing, the raw value, marker included, is
								// written instead.
								if(valueString.startsWith(">")){
									valueString = valueString.substring(1).trim();
								} else if (valueString.startsWith("<")){
									valueString = valueString.substring(1).trim();
								}
								String tempString = getExponent(valueString, (String)constMap.get("si"));
								
								if(FenvaDorUtil.isNullOrNone(tempString)){
									tempString = (String)constMap.get("value");
								} else if( tempString.charAt(0) == '+' && tempString.contains("E") ){
									tempString = tempString.substring(1);
								}
								// The suffix is the 1-based data row index. It must match "No." (i
								// + 1) in the Data List loop, which reads these entries back row
								// by row.
								valueMap.put("value@" + (i+1), tempString);
								valueMap.put("segment@" + (i+1), manager.getSegmentText(model, (String)resultMap.get("segment"), " "));
								
								measureMap.put(keyBuilder.toString(), valueMap);
								
								String key = FenvaDorUtil.replaceIfTxt(valueMap.get("function"), null, "")
										   + "\t" + FenvaDorUtil.replaceIfTxt(valueMap.get("mode"), null, "")
										   + "\t" + FenvaDorUtil.replaceIfTxt(valueMap.get("status"), null, "")
										   + "\t" + FenvaDorUtil.replaceIfTxt(valueMap.get("filter"), null, "")
										   + "\t" + FenvaDorUtil.replaceIfTxt(valueMap.get("unit"), null, "");
								
								KeyValueEntry entry = new KeyValueEntry(
										keyBuilder.toString(), 
										model 
										+ "\t" + instrument
										+ "\t" + key 
										+ "\t"
								);
								
								if(!installationList.contains(entry)){
									installationList.add(entry);
								}
							}
						}
					}
						
					//--------------------------------------
					// 出力
					if(debug > 2){
						for(int i=0; i<installationList.size(); i++){
							KeyValueEntry entry = installationList.get(i);
							Log.v("HOGE", "entry("+i+")="+entry.key+" : "+entry.value);
						}
					}
					// Columns are ordered by the entry value,
					// "model\tinstrument\tfunction\tmode\tstatus\tfilter\tunit\t", in descending
					// string order. A null value sorts as "". For example, "B\t..." comes before
					// "A\t...".
					Collections.sort(installationList, new Comparator<KeyValueEntry>(){
						
						@Override
						public int compare(KeyValueEntry object1, KeyValueEntry object2) {
							String s1 = object1.value == null ? "" : object1.value;
							String s2 = object2.value == null ? "" : object2.value;
							return s2.compareTo(s1);
						}
					});
					if(debug > 2){
						for(int i=0; i<installationList.size(); i++){
							KeyValueEntry entry = installationList.get(i);
							Log.v("HOGE", "entry("+i+")="+entry.key+" : "+entry.value);
						}
					}
					
					sb.append("#Information");
					sb.append("\r\n");
					sb.append("\r\n");
					
					// Every measurement column takes two cells, Value and Misc. So each info row
					// adds ",," before its entry. With one column this gives ",,,Info.1" and
					// "Model,,,X", which puts the entry in cell 4, under "Value1(...)" after
					// "No.,Date,Time".
					StringBuilder informationBuilder = new StringBuilder(",");
					StringBuilder modelBuilder = new StringBuilder("Model,");
					StringBuilder instBuilder = new StringBuilder("Instrument,");
					StringBuilder funcBuilder = new StringBuilder("Func,");
					StringBuilder modeBuilder = new StringBuilder("Mode,");
					StringBuilder statusBuilder = new StringBuilder("Status,");
					StringBuilder filterBuilder = new StringBuilder("Filter,");
					StringBuilder dateTimeBuilder = new StringBuilder("No.,Date,Time");
					
					// For models matching IR505[01], the list and the map are swapped for
					// battery-tester versions after sorting. Every later lookup, in both the
					// header rows and the Data List, uses the swapped map. Keys must therefore
					// come from the swapped list.
					if(Pattern.compile("IR505[01]").matcher(getArrays((String)data.get("model"))).find()){
						// 電池テスターの場合は専用の集計に置き換える
						Map installationMap = getDataMap4IR505x(measureMap, installationList, dataSize);
						installationList = getEntry4IR505x(installationList, installationMap);
						measureMap = installationMap;
					}
					
					for(int i=0; i<installationList.size(); i++){
						KeyValueEntry entry = installationList.get(i);
						Map ibMap = (Map)measureMap.get(entry.key);
						String key = entry.key;
						String segment = entry.value;
						informationBuilder.append(",,")
										.append("Info.")
										.append(i+1);
						modelBuilder.append(",,")
								.append(getValue((String)ibMap.get("model")));
						instBuilder.append(",,")
								.append(getValue((String)ibMap.get("instrument")));
						funcBuilder.append(",,")
								.append(getValue((String)ibMap.get("function")));
						modeBuilder.append(",,")
								.append(getValue((String)ibMap.get("mode")));
						statusBuilder.append(",,")
								.append(getValue((String)ibMap.get("status")));
						filterBuilder.append(",,")
								.append(getValue((String)ibMap.get("filter")));
						dateTimeBuilder.append(",Value")
								.append(i+1)
								.append("(")
								.append(getValue((String)ibMap.get("unit")))
								.append(")");
						dateTimeBuilder.append(",Misc.")
										.append(i+1);
					}
					
					sb.append(informationBuilder.toString()).append("\r\n");
					sb.append(modelBuilder.toString()).append("\r\n");
					sb.append(instBuilder.toString()).append("\r\n");
					sb.append(funcBuilder.toString()).append("\r\n");
					sb.append(modeBuilder.toString()).append("\r\n");
					sb.append(statusBuilder.toString()).append("\r\n");
					sb.append(filterBuilder.toString()).append("\r\n");
					sb.append("\r\n");
					sb.append("#Data List");
					sb.append("\r\n");
					sb.append("\r\n");
					sb.append(dateTimeBuilder.toString());
					sb.append(",Comment,GPS(latitude),GPS(longnitude),GPS(accuracy)");
					sb.append("\r\n");
					for (int i = 0; i < dataSize; i++) {	//logging回数
						Map dataMap = (Map)dataList.get(i);
						sb.append(i + 1).append(",");
						sb.append(dataMap.get("date")).append(",");
						sb.append(dataMap.get("time")).append(",");
						
						for(int j=0; j<installationList.size(); j++){
							String key = installationList.get(j).key;
							// 保存用のMapから取り出す
							Map valueMap = (Map)measureMap.get(key);
							// A column with no map still writes two empty cells, so later columns
							// stay aligned with the header.
							if(valueMap == null){
								// 値なし
								sb.append(",,");
							} else {
								sb.append(getValue((String)valueMap.get("value@" + (i+1)))).append(",");
								sb.append(getValue((String)valueMap.get("segment@" + (i+1)))).append(",");
							}
						}
						sb.append(getValue((String)dataMap.get("comment"))).append(",");
						
						List<String> gps = (List<String>)dataMap.get("gps");
						String accuracy = "";
						String lat = "";
						String lng = "";
						// GPS is written only when the list has at least 4 elements. Elements 0, 1
						// and 3 go to latitude, longitude and accuracy, and element 2 is not
						// written.
						if(gps != null && gps.size() >= 4){
							lat = gps.get(0);
							lng = gps.get(1);
							accuracy = gps.get(3);
						}
						sb.append(getValue(lat)).append(",");
						sb.append(getValue(lng)).append(",");
						sb.append(getValue(accuracy)).append("\r\n");
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		} else if ("logging".equals(type)) { 
			try {
				sb.append("#Type,=,\"logging\"");
				sb.append("\r\n");
				sb.append("#Date,=,\"");
				sb.append(data.get("date"));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Model No.,=,\"");
				sb.append(getArrays((String)data.get("model")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Serial No.,=,\"");
				sb.append(getArrays((String)data.get("serial")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Instrument,=,\"");
				sb.append(getInstrumentArrayText((String)data.get("instrument"), (String)data.get("model"), (String)data.get("serial")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Additional Info.,=,\"");
				sb.append(getArrays((String)data.get("additional")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Tag,=,\"");
				sb.append(getArrays((String)data.get("tag")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Title,=,\"");
				sb.append(data.get("title"));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Comment,=,\"");
				sb.append(data.get("comment"));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("\r\n");
				
				String dataText = new String( FenvaDorUtil.getFileByteArray(targetContentFile), "UTF-8" );
				if(debug > 2) Log.v("HOGE", "data : "+dataText);
				
				Map thdMap = json2map(new JSONObject(dataText));
				if(thdMap != null){
					List instrumentList = (List)thdMap.get("instruments");
					List colorList = (List)thdMap.get("color");
					List commentList = (List)thdMap.get("comment");
					
					Map startMap = (Map)thdMap.get("start");
					Map stopMap = (Map)thdMap.get("stop");
					Map intervalMap = (Map)thdMap.get("interval");
	
					// ロギング設定は気にせず出す
					sb.append("#Start,=,").append(getValue((String)startMap.get("date"))).append(" ").append(getValue((String)startMap.get("time"))).append("\r\n");
					sb.append("#Stop,=,").append(getValue((String)stopMap.get("date"))).append(" ").append(getValue((String)stopMap.get("time"))).append("\r\n");
					sb.append("#Interval,=,")
						  .append(getInt((String)intervalMap.get("hh"), false)).append(":")
						  .append(getInt((String)intervalMap.get("mm"), true)).append(":")
						  .append(getInt((String)intervalMap.get("ss"), true))
						  .append("\r\n");
					sb.append("\r\n");
					sb.append("#Channel Information");
					sb.append("\r\n");
					sb.append("\r\n");
					
					// channels
					List channelList = map2list2map(thdMap, "statistics", 0, "channels");
					// log
					List<Map> logList = (List) thdMap.get("list");
					
					// The channel count comes from the instruments list. The statistics list must
					// hold at least that many entries, or the get below throws.
					int channelSize = instrumentList.size();
					sb.append("CH,Instrument,Comment").append("\r\n");
					for(int i=0; i<channelSize; i++){
						String inst = (String)instrumentList.get(i);
						
						String color = null;
						if(colorList != null && i < colorList.size()) {
							color = (String)colorList.get(i);
						}
						if(!FenvaDorUtil.isNullOrNone(color)){
							try {
								String stringColor;
								if(color.length() <= 6){
									stringColor = "FF" + FenvaDorUtil.getRepeatText("0", 6-color.length(), false) + color;
								} else {
									stringColor = color;
								}
								int argb = (int)Long.parseLong(stringColor, 16);
								Integer.toHexString(argb);
							} catch (Exception e) {
								// 解析できない色は既定の色にする
								Integer.toHexString(CHART_COLOR[i % CHART_COLOR.length]);
							}
						}
						
						String comment = null;
						if(commentList != null && i < commentList.size()){
							comment = (String)commentList.get(i);
						}
						sb.append("CH").append(i+1);
						sb.append(",")
							.append(getValue(inst));
						sb.append(",")
							.append(getValue(comment));
						sb.append("\r\n");
					}
					sb.append("\r\n");
					
					// Statistics
					sb.append("#Statistics").append("\r\n");
					sb.append("\r\n");
					sb.append("CH,Ave,,Max,,Date,Time,Min,,Date,Time").append("\r\n");
					for(int i=0; i<channelSize; i++){
						Map chm = (Map)channelList.get(i);
						sb.append("CH").append(i+1).append(",");
						
						Map avem = (Map)chm.get("ave");
						sb.append(getValue((String)avem.get("value"))).append(",");
						sb.append(getUnit(avem)).append(",");
						
						Map maxm = (Map)chm.get("max");
						sb.append(getValue((String)maxm.get("value"))).append(",");
						sb.append(getUnit(maxm)).append(",");
						sb.append(getValue((String)maxm.get("date"))).append(",");
						sb.append(getValue((String)maxm.get("time"))).append(",");
						
						Map minm = (Map)chm.get("min");
						sb.append(getValue((String)minm.get("value"))).append(",");
						sb.append(getUnit(minm)).append(",");
						sb.append(getValue((String)minm.get("date"))).append(",");
						sb.append(getValue((String)minm.get("time"))).append("\r\n");
					}
					sb.append("\r\n");
					
					// Data List
					sb.append("#Data List").append("\r\n");
					sb.append("\r\n");
					sb.append("No.,Date,Time");
					for(int i=0; i<logList.size(); i++){
						Map valuem = logList.get(i);
						List channelValueList = (List)valuem.get("channels");
						if(i == 0){
							// The CH1..CH8 header is written once, with units taken from the first
							// log entry only. There are always 8 channel cells. Missing channels
							// stay empty, and channels past 8 are not written.
							for(int k=0; k<MAX_LOGGING_CHANNEL_COUNT; k++){
								sb.append(",").append("CH").append(k+1);
								if(k < channelValueList.size()){
									Map chvm = (Map)channelValueList.get(k);
									sb.append("(").append(getValue((String)chvm.get("unit"))).append(")");
								}
							}
							sb.append("\r\n");
						}
						sb.append(i+1)
							.append(",")
							.append(getValue((String)valuem.get("date")))
							.append(",")
							.append(getValue((String)valuem.get("time")));
						
						for(int k=0; k<MAX_LOGGING_CHANNEL_COUNT; k++){
							sb.append(",");
							if(k < channelValueList.size()){
								Map chvm = (Map)channelValueList.get(k);
								sb.append(getValue((String)chvm.get("exp")));
							}
						}
						sb.append("\r\n");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ("battery".equals(type)) {
			try {
				sb.append("#Type,=,\"battery\"");
				sb.append("\r\n");
				sb.append("#Date,=,\"");
				sb.append(data.get("date"));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Model No.,=,\"");
				sb.append(getArrays((String)data.get("model")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Serial No.,=,\"");
				sb.append(getArrays((String)data.get("serial")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Instrument,=,\"");
				sb.append(getInstrumentArrayText((String)data.get("instrument"), (String)data.get("model"), (String)data.get("serial")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Additional Info.,=,\"");
				sb.append(getArrays((String)data.get("additional")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Tag,=,\"");
				sb.append(getArrays((String)data.get("tag")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Title,=,\"");
				sb.append(data.get("title"));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Comment,=,\"");
				sb.append(data.get("comment"));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("\r\n");

				String dataText = new String( FenvaDorUtil.getFileByteArray(targetContentFile), "UTF-8" );
				if(debug > 2) Log.v("HOGE", "data : "+dataText);
				
				Map thdMap = json2map(new JSONObject(dataText));
				if(thdMap != null){
					List dataList = (List)thdMap.get("data");
					
					sb.append("#Memory,=,\"UNIT ").append((String)thdMap.get("memory")).append("\"");
					sb.append("\r\n");
					sb.append("\r\n");
					sb.append("No.,Date,Time,R-Range,Resistance,,R-Threshold(WARNING),,R-Threshold(FAIL),,V-Range,Voltage,,V-Threshold(WARNING),,Temperature,,Result,Comment,Voltage Judgement,Profile-No.,Location,Device,Battery-No.");
					sb.append("\r\n");
					
					int dataSize = dataList.size();
					for(int i=0; i<dataSize; i++){
						Map ibMap = (Map)dataList.get(i);
						
						// d_num is parsed as an int and written back. For example, "007" is
						// written as "7". A non-numeric d_num throws, and the battery output stops
						// at this row.
						sb.append(String.valueOf(
							Integer.parseInt(String.valueOf(ibMap.get("d_num"))) 
								));
						sb.append(",");
						
						sb.append(getValue((String)ibMap.get("date"))).append(",");
						sb.append(getValue((String)ibMap.get("time"))).append(",");
						sb.append(getValue((String)ibMap.get("r_range"))).append(",");
						
						// Each getValueAndUnit call fills two cells, value and unit. This matches
						// the ",," after Resistance, the thresholds and Voltage in the header.
						KeyValueEntry batteryEntry = getBatteryEntry(ibMap);
						Map om = batteryEntry.optionMap;
						sb.append(getValueAndUnit((String)om.get("$ResistanceValueText"), ","));
						sb.append(",");
						sb.append(getValueAndUnit((String)om.get("$ResistanceWarningValueText"), ","));
						sb.append(",");
						sb.append(getValueAndUnit((String)om.get("$ResistanceFailValueText"), ","));
						sb.append(",");
						
						sb.append(getValue((String)ibMap.get("v_range"))).append(",");
						sb.append(getValueAndUnit((String)om.get("$VoltageValueText"), ","));
						sb.append(",");
						sb.append(getValueAndUnit((String)om.get("$VoltageWarningValueText"), ","));
						sb.append(",");
						sb.append(getValue((String)ibMap.get("temperature"))).append(",");
						
						// String.valueOf turns a missing temp_unit into the text "null", so that
						// case is matched here and written as an empty cell. Codes other than "0",
						// "1" or missing are written through unchanged.
						String temp_unit = String.valueOf(ibMap.get("temp_unit"));
						if("0".equals(temp_unit)) temp_unit="℃"; 
						else if("1".equals(temp_unit)) temp_unit="F";
						else if("null".equals(temp_unit)) temp_unit="";
						sb.append(getValue(temp_unit)).append(",");
						sb.append(getValue((String)ibMap.get("c_judge"))).append(",");
						sb.append(getValue((String)ibMap.get("comment"))).append(",");
						// String.valueOf lets both a Boolean true and the text "true" match.
						if("true".equals(String.valueOf(ibMap.get("c_voltage_method")))){
							sb.append("Include polarity check,");
						}else{
							sb.append(",");
						}
						// Without a profile, three commas give four empty cells for Profile-No.,
						// Location, Device and Battery-No., matching the four values written
						// otherwise.
						if("true".equals(String.valueOf(ibMap.get("prof_exist")))){
							sb.append(getValue(String.valueOf(ibMap.get("prof_num")))).append(",");
							sb.append(getValue((String)ibMap.get("location_info"))).append(",");
							sb.append(getValue((String)ibMap.get("device_info"))).append(",");
							sb.append(getValue(String.valueOf(ibMap.get("battery_num")))).append("\r\n");
						}else{
							sb.append(",").append(",").append(",").append("\r\n");
						}
						
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} else if ("comparator".equals(type)) {
			try {
				String dataText = new String( FenvaDorUtil.getFileByteArray(targetContentFile), "UTF-8" );
				if(debug > 2) Log.v("HOGE", "data : "+dataText);
				Map thdMap = json2map(new JSONObject(dataText));
				if(thdMap == null)thdMap = new HashMap<String, String>();
				//ヘッダ
				sb.append("#Type,=,\"comparator\"");
				sb.append("\r\n");
				sb.append("#Date,=,\"");
				sb.append(data.get("date"));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Model No.,=,\"");
				sb.append(getArrays((String)data.get("model")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Serial No.,=,\"");
				sb.append(getArrays((String)data.get("serial")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Instrument,=,\"");
				sb.append(getInstrumentArrayText((String)data.get("instrument"), (String)data.get("model"), (String)data.get("serial")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Additional Info.,=,\"");
				sb.append(getArrays((String)data.get("additional")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Tag,=,\"");
				sb.append(getArrays((String)data.get("tag")));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Title,=,\"");
				sb.append(data.get("title"));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("#Comment,=,\"");
				sb.append(data.get("comment"));
				sb.append("\"");
				sb.append("\r\n");
				sb.append("\r\n");

				sb.append("#Data List\r\n");
				sb.append("\r\n");

				// Limit and inequality are read once from the top level and repeated on every row.
				// Fail-Range spans three cells: limit, the row's unit, and inequality.
				String limitText = getValue((String)thdMap.get("expthreshold"));
		        String ineqText = getValue((String)thdMap.get("inequality"));
				sb.append("No.,Date,Time,Value,Unit,Function,Mode,Status,Fail-Range,,,Result,Comment").append("\r\n");
				
				List logList = (List)thdMap.get("list");
				if(logList == null)logList = new ArrayList();
				int logSize = logList.size();
				for(int i=0; i<logSize; i++){
					Map valuem = (Map)logList.get(i);
					
					sb.append(i+1).append(",").append(getValue((String)valuem.get("date"))).append(",");
					sb.append(getValue((String)valuem.get("time"))).append(",");
					sb.append(getValue((String)valuem.get("expvalue"))).append(",");
					sb.append(getValue((String)valuem.get("unit"))).append(",");
					sb.append(getValue(FUNCTION_MAP.get(valuem.get("function")))).append(",");
					sb.append(getValue(MODE_MAP.get(valuem.get("mode")))).append(",");
					sb.append(getValue((String)valuem.get("status1"))).append(",");
					sb.append(limitText).append(",");
					sb.append(getValue((String)valuem.get("unit"))).append(",");
					sb.append(ineqText).append(",");
					sb.append(getValue((String)valuem.get("result"))).append(",");
					sb.append(getValue((String)valuem.get("comment"))).append("\r\n");
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}

		} else if ("energycheck".equals(type)) {
			// 出力なし
				
		} else if ("lux".equals(type)) {
			try {
				String dataText = new String( FenvaDorUtil.getFileByteArray(targetContentFile), "UTF-8" );
				if(debug > 2) Log.v("HOGE", "data : "+dataText);
				Map luxMap = json2map(new JSONObject(dataText));
				if(luxMap == null)luxMap = new HashMap<String, String>();
				
				sb.append("#Type,=,\"lux\"").append("\r\n");
				sb.append("#Date,=,\"")
						.append(data.get("date"))
						.append("\"")
						.append("\r\n");
				sb.append("#Model No.,=,\"")
						.append(getArrays((String)data.get("model")))
						.append("\"")
						.append("\r\n");
				sb.append("#Serial No.,=,\"")
						.append(getArrays((String)data.get("serial")))
						.append("\"")
						.append("\r\n");
				sb.append("#Instrument,=,\"")
						.append(getInstrumentArrayText((String)data.get("instrument"), (String)data.get("model"), (String)data.get("serial")))
						.append("\"")
						.append("\r\n");
				sb.append("#Additional Info.,=,\"")
						.append(getArrays((String)data.get("additional")))
						.append("\"")
						.append("\r\n");
				sb.append("#Tag,=,\"")
						.append(getArrays((String)data.get("tag")))
						.append("\"")
						.append("\r\n");
				sb.append("#Title,=,\"")
						.append(data.get("title"))
						.append("\"")
						.append("\r\n");
				sb.append("#Comment,=,\"")
						.append(data.get("comment"))
						.append("\"")
						.append("\r\n");
				sb.append("\r\n");
				
				sb.append("#Information").append("\r\n");
				sb.append("\r\n");
				
				sb.append("Name,\"").append(getInstrumentArrayText((String)data.get("instrument"), (String)data.get("model"), (String)data.get("serial"))).append("\"").append("\r\n");
				sb.append("Model,\"").append(getArrays((String)data.get("model"))).append("\"").append("\r\n");
				sb.append("Maker,\"").append(luxMap.get("maker")).append("\"").append("\r\n");
				sb.append("Serial No,\"").append(getArrays((String)data.get("serial"))).append("\"").append("\r\n");
				sb.append("Place,\"").append(data.get("title")).append("\"").append("\r\n");
				sb.append("Date,\"").append(data.get("date")).append("\"").append("\r\n");
				sb.append("Measurer,\"").append(luxMap.get("measurer")).append("\"").append("\r\n");
				sb.append("Witness,\"").append(luxMap.get("witness")).append("\"").append("\r\n");
				
				sb.append("\r\n");
				
				sb.append("#Data List").append("\r\n");
				sb.append("\r\n");
				sb.append("No.,Date,Time,Value,Unit,Comment").append("\r\n");

				List luxDataList = (List)luxMap.get("data");
				if(luxDataList == null)luxDataList = new ArrayList();
				int luxDataSize = luxDataList.size();
				
				for(int i=0; i<luxDataSize; i++){
					Map luxData = (Map)luxDataList.get(i);
					// Date and time for each row are taken from measuretime and merged into the
					// parsed entry.
					luxData.putAll(getDateMap((String)luxData.get("measuretime")));
					int num = i + 1;
					sb.append(num).append(",")
							.append(getValue((String)luxData.get("date"))).append(",")
							.append(getValue((String)luxData.get("time"))).append(",")
							.append(getValue((String)luxData.get("value"))).append(",")
							.append(getValue((String)luxData.get("unit"))).append(",")
							.append(getValue((String)luxData.get("comment")))
							.append("\r\n");
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		} else if ("harmonic".equals(type) || "harmonic_logging".equals(type)) {
			try {
				String dataText = new String(FenvaDorUtil.getFileByteArray(targetContentFile), "UTF-8");
				if(debug > 2) Log.v("HOGE", "data : "+dataText);
				
				Map thdMap = json2map(new JSONObject(dataText));
				if(thdMap == null)thdMap = new HashMap<String, String>();

				sb.append("#Type,=,\"").append(type).append("\"").append("\r\n");
				sb.append("#Date,=,\"")
						.append(data.get("date"))
						.append("\"")
						.append("\r\n");
				sb.append("#Model No.,=,\"")
						.append(getArrays((String)data.get("model")))
						.append("\"")
						.append("\r\n");
				sb.append("#Serial No.,=,\"")
						.append(getArrays((String)data.get("serial")))
						.append("\"")
						.append("\r\n");
				sb.append("#Instrument,=,\"")
						.append(getInstrumentArrayText((String)data.get("instrument"), (String)data.get("model"), (String)data.get("serial")))
						.append("\"")
						.append("\r\n");
				sb.append("#Additional Info.,=,\"")
						.append(getArrays((String)data.get("additional")))
						.append("\"")
						.append("\r\n");
				sb.append("#Tag,=,\"")
						.append(getArrays((String)data.get("tag")))
						.append("\"")
						.append("\r\n");
				sb.append("#Title,=,\"")
						.append(data.get("title"))
						.append("\"")
						.append("\r\n");
				sb.append("#Comment,=,\"")
						.append(data.get("comment"))
						.append("\"")
						.append("\r\n");
				sb.append("\r\n");
				
				Map logging = (Map)thdMap.get("log");
				if(logging == null)logging = new HashMap();

				Map startMap = (Map)logging.get("start");
				Map stopMap = (Map)logging.get("stop");
				Map intervalMap = (Map)logging.get("interval");

				// Start, stop and interval are written only when logging is "YES". Otherwise the
				// three lines are written with empty values, and the start, stop and interval maps
				// are not read.
				if("YES".equals(logging.get("logging"))){
					sb.append("#Start,=,").append(getValue((String)startMap.get("date"))).append(" ").append(getValue((String)startMap.get("time"))).append("\r\n");
					sb.append("#Stop,=,").append(getValue((String)stopMap.get("date"))).append(" ").append(getValue((String)stopMap.get("time"))).append("\r\n");
					sb.append("#Interval,=,")
							.append(getInt((String)intervalMap.get("hh"), false)).append(":")
							.append(getInt((String)intervalMap.get("mm"), true)).append(":")
							.append(getInt((String)intervalMap.get("ss"), true))
							.append("\r\n");
				}else{
					sb.append("#Start,=,").append("\r\n");
					sb.append("#Stop,=,").append("\r\n");
					sb.append("#Interval,=,").append("\r\n");
				}
				sb.append("\r\n");
				sb.append("#Data List").append("\r\n");
				sb.append("\r\n");
				sb.append("No.,Date,Time,Mode,Range,Frequency,Thdf,Thdr")
				  .append(",1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30")
				  .append(",Unit,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30")
				  .append(",,Comment")
				  .append("\r\n");

				List thdDataList = (List)thdMap.get("results");
				// The count is taken before the null list is replaced, so a missing "results"
				// gives zero rows.
				int thdDataSize = thdDataList == null ? 0 : thdDataList.size();
				if(thdDataList == null)thdDataList = new ArrayList();
				
				for(int i=0; i<thdDataSize; i++){
					Map valuem = (Map)thdDataList.get(i);
					sb.append(i+1).append(",")
							.append(getValue((String)valuem.get("date"))).append(",")
							.append(getValue((String)valuem.get("time"))).append(",")
							.append(getValue((String)valuem.get("mode"))).append(",")
							.append(getValue((String)valuem.get("range"))).append(",")
							.append(getValue((String)valuem.get("frequency"))).append("Hz,")
							.append(getValue((String)valuem.get("thdf"))).append("%,")
							.append(getValue((String)valuem.get("thdr"))).append("%,")
							;


					List expList = (List)valuem.get("lists");
					if(expList == null)expList = new ArrayList();
					// Always exactly 30 harmonic cells, matching the 1..30 header. Short lists are
					// padded with empty maps, and entries past 30 are dropped.
					int expListMax = 30;
					String unit = null;
					for(int h=0; h<expListMax; h++){
						Map expMap;
						if(h < expList.size()){
							expMap = (Map)expList.get(h);
						} else {
							expMap = new HashMap();
						}
						sb.append(getValue((String)expMap.get("value"))).append(",");
						// The unit is taken from the first entry that has one. If none does,
						// StringBuilder appends the text "null".
						if(unit == null){
							unit = (String)expMap.get("unit");
						}
					}
					sb.append(unit).append(","); 
					for(int h=0; h<expListMax; h++){
						Map expMap;
						if(h < expList.size()){
							expMap = (Map)expList.get(h);
						} else {
							expMap = new HashMap();
						}
						sb.append(getValue((String)expMap.get("content"))).append(",");
					}
					// The "%" fills the empty header cell between the content columns and Comment.
					sb.append("%,")
							.append(getValue((String)valuem.get("comment")))
							.append("\r\n");
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		} else if ("drawing".equals(type)) {
			try {
				String dataText = new String(FenvaDorUtil.getFileByteArray(targetContentFile), "UTF-8");
				
				Map drawingMap = json2map(new JSONObject(dataText));
				if(drawingMap == null)drawingMap = new HashMap<String, String>();
				List dataList = (List)drawingMap.get("data");
				if(dataList == null)dataList = new ArrayList();

				// Lux layout is used only when lux_mode is not "off" and DrawingUtil.isLuxMode
				// accepts the data list. Otherwise the column-aggregated layout below is used.
				boolean isLuxMode = !"off".equals(drawingMap.get("lux_mode")) 
						&& DrawingUtil.isLuxMode(dataList);

				sb.append("#Type,=,\"").append(type).append("\"").append("\r\n");
				sb.append("#Date,=,\"")
						.append(data.get("date"))
						.append("\"")
						.append("\r\n");
				sb.append("#Model No.,=,\"")
						.append(getArrays((String)data.get("model")))
						.append("\"")
						.append("\r\n");
				sb.append("#Serial No.,=,\"")
						.append(getArrays((String)data.get("serial")))
						.append("\"")
						.append("\r\n");
				sb.append("#Instrument,=,\"")
						.append(getInstrumentArrayText((String)data.get("instrument"), (String)data.get("model"), (String)data.get("serial")))
						.append("\"")
						.append("\r\n");
				sb.append("#Additional Info.,=,\"")
						.append(getArrays((String)data.get("additional")))
						.append("\"")
						.append("\r\n");
				sb.append("#Tag,=,\"")
						.append(getArrays((String)data.get("tag")))
						.append("\"")
						.append("\r\n");
				sb.append("#Title,=,\"")
						.append(data.get("title"))
						.append("\"")
						.append("\r\n");
				sb.append("#Comment,=,\"")
						.append(data.get("comment"))
						.append("\"")
						.append("\r\n");
				sb.append("\r\n");
				
				if(debug > 2) Log.v("HOGE", "dataList="+dataList);

				int dataSize = dataList.size();
				
				sb.append("#Information").append("\r\n");
				sb.append("\r\n");
				
				if (isLuxMode) {
					sb.append("Name,\"").append(getInstrumentArrayText((String)data.get("instrument"), (String)data.get("model"), (String)data.get("serial"))).append("\"").append("\r\n");
					sb.append("Model,\"").append(getArrays((String)data.get("model"))).append("\"").append("\r\n");
					sb.append("Maker,\"").append("EXAMPLE").append("\"").append("\r\n");
					sb.append("Serial No,\"").append(getArrays((String)data.get("serial"))).append("\"").append("\r\n");
					sb.append("Place,\"").append(drawingMap.get("place")).append("\"").append("\r\n");
					sb.append("Date,\"").append(data.get("date")).append("\"").append("\r\n");
					sb.append("Measurer,\"").append(drawingMap.get("measurer")).append("\"").append("\r\n");
					sb.append("Witness,\"").append(drawingMap.get("witness")).append("\"").append("\r\n");
					sb.append("\r\n");
					
					sb.append("#Data List").append("\r\n");
					sb.append("\r\n");
					// 測定値を1列に並べる
					List channelList = new ArrayList();
					for(int i=0; i<dataSize; i++){
						Map m = (Map)dataList.get(i);
						List values = (List)m.get("values");
						if(values == null)values = new ArrayList();
						for(int j=0; j<values.size(); j++){
							Map vm = (Map)values.get(j);
							// Each flattened value takes measuretime and comment from its parent
							// entry, so every value becomes its own numbered row.
							vm.put("measuretime", m.get("measuretime"));
							vm.put("comment", m.get("comment"));
							channelList.add(vm);
						}
					}
					
					sb.append("No.,Date,Time,Value,Unit,Comment").append("\r\n");
					for(int i=0; i<channelList.size(); i++){
						Map m = (Map)channelList.get(i);
						// getDateMap results overwrite any date and time already in the map. Date
						// and time come from measuretime.
						m.putAll(getDateMap((String)m.get("measuretime")));
						sb.append(i + 1).append(",")
								.append(getValue((String)m.get("date"))).append(",")
								.append(getValue((String)m.get("time"))).append(",")
								.append(getValue((String)m.get("value"))).append(",")
								.append(getValue((String)m.get("unit"))).append(",")
								.append(getValue((String)m.get("comment")))
								.append("\r\n");
					}
				} else {
					// 集計用Map
					Map<String, Map<String, String>> measureMap = new HashMap<String, Map<String,String>>();
					List<KeyValueEntry> installationList = new ArrayList<KeyValueEntry>();
					
					for(int i=0; i<dataSize; i++){
						Map valuemap = (Map)dataList.get(i);
						List values = (List)valuemap.get("values");
						if(values == null) values = new ArrayList();
						String model = (String)valuemap.get("model");
						String inst = (String) valuemap.get("instrument");
						String mk_mo_ins = model + "@" + inst;
						for(int j=0; j<values.size(); j++){
							Map constMap = (Map)values.get(j);
							StringBuilder keyBuilder = new StringBuilder();
							keyBuilder.append(mk_mo_ins)
									  .append("\t").append(constMap.get("function"))
									  .append("\t").append(constMap.get("mode"))
									  .append("\t").append(constMap.get("status1"));
							// フィルター
							String segment = (String)valuemap.get("segment");
							// Unlike the general branch, the filter is never cleared by model
							// here.
							String filter = "1".equals(manager.getSegmentCode(model, segment, "FILTER")) ? "ON" : "";
							keyBuilder.append("\t").append(filter)
							.append("\t").append(constMap.get("unit"));

							Map<String, String> valueMap = measureMap.get(keyBuilder.toString());
							if(valueMap == null){
								valueMap = new HashMap<String, String>();
							}
							valueMap.put("model", model);
							valueMap.put("instrument", inst);
							valueMap.put("function", FUNCTION_MAP.get(constMap.get("function")));
							valueMap.put("mode", MODE_MAP.get(constMap.get("mode")));
							valueMap.put("status", (String)constMap.get("status1"));
							valueMap.put("filter", filter);
							valueMap.put("unit", (String)constMap.get("unit"));

							
							String valueString = (String)constMap.get("value");
							if(valueString == null)valueString = "";
							if(valueString.startsWith(">")){
								valueString = valueString.substring(1).trim();
							} else if (valueString.startsWith("<")){
								valueString = valueString.substring(1).trim();
							}
							String tempString = getExponent(valueString, (String)constMap.get("si"));
							
							if(FenvaDorUtil.isNullOrNone(tempString)){
								tempString = (String)constMap.get("value");
							} else if( tempString.charAt(0) == '+' && tempString.contains("E") ){
								tempString = tempString.substring(1);
							}
							valueMap.put("value@" + (i+1), tempString);
							valueMap.put("segment@" + (i+1), manager.getSegmentText(model, (String)valuemap.get("segment"), " "));
							
							measureMap.put(keyBuilder.toString(), valueMap);
							
							String key = FenvaDorUtil.replaceIfTxt(valueMap.get("function"), null, "")
									   + "\t" + FenvaDorUtil.replaceIfTxt(valueMap.get("mode"), null, "")
									   + "\t" + FenvaDorUtil.replaceIfTxt(valueMap.get("status"), null, "")
									   + "\t" + FenvaDorUtil.replaceIfTxt(valueMap.get("filter"), null, "")
									   + "\t" + FenvaDorUtil.replaceIfTxt(valueMap.get("unit"), null, "");

							KeyValueEntry entry = new KeyValueEntry(
									keyBuilder.toString(), 
									model 
									+ "\t" + inst
									+ "\t" + key 
									+ "\t"
							);
							
							if(!installationList.contains(entry)){
								installationList.add(entry);
							}
						}
					}
					
					//--------------------------------------
					// 出力
					if(debug > 2){
						for(int i=0; i<installationList.size(); i++){
							KeyValueEntry entry = installationList.get(i);
							Log.v("HOGE", "entry("+i+")="+entry.key+" : "+entry.value);
						}
					}
					Collections.sort(installationList, new Comparator<KeyValueEntry>(){
						
						@Override
						public int compare(KeyValueEntry object1, KeyValueEntry object2) {
							String s1 = object1.value == null ? "" : object1.value;
							String s2 = object2.value == null ? "" : object2.value;
							return s2.compareTo(s1);
						}
					});
					if(debug > 2){
						for(int i=0; i<installationList.size(); i++){
							KeyValueEntry entry = installationList.get(i);
							Log.v("HOGE", "entry("+i+")="+entry.key+" : "+entry.value);
						}
					}
					
					// タイトル設定
					StringBuilder informationBuilder = new StringBuilder(",");
					StringBuilder modelBuilder = new StringBuilder("Model,");
					StringBuilder instBuilder = new StringBuilder("Instrument,");
					StringBuilder funcBuilder = new StringBuilder("Func,");
					StringBuilder modeBuilder = new StringBuilder("Mode,");
					StringBuilder statusBuilder = new StringBuilder("Status,");
					StringBuilder filterBuilder = new StringBuilder("Filter,");
					StringBuilder dateTimeBuilder = new StringBuilder("No.,Date,Time");
					
					for(int i=0; i<installationList.size(); i++){
						KeyValueEntry entry = installationList.get(i);
						Map ibMap = (Map)measureMap.get(entry.key);
						String key = entry.key;
						String segment = entry.value;
						informationBuilder.append(",,")
										.append("Info.")
										.append(i+1);
						modelBuilder.append(",,")
								.append(getValue((String)ibMap.get("model")));
						instBuilder.append(",,")
								.append(getValue((String)ibMap.get("instrument")));
						funcBuilder.append(",,")
								.append(getValue((String)ibMap.get("function")));
						modeBuilder.append(",,")
								.append(getValue((String)ibMap.get("mode")));
						statusBuilder.append(",,")
								.append(getValue((String)ibMap.get("status")));
						filterBuilder.append(",,")
								.append(getValue((String)ibMap.get("filter")));
						dateTimeBuilder.append(",Value")
								.append(i+1)
								.append("(")
								.append(getValue((String)ibMap.get("unit")))
								.append(")");
						dateTimeBuilder.append(",Misc.")
										.append(i+1);
					}
					
					sb.append(informationBuilder.toString()).append("\r\n");
					sb.append(modelBuilder.toString()).append("\r\n");
					sb.append(instBuilder.toString()).append("\r\n");
					sb.append(funcBuilder.toString()).append("\r\n");
					sb.append(modeBuilder.toString()).append("\r\n");
					sb.append(statusBuilder.toString()).append("\r\n");
					sb.append(filterBuilder.toString()).append("\r\n");
					sb.append("\r\n");
					sb.append("#Data List");
					sb.append("\r\n");
					sb.append("\r\n");
					sb.append(dateTimeBuilder.toString()).append(",Comment")
							  .append("\r\n");
					
					// No GPS columns in this layout. Each row ends with the entry's comment.
					for(int i=0; i<dataSize; i++){						
						Map valuemap = (Map)dataList.get(i);
						valuemap.putAll(getDateMap((String)valuemap.get("measuretime")));
						sb.append(i + 1).append(",");
						sb.append(FenvaDorUtil.replaceIfTxt((String)valuemap.get("date"), null, "")).append(",");
						sb.append(FenvaDorUtil.replaceIfTxt((String)valuemap.get("time"), null, "")).append(",");
						
						for(int j=0; j<installationList.size(); j++){
							String key = installationList.get(j).key;
							Map valueMap = (Map)measureMap.get(key);
							if(valueMap == null){
								// 値なし
								sb.append(",,");
							} else {
								sb.append(getValue((String)valueMap.get("value@" + (i+1)))).append(",");
								sb.append(getValue((String)valueMap.get("segment@" + (i+1)))).append(",");
							}
						}
						sb.append(getValue((String)valuemap.get("comment")));
						sb.append("\r\n");
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		} else if ("event".equals(type)) {
			try {
				
				String dataText = new String(FenvaDorUtil.getFileByteArray(targetContentFile), "UTF-8");
				if(debug > 2) Log.v("HOGE", "data : "+dataText);
				
				Map eventMap = json2map(new JSONObject(dataText));
				if(eventMap == null)eventMap = new HashMap<String, String>();
				
				sb.append("#Type,=,\"").append(type).append("\"").append("\r\n");
				sb.append("#Date,=,\"")
						.append(data.get("date"))
						.append("\"")
						.append("\r\n");
				sb.append("#Model No.,=,\"")
						.append(getArrays((String)data.get("model")))
						.append("\"")
						.append("\r\n");
				sb.append("#Serial No.,=,\"")
						.append(getArrays((String)data.get("serial")))
						.append("\"")
						.append("\r\n");
				sb.append("#Instrument,=,\"")
						.append(getInstrumentArrayText((String)data.get("instrument"), (String)data.get("model"), (String)data.get("serial")))
						.append("\"")
						.append("\r\n");
				sb.append("#Additional Info.,=,\"")
						.append(getArrays((String)data.get("additional")))
						.append("\"")
						.append("\r\n");
				sb.append("#Tag,=,\"")
						.append(getArrays((String)data.get("tag")))
						.append("\"")
						.append("\r\n");
				sb.append("#Title,=,\"")
						.append(data.get("title"))
						.append("\"")
						.append("\r\n");
				sb.append("#Comment,=,\"")
						.append(data.get("comment"))
						.append("\"")
						.append("\r\n");
				sb.append("\r\n");
				
				String eventType = getValue((String)eventMap.get("eventtype"));
				sb.append("#EventType,=,").append(eventType).append("\r\n");
				
				sb.append("\r\n");

				List instList = (List)eventMap.get("data");
				if(instList == null)instList = new ArrayList();
				
				int instSize = instList.size();
				sb.append("#Instruments\r\n");
				sb.append("No.,instrument,model,serial,start,stop,thresh,,,function,filter,count\r\n");
				for(int i=0; i<instSize; i++){
					Map instMap = (Map)instList.get(i);
					
					Map startMap = (Map)instMap.get("start");
					Map stopMap = (Map)instMap.get("stop");
					Map thresholdMap = (Map)instMap.get("thresh");
					
					StringBuilder instTxt = new StringBuilder();
					instTxt.append("#")
						.append(i+1)
						.append(",").append(getValue((String)instMap.get("instrument")))
						.append(",").append(getValue((String)instMap.get("model")))
						.append(",").append(getValue((String)instMap.get("serial")))
						.append(",").append(getValue((String)startMap.get("date"))).append(" ").append(getValue((String)startMap.get("time")))
						.append(",").append(getValue((String)stopMap.get("date"))).append(" ").append(getValue((String)stopMap.get("time")))
						.append(",").append(getValue((String)thresholdMap.get("inequality")))
						.append(",").append(getValue(getExponent((String)thresholdMap.get("value"), (String)thresholdMap.get("si"))))
						.append(",").append(getValue((String)thresholdMap.get("unit")))
						.append(",").append(getValue(FUNCTION_MAP.get(thresholdMap.get("function"))))
						.append(",").append(getValue((String)thresholdMap.get("filter")))
						.append(",").append(getValue((String)instMap.get("count")));
				
					// The formatted instrument row is stored back under "#Instruments", so the
					// Data List can repeat it above each instrument's events without rebuilding
					// it.
					instMap.put("#Instruments", instTxt.toString());
					
					sb.append(instTxt.toString())
							.append("\r\n");
				}
				sb.append("\r\n");

				sb.append("#Data List").append("\r\n");
				
				for(int i=0; i<instSize; i++){
					Map instMap = (Map)instList.get(i);
					
					sb.append("No.,instrument,model,serial,start,stop,thresh,,,function,filter,count")
							.append("\r\n");
					sb.append((String)instMap.get("#Instruments")).append("\r\n");
					sb.append("No.,In,,Out,,time,,Value,,,worst").append("\r\n");
					
					List eventList = (List)instMap.get("events");
					
					// An instrument without "events" throws here, and the event output stops at
					// that instrument.
					for(int j=0; j<eventList.size(); j++){
						Map eventTxtMap = (Map)eventList.get(j);
						
						Map inMap = (Map)eventTxtMap.get("in");
						Map outMap = (Map)eventTxtMap.get("out");
						Map timeMap = (Map)eventTxtMap.get("time");
						
						String worst = "";
						// worst is written as "0" for "false" and "1" for "true". Any other value
						// gives an empty cell.
						if("false".equals(eventTxtMap.get("worst"))){
							worst = "0";
						} else if ("true".equals(eventTxtMap.get("worst"))){
							worst = "1";
						}

						StringBuilder eventTxtBuilder = new StringBuilder()
							.append(getValue((String)eventTxtMap.get("num")))
							.append(",").append(getValue((String)inMap.get("date"))).append(",").append(getValue((String)inMap.get("time")))
							.append(",").append(getValue((String)outMap.get("date"))).append(",").append(getValue((String)outMap.get("time")))
							.append(",").append(getValue((String)timeMap.get("date"))).append(",").append(getValue((String)timeMap.get("time")))
							.append(",").append(getValue((String)eventTxtMap.get("over")))
							.append(",").append(getValue(getExponent((String)eventTxtMap.get("value"), (String)eventTxtMap.get("si"))))
							.append(",").append(getValue((String)eventTxtMap.get("unit")))
							.append(",").append(getValue(worst))
							;

						sb.append(eventTxtBuilder.toString()).append("\r\n");
					}
					sb.append("\r\n");
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		} else if ("vector".equals(type)) {
			try {
				String dataText = new String(FenvaDorUtil.getFileByteArray(targetContentFile), "UTF-8");
				if(debug > 2) Log.v("HOGE", "data : "+dataText);
				
				Map vectorTotalMap = json2map(new JSONObject(dataText));
				if(vectorTotalMap == null)vectorTotalMap = new HashMap<String, String>();
				
				sb.append("#Type,=,\"").append(type).append("\"").append("\r\n");
				sb.append("#Date,=,\"")
						.append(data.get("date"))
						.append("\"")
						.append("\r\n");
				sb.append("#Model No.,=,\"")
						.append(getArrays((String)data.get("model")))
						.append("\"")
						.append("\r\n");
				sb.append("#Serial No.,=,\"")
						.append(getArrays((String)data.get("serial")))
						.append("\"")
						.append("\r\n");
				sb.append("#Instrument,=,\"")
						.append(getInstrumentArrayText((String)data.get("instrument"), (String)data.get("model"), (String)data.get("serial")))
						.append("\"")
						.append("\r\n");
				sb.append("#Additional Info.,=,\"")
						.append(getArrays((String)data.get("additional")))
						.append("\"")
						.append("\r\n");
				sb.append("#Tag,=,\"")
						.append(getArrays((String)data.get("tag")))
						.append("\"")
						.append("\r\n");
				sb.append("#Title,=,\"")
						.append(data.get("title"))
						.append("\"")
						.append("\r\n");
				sb.append("#Comment,=,\"")
						.append(data.get("comment"))
						.append("\"")
						.append("\r\n");
				sb.append("\r\n");

				String[] targets = new String[]{
						"#Data",
						"#Comparison Data"
				};
				// Two passes write the same table, first for "data" and then for "comparison". A
				// missing map still produces a header and a row of empty cells.
				for(int k=0; k<targets.length; k++){
					Map vectorMap = null;
					if(k == 0){
						vectorMap = (Map)vectorTotalMap.get("data");
					} else if (k == 1){
						vectorMap = (Map)vectorTotalMap.get("comparison");
					}
					if(vectorMap == null)vectorMap = new HashMap();
					
					sb.append(targets[k])
							.append("\r\n");
					sb.append("\r\n");

					List resultList = (List)vectorMap.get("values");
					if(resultList == null)resultList = new ArrayList();
					
					for(int j=0; j<resultList.size(); j++){
						Map valueMap = (Map)resultList.get(j);
						
						// status1 may use either letter pairs or numbered pairs: "RS" or "1-2",
						// "ST" or "2-3", "TR" or "3-1".
						boolean isRS = "RS".equals((String)valueMap.get("status1"));// 1-2
						isRS = isRS || "1-2".equals((String)valueMap.get("status1"));
						
						boolean isST = "ST".equals((String)valueMap.get("status1"));// 2-3
						isST = isST || "2-3".equals((String)valueMap.get("status1"));
						
						boolean isTR = "TR".equals((String)valueMap.get("status1"));// 3-1
						isTR = isTR || "3-1".equals((String)valueMap.get("status1"));
						
						// Derived keys are written into the same map that the row is read from. A
						// later result with the same status overwrites an earlier one.
						if(isRS){
							vectorMap.put("rs_value", valueMap.get("value"));
							vectorMap.put("rs_deg", valueMap.get("status2"));
						} else if(isST){
							vectorMap.put("st_value", valueMap.get("value"));
							vectorMap.put("st_deg", valueMap.get("status2"));
						} else if(isTR){
							vectorMap.put("tr_value", valueMap.get("value"));
							vectorMap.put("tr_deg", valueMap.get("status2"));
						} else if("FREQ".equals((String)valueMap.get("status1"))){
							vectorMap.put("freq_value", valueMap.get("value"));
						} else if("Vunb".equals((String)valueMap.get("status1"))){
							vectorMap.put("vunb_value", valueMap.get("value"));
						}
					}
					
					// phase_sequence "0" is written as REV and "1" as POS. Anything else gives an
					// empty cell.
					if("0".equals((String)vectorMap.get("phase_sequence"))){
						vectorMap.put("phase_sequence_text", "REV");
					} else if ("1".equals((String)vectorMap.get("phase_sequence"))){
						vectorMap.put("phase_sequence_text", "POS");
					} else {
						vectorMap.put("phase_sequence_text", "");
					}
					
					sb.append("Date,Time,RS-Voltage(V),RS-Phase(deg),ST-Voltage(V),ST-Phase(deg),TR-Voltage(V),TR-Phase(deg),Frequency(Hz),Unbalance factor(%),Phase sequence,")
							.append("\r\n");
					
					sb.append(getValue((String)vectorMap.get("date"))).append(",");
					sb.append(getValue((String)vectorMap.get("time"))).append(",");
					sb.append(getValue((String)vectorMap.get("rs_value"))).append(",");
					sb.append(getValue((String)vectorMap.get("rs_deg"))).append(",");
					sb.append(getValue((String)vectorMap.get("st_value"))).append(",");
					sb.append(getValue((String)vectorMap.get("st_deg"))).append(",");
					sb.append(getValue((String)vectorMap.get("tr_value"))).append(",");
					sb.append(getValue((String)vectorMap.get("tr_deg"))).append(",");
					sb.append(getValue((String)vectorMap.get("freq_value"))).append(",");
					sb.append(getValue((String)vectorMap.get("vunb_value"))).append(",");
					sb.append(getValue((String)vectorMap.get("phase_sequence_text"))).append(",");
					sb.append("\r\n");
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Branches that wrote nothing return an empty string, not null.
		return sb.toString();

	}

	public static String getInstrumentText(Map map) {
		String model = (String) map.get("model");
		if (model == null) {
			model = "";
		}
		String serial = (String) map.get("serial");
		if (serial == null) {
			serial = "";
		}
		String instrument = (String) map.get("instrument");
		return getInstrumentText(model, serial, instrument);
	}

	public static String getInstrumentText(String model, String serial, String instrument) {
		if (FenvaDorUtil.isNullOrNone(instrument)) {
			// Fallback label, e.g. model "A" and serial "1" give "A#1"; with both empty only "#"
			// is left, which becomes "".
			instrument = model + "#" + serial;
			if ("#".equals(instrument)) {
				instrument = "";
			}
		}
		return instrument;
	}

	public static String getInstrumentArrayText(String instrumentArraysText, String modelArraysText,
			String serialArraysText) {
		String separator = "\t";
		String newInstrumentArraysText = FenvaDorUtil.replaceIfTxt(instrumentArraysText, null, "");
		// trim also strips leading and trailing tabs before the split.
		newInstrumentArraysText = newInstrumentArraysText.trim();
		String[] instrumentArrays = FenvaDorUtil.getStrings(newInstrumentArraysText, separator);

		String newModelArraysText = FenvaDorUtil.replaceIfTxt(modelArraysText, null, "");
		newModelArraysText = newModelArraysText.trim();
		String[] modelArrays = FenvaDorUtil.getStrings(newModelArraysText, separator);

		String newSerialArraysText = FenvaDorUtil.replaceIfTxt(serialArraysText, null, "");
		newSerialArraysText = newSerialArraysText.trim();
		String[] serialArrays = FenvaDorUtil.getStrings(newSerialArraysText, separator);

		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < instrumentArrays.length; i++) {

			// A comma is added for every index, so an entry with neither an instrument nor a
			// model/serial pair still leaves an empty slot between commas.
			if (i != 0) {
				buf.append(",");
			}

			String instrument = instrumentArrays[i];
			if (FenvaDorUtil.isNullOrNone(instrument)) {
				// no instrument name: fall back to "model#serial"
				if (i < modelArrays.length && i < serialArrays.length) {
					buf.append(modelArrays[i]);
					buf.append("#");
					buf.append(serialArrays[i]);
				}
			} else {
				buf.append(instrument);
			}
		}

		// Quotes are doubled for CSV but the result is not wrapped in quotes; the caller has to
		// add them.
		return FenvaDorUtil.replace(buf.toString(), "\"", "\"\"");
	}

	public static String getValueAndUnit(String value, String unit) {
		if (FenvaDorUtil.isNullOrNone(value)) {
			return "" + unit;
		}

		String mohm = "m\u03A9";
		String ohm = "\u03A9";
		// Check "mΩ" before "Ω": "12mΩ" also ends with "Ω", so with the order swapped a prefix "k"
		// would give "12mkΩ" instead of "12kmΩ"-style placement before the whole symbol.
		if (value.endsWith(mohm)) {
			// The prefix goes before the unit symbol, e.g. "12.3V" with "m" gives "12.3mV".
			return FenvaDorUtil.replace(value, mohm, unit + mohm);
		} else if (value.endsWith(ohm)) {
			return FenvaDorUtil.replace(value, ohm, unit + ohm);
		} else if (value.endsWith("V")) {
			return FenvaDorUtil.replace(value, "V", unit + "V");
		} else {

			return value + unit;
		}
	}

	public static String getUnit(Map map) {
		String si = (String) map.get("si");
		String unit = (String) map.get("unit");
		return getUnit(si, unit);
	}

	public static String getUnit(String si, String unit) {
		StringBuilder buf = new StringBuilder();
		if (!FenvaDorUtil.isNullOrNone(si)) {
			// "u" is the ASCII spelling of micro and is shown as μ. The prefix and unit are
			// joined, e.g. si "m" and unit "V" give "mV".
			if ("u".equals(si)) {
				buf.append("\u03BC");
			} else {
				buf.append(si);
			}
		}
		if (!FenvaDorUtil.isNullOrNone(unit)) {
			buf.append(unit);
		}
		return buf.toString();
	}

	public static String getInt(String str, boolean isLeftZero) {
		int value = FenvaDorUtil.s2i(str, 0);
		// Pads to two digits, e.g. "7" gives "07". Values of 10 and over are unchanged.
		if (isLeftZero && value < 10) {
			return "0" + value;
		} else {
			return String.valueOf(value);
		}
	}

	public static String getArrays(String str) {
		if (str == null) {
			return "";
		} else {
			str = str.trim();
			// Turns a tab-separated list into a comma-separated one after trimming the outer
			// whitespace.
			str = str.replace('\t', ',');
			return str;
		}
	}

	public static String getValue(String value) {
		if (value == null) {
			return "";
		} else if (value.contains("\"")) {
			// Only values holding a quote get wrapped: a"b becomes "a""b". A value with a comma is
			// returned as is.
			return "\"" + FenvaDorUtil.replace(value, "\"", "\"\"") + "\"";
		} else {
			return value;
		}
	}

	//
	// header file
	//
	public static String getReportLogoSavePath(Context context) {
		StringBuilder buf = new StringBuilder();
		buf.append(AppUtil.getAppFileDirPath(context, "SYVEREL_DPM/.app/report/"));
		return buf.toString();
	}

	public static String getReportHeaderFilePath(Context context) {
		StringBuilder buf = new StringBuilder();
		buf.append(AppUtil.getAppFileDirPath(context, "SYVEREL_DPM/.app/"));
		buf.append("report.json");
		return buf.toString();
	}

	public static Map<String, String> getReportHeaderMap(Context context) {
		Map dataList = null;
		try {
			File headerFile = new File(getReportHeaderFilePath(context));
			dataList = AppUtil.file2json2map(headerFile);
		} catch (Exception e) {
			if (debug > 0) e.printStackTrace();
			dataList = new HashMap();
		}

		if (debug > 2)
			Log.v("HOGE", "data : " + dataList);

		if (dataList == null) {
			return new HashMap<String, String>();
		}

		// A failed read leaves dataList as an empty map, so this returns null, not an empty map;
		// only a null parse result reaches the empty-map return above.
		return (HashMap) dataList.get("report");
	}

	public static boolean setReportHeaderMap(Context context, Map<String, String> dataTree) {

		Map<Object, Object> data = new HashMap<Object, Object>();
		// Wrapped under "report" so that getReportHeaderMap finds it under the same key.
		data.put("report", dataTree);

		try {
			String jsonText = map2json2text(data);
			if (debug > 2) Log.v("HOGE", "json=" + jsonText);
			boolean res = FenvaDorUtil.writeFile(getReportHeaderFilePath(context), jsonText.getBytes("UTF-8"));
			if (debug > 2) Log.v("HOGE", "write report header json : " + res);
			return res;
		} catch (Exception e) {
			return false;
		}
	}

	//
	// search file
	//
	public static String getDataSearchFilePath(Context context, String fileName) {
		StringBuilder buf = new StringBuilder();
		buf.append(AppUtil.getAppFileDirPath(context, "SYVEREL_DPM/.app/"));

		// No name means the shared search.json.
		if (FenvaDorUtil.isNullOrNone(fileName)) {
			buf.append("search.json");
		} else if (fileName.charAt(0) == '$') {
			buf.append("search_");
			buf.append(fileName.substring(1));
			buf.append(".json");
		} else {
			buf.append("search_");
			buf.append(fileName);
			buf.append(".json");
		}
		return buf.toString();
	}

	public static Map<String, String> getDataSearchMap(Context context, String fileName) {
		Map dataMap = null;
		try {
			File file = new File(getDataSearchFilePath(context, fileName));
			dataMap = AppUtil.file2json2map(file);
		} catch (Exception e) {
			if (debug > 0) e.printStackTrace();
			dataMap = new HashMap();
		}

		if (debug > 2) Log.v("HOGE", "data : " + dataMap);

		if (dataMap == null) {
			return new HashMap<String, String>();
		}

		// Same as the report header: a read exception makes this return null, and so does a file
		// without a "search" key.
		return (Map) dataMap.get("search");
	}

	public static boolean setDataSearchMap(Context context, Map<String, String> searchList, String fileName) {
		Map<Object, Object> data = new HashMap<Object, Object>();
		data.put("search", searchList);

		try {
			String jsonText = map2json2text(data);
			if (debug > 2) Log.v("HOGE", "json=" + jsonText);
			boolean res = FenvaDorUtil.writeFile(getDataSearchFilePath(context, fileName), jsonText.getBytes("UTF-8"));
			if (debug > 2) Log.v("HOGE", "write data search json : " + res);
			return res;
		} catch (Exception e) {
			return false;
		}
	}

	//
	// json value read/write
	//
	public static String getTagFilePath(Context context) {
		StringBuilder buf = new StringBuilder();
		buf.append(AppUtil.getAppFileDirPath(context, "SYVEREL_DPM/.app/"));
		buf.append("tag.json");
		return buf.toString();
	}

	public static int setTagList(Context context, List<KeyValueEntry> tagEntryList) {
		Map<Object, Object> tagTree = new HashMap<Object, Object>();
		int size = tagEntryList.size();
		List<String> tagList = new ArrayList<String>();
		for (int i = 0; i < size; i++) {
			KeyValueEntry entry = tagEntryList.get(i);
			// Only the values are stored; getTagList rebuilds each entry with the tag as both key
			// and value.
			tagList.add(entry.value);
		}

		tagTree.put("tag", tagList);

		try {
			String jsonText = map2json2text(tagTree);
			if (debug > 2) Log.v("HOGE", "json=" + jsonText);
			boolean res = FenvaDorUtil.writeFile(getTagFilePath(context), jsonText.getBytes("UTF-8"));
			if (debug > 2) Log.v("HOGE", "write tag json : " + res);
			// Returns the number of tags written, or -1 on any failure.
			if (res) {
				return size;
			} else {
				return -1;
			}
		} catch (Exception e) {
			return -1;
		}
	}

	public static List<KeyValueEntry> getTagList(Context context) {
		List<KeyValueEntry> returnList = new ArrayList<KeyValueEntry>();

		Map tagMap = null;
		try {
			File tagFile = new File(getTagFilePath(context));
			tagMap = AppUtil.file2json2map(tagFile);
		} catch (Exception e) {
			if (debug > 0) e.printStackTrace();
		}

		if (debug > 2) Log.v("HOGE", "tagMap : " + tagMap);

		if (tagMap == null) {
			return returnList;
		}

		List tagList = (ArrayList) tagMap.get("tag");
		if (debug > 2) Log.v("HOGE", "tagList : " + tagList);

		if (tagList == null) {
			return returnList;
		}

		int size = tagList.size();
		for (int i = 0; i < size; i++) {
			String tag = (String) tagList.get(i);
			// Empty tags in the file are skipped, so reading can return fewer entries than
			// setTagList reported.
			if (FenvaDorUtil.isNullOrNone(tag)) {
				continue;
			}

			KeyValueEntry entry = new KeyValueEntry(tag, tag);
			returnList.add(entry);
		}

		return returnList;
	}

	/*
	 * Keys starting with '@' are tab-separated lists merged without duplicates,
	 * keys starting with '#' are joined with a tab, other keys with a comma.
	 */
	public static void mergeMeasurementData(MeasurementData dest, MeasurementData src) {
		for (int i = 0; i < MERGE_HEADER_KEY.length; i++) {
			String destKey = MERGE_HEADER_KEY[i];
			// Every MERGE_HEADER_KEY entry must be non-empty, or charAt(0) throws.
			char head = destKey.charAt(0);
			if (head == '@') {
				destKey = destKey.substring(1);
				// List
				String value = (String) src.get(destKey);
				if (FenvaDorUtil.isNullOrNone(value)) {
					continue;
				}
				String[] splits = FenvaDorUtil.getStrings(value, "\t");
				List list = FenvaDorUtil.s2a(splits);

				String value2 = (String) dest.get(destKey);
				if (!FenvaDorUtil.isNullOrNone(value2)) {
					String[] splits2 = FenvaDorUtil.getStrings(value2, "\t");
					List list2 = FenvaDorUtil.s2a(splits2);
					list.addAll(list2);
				}

				// Going through a HashSet drops duplicates but does not keep order, so the merged
				// tab list can come out in any order.
				list = new ArrayList(new HashSet(list));

				String listText = FenvaDorUtil.getDebugText(list, "\t");

				dest.set(destKey, listText);
			} else {
				String delimiter;
				if (head == '#') {
					destKey = destKey.substring(1);
					delimiter = "\t";
				} else {
					delimiter = ",";
				}

				// String and merge
				String value = (String) src.get(destKey);
				// An empty src value never clears or changes dest.
				if (FenvaDorUtil.isNullOrNone(value)) {
					continue;
				}
				String value2 = (String) dest.get(destKey);
				if (!FenvaDorUtil.isNullOrNone(value2)) {
					// Dest value comes first, then src: dest "a" and src "b" give "a,b", or "a\tb"
					// for '#' keys.
					value = value2 + delimiter + value;
				}
				dest.set(destKey, value);
			}
		}
	}

	public static long insertMeasurementData(Activity activity, MeasurementData data) throws Exception {
		// Each call opens its own connection and closes it after the insert.
		AppDBConnection con = AppDBConnection.createAppDBConnection(activity);
		long ret = con.insertMeasurementData(data);
		con.close();
		return ret;
	}

	public static long insertMeasurementData(Activity activity, Map<String, String> dataMap) throws Exception {
		AppDBConnection con = AppDBConnection.createAppDBConnection(activity);
		MeasurementDataManager manager = con.getMeasurementDataManager();
		MeasurementData data = new MeasurementData(manager, dataMap);
		long ret = con.insertMeasurementData(data);
		con.close();
		return ret;
	}

	public static long insertMeasurementData(Activity activity, ContentValues contentValues) throws Exception {
		AppDBConnection con = AppDBConnection.createAppDBConnection(activity);
		MeasurementDataManager manager = con.getMeasurementDataManager();
		MeasurementData data = new MeasurementData(manager, contentValues);
		long ret = con.insertMeasurementData(data);
		con.close();
		return ret;
	}

	public static MeasurementData getMeasurementData(Context activity, String measurementId) {
		AppDBConnection con = AppDBConnection.createAppDBConnection(activity);
		try {
			return con.getMeasurementData(measurementId, true);
		} finally {
			con.close();
		}
	}

	public static boolean appendLogText(Context context, String line) {
		return appendLogText(context, new String[] { line });
	}

	public static boolean appendLogText(Context context, String[] lines) {
		StringBuilder buf = new StringBuilder();
		buf.append(AppUtil.getAppFileDirPath(context, "SYVEREL_DPM/.log/"));
		Calendar cal = Calendar.getInstance();
		// One log file per day: the name starts with the yyyyMMdd date and the file is opened for
		// append.
		String dateText = FenvaDorUtil.format("yyyyMMdd", cal.getTime());
		buf.append(dateText);
		buf.append("measurementData.log");
		String path = buf.toString();
		try {
			File logFile = new File(path);
			File parentFile = logFile.getParentFile();
			parentFile.mkdirs();
			// All lines in one call share the same timestamp, each one followed by CRLF.
			String nowText = getDateTime();

			PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(logFile, true)));
			buf = new StringBuilder();
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];
				buf.append(nowText);
				buf.append("\t");
				buf.append(line);
				buf.append("\r\n");
			}
			pw.print(buf.toString());
			pw.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public static File getTargetContentFile(Context context, MeasurementData data) {
		// These types keep their content as JSON files; all other types pass a null pattern.
		return "energycheck".equals(data.get("type")) ? AppUtil.getDataContentFile(context, data, "*.json"):
			"lux".equals(data.get("type")) ? AppUtil.getDataContentFile(context, data, "*.json"): 
			"drawing".equals(data.get("type")) ? AppUtil.getDataContentFile(context, data, "*.json"): 
			"drawing_temp".equals(data.get("type")) ? AppUtil.getDataContentFile(context, data, "*.json"): 
			"general".equals(data.get("type")) ? AppUtil.getDataContentFile(context, data, "*.json"): 
			AppUtil.getDataContentFile(context, data, null);
	}

	public static boolean setDataList(Context context, MeasurementData data, Map dataMap) {
		File file = getTargetContentFile(context, data);
		// A record with no content file cannot be written and reports false.
		if (file == null) {
			return false;
		}

		try {
			if (debug > 2) Log.v("HOGE", "setDataList : data=" + dataMap);
			if (debug > 2) AppUtil.appendLogText(context, "setDataList : data=" + dataMap);
			String jsonText = map2json2text(dataMap);
			byte[] bytes = jsonText.getBytes("UTF-8");
			return FenvaDorUtil.writeFile(file, bytes);
		} catch (Exception e) {
			e.printStackTrace();
			if (debug > 2) AppUtil.appendLogText(context, "setDataList : error =" + FenvaDorUtil.getDebugText(e, "\r\n"));
			return false;
		}
	}

	public static List getListFromTextByKey(String text, String keyStr) {
		try {
			Map map = json2map(new JSONObject(text));
			// Returns null both on unparsable text and when the key is missing.
			return (List) map.get(keyStr);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Map<String, String> createBatteryDataMap(String type, String title, String[] models, String[] serials, String[] instruments) {
		Calendar toDay = Calendar.getInstance();
		String dateTimeString = AppUtil.getDateTime(toDay.getTime());
		
		Map<String, String> data = new HashMap<String, String>();
		
		data.put("type", type);
		data.put("date", dateTimeString);
		// Unused fields are set to "" rather than left out, so later reads get empty text instead
		// of null.
		data.put("gps", "");
		data.put("title", title);
		data.put("additional", "");
		data.put("comment", "");
		data.put("tag", "");
		data.put("model", MeasurementData.a2s(models));
		data.put("serial", MeasurementData.a2s(serials));
		data.put("instrument", MeasurementData.a2s(instruments));
		// A random UUID gives each new record its own folder.
		data.put("folder", UUID.randomUUID().toString());
		data.put("co_folders", "");
		data.put("group_path", "");
		data.put("data_flag", "battery");
		
		data.put("remarks", AppUtil.getHaaderRemarks(""));

		return data;
	}

    /**
     * 測定データのリストを取得
     */
    public static List<KeyValueEntry> getDataList(Context context, MeasurementData data) {
        // Returns null only when no target file is found. Otherwise it returns a list that may be
        // empty. Each type is parsed inside its own try block, so an exception part-way through
        // keeps the entries already added; energycheck is the only type that clears them. As a
        // side effect, header fields are written into data under a prefix for each type.
        File targetFile = getTargetContentFile(context, data);
        if (targetFile == null) {
            return null;
        }

        List<KeyValueEntry> resultList = new ArrayList<KeyValueEntry>();

        // The branch is chosen by exact string match on data's "type"; an unknown or null type
        // returns an empty list.
        if(debug>2)Log.v("HOGE", "type="+data.get("type"));

        // データを読み込み（一般測定）
        if ("general".equals(data.get("type"))) {
            try {
                // The whole file is read into memory and decoded as UTF-8 before JSON parsing.
                String ret = new String(FenvaDorUtil.getFileByteArray(targetFile), "UTF-8");
                JSONObject json = new JSONObject(ret);
                Map<String,Object> map = json2map(json);
                if (map != null) {

                    // key,value を取得
                    for (int i = 0; i < MeasureUtil.DATA_KEYS.length; i++) {
                        // A missing key stores null under "general_" + key. A value that is not a
                        // String throws ClassCastException, which is caught below before any entry
                        // is added.
                        data.put("general_" + MeasureUtil.DATA_KEYS[i],
                                (String)map.get(MeasureUtil.DATA_KEYS[i]));
                    }

                    List<Map<String, Object>> dataList = (List<Map<String, Object>>)map.get("data");
                    if(debug>2)Log.v("HOGE", "dataList="+dataList);
                    if (dataList != null) {
                        int dataListSize = dataList.size();
                        for (int i = 0; i < dataListSize; i++) {
                            // Entry keys are 0-based list indexes, "0", "1", and so on.
                            Map<String, Object> _dataMap = dataList.get(i); // item

                            // results にリストを取得
                            List<Map<String, Object>> _dataResultsList = (List<Map<String, Object>>)_dataMap.get("results");

                            // results・values にリストがある場合は０番目のデータを取得
                            String _value = "";
                            Map<String, Object> _dataResultsValuesMap = null;
                            // Only results[0].values[0].value becomes the displayed value. The
                            // other results stay reachable through the full _dataMap copied into
                            // optionMap and optionText.
                            if ((_dataResultsList != null) && (_dataResultsList.size() > 0)) {
                                Map<String, Object> _dataResultsMap = _dataResultsList.get(0);
                                List<Map<String, Object>> _dataResultsValuesList = (List<Map<String, Object>>)_dataResultsMap.get("values"); //item
                                if ((_dataResultsValuesList != null) && (_dataResultsValuesList.size() > 0)) {
                                    _dataResultsValuesMap = _dataResultsValuesList.get(0); // item
                                    _value = (String)_dataResultsValuesMap.get("value"); // item
                                }
                            }

                            //==========================================
                            // データアイテムを取得
                            //==========================================
                            KeyValueEntry item = new KeyValueEntry(String.valueOf(i), _value);
                            // optionText に、_dataMap を登録：後で items にして使う
                            item.optionText = map2json2text(_dataMap);
                            // optionMap に、_dataMap を登録
                            item.optionMap.putAll(_dataMap);
                            // optionMap に、_dataResultsValuesMap を登録（$VALUE）
                            item.optionMap.put("$VALUE", _dataResultsValuesMap);
                            // "$VALUE" holds null when there is no first result value. The
                            // displayed value is then the empty string.
                            resultList.add(item);
                        }
                    }
                }
            } catch (Exception e) {
                // Entries added before the exception stay in the returned list.
                e.printStackTrace();
            }
        }
        // データを読み込み（ロギング）
        else if ("logging".equals(data.get("type"))) {
            try {
                String ret = new String(FenvaDorUtil.getFileByteArray(targetFile), "UTF-8");
                if(debug>2)Log.v("HOGE", "data(getDataList) : " + ret);
                JSONObject json = new JSONObject(ret);
                Map<String,Object> map = json2map(json);
                if (map == null) {
                    // A null map gives an empty list, not null, so callers can tell it apart from
                    // a missing file.
                    return resultList;
                }

                // ロギングデータを取得
                List<String> instruments  =   (List<String>)map.get("instruments"); // 全データ 器種名
                List<String> colors       =   (List<String>)map.get("color"); // 全データ 表示色
                List<String> comments     =   (List<String>)map.get("comment"); // 全データ コメント
                Map<String,String> start  =   (Map<String,String>)map.get("start");
                Map<String,String> stop   =   (Map<String,String>)map.get("stop");
                Map<String,String> interval  =   (Map<String,String>)map.get("interval");
                List<Map<String,Object>> statisticsList = map2list2map(map, "statistics", 0, "channels"); // 統計（器種分）
                List<Map<String,Object>> dataList = (List<Map<String,Object>>)map.get("list"); // データ（周期分）

                // The instrument list sets the entry count. If it is missing, this throws, and the
                // exception is caught with nothing added. The colour and comment lists may be
                // shorter and are checked against their sizes.
                int dataSize = instruments.size();
                for (int i = 0; i < dataSize; i++) {
                    String _instruments = instruments.get(i); // 器種（単位）
                    String _color = null;
                    if ((colors != null) && (i < colors.size())) {
                        _color = colors.get(i);
                    }
                    if (FenvaDorUtil.isNullOrNone(_color) == false) {
                        try {
                            // Values of 6 or fewer digits are left-padded with zeros to 6 and
                            // prefixed with opaque alpha FF. For example, "F00" becomes
                            // "FF000F00". Values of 7 or 8 digits are used as they are.
                            if (_color.length() <= 6) {
                                String _work = "";
                                _work += "FF" + FenvaDorUtil.getRepeatText("0", 6 - _color.length(), false);
                                _color = _work + _color;
                            }
                            // The value is parsed as a long so that 8 digits with alpha above 7F
                            // do not overflow. The int cast then keeps the low 32 bits. For
                            // example, "FF000F00" becomes "ff000f00". The output is lowercase and
                            // loses leading zeros, so an alpha of 00 gives fewer than 8
                            // characters.
                            long l = Long.parseLong(_color, 16);
                            _color = Integer.toHexString((int)l);
                        } catch (Exception e) {
                            // Text that is not hex falls back to the chart colour for this
                            // instrument index. A null or empty colour skips this whole block and
                            // stays as it is.
                            _color = Integer.toHexString(CHART_COLOR[i % CHART_COLOR.length]);
                        }
                    }
                    String _comment = null;
                    if ((comments != null) && (i < comments.size())) {
                        _comment = comments.get(i);
                    }

                    // statistics[0].channels needs at least one entry for each instrument.
                    // Otherwise an IndexOutOfBoundsException ends the loop and keeps the earlier
                    // instruments.
                    Map<String,Object> statistics = statisticsList.get(i); // 統計（データ：器種ごと）
                    List<Map<String,Object>> values = new ArrayList<Map<String,Object>>(); // 表示データ（日時・測定値）
                    for (int j = 0; j < dataList.size(); j++) {
                        Map<String,Object> row = dataList.get(j); // row
                        // Each row's channels are indexed by instrument in the same order as
                        // instruments. The row's date and time are written into the parsed channel
                        // map itself, and that map is added to values.
                        List<Map<String,Object>> channelsList = (List<Map<String,Object>>)row.get("channels");
                        Map<String,Object> channels = channelsList.get(i);
                        channels.put("date", row.get("date"));
                        channels.put("time", row.get("time"));
                        values.add(channels);
                    }

                    //==========================================
                    // 統計データを作成
                    //==========================================
                    Map<String,Object> data2 = new HashMap<String,Object>(); // optionText に登録する
                    data2.put("instrument", _instruments); // 器種（単位）
                    data2.put("color", _color); // 表示色（"FFFFFFFF"：ＡＡＲＧＢ）
                    data2.put("comment", _comment); // コメント
                    // start, stop and interval must all be present. A missing one throws here and
                    // drops this and every later instrument.
                    data2.put("startDate", start.get("date")); // 開始日付
                    data2.put("startTime", start.get("time")); // 開始時刻
                    data2.put("stopDate", stop.get("date")); // 終了日付
                    data2.put("stopTime", stop.get("time")); // 終了時刻
                    data2.put("intervalHour", interval.get("hh")); // インターバル（時間）
                    data2.put("intervalMiniute", interval.get("mm")); // インターバル（分）
                    data2.put("intervalSecond", interval.get("ss")); // インターバル（秒）
                    data2.put("statistics", statistics); // 統計（器種単位のデータ）
                    data2.put("values", values); // 表示データ（日時・測定値）

                    //==========================================
                    // データアイテムを取得（key=[0:(器種数)]）
                    //==========================================
                    KeyValueEntry item = new KeyValueEntry(String.valueOf(i), _instruments);
                    // optionText に、data2 を登録
                    item.optionText = map2json2text(data2);
                    // optionMap に、LoggingData を登録（$LoggingData）
                    LoggingData wrk = new LoggingData(String.valueOf(i), item.optionText);
                    // The LoggingData takes the same index key and the same JSON text as the
                    // entry, so the two describe one instrument.
                    item.optionMap.put("$LoggingData", wrk);
                    resultList.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // データを読み込み（電池値測定）
        else if ("battery".equals(data.get("type"))) {
            try {
                String ret = new String(FenvaDorUtil.getFileByteArray(targetFile), "UTF-8");
                if(debug>2)Log.v("HOGE", "data(getDataList) : " + ret);
                JSONObject json = new JSONObject(ret);
                Map<String,Object> map = json2map(json);
                if (map == null) {
                    return resultList;
                }

                // The memory value is kept on data here and also copied into every row as
                // memory_unit below.
                data.put("memory", (String)map.get("memory")); // メモリ情報
                Map<String,Object> colors = (Map<String,Object>)map.get("color");
                // A missing color object throws before any row is read, so the list stays empty.
                Iterator<Map.Entry<String,Object>> entries = colors.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, Object> entry = entries.next();
                    String key = entry.getKey().toString();
                    // A null colour value throws, because toString is called before the empty
                    // check.
                    String _value = entry.getValue().toString();
                    if (FenvaDorUtil.isNullOrNone(_value) == false) {
                        try {
                            // Same normalisation as the logging colours: 6 or fewer digits are
                            // zero-padded and given alpha FF, then the low 32 bits are kept as
                            // lowercase hex.
                            if (_value.length() <= 6) {
                                String _work = "";
                                _work += "FF" + FenvaDorUtil.getRepeatText("0", 6 - _value.length(), false);
                                _value = _work + _value;
                            }
                            long l = Long.parseLong(_value, 16);
                            _value = Integer.toHexString((int)l);
                        } catch (Exception e) {
                            // On hex parse failure, the default for this key is used. A key with
                            // no default gets opaque black.
                            _value = BATTERY_COLOR_MAP.get(key);
                            if (FenvaDorUtil.isNullOrNone(_value)) {
                                _value = "FF000000";
                            }
                        }
                    }
                    // Each normalised colour is stored on data under its file key with no prefix,
                    // so it can replace an existing value of the same name.
                    data.put(key, _value);
                }

                List<Map<String,Object>> dataList = (List<Map<String,Object>>)map.get("data");
                int dataSize = dataList.size();
                for (int i = 0; i < dataSize; i++) {
                    Map<String,Object> row = dataList.get(i); // row
                    // memory_unit must be set before getBatteryEntry builds the entry from the
                    // row.
                    row.put("memory_unit", map.get("memory")); // 単位をデータに登録
                    KeyValueEntry item = getBatteryEntry(row);
                    resultList.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // データを読み込み（電池値測定時のしきい値設定）
        else if ("battery_thresh".equals(data.get("type"))) {
            try {
                List<Map<String,Object>> dataList = (List) file2json2map2list(targetFile, "thresholds");
                if(debug>2)Log.v("HOGE", "dataList="+dataList);

                if (dataList != null) {
                    int dataSize = dataList.size();
                    for (int i = 0; i < dataSize; i++) {
                        Map<String,Object> row = dataList.get(i); // row
                        KeyValueEntry item = null;
                        String _key = String.valueOf(row.get("d_num"));
                        // Parsing and printing again removes leading zeros, so "007" becomes "7".
                        // A value that is not an integer, such as "7.5" or "null", throws and ends
                        // the loop.
                        _key = String.valueOf(Integer.parseInt(_key));
                        // Left-padded to 3 digits, so d_num 7 gives key and value "007", and 12
                        // gives "012".
                        _key = FenvaDorUtil.getRepeatText("0", 3 - _key.length(), false) + _key;
                        item = new KeyValueEntry(_key, _key);
                        item.optionMap.putAll(row);

                        String _rRange = String.valueOf(row.get("r_range")); // 内部抵抗測定レンジ
                        String _vRange = String.valueOf(row.get("v_range")); // 電圧測定レンジ

                        // しきい値：内部抵抗・警告
                        setBatteryValueText(item, row, _rRange, "c_resistance_w", "resistance", "$ResistanceWarningValueText");
                        // しきい値：内部抵抗・不良
                        setBatteryValueText(item, row, _rRange, "c_resistance_f", "resistance", "$ResistanceFailValueText");
                        // しきい値：電圧・警告
                        setBatteryValueText(item, row, _vRange, "c_voltage_w", "voltage", "$VoltageWarningValueText");

                        // optionText に、row を登録：後で一般測定と同じ items にして使う
                        item.optionText = map2json2text(row);
                        resultList.add(item);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // データを読み込み（電池値メモリ用プロファイル入力）
        else if ("battery_profile".equals(data.get("type"))) {
            try {
                List<Map<String,Object>> dataList = (List) file2json2map2list(targetFile, "profiles");
                if(debug>2)Log.v("HOGE", "dataList="+dataList);

                if (dataList != null) {
                    int dataSize = dataList.size();
                    for (int i = 0; i < dataSize; i++) {
                        Map<String,Object> row = dataList.get(i); // row
                        KeyValueEntry item = null;
                        String _key = String.valueOf(row.get("prof_num")); // プロファイル番号
                        // Same parsing as d_num, so a value that is not an integer ends the loop.
                        _key = String.valueOf(Integer.parseInt(_key));
                        String _wrk = _key;
                        _key = FenvaDorUtil.getRepeatText("0", 3 - _key.length(), false) + _key;
                        // The key is padded to 3 digits but the value is not. For example,
                        // prof_num 5 gives key "005" and value "5".
                        item = new KeyValueEntry(_key, _wrk);
                        // These fields are stored as text. A missing field becomes the
                        // four-character string "null", not a Java null.
                        row.put("prof_exist", String.valueOf(row.get("prof_exist")));
                        row.put("prof_num", String.valueOf(row.get("prof_num")));
                        row.put("battery_num_start", String.valueOf(row.get("battery_num_start"))); // 1本目の電池番号
                        row.put("battery_num_end", String.valueOf(row.get("battery_num_end"))); // 最後の電池番号
                        row.put("memory_num_start", String.valueOf(row.get("memory_num_start"))); // 開始メモリ番号
                        item.optionMap.putAll(row);

                        // optionText に、row を登録：後で一般測定と同じ items にして使う
                        item.optionText = map2json2text(row);
                        resultList.add(item);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // データを読み込み（コンパレータ）
        else if ("comparator".equals(data.get("type"))) {
            try {
                String ret = new String(FenvaDorUtil.getFileByteArray(targetFile), "UTF-8");
                if(debug>2)Log.v("HOGE", "data(getDataList) : " + ret);
                JSONObject json = new JSONObject(ret);
                Map<String,Object> map = json2map(json);
                if (map != null) {

                    // key,value を取得
                    String[] keys = {"model", "serial", "instrument", "expthreshold", "inequality"};
                    for (int i = 0; i < keys.length; i++) {
                        if(debug>2)Log.v("HOGE", "comparator_" + keys[i] + "=" + map.get(keys[i]));
                        // A missing key stores null. A value that is not a String throws before
                        // any list entry is added.
                        data.put("comparator_" + keys[i], (String)map.get(keys[i]));
                    }

                    List<Map<String, Object>> dataList = (List<Map<String, Object>>)map.get("list");
                    // A missing "list" throws, and the exception is caught with only the header
                    // fields set. Entry keys are 1-based.
                    for (int j = 0, size = dataList.size(); j < size; j++) {
                        Map<String, Object> _dataMap = dataList.get(j); // item
                        String _value = String.valueOf(j + 1); // 項目番号

                        //==========================================
                        // データアイテムを取得
                        //==========================================
                        KeyValueEntry item = new KeyValueEntry(_value, _value);
                        // optionMap に、_dataMap を登録
                        item.optionMap.putAll(_dataMap);
                        // optionText に、_dataMap を登録：後で items にして使う
                        item.optionText = map2json2text(_dataMap);
                        resultList.add(item);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // データを読み込み（省エネ確認）
        else if ("energycheck".equals(data.get("type"))) {
            try {
                String ret = new String(FenvaDorUtil.getFileByteArray(targetFile), "UTF-8");
                JSONObject json = new JSONObject(ret);
                Map<String,Object> map = json2map(json);
                if (map != null) {

                    // key,value を取得
                    for (int i = 0; i < EnergyCheckUtil.DATA_KEYS.length; i++) {
                        // A missing key stores null under "energycheck_" + key. A value that is
                        // not a String throws and is caught below.
                        if(debug>2)Log.v("HOGE", "energycheck_" + EnergyCheckUtil.DATA_KEYS[i] + "=" + map.get(EnergyCheckUtil.DATA_KEYS[i]));
                        data.put("energycheck_" + EnergyCheckUtil.DATA_KEYS[i],
                                (String)map.get(EnergyCheckUtil.DATA_KEYS[i]));
                    }

                    int j = 0;
                    // There are always exactly four entries, keyed "1" to "4". A missing step
                    // gives an entry with an empty map and "{}"-style text rather than being
                    // skipped.
                    for (int i = 0; i < 4; i++) { // step1〜step4
                        j = i + 1;
                        Map<String,Object> _dataMap = (Map<String, Object>)map.get("step"+String.valueOf(j)); // item
                        if (_dataMap == null) _dataMap = new HashMap<String,Object>();
                        String _value = String.valueOf(j); // ステップ番号

                        //==========================================
                        // データアイテムを取得
                        //==========================================
                        KeyValueEntry item = new KeyValueEntry(_value, _value);
                        // optionMap に、_dataMap を登録
                        item.optionMap.putAll(_dataMap);
                        // optionText に、_dataMap を登録：後で items にして使う
                        item.optionText = map2json2text(_dataMap);
                        resultList.add(item);

                    }
                }
            } catch (Exception e) {
                // Unlike the other types, any failure empties the list, so a caller gets either
                // all four steps or none.
                resultList.clear();
                e.printStackTrace();
            }
        }
        // データを読み込み（照度測定）
        else if ("lux".equals(data.get("type"))) {
            try {
                String ret = new String(FenvaDorUtil.getFileByteArray(targetFile), "UTF-8");
                if(debug>2)Log.v("HOGE", "data(getDataList) : " + ret);
                JSONObject json = new JSONObject(ret);
                Map<String,Object> map = json2map(json);
                if (map != null) {

                    // key,value を取得
                    String[] keys = {"ver", "maker", "measurer", "witness", "picture", "figure", "size", "mode", "manualunit", "deployable_cnt", "continuity"};
                    for (int i = 0; i < keys.length; i++) {
                        if(debug>2)Log.v("HOGE", "lux_" + keys[i] + "=" + map.get(keys[i]));
                        // The file values for these keys are written first. The header loop below
                        // overwrites any key with the same name.
                        data.put("lux_" + keys[i], (String)map.get(keys[i]));
                    }
                    {
                        // Header fields are copied under the type prefix. A String is copied as
                        // is, a List contributes its first element as text, an empty List is
                        // skipped, and other value types are ignored.
                        Iterator entries = data.getHeaderMap().entrySet().iterator();
                        while (entries.hasNext()) {
                            Map.Entry entry = (Map.Entry) entries.next();
                            String key = String.valueOf(entry.getKey());
                            Object value = entry.getValue();
                            if (value instanceof String) {
                                data.put("lux_"+key, (String)value);
                            } else if (value instanceof List) {
                                @SuppressWarnings("unchecked")
                                List<Object> list = (List<Object>)value;
                                if (list.size() == 0) continue;
                                data.put("lux_"+key, String.valueOf(list.get(0)));
                            }
                        }
                    }

                    // A missing "data" throws after the header fields are set, leaving the list
                    // empty. Entry keys are 1-based, and the displayed value is the item's
                    // "value".
                    List<Map<String, Object>> dataList = (List<Map<String, Object>>)map.get("data");
                    for (int j = 0, size = dataList.size(); j < size; j++) {
                        Map<String, Object> _dataMap = dataList.get(j); // item
                        String _wrk = String.valueOf(j + 1); // 項目番号

                        //==========================================
                        // データアイテムを取得
                        //==========================================
                        KeyValueEntry item = new KeyValueEntry(_wrk, (String)_dataMap.get("value"));
                        // optionMap に、_dataMap を登録
                        item.optionMap.putAll(_dataMap);
                        // optionText に、_dataMap を登録：後で items にして使う
                        item.optionText = map2json2text(_dataMap);
                        resultList.add(item);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // データを読み込み（高調波測定）
        else if ("harmonic".equals(data.get("type"))
                || "harmonic_logging".equals(data.get("type"))) {
            try {
                String ret = new String(FenvaDorUtil.getFileByteArray(targetFile), "UTF-8");
                if(debug>2)Log.v("HOGE", "data(getDataList) : " + ret);
                JSONObject json = new JSONObject(ret);
                Map<String,Object> map = json2map(json);
                if (map != null) {

                    // key,value を取得
                    {
                        // No fixed key list is read from the file for harmonic types, so the
                        // header map is the only source of harmonic_ fields.
                        Iterator entries = data.getHeaderMap().entrySet().iterator();
                        while (entries.hasNext()) {
                            Map.Entry entry = (Map.Entry) entries.next();
                            String key = String.valueOf(entry.getKey());
                            Object value = entry.getValue();
                            if (value instanceof String) {
                                data.put("harmonic_"+key, (String)value);
                            } else if (value instanceof List) {
                                @SuppressWarnings("unchecked")
                                List<Object> list = (List<Object>)value;
                                if (list.size() == 0) continue;
                                data.put("harmonic_"+key, String.valueOf(list.get(0)));
                            }
                        }
                    }

                    // A missing "results" throws and leaves the list empty. Both harmonic types
                    // use this same layout.
                    List<Map<String,Object>> dataList = (List<Map<String,Object>>)map.get("results");
                    int dataSize = dataList.size();
                    for (int i = 0; i < dataSize; i++) {
                        Map<String,Object> _dataMap = dataList.get(i); // item
                        String _value = String.valueOf(i + 1); // 項目番号
                        List<Map<String,Object>> _dataResultsValuesList = (List<Map<String,Object>>)_dataMap.get("lists"); //item
                        // With no lists, degree, value and unit are set to empty strings, so later
                        // code finds the keys present. Otherwise they come from the first list
                        // element only, and they may be null there.
                        if ((_dataResultsValuesList == null) || (_dataResultsValuesList.size() == 0)) {
                            _dataMap.put("degree", "");
                            _dataMap.put("value", "");
                            _dataMap.put("unit", "");
                        } else {
                            Map<String,Object> _dataResultsValuesMap = _dataResultsValuesList.get(0); // item
                            _dataMap.put("degree", _dataResultsValuesMap.get("degree")); // item
                            _dataMap.put("value", _dataResultsValuesMap.get("value")); // item
                            _dataMap.put("unit", _dataResultsValuesMap.get("unit")); // item
                        }

                        //==========================================
                        // データアイテムを取得
                        //==========================================
                        KeyValueEntry item = new KeyValueEntry(_value, (String)_dataMap.get("value"));
                        // optionMap に、_dataMap を登録
                        item.optionMap.putAll(_dataMap);
                        // optionText に、_dataMap を登録：後で items にして使う
                        item.optionText = map2json2text(_dataMap);
                        resultList.add(item);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // データを読み込み（作図）
        else if ("drawing".equals(data.get("type"))) {
            try {
                String ret = new String(FenvaDorUtil.getFileByteArray(targetFile), "UTF-8");
                if(debug>2)Log.v("HOGE", "data(getDataList) : " + ret);
                JSONObject json = new JSONObject(ret);
                Map<String,Object> map = json2map(json);
                if (map != null) {

                    // key,value を取得
                    String[] keys = DrawingUtil.KEYS;
                    for (int i = 0; i < keys.length; i++) {
                        if(debug>2)Log.v("HOGE", "drawing_" + keys[i] + "=" + map.get(keys[i]));
                        // Keys come from DrawingUtil.KEYS. A non-String value throws before any
                        // entry is built.
                        data.put("drawing_" + keys[i], (String)map.get(keys[i]));
                    }
                    {
                        Iterator entries = data.getHeaderMap().entrySet().iterator();
                        while (entries.hasNext()) {
                            Map.Entry entry = (Map.Entry) entries.next();
                            String key = String.valueOf(entry.getKey());
                            Object value = entry.getValue();
                            if (value instanceof String) {
                                data.put("drawing_"+key, (String)value);
                            } else if (value instanceof List) {
                                @SuppressWarnings("unchecked")
                                List<Object> list = (List<Object>)value;
                                if (list.size() == 0) continue;
                                data.put("drawing_"+key, String.valueOf(list.get(0)));
                            }
                        }
                    }

                    // Entry keys are 1-based. A missing "data" throws after the header fields are
                    // set.
                    List<Map<String, Object>> dataList = (List<Map<String, Object>>)map.get("data");
                    for (int j = 0, size = dataList.size(); j < size; j++) {
                        Map<String, Object> _dataMap = dataList.get(j); // item
                        String _wrk = String.valueOf(j + 1); // 項目番号

                        //==========================================
                        // データアイテムを取得
                        //==========================================
                        KeyValueEntry item = new KeyValueEntry(_wrk, "");
                        item.value = DrawingUtil.getValueText(item, true);
                        // optionMap に、_dataMap を登録
                        item.optionMap.putAll(_dataMap);
                        // optionText に、_dataMap を登録：後で items にして使う
                        item.optionText = map2json2text(_dataMap);
                        resultList.add(item);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // データを読み込み（テンプレート）
        else if ("drawing_temp".equals(data.get("type"))) {
            try {
                String ret = new String(FenvaDorUtil.getFileByteArray(targetFile), "UTF-8");
                if(debug>2)Log.v("HOGE", "data(getDataList) : " + ret);
                JSONObject json = new JSONObject(ret);
                Map<String,Object> map = json2map(json);
                if (map != null) {

                    // key,value を取得
                    String[] keys = {"ver", "temp_id", "picture", "figure", "deployable_cnt", "display", "dark", "continuity"};
                    for (int i = 0; i < keys.length; i++) {
                        if(debug>2)Log.v("HOGE", "drawing_" + keys[i] + "=" + map.get(keys[i]));
                        // Templates write under the same "drawing_" prefix as drawings, so the
                        // keys they share hold the same meaning.
                        data.put("drawing_" + keys[i], (String)map.get(keys[i]));
                    }
                    {
                        Iterator entries = data.getHeaderMap().entrySet().iterator();
                        while (entries.hasNext()) {
                            Map.Entry entry = (Map.Entry) entries.next();
                            String key = String.valueOf(entry.getKey());
                            Object value = entry.getValue();
                            if (value instanceof String) {
                                data.put("drawing_"+key, (String)value);
                            } else if (value instanceof List) {
                                @SuppressWarnings("unchecked")
                                List<Object> list = (List<Object>)value;
                                if (list.size() == 0) continue;
                                data.put("drawing_"+key, String.valueOf(list.get(0)));
                            }
                        }
                    }

                    List<Map<String, Object>> dataList = (List<Map<String, Object>>)map.get("data");
                    for (int j = 0, size = dataList.size(); j < size; j++) {
                        Map<String, Object> _dataMap = dataList.get(j); // item
                        String _wrk = String.valueOf(j + 1); // 項目番号

                        //==========================================
                        // データアイテムを取得
                        //==========================================
                        KeyValueEntry item = new KeyValueEntry(_wrk, "");
                        item.value = DrawingUtil.getValueText(item, true);
                        // optionMap に、_dataMap を登録
                        item.optionMap.putAll(_dataMap);
                        // optionText に、_dataMap を登録：後で items にして使う
                        item.optionText = map2json2text(_dataMap);
                        resultList.add(item);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // データを読み込み（イベント）
        else if ("event".equals(data.get("type"))) {
            try {
                String ret = new String(FenvaDorUtil.getFileByteArray(targetFile), "UTF-8");
                if(debug>2)Log.v("HOGE", "data(getDataList) : " + ret);
                JSONObject json = new JSONObject(ret);
                Map<String,Object> map = json2map(json);
                if (map == null) {
                    return resultList;
                }

                // key,value を取得
                String[] keys = {"eventtype"};
                for (int i = 0; i < keys.length; i++) {
                    if(debug>2)Log.v("HOGE", "event_" + keys[i] + "=" + map.get(keys[i]));
                    // A non-String eventtype throws and is caught, leaving the list empty.
                    data.put("event_" + keys[i], (String)map.get(keys[i]));
                }

                List<Map<String,Object>> dataList = (List<Map<String,Object>>) map.get("data");
                int dataSize = dataList.size();
                for (int i = 0; i < dataSize; i++) {
                    Map<String,Object> row = dataList.get(i); // row
                    // colorはフルカラーに変換(FFRRGGBB形式に)
                    String color = (String)row.get("color"); // 表示色（"FFFFFFFF"：ＡＡＲＧＢ）
                    // Same colour normalisation as logging. The fallback is picked by row index,
                    // and the normalised text is written back into the row before it is copied.
                    if (!FenvaDorUtil.isNullOrNone(color)) {
                        try {
                            if (color.length() <= 6) {
                                String _work = "";
                                _work += "FF" + FenvaDorUtil.getRepeatText("0", 6 - color.length(), false);
                                color = _work + color;
                            }
                            long l = Long.parseLong(color, 16);
                            color = Integer.toHexString((int)l);
                        } catch (Exception e) {
                            color = Integer.toHexString(CHART_COLOR[i % CHART_COLOR.length]);
                        }
                    }
                    row.put("color", color);

                    // Entry key and value are both the 1-based row number.
                    KeyValueEntry item = new KeyValueEntry(String.valueOf(i + 1), String.valueOf(i + 1));
                    item.optionMap.putAll(row);
                    item.optionText = map2json2text(row);
                    resultList.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // データを読み込み（位相測定）
        else if ("vector".equals(data.get("type"))) {
            try {
                String ret = new String(FenvaDorUtil.getFileByteArray(targetFile), "UTF-8");
                if(debug>2)Log.v("HOGE", "data(getDataList) : " + ret);
                JSONObject json = new JSONObject(ret);
                Map<String,Object> map = json2map(json);
                if (map == null) {
                    return resultList;
                }

                {
                    Iterator entries = data.getHeaderMap().entrySet().iterator();
                    while (entries.hasNext()) {
                        Map.Entry entry = (Map.Entry) entries.next();
                        String key = String.valueOf(entry.getKey());
                        Object value = entry.getValue();
                        if (value instanceof String) {
                            // These header fields are written before the file fields below, so a
                            // file key with the same prefixed name replaces them. This is the
                            // reverse of the order used for lux and drawing.
                            data.put("vector_"+key, (String)value);
                        } else if (value instanceof List) {
                            @SuppressWarnings("unchecked")
                            List<Object> list = (List<Object>)value;
                            if (list.size() == 0) continue;
                            data.put("vector_"+key, String.valueOf(list.get(0)));
                        }
                    }
                }

                // key,value を取得
                data.put("vector_" + "phase", (String)map.get("phase"));
                data.put("vector_" + "range", (String)map.get("range")); // レンジ
                data.put("vector_" + "range_unit", (String)map.get("range_unit")); // レンジ単位
                data.put("vector_" + "graph_type", (String)map.get("graph_type")); // グラフ種別
                List<String> color1List = (List<String>)map.get("color"); // 全データ
                // Missing colour, data, comparison and values sections are replaced with empty
                // ones, so VectorUtil always receives non-null lists.
                if (color1List == null) color1List = new ArrayList<String>();
                // data
                Map<String, Object> data1Map = (Map<String, Object>)map.get("data");
                if (data1Map == null) data1Map = new HashMap<String, Object>();
                List<Map<String, Object>> values1List = (List<Map<String, Object>>)data1Map.get("values");
                if (values1List == null) values1List = new ArrayList<Map<String, Object>>();
                data.put("vector_data_" + "phase_sequence", (String) data1Map.get("phase_sequence"));
                // The whole data section is also kept as JSON text. If the section is missing,
                // this is the text of an empty map.
                data.put("vector_data_" + "json_text", AppUtil.map2json2text(data1Map));
                data.put("vector_data_" + "comment",(String) data1Map.get("comment"));
                data.put("vector_data_" + "rf_strength", (String) data1Map.get("rf_strength"));
                data.put("vector_data_" + "battery_level",(String) data1Map.get("battery_level"));
                // comparison
                Map<String,Object> data2Map = (Map<String,Object>)map.get("comparison");
                if (data2Map == null) data2Map = new HashMap<String,Object>();
                List<Map<String,Object>> values2List = (List<Map<String,Object>>)data2Map.get("values");
                if (values2List == null) values2List = new ArrayList<Map<String,Object>>();
                data.put("vector_comparison_" + "phase_sequence", (String) data2Map.get("phase_sequence"));
                data.put("vector_comparison_" + "json_text", AppUtil.map2json2text(data2Map));
                data.put("vector_comparison_" + "comment",(String) data2Map.get("comment"));

                // VectorUtil builds all entries from the measured values, the comparison values
                // and the colours. Key and order are decided there.
                List<KeyValueEntry> dataList = VectorUtil.initKeyValueEntryList(context, color1List, values1List, values2List);
                resultList.addAll(dataList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Types that matched no branch, or failed before adding anything, reach here with an empty
        // list.
        return resultList;
    }

    /**
     * Builds a display entry for one battery record. The three-digit ID is the key and the value.
     * When "exist" is set, comparator, resistance and voltage judgements and formatted value texts
     * are added under "$" keys.
     */
    public static KeyValueEntry getBatteryEntry(final Map option) throws Exception {
        // String.valueOf turns a missing d_num into the text "null", which the next line replaces
        // with "---".
        String ID = String.valueOf(option.get("d_num"));
        if ("null".equals(ID)) ID = "---";

        // Asks for 3 - length zeros ahead of the ID, so "7" gets two and "---" gets none. IDs
        // longer than three characters give a negative count.
        ID = FenvaDorUtil.getRepeatText("0", 3 - ID.length(), false) + ID;
        KeyValueEntry data = new KeyValueEntry(ID, ID);
        // The cast unboxes, so a missing or non-Boolean "exist" throws instead of being read as
        // false.
        if ((boolean) option.get("exist")) {
            final String judge = (String) option.get("c_judge");

            String resistance0_text = (String) option.get("resistance");
            if (resistance0_text == null) resistance0_text = "";
            BigDecimal resistance_text = getBigDecimal(resistance0_text, (BigDecimal) null);
            BigDecimal resistance_w = getBigDecimal((String) option.get("c_resistance_w"), (BigDecimal) null);
            BigDecimal resistance_f = getBigDecimal((String) option.get("c_resistance_f"), (BigDecimal) null);

            String voltage0_text = (String) option.get("voltage");
            if (voltage0_text == null) voltage0_text = "";
            BigDecimal voltage_text = getBigDecimal(voltage0_text, (BigDecimal) null);
            BigDecimal voltage_w = getBigDecimal((String) option.get("c_voltage_w"), (BigDecimal) null);

            // Comparator is "no" only when judge is OFF and the voltage warning threshold is
            // missing or zero. Every other case is "yes".
            if ("OFF".equals(judge)) {
                if (voltage_w == null || isZero(voltage_w)) {
                    data.optionMap.put("$ComparatorStatus", "no");
                } else {
                    data.optionMap.put("$ComparatorStatus", "yes");
                }
            } else {
                data.optionMap.put("$ComparatorStatus", "yes");
            }

            String ComparatorStatus = (String) data.optionMap.get("$ComparatorStatus");

            // c_voltage_method が true でなければ絶対値で判定
            if (voltage_text != null && !"true".equals(String.valueOf(option.get("c_voltage_method")))) {
                voltage_text = voltage_text.abs();
            }

            // judge resistance
            String ResistanceStatus = "";
            {
                // OFFの場合
                if ("OFF".equals(judge)) {
                    ResistanceStatus = "";
                }
                // ComparatorStatusがyes以外の場合
                else if (!"yes".equals(ComparatorStatus)) {
                    ResistanceStatus = "";
                }
                // --の場合
                else if (resistance0_text.contains("--")) {
                    ResistanceStatus = "";
                }
                // +OVERの場合
                else if (resistance0_text.contains("+OVER")) {
                    ResistanceStatus = "FAIL";
                }
                // 無効値
                else if (resistance_text == null) {
                    ResistanceStatus = "";
                }
                // 有効値
                else {
                    // warning, failいずれかが設定されていない場合
                    if (resistance_w == null || resistance_f == null) {
                        ResistanceStatus = "PASS";
                    }
                    // warning, fail有効
                    else {
                        // pass
                        if (resistance_text.compareTo(resistance_w) <= 0) {
                            ResistanceStatus = "PASS";
                        }
                        // warning
                        else if (resistance_text.compareTo(resistance_f) <= 0) {
                            ResistanceStatus = "WARNING";
                        }
                        // fail
                        else {
                            ResistanceStatus = "FAIL";
                        }
                    }
                }
            }
            data.optionMap.put("$ResistanceStatus", ResistanceStatus);

            // judge voltage
            String VoltageStatus = "";
            {
                // OFFの場合
                if ("OFF".equals(judge)) {
                    VoltageStatus = "";
                }
                // ComparatorStatusがyes以外の場合
                else if (!"yes".equals(ComparatorStatus)) {
                    VoltageStatus = "";
                }
                // --の場合
                else if (voltage0_text.contains("--")) {
                    VoltageStatus = "";
                }
                // OVERの場合
                else if (voltage0_text.contains("OVER")) {
                    VoltageStatus = "PASS";
                }
                // 無効値
                else if (voltage_text == null) {
                    VoltageStatus = "PASS";
                }
                // 有効値
                else {
                    // warningが設定されていない場合
                    if (voltage_w == null) {
                        VoltageStatus = "PASS";
                    }
                    // warning有効
                    else {
                        // pass
                        if (voltage_text.compareTo(voltage_w) >= 0) {
                            VoltageStatus = "PASS";
                        }
                        // warning
                        else {
                            VoltageStatus = "WARNING";
                        }
                    }
                }
            }
            data.optionMap.put("$VoltageStatus", VoltageStatus);

            // Missing keys become the text "null" and fall to the default formatting case.
            String r_range = String.valueOf(option.get("r_range"));
            String v_range = String.valueOf(option.get("v_range"));
            String temp_unit = String.valueOf(option.get("temp_unit"));
            setBatteryValueText(data, option, r_range, "resistance", "resistance", "$ResistanceValueText"); // 内部抵抗
            setBatteryValueText(data, option, r_range, "c_resistance_w", "resistance", "$ResistanceWarningValueText"); // 内部抵抗(しきい値warning)
            setBatteryValueText(data, option, r_range, "c_resistance_f", "resistance", "$ResistanceFailValueText"); // 内部抵抗(しきい値fail)
            setBatteryValueText(data, option, v_range, "voltage", "voltage", "$VoltageValueText"); // 開放端子電圧
            setBatteryValueText(data, option, v_range, "c_voltage_w", "voltage", "$VoltageWarningValueText"); // 開放端子電圧(しきい値warning)
            // Temperature unit codes "0" and "1" map to C and F. Any other value is passed on
            // unchanged and formats with the default pattern.
            if ("0".equals(temp_unit)) {
                temp_unit = "C";
            } else if ("1".equals(temp_unit)) {
                temp_unit = "F";
            }
            setBatteryValueText(data, option, temp_unit, "temperature", "temperature|" + temp_unit, "$TemperatureValueText"); // 電池温度
        }
        // Raw option values are added after the computed "$" keys, so an option key of the same
        // name would overwrite a computed one.
        data.optionMap.putAll(option);
        // optionText is the JSON of the raw option only, without the computed "$" entries.
        data.optionText = map2json2text(option);
        return data;
    }

    /**
     * Blank or NaN input stores the placeholder in_text, and an exact zero stores an empty string.
     */
    public static void setFloatValueText(KeyValueEntry data, final Map option, final String key, final String in_key, final String in_text) {
        String value_text = (String) option.get(key);
        if (FenvaDorUtil.isNullOrNone(value_text)) {
            data.optionMap.put(in_key, in_text);
            return;
        }
        Float value = getFloat(value_text, getSi(value_text));
        if (Float.isNaN(value)) {
            data.optionMap.put(in_key, in_text);
            return;
        }
        if (value.compareTo(0f) == 0) {
            data.optionMap.put(in_key, "");
        } else {
            data.optionMap.put(in_key, String.valueOf(value));
        }
    }

    public static void setBatteryValueText(final KeyValueEntry data, final Map option, final String range, final String key, final String unit_key, final String in_key) {
        setBatteryValueText(data, option, range, key, unit_key, in_key, true);
    }

    /**
     * The range text picks the SI prefix and decimal places. For example "30mΩ" gives milli with
     * two decimals, and "F" gives whole numbers. Null or unknown ranges keep no prefix and up to
     * three decimals.
     */
    public static void setBatteryValueText(final KeyValueEntry data, final Map option, final String range, final String key, final String unit_key, final String in_key, final boolean showUnit) {
        String value_text = (String) option.get(key);
        String unit_text = BATTERY_UNIT_MAP.get(unit_key);
        String si;
        String pattern;
        if (range == null) {
            si = "";
        } else {
            si = range;
        }
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(FORMAT_LOCALE);
        switch (si) {
            case "3mΩ":
                si = "m";
                pattern = "###,###,##0.000";
                break;
            case "30mΩ":
                si = "m";
                pattern = "###,###,##0.00";
                break;
            case "300mΩ":
                si = "m";
                pattern = "###,###,##0.0";
                break;
            case "3Ω":
            case "6V":
                si = "";
                pattern = "###,###,##0.000";
                break;
            case "60V":
                si = "";
                pattern = "###,###,##0.00";
                break;
            case "C":
                si = "";
                pattern = "###,###,##0.0";
                break;
            case "F":
                si = "";
                pattern = "###,###,##0";
                break;
            default:
                if (si.contains("m")) {
                    pattern = "###,###,##0.###";
                } else {
                    pattern = "###,###,##0.###";
                }
                si = "";
                break;
        }
        // Without units the grouping commas are dropped as well, so 1,234.5 is written as 1234.5.
        if (!showUnit) pattern = FenvaDorUtil.replace(pattern, ",", "");
        decimalFormat.applyPattern(pattern);
        if (value_text == null) {
            data.optionMap.put(in_key, getChartValueText(value_text, si, unit_text, decimalFormat));
        } else if (value_text.contains("--")) {
            data.optionMap.put(in_key, value_text);
        } else if (value_text.contains("OVER")) {
            data.optionMap.put(in_key, value_text);
        } else {
            if (showUnit) {
                data.optionMap.put(in_key, getChartValueText(value_text, si, unit_text, decimalFormat));
            } else {
                String value_unit_text = getChartValueText(value_text, si, "", decimalFormat);
                // Removes every occurrence of the prefix letter from the formatted text.
                String value_unit_text2 = FenvaDorUtil.replace(value_unit_text, si, "");
                data.optionMap.put(in_key, value_unit_text2);
            }
        }
    }

    /**
     * The list holds the entries' own optionMap objects, so changes through it show up in the
     * entries.
     */
    public static List<Map> entry2map(List<KeyValueEntry> entryList) {
        List<Map> list = new ArrayList<>();
        for (int i = 0; i < entryList.size(); i++) {
            list.add(entryList.get(i).optionMap);
        }
        return list;
    }

    /**
     * No checks are made here: a missing key, wrong type or bad index throws.
     */
    public static List map2list2map(Map option, String listKey, int listIndex, String mapKey) {
        Map map = (Map) ((List) option.get(listKey)).get(listIndex);
        return (List) map.get(mapKey);
    }

    public static Map text2map(String text) throws Exception {
        return text2json2map(text);
    }

    public static Map text2json2map(String text) throws Exception {
        return json2map(new JSONObject(text));
    }

    /**
     * Returns null for a missing, non-regular or empty file, for any read or parse failure, and
     * when ID is absent or not a list.
     */
    public static List<Map> file2json2map2list(File file, String ID) {
        if (debug > 2) {
            Log.v("HOGE", "file2json2map2list(" + file + ", " + ID + ")");
        }
        if (!file.isFile()) {
            return null;
        }
        if (file.length() == 0) {
            return null;
        }
        List<Map> listData;
        try {
            String data = new String(FenvaDorUtil.getFileByteArray(file), "UTF-8");
            listData = text2json2map2list(data, ID);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return listData;
    }

    public static List<Map> text2json2map2list(String text, String ID) {
        List<Map> listData = null;
        try {
            if (debug > 2) {
                Log.v("HOGE", "data : " + text);
            }
            Map map = json2map(new JSONObject(text));
            listData = (List<Map>) map.get(ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listData;
    }

    public static Map file2map(File file) throws Exception {
        return file2json2map(file);
    }

    public static Map file2json2map(String filePath) throws Exception {
        File file = new File(filePath);
        return file2json2map(file);
    }

    /**
     * Unlike file2json2map2list, read and parse errors reach the caller. Only a null, missing or
     * empty file yields null.
     */
    public static Map file2json2map(File file) throws Exception {
        if (debug > 2){
            Log.v("HOGE", "file2json2map(" + file + ")");
        }
        if(file == null){
            return null;
        }
        if (!file.isFile()) {
            return null;
        }
        if (file.length() == 0) {
            return null;
        }
        String data = new String(FenvaDorUtil.getFileByteArray(file), "UTF-8");
        if (debug > 2){
            Log.v("HOGE", "data : " + data);
        }
        return json2map(new JSONObject(data));
    }

    public static String list2text(List list) throws Exception {
        return JSONArray.toJSONString(list);
    }

    public static String map2text(Map map) throws Exception {
        return map2json2text(map);
    }

    public static Map getJsonWrapMap(Map wrapMap) throws Exception {
        return getJsonWrapMap(wrapMap, false);
    }

    public static Map getJsonWrapMap(Map wrapMap, boolean recursive) throws Exception {
        return getJsonWrapMap(wrapMap, recursive, false);
    }

    /**
     * With removeSystemKey set, keys starting with "$" (such as $ResistanceStatus) are left out.
     * All keys become strings.
     */
    public static Map getJsonWrapMap(Map wrapMap, boolean recursive, boolean removeSystemKey) throws Exception {
        Map map = new HashMap();
        for (Object entry0 : wrapMap.entrySet()) {
            Map.Entry entry = (Map.Entry) entry0;
            String key = String.valueOf(entry.getKey());
            if (removeSystemKey){
                if (key.length() > 0 && key.charAt(0) == '$') {
                    continue;
                }
            }
            Object value = entry.getValue();
            Object jsonValue = getJsonWrapObject(value, recursive, removeSystemKey);
            if (jsonValue != null) map.put(key, jsonValue);
        }
        return map;
    }

    /**
     * Only String, Integer and Float are kept. Long, Double, Boolean and other values return null
     * and are dropped by the caller. Nested maps and lists are kept only when recursive is set.
     */
    public static Object getJsonWrapObject(Object value, boolean recursive, boolean removeSystemKey) throws Exception {
        if (value instanceof String) {
            return value;
        } else if (value instanceof Integer) {
            return value;
        } else if (value instanceof Float) {
            return value;
        } else if (value instanceof Map) {
            if (recursive) {
                return getJsonWrapMap((Map) value, recursive, removeSystemKey);
            }
            return null;
        } else if (value instanceof List) {
            if (recursive) {
                List list = new ArrayList();
                List list2 = (List) value;
                for (int i = 0; i < list2.size(); i++) {
                    list2.get(i);
                    Object jsonValue = getJsonWrapObject(list2.get(i), recursive, removeSystemKey);
                    if (jsonValue != null) list.add(jsonValue);
                }
                return list;
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Serialises with json-simple, while parsing here uses org.json.
     */
    public static String map2json2text(Map map) throws Exception {
        org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject(map);
        return jsonObject.toJSONString();
    }

    public static Map json2map(String jsonString) throws Exception {
        return json2map(new JSONObject(jsonString));
    }

    /**
     * Nested objects and arrays become HashMap and ArrayList, so the result holds no org.json
     * containers. Key order is not kept.
     */
    public static Map json2map(JSONObject jsonObject) throws Exception {
        Map map = new HashMap();
        Iterator iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            // JSON nulls are skipped, so the key is absent rather than mapped to null.
            if(jsonObject.isNull(key)){
                continue;
            }
            Object val = jsonObject.get(key);
            if (val instanceof JSONObject) {
                map.put(key, json2map((JSONObject) val));
            } else if (val instanceof org.json.JSONArray) {
                map.put(key, json2list((org.json.JSONArray) val));
            } else {
                map.put(key, val);
            }
        }
        return map;
    }

    public static List json2list(org.json.JSONArray jsonArray) throws Exception {
        List list = new ArrayList();
        // Null array elements are not skipped and stay as org.json's NULL marker.
        for(int i = 0; i < jsonArray.length(); i++){
            Object val = jsonArray.get(i);
            if (val instanceof JSONObject) {
                list.add(json2map(jsonArray.getJSONObject(i)));
            } else if (val instanceof org.json.JSONArray) {
                list.add(json2list((org.json.JSONArray) val));
            } else {
                list.add(val);
            }
        }
        return list;
    }

    /**
     * Each enabled tab gets a click handler that opens its screen and finishes this activity when
     * isFinish is set. A disabled tab gets no handler and is drawn with its focus icon and
     * highlight text colour.
     */
    public static void initFooter(final Activity activity, boolean homeEnable, boolean dataListEnable, boolean cloudListEnable, boolean otherEnable, final boolean isFinish, final String referrer, final Map<Integer, ActivityResultLauncher<Intent>> activityResultLauncherMap) {
        if(homeEnable){
            activity.findViewById(R.id.MenuFrameLayout).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(activity.getApplicationContext(), HomeActivity.class);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    if(isFinish) activity.finish();
                }
            });
        }else{
            ImageView imageView = activity.findViewById(R.id.MenuHomeImageView);
            imageView.setImageResource(R.drawable.menu_home_focus);

            TextView textView = activity.findViewById(R.id.MenuHomeTextView);
            textView.setTextColor(ContextCompat.getColor(activity, R.color.menu_label_highlight_text_color));
        }
        if(dataListEnable){
            activity.findViewById(R.id.DataListFrameLayout).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(activity.getApplicationContext(), DataListActivity.class);
                    activity.startActivity(intent);
                    // The data list slides in from the right only when coming from "home"; from
                    // anywhere else it slides in from the left.
                    if("home".equals(referrer)){
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }else{
                        activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    }
                    if(isFinish) activity.finish();
                }
            });
        }else{
            ImageView imageView = activity.findViewById(R.id.MenuDataListImageView);
            imageView.setImageResource(R.drawable.menu_data_focus);

            TextView textView = activity.findViewById(R.id.MenuDataListTextView);
            textView.setTextColor(ContextCompat.getColor(activity, R.color.menu_label_highlight_text_color));
        }
        if(cloudListEnable){
            activity.findViewById(R.id.CloudListFrameLayout).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Opens the cloud list only on "OK". The two session error codes offer the
                    // login page, and any other code does nothing.
                    String responseCode = CloudUtil.isSessionAvailable(activity, true, activityResultLauncherMap);
                    if ("OK".equals(responseCode)) {

                        Intent intent = new Intent(activity.getApplicationContext(), CloudDataListActivity.class);
                        activity.startActivity(intent);
                        // The direction is reversed for the "menu" referrer.
                        if("menu".equals(referrer)){
                            activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                        }else{
                            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        }
                        if(isFinish) activity.finish();

                    } else if ("SESSION_STATUS_ERROR_NO_TOKEN".equals(responseCode)
                            || "SESSION_STATUS_ERROR".equals(responseCode)) {
                        CloudUtil.showConfirmLaunchCloudLoginPage(activity, activity.getString(R.string.function_cloudmonitor_confirm_dialog_launch_message), activityResultLauncherMap);
                    }
                }
            });
        }else{
            ImageView imageView = activity.findViewById(R.id.MenuCloudListImageView);
            imageView.setImageResource(R.drawable.menu_cloud_focus);

            TextView textView = activity.findViewById(R.id.MenuCloudListTextView);
            textView.setTextColor(ContextCompat.getColor(activity, R.color.menu_label_highlight_text_color));
        }
        if(otherEnable){
            activity.findViewById(R.id.OtherFrameLayout).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(activity.getApplicationContext(), HomeMenuActivity.class);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    if(isFinish) activity.finish();
                }
            });
        }else{
            ImageView imageView = activity.findViewById(R.id.MenuOtherImageView);
            imageView.setImageResource(R.drawable.menu_other_focus);

            TextView textView = activity.findViewById(R.id.MenuOtherTextView);
            textView.setTextColor(ContextCompat.getColor(activity, R.color.menu_label_highlight_text_color));
        }
    }

    public static void setMenuItemColor(MenuItem item, int color) {
        SpannableString s = new SpannableString(item.getTitle().toString());
        // The colour span covers the whole title.
        s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
        item.setTitle(s);
    }

    public static void setMenuItemIndent(MenuItem item) {
        // Indents with a full-width ideographic space.
        item.setTitle("　" + item.getTitle().toString());
    }

    public static NumberPicker initNumberPicker(NumberPicker picker, int minValue, int maxValue, int value) {
        // Min and max are set before the value because NumberPicker clamps the value to its range.
        picker.setMinValue(minValue);
        picker.setMaxValue(maxValue);
        picker.setValue(value);
        return picker;
    }
    public static NumberPicker initNumberPicker(NumberPicker picker, int minValue, int maxValue, int value_per, int nowValue) {
        picker.setMinValue(minValue);
        picker.setMaxValue(maxValue);
        picker.setValue(nowValue);
        // Only the shown text is scaled. The picker keeps the index, so with value_per 5 the value
        // 3 is shown as "15".
        if (value_per > 1) {
            picker.setFormatter(new NumberPicker.Formatter() {
                public String format(int value) {
                    return String.format("%d", value * value_per);
                }
            });
        }
        return picker;
    }

    public static View initTabView(View view, int label_id, int icon_id) {
        TextView tab_label_view = (TextView) view.findViewById(R.id.TabTextView);
        tab_label_view.setText(label_id);

        ImageView tab_icon_view = (ImageView) view.findViewById(R.id.TabImageView);
        tab_icon_view.setImageResource(icon_id);
        return view;
    }

    public static WebView initWebView(WebView view) {
        WebSettings webSettings = view.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        // Pages loaded from file URLs may read other file URLs but not other origins.
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        view.setWebChromeClient(new WebChromeClient());
        // Both overloads keep navigation in this view. The String form serves platform levels that
        // never call the request form.
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                view.loadUrl(url);
                return false;
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
                view.loadUrl(String.valueOf(request.getUrl()));
                return false;
            }
        });
        // WebView timers are process-wide, so this resumes them for every WebView in the app.
        view.resumeTimers();
        // Passing true also clears the cached files on disk.
        view.clearCache(true);
        return view;
    }

    public static ActionBar initActionBar(AppCompatActivity activity, String homeAsUpIndicatorText) {
        return initActionBar(activity, homeAsUpIndicatorText, null);
    }


    /**
     * The status bar colour is set even when there is no action bar, in which case null is
     * returned.
     */
    public static ActionBar initActionBar(final AppCompatActivity activity, final String backText, final TaskCompleteListener task) {
        if (debug > 2) Log.v("HOGE", "initActionBar(" + activity + ", " + backText + ")");

        // The window must draw system bar backgrounds for setStatusBarColor to take effect.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.app_bg_color));

        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar == null) {
        } else {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowHomeEnabled(false);

            View customView = LayoutInflater.from(activity).inflate(R.layout.actionbar_view, null);

            ((TextView) (customView.findViewById(R.id.ActionBarTitleTextView))).setText(activity.getTitle());

            actionBar.setCustomView(customView);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);

            View backView = customView.findViewById(R.id.ActionBarBackView);
            TextView backTextView = (TextView) customView.findViewById(R.id.ActionBarBackTextView);
            // An empty backText hides the back control. A null backText keeps the layout's own
            // text.
            if ("".equals(backText)) {
                backView.setVisibility(View.GONE);
            }
            if (backText != null) {
                backTextView.setText(backText);
            }

            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no task, back closes the activity with a slide animation. Otherwise the
                    // task receives TASK_MODE_BACK_FROM_ACTION_BAR with backText as RESULT.
                    if (task == null) {
                        activity.finish();
                        activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    } else {
                        Map<String, Object> result = new HashMap<String, Object>();
                        result.put("TASK_MODE", "TASK_MODE_BACK_FROM_ACTION_BAR");
                        result.put("RESULT", backText);
                        task.taskCompleted(result);
                    }
                }
            });
        }

        return actionBar;
    }

    /**
     * デバイス情報表示
     *
     * @param inflater   LayoutInflater
     * @param manager    DeviceManager
     * @param deviceData KeyValueEntry
     * @param result     String
     * @param params     Map<String, Object>
     * @param listener   TaskCompleteListener
     * @return int
     */
    public static int initDeviceEntry(LayoutInflater inflater, DeviceManager manager, KeyValueEntry deviceData, String result, Map<String, Object> params, TaskCompleteListener listener) {
        return AppUtil.initDeviceEntry(inflater, manager, deviceData, result, params, listener, true);
    }

    /**
     * デバイス情報表示
     *
     * @param inflater   LayoutInflater
     * @param manager    DeviceManager
     * @param deviceData KeyValueEntry
     * @param result     String
     * @param params     Map<String, Object>
     * @param listener   TaskCompleteListener
     * @param init_part  boolean
     * @return int
     */
    public static int initDeviceEntry(LayoutInflater inflater, DeviceManager manager, KeyValueEntry deviceData, String result, Map<String, Object> params, TaskCompleteListener listener, boolean init_part) {
        String rf_strength = (String) deviceData.optionMap.get("rf_strength");
        String battery_level = "-";
        String segment = "";
        String bg_color = "";
        String blink = "0";
        String hold = "0";
        boolean hold_data = false;
        List<ChannelValue> channelValueList = new ArrayList<>();

        if (FenvaDorUtil.isNullOrNone(result)) {
            if (isDebugDevice((String) deviceData.optionMap.get("instrument"))) {
                rf_strength = String.valueOf(FenvaDorUtil.nextInt(5));
                battery_level = String.valueOf(FenvaDorUtil.nextInt(5));
                bg_color = String.valueOf(FenvaDorUtil.nextInt(8));
                blink = String.valueOf(FenvaDorUtil.nextInt(4));
                hold = String.valueOf(FenvaDorUtil.nextInt(4));
                segment = String.valueOf(FenvaDorUtil.nextInt(7));
                // A debug device keeps its stored channel count. With none stored, a random count
                // is used so the list still gets rows.
                List<ChannelData> valueList = (ArrayList) deviceData.optionMap.get("$VALUES");
                if (valueList == null) {
                    valueList = new ArrayList<>();
                }
                int length = valueList.size();
                if (valueList.size() == 0) {
                    length = FenvaDorUtil.nextInt(4) + 1;
                }
                for (int i = 0; i < length; i++) {
                    Map value = new HashMap<>();
                    value.put("value", String.valueOf(FenvaDorUtil.nextInt(1000) / 100.0f));
                    value.put("si", "");
                    value.put("unit", params.get("unit"));
                    value.put("function", String.valueOf(FenvaDorUtil.nextInt(10)));
                    value.put("mode", String.valueOf(FenvaDorUtil.nextInt(11)));
                    // STATUS1 must be assigned and non-empty before a debug device reaches this
                    // line, or this throws.
                    value.put("status1", STATUS1[FenvaDorUtil.nextInt(STATUS1.length)]);
                    value.put("status2", "");
                    channelValueList.add(new ChannelValue(value));
                }
            } else {
                List<ChannelData> valueList = (ArrayList) deviceData.optionMap.get("$VALUES");

                if (valueList != null) {
                    if (valueList.size() != 0) {
                        valueList.clear();
                        deviceData.optionMap.put("DEVICE_STATUS", "DEVICE_STATUS_DISCONNECTED");
                        deviceData.optionMap.put("$VALUES", valueList);

                        initDeviceDataView(inflater, manager, deviceData, listener, params, init_part);

                        // An empty rf_strength marks a disconnected or timed-out device. "-" is
                        // used when no signal value is known.
                        rf_strength = "";
                    } else {
                        if ("DEVICE_STATUS_DISCONNECTED".equals(deviceData.optionMap.get("DEVICE_STATUS")) ||
                                "DEVICE_STATUS_TIMEOUT".equals(deviceData.optionMap.get("DEVICE_STATUS"))) {
                            rf_strength = "";
                        } else {
                            rf_strength = "-";
                        }
                    }
                } else {
                    valueList = new ArrayList<>();
                    rf_strength = "-";
                }
            }
        } else {
            if (debug > 2) Log.v("HOGE", "result=" + result);

            try {
                List<String[]> resultList = parseMeasurementText(result);

                // The first parsed row holds metadata in a fixed order: channel count, segment,
                // battery, bg_color, blink and hold. Removing it leaves the channel rows starting
                // at index 0.
                String[] meta_values = resultList.remove(0);
                int value_count = FenvaDorUtil.s2i(meta_values[0], 0);
                segment = meta_values[1];
                String battery = meta_values[2];
                bg_color = meta_values[3];
                blink = meta_values[4];
                hold = meta_values[5];
                hold_data = "1".equals(hold);

                deviceData.optionMap.put("$META", meta_values);

                // value_count comes from the metadata, not from the number of rows. If it is
                // larger than the rows present, get throws and the catch below resets the display
                // fields. battery_level then stays "-".
                for (int i = 0; i < value_count; i++) {
                    if (debug > 3)
                        Log.v("HOGE", "resultList=" + FenvaDorUtil.getDebugText(resultList.get(i), ","));
                    channelValueList.add(new ChannelValue(resultList.get(i)));
                }
                // 全チャンネルを読み込めた場合のみバッテリー残量を反映する
                battery_level = battery;
            } catch (Exception e) {
                // On a parse failure the display fields fall back to their defaults. $META may
                // already hold the new metadata, and battery_level keeps "-".
                rf_strength = "-";
                segment = "";
                bg_color = "";
                hold = "0";
                blink = "0";
            }
        }

        // These are written before initDeviceView, which reads them back from optionMap.
        deviceData.optionMap.put("rf_strength", rf_strength);
        deviceData.optionMap.put("battery_level", battery_level);
        deviceData.optionMap.put("bg_color", bg_color);
        deviceData.optionMap.put("blink", blink);
        deviceData.optionMap.put("hold", hold);
        deviceData.optionMap.put("segment", segment);
        // Readers must use this exact key spelling to get the channel values back.
        params.put("$ChannceValueList", channelValueList);

        AppUtil.initDeviceView(manager, deviceData);

        int channelCount = channelValueList.size();
        int channel_index = -1;
        String[] indexes = FenvaDorUtil.getStrings(FenvaDorUtil.replaceIfTxt((String) deviceData.optionMap.get("$channels"), null, ""), ",");
        List<Integer> indexList = new ArrayList<>();
        for (int i = 0; i < indexes.length; i++) {
            channel_index = FenvaDorUtil.s2i(indexes[i], -1);
            if (channel_index >= 0 && channel_index < channelCount) {
                indexList.add(channel_index);
            }
        }

        List<ChannelData> valueList = (ArrayList) deviceData.optionMap.get("$VALUES");
        if (valueList == null) {
            valueList = new ArrayList<>();
        }

        // With an unchanged channel count, the existing ChannelData objects are reused in their
        // current (possibly dragged) order. Each one is fed the value of its own channel, so
        // getChannel() must be below channelCount. Any other count rebuilds the list in $channels
        // order, followed by the remaining channels.
        if (channelCount == valueList.size()) {
            for (int i = 0; i < valueList.size(); i++) {
                int j = valueList.get(i).getChannel();
                if (debug > 2) Log.v("HOGE", "j(" + i + ")=" + j + " : " + channelValueList.get(j));
                valueList.get(i).addValue(channelValueList.get(j));
                valueList.get(i).initView(true);
            }
        } else {
            valueList.clear();
            if (debug > 2)
                Log.v("HOGE", "channels(" + params.get("INDEX") + ")=" + FenvaDorUtil.getDebugText(indexes, ","));
            for (int i = 0; i < channelCount; i++) {
                if (!indexList.contains(i)) {
                    indexList.add(i);
                }
            }
            for (int i = 0; i < indexList.size(); i++) {
                int index = indexList.get(i);
                if (debug > 2) Log.v("HOGE", "index=" + index);
                ChannelData channelData = new ChannelData(deviceData, index);
                channelData.addValue(channelValueList.get(index));
                valueList.add(channelData);
            }
            deviceData.optionMap.put("$VALUES", valueList);

            AppUtil.initDeviceDataView(inflater, manager, deviceData, listener, params, init_part);
        }

        return hold_data ? 1 : 0;
    }

    /**
     * "メイン値"一覧
     * @param inflater
     * @param manager
     * @param deviceEntry
     * @param listener
     * @param params
     * @param init_part
     */
    public static void initDeviceDataView(LayoutInflater inflater, DeviceManager manager, final KeyValueEntry deviceEntry, final TaskCompleteListener listener, Map<String, Object> params, boolean init_part) {
        // $VIEW must already hold the device view that contains DeviceDataListLinearLayout.
        DragLinearLayout dragLinearLayout = (DragLinearLayout) ((View) deviceEntry.optionMap.get("$VIEW")).findViewById(R.id.DeviceDataListLinearLayout);
        List<ChannelData> valueList = (ArrayList) deviceEntry.optionMap.get("$VALUES");
        if (valueList==null) {
            valueList = new ArrayList<>();
        }
        int value_count = valueList.size();

        if (value_count != dragLinearLayout.getChildCount()) {
            dragLinearLayout.removeAllViews();
        }

        for (int i = 0; i < value_count; i++) {
            ChannelData channelData;
            if (i < valueList.size()) {
                channelData = valueList.get(i);
            } else {
                channelData = new ChannelData(deviceEntry, i);
                valueList.add(channelData);
            }

            View dataView = inflater.inflate(R.layout.function_channel_data_view, null);
            dataView.setTag(channelData);
            dragLinearLayout.addView(dataView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The listener is replaced on every pass, but every instance does the same thing, so
            // the last one set is the one used.
            dragLinearLayout.setOnViewSwapListener(new DragLinearLayout.OnViewSwapListener() {
                @Override
                public void onSwap(View firstView, int fromPosition, View secondView, int toPosition) {
                    ArrayList<ChannelData> list = (ArrayList) deviceEntry.optionMap.get("$VALUES");
                    Collections.swap(list, fromPosition, toPosition);
                    if (listener != null) {
                        Map<String, Object> result = new HashMap<>();
                        result.put("TASK_MODE", "TASK_MODE_DATA_SWAPPED");
                        result.put("RESULT", list);
                        listener.taskCompleted(result);
                    }
                }
            });
            dragLinearLayout.setViewDraggable(dataView, dataView);

            CheckBox checkBox = (CheckBox) dataView.findViewById(R.id.DataCheckBox);
            // DataCheckBox<Visibility> must be an Integer View visibility constant. When
            // DataCheckBox<Boolean> is absent, every box and its ChannelData start checked.
            if (params.containsKey("DataCheckBox<Visibility>")) {
                checkBox.setVisibility((Integer) params.get("DataCheckBox<Visibility>"));
            }
            Boolean isChecked = (Boolean) params.get("DataCheckBox<Boolean>");
            if (isChecked == null) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(isChecked);
            }
            checkBox.setTag(channelData);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v;
                    boolean isChecked = checkBox.isChecked();
                    checkBox.setChecked(isChecked);
                    ChannelData valueView = (ChannelData) checkBox.getTag();
                    valueView.setChecked(isChecked);

                    if (listener != null) {
                        Map<String, Object> result = new HashMap<>();
                        result.put("TASK_MODE", "TASK_MODE_DATA_CHECKBOX_CHECKED");
                        result.put("RESULT", valueView);
                        listener.taskCompleted(result);
                    }
                }
            });
            if (isChecked == null) {
                channelData.setChecked(true);
            } else {
                channelData.setChecked(isChecked);
            }
            channelData.setView(dataView, manager.bg_color_1, manager.bg_color_2);
            channelData.initView(init_part);
        }

        // This stores the list back so that a list created for a missing $VALUES is kept.
        deviceEntry.optionMap.put("$VALUES", valueList);
    }

    /**
     * Draws the signal, battery and segment state from the values that initDeviceEntry stored in
     * optionMap.
     */
    public static void initDeviceView(DeviceManager manager, KeyValueEntry deviceData) {
        View deviceView = (View) deviceData.optionMap.get("$VIEW");
        ImageView ivSignal = (ImageView) (deviceView.findViewById(R.id.DeviceSignalStrengthImageView));
        String rf_strength = (String) deviceData.optionMap.get("rf_strength");
        if (debug > 2) {
            Object address = deviceData.optionMap.get("address");
            Log.v("HOGE", deviceData.optionMap.get("rf_strength")  + "@" + address);
        }
        ivSignal.setImageResource(AppUtil.getSignalStrengthResourceId(rf_strength, R.drawable.rf_strength_4));

        // バッテリー電圧
        ImageView ivBattery = (ImageView) (deviceView.findViewById(R.id.DeviceBatteryStrengthImageView));
        String battery_level = (String) deviceData.optionMap.get("battery_level");
        ivBattery.setImageResource(AppUtil.getBatteryStrengthResourceId(battery_level));

        String model = (String) deviceData.optionMap.get("model");
        String segment = (String) deviceData.optionMap.get("segment");
        String bg_color = (String) deviceData.optionMap.get("bg_color");

        // This is set after the strength icon so that a DUMMY model always shows the dummy icon.
        if (model!=null && model.contains("DUMMY")) {
            ivSignal.setImageResource(R.drawable.dummy_device_icon);
        }

        FlowLayout flowLayout = (FlowLayout) deviceView.findViewById(R.id.DeviceSegmentFlowLayout);
        manager.setDeviceSegment(flowLayout, model, segment, bg_color);
    }

    /**
     * Marks every entry as selected or not using equals. Returns the index of the last match, or
     * -1 when nothing matches.
     */
    public static int setSelected(List<KeyValueEntry> entryList, KeyValueEntry selectedEntry) {
        int selectedIndex = -1;
        for (int i=0; i<entryList.size(); i++) {
            KeyValueEntry entry = entryList.get(i);
            entry.isSelected = entry.equals(selectedEntry);
            if (entry.isSelected) {
                selectedIndex = i;
            }
        }

        return selectedIndex;
    }

    /**
     * Non-content URIs are turned into a plain path. Content URIs are copied into the app
     * directory under a random UUID folder, so equal file names never overwrite each other. Any
     * failure returns null.
     */
    public static File uri2file(Context context, Uri uri) {
        File dst_file = null;
        InputStream inputStream = null;
        try {
            String uri_text = uri.toString();

            if (!uri_text.startsWith("content://")) {
                return new File(uri2path(context, uri));
            }

            ContentResolver contentResolver = context.getContentResolver();
            inputStream = contentResolver.openInputStream(uri);

            String dirPath = AppUtil.getAppFileDirPath(context, "SYVEREL_DPM/.share/");
            // Takes the text after the last "/". When that is empty, a timestamp plus
            // "_content.unknown" is used as the name.
            String fileName = uri_text.substring(uri_text.lastIndexOf("/") + 1);
            StringBuilder builder = new StringBuilder();
            builder.append(UUID.randomUUID().toString());
            builder.append("/");
            if (FenvaDorUtil.isNullOrNone(fileName)) {
                builder.append(FenvaDorUtil.format("yyyyMMddHHmmss", Calendar.getInstance().getTime()));
                builder.append("_content.unknown");
            } else {
                builder.append(fileName);
            }

            dst_file = new File(dirPath, builder.toString());
            // The whole stream is held in memory before the file is written.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            FenvaDorUtil.read(inputStream, outputStream, 102400);
            FenvaDorUtil.writeFile(dst_file, outputStream.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        return dst_file;
    }

    public static String uri2path(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }

        String path = uri.toString();
        if (path.contains("://")) {
            int position = path.indexOf("://");
            path = path.substring(position + 3);
        }

        // The path is decoded only when the raw path does not exist, so "/sdcard/a b.txt" would be
        // found. URLDecoder also turns "+" into a space. If decoding fails, the undecoded path is
        // kept.
        if (!new File(path).exists()) {
            try {
                path = URLDecoder.decode(path, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return path;
    }


    /**
     * リストビューの高さを調整する
     *
     * @param listView          高さを調整するリストビュー
     * @param maxItemCount      リストビューの高さを決めるときに参照するアイテム数
     * @param setMaxHeight      すべて表示するか？
     * @return int
     */
    public static int setListViewHeightBasedOnChildren(ListView listView, int maxItemCount, boolean setMaxHeight) {
        //ListViewに関連付けられたアダプタの取得. 取得できない場合はなにもしない.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return -1;
        }

        int itemNum = listAdapter.getCount();
        if (itemNum == 0) {
            return 0;
        }
        //各アイテムの高さ(px)
        View view = listAdapter.getView(0, null, listView);
        // measure(0, 0) uses UNSPECIFIED for both sides, which gives the item's wrapped height.
        view.measure(0, 0);
        int height = view.getMeasuredHeight();

        if (debug > 2) Log.v("HOGE", "height = " + height);

        int maxItemHeight;

        // A negative maxItemCount sizes the list to every item. Fewer items than maxItemCount with
        // setMaxHeight false sizes it to the items. Otherwise maxItemCount rows are reserved, even
        // if they are empty.
        if (maxItemCount < 0) {
            if (debug > 2) Log.v("HOGE", "maxItemHeight = " + maxItemCount + " : " + itemNum);
            maxItemHeight = itemNum;
        } else if (itemNum < maxItemCount&&setMaxHeight == false) {
            if (debug > 2)
                Log.v("HOGE", "maxItemHeight = " + maxItemCount + " : " + itemNum + " : " + setMaxHeight);
            maxItemHeight = itemNum;
        } else {
            maxItemHeight = maxItemCount;
            if (debug > 2)
                Log.v("HOGE", "maxItemHeight = " + maxItemCount + " : " + itemNum);
        }

        //リスト全体の高さ
        int totalHeight = height * maxItemHeight;
        //Listviewのレイアウトパラメータを取得
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers fall only between rows. For example, 100 px rows, 2 px dividers and 3 rows give
        // 300 + 4 = 304. With 5 reserved rows the result is 500 + 8 = 508.
        params.height = totalHeight + (listView.getDividerHeight() * (maxItemHeight - 1));

        // Weight is cleared so a LinearLayout parent uses the fixed height instead of sharing out
        // spare space.
        if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).weight = 0;
        }

        listView.setLayoutParams(params);

        return params.height;
    }

    public static boolean startFunctionActivity(Activity activity, String function) {
        return AppUtil.startFunctionActivity(activity, function, null);
    }

    /**
     * Opens the first screen for a function key and returns whether the key was recognised. The
     * slide-in transition runs only when the result is true. An unknown or null key shows the
     * developing notice and returns false.
     */
    public static boolean startFunctionActivity(Activity activity, String function, String referrer){
        // The session check runs only when a network is available, and it happens before any
        // screen starts. With no connection the function still opens.
        if(isNetWorkConnected(activity)){
            CloudUtil.checkSessionAvailable(activity,false,true);
        }
        boolean result = true;
        if("function_measure".equals(function)){
            Intent intent = new Intent(activity,MeasureActivity.class);
            // The referrer extra is added only when non-null, so the started screen must treat a
            // missing extra as "no referrer".
            if(referrer!=null)intent.putExtra("EXTRA_REFERRER",referrer);
            activity.startActivity(intent);
        }else if("function_logging".equals(function)){
            Intent intent = new Intent(activity,LoggingSelectChannelActivity.class);
            if(referrer!=null)intent.putExtra("EXTRA_REFERRER",referrer);
            activity.startActivity(intent);
        }else if("function_wave".equals(function)){
            Intent intent = new Intent(activity,WaveSelectDeviceActivity.class);
            if(referrer!=null)intent.putExtra("EXTRA_REFERRER",referrer);
            activity.startActivity(intent);
        }else if("function_battery".equals(function)){
            Intent intent = new Intent(activity,BatterySelectDeviceActivity.class);
            if(referrer!=null)intent.putExtra("EXTRA_REFERRER",referrer);
            activity.startActivity(intent);
        }else if("function_comparator".equals(function)){
            Intent intent = new Intent(activity,ComparatorSelectChannelActivity.class);
            if(referrer!=null)intent.putExtra("EXTRA_REFERRER",referrer);
            activity.startActivity(intent);
        }else if("function_energycheck".equals(function)){
            Intent intent = new Intent(activity,EnergyCheckSelectDeviceActivity.class);
            if(referrer!=null)intent.putExtra("EXTRA_REFERRER",referrer);
            activity.startActivity(intent);
        }else if("function_lux".equals(function)){
            // no activity is started for lux, but the call still counts as handled
        }else if("function_harmonic".equals(function)){
            Intent intent = new Intent(activity,HarmonicSelectDeviceActivity.class);
            if(referrer!=null)intent.putExtra("EXTRA_REFERRER",referrer);
            activity.startActivity(intent);
        }else if("function_drawing".equals(function)){
            Intent intent = new Intent(activity,DrawingActivity.class);
            if(referrer!=null)intent.putExtra("EXTRA_REFERRER",referrer);
            activity.startActivity(intent);
        }else if("function_event".equals(function)){
            Intent intent = new Intent(activity, EventSelectDeviceActivity.class);
            if(referrer!=null)intent.putExtra("EXTRA_REFERRER",referrer);
            activity.startActivity(intent);
        }else if("function_memorydownload".equals(function)){
            Intent intent = new Intent(activity, MemoryDownloadSelectDeviceActivity.class);
            if(referrer!=null)intent.putExtra("EXTRA_REFERRER",referrer);
            activity.startActivity(intent);
        }else if("function_vector".equals(function)){
            Intent intent = new Intent(activity,VectorSelectDeviceActivity.class);
            if(referrer!=null)intent.putExtra("EXTRA_REFERRER",referrer);
            activity.startActivity(intent);
        }else if("function_cloudmonitor".equals(function)){
            Intent intent = new Intent(activity,CloudMonitorGroupSelectorActivity.class);
            if(referrer!=null)intent.putExtra("EXTRA_REFERRER",referrer);
            activity.startActivity(intent);
        }else if("function_groundfault".equals(function)){
            Intent intent = new Intent(activity,GroundFaultSelectChannelActivity.class);
            if(referrer!=null)intent.putExtra("EXTRA_REFERRER",referrer);
            activity.startActivity(intent);
        }else if("function_hidset".equals(function)){
            Intent intent = new Intent(activity,HidSetSelectDeviceActivity.class);
            if(referrer!=null)intent.putExtra("EXTRA_REFERRER",referrer);
            activity.startActivity(intent);
        }else{
            // Unknown keys clear the result, which also skips the transition below.
            showDeveloping(activity);
            result = false;
        }
        if(result){
            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
        return result;
    }

    /**
     * Opens the viewer that matches a measurement's type and returns false for types it has no
     * viewer for. If measurementData is given, its own "type" always overrides the type argument.
     * If both are null, the record is loaded by md_id. If only the data is null, a null
     * measurement extra is passed on. items must not be null, because it is copied into a new list
     * for every viewer.
     */
    public static boolean startViewerActivity(Activity activity, MeasurementData measurementData, String MeasurementDataType, String md_id,List<String> items, String transition, String extraText){
        if(measurementData==null){
            if(MeasurementDataType==null){
                measurementData = getMeasurementData(activity,md_id);
                MeasurementDataType = (String)measurementData.get("type");
            }
        }else{
            MeasurementDataType = (String)measurementData.get("type");
        }
        // A null type becomes "" so the equals and endsWith checks below cannot throw; "" then
        // falls through to the developing notice.
        if(MeasurementDataType==null)MeasurementDataType="";
        if("general".equals(MeasurementDataType)){
            Intent i = new Intent(activity,MeasureViewerActivity.class);
            i.putExtra("EXTRA_MEASUREMENT",measurementData);
            i.putExtra("EXTRA_MEASUREMENT_ID",md_id);
            i.putExtra("EXTRA_TEXT",extraText);
            i.putStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST",new ArrayList<>(items));
            activity.startActivityForResult(i,AppUtil.REQUEST_DATA_VIEWER);
        }else if(MeasurementDataType.endsWith("_img")){
            if(debug>2)Log.v("HOGE","data="+measurementData+" : "+MeasurementDataType);
            Intent i = new Intent(activity,ImageViewerActivity.class);
            i.putExtra("EXTRA_MEASUREMENT",measurementData);
            i.putExtra("EXTRA_MEASUREMENT_ID",md_id);
            i.putExtra("EXTRA_TEXT",extraText);
            i.putStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST",new ArrayList<>(items));
            activity.startActivityForResult(i,AppUtil.REQUEST_DATA_VIEWER);
        }else if("logging".equals(MeasurementDataType)){
            Intent i = new Intent(activity,LoggingViewerActivity.class);
            i.putExtra("EXTRA_MEASUREMENT",measurementData);
            i.putExtra("EXTRA_MEASUREMENT_ID",md_id);
            i.putExtra("EXTRA_TEXT",extraText);
            i.putStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST",new ArrayList<>(items));
            activity.startActivityForResult(i,AppUtil.REQUEST_DATA_VIEWER);
        }else if("pdf".equals(MeasurementDataType)){
            Intent i = new Intent(activity,ReportViewerActivity.class);
            i.putExtra("EXTRA_MEASUREMENT",measurementData);
            i.putExtra("EXTRA_MEASUREMENT_ID",md_id);
            i.putExtra("EXTRA_TEXT",extraText);
            i.putStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST",new ArrayList<>(items));
            activity.startActivityForResult(i,AppUtil.REQUEST_DATA_VIEWER);
        }else if("battery".equals(MeasurementDataType)){
            Intent i = new Intent(activity,BatteryViewerActivity.class);
            i.putExtra("EXTRA_MEASUREMENT",measurementData);
            i.putExtra("EXTRA_MEASUREMENT_ID",md_id);
            i.putExtra("EXTRA_TEXT",extraText);
            i.putStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST",new ArrayList<>(items));
            activity.startActivityForResult(i,AppUtil.REQUEST_DATA_VIEWER);
        }else if("battery_thresh".equals(MeasurementDataType)){
            Intent i = new Intent(activity,BatteryThresholdViewerActivity.class);
            i.putExtra("EXTRA_MEASUREMENT",measurementData);
            i.putExtra("EXTRA_MEASUREMENT_ID",md_id);
            i.putExtra("EXTRA_TEXT",extraText);
            i.putStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST",new ArrayList<>(items));
            activity.startActivityForResult(i,AppUtil.REQUEST_DATA_VIEWER);
        }else if("battery_profile".equals(MeasurementDataType)){
            Intent i = new Intent(activity,BatteryProfileViewerActivity.class);
            i.putExtra("EXTRA_MEASUREMENT",measurementData);
            i.putExtra("EXTRA_MEASUREMENT_ID",md_id);
            i.putExtra("EXTRA_TEXT",extraText);
            i.putStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST",new ArrayList<>(items));
            activity.startActivityForResult(i,AppUtil.REQUEST_DATA_VIEWER);
        }else if("comparator".equals(MeasurementDataType)){
            Intent i = new Intent(activity,ComparatorViewerActivity.class);
            i.putExtra("EXTRA_MEASUREMENT",measurementData);
            i.putExtra("EXTRA_MEASUREMENT_ID",md_id);
            i.putExtra("EXTRA_TEXT",extraText);
            i.putStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST",new ArrayList<>(items));
            activity.startActivityForResult(i,AppUtil.REQUEST_DATA_VIEWER);
        }else if("energycheck".equals(MeasurementDataType)){
            Intent i = new Intent(activity,EnergyCheckViewerActivity.class);
            i.putExtra("EXTRA_MEASUREMENT",measurementData);
            i.putExtra("EXTRA_MEASUREMENT_ID",md_id);
            i.putExtra("EXTRA_TEXT",extraText);
            i.putStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST",new ArrayList<>(items));
            activity.startActivityForResult(i,AppUtil.REQUEST_DATA_VIEWER);
        }else if("lux".equals(MeasurementDataType)){
            Intent i = new Intent(activity,LuxViewerActivity.class);
            i.putExtra("EXTRA_MEASUREMENT",measurementData);
            i.putExtra("EXTRA_MEASUREMENT_ID",md_id);
            i.putExtra("EXTRA_TEXT",extraText);
            i.putStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST",new ArrayList<>(items));
            activity.startActivityForResult(i,AppUtil.REQUEST_DATA_VIEWER);
        }else if("harmonic".equals(MeasurementDataType) || "harmonic_logging".equals(MeasurementDataType)){
            Intent i = new Intent(activity,HarmonicViewerActivity.class);
            i.putExtra("EXTRA_MEASUREMENT",measurementData);
            i.putExtra("EXTRA_MEASUREMENT_ID",md_id);
            i.putExtra("EXTRA_TEXT",extraText);
            i.putStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST",new ArrayList<>(items));
            activity.startActivityForResult(i,AppUtil.REQUEST_DATA_VIEWER);
        }else if("drawing".equals(MeasurementDataType)){
            Intent i = new Intent(activity,DrawingViewerActivity.class);
            i.putExtra("EXTRA_MEASUREMENT",measurementData);
            i.putExtra("EXTRA_MEASUREMENT_ID",md_id);
            i.putExtra("EXTRA_TEXT",extraText);
            i.putStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST",new ArrayList<>(items));
            activity.startActivityForResult(i,AppUtil.REQUEST_DATA_VIEWER);
        }else if("drawing_temp".equals(MeasurementDataType)){
            Intent i = new Intent(activity,DrawingTemplateActivity.class);
            i.putExtra("EXTRA_MEASUREMENT",measurementData);
            i.putExtra("EXTRA_MEASUREMENT_ID",md_id);
            i.putExtra("EXTRA_TEXT",extraText);
            i.putStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST",new ArrayList<>(items));
            activity.startActivityForResult(i,AppUtil.REQUEST_DATA_VIEWER);
        }else if("event".equals(MeasurementDataType)){
            Intent i = new Intent(activity,EventViewerActivity.class);
            i.putExtra("EXTRA_MEASUREMENT",measurementData);
            i.putExtra("EXTRA_MEASUREMENT_ID",md_id);
            i.putExtra("EXTRA_TEXT",extraText);
            i.putStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST",new ArrayList<>(items));
            activity.startActivityForResult(i,AppUtil.REQUEST_DATA_VIEWER);
        }else if("vector".equals(MeasurementDataType)){
            Intent i = new Intent(activity,VectorViewerActivity.class);
            i.putExtra("EXTRA_MEASUREMENT",measurementData);
            i.putExtra("EXTRA_MEASUREMENT_ID",md_id);
            i.putExtra("EXTRA_TEXT",extraText);
            i.putStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST",new ArrayList<>(items));
            activity.startActivityForResult(i,AppUtil.REQUEST_DATA_VIEWER);
        }else{
            // Returns before the transition, so an unsupported type leaves the current screen's
            // animation untouched.
            showDeveloping(activity);
            return false;
        }
        // Only "next" and "prev" change the animation. Any other value, null included, keeps the
        // default transition.
        if("next".equals(transition)){
            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }else if("prev".equals(transition)){
            activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
        return true;
    }

    /**
     * Maps a measurement type to its data flag. Most types give "data". "pdf" gives "pdf", the two
     * battery sub-types give "battery", and "drawing_temp" gives "drawing". Null or unlisted types
     * give "". Image types are listed one by one here rather than matched by suffix as in
     * startViewerActivity, so a new "*_img" type gets "" until it is added to this list.
     */
    public static String getDataFlag(String type) {

        if("general".equals(type)){
            return "data";
        }else if("general_img".equals(type) || "logging_img".equals(type) || "memo_img".equals(type) || "picture_img".equals(type)
                || "battery_img".equals(type) || "waveform_img".equals(type) || "comparator_img".equals(type)
                || "lux_img".equals(type) || "harmonic_img".equals(type) || "harmonic_logging_img".equals(type)
                || "drawing_img".equals(type) || "vector_img".equals(type) || "groundfault_img".equals(type)){
            return "data";
        }else if("logging".equals(type)){
            return "data";
        }else if("pdf".equals(type)){
            return "pdf";
        }else if("battery".equals(type)){
            return "data";
        }else if("battery_thresh".equals(type)){
            return "battery";
        }else if("battery_profile".equals(type)){
            return "battery";
        }else if("comparator".equals(type)){
            return "data";
        }else if("energycheck".equals(type)){
            return "data";
        }else if("lux".equals(type)){
            return "data";
        }else if("harmonic".equals(type)){
            return "data";
        }else if("harmonic_logging".equals(type)){
            return "data";
        }else if("drawing".equals(type)){
            return "data";
        }else if("drawing_temp".equals(type)){
            return "drawing";
        }else if("event".equals(type)){
            return "data";
        }else if("vector".equals(type)){
            return "data";
        }
        return "";
    }

    public static void startAppSettingsConfigActivity(Activity activity)
    {
        Intent intent = new Intent();
        // This settings action needs a "package:" URI naming the app whose details page should
        // open.
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    /**
     * An IDN reply is valid only when, after trimming, it splits on commas into exactly four
     * fields and fields 1 and 2 are non-empty. Example: "A,B,C,D" is valid, "A,,C,D" is not, and
     * "A,B,C,D,E" fails on its five fields.
     */
    public static boolean isValidIdnResult(String idn){
        boolean isAvailable = false;
        if(FenvaDorUtil.isNullOrNone(idn)){
        }else{
            String[] elements = FenvaDorUtil.getStrings(idn.trim(),",");
            if(elements.length==4){
                if(FenvaDorUtil.isNullOrNone(elements[1])){
                }else if(FenvaDorUtil.isNullOrNone(elements[2])){
                }else{
                    isAvailable = true;
                }
            }
        }
        return isAvailable;
    }

    /**
     * Builds a device map from an address and an IDN reply. "type" is always set. "address" is set
     * only when non-null.
     */
    public static Map getDevice(String address, String idn){
        Map device = new HashMap();
        if(address!=null)device.put("address",address);
        // The dummy check is made even for a null address, so whatever isDummyAddress returns for
        // null decides the type.
        if(isDummyAddress(address)){
            device.put("type","dummy");
        }else{
            device.put("type","ble");
        }
        // With an empty IDN the map gets a fixed maker, a test model and a random serial, and no
        // "version" key.
        if(FenvaDorUtil.isNullOrNone(idn)){
            String model = testGetModel();
            String serial = testGetRandomText();
            device.put("maker","SYVEREL");
            device.put("model",model);
            device.put("serial",serial);
        }else {
            idn = idn.trim();
            String[] recordsIDN = FenvaDorUtil.getStrings(idn, ",");
            // Unlike isValidIdnResult, more than four fields are accepted here and the extras are
            // ignored. Because the string is trimmed first, a trailing line break is allowed but
            // an embedded one rejects the reply, leaving only "type" and "address" in the map.
            if(recordsIDN.length<4 || idn.contains("\n")){
                // invalid
            }else{
                try {
                    device.put("maker", recordsIDN[0]);
                    device.put("model", recordsIDN[1]);
                    device.put("serial", recordsIDN[2]);
                    device.put("version",recordsIDN[3]);
                }catch (Exception e){
                    if(debug>0)Log.v("HOGE", "error idn=" + idn);
                    e.printStackTrace();
                }
            }
        }
        return device;
    }

    /**
     * Returns the option map of the dummy "*IDN?" result entry itself, not a copy, so changes to
     * it show up in that entry.
     */
    public static Map getDummyDevice(String name){
        KeyValueEntry cr = getDummyCommandResultEntry(name,"*IDN?\r\n");
        return cr.optionMap;
    }

    /**
     * Copies a fixed set of eight keys from each entry's option map, keeping list order. A key an
     * entry lacks is still stored with a null value, so every resulting map holds all eight keys.
     * Each map is new, but the values are shared with the entries.
     */
    public static List<Map> getDeviceMapList(List<KeyValueEntry>entries){
        List<Map> devices = new ArrayList<>();
        int size = entries.size();
        String[] names = new String[]{"type", "address", "model", "serial", "instrument", "version", "maker","hidset"};
        for (int i = 0; i < size; i++) {
            KeyValueEntry e = entries.get(i);
            Map d = new HashMap();
            for(int j=0;j<names.length;j++){
                d.put(names[j],e.optionMap.get(names[j]));
            }
            devices.add(d);
        }
        return devices;
    }

    /**
     * Wraps the list under the "devices" key, the shape setDevices writes.
     */
    public static boolean setDeviceList(Context context, List<Map> list){
        Map<String,List<Map>> m = new HashMap();
        m.put("devices",list);
        return setDevices(context,m);
    }

    /**
     * Saves the map as UTF-8 JSON to the devices file and returns the write result. Any exception,
     * whether in conversion, encoding or writing, is swallowed and gives false.
     */
    public static boolean setDevices(Context context, Map<String,List<Map>>m){
        try{
            String json = map2json2text(m);
            if(debug>2)Log.v("HOGE","json="+json);
            boolean result = FenvaDorUtil.writeFile(getDevicesFilePath(context),json.getBytes("UTF-8"));
            if(debug>2)Log.v("HOGE","write devices json : "+result);
            return result;
        }catch (Exception e){
        }
        return false;
    }

    /**
     * Returns the first stored device whose management key matches, or null.
     */
    public static Map getDeviceMap(Context context, String deviceKey) {

        if (FenvaDorUtil.isNullOrNone(deviceKey)) {
            return null;
        }

        List<Map> deviceList = AppUtil.getDevicesListMap(context);
        if (deviceList == null) {
            return null;
        }

        for (int i = 0; i < deviceList.size(); i ++) {
            Map deviceMap = deviceList.get(i);
            if (deviceKey.equals(BluetoothLeManager.createManagementKey(deviceMap))) {
                return deviceMap;
            }
        }
        return null;
    }

    /**
     * Merges into the first device whose management key matches. Returns false for an empty key,
     * no stored list, or no match.
     */
    public static boolean putDeviceMap(Context context, String deviceKey, Map updateMap) {
        if (FenvaDorUtil.isNullOrNone(deviceKey)) {
            return false;
        }

        List<Map> deviceList = AppUtil.getDevicesListMap(context);
        if (deviceList == null) {
            return false;
        }

        for (int i = 0; i < deviceList.size(); i ++) {
            Map deviceMap = deviceList.get(i);
            if (deviceKey.equals(BluetoothLeManager.createManagementKey(deviceMap))) {
                // updateMap overwrites matching keys of the device, then the whole list is
                // written back. The result is that of setDeviceList.
                deviceMap.putAll(updateMap);
                return AppUtil.setDeviceList(context, deviceList);
            }
        }
        return false;
    }

    public static List<KeyValueEntry> getDevices(Context context, boolean isDummy) {

        List<Map> list = getDevicesListMap(context);
        if (list == null) {
            list = new ArrayList<>();
        }

        List<KeyValueEntry> deviceOptionList = new ArrayList<>();

        // Produces at most 100 entries. With isDummy, every slot from 0 to 99 is filled, using
        // empty entries past the end of the stored list. Without it, only stored devices that have
        // an address are listed.
        for (int i = 0; i < MAX_DEVICE_LIST_COUNT; i ++) {
            Map m = null;
            if (i < list.size()) {
                m = list.get(i);
            }

            if ((m != null) || isDummy) {

                if (m == null) {
                    m = new HashMap();
                }

                String address = m.get("address") == null ? "" : (String) m.get("address");

                String model = m.get("model") == null ? "" : (String) m.get("model");
                String serial = m.get("serial") == null ? "" : (String) m.get("serial");

                if (! FenvaDorUtil.isNullOrNone(address) || isDummy) {

                    String instrument = "";
                    instrument = (String) m.get("instrument");
                    if (FenvaDorUtil.isNullOrNone(instrument)) {
                        // model#serial
                        instrument = model + "#" + serial;
                        // With model and serial both empty the text would be just "#", so it is
                        // shown as empty instead. One empty part still gives text such as "X#".
                        if ("#".equals(instrument)) {
                            instrument = "";
                        }
                    }
                    // The key is the device's position in the stored list, so it matches only
                    // while that list keeps its order.
                    KeyValueEntry deviceOptionMap = new KeyValueEntry(String.valueOf(i), instrument);
                    // If map2text fails, the entry is still added, but without optionText or the
                    // copied map.
                    try {
                        String optionMapText = AppUtil.map2text(m);
                        deviceOptionMap.optionText = optionMapText;
                        deviceOptionMap.optionMap.putAll(m);
                    }
                    catch (Exception e) {
                    }
                    if (debug > 2) Log.v("HOGE", "getDevices.add(" + deviceOptionMap + ")");
                    deviceOptionList.add(deviceOptionMap);
                    FenvaDorUtil.isNullOrNone(address);
                }
            }
        }
        return deviceOptionList;
    }

    /**
     * Orientation check
     */
    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isTablet(Context context){
        // Large and extra-large screen layouts both count as tablets.
        boolean tabletSize = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        boolean megaTabletSize = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
        return (tabletSize || megaTabletSize);
    }

    /**
     * HHmmss to HH:mm:ss
     */
    public static String hms2time(String s) {
        // The first two character pairs become hours and minutes, and everything after becomes
        // seconds: "123456" gives "12:34:56". Fewer than four characters throws
        // StringIndexOutOfBoundsException.
        return s.substring(0, 2) + ":" + s.substring(2, 4) + ":" + s.substring(4);
    }

    /**
     * yyyyMMdd to yyyy-MM-dd
     */
    public static String ymd2date(String s) {
        // Splits the same way into year, month and the remainder as day. Fewer than six characters
        // throws.
        return s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6);
    }

    /**
     * Formats a yyyyMMdd date with the localized date format; empty on failure.
     */
    public static String ymd2date(Context context, String ymd, boolean short_local) {
        String s = "";
        String df = "";
        if (short_local) {
            df = context.getResources().getString(R.string.date_format_m);
        }
        else {
            df = context.getResources().getString(R.string.date_format_l);
        }
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTimeInMillis(FenvaDorUtil.getDateTime(ymd, "yyyyMMdd"));
            s = FenvaDorUtil.format(df, calendar.getTime());
        }
        catch (Exception e) {
            s = "";
        }
        return s;
    }

    public static void setAnimation(Handler handler, final Animation animation, final View view, int delayMilliSeconds) {

        // The posted Runnable holds the view and animation until it runs on the handler's thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.startAnimation(animation);
            }
        }, delayMilliSeconds);
    }

    /**
     * 開発中toast
     *
     * @param context
     */
    public static void showDeveloping(Context context) {
        AppUtil.showDeveloping(context, "開発中");
    }

    /**
     * 開発中toast
     *
     * @param context
     */
    public static void showDeveloping(Context context, String msg) {
        FenvaDorAndroidUtil.showToast(context, msg);
    }

    public static boolean isReport(String reportType) {
        // The match is case-insensitive, and null gives false.
        return "pdf".equalsIgnoreCase(reportType) || "report".equalsIgnoreCase(reportType);
    }

    public static void registMediaDB(Context context, String file, String mimeType) {
        // Registration happens only when the regist_media_db string resource is exactly "yes".
        if ("yes".equals(context.getResources().getString(R.string.regist_media_db))) {
            ContentValues contentValues = new ContentValues();
            ContentResolver contentResolver = context.getContentResolver();
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            contentValues.put(MediaStore.Images.Media.DATA, file);
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        }
    }

    /**
     *
     * @param activity
     * @param showDialog
     * @return true if Google Play Services is available
     */
    public static boolean isGooglePlayServicesAvailable(Activity activity, boolean showDialog) {

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result == ConnectionResult.SUCCESS) {
            return true;
        } else {
            // A resolvable error shows the dialog only when showDialog is set. A non-resolvable
            // one always shows a toast. Every non-success result returns false.
            if (googleAPI.isUserResolvableError(result)) {
                if (showDialog) {
                    googleAPI.getErrorDialog(activity, result, 0).show();
                }
            } else {
                FenvaDorAndroidUtil.showToast(activity, "This device is not supported.");
            }
            return false;
        }
    }

    public static boolean isFunctionAvailable(Activity activity, String function) {

        if (debug > 3) Log.v("HOEG", "isFunctionAvailable(" + function + ")");

        // Only this function depends on Google Play Services, checked without a dialog. Any other
        // name, including null, is available.
        if ("function_energycheck".equals(function)) {
            return isGooglePlayServicesAvailable(activity, false);
        }
        return true;
    }

    public static String getDateTime() {
        Calendar calendar = Calendar.getInstance();
        return getDateTime(calendar.getTime());
    }

    public static String getDateTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return getDateTime(calendar.getTime());
    }

    public static String getDateTime(Object date) {
        // DateFormat.format accepts a Date or a Number of epoch milliseconds; any other type
        // throws IllegalArgumentException.
        return SQLITE_DATE_FORMATTER.format(date);
    }

    public static Date parseDateTime(String value) throws Exception {
        // Throws ParseException when the text does not begin with the "yyyy-MM-dd HH:mm:ss"
        // pattern.
        return SQLITE_DATE_FORMATTER.parse(value);
    }

    public static String getLikeWord(String word) {
        // Null or empty gives "" rather than two tabs.
        if (FenvaDorUtil.isNullOrNone(word)) {
            return "";
        }
        return "\t" + word + "\t";
    }

    /**
     * Only the keys of sourceMap are checked, so extra keys in compareMap are ignored: {a=1}
     * against {a=1, b=2} is true. Keys beginning with '$' always count as matching. Every key must
     * be non-empty and every sourceMap value non-null, or charAt or equals throws.
     */
    public static boolean isMapEquals(Map sourceMap, Map compareMap) {

        int len = 0;
        Set entries = sourceMap.entrySet();
        Iterator itr = entries.iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            String key = entry.getKey().toString();
            // Keys starting with '$' are not compared
            if (key.charAt(0) == '$') {
                len ++;
            }
            else if (entry.getValue().equals(compareMap.get(entry.getKey()))) {
                len ++;
            }
        }
        if (sourceMap.size() == len) {
            return true;
        }
        return false;
    }

    public static int getFunctionResourceId(String functionCode) {
        if ("1".equals(functionCode)) {
            return R.drawable.device_function_1;
        } else if ("2".equals(functionCode)) {
            return R.drawable.device_function_2;
        } else if ("3".equals(functionCode)) {
            return R.drawable.device_function_3;
        } else if ("4".equals(functionCode)) {
            return R.drawable.device_function_4;
        } else if ("5".equals(functionCode)) {
            return R.drawable.device_function_5;
        } else if ("6".equals(functionCode)) {
            return R.drawable.device_function_6;
        } else if ("7".equals(functionCode)) {
            return R.drawable.device_function_7;
        } else if ("8".equals(functionCode)) {
            return R.drawable.device_function_8;
        } else if ("9".equals(functionCode)) {
            return R.drawable.device_function_9;
        } else if ("10".equals(functionCode)) {
            return R.drawable.device_function_10;
        } else {
            // 0 means no drawable for codes outside "1" to "10".
            return 0;
        }
    }

    public static int getModeResourceId(String modeCode) {
        if ("1".equals(modeCode)) {
            return R.drawable.device_mode_1;
        } else if ("2".equals(modeCode)) {
            return R.drawable.device_mode_2;
        } else if ("3".equals(modeCode)) {
            return R.drawable.device_mode_3;
        } else if ("4".equals(modeCode)) {
            return R.drawable.device_mode_4;
        } else if ("5".equals(modeCode)) {
            return R.drawable.device_mode_5;
        } else if ("6".equals(modeCode)) {
            return R.drawable.device_mode_6;
        } else if ("7".equals(modeCode)) {
            return R.drawable.device_mode_7;
        } else if ("8".equals(modeCode)) {
            return R.drawable.device_mode_8;
        } else if ("9".equals(modeCode)) {
            return R.drawable.device_mode_9;
        } else if ("10".equals(modeCode)) {
            return R.drawable.device_mode_10;
        } else {
            return 0;
        }
    }

    public static int getBatteryStrengthResourceId(String batteryStrengthValue) {
        if ("0".equals(batteryStrengthValue)) {
            return R.drawable.battery_level_0;
        } else if ("1".equals(batteryStrengthValue)) {
            return R.drawable.battery_level_1;
        } else if ("2".equals(batteryStrengthValue)) {
            return R.drawable.battery_level_2;
        } else if ("3".equals(batteryStrengthValue)) {
            return R.drawable.battery_level_3;
        } else if ("4".equals(batteryStrengthValue)) {
            return R.drawable.battery_level_4;
        } else {
            // Unknown levels get a spacer drawable instead of 0.
            return R.drawable.spacer_32_32;
        }
    }

    public static int getSignalStrengthResourceId(String strengthValue) {
        return getSignalStrengthResourceId(strengthValue, 0);
    }

    public static int getSignalStrengthResourceId(String strengthValue,int defaultResourceId) {
        if ("0".equals(strengthValue)) {
            return R.drawable.rf_strength_0;
        } else if ("1".equals(strengthValue)) {
            return R.drawable.rf_strength_1;
        } else if ("2".equals(strengthValue)) {
            return R.drawable.rf_strength_2;
        } else if ("3".equals(strengthValue)) {
            return R.drawable.rf_strength_3;
        } else if ("-".equals(strengthValue)) {
            return 0;
        } else {
            return defaultResourceId;
        }
    }

    public static String getExponent(String valueText, String siUnit) {
        BigDecimal value = getBigDecimal(valueText, siUnit);
        if (value == null) return "";
        return getExponent(value);
    }

    public static String getExponent(float f) {
        String result = "";
        try {
            // Going through Float.toString keeps the short decimal form: 0.1f becomes 0.1, not the
            // long binary expansion that new BigDecimal(0.1f) gives. NaN and infinities fail to
            // parse and return "".
            result = getExponent(new BigDecimal(Float.toString(f)));
        }
        catch (Exception e) {
        }
        return result;
    }

    public static String getExponent(BigDecimal value) {
        String exponent = MEAS_VALUE_FORMAT.format(value);

        // Always show the sign of the exponent
        if (! exponent.contains("E-")) {
            // A formatted "1.5E3" becomes "1.5E+3". If the formatted text has no "E", this replace
            // changes nothing.
            exponent = exponent.replace("E", "E+");
        }
        // A positive value gets a leading "+". A negative value keeps the formatter's "-", and
        // zero gets no sign.
        if (AppUtil.isPlus(value)) {
            exponent = "+" + exponent;
        }
        return exponent;
    }

    public static boolean isOverOrOpenValue(String value) {
        if (value == null) return false;

        // This is a substring match, so any text containing either marker counts.
        if (value.contains("OVER") || value.contains("OPEN")) {
            return true;
        }
        return false;
    }

    /**
     * @return the value scaled by the SI prefix, or null if it cannot be parsed
     */
    public static BigDecimal getBigDecimal(String valueText, String siUnit) {
        BigDecimal value = null;
        try {
            // Multiplies by the prefix factor. An unparsable number or a unit not in SI_MAP gives
            // null.
            value = new BigDecimal(valueText).multiply(SI_MAP.get(siUnit));
        }
        catch (Exception e) {
        }
        return value;
    }

    public static BigDecimal getBigDecimal(String valueText) {
        // Unlike the two-argument form with a unit, invalid text gives zero, not null.
        return getBigDecimal(valueText, BigDecimal.ZERO);
    }

    public static BigDecimal getBigDecimal(String valueText, BigDecimal ifInvalid) {
        BigDecimal value = ifInvalid;
        try {
            value = new BigDecimal(valueText);
        }
        catch (Exception e) {
        }
        return value;
    }

    public static float getFloat(String valueText, String siUnit) {
        float result;
        try {
            BigDecimal value = new BigDecimal(valueText);
            // Divides by the prefix factor, the reverse of getBigDecimal, to 16 decimal places
            // with FLOOR. Failure gives NaN.
            result = value.divide(SI_MAP.get(siUnit), 16, RoundingMode.FLOOR).floatValue();
        }
        catch (Exception e) {
            result = Float.NaN;
        }
        return result;
    }

    public static String getChartValueText(String measValue, String siUnit, String unitSuffix) {
        return getChartValueText(measValue, siUnit, unitSuffix, null);
    }

    public static String getChartValueText(String measValue, String siUnit, String unitSuffix, DecimalFormat chartValueFmt) {
        // On an unparsable value or an unknown unit, the text comes back unchanged, without unit
        // or suffix.
        String result = measValue;

        try {
            BigDecimal bigDecimal = new BigDecimal(measValue);
            bigDecimal = bigDecimal.divide(SI_MAP.get(siUnit), 16, RoundingMode.FLOOR);

            if (unitSuffix == null) {
                unitSuffix = "";
            }
            result = AppUtil.getChartValue(chartValueFmt, bigDecimal) + siUnit + unitSuffix;
        }
        catch (Exception e) {
        }
        return result;
    }

    public static float getChartValue(String sourceSiUnit, String destSiUnit, String valueText) {
        try {
            BigDecimal b = getScale(sourceSiUnit, destSiUnit);
            // Multiplies by getScale, so with source factor 1 and destination factor 1000, a text
            // of "2" gives 2000. Failure gives 0.
            return new BigDecimal(valueText).multiply(b).floatValue();
        }
        catch (Exception e) {
            return new BigDecimal(0).floatValue();
        }
    }

    public static float getChartValue(String siUnit, String valueText) {
        try {
            return AppUtil.getChartValue(siUnit, new BigDecimal(valueText));
        }
        catch (Exception e) {
            return new BigDecimal(0).floatValue();
        }
    }

    public static float getChartValue(String siUnit, BigDecimal bigDecimal) {
        // Throws for a unit not in SI_MAP; the String overload above turns that into 0.
        return bigDecimal.divide(SI_MAP.get(siUnit), 16, RoundingMode.FLOOR).floatValue();
    }

    public static String getSi(String valueText) {
        try {
            return AppUtil.getSi(new BigDecimal(valueText));
        }
        catch (Exception e) {
            return "";
        }
    }

    public static boolean isPlus(BigDecimal value) {
        return (value.compareTo(BigDecimal.ZERO) > 0);
    }

    public static boolean isZero(BigDecimal value) {
        // compareTo ignores scale, so 0.00 counts as zero, unlike equals.
        return (value.compareTo(BigDecimal.ZERO) == 0);
    }

    public static boolean isMinus(BigDecimal value) {
        return (value.compareTo(BigDecimal.ZERO) < 0);
    }

    /**
     * Returns the SI prefix key for a value's magnitude. Zero gives "", and a negative value gets
     * the same prefix as its absolute value.
     */
    public static String getSi(BigDecimal value) {

        // 0
        if (value.compareTo(BigDecimal.ZERO) == 0) {
            return "";
        }
        // + or -
        value = value.add(BigDecimal.ZERO);
        if (value.compareTo(BigDecimal.ZERO) < 0) {
            value = value.multiply(new BigDecimal(-1));
        }

        String result = "f";
        // Relies on SI_MAP iterating in ascending order of factor: the loop returns the last key
        // whose factor does not exceed the magnitude. A magnitude below the smallest factor yields
        // "f".
        for (Map.Entry<String, BigDecimal> entry : SI_MAP.entrySet()) {
            String key = entry.getKey();
            if (entry.getValue().compareTo(value) > 0) {
                return result;
            }
            result = key;
        }

        return result;
    }

    public static BigDecimal getScale(String sourceSiUnit, String destSiUnit) {
        // The factor is dest/source, cut to 16 decimal places with FLOOR, so a ratio that does not
        // terminate is truncated: 1/3 becomes 0.3333333333333333. A unit not in SI_MAP throws
        // NullPointerException.
        return SI_MAP.get(destSiUnit).divide(SI_MAP.get(sourceSiUnit), 16, RoundingMode.FLOOR);
    }

    public static String getViewPortHandlerText(ViewPortHandler viewPortHandler) {
        return "transX=" + viewPortHandler.getTransX() + " : "
                + "transY=" + viewPortHandler.getTransY() + " : ";
    }

    public static ValueFormatter getChartYAxisLogValueFormat(float yAxisMin) {
        return new ValueFormatter() {
            @Override
            public String getFormattedValue(float v) {
                if (AppUtil.debug > 2) Log.v("HOGE", "getFormattedValue(" + v + ")");
                try {
                    // v is a log10 exponent relative to yAxisMin
                    if (v >= 6.1F) {
                        return "";
                    }
                    // The label value is 10^v times yAxisMin, rounded half-up to 3 decimals. new
                    // BigDecimal(yAxisMin) takes the float's exact binary value, so with yAxisMin
                    // 0.01 and v 2 the product is 0.99999997..., which rounds to 1.000.
                    BigDecimal value = BigDecimal.valueOf(Math.pow(10, v)).multiply(new BigDecimal(yAxisMin)).setScale(3, BigDecimal.ROUND_HALF_UP);
                    // A value that rounds to just under a whole step, such as 1.999, is rounded
                    // again to 2 decimals and becomes 2.00.
                    if (value.toPlainString().endsWith(".999")) {
                        value = value.setScale(2, BigDecimal.ROUND_HALF_UP);
                    }
                    // BigDecimal.toString は指数表記（1E-9等）を返す
                    return AppUtil.getChartValue(CHART_VALUE_FORMAT, value);
                }
                catch (Exception e) {
                    // For a non-finite v, Math.pow gives NaN or infinity and BigDecimal.valueOf
                    // throws, so such labels read "N/A".
                    return "N/A";
                }
            }
        };
    }

    public static ValueFormatter getChartXAxisValueFormat() {
        return new ValueFormatter() {
            @Override
            public String getFormattedValue(float v) {
                // Remove ".0"
                return "" + (Math.round(v) + 1);
            }
        };
    }

    public static ValueFormatter getChartYAxisValueFormat() {
        return new ValueFormatter() {
            @Override
            public String getFormattedValue(float v) {
                // new BigDecimal(v) takes the float's exact binary value before rounding to 3
                // decimals.
                BigDecimal value = new BigDecimal(v).setScale(3, BigDecimal.ROUND_HALF_UP);
                if (value.toPlainString().endsWith(".999")) {
                    value = value.setScale(2, BigDecimal.ROUND_HALF_UP);
                }
                // BigDecimal.toString は指数表記（1E-9等）を返す
                return AppUtil.getChartValue(CHART_VALUE_FORMAT, value);
            }
        };
    }

    /**
     * Formats axis labels after adding the given offset to each value
     */
    public static ValueFormatter getChartOffsetAxisValueFormat(final float offset) {
        return new ValueFormatter() {
            @Override
            public String getFormattedValue(float v) {
                // The offset is added in float arithmetic before the conversion.
                BigDecimal value = new BigDecimal(v + offset).setScale(3, BigDecimal.ROUND_HALF_UP);
                if (value.toPlainString().endsWith(".999")) {
                    value = value.setScale(2, BigDecimal.ROUND_HALF_UP);
                }
                // BigDecimal.toString は指数表記（1E-9等）を返す
                return AppUtil.getChartValue(CHART_VALUE_FORMAT, value);
            }
        };
    }

    public static ValueFormatter getChartValueFormat() {
        return new ValueFormatter() {
            @Override
            public String getFormattedValue(float v) {
                return AppUtil.getChartValue(v);
            }
        };
    }

    public static void initChartGestureListener(BarLineChartBase chart, String zoomInStack) {
        initChartGestureListener(chart, zoomInStack, null);
    }

    public static void initChartGestureListener(final BarLineChartBase chart, final String zoomInStack, final TaskCompleteListener task) {

        chart.setOnChartGestureListener(new OnChartGestureListener() {

            // Starts at -1, so a long press before any scale gesture is never suppressed.
            private long lastScaleTime = -1;

            /**
             * Called when user long-presses an empty area in the graph, causing a Highlight selection event.
             */
            public void onChartLongPressed(MotionEvent me) {

                // センスロング(onChartScale)とロングタップが同時発生する場合が有る
                long time = System.currentTimeMillis() - lastScaleTime;
                // A long press within 750 ms of the last scale event is ignored.
                if (time < 750) {
                    // Cancel
                    return;
                }

                // Without a listener, a long press resets the zoom. With one, the listener
                // receives TASK_MODE_CHART_LONG_CLICKED and the chart instead.
                if (task == null) {
                    chart.fitScreen();
                }
                else {
                    Map taskResultMap = new HashMap();
                    taskResultMap.put("TASK_MODE", "TASK_MODE_CHART_LONG_CLICKED");
                    taskResultMap.put("RESULT", chart);
                    task.taskCompleted(taskResultMap);
                }

            }

            /**
             * Called when the chart is being doubletapped
             */
            public void onChartDoubleTapped(MotionEvent me) {
                // ズームインスタックがOFFの場合
                if (zoomInStack == null || !zoomInStack.contains("zoomIn")) {
                    // A null zoomInStack counts as off.
                    chart.zoomIn();
                }
            }

            /**
             * Called when the chart is being flinged (a long touch movement with subsequent letting-go)
             */
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
                Log.v("HOGE", "onChartFling(" + me1 + ", " + me2 + ", " + velocityX + ", " + velocityY + ")");
            }

            /**
             * Called when the user is performing a pinch-zoom, pan or dragging gesture cross the chart.
             */
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
                lastScaleTime = System.currentTimeMillis();
            }

            /**
             * Called when the chart is being translated (dragged across the graph)
             */
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
            }

            /**
             * Called when the user ends touching the chart (lifts the finger up from the screen)
             */
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastGesture) {
            }

            /**
             * Called when a user performs a single touch down on the chart
             */
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastGesture) {
            }

            /**
             * Called when a user performs a single tap event.
             */
            public void onChartSingleTapped(MotionEvent me) {
            }
        });
    }

    public static String getChartValue(double measValue) {
        return CHART_VALUE_FORMAT.format(measValue);
    }

	
	public static String getChartValue(float value) {
		return CHART_VALUE_FORMAT.format(value);
	}
	public static String getChartValue(DecimalFormat decimalFormat, BigDecimal bigDecimal) {
		if (decimalFormat == null) {
			return CHART_VALUE_FORMAT.format(bigDecimal);
		}
		return decimalFormat.format(bigDecimal);
	}
	
	/**
	 * Milliseconds are truncated to whole seconds. For example, 3725000 gives 1 h 2 min 5 s.
	 */
	public static String getTimeText(Context context, long timeInMillis) {
		int interval = (int)(timeInMillis / 1000);
		return getTimeText(context, interval / 3600, interval % 3600 / 60, interval % 60);
	}
	/**
	 * Minutes are shown whenever hours are, even when 0. Seconds are always shown.
	 */
	public static String getTimeText(Context context, int hh, int mm, int ss) {
		Resources resources = context.getResources();
		StringBuilder timeBuf = new StringBuilder();
		if (hh > 0) {
			timeBuf.append(hh);
			timeBuf.append(resources.getString(R.string.common_hour_long));
		}
		if ((hh > 0) || (mm > 0)) {
			timeBuf.append(mm);
			timeBuf.append(resources.getString(R.string.common_minute));
		}
		timeBuf.append(ss);
		timeBuf.append(resources.getString(R.string.common_second));
		return timeBuf.toString();
	}
	
	/**
	 * The values are not zero-padded. For example, 3725 gives "1", "2" and "5".
	 */
	public static Map<String, String> getIntervalMap(int interval) {
		Map<String, String> intervalMap = new HashMap<String, String>();
		int hh = interval / 3600;
		int mm = interval % 3600 / 60;
		int ss = interval % 60;
		intervalMap.put("hh", String.valueOf(hh));
		intervalMap.put("mm", String.valueOf(mm));
		intervalMap.put("ss", String.valueOf(ss));
		return intervalMap;
	}
	
	/**
	 * Splits at fixed positions: chars 0-9 are the date, char 10 is skipped, and the rest is the
	 * time. Input shorter than 11 chars gives an empty map.
	 */
	public static Map<String, String> getDateMap(String dateTime) {
		Map<String, String> dateMap = new HashMap<String, String>();
		if (FenvaDorUtil.isNullOrNone(dateTime)) {
			return dateMap;
		}
		if (dateTime.length() < 11) {
			return dateMap;
		}
		dateMap.put("date", dateTime.substring(0, 10));
		dateMap.put("time", dateTime.substring(11));
		return dateMap;
	}

	/**
	 * Decides from the bytes buffered so far whether the reply to the command in
	 * keyValueEntry.value is complete. It also publishes progress values into optionMap. Any
	 * exception, including a null buffer, yields false.
	 */
	public static boolean isCommandResultIsFinished(KeyValueEntry keyValueEntry, Map commandResultMap) {
		String command = keyValueEntry.value;
		byte[] buf = (byte[])keyValueEntry.optionMap.get("BYTE[]");
		try {
			String result = new String(buf, "UTF-8");
			// Wave replies are decoded as US-ASCII so that each byte becomes exactly one char,
			// which keeps string indexes equal to byte offsets in buf for $WAVE_DATA_INDEX and the
			// length check.
			if (command.equals(":BLE:WQMEAS?\r\n") || command.startsWith(":BLE:DLINRUSH?")) {
				result = new String(buf, "US-ASCII");
			}
			// optionText always gets the UTF-8 text, whatever decoding the checks below use.
			keyValueEntry.optionText = new String(buf, "UTF-8");
			if (command.equals(":BLE:QMEAS?\r\n") || command.equals(":BLE:QMEAS? 4\r\n")) {
				if (result.endsWith("\r\n") == false) {
					return false;
				}
				// The reply needs at least two CRLF-terminated lines.
				return (result.indexOf("\r\n") != result.lastIndexOf("\r\n"));
			}
			else if (command.equals(":BLE:QMEAS? 1,2,3,4,5,6,7,8,9,10,11\r\n") || command.equals(":BLE:QMEAS? 1,2,3,4,5,6,7,8,9,10,11,12\r\n")) {
				if (result.endsWith("\r\n") == false) {
					return false;
				}
				return ((result.indexOf("\r\n") != result.lastIndexOf("\r\n")) && result.endsWith("]\r\n"));
			}
			else if (command.startsWith(":BLE:LMEAS?")) {
				if (result.endsWith("\r\n") == false) {
					return false;
				}
				// A lone "0," line is a complete empty reply.
				if (result.equals("0,\r\n")) {
					return true;
				}
				return (result.indexOf("\r\n") != result.lastIndexOf("\r\n"));
			}
			else if (command.equals(":BLE:WQMEAS?\r\n") || command.startsWith(":BLE:DLINRUSH?")) {
				int index1;
				int index2;
				index1 = result.indexOf("\r\n");
				index2 = result.indexOf("\r\n", index1 + 1);
				if (debug > 2) {
					Log.v("HOGE", "wave : " + index1 + " : " + index2);
				}
				// Progress is cleared first so that a stale value never survives an incomplete
				// header.
				keyValueEntry.optionMap.put("$WAVE_DATA_PROGRESS", "");
				// index1 >= index2 also covers a missing second CRLF, where index2 is -1.
				if (((index1 == -1) || (index1 >= index2))) {
					return false;
				}
				index1 = index2 + 2;
				String value2 = result.substring(index1);
				// The wave body holds seven comma separated fields, the seventh being the byte length of the data after them
				String[] names = new String[8];
				int namesIndex = 0;
				int index1_bk = 0;
				for (index2 = 0; index2 < value2.length(); index2++) {
					if (value2.charAt(index2) == ',') {
						names[namesIndex] = value2.substring(index1_bk, index2);
						namesIndex++;
						index1_bk = index2 + 1;
						if (namesIndex == (names.length - 1)) {
							int buflen = FenvaDorUtil.s2i(names[namesIndex - 1], -1);
							names[namesIndex] = value2.substring(index1_bk);
							// This is the byte offset in buf of the first data byte after the
							// seventh comma. For example, a body starting at 20 with the comma at
							// 30 in value2 gives 51.
							keyValueEntry.optionMap.put("$WAVE_DATA_INDEX", String.valueOf(index1 + index2 + 1));
							int bufvallen = names[namesIndex].getBytes("US-ASCII").length;
							if (buflen > 0) {
								// The progress is a percentage of the announced length. For
								// example, 512 of 2048 bytes gives 25. The buflen > 0 guard avoids
								// division by zero.
								int waveProgress = bufvallen * 100 / buflen;
								keyValueEntry.optionMap.put("$WAVE_DATA_PROGRESS", String.valueOf(waveProgress));
							}
							if (debug > 3) {
								Log.v("HOGE", "len=" + buflen + " : " + names[namesIndex - 1] + " : " + names[namesIndex] + " : " + names[namesIndex].getBytes("UTF-8").length  + " : " + bufvallen + " : " + names[namesIndex].length());
							}
							if (debug > 4) {
								StringBuilder bufs = new StringBuilder();
								for (int i = 0; i < buf.length; i++) {
									bufs.append("[");
									bufs.append(buf[i]);
									bufs.append("]");
								}
								Log.v("HOGE", "buf : " + bufs);
							}
							// The reply is complete only when the data after the header fields has
							// exactly the announced byte count. With fewer than seven commas the
							// loop ends and false is returned.
							return (buflen == bufvallen);
						}
					}
				}
			}
			else if (command.startsWith(":MEM:UNIT:CHECK? ")) {
				return (buf.length == 63);
			}
			else if (command.startsWith(":MEM:UNIT:PROFILE:CHECK? ")) {
				return (buf.length == 63);
			}
			else if (command.equals(":COMP:TABLE:CHECK?\r\n")) {
				return (buf.length == 25);
			}
			else if (command.equals(":PROFILE:TABLE:CHECK?\r\n")) {
				return (buf.length == 100);
			}
			else if (command.startsWith(":COMP:DATA:BIN? ")) {
				return (buf.length == 6 || buf.length == 7);
			}
			else if (command.startsWith(":PROFILE:DATA:BIN? ")) {
				return (buf.length == 149);
			}
			else if (command.startsWith(":PROFILE:DATA:BINSHORT? ")) {
				return (buf.length == 5);
			}
			else if (command.startsWith(":MEM:DATA:BINFULL? ")) {
				return (buf.length == 163);
			}
			else if (command.startsWith(":MEM:DATA:BIN? ")) {
				return (buf.length == 16 || buf.length == 19);
			}
			else if (command.startsWith(":COMP:TABLE:TRANS:DATA ")) {
				// A transfer is acknowledged by a single 0xAA byte, any 3-byte reply, or a
				// CRLF-terminated line.
				if ((buf.length == 1) && (buf[0] == (byte)0xaa)) {
					return true;
				}
				if (buf.length == 3) {
					return true;
				}
				if (result.endsWith("\r\n")) {
					return true;
				}
			}
			else if (command.startsWith(":PROFILE:TABLE:TRANS:DATA ")) {
				if ((buf.length == 1) && (buf[0] == (byte)0xaa)) {
					return true;
				}
				if (buf.length == 3) {
					return true;
				}
				if (result.endsWith("\r\n")) {
					return true;
				}
			}
			else if (command.startsWith(":COMP:TABLE:TRANS:DATA:END ")) {
				if ((buf.length == 3) && (buf[0] == (byte)0xaa)) {
					return true;
				}
				if (result.endsWith("\r\n")) {
					return true;
				}
			}
			else if (command.startsWith(":COMP:TABLE:TRANS:DATA:CANCEL ")) {
				if ((buf.length == 1) && (buf[0] == (byte)0xaa)) {
					return true;
				}
				if (buf.length == 3) {
					return true;
				}
				if (result.endsWith("\r\n")) {
					return true;
				}
			}
			else if (command.startsWith(":PROFILE:TABLE:TRANS:DATA:END ")) {
				if ((buf.length == 3) && (buf[0] == (byte)0xaa)) {
					return true;
				}
				if (result.endsWith("\r\n")) {
					return true;
				}
			}
			else if (command.startsWith(":PROFILE:TABLE:TRANS:DATA:CANCEL ")) {
				if ((buf.length == 3) && (buf[0] == (byte)0xaa)) {
					return true;
				}
				if (result.endsWith("\r\n")) {
					return true;
				}
			}
			else if (command.startsWith(":PROFILE:DATA:TRANS:DATA:END ")) {
				if ((buf.length == 3) && (buf[0] == (byte)0xaa)) {
					return true;
				}
				if (result.endsWith("\r\n")) {
					return true;
				}
			}
			else if (command.startsWith(":PROFILE:DATA:TRANS:DATA:CANCEL ")) {
				if ((buf.length == 3) && (buf[0] == (byte)0xaa)) {
					return true;
				}
				if (result.endsWith("\r\n")) {
					return true;
				}
			}
			else if (command.startsWith(":HARM:BWAVE?\r\n") || command.startsWith(":BLE:HARM:BWAVE?\r\n")) {
				String rcmd = ":BLE:HARM:WAVE:INFO?\r\n";
				// The expected length comes from the earlier :BLE:HARM:WAVE:INFO? reply held in
				// commandResultMap. For example, 512 gives 1028 bytes.
				int rlen = FenvaDorUtil.s2i((String)commandResultMap.get(rcmd), -1);
				if (buf.length == (rlen * 2 + 4)) {
					return true;
				}
			}
			else if (command.equals(":BLE:EVT:EXTRACT?\r\n")) {
				keyValueEntry.optionMap.put("$EVENT_DATA_PROGRESS", "");
				if (buf.length >= 4) {
					// Bytes 2 and 3 hold the little-endian record count, 16 bytes per record
					int v1, v2;
					v1 = buf[2];
					v2 = buf[3];
					// Java bytes are signed, so adding 256 maps them to 0..255.
					if (v1 < 0) {
						v1 += 256;
					}
					if (v2 < 0) {
						v2 += 256;
					}
					// The expected size is 16 bytes per record plus 6. For example, count bytes
					// 0x10, 0x01 give 272 records and 4358 bytes.
					int len = (16 * (256 * v2 + v1)) + 4 + 2;
					int progress = (buf.length * 100 / len);
					keyValueEntry.optionMap.put("$EVENT_DATA_PROGRESS", String.valueOf(progress));
					return (buf.length == len);
				}
			}
			else if (command.equals(":BLE:MEM:DL?\r\n")) {
				int length = FenvaDorUtil.s2i((String)commandResultMap.get(":BLE:MEM:SIZE?\r\n"), -1);
				// When the size is unknown or not numeric, the reply is treated as complete at
				// once.
				if (length < 0) {
					return true;
				}
				if (length != 0) {
					keyValueEntry.optionMap.put("$MEM_DL_PROGRESS", "");
					int lines = FenvaDorUtil.getStringCount(result, "\r\n");
					int done  = ((lines / 3) - 1);
					keyValueEntry.optionMap.put("$MEM_DL_PROGRESS", String.valueOf(done));
					// Each record takes three lines. For example, size 4 needs 12 lines, and 9
					// lines report 2 as done.
					return (lines == length * 3);
				}
				if (result.endsWith("\r\n")) {
					return true;
				}
			}
			else if (command.startsWith(":BLE:MEM:QDL:LIST? ")) {
				int index = result.indexOf("\r\n");
				if (index == -1) {
					return false;
				}
				int length = FenvaDorUtil.s2i(result.substring(0, index), -1);
				if (length < 0) {
					return true;
				}
				if (length != 0) {
					keyValueEntry.optionMap.put("$MEM_DL_PROGRESS", "");
					int lines = FenvaDorUtil.getStringCount(result, "\r\n");
					int done  = ((lines / 3) - 1);
					keyValueEntry.optionMap.put("$MEM_DL_PROGRESS", String.valueOf(done));
					// The first line holds the record count, followed by three lines per record.
					// For example, 5 records need 16 lines.
					return (lines == (length * 3 + 1));
				}
				if (result.endsWith("\r\n")) {
					return true;
				}
			}
			else if (command.startsWith(":BLE:MEM:LDL:LIST? ")) {
				int index = result.indexOf("\r\n");
				if (index == -1) {
					return false;
				}
				int length = FenvaDorUtil.s2i(result.substring(0, index), -1);
				if (length < 0) {
					return true;
				}
				if (length != 0) {
					keyValueEntry.optionMap.put("$MEM_DL_PROGRESS", "");
					int lines = FenvaDorUtil.getStringCount(result, "\r\n");
					int done  = ((lines - 4) / 2) - 1;
					keyValueEntry.optionMap.put("$MEM_DL_PROGRESS", String.valueOf(done));
					// Two lines per record plus four more. For example, 5 records need 14 lines.
					return (lines == (length * 2 + 4));
				}
				if (result.endsWith("\r\n")) {
					return true;
				}
			}
			else if (command.equals(":HOK:UPDATE:START\r\n")) {
				return (buf.length == 2);
			}
			else if (command.equals("COMMAND_DEVICE_FIRMWARE_UPDATE")) {
				return ((buf.length == 1) || (buf.length == 2) || (buf.length == 3));
			}
			else if (command.equals(":GUIDE?\r\n")) {
				if (result.endsWith("\r\n") == false) {
					return false;
				}
				// trim drops the final CRLF, so this finds the break before the last line. That
				// line must be a non-negative integer.
				int index = result.trim().lastIndexOf("\r\n");
				if (index == -1) {
					index = 0;
				}
				else {
					index = index + 2;
				}
				String text = result.trim().substring(index);
				int code = FenvaDorUtil.s2i(text, -1);
				if (code >= 0) {
					return true;
				}
			}
			else if (result.endsWith("\r\n")) {
				return true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static File getSelectedFile(Context context, Intent data, File folder, String fileName, int maxSize, boolean isShowErrDlg)
  {
		Bitmap bitmap = null;
		try {
			Uri selectedImage = data.getData();
			bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), selectedImage);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return getSelectedFile(context, bitmap, folder, fileName, maxSize, isShowErrDlg);
	}
	public static File getSelectedFile(Context context, KeyValueEntry keyValueEntry, File folder, String fileName, int maxSize, boolean isShowErrDlg)
  {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(keyValueEntry.key);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return getSelectedFile(context, bitmap, folder, fileName, maxSize, isShowErrDlg);
	}
	public static Bitmap getBitmapFromImageProxy(ImageProxy imageProxy) {
		if (imageProxy == null) {
			return null;
		}
		Bitmap bitmap = null;
		try {
			ImageProxy.PlaneProxy plane = imageProxy.getPlanes()[0];
			ByteBuffer buffer = plane.getBuffer();
			byte[] buf = new byte[buffer.remaining()];
			buffer.get(buf);
			int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
			Matrix matrix = new Matrix();
			matrix.setRotate(rotationDegrees);
			// If plane 0 does not decode, b1 is null and the method returns null.
			Bitmap b1 = BitmapFactory.decodeByteArray(buf, 0, buf.length);
			bitmap = Bitmap.createBitmap(b1, 0, 0, b1.getWidth(), b1.getHeight(), matrix, true);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// The proxy is closed on both success and failure.
		imageProxy.close();
		return bitmap;
	}
	public static File getSelectedFile(Context context, ImageProxy imageProxy, File folder, String fileName, int maxSize, boolean isShowErrDlg) {
		return getSelectedFile(context, getBitmapFromImageProxy(imageProxy), folder, fileName, maxSize, isShowErrDlg);
	}
	
  public static File getSelectedFile(Context context, Bitmap bitmap, File folder, String fileName, int maxSize, boolean isShowErrDlg)
  {
	  return getSelectedFile(context, bitmap, folder, fileName, maxSize, isShowErrDlg, Bitmap.CompressFormat.PNG);
  }
  /**
   * Returns null when bitmap is null or the outer block fails. A failed write inside the inner try
   * is only logged, and the file is still returned. Only a bitmap larger than maxSize in either
   * dimension is resized.
   */
  public static File getSelectedFile(Context context, Bitmap bitmap, File folder, String fileName, int maxSize, boolean isShowErrDlg, Bitmap.CompressFormat format)
  {
  	if (bitmap == null) {
  		return null;
  	}
  	folder.mkdirs();
  	File file = new File(folder, fileName);
  	try {
  		if ((bitmap.getWidth() <= maxSize) && (bitmap.getHeight() <= maxSize)) {
  			try {
		  		FileOutputStream stream = new FileOutputStream(file);
		  		boolean r = bitmap.compress(format, 100, stream);
		  		if (debug > 2) {
		  			Log.v("HOGE", "copy file : " + r);
		  		}
		  		stream.flush();
		  		stream.close();

  			}
  			catch (Exception e) {
  				e.printStackTrace();
  			}
  		}
  		else {
	  		if (debug > 2) {
	  			Log.v("HOGE", "bitmap : " + bitmap.getWidth() + ", " + bitmap.getHeight());
	  		}
	  		Bitmap b2 = FenvaDorImageUtil.resizeBitmap(bitmap, -maxSize, -maxSize);
	  		{
		  		try {
		  			if (debug > 2) {
		  				Log.v("HOGE", "pictureFileName : " + fileName);
		  			}
		  			FileOutputStream stream = new FileOutputStream(file);
		  			boolean r = b2.compress(format, 100, stream);
		  			if (debug > 2) {
		  				Log.v("HOGE", "scaled.saved=" + r);
		  			}
		  			stream.flush();
		  			stream.close();
		  		}
	  			catch (Exception e) {
	  				e.printStackTrace();
	  			}
	  		    // Only the resized copy is recycled; the caller's bitmap stays usable.
	  		    b2.recycle();
	  		}
  		}
  	}
  	catch (Exception e) {
  		e.printStackTrace();
  		if (isShowErrDlg) {
  			FenvaDorAndroidUtil.showToast(context, context.getResources().getString(R.string.common_image_save_failed));
  		}
  		return null;
  	}
    return file;
  }
	public static String getDocumentId(Uri uri) {
	    final List<String> paths = uri.getPathSegments();
	    // Accepts document/<id> and tree/<tree>/document/<id> paths; anything else throws.
	    if (paths.size() >= 2 && "document".equals(paths.get(0))) {
	        // This is document uri.
	        return paths.get(1);
	    }
	    if (paths.size() >= 4 && "tree".equals(paths.get(0))
	            && "document".equals(paths.get(2))) {
	        // This is tree uri.
	        return paths.get(3);
	    }
	    throw new IllegalArgumentException("Invalid URI: " + uri);
	}
  /**
   * Doubles the factor until both scaled dimensions fall below the request. For example, 4000x3000
   * with 1000x1000 gives 8. Both requested sizes must be positive for the loop to end.
   */
  public static int getSampleSize(int originalW, int originalH, int reqW, int reqH) {
  	int inSampleSize = 1;
    while (((originalW / inSampleSize) >= reqW) || ((originalH / inSampleSize) >= reqH)) {
      inSampleSize *= 2;
    }
  	return inSampleSize;
  }
  public static BitmapFactory.Options getBitmapOptions(boolean isAlpha) {
  	BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
  	if (isAlpha) {
  		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
  	}
  	else {
  		// RGB_565 uses 2 bytes per pixel and has no alpha.
  		bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
  	}
  	return bitmapOptions;
  }
  public static void scrollMyListViewToBottom(final ListView listView) {
        // Posted so the selection runs on the UI thread after pending layout. An empty adapter
        // gives setSelection(-1).
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(listView.getAdapter().getCount() - 1);
            }
        });
  }
  public static List<Map> getHeaderList(List<MeasurementData> historyList) {
      int historyListSize = historyList.size();
      List<Map> resultList = new ArrayList<Map>();
      for (int i = 0; i < historyListSize; i++) {
      	Map historyMap = historyList.get(i).getHeaderMap();
      	resultList.add(historyMap);
      }
      return resultList;
  }
  
  /**
   * Entry names are absolute paths with prefix and a leading slash removed, so prefix must begin
   * every path. Names already in fileNameList are skipped, and the list is updated.
   */
  public static void addZipEntry(ZipOutputStream zipOutputStream, String prefix, File target, List<String> fileNameList) throws Exception {
  	// listFiles is null for a non-directory or on I/O error.
  	File[] files = target.listFiles();
  	if (files == null) {
  		return;
  	}
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
  			addZipEntry(zipOutputStream, prefix, files[i], fileNameList);
			}
			else {
				String name = files[i].getAbsolutePath().substring(prefix.length());
				if (name.charAt(0) == '/') {
					name = name.substring(1);
				}
				if (fileNameList.contains(name) == false) {
					zipOutputStream.putNextEntry(new ZipEntry(name));
					zipOutputStream.write(FenvaDorUtil.getFileByteArray(files[i]));
					zipOutputStream.closeEntry();
					fileNameList.add(name);
				}
			}
		}
  }


    /**
     * Returns the number of regular files written, not counting directories, or -1 on an escaping
     * entry or any exception.
     */
    public static int extractZip(String targetDirPath, byte[] zipBytes) {
        int i = 0;

        try {
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipBytes));
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(targetDirPath + entry.getName());
                String canonicalPath = file.getCanonicalPath();
                // Entry names are appended to targetDirPath as-is, so the path needs a trailing
                // separator. Any entry whose resolved path falls outside it, such as one naming
                // "../x", stops the whole extraction with -1. Files already written stay on disk.
                if (!canonicalPath.startsWith(targetDirPath)) {
                    zip.closeEntry();
                    return -1;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
                    byte[] buffer = new byte[10 * 1024];
                    int count;
                    while ((count = zip.read(buffer)) != -1)  stream.write(buffer, 0, count);
                    zip.closeEntry();
                    stream.close();
                    i++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return i;
    }


    public static List<String[]> parseMeasurementText(String logText) {
        String[] lines = FenvaDorUtil.getStrings(logText, "\r\n");
        // logText must hold at least a header line and a result line separated by CRLF. Otherwise
        // lines[1] throws.
        return parseMeasurementText(lines[0], lines[1]);
    }

    public static List<String[]> parseMeasurementText(String headerText, String resultText) {
        List<String[]> list = new ArrayList<>();
        list.add(FenvaDorUtil.getStrings(headerText, ","));
        // Result records arrive back to back as "[..][..]". Splitting at "][" puts each record on
        // its own line, and the outer brackets are then stripped from the first and last fields.
        resultText = FenvaDorUtil.replace(resultText, "][", "]\r\n[");
        String[] buf = FenvaDorUtil.getStrings(resultText, "\r\n");
        for (int i = 0; i < buf.length; i++) {
            if (!"".equals(buf[i])) {
                try {
                    String[] line = FenvaDorUtil.getStrings(buf[i], ",");
                    line[0] = line[0].substring(1);
                    line[line.length - 1] = line[line.length - 1].substring(0, line[line.length - 1].length() - 1);
                    list.add(line);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }


    public static void setBorder(View view, int backgroundColor, int lineThick, int lineColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        // The stroke width is in pixels.
        gradientDrawable.setStroke(lineThick, lineColor);
        gradientDrawable.setColor(backgroundColor);
        view.setBackground(gradientDrawable);
    }

    public static String getHaaderRemarks(String remarks) {
        Map<String, String> map = new HashMap<>();
        try {
            map.putAll(text2map(remarks));
        } catch (Exception e) {
        }
        // timezone and version always overwrite keys of the same name from remarks. Unparsable
        // remarks are ignored, and null is returned only if formatting fails.
        map.put("timezone", getTimezoneText());
        map.put("version", getVersionText());
        try {
            return map2text(map);
        } catch (Exception e) {
        }
        return null;
    }

    public static String getTimezoneText() {
        // Offset in minutes. Integer division keeps both parts the same sign: +330 gives
        // "UTC+0530", and -210 gives h=-3, m=-30, so abs() yields "UTC-0330".
        int offset = (TimeZone.getDefault().getOffset(new Date().getTime()) / 60000);
        int time_h = offset / 60;
        int time_m = offset % 60;
        StringBuilder b = new StringBuilder();
        b.append("UTC");
        if (offset < 0) {
            b.append("-");
        } else {
            b.append("+");
        }
        if (Math.abs(time_h) < 10) {
            b.append(0);
            b.append(Math.abs(time_h));
        } else {
            b.append(Math.abs(time_h));
        }
        if (Math.abs(time_m) < 10) {
            b.append(0);
            b.append(Math.abs(time_m));
        } else {
            b.append(Math.abs(time_m));
        }
        return b.toString();
    }

    public static String getColorText(String text) {
        if ("0".equals(text)) return "";
        // Drops a leading opaque alpha byte: "ff112233" gives "112233", while "80112233" is
        // returned unchanged.
        if (text.length() == 8 && text.substring(0, 2).equalsIgnoreCase("ff")) return text.substring(2);
        return text;
    }

    public static int getColor(String text, int def) {
        // Null or empty text yields 0, not def. def is returned only when parsing fails.
        if (FenvaDorUtil.isNullOrNone(text)) return 0;
        try {
            if (2 < debug) Log.v("HOGE", "colorText = " + text);
            // Parsed as long so eight-digit ARGB text fits. "ff112233" exceeds int range as a
            // signed value, and the cast keeps the low 32 bits, giving a negative int with alpha
            // ff.
            return (int) Long.parseLong(text, 16);
        } catch (Exception e) {
            if (2 < debug) Log.v("HOGE", "color = " + e.toString());
        }
        return def;
    }

    public static String getNullResult(Context context) {
        // The no-value label followed by six empty fields, seven fields in all.
        return context.getResources().getString(R.string.no_value) + ",,,,,,";
    }


    public static void vibrate(Context context, long milliseconds) {
        // Get instance of Vibrator from current Context
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for the given duration
        v.vibrate(milliseconds);
    }

    private static MediaActionSound shutterSound;

    public static synchronized void playShutterSound() {
        // Brands listed in CAMERA_SHUTTER_VOLUME_MIN_BRAND get no shutter sound.
        if (!Arrays.asList(CAMERA_SHUTTER_VOLUME_MIN_BRAND).contains(Build.BRAND)) {
            if (shutterSound == null) {
                shutterSound = new MediaActionSound();
            }
            shutterSound.play(MediaActionSound.SHUTTER_CLICK);
        }
    }


    public static int incrementOperationSummary(Context context, String name) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int value = sp.getInt(name, 0);
        value++;
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(name, value);
        // commit() writes synchronously, so the new count is persisted before it is returned.
        editor.commit();
        return value;
    }

    public static int incrementOperationSummary(Context context, String[] names) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        int sum = 0;
        Map<String, Integer> map = new HashMap<>();
        for (String name : names) {
            // Repeated names build on the pending value, not the stored one. With stored a=2 and
            // names {"a","a"}, a is saved as 4 and the sum returned is 3+4=7.
            Integer value = map.get(name);
            if (value == null) {
                value = sp.getInt(name, 0);
            }
            value++;
            map.put(name, value);
            editor.putInt(name, value);
            sum += value;
        }
        editor.commit();
        return sum;
    }


    // 90度回転無効
    public static boolean isCameraNoRotate() {
        for (int i = 0; i < BUILD_MODEL_NO_CAMERA_ROTATE.length; i++) {
            // Substring match, so a listed entry also matches longer model names that contain it.
            if (Build.MODEL.contains(BUILD_MODEL_NO_CAMERA_ROTATE[i])) {
                return true;
            }
        }
        return false;
    }

    // カメラサイズ切り替え
    public static boolean isSwitchCameraSize() {
        for (int i = 0; i < BUILD_MODEL_SWITCH_CAMERA_SIZE.length; i++) {
            if (Build.MODEL.contains(BUILD_MODEL_SWITCH_CAMERA_SIZE[i])) {
                return true;
            }
        }
        return false;
    }


    public static boolean isDebugDevice(String name) {
        // String.valueOf turns null into "null", so a null name gives false instead of throwing.
        return String.valueOf(name).contains("[" + "#" + "TEST:SYVEREL]");
    }


    public static boolean isNetWorkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.isConnected();
        }
        return false;
    }


    public static ProgressDialog createProgressDialog(Context context, String message) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.common_in_progress);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        return progressDialog;
    }


    public static <T extends Parcelable> T saveToAndRestoreFromParcel(T p) {
        Parcel parcel = Parcel.obtain();
        try {
            Bundle b = new Bundle();
            b.putParcelable("key", p);
            parcel.writeBundle(b);
            // The parcel must be rewound before reading, or the read starts past the written data.
            // The parcel is recycled on every path, including exceptions.
            parcel.setDataPosition(0);
            // Unmarshalling needs the object's own class loader to find its CREATOR.
            return (T) parcel.readBundle(p.getClass().getClassLoader()).getParcelable("key");
        } finally {
            parcel.recycle();
        }
    }

    public static Parcelable deepCopy(Parcelable parcelable) {
        return deepCopy(parcelable, parcelable.getClass().getClassLoader());
    }

    public static Parcelable deepCopy(Parcelable parcelable, ClassLoader loader) {
        Parcel parcel = null;
        try {
            parcel = Parcel.obtain();
            parcel.writeParcelable(parcelable, 0);
            // Same round trip without a Bundle. The returned object is a fresh instance rebuilt
            // from the parcel.
            parcel.setDataPosition(0);
            return parcel.readParcelable(loader);
        } finally {
            if (parcel != null) {
                parcel.recycle();
            }
        }
    }


    public static double[][] fft(double[] d) {
        FastFourierTransformer transformer = new FastFourierTransformer(DftNormalization.STANDARD);
        // Commons Math accepts only power-of-two lengths here and throws otherwise. Each bin is
        // divided by the length, so d={1,1,1,1} gives x[0]={1,0} and zeros elsewhere.
        Complex[] tarns = transformer.transform(d, TransformType.FORWARD);
        double[][] x = new double[d.length][2];
        for (int i = 0; i < tarns.length; i++) {
            x[i][0] = tarns[i].getReal() / tarns.length;
            x[i][1] = tarns[i].getImaginary() / tarns.length;
        }
        return x;
    }


    public static float sp2pixel(Context context, float sp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // scaledDensity includes the user's font scale: 14sp at 2.0 gives 28px.
        return sp * displayMetrics.scaledDensity;
    }

    public static String[] getPermission(String type) {
        if ("PERMISSION_TYPE_NOTIFICATION".equals(type)) {
            // Below SDK 33 no notification permission is needed, so the array is empty.
            return Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT ? new String[]{"android.permission.POST_NOTIFICATIONS"} : new String[0];
        } else if ("PERMISSION_TYPE_CAMERA".equals(type)) {
            return new String[]{Manifest.permission.CAMERA};
        } else if ("PERMISSION_TYPE_BLUETOOTH".equals(type)) {

            return (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) ? new String[]{
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
            } : new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
            };
        } else if ("PERMISSION_TYPE_STORAGE".equals(type)) {
            // On SDK 33 and above this branch returns nothing and falls through to the empty
            // array.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                };
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                };
            }
        } else if ("PERMISSION_TYPE_LOCATION".equals(type)) {
            return new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_NETWORK_STATE,
            };
        } else if ("PERMISSION_TYPE_ENERGY_CHECK".equals(type)) {
            return new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.CAMERA,
            };
        }
        // Unknown types also get an empty array, which callers see as nothing to request.
        return new String[0];
    }

    public static List<String> getRequestPermissions(Context context, String type) {
        String[] permissions = getPermission(type);
        List<String> requestPermissions = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // Only permissions not yet granted are kept. An empty list means everything for the
            // type is already granted.
            if (PermissionChecker.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions.add(permissions[i]);
            }
        }
        return requestPermissions;
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String[] permissions) {
        for (int i = 0; i < permissions.length; i++) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                return true;
            }
        }
        return false;
    }

    public static void showFinishDialog(Activity activity, String title, String message, int result) {
        showFinishDialog(activity, title, message, result, null);
    }

    public static void showFinishDialog(Activity activity, String title, String message, int result, Intent intent) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    // The result is set only when OK is pressed. It has to precede finish() to
                    // reach the caller.
                    public void onClick(DialogInterface dialog, int which) {
                        if (intent == null) {
                            activity.setResult(result);
                        } else {
                            activity.setResult(result, intent);
                        }
                        activity.finish();
                    }
                })
                .show();
    }


    public static void showPrivacyPolicyPage(Context context, String title, String referrer) {
        // Without an active network, only an alert is shown and no activity starts.
        if (!isNetWorkConnected(context)) {
            FenvaDorAndroidUtil.showAlertDialog(context, null, context.getString(R.string.common_no_network));
            return;
        }
        StringBuilder pp = new StringBuilder();
        pp.append(context.getResources().getString(R.string.privacy_policy_url));
        // Appends with "?" or "&" depending on whether the configured URL already has a query. The
        // ".t" timestamp makes every request URL distinct.
        if (pp.indexOf("?") == -1) {
            pp.append("?");
        } else {
            pp.append("&");
        }
        pp.append("ver=");
        pp.append(context.getResources().getString(R.string.app_version));
        pp.append("&");
        pp.append(".t=");
        pp.append(new Date().getTime());
        Intent intent = new Intent(context.getApplicationContext(), WebViewActivity.class);
        intent.putExtra("BROWSER_EXTRA_TITLE", title);
        intent.putExtra("BROWSER_EXTRA_MODE", "BROWSER_EXTRA_MODE_URL");
        intent.putExtra("BROWSER_EXTRA", pp.toString());
        intent.putExtra("EXTRA_REFERRER", referrer);
        context.startActivity(intent);
    }

    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        else
            return Html.fromHtml(html);
    }

    public static String escapeFilePath(String input) {
        String converted = input;
        // ".." is replaced before "/" so that "../a" becomes "___a" rather than leaving dots next
        // to a separator.
        converted = FenvaDorUtil.replace(converted, "..", "__");
        converted = FenvaDorUtil.replace(converted, "/", "_");
        converted = FenvaDorUtil.replace(converted, "\\", "_");
        converted = FenvaDorUtil.replace(converted, "~", "");
        converted = FenvaDorUtil.replace(converted, "@", "");
        // タブ切り
        converted = FenvaDorUtil.replace(converted, "\t", "");
        return converted;
    }


    public static String reverseText(String in) {
        return new StringBuilder(in).reverse().toString();
    }


    public static String getDebugText(StackTraceElement[] s) {
        if (null == s) return "null";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length; i++) {
            b.append("[");
            b.append(s[i]);
            b.append("]");
        }
        return b.toString();
    }

    public static String getDebugText(byte[] b) {
        return getDebugText(b, "");
    }

    public static String getDebugText(byte[] b, String delimiter) {
        if (null == b) return "null";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            if (0 != i) s.append(delimiter);
            s.append("[");
            // A Byte formats as its unsigned value. {0x0A, (byte)0xFF} with "," gives "[0A],[FF]".
            s.append(String.format("%02X", b[i]));
            s.append("]");
        }
        return s.toString();
    }


    public static String testGetModel() {
        return testGetModels(1)[0];
    }

    public static String[] testGetModels(int c) {
        String s = "CM4372,CM4374,BT3554-01,CM7291,DT4251,DT4252,DT4253";
        String[] ss = FenvaDorUtil.getStrings(s, ",");
        // A count below 1 picks a random count of 1 to 3. Models may repeat.
        if (c < 1) c = FenvaDorUtil.nextInt(3) + 1;
        String[] models = new String[c];
        for (int i = 0; i < models.length; ) {
            int index = FenvaDorUtil.nextInt(ss.length);
            // Empty entries are skipped without advancing i, so the loop retries that slot.
            if (FenvaDorUtil.isNullOrNone(ss[index])) continue;
            models[i++] = ss[index];
        }
        return models;
    }

    public static String testGetRandomAddress() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            int n = FenvaDorUtil.nextInt(256);
            if (0 != i) sb.append(":");
            String hex = Integer.toHexString(n);
            // pad single hex digits to two characters
            if (1 == hex.length()) {
                sb.append("0");
            }
            sb.append(hex);
        }
        // Six colon-separated two-digit hex bytes, such as "0A:1B:2C:3D:4E:5F".
        return sb.toString().toUpperCase();
    }


    public static String testGetRandomText() {
        return testGetRandomText(1)[0];
    }

    public static String[] testGetRandomText(int c) {
        if (c < 1) c = FenvaDorUtil.nextInt(3) + 1;
        String[] result = new String[c];
        for (int i = 0; i < result.length; i++) {
            result[i] = FenvaDorUtil.getRandomPassword("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ", 8);
        }
        return result;
    }

    public static String[] testJoin(String[] a1, String[] a2, String delimiter) {
        // a2 must be at least as long as a1. Extra a2 elements are ignored.
        String[] result = new String[a1.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = a1[i] + delimiter + a2[i];
        }
        return result;
    }


    public static String testResult(int r, float d, int c) {
        StringBuilder data = new StringBuilder();
        int status1 = FenvaDorUtil.nextInt(7);
        int state = FenvaDorUtil.nextInt(5);
        int deviceId = FenvaDorUtil.nextInt(3);
        // The header line is count,status1,state,deviceId,0,0. The records follow with no
        // separator, which is the "][" form parseMeasurementText splits.
        data.append(c);
        data.append(",");
        data.append(status1);
        data.append(",");
        data.append(state);
        data.append(",");
        data.append(deviceId);
        data.append(",0,0");
        data.append("\r\n");
        for (int i = 0; i < c; i++) {
            float m = FenvaDorUtil.nextInt(r) / d;
            data.append("[");
            data.append(m);
            data.append(",,");
            // The unit index depends only on c, so every record in one result carries the same
            // unit.
            data.append(AppUtil.UNIT[c % AppUtil.UNIT.length]);
            data.append(",");
            data.append(FenvaDorUtil.nextInt(10));
            data.append(",");
            data.append(FenvaDorUtil.nextInt(11));
            data.append(",");
            data.append(AppUtil.STATUS1[FenvaDorUtil.nextInt(AppUtil.STATUS1.length)]);
            data.append(",");
            data.append("]");
        }
        return data.toString();
    }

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
			String serial = "00000000" + deviceAddress.substring(deviceAddress.length() - 1);
			return "SYVEREL" + ',' + "DUMMY" + ',' + serial + ',' + "Ver 1.00";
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
