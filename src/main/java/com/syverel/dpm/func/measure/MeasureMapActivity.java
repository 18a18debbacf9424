/*
 * onCreate loads the measurement, from the parcel or by id, together with its rows, then asks for
 * the map asynchronously. onMapReady centres on the first row with a position and adds the pins.
 * Save closes the pins' info windows, then takes a snapshot. The snapshot is written as a JPEG in
 * the measurement's data folder and saveMapImage records it. The screen then closes whether saving
 * worked or not, with a result only on success. Leaving by either back route goes through a
 * confirm dialog and gives no result.
 */
package com.syverel.dpm.func.measure;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorImageUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows each row of a general measurement that has a GPS fix as a pin numbered like the data
 * list. Save stores a snapshot of the map as the measurement's map image (map_image in the data
 * file, general_map_image on the measurement) and returns its file name as EXTRA_RESULT.
 */
public class MeasureMapActivity extends AppCompatActivity implements OnMapReadyCallback, TaskCompleteListener {

    /**
     * Above 1, the result of writing the snapshot file is logged.
     */
    private int debug = 2;

    protected MeasurementData measurementData = null;
    /**
     * The measurement's rows in data-list order; pin numbers and the gps count come from this
     * list.
     */
    protected List<KeyValueEntry> saveDataList = new ArrayList<KeyValueEntry>();

    private GoogleMap mMap;
    /**
     * Kept so Save can close their info windows.
     */
    private List<Marker> markerList = new ArrayList<Marker>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.function_measure_map);

        Intent intent = getIntent();
        if (intent != null) {
            // A passed measurement wins; the id is looked up only when none was passed.
            measurementData = intent.getParcelableExtra("EXTRA_MEASUREMENT");
            if (measurementData == null) {
                String measurementID = intent.getStringExtra("EXTRA_MEASUREMENT_ID");
                if (!FenvaDorUtil.isNullOrNone(measurementID)) {
                    measurementData = AppUtil.getMeasurementData(this, measurementID);
                }
            }
        }
        // Without a measurement nothing can be shown or saved.
        if (measurementData == null) {
            finish();
            return;
        }
        List<KeyValueEntry> dataList = AppUtil.getDataList(getApplicationContext(), measurementData);
        // A null data list leaves no rows, so the map opens without pins and the camera is not
        // moved.
        if (dataList != null) {
            saveDataList.addAll(dataList);
        }

        setTitle(R.string.function_energycheck_button_create_map);

        // The map arrives in onMapReady; until then (or where Play services can't give one) mMap
        // stays null and Save reports that no image could be made.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.MeasureMapLayout);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        View view = AppUtil.initActionBar(this, null, this).getCustomView();
        view.findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);

        findViewById(R.id.SaveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSaveButton();
            }
        });
        // 位置情報のある最初の行へ移動
        findViewById(R.id.ActionFrameLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recentres on the first row with a fix, keeping the current zoom. It does nothing
                // before the map is ready or when no row has a fix.
                LatLng location = getFirstLocation();
                if (mMap != null && location != null) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(location));
                }
            }
        });
    }

    /**
     * A row's position, or null when its gps list lacks a latitude or longitude.
     */
    private LatLng getLocation(KeyValueEntry entry) {
        List<String> gps = (List<String>) entry.optionMap.get("gps");
        // gps holds latitude then longitude as text; for example, 35.68 and 139.76 give that
        // LatLng. A one-element list or a blank part gives null, so the row gets no pin. Non-blank
        // text that doesn't parse takes the fallback 0.0.
        if (gps == null || gps.size() < 2 || FenvaDorUtil.isNullOrNone(gps.get(0)) || FenvaDorUtil.isNullOrNone(gps.get(1))) {
            return null;
        }
        return new LatLng(FenvaDorUtil.s2d(gps.get(0), 0.0), FenvaDorUtil.s2d(gps.get(1), 0.0));
    }

    private LatLng getFirstLocation() {
        for (int i = 0; i < saveDataList.size(); i++) {
            LatLng location = getLocation(saveDataList.get(i));
            if (location != null) {
                return location;
            }
        }
        return null;
    }

    protected void onClickSaveButton() {
        // A measurement without a data folder has nowhere to store the image, so the screen closes
        // with no result.
        if (FenvaDorUtil.isNullOrNone((String) measurementData.get("folder"))) {
            finish();
            return;
        }
        if (mMap == null) {
            FenvaDorAndroidUtil.showToast(this, getString(R.string.common_image_save_failed));
            return;
        }
        // Open info windows are closed before the snapshot is taken.
        for (int i = 0; i < markerList.size(); i++) {
            markerList.get(i).hideInfoWindow();
        }
        mMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                // Every save uses this one file name in the measurement's folder.
                String mapImage = "mappic.jpg";
                File folderFile = new File(AppUtil.getDataSavePath(getApplicationContext(), (String) measurementData.get("folder")));
                // The folder may not exist yet on a first save.
                folderFile.mkdirs();
                boolean resultOK = FenvaDorImageUtil.screenShot(bitmap, new File(folderFile, mapImage).toString(), Bitmap.CompressFormat.JPEG, 90);
                if (debug > 1) Log.v("HOGE", "screenShot=" + resultOK);
                // Both the JPEG write (quality 90) and the data-file update must succeed for
                // RESULT_OK with the file name. Otherwise a toast shows and the screen closes with
                // no result set.
                if (resultOK && saveMapImage(mapImage)) {
                    Intent intent = getIntent();
                    intent.putExtra("EXTRA_RESULT", mapImage);
                    setResult(RESULT_OK, intent);
                } else {
                    FenvaDorAndroidUtil.showToast(MeasureMapActivity.this, getString(R.string.common_image_save_failed));
                }
                finish();
            }
        });
    }

    /**
     * Records the map image in the data file and on the measurement.
     */
    protected boolean saveMapImage(String mapImage) {
        try {
            // The whole data file is read, changed and written back, so its other fields are kept.
            Map<String, Object> writeData = (Map<String, Object>) AppUtil.file2json2map(AppUtil.getDataContentFile(getApplicationContext(), measurementData));
            writeData.put("map_image", mapImage);
            // gps_count is stored as text.
            writeData.put("gps_count", String.valueOf(MeasureUtil.getGpsCount(saveDataList)));
            measurementData.put("general_map_image", mapImage);
            // The method returns what setDataList returns, so a failed write makes Save report
            // failure.
            return AppUtil.setDataList(getApplicationContext(), measurementData, writeData);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        LatLng first = getFirstLocation();
        if (first != null) {
            // Zoom 17 frames the first fix closely. With no fix, the camera stays where the map
            // starts.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(first, 17));
        }
        // Pins are numbered like the data list: the first saved row is 1.
        for (int i = 0; i < saveDataList.size(); i++) {
            KeyValueEntry entry = saveDataList.get(i);
            LatLng location = getLocation(entry);
            if (location == null) {
                continue;
            }
            // $VALUE appends the row's SI prefix and unit to the value; for example, value 12.3
            // with si k and unit V gives 12.3kV, and null parts are left out.
            Map<String, Object> valueMap = (Map<String, Object>) entry.optionMap.get("$VALUE");
            String value = FenvaDorUtil.replaceIfTxt(entry.value, null, "");
            if (valueMap != null) {
                value += FenvaDorUtil.replaceIfTxt((String) valueMap.get("si"), null, "") + FenvaDorUtil.replaceIfTxt((String) valueMap.get("unit"), null, "");
            }
            String time = FenvaDorUtil.replaceIfTxt((String) entry.optionMap.get("time"), null, "");
            // i counts every row, so rows without a fix leave gaps: fixes on rows 1 and 3 give
            // pins 1 and 3.
            markerList.add(mMap.addMarker(new MarkerOptions()
                    .position(location)
                    .title(getString(R.string.common_data_no) + (i + 1))
                    .snippet(time + " " + value)));
        }
    }

    @Override
    public void onBackPressed() {
        // System back asks before leaving without a map.
        showNoMapConfirmDialog();
    }

    // 地図を保存せずに戻ることを確認するダイアログ
    private void showNoMapConfirmDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.common_confirm)
                .setMessage(R.string.function_energycheck_no_map_confirm_dialog_message)
                .setPositiveButton(R.string.common_back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Leaving here sets no result.
                        finish();
                        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    @Override
    public void taskCompleted(Map<String, ?> map) {
        // Action-bar back asks the same question as system back.
        if ("TASK_MODE_BACK_FROM_ACTION_BAR".equals(map.get("TASK_MODE"))) {
            showNoMapConfirmDialog();
        }
    }
}
