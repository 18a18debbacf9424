/*
 * Shows a measurement's saved map image in a zoomable view and offers to re-edit the map. onCreate
 * takes the measurement from a parcelable extra, or else looks it up by id, and finishes if
 * neither yields one. Tapping the action area asks for confirmation, clears the stored map image
 * and opens MeasureMapActivity through the result launcher. Whatever result that screen returns is
 * passed on, and this screen closes.
 */
package com.syverel.dpm.func.measure;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.func.energycheck.EnergyCheckUtil;
import com.syverel.dpm.view.TouchImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 測定のマップ画像を表示する画面
 *
 */
public class MeasureImageViewerActivity extends AppCompatActivity {
    /**
     * Any value above 2 turns on logging of the returned result.
     */
    private int debug = 1;

    protected MeasurementData measurementData = null;
    /**
     * Filled in onCreate with the measurement's step list, passing true as the flag.
     */
    protected List<KeyValueEntry> saveDataList = new ArrayList<KeyValueEntry>();
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started.
     */
    private ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (debug > 2) Log.v("HOGE", "onActivityResult : " + result.getResultCode() + " : " + result.getData());
                    // Passes the map screen's result code on to this screen's caller and closes
                    // this screen.
                    setResult(result.getResultCode());
                    finish();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.function_measure_image_viewer);

        Intent intent = getIntent();
        if(null != intent) {
            // The parcelable extra is tried first; the id extra is used only when that is missing
            // and the id is not null or none.
            measurementData = intent.getParcelableExtra("EXTRA_MEASUREMENT");
            if(null == measurementData) {
                String measurementId = intent.getStringExtra("EXTRA_MEASUREMENT_ID");
                if(!FenvaDorUtil.isNullOrNone(measurementId)) {
                    measurementData = AppUtil.getMeasurementData(this, measurementId);
                }
            }
        }
        // Without a measurement there is nothing to show, so the screen finishes before any views
        // are set up.
        if(null == measurementData) {
            finish();
            return;
        }
        saveDataList.addAll(EnergyCheckUtil.getStepList(getApplicationContext(), measurementData, true));

        setTitle(R.string.function_energycheck_map_viewer_title);

        View frameLayout = findViewById(R.id.ActionFrameLayout);
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMapConfirmDialog();
            }
        });

        // The file name in general_map_image is resolved against the measurement's content
        // location. If the file cannot be decoded, decodeFile returns null and the view is left
        // without a bitmap.
        String mapImage = (String)measurementData.get("general_map_image");
        TouchImageView imageView = findViewById(R.id.DataImageView);
        File file = AppUtil.getDataContentFile(getApplicationContext(), measurementData, mapImage);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        imageView.setImageBitmap(bitmap);
        // Limits pinch zoom to four times the fitted size.
        imageView.setMaxZoom(4f);

        // アクションバーの初期化
        AppUtil.initActionBar(this, null).getCustomView().findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);
    }

    /**
     * マップを再編集するか確認するダイアログを表示する
     */
    private void showMapConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.common_confirm);
        builder.setMessage(R.string.function_energycheck_map_confirm_dialog_message);
        builder.setPositiveButton(R.string.function_energycheck_map_confirm_button_reedit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The stored map image is cleared before the map screen is opened.
                MeasureUtil.clearMapImage(getApplicationContext(), measurementData);

                // 画面遷移
                Intent intent = new Intent(getApplicationContext(), MeasureMapActivity.class);
                intent.putExtra("EXTRA_MEASUREMENT", measurementData);
                // Tells the map screen it was opened from the map viewer.
                intent.putExtra("EXTRA_REFERRER", "map");
                activityResultLauncher.launch(intent);
                // Slides the new screen in from the right, and this one out to the left.
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
