package com.syverel.dpm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaActionSound;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

public class AppUtil {
    /**
     * Log.v calls here run only when debug exceeds 2, so at 1 they are silent.
     */
    private static int debug = 1;
    public static final String[] CAMERA_SHUTTER_VOLUME_MIN_BRAND;
    public static final String[] BUILD_MODEL_NO_CAMERA_ROTATE;
    public static final String[] BUILD_MODEL_SWITCH_CAMERA_SIZE;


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


    public static String[] UNIT;
    public static String[] STATUS1;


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

    public static void playShutterSound() {
        // Brands listed in CAMERA_SHUTTER_VOLUME_MIN_BRAND get no shutter sound.
        if (!Arrays.asList(CAMERA_SHUTTER_VOLUME_MIN_BRAND).contains(Build.BRAND)) {
            MediaActionSound sound = new MediaActionSound();
            sound.play(MediaActionSound.SHUTTER_CLICK);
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
            return 33 <= Build.VERSION.SDK_INT ? new String[]{"android.permission.POST_NOTIFICATIONS"} : new String[0];
        } else if ("PERMISSION_TYPE_CAMERA".equals(type)) {
            return new String[]{Manifest.permission.CAMERA};
        } else if ("PERMISSION_TYPE_BLUETOOTH".equals(type)) {

            return (31 <= Build.VERSION.SDK_INT) ? new String[]{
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
            if (Build.VERSION.SDK_INT < 30) {
                return new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                };
            } else if (Build.VERSION.SDK_INT < 33) {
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
        String out = new StringBuilder(in).reverse().toString();
        return out;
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
}
