/*
 * Shows a map with one pin for each measurement step that has GPS data, and saves a JPEG snapshot
 * of that map into the measurement's folder. onCreate loads the measurement from the intent and
 * builds saveDataList from its steps, then asks for the map asynchronously. onMapReady centres the
 * camera on the first located step and adds the pins. The save button hides the pins' info
 * windows, snapshots the map and writes the file with a timestamp and hash. It then stores the
 * step data, setting RESULT_OK only when that store succeeds. Leaving without saving, by the back
 * key or the action-bar back, asks for confirmation first.
 */
package com.syverel.dpm.func.energycheck;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorImageUtil;
import com.fenvador.android.util.FenvaDorSecurityUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnergyCheckMapActivity extends AppCompatActivity implements OnMapReadyCallback, TaskCompleteListener {

    /**
     * Level 2 logs the snapshot result, which needs a level above 1, but not the task modes, which
     * need a level above 2.
     */
    private int debug = 2;

    protected MeasurementData measurementData = null;
    /**
     * Index i here is step i+1 elsewhere: it picks the drawable map_pin(i+1), the step title and
     * the channel choice in onMapReady.
     */
    protected List<KeyValueEntry> saveDataList = new ArrayList<KeyValueEntry>();

    private GoogleMap mMap;
    /**
     * Filled in onMapReady at the same index as saveDataList; steps without a location leave their
     * slot null, which the save button checks before hiding info windows.
     */
    private Marker[] marker = new Marker[4];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.function_energycheck_map);

        // EXTRAからmeasurementData を取得する
        Intent intent = getIntent();
        // A parcelled measurement takes priority; the ID extra is only used to look the
        // measurement up when no parcel was passed.
        if (intent != null) {
            measurementData = intent.getParcelableExtra("EXTRA_MEASUREMENT");
            if (measurementData == null) {
                String measurementID = intent.getStringExtra("EXTRA_MEASUREMENT_ID");
                if (!FenvaDorUtil.isNullOrNone(measurementID)) {
                    measurementData = AppUtil.getMeasurementData(this, measurementID);
                }
            }
        }
        // With no measurement there is nothing to show or save, so the screen closes before any
        // view or map setup.
        if (measurementData == null) {
            finish();
            return;
        }

        // EnergyCheckUtil.getStepList()
        saveDataList.addAll(EnergyCheckUtil.getStepList(getApplicationContext(), measurementData, true));

        // タイトルを設定する
        setTitle(R.string.function_energycheck_button_create_map);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.EnergyCheckMapLayout);
        // onMapReady may run well after onCreate, so mMap stays null until then and the save
        // button checks for that.
        mapFragment.getMapAsync(this);

        // ヘッダーを整える
        View view = AppUtil.initActionBar(this, null, this).getCustomView();
        view.findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);

        // 「保存」ボタン、ヘッダータップ時は位置情報のある最初のステップへ移動
        findViewById(R.id.SaveButton).setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v) {
                onClickSaveButton();
            }
        });
        // Tapping the header pans to the first step that has a location, keeping the current zoom
        // because zoom 0 is passed.
        findViewById(R.id.ActionFrameLayout).setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v) {
                for ( int i = 0; i < saveDataList.size(); i++) {
                    if ( moveToStepLocation(i, 0) ) {
                        break;
                    }
                }
                return;
            }
        });
    }
    /**
     * Returns false when step i has no usable location: no gps list, fewer than 11 entries, or
     * empty latitude or longitude. It returns true even if the map is not ready yet. Zoom 0 only
     * pans; any other value zooms to the fixed level 17, so the number passed in is not used as a
     * level.
     */
    private boolean moveToStepLocation(int i, float zoom) {
        KeyValueEntry keyValueEntry = saveDataList.get(i);
        @SuppressWarnings("unchecked")
        List<String> gpsData = (List<String>) keyValueEntry.optionMap.get("gps");
        if (gpsData == null || gpsData.size() < 11 || FenvaDorUtil.isNullOrNone(gpsData.get(0)) || FenvaDorUtil.isNullOrNone(gpsData.get(1)) ) {
            return false;
        }
        // Text that does not parse falls back to 0.0.
        double latitude = FenvaDorUtil.s2d(gpsData.get(0), 0.0);
        double longitude = FenvaDorUtil.s2d(gpsData.get(1), 0.0);
        LatLng location = new LatLng(latitude, longitude);
        if (mMap != null) {
            if ( zoom == 0 ) {
                mMap.moveCamera(CameraUpdateFactory.newLatLng(location));
            } else {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 17));
            }
        }
        return true;
    }
    protected void onClickSaveButton() {

        // Without a target folder the screen closes without saving and without setting a result.
        if (FenvaDorUtil.isNullOrNone((String) measurementData.get("folder"))) {
            finish();
            return;
        }

        if (mMap == null) {
            FenvaDorAndroidUtil.showToast(this, getString(R.string.common_image_save_failed));
            return;
        }

        // Open info windows are hidden first so they do not show in the snapshot.
        for (int i = 0; i < marker.length; i++) {
            if (marker[i] != null) {
                marker[i].hideInfoWindow();
            }
        }
        mMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                String folder = (String) measurementData.get("folder");

                File folderFile = new File(AppUtil.getDataSavePath(getApplicationContext(), folder));
                // Creates the measurement folder if it is not there yet, before the file is
                // written.
                folderFile.mkdirs();

                File mapFile = new File(folderFile, "mappic.jpg");
                // Saved as JPEG at quality 90 under the fixed name mappic.jpg, which is also
                // recorded in the measurement.
                boolean resultOK = FenvaDorImageUtil.screenShot(bitmap, mapFile.toString(), Bitmap.CompressFormat.JPEG, 90);
                if (debug > 1) {
                    Log.v("HOGE", "screenShot=" + resultOK);
                }
                if (resultOK) {
                    // timestamp を設定する
                    String timeStamp = AppUtil.getDateTime();
                    measurementData.put("energycheck_maptime", timeStamp);
                    measurementData.put("energycheck_mappicture", "mappic.jpg");
                    // The hash is first cleared to empty text, so if hashing throws, the empty
                    // value is what gets saved.
                    measurementData.put("energycheck_maphash", "");
                    String hashSeed = getResources().getString(R.string.function_energycheck_hash_seed);
                    try {
                        String fileHash = FenvaDorSecurityUtil.sha1sum(mapFile);
                        // Chains the file's SHA-1 with the timestamp and the seed, for example
                        // fileHash#timeStamp@seed, so the hash binds the picture to its save time.
                        String mapHash = FenvaDorSecurityUtil.sha1sum(fileHash + "#" + timeStamp + "@" + hashSeed);
                        measurementData.put("energycheck_maphash", mapHash);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The screen finishes whether or not this store succeeds; only success reports
                    // RESULT_OK.
                    if (EnergyCheckUtil.saveData(getApplicationContext(), measurementData, saveDataList, hashSeed)) {
                        setResult(RESULT_OK);
                    }
                }

                finish();

                return;
            }
        });
    }
    @Override
    public void onMapReady(GoogleMap googleMap) {

        final EnergyCheckMapActivity mContext = this;

        mMap = googleMap;

        // Info windows show the bold title, then the snippet's first line in gray, then its second
        // line bold at 1.2 times that size. A marker with an empty title gets null, and
        // getInfoWindow always returns null.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoContents(Marker marker) {

                // タイトルが空の時は表示しない
                if (FenvaDorUtil.isNullOrNone(marker.getTitle())) {
                    return null;
                }

                LinearLayout info = new LinearLayout(mContext);
                info.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(mContext);
                title.setTextColor(Color.BLACK);
                title.setGravity(Gravity.CENTER);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(marker.getTitle());

                // The snippet is built below as the measure time, then a newline, then the value,
                // so details[0] is the time and details[1] is the value.
                String[] details = FenvaDorUtil.getStrings(marker.getSnippet(), "\n");

                TextView snippet1 = new TextView(mContext);
                snippet1.setTextColor(Color.GRAY);
                snippet1.setText(details[0]);
                float snippet1Size = snippet1.getTextSize();

                TextView snippet2 = new TextView(mContext);
                snippet2.setTextColor(Color.BLACK);
                snippet2.setGravity(Gravity.CENTER);
                snippet2.setTypeface(null, Typeface.BOLD);
                snippet2.setText(details[1]);
                snippet2.setTextSize(TypedValue.COMPLEX_UNIT_PX, snippet1Size * 1.2f);

                info.addView(title);
                info.addView(snippet1);
                info.addView(snippet2);

                return info;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }
        });

        // On first display the camera centres on the first located step at zoom 17.
        for ( int i = 0; i < saveDataList.size(); i++) {
            if ( moveToStepLocation(i, 17) ) {
                break;
            }
        }
        // Steps without a usable location are skipped with the same test as moveToStepLocation, so
        // pins keep their step numbers even when there are gaps.
        for (int i = 0; i < saveDataList.size(); i++) {
            KeyValueEntry keyValueEntry = saveDataList.get(i);
            @SuppressWarnings("unchecked")
            List<String> gpsData = (List<String>) keyValueEntry.optionMap.get("gps");
            if (gpsData == null || gpsData.size() < 11 || FenvaDorUtil.isNullOrNone(gpsData.get(0)) || FenvaDorUtil.isNullOrNone(gpsData.get(1)) ) {
                continue;
            }
            double latitude = FenvaDorUtil.s2d(gpsData.get(0), 0.0);
            double longitude = FenvaDorUtil.s2d(gpsData.get(1), 0.0);
            LatLng markedPoint = new LatLng(latitude, longitude);
            // Each pin's drawable is picked by step number, e.g. index 0 gives map_pin1.
            int resId = FenvaDorAndroidUtil.getResourceId(this, "drawable", "map_pin" + (i + 1));
            Map<String, Object> valueMap = null;
            // 4番目のステップは ch3 の値を表示する
            if ((i + 1) == 4) {
                valueMap = (Map<String, Object>) keyValueEntry.optionMap.get("ch3");
            } else {
                valueMap = (Map<String, Object>) keyValueEntry.optionMap.get("ch1");
            }
            if (valueMap == null) {
                valueMap = new HashMap<String, Object>();
            }

            String measureTime = FenvaDorUtil.replaceIfTxt((String) keyValueEntry.optionMap.get("measuretime"), null, "");
            String realValue = FenvaDorUtil.replaceIfTxt((String) valueMap.get("value"), null, "");
            String unitPrefix = FenvaDorUtil.replaceIfTxt((String) valueMap.get("si"), null, "");
            String unit = FenvaDorUtil.replaceIfTxt((String) valueMap.get("unit"), null, "");

            // The second snippet line joins the value, SI prefix and unit, e.g. value "12.3", si
            // "k", unit "W" gives "12.3kW".
            marker[i] = mMap.addMarker(new MarkerOptions()
                    .position(markedPoint)
                    .title(EnergyCheckUtil.getStepTitle(this, (i + 1), true))
                    .snippet(measureTime + '\n' + realValue + unitPrefix + unit)
                    .icon(BitmapDescriptorFactory.fromResource(resId)));
        }
    }

    @Override
    public void onBackPressed() {
        // The back key does not close the screen directly; it asks first, like the action-bar
        // back.
        showNoMapConfirmDialog();
    }
    // 地図を保存せずに戻ることを確認するダイアログ
    private void showNoMapConfirmDialog() {
        // Confirming closes the screen with a slide-out animation and no result set; cancel just
        // dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.common_confirm)
                .setMessage(R.string.function_energycheck_no_map_confirm_dialog_message)
                .setPositiveButton(R.string.common_back, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }
    /**
     * TaskMode 処理
     *
     * @param map
     */
    @Override
    public void taskCompleted(Map<String, ?> map) {

        String taskMode = (String) map.get("TASK_MODE");
        if (debug > 2) {
            Log.v("HOGE", "taskMode=" + taskMode + "@" + this.getClass().getSimpleName());
        }

        // Only the action-bar back mode is acted on; other task modes are logged at debug level 3
        // and above, then ignored.
        if ("TASK_MODE_BACK_FROM_ACTION_BAR".equals(taskMode)) {
            showNoMapConfirmDialog();
        }

        return;
    }
}
