/*
 * Static Android helpers gathered in one final class: resource and package lookups, location
 * updates, device identifiers, dialogs and toasts, reading and writing widget values, spinner and
 * preference setup, cursor and ContentValues conversion, intent extras and view cleanup. Overloads
 * mostly fill in defaults and delegate to the fullest variant, as showToast, setViewValue and
 * getViewValue do. The only shared state is the debug level, which gates Log.v output. Many
 * methods catch exceptions and return false, null or -1 instead of throwing, so callers must check
 * results. Work that finishes later reports back through a TaskCompleteListener (location) or a
 * Handler (background task).
 */
package com.fenvador.android.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;
import com.fenvador.android.util.task.TaskCompleteListener;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FenvaDorAndroidUtil {
    
    /**
     * Log verbosity shared by every method: above 0 enables error logs in showToast, above 2
     * enables verbose trace logs. It is only read in this class, so at 0 all logging is off.
     */
    private static int debug = 0;
    
    /**
     * Looks up a resource ID by type and entry name inside the calling app's own package, e.g.
     * defType "drawable" and name "icon". Resources.getIdentifier yields 0 when nothing matches,
     * so callers should treat 0 as not found.
     */
    public static int getResourceId(Context context, String defType, String name) {
        int resourceId = context.getResources().getIdentifier(
                name,
                defType,
                context.getPackageName());
        if (debug > 2) Log.v("HOGE", defType + "/" + name + " is " + resourceId);
        return resourceId;
    }

    /**
     * Returns -1 when the package info cannot be read; any exception is swallowed, so -1 is the
     * only failure signal.
     */
    public static int getVersionCode(Context context) {
        int version = -1;
        try {
            PackageInfo packageInfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            version = packageInfo.versionCode;
        } catch (Exception e) {
        }
        return version;
    }
    
    
    /**
     * Same lookup as getVersionCode but without extra flags; yields null instead of throwing when
     * the package info is unavailable.
     */
    public static String getVersionName(Context context) {
        String version = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
        }
        return version;
    }
    
    
    /**
     * request location updates (gps provider)
     * 
     * @param Context context
     * @param TaskCompleteListener taskCompleteListener
     * @return Map
     *        LocationManager locationManager
     *        LocationListener locationListener
     */
    public static Map<String, Object> updateLocation(
            Context context, 
            final TaskCompleteListener taskCompleteListener) {
        // Convenience form that forces the GPS provider, so the automatic provider choice in the
        // full overload is skipped.
        return updateLocation(context, taskCompleteListener, LocationManager.GPS_PROVIDER);
    }
    
    
    /**
     * request location updates
     * 
     * @param Context context
     * @param TaskCompleteListener taskCompleteListener
     * @param String  locationProvider (null: choose provider automatically)
     * 
     * @return Map
     *        LocationManager locationManager
     *        LocationListener locationListener
     */
    public static Map<String, Object> updateLocation(
        final Context context, 
        final TaskCompleteListener taskCompleteListener,
        String locationProvider) {
        // The provider is picked in order: an explicit locationProvider wins; otherwise GPS if
        // enabled, then network if enabled, then the best enabled provider matching coarse,
        // low-power, no-cost criteria. If even that finds nothing, the network provider stays as
        // the fallback.
        final LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        Map<String, Object> map = new HashMap<String, Object>();
        // judge which provider is the best
        String provider = android.location.LocationManager.NETWORK_PROVIDER;
        if (locationProvider != null) {
            provider = locationProvider;
        } else {
            if (locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
                provider = android.location.LocationManager.GPS_PROVIDER;
            } else if (locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
                provider = android.location.LocationManager.NETWORK_PROVIDER;
            } else {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                criteria.setPowerRequirement(Criteria.POWER_LOW);
                criteria.setSpeedRequired(false);
                criteria.setAltitudeRequired(false);
                criteria.setBearingRequired(false);
                criteria.setCostAllowed(false);
                String tmp;
                tmp = locationManager.getBestProvider(criteria, true);
                // getBestProvider with enabledOnly true may return null when no provider
                // qualifies; keeping the network default avoids passing null to
                // requestLocationUpdates.
                if (tmp != null) provider = tmp;
            }
        }
        // Copied into a final local so the anonymous listener can report which provider was
        // actually used.
        final String selectedProvider = provider;
        LocationListener locationListener = new LocationListener() {
            // Runs for every fix. It packs the context, location, manager, provider and the
            // listener itself into a fresh map, so the TaskCompleteListener can tell this callback
            // apart by TASK_MODE and can stop updates with the manager and listener.
            public void onLocationChanged(Location location) {
                if (debug > 2) Log.v("HOGE", "onLocationChanged(" + location + ")");
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("TASK_MODE", "FenvaDorAndroidUtil.updateLocation");
                map.put("Context", context);
                map.put("Location", location);
                map.put("LocationManager", locationManager);
                map.put("LocationListener", this);
                map.put("LocationProvider", selectedProvider);
                taskCompleteListener.taskCompleted(map);
            }
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
            public void onProviderEnabled(String provider) {
            }
            public void onProviderDisabled(String provider) {
            }
        };
        // request location updates with no minimum time or distance
        if (debug > 2) Log.v("HOGE", "requestLocationUpdates(" + provider + ")");
        // Zero minimum time and distance means every fix the provider produces reaches the
        // listener. Registering without a Looper argument delivers callbacks on the calling
        // thread's Looper, so the caller must be on such a thread, normally the UI thread.
        locationManager.requestLocationUpdates(provider, 0L, 0, locationListener);
        // The returned map holds the manager and listener because updates continue until the
        // caller removes this listener from this manager.
        map.put("LocationManager", locationManager);
        map.put("LocationListener", locationListener);
        if (debug > 2) Log.v("HOGE", "updateLocation done");
        return map;
    }
    
    
    /* return gps is available */
    public static boolean isGPSAvailable(Context context) {
        // Reads the comma-separated list of allowed providers from secure settings; e.g.
        // "network,gps" contains "gps" and yields true.
        String availableLocation = Settings.Secure.getString(
                context.getContentResolver(), 
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (availableLocation.indexOf("gps", 0) >= 0) return true;
        return false;
    }

    
    /* get my android id (no delimiter) */
    public static String getMyAndroidId(Context context) {
        // Passing a null delimiter takes the plain-ID branches of the full overload.
        return getMyAndroidId(context, null);
    }
    
    
    /* get my android id
     *  delimiter is null or none -> android id
     *  otherwise -> android id + delimiter + device id + delimiter + subscriber id
     */
    public static String getMyAndroidId(Context context, String delimiter) {
        // Four cases: a non-empty delimiter joins ANDROID_ID, device ID and subscriber ID with it,
        // e.g. "id:dev:sub" for ":"; an empty ANDROID_ID gives "dev.sub@null"; an ANDROID_ID equal
        // to one fixed literal gives "dev.sub@bug"; otherwise the ANDROID_ID alone. A null
        // telephony value is appended by StringBuilder as the text "null".
        StringBuilder laBuf = new StringBuilder();
        String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), 
                android.provider.Settings.Secure.ANDROID_ID);
        
        // The delimiter test comes first, so with a delimiter the empty and literal ANDROID_ID
        // cases are not checked and the raw ID is used even when empty.
        if (! FenvaDorUtil.isNullOrNone(delimiter)) {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            
            laBuf.append(androidId);
            laBuf.append(delimiter);
            laBuf.append(tm.getDeviceId());
            laBuf.append(delimiter);
            laBuf.append(tm.getSubscriberId());
        } else if (FenvaDorUtil.isNullOrNone(androidId)) {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            laBuf.append(tm.getDeviceId());
            laBuf.append(".");
            laBuf.append(tm.getSubscriberId());
            laBuf.append("@null");
        } else if ("9774d56d682e549c".equals(androidId)) {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            laBuf.append(tm.getDeviceId());
            laBuf.append(".");
            laBuf.append(tm.getSubscriberId());
            laBuf.append("@bug");
        } else {
            laBuf.append(androidId);
        }
        
        return laBuf.toString();
    }
    
    /**
     * get byte array in assets file
     * 
     * @param Context
     * @param path
     * @return byte[] or null
     */
    public static byte[] getByteArrayInAssetsFile(Context context, String path) {
        // Reads an asset into one array sized by available(), filled with a single read call. Any
        // exception, such as a missing path, yields null. The stream is closed in finally whether
        // or not the read worked.
        byte[] buf = null;
        InputStream is = null;
        try {
            AssetManager as = context.getAssets();
            is = as.open(path);
            
            buf = new byte[is.available()];
            is.read(buf);
        } catch (Exception e) {
            buf = null;
        } finally {
            if (is != null) try {
                is.close();
            } catch (Exception e) {
            }
        }
        return buf;
    }
    
    
    /**
     * get save file name on external storage
     * @param fileName
     * @return
     */
    public static String getSaveExternalStorageFileName(String fileName) {
        // Joins the external storage root and the given name with one slash, e.g. root "/sdcard"
        // and "a.txt" give "/sdcard/a.txt". The directory is not checked or created.
        StringBuilder sbuf = new StringBuilder();
        sbuf.append(Environment.getExternalStorageDirectory().getAbsolutePath());
        sbuf.append("/");
        sbuf.append(fileName);
        return sbuf.toString();
    }

    
    /**
     * get save file name in application data directory
     * @param context
     * @param fileName
     * @return
     */
    public static String getSaveFileName(Context context, String fileName) {
        // Uses the calling app's package name to pick its private data directory.
        return getSaveFileName(context.getPackageName(), fileName);
    }
    
    
    /**
     * get save file name in application data directory
     * @param packageName
     * @param fileName
     * @return
     */
    public static String getSaveFileName(String packageName, String fileName) {
        // Builds the path as data directory + "/data/" + package + "/" + name, e.g. "/data" with
        // "com.example.app" and "a.txt" gives "/data/data/com.example.app/a.txt". The string is
        // only assembled; no file is touched.
        StringBuilder sbuf = new StringBuilder();
        sbuf.append(Environment.getDataDirectory().getAbsolutePath());
        sbuf.append("/data/");
        sbuf.append(packageName);
        sbuf.append("/");
        sbuf.append(fileName);
        return sbuf.toString();
    }
    
    /**
     * final alert -> exit dialog
     * ex.
     * showFinalAlertDialog(MainActivity.this, "title", "message");
     * 
     * @param activity
     * @param title
     * @param message
     */
    public static void showFinalAlertDialog(final Activity activity, String title, String message) {
        // Only the OK button calls finish on the activity. Building or showing the dialog can
        // throw, for example when the activity is already finishing; such errors are printed and
        // the activity stays open.
        try {
            new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * alert dialog
     * ex.
     * showAlertDialog(MainActivity.this, "title", "message");
     * 
     * @param context
     * @param title
     * @param message
     */
    public static void showAlertDialog(final Context context, String title, String message) {
        // OK has no listener, so it only closes the dialog. Any error while showing is printed
        // instead of thrown.
        try {
            new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Make toast message and open
     * 
     * @param message message
     */
    public static void showToast(Context context, String message) {
        // Defaults to a centred toast with no offset.
        showToast(context, message, Gravity.CENTER);
    }
    
    
    /**
     * Make toast message and open
     * 
     * @param context
     * @param message
     * @param gravity Gravity value (Gravity.CENTER, Gravity.TOP, ..)
     */
    public static void showToast(Context context, String message, int gravity) {
        // Keeps the given gravity and uses zero x and y offsets.
        showToast(context, message, gravity, 0, 0);
    }
    
    
    /**
     * Make toast message and open
     * 
     * @param context 
     * @param message
     * @param gravity Gravity value (Gravity.CENTER, Gravity.TOP, ..)
     * @param xOffset x offset position
     * @param yOffset y offset position
     */
    public static void showToast(Context context, String message, int gravity, int xOffset, int yOffset) {
        // Every overload ends here with LENGTH_LONG. Failures are swallowed and logged only when
        // debug is above 0.
        try {
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            toast.setGravity(gravity, xOffset, yOffset);
            toast.show();
        } catch (Exception e) {
            if (debug > 0) Log.v("HOGE", "showToast error[" + e.toString() + "]");
        }
    }
    
    
    /**
     * show confirm dialog and delete array adapter object
     * 
     * @param context
     * @param adapter
     * @param delObj
     * @param title
     * @param message
     * @param isToastFinalMessage
     * @param finalToastMessage
     */
    public static void showDeleteConfirmDialog(
            final Context context,
            final ArrayAdapter<Object> adapter, 
            final Object delObj, 
            String title, 
            String message, 
            final boolean isToastFinalMessage,
            final String finalToastMessage) {
        // The item is removed only when OK is pressed; Cancel has no listener and leaves the
        // adapter untouched.
        AlertDialog.Builder dlg = new AlertDialog.Builder(context);
        dlg.setTitle(title);
        dlg.setMessage(message);
        dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // ArrayAdapter.remove updates the backing list and notifies the attached view, so
                // the list redraws without the item.
                adapter.remove(delObj);
                dialog.dismiss();
                
                // The confirming toast is optional and shows only after the removal has happened.
                if (isToastFinalMessage) {
                    showToast(context, finalToastMessage);
                }
            }
        });
        dlg.setNegativeButton("Cancel", null);
        dlg.show();
    }
    
    
    /**
     * set view to value
     *
     * @param context
     * @param view
     * @param type
     * @param value
     * @param convertValues
     * @return result flag
     */
    public static boolean setViewValue(Context context, 
            View view, Class<?> type, String value, String[] convertValues) {
        // When convertValues is given, the incoming value is first passed through
        // FenvaDorUtil.getConvertText before it reaches the widget.
        if (convertValues != null) 
            value = FenvaDorUtil.getConvertText(value, convertValues);
        
        // The branch is chosen by comparing the type argument to exact classes, not by the view's
        // runtime class. So a Button passed with type TextView.class takes the TextView branch. A
        // type matching no branch does nothing and still returns true.
        if (type.equals(EditText.class)) {
            EditText editText = (EditText)view;
            // A null view (e.g. from findViewById not finding the ID) casts without error, and
            // each branch reports it as false.
            if (editText == null) return false;
            editText.setText(value);
        } else if (type.equals(Button.class)) {
            Button button = (Button)view;
            if (button == null) return false;
            button.setText(value);
        } else if (type.equals(TextView.class)) {
            TextView textView = (TextView)view;
            if (textView == null) return false;
            textView.setText(value);
        } else if (type.equals(ImageView.class)) {
            ImageView imageView = (ImageView)view;
            if (imageView == null) return false;
            // The value is a drawable name in the app package; an unknown name resolves to ID 0
            // and the method still returns true.
            imageView.setImageResource(context.getResources().getIdentifier(
                    value,
                    "drawable",
                    context.getPackageName()));            
        } else if (type.equals(Spinner.class)) {
            Spinner spinner = (Spinner)view;
            if (spinner == null) return false;
            int pos = -1;
            // Linear scan for the first item matching the value. KeyValueEntry items compare by
            // key, any other item by equals, e.g. value "2" selects the entry whose key is "2". No
            // match returns false and leaves the selection unchanged.
            for(int i = 0; i < spinner.getCount(); i++) {
                Object item = spinner.getItemAtPosition(i);
                if (item instanceof KeyValueEntry) {
                    if (((KeyValueEntry)item).key.equals(value)) {
                        pos = i;
                        break;
                    }
                } else {                        
                    if (item.equals(value)) {
                        pos = i;
                        break;
                    }
                }
            }
            if (pos == -1) {
                return false;
            }
            spinner.setSelection(pos);
        } else if (type.equals(CheckBox.class)) {
            CheckBox checkBox = (CheckBox)view;
            if (checkBox == null) return false;
            // The checked state comes from FenvaDorUtil.isChecked applied to the value string.
            checkBox.setChecked(FenvaDorUtil.isChecked(value));
        } else if (type.equals(ProgressBar.class)) {
            ProgressBar progressBar = (ProgressBar)view;
            if (progressBar == null) return false;
            try {
                // Text that is not an integer makes parseInt throw, which is reported as false
                // instead of propagating.
                progressBar.setProgress(Integer.parseInt(value));
            } catch (Exception ex) {
                return false;
            }
        }
        return true;
    }
    
    
    /**
     * set view to value
     * 
     * @param activity
     * @param view
     * @param type
     * @param resourceId
     * @param value
     * @param convertValues
     * @return result
     */
    public static boolean setViewValue(
            Activity activity, ViewGroup view, Class<?> type, 
            int resourceId, String value, String[] convertValues) {
        // Finds the view inside the given container rather than the whole activity, which matters
        // when the same ID appears in several rows or fragments.
        View findView = view.findViewById(resourceId);
        return setViewValue(
                activity.getApplicationContext(), findView, type, value, convertValues);
    }
    
    
    /**
     * set view to value
     * 
     * @param activity
     * @param type
     * @param resourceId
     * @param value
     * @param convertValues
     */
    public static boolean setViewValue(
            Activity activity, Class<?> type, int resourceId, String value, String[] convertValues) {
        // Searches the activity's whole content view for the ID; uses the application context for
        // resource lookups.
        return setViewValue(
                activity.getApplicationContext(),
                activity.findViewById(resourceId), 
                type,
                value,
                convertValues);
    }
    
    
    /**
     * get view value
     * 
     * @param context
     * @param view
     * @param type
     * @param convertValues
     * @param valueDefault
     * @return value
     */
    public static String getViewValue(Context context, 
            View view, Class<?> type, String[] convertValues, String valueDefault) {
        // Mirrors setViewValue: the exact type argument picks how text is read, a null view
        // returns null (not valueDefault), and the optional conversion runs after reading.
        String value = null;
        
        if (type.equals(EditText.class)) {
            EditText editText = (EditText)view;
            if (editText == null) return null;
            value = editText.getText().toString();
        } else if (type.equals(Button.class)) {
            Button button = (Button)view;
            if (button == null) return null;
            value = button.getText().toString();
        } else if (type.equals(TextView.class)) {
            TextView textView = (TextView)view;
            if (textView == null) return null;
            value = textView.getText().toString();
        } else if (type.equals(ImageView.class)) {
            ImageView imageView = (ImageView)view;
            // No value is read from an ImageView, so this type falls through to valueDefault
            // unless the conversion supplies something.
            if (imageView == null) return null;
        } else if (type.equals(Spinner.class)) {
            Spinner spinner = (Spinner)view;
            if (spinner == null) return null;
            // The key of a KeyValueEntry is returned, not its display value. Any other item is
            // cast to String, so a spinner holding other object types throws ClassCastException
            // here.
            Object obj = spinner.getSelectedItem();
            if (obj instanceof KeyValueEntry) {
                value = ((KeyValueEntry)obj).key;
            } else {
                value = (String)obj;
            }
        } else if (type.equals(CheckBox.class)) {
            CheckBox checkBox = (CheckBox)view;
            if (checkBox == null) return null;
            // Encodes the checkbox as "checked" or an empty string.
            if (checkBox.isChecked()) value = "checked";
            else value = "";
            
        } else if (type.equals(ProgressBar.class)) {
            ProgressBar progressBar = (ProgressBar)view;
            if (progressBar == null) return null;
            value = String.valueOf(progressBar.getProgress());
        }
        
        if (convertValues != null) 
            value = FenvaDorUtil.getConvertText(value, convertValues);
        
        // valueDefault is used only when no value was produced, or when the conversion yields
        // null; an empty string from a widget is kept as is.
        if (value == null) value = valueDefault;
        return value;
    }
    
    
    /**
     * get view value
     * 
     * @param activity
     * @param view
     * @param type
     * @param resourceId
     * @param convertValues
     * @param valueDefault
     * @return value
     */
    public static String getViewValue(
            Activity activity, View view, Class<?> type, int resourceId, String[] convertValues, String valueDefault) {
        // Searches inside the given view rather than the activity's content view.
        View findView = view.findViewById(resourceId);
        return getViewValue(
                activity.getApplicationContext(), findView, type, convertValues, valueDefault);
    }
    
    
    /**
     * get view value
     * 
     * @param activity
     * @param type
     * @param resourceId
     * @param convertValues
     * @param valueDefault
     * @return value
     */
    public static String getViewValue(
            Activity activity, Class<?> type, int resourceId, String[] convertValues, String valueDefault) {
        // Searches the activity's whole content view and reads with the application context.
        return getViewValue(
                activity.getApplicationContext(),
                activity.findViewById(resourceId), 
                type,
                convertValues,
                valueDefault);
    }
    
    
    /**
     * get keyvalue entry value
     * 
     * @param context
     * @param arrayBaseName
     * @param key
     * @param valueDefault
     * @return value
     */
    public static String getKeyValueEntryValue(Context context, String arrayBaseName, String key, String valueDefault) {
        // Resolves two parallel string arrays named base + "_key" and base + "_val", e.g. base
        // "mode" gives arrays mode_key and mode_val. The value at the position of the matching key
        // is returned, so the arrays must be in the same order and at least as long.
        Resources resources = context.getResources();
        int keysId = resources.getIdentifier(
                arrayBaseName + "_key", "array", context.getPackageName());
        int valuesId = resources.getIdentifier(
                arrayBaseName + "_val", "array", context.getPackageName());

        String[] keys = resources.getStringArray(keysId);
        String[] values = resources.getStringArray(valuesId);
        int valuePos = -1;
        // Stops at the first match, so duplicate keys always map to the earlier position. A null
        // key matches nothing and yields valueDefault.
        for(int i = 0; i < keys.length; i++) {
            if (keys[i].equals(key)) {
                valuePos = i;
                break;
            }
        }
        
        return (valuePos == -1) ? valueDefault: values[valuePos];
    }
    
    
    /**
     * set spinner(selected/single) value
     * 
     * @param activity
     * @param view
     * @param arrayBaseName
     * @param value
     * @param defaultValueResourceId Attention:you don't forget select view 
     * @param spinnerResourceId
     * @return
     */
    public static boolean setSpinnerValue(
            Activity activity, View view, String arrayBaseName, 
            String value, int defaultValueResourceId, int spinnerResourceId) {
        // Delegates with no custom listener, so the default listener keeps the adapter's selection
        // in step with the spinner.
        return setSpinnerValue(
                activity, view, arrayBaseName, value, 
                defaultValueResourceId, spinnerResourceId, null);
    }
    
    
    /**
     * set spinner(selected/single) value
     * 
     * @param activity
     * @param view
     * @param arrayBaseName
     * @param value
     * @param defaultValueResourceId Attention:you don't forget select view 
     * @param spinnerResourceId
     * @param onItemSelectedListener
     * @return
     */
    public static boolean setSpinnerValue(
            Activity activity, View view, String arrayBaseName, 
            String value, int defaultValueResourceId, int spinnerResourceId, 
            OnItemSelectedListener onItemSelectedListener) {
        try {
            // The adapter is built from the arrayBaseName arrays using the platform's simple
            // spinner item layout.
            KeyValueEntryArrayAdapter adapter = KeyValueEntryArrayAdapter.
                    getInstance(
                            activity, 
                            android.R.layout.simple_spinner_item, 
                            arrayBaseName);
            // An empty value falls back to the string resource defaultValueResourceId. If that
            // resource is missing, the error is ignored and the empty value goes on unchanged.
            if (FenvaDorUtil.isNullOrNone(value)) {
                try {
                    value = activity.getResources().getString(defaultValueResourceId);
                } catch (Exception e) {}
            }
            return setSpinnerValue(activity, view, adapter, value, spinnerResourceId, onItemSelectedListener);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    
    /**
     * set spinner(selected/single) value
     * 
     * @param adapter
     * @param value
     * @param spinnerResourceId
     * @return
     */
    public static boolean setSpinnerValue(
            Activity activity, View view, final KeyValueEntryArrayAdapter adapter, String value, 
            int spinnerResourceId, OnItemSelectedListener onItemSelectedListener) {
        try {
            // Marks the adapter as single-choice and selects the entry for the value before
            // attaching it, so getSelectedPosition is already correct when the spinner is
            // positioned.
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            adapter.isSingleChoice = true;
            adapter.setSelected(value, true);
            
            Spinner spinner = null;
            // A non-null view narrows the search to that container; otherwise the activity's
            // content view is searched. A missing spinner throws when setAdapter is called and
            // ends as false.
            if (view != null) {
                spinner = (Spinner)view.findViewById(spinnerResourceId);
            } else {
                spinner = (Spinner)activity.findViewById(spinnerResourceId);
            }
            spinner.setAdapter(adapter);        
            spinner.setSelection(adapter.getSelectedPosition());
            if (onItemSelectedListener == null) {
                // The default listener records each user pick in the adapter so later reads of its
                // selection match the spinner. With a caller-supplied listener this sync is not
                // done here.
                spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> a, View v, int position, long id) {
                        adapter.setSelected(position, true);
                    }
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
            } else {
                spinner.setOnItemSelectedListener(onItemSelectedListener);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }
    
    
    /**
     * set progress bar value
     * 
     * @param activity
     * @param view
     * @param value
     * @param defaultValueResourceId
     * @param progressBarResourceId
     * @return
     */
    public static boolean setProgreeBarValue(Activity activity, View view, 
            String value, int defaultValueResourceId, int progressBarResourceId) {
        try {
            // An empty value is replaced by the string resource defaultValueResourceId, which must
            // hold an integer.
            if (FenvaDorUtil.isNullOrNone(value)) {
                value = activity.getResources().getString(defaultValueResourceId);
            }
            ProgressBar progressBar = null;
            // Looks in the given container when one is passed, otherwise in the activity. A
            // missing bar, a missing resource or non-numeric text all throw and end as false.
            if (view != null) {
                progressBar = (ProgressBar)view.findViewById(progressBarResourceId);
            } else {
                progressBar = (ProgressBar)activity.findViewById(progressBarResourceId);
            }
            progressBar.setProgress(Integer.parseInt(value));
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    
    /**
     * インディジタル背景処理（処理中ダイアログ）.
     *  
     * 使い方：
     *  private void backgroundMethod() {
     *      // ここに時間のかかる処理を記述する
     *  }
     * 
     *  private void indeterminate() {
     *      final Handler handler = new Handler();
     *      Runnable runnable = new Runnable() {
     *          public void run() {
     *              backgroundMethod();
     *          }
     *      };
     *      
     *      FenvaDorAndroidUtil.indeterminate(this, handler, "処理中...", runnable, null, false);
     *  }
     * 
     * @param context
     * @param handler
     * @param msg
     * @param runnable
     * @param onDismissListener
     * @param cancelable Flag indicating whether this dialog can be canceled by pressing the back key.
     * @return 表示したダイアログ
     */
    public static ProgressDialog indeterminate(
            Context context, Handler handler, String msg, Runnable runnable, OnDismissListener onDismissListener, 
            boolean cancelable) {
        // Wraps the internal version so any error during setup or show returns null instead of
        // throwing; a null result means the task may not have started.
        try {
            return indeterminateInternal(context, handler, msg, runnable, onDismissListener, cancelable);
        } catch (Exception ex) {
            return null;
        }
    }
    
    
    /**
     * 待ちダイアログ.
     * @param context
     * @param message
     * @return
     */
    private static ProgressDialog createProgressDialog(Context context, String message) {
        // Builds the wait dialog with its message only; callers set cancelability, the dismiss
        // listener and show it.
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(false);
        dialog.setMessage(message);
        return dialog;
    }    
    
    
    /**
     * Order: the dialog is shown on the calling thread, the runnable runs on a new plain thread,
     * and the dismiss is posted back through the handler. The handler must belong to the UI
     * thread, which is true when it is created there as in the usage example.
     */
    private static ProgressDialog indeterminateInternal(
            Context context, final Handler handler, String msg, final Runnable runnable, OnDismissListener onDismissListener, 
            boolean cancelable) {
        final ProgressDialog dialog = createProgressDialog(context, msg);
        dialog.setCancelable(cancelable);
        // The dismiss listener fires after the background work ends and the posted dismiss runs,
        // or when the user cancels if cancelable is true.
        if (onDismissListener != null)
            dialog.setOnDismissListener(onDismissListener);
        dialog.show();
        // run in background, then dismiss the dialog on the handler's thread
        new Thread(){
            public void run() {
                runnable.run();
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            // The dismiss can fail if the dialog's window is gone by then, e.g.
                            // the activity has finished; the error is ignored.
                            dialog.dismiss();
                        } catch (Exception ex) {}
                    }
                });
            }
        }.start();
        // Returns at once, before the runnable finishes, so callers must not assume the work is
        // done.
        return dialog;
    }

    
    /**
     * create options menu
     * 
     * @param context
     * @param menu
     * @param list
     */
    public static void createOptionsMenu(Context context, Menu menu, List<KeyValueEntry> list) {
        // Each entry becomes a menu item whose ID is its list index and whose title is its value;
        // a caller can map a selected item's ID back to the list. A null list adds nothing.
        if (list == null) return;
        
        Resources res = context.getResources();
        for(int i = 0; i < list.size(); i++) {
            KeyValueEntry entry = list.get(i);
            MenuItem newItem = menu.add(Menu.NONE, i, Menu.NONE, entry.value);
            if (! FenvaDorUtil.isNullOrNone(entry.optionText)) {
                // An icon name without "/" is read as a drawable name in the app package. With "/"
                // it is passed to getIdentifier as a fully qualified name, e.g.
                // "android:drawable/ic_menu_add", with no default type or package.
                if (entry.optionText.indexOf("/") == -1) {
                    // Rコード
                    newItem.setIcon(res.getIdentifier(
                            entry.optionText,
                            "drawable",
                            context.getPackageName()));
                } else {
                    // IconResource
                    int id = res.getIdentifier(
                            entry.optionText,
                            null,
                            null);
                    newItem.setIcon(id);
                }
            }
            // The created item is stored in the entry's option map under "MenuItem" so callers can
            // later change it, for example to enable or hide it.
            entry.optionMap.put("MenuItem", newItem);
        }
    }
    
    
    /**
     * Address to line string
     * 
     * @param address 対象アドレス
     * @return アドレス文字列 (if address is null return null)
     */
    public static String convertAddressName(Address address) {
        // Lines are concatenated with no separator, and the loop stops at the first null line.
        if (address == null) return null;
        
        StringBuilder builder = new StringBuilder();
        String addressLine;
        for(int i = 1; i < address.getMaxAddressLineIndex() + 1; i++) {
            addressLine = address.getAddressLine(i);
            if (addressLine == null) break;
            builder.append(addressLine);
        }
        return builder.toString();
    }

    
    /**
     * cursor(single) to map
     * 
     * @param cursor
     * @return map (no data return empty map)
     */
    public static Map<String, String> cursor2map(Cursor cursor) {
        // Reads from the cursor's current position, so it must already be on a row; the cursor is
        // closed afterwards.
        return cursor2map(cursor, false);
    }
    
    
    /**
     * cursor(single) to map
     * 
     * @param cursor
     * @param isMoveFirstPosition
     * @return map (no data return empty map)
     */
    public static Map<String, String> cursor2map(Cursor cursor, boolean isMoveFirstPosition) {
        // Turns one row into a column-name to string map. With isMoveFirstPosition false the
        // caller must have positioned the cursor. The cursor is always closed, so it cannot be
        // reused after this call.
        if (isMoveFirstPosition) cursor.moveToFirst();
        
        Map<String, String> map = new HashMap<String, String>();
        // An empty result still closes the cursor and returns an empty map instead of reading a
        // missing row.
        if (cursor.getCount() == 0) {
            cursor.close();
            return map;
        }
        
        String[] columns = cursor.getColumnNames();
        for(int i = 0; i < columns.length; i++) {
            map.put(columns[i], cursor.getString(i));
        }
        cursor.close();
        return map;
    }
    

    /**
     * cursor(multiple) to map list
     * 
     * @param cursor
     * @return map list (no data return empty list)
     */
    public static List<Map<String, String>> cursor2maplist(Cursor cursor) {
        // Walks every row from the first, one map per row, using getCount for the number of steps;
        // an empty cursor yields an empty list. The cursor is closed at the end.
        cursor.moveToFirst();
        int maxCount = cursor.getCount();
        String[] columns = cursor.getColumnNames();
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for(int i = 0; i < maxCount; i++) {
            Map<String, String> map = new HashMap<String, String>();
            for(int j = 0; j < columns.length; j++) {
                map.put(columns[j], cursor.getString(j));
            }
            list.add(map);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }
    
    
    /**
     * @param context
     * @return preference directory name
     */
    public static String getPreferenceDirectory(Context context) {
        // Builds the shared_prefs directory under the fixed "/data/data/" root and the app's
        // package, e.g. "/data/data/com.example.app/shared_prefs/".
        StringBuilder sbuf = new StringBuilder();
        sbuf.append("/data/data/");
        sbuf.append(context.getPackageName());
        sbuf.append("/shared_prefs/");
        return sbuf.toString();
    }
    
    
    /**
     * @param context
     * @return default shared preference file path
     */
    public static String getDefaultSharedPreferencesPath(Context context) {
        // Appends the default preference file name, package + "_preferences.xml", e.g.
        // "/data/data/com.example.app/shared_prefs/com.example.app_preferences.xml".
        StringBuilder sbuf = new StringBuilder();
        sbuf.append(getPreferenceDirectory(context));
        sbuf.append(context.getPackageName());
        sbuf.append("_preferences.xml");
        return sbuf.toString();
    }
    
    
    /**
     * preference file clear
     * 
     * @param context
     * @return result true/false
     */
    public static boolean clearPreferences(Context context) {
        // Clears only the default preference file. commit writes at once and returns whether the
        // write worked.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.clear();
        return editor.commit();
    }

    
    /**
     * ListPreferanceListener set
     * 
     * @param activity
     * @param listName
     * @param entryArrayName
     * @param defaultTextResourceId
     * @param summaryTextResuourceId
     */
    public static void setListPreferenceUpdateSummary(final PreferenceActivity activity, String listName,
            final String entryArrayName, final int defaultTextResourceId, final int summaryTextResuourceId) {
        // Shows the summary for the current value right away, then refreshes it on each change.
        // The preference must exist and be a ListPreference, or the cast or the getValue call
        // fails.
        final ListPreference pref = (ListPreference)activity.findPreference(listName);
        updateSummaryText(activity, pref, entryArrayName, pref.getValue(), defaultTextResourceId, summaryTextResuourceId);
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object value) {
                String currentValueString = ((ListPreference)preference).getValue();
                // The summary is rebuilt only when the new value is non-null and differs from the
                // stored one; returning true always lets the change be saved.
                if (value != null && !value.equals(currentValueString)) {
                    updateSummaryText(activity, preference, entryArrayName, 
                            (String)value, defaultTextResourceId, summaryTextResuourceId);
                }
                return true;
            }
        });

    }
    
    
    /* update ListPreference summary text */
    private static void updateSummaryText(
            Context context, Preference preference, String entryArrayName, String value,
            int defaultTextResourceId, int summaryTextResuourceId) {
        // The entry title comes from the arrays named entryArrayName with "_key" and "_val"
        // suffixes. An unknown value gives "" and falls back to the default text resource.
        String titleName = FenvaDorAndroidUtil.getKeyValueEntryValue(context, entryArrayName, value, "");
        if (FenvaDorUtil.isNullOrNone(titleName)) {
            titleName = context.getResources().getString(defaultTextResourceId);
        }
        // The summary resource is a format string with the title as its single argument, e.g.
        // "Mode: %s" with title "Fast" gives "Mode: Fast".
        String newSummary = context.getResources().getString(summaryTextResuourceId, titleName);
        preference.setSummary(newSummary);
        if (debug > 2) Log.v("HOGE", "list=" + value + "(" + titleName + ")");
    }

    
    /**
     * shared preference remove value
     * 
     * @param context
     * @param prefName
     * @param key
     * @return result true/false
     */
    public static boolean removePreferenceValue(Context context, String prefName, String key) {
        // Works on a named private preference file rather than the default one; commit returns
        // whether the removal was written.
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.remove(key);
        return editor.commit();
    }
    
    
    /**
     * shared preference set value
     * 
     * @param context
     * @param prefName
     * @param key
     * @param value
     * @return result true/false
     */
    public static boolean setPreferenceValue(Context context, String prefName, String key, String value) {
        // Stores a string in the named private file and returns the synchronous commit result.
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putString(key, value);
        return editor.commit();
    }
    
    
    /**
     * shared preference set value
     * 
     * @param context
     * @param key
     * @param value
     * @return result true/false
     */
    public static boolean setPreferenceValue(Context context, String key, boolean value) {
        // Writes a boolean to the default preference file with a synchronous commit.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }
    
    
    /**
     * shared preference set value
     * 
     * @param context
     * @param key
     * @param value
     * @return result true/false
     */
    public static boolean setPreferenceValue(Context context, String key, String value) {
        // Writes a string to the default preference file with a synchronous commit.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putString(key, value);
        return editor.commit();
    }
    
    
    /**
     * shared preference set value
     * ("true"/"false" values are stored as boolean)
     *
     * @param context
     * @param map
     * @return result true/false
     */
    public static boolean setPreferenceValue(Context context, Map<String, String> map) {
        // All entries go through one editor and one commit, so they are written together. Values
        // exactly "true" or "false" become booleans, e.g. "True" stays a string; keys for which
        // FenvaDorUtil.isNullOrNone is true are skipped.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        for(Map.Entry<String, String> entry: map.entrySet()) {
            String key = entry.getKey();
            if (FenvaDorUtil.isNullOrNone(key)) continue;
            String value = entry.getValue();
            if ("true".equals(value)) {
                editor.putBoolean(key, true);
            } else if ("false".equals(value)) {
                editor.putBoolean(key, false);
            } else {
                editor.putString(key, value);
            }
        }
        return editor.commit();
    }

    
    /**
     * shared preference get value
     * 
     * @param context
     * @param prefName
     * @param key
     * @param defaultValue
     * @return value
     */
    public static String getPreferenceValue(Context context, String prefName, String key, String defaultValue) {
        // Reads a string from the named private file; a key stored with another type makes
        // getString throw ClassCastException.
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return pref.getString(key, defaultValue);
    }
    
    
    /**
     * shared preference get value
     * 
     * @param context
     * @param key
     * @param defaultValue
     * @return value
     */
    public static String getPreferenceValue(Context context, String key, String defaultValue) {
        // Reads a string from the default preference file, with the same type rule as the
        // named-file variant.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(key, defaultValue);
    }
    
    
    /**
     * shared preference get value
     * 
     * @param context
     * @param key
     * @param defaultValue
     * @return value
     */
    public static boolean getPreferenceValue(Context context, String key, boolean defaultValue) {
        // Reads a boolean from the default preference file; this matches values saved as
        // "true"/"false" by the map overload.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(key, defaultValue);
    }
    
    
    /**
     * background process kill. 
     * (killBackgroundProcesses, falls back to restartPackage)
     * 
     * @param context
     * @param packageName
     * @return result flag
     */
    public static boolean killBackgroundProcesses(Context context, String packageName) {
        // Calls killBackgroundProcesses by reflection. Any failure there, whether the method is
        // missing or the call is refused, falls back to restartPackage. Only when both throw is
        // the result false.
        boolean result;
        try {
            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            Method method = ActivityManager.class.getMethod("killBackgroundProcesses", new Class[] { String.class });
            method.invoke(activityManager, packageName);
            result = true;
        } catch (Exception ex1) {
            try {
                ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                Method method = ActivityManager.class.getMethod("restartPackage", new Class[] { String.class });
                method.invoke(activityManager, packageName);
                result = true;
            } catch (Exception ex2) {
                result = false;
            }
        }
        return result;
    }
    
    
    /**
     * set activity full size
     * 
     * @param activity
     * @param isFullWidth
     * @param isFullHeight
     */
    public static void setFullSize(Activity activity, boolean isFullWidth, boolean isFullHeight) {
        // Only the chosen dimensions become MATCH_PARENT; the others keep their current values.
        // setAttributes is needed because changing the fetched params alone does not update the
        // window.
        WindowManager.LayoutParams windowParams = activity.getWindow().getAttributes();
        if (isFullWidth) windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        if (isFullHeight) windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        activity.getWindow().setAttributes(windowParams);        
    }
    
    
    /**
     * put intent extra map to extra
     * 
     * @param intent
     * @param intentExtraMap
     */
    public static void putIntentExtra(Intent intent, Map<String, Object> intentExtraMap) {
        // The first matching instanceof branch wins, so order matters: String is tested before
        // CharSequence and Parcelable[] before Serializable. A null value matches no branch and is
        // skipped. A null map does nothing.
        if (intentExtraMap == null) return;
        for(String key: intentExtraMap.keySet()) {
            Object value = intentExtraMap.get(key);
            if (value instanceof double[]) {
                intent.putExtra(key, (double[])value);
            } else if (value instanceof Integer) {
                intent.putExtra(key, (Integer)value);
            } else if (value instanceof String) {
                intent.putExtra(key, (String)value);
            } else if (value instanceof CharSequence) {
                intent.putExtra(key, (CharSequence)value);
            } else if (value instanceof Character) {
                intent.putExtra(key, (Character)value);
            } else if (value instanceof Bundle) {
                intent.putExtra(key, (Bundle)value);
            } else if (value instanceof Parcelable[]) {
                intent.putExtra(key, (Parcelable[])value);
            } else if (value instanceof Serializable) {
                intent.putExtra(key, (Serializable)value);
            } else if (value instanceof int[]) {
                intent.putExtra(key, (int[])value);
            } else if (value instanceof Float) {
                intent.putExtra(key, (Float)value);
            } else if (value instanceof byte[]) {
                intent.putExtra(key, (byte[])value);
            } else if (value instanceof long[]) {
                intent.putExtra(key, (long[])value);
            } else if (value instanceof Parcelable) {
                intent.putExtra(key, (Parcelable)value);
            } else if (value instanceof float[]) {
                intent.putExtra(key, (float[])value);
            } else if (value instanceof Long) {
                intent.putExtra(key, (Long)value);
            } else if (value instanceof String[]) {
                intent.putExtra(key, (String[])value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean)value);
            } else if (value instanceof boolean[]) {
                intent.putExtra(key, (boolean[])value);
            } else if (value instanceof Short) {
                intent.putExtra(key, (Short)value);
            } else if (value instanceof Double) {
                intent.putExtra(key, (Double)value);
            } else if (value instanceof short[]) {
                intent.putExtra(key, (short[])value);
            } else if (value instanceof Byte) {
                intent.putExtra(key, (Byte)value);
            } else if (value instanceof char[]) {
                intent.putExtra(key, (char[])value);
            } else if (value instanceof CharSequence[]) {
                intent.putExtra(key, (Serializable)(CharSequence[])value);
            }
        }
    }


    /**
     * Uri to Map
     * 
     * @param context
     * @param uri
     * @param mode
     * @return map
     */
    public static Map<String, String> uri2map(Context context, Uri uri, String mode) {
        // Only mode "image" is handled: it queries the MediaStore image columns for the URI and
        // turns the first row into a map. Any other mode returns null.
        if ("image".equals(mode)) {
            String[] projection = {
                    "_data", "date_added", "date_modified", "_display_name", "mime_type", "_size", "title",
                    "bucket_display_name", "bucket_id", "datetaken", "description", "isprivate", "latitude",
                    "longitude", "mini_thumb_magic", "orientation", "picasa_id"};
            Cursor cursor = MediaStore.Images.Media.query(context.getContentResolver(), uri, projection, null, null);
            // Moves to the first row before reading and closes the cursor; an empty result gives
            // an empty map.
            return cursor2map(cursor, true);
        } else {
            return null;
        }
    }
    
    
    /**
     * Debug用の文字列取得（バンドル）
     * 
     * @param bundle
     * @param separator separator: "\n or ," 
     * @return 文字列
     */
    public static String getDebugText(Bundle bundle, String separator) {
        // Joins "key=value" pairs with the separator, placing it only between pairs, e.g. a=1 and
        // b=2 with "," give "a=1,b=2". The order follows the bundle's key set. A null bundle gives
        // null.
        if (bundle == null) return null;

        StringBuilder sbuf = new StringBuilder();
        for(String key: bundle.keySet()) {
            if (sbuf.length() != 0) sbuf.append(separator);
            sbuf.append(key);
            sbuf.append("=" + bundle.get(key));
        }
        return sbuf.toString();
    }


    /**
     * Debug用の文字列取得（Uri）
     * 
     * @param context
     * @param uri
     * @param mode
     * @param separator separator: "\n or ," 
     * @return 文字列
     */
    public static String getDebugText(Context context, Uri uri, String mode, String separator) {
        // Returns null when uri2map cannot handle the mode; otherwise formats the row map with
        // FenvaDorUtil.getDebugText.
        Map<String, String> map = uri2map(context, uri, mode);
        if (map != null) {
            return FenvaDorUtil.getDebugText(map, separator);
        } else {
            return null;
        }
    }
    
    
    /**
     * Debug用の文字列取得（ContentValues）
     * 
     * @param cv
     * @param separator separator: "\n or ," 
     * @return 文字列
     */
    public static String getDebugText(ContentValues cv, String separator) {
        // Converts every value to its string form first, then formats the map with
        // FenvaDorUtil.getDebugText.
        Map<String, String> map = cv2map(cv);
        if (map != null) {
            return FenvaDorUtil.getDebugText(map, separator);
        } else {
            return null;
        }
    }
    
    
    /**
     * Map（String）
     * 
     * @param cv
     * @return map
     */
    public static Map<String, String> cv2map(ContentValues cv) {
        // String form: every value becomes its toString, and null stays null.
        return cv2map(cv, true);
    }


    /**
     * Map（Objectの場合）
     * 
     * @param cv
     * @param isString
     * @return map
     */
    @SuppressWarnings("unchecked")
    public static Map cv2map(ContentValues cv, boolean isString) {
        // With isString true, values become toString results, keeping null. Otherwise the
        // supported boxed types and byte[] are kept as they are and anything else goes through
        // String.valueOf, so a null value becomes the text "null" in that mode.
        Map map = new HashMap();
        for(Map.Entry<String, Object> entry: cv.valueSet()) {
            Object value = entry.getValue();
            if (isString) {
                String str;
                if (value == null) {
                    str = null;
                } else {
                    str = value.toString();
                }
                map.put(entry.getKey(), str);
            } else {
                if (value instanceof Byte) {
                    map.put(entry.getKey(), (Byte)value);
                } else if (value instanceof Integer) {
                    map.put(entry.getKey(), (Integer)value);
                } else if (value instanceof Float) {
                    map.put(entry.getKey(), (Float)value);
                } else if (value instanceof Short) {
                    map.put(entry.getKey(), (Short)value);
                } else if (value instanceof byte[]) {
                    map.put(entry.getKey(), (byte[])value);
                } else if (value instanceof Double) {
                    map.put(entry.getKey(), (Double)value);
                } else if (value instanceof Long) {
                    map.put(entry.getKey(), (Long)value);
                } else if (value instanceof Boolean) {
                    map.put(entry.getKey(), (Boolean)value);
                } else {
                    map.put(entry.getKey(), String.valueOf(value));
                }
            }
        }
        return map;
    }
    
    
    /**
     * ContentValues
     * 
     * @param map
     * @return cv
     */
    @SuppressWarnings("unchecked")
    public static ContentValues map2cv(Map map) {
        // Reverse of cv2map: supported boxed types and byte[] keep their type in the
        // ContentValues, and everything else, Strings included, is stored through String.valueOf.
        // A null value is therefore stored as the text "null", not as SQL NULL.
        ContentValues cv = new ContentValues();
        for(Map.Entry<String, Object> entry: ((Set<Map.Entry>)map.entrySet())) {
            Object value = entry.getValue();
            if (value instanceof Byte) {
                cv.put(entry.getKey(), (Byte)value);
            } else if (value instanceof Integer) {
                cv.put(entry.getKey(), (Integer)value);
            } else if (value instanceof Float) {
                cv.put(entry.getKey(), (Float)value);
            } else if (value instanceof Short) {
                cv.put(entry.getKey(), (Short)value);
            } else if (value instanceof byte[]) {
                cv.put(entry.getKey(), (byte[])value);
            } else if (value instanceof Double) {
                cv.put(entry.getKey(), (Double)value);
            } else if (value instanceof Long) {
                cv.put(entry.getKey(), (Long)value);
            } else if (value instanceof Boolean) {
                cv.put(entry.getKey(), (Boolean)value);
            } else {
                cv.put(entry.getKey(), String.valueOf(value));
            }
        }
        return cv;
    }
    
    
    /**
     * ビューの描画リソースを（再帰的に）解放する
     * 
     * @param view
     */
    public static final void cleanupView(View view) {
        // Drops the drawable references held by image and seek bar views, then the background of
        // every view. ImageButton is tested before ImageView although both get the same treatment.
        if(view instanceof ImageButton) {
            ImageButton ib = (ImageButton)view;
            ib.setImageDrawable(null);
        } else if(view instanceof ImageView) {
            ImageView iv = (ImageView)view;
            iv.setImageDrawable(null);
        } else if(view instanceof SeekBar) {
            SeekBar sb = (SeekBar)view;
            sb.setProgressDrawable(null);
            sb.setThumb(null);
        }
        view.setBackgroundDrawable(null);

        // Recurses through all children so a whole layout tree can be released from its root view.
        if(view instanceof ViewGroup) {
            final ViewGroup v = (ViewGroup)view;
            int count = v.getChildCount();
            for(int i = 0; i < count; i++) {
                cleanupView(v.getChildAt(i));
            }
        }
    }
    

    /**
     * インストーラ表示.
     * @param context
     * @param packageName
     * @return
     */
    public static boolean showInstaller(Context context, String packageName) {
        // Opens the store details page for the package through a view intent.
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it. If no app handles the
        // intent, the exception is printed and false is returned.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        try {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    

    /**
     * 指定パッケージ名がインストールされているか判断.
     * @param context
     * @param patckageName
     * @return インストールされているか否か
     */
    public static boolean isPackageInstall(Context context, String patckageName) {
        boolean isInstalled = false;
        try {
            // getApplicationInfo throws NameNotFoundException for packages that are not installed,
            // which leaves the result false.
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(patckageName, PackageManager.GET_META_DATA);
            if (app != null) {
                isInstalled = true;
            }
        } catch (NameNotFoundException e) {
            // パッケージがない場合は、「NameNotFoundException」発生
            // 何もしない。
        }
        return isInstalled;
    }
    
    
    /**
     * ショートカットを設定する。
     * @param context
     * @param intent
     * @param shortcutName
     * @param resouceId
     */
    public static void makeShortCut(Context context, Intent intent, String shortcutName, int resouceId) {
        // Sends the launcher's install-shortcut broadcast with the target intent, name and icon
        // resource from this app. It is fire-and-forget, so nothing reports whether a launcher
        // created the shortcut.
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(context, resouceId);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
        shortcut.putExtra("duplicate", false); // 重複インストール禁止
        context.sendBroadcast(shortcut);
    }
}
