/*
 * Shows measurement images for an energy check, either the map picture or one of the numbered step
 * photos. onCreate loads the measurement from the intent, or finishes when there is none, and
 * reads the step list. The referrer extra is read as a number to choose the mode. Step mode wires
 * previous and next buttons to the nearest measured steps. Moving to another step starts a new
 * viewer and finishes this one. Comment edits come back through taskCompleted, which updates the
 * step entry and saves all steps. A result from the map screen is passed up to the caller before
 * this viewer closes.
 */
package com.syverel.dpm.func.energycheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.fragment.EditTextDialogFragment;
import com.syverel.dpm.view.TouchImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnergyCheckImageViewerActivity extends AppCompatActivity implements TaskCompleteListener {

    /**
     * At 1, none of the debug > 2 log checks in this class fire.
     */
    private int debug = 1;

    /**
     * Kept so the anonymous click listeners can pass this activity when starting the next viewer.
     */
    private Activity instance = null;

    protected MeasurementData measurementData = null;

    /**
     * Index i holds step i + 1. Steps 3 and 4 read indexes up to 3, so at least four entries are
     * needed there.
     */
    protected List<KeyValueEntry> saveDataList = new ArrayList<>();

    /**
     * One-based step number. Values below 1 mean map mode.
     */
    protected int stepIndex = -1;

    protected String refferer = null;

    protected EditText dataCommentEditText = null;

    /**
     * Each launcher must be registered during onCreate, before the activity starts, as AndroidX
     * requires for registerForActivityResult.
     */
    protected Map<Integer, ActivityResultLauncher<Intent>> activityResultLauncherMap = new HashMap<>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        // setContentView
        setContentView(R.layout.function_energycheck_image_viewer);

        initActivityResultLauncher();

        // 計測データの取得
        Intent intent = getIntent();
        if (intent != null) {
            refferer = intent.getStringExtra("EXTRA_REFERRER");
            // The parcelled measurement takes priority. The ID lookup is used only when no parcel
            // was passed.
            measurementData = intent.getParcelableExtra("EXTRA_MEASUREMENT");
            if (measurementData == null) {
                String measurementId = intent.getStringExtra("EXTRA_MEASUREMENT_ID");
                if (!FenvaDorUtil.isNullOrNone(measurementId)) {
                    measurementData = AppUtil.getMeasurementData(this, measurementId);
                }
            }
        }

        // 計測データが取得できない場合は終了する
        if (measurementData == null) {
            // Returning right away keeps the rest of onCreate from using a null measurement.
            finish();
            return;
        }

        // 保存データリストの取得
        saveDataList.addAll(EnergyCheckUtil.getStepList(getApplicationContext(), measurementData, true));

        // ステップ画像閲覧か否か
        stepIndex = FenvaDorUtil.s2i(refferer, 0);
        // Map mode hides the comment and navigation areas. Tapping the action area asks whether to
        // re-edit the map.
        if (stepIndex < 1) {

            // 表示タイトルの設定
            setTitle(R.string.function_energycheck_map_viewer_title);

            // CommentLinearLayoutとViewLinearLayoutを非表示にする
            findViewById(R.id.CommentLinearLayout).setVisibility(View.GONE);
            findViewById(R.id.ViewLinearLayout).setVisibility(View.GONE);

            View viewFrameLayout = findViewById(R.id.ActionFrameLayout);
            viewFrameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMapConfirmDialog();
                }
            });

            String optionPath = (String)measurementData.get("energycheck_mappicture");

            TouchImageView dataImageView = (TouchImageView) findViewById(R.id.DataImageView);
            Bitmap bitmap = BitmapFactory.decodeFile(AppUtil.getDataContentFile(getApplicationContext(), measurementData, optionPath).getAbsolutePath());
            dataImageView.setImageBitmap(bitmap);
            dataImageView.setMaxZoom(4f);

        } else {

            // Step mode hides the map action area and fills the title, image, time, comment and
            // navigation for the step.
            findViewById(R.id.ActionLinearLayout).setVisibility(View.GONE);
            initStepImage(stepIndex);
        }

        // ActionBarの初期化
        View actionBarView = AppUtil.initActionBar(this, null).getCustomView();
        View actionBarBackImageView = actionBarView.findViewById(R.id.ActionBarBackImageView);
        actionBarBackImageView.setVisibility(View.VISIBLE);
    }

    protected void initActivityResultLauncher() {
        activityResultLauncherMap.put(AppUtil.REQUEST_ENERGYCHECK_IMAGE_VIEWER, getActivityResultLauncher(AppUtil.REQUEST_ENERGYCHECK_IMAGE_VIEWER));
        activityResultLauncherMap.put(AppUtil.REQUEST_ENERGYCHECK_MAP, getActivityResultLauncher(AppUtil.REQUEST_ENERGYCHECK_MAP));
    }

    /**
     * prevIndex is a zero-based list index, and -1 disables the button. Otherwise idx converts it
     * to a step number passed as the referrer; for example, index 0 becomes "1".
     */
    private void initPrevView(final int prevIndex) {

        View prevDataFrameLayout = (View) findViewById(R.id.PrevDataFrameLayout);
        ImageView prevDataImageView = (ImageView) findViewById(R.id.PrevDataImageView);

        if (prevIndex == -1) {

            prevDataImageView.setImageResource(R.drawable.prev_data_disabled_icon);
            prevDataFrameLayout.setOnClickListener(null);
        } else {

            prevDataImageView.setImageResource(R.drawable.prev_data_icon);

            final int idx = prevIndex + 1;
            prevDataFrameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EnergyCheckUtil.startImageViewerActivity(instance, measurementData, String.valueOf(idx), activityResultLauncherMap.get(AppUtil.REQUEST_ENERGYCHECK_IMAGE_VIEWER), true);
                    // The current viewer finishes, so moving between steps does not stack
                    // activities.
                    finish();
                }
            });
        }
    }

    private void initNextView(final int nextIndex) {

        View nextDataFrameLayout = (View) findViewById(R.id.NextDataFrameLayout);
        ImageView nextDataImageView = (ImageView) findViewById(R.id.NextDataImageView);

        if (nextIndex == -1) {

            nextDataImageView.setImageResource(R.drawable.next_data_disabled_icon);
            nextDataFrameLayout.setOnClickListener(null);
        } else {

            nextDataImageView.setImageResource(R.drawable.next_data_icon);

            final int idx = nextIndex + 1;
            nextDataFrameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EnergyCheckUtil.startImageViewerActivity(instance, measurementData, String.valueOf(idx), activityResultLauncherMap.get(AppUtil.REQUEST_ENERGYCHECK_IMAGE_VIEWER) , false);
                    finish();
                }
            });
        }
    }

    /**
     * Prev and next targets are computed per step. Each points at the nearest entry whose
     * measuretime is set, so unmeasured steps are skipped.
     */
    private void initStepImage(int idx) {

        stepIndex = idx;

        // 表示タイトルの設定
        setTitle(EnergyCheckUtil.getStepTitle(this, stepIndex, true));

        // 保存データの取得
        KeyValueEntry keyValueEntry = saveDataList.get(stepIndex - 1);

        // 保存データの内容をログ出力
        Log.v("HOGE", "initStepImage : " + keyValueEntry.optionMap);

        // PrevとNextの再設定（測定済みのステップを探す）
        int _idx;
        int _nextGrpIndex = -1;

        // Step 1 has no previous step. Next is the first measured entry from index 1 upward; for
        // example, if only index 2 is measured, next opens step 3.
        if (stepIndex == 1) {

            initPrevView(-1);

            // 後のステップの測定済みステップを探す
            for (_idx = 1; _idx < saveDataList.size(); _idx++) {
                String measureTime = (String)saveDataList.get(_idx).optionMap.get("measuretime");
                if (!FenvaDorUtil.isNullOrNone(measureTime)) {
                    _nextGrpIndex = _idx;
                    break;
                }
            }
            initNextView(_nextGrpIndex);

        } else if (stepIndex == 2) {

            // 前のステップが測定済みか否か
            String prevMeasureTime = (String)saveDataList.get(0).optionMap.get("measuretime");
            // For step 2, the only earlier candidate is index 0.
            initPrevView(FenvaDorUtil.isNullOrNone(prevMeasureTime) ? -1 : 0);

            // 後のステップの測定済みステップを探す
            for (_idx = 2; _idx < saveDataList.size(); _idx++) {
                String measureTime = (String)saveDataList.get(_idx).optionMap.get("measuretime");
                if (!FenvaDorUtil.isNullOrNone(measureTime)) {
                    _nextGrpIndex = _idx;
                    break;
                }
            }
            initNextView(_nextGrpIndex);

        } else if (stepIndex == 3) {

            // 前のステップの測定済みステップを探す
            int _prevGrpIndex = -1;
            // Searches backward from index 1 to 0, so the closest measured earlier step wins.
            for (_idx = 1; _idx >= 0; _idx--) {
                String measureTime = (String)saveDataList.get(_idx).optionMap.get("measuretime");
                if (!FenvaDorUtil.isNullOrNone(measureTime)) {
                    _prevGrpIndex = _idx;
                    break;
                }
            }
            initPrevView(_prevGrpIndex);

            // 後のステップが測定済みか否か
            String nextMeasureTime = (String)saveDataList.get(3).optionMap.get("measuretime");
            // _nextGrpIndex is still -1 here. So next opens step 4 only when step 4 is measured,
            // and is disabled otherwise.
            initNextView(!FenvaDorUtil.isNullOrNone(nextMeasureTime) ? 3 : _nextGrpIndex);

        } else if (stepIndex == 4) {

            // 前のステップの測定済みステップを探す
            int _prevGrpIndex = -1;
            for (_idx = 2; _idx >= 0; _idx--) {
                String measureTime = (String)saveDataList.get(_idx).optionMap.get("measuretime");
                if (!FenvaDorUtil.isNullOrNone(measureTime)) {
                    _prevGrpIndex = _idx;
                    break;
                }
            }
            initPrevView(_prevGrpIndex);
            // Step 4 is the last step, so next is always disabled. Step numbers above 4 leave both
            // buttons as the layout defines them.
            initNextView(-1);
        }

        // 保存データの収録時間を設定する
        String measureTime = (String)keyValueEntry.optionMap.get("measuretime");
        if (!FenvaDorUtil.isNullOrNone(measureTime)) {
            TextView dataTimeTextView = (TextView) findViewById(R.id.DataTimeTextView);
            // Takes characters 11 to 15, which is the HH:mm part of a "yyyy-MM-dd HH:mm:ss" value.
            // A string shorter than 16 characters throws.
            dataTimeTextView.setText(measureTime.substring(11, 16));
        }

        TouchImageView dataImageView = (TouchImageView) findViewById(R.id.DataImageView);
        String optionPath = (String)keyValueEntry.optionMap.get("picname");
        Bitmap bitmap = BitmapFactory.decodeFile(AppUtil.getDataContentFile(getApplicationContext(), measurementData, optionPath).getAbsolutePath());
        dataImageView.setImageBitmap(bitmap);
        dataImageView.setMaxZoom(4f);

        String comment = (String)keyValueEntry.optionMap.get("comment");
        if (comment == null) comment = "";

        // Tapping the comment opens a dialog tagged "data_comment". Its text returns through
        // taskCompleted.
        dataCommentEditText = findViewById(R.id.DataCommentEditText);
        if (dataCommentEditText != null) {
            dataCommentEditText.setText(comment);
            dataCommentEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ダイアログの表示
                    EditTextDialogFragment editTextDialog = EditTextDialogFragment.newInstance(
                            getResources().getString(R.string.data_comment_title_text),
                            "data_comment",
                            dataCommentEditText.getText().toString(),
                            null,
                            -1,
                            null
                    );
                    editTextDialog.show(getSupportFragmentManager(), "EditTextDialogFragment");
                }
            });
        }
    }

    /**
     * Re-editing clears the map image and saves the step data with the hash seed before opening
     * the map screen. The map result comes back through the REQUEST_ENERGYCHECK_MAP launcher.
     */
    private void showMapConfirmDialog() {

        // 確認ダイアログの表示を行う
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.common_confirm)
                .setMessage(R.string.function_energycheck_map_confirm_dialog_message)
                .setPositiveButton(R.string.function_energycheck_map_confirm_button_reedit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // ハッシュ値生成のためのシード値を取得する
                        String seed = getResources().getString(R.string.function_energycheck_hash_seed);

                        // マップ画像データをクリアする
                        EnergyCheckUtil.clearMapImage(getApplicationContext(), measurementData);

                        // データ保存処理を行う
                        EnergyCheckUtil.saveData(getApplicationContext(), measurementData, saveDataList, seed);

                        // マップ画面を起動する
                        Intent intent = new Intent(getApplicationContext(), EnergyCheckMapActivity.class);
                        intent.putExtra("EXTRA_MEASUREMENT", measurementData);
                        intent.putExtra("EXTRA_REFERRER", "map");
                        activityResultLauncherMap.get(AppUtil.REQUEST_ENERGYCHECK_MAP).launch(intent);
                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /* -------------------
     *  TaskCompleteListener
     * ------------------- */
    @Override
    public void taskCompleted(Map<String, ?> response) {

        String taskMode = (String)response.get("TASK_MODE");
        if (debug > 2) {
            Log.v("HOGE", "taskMode=" + taskMode + "@" + this.getClass().getSimpleName());
        }

        // Only edit-text completions are handled. Every other task mode is ignored.
        if ("TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode)) {

            String uri = (String)response.get("URI");
            String result = (String)response.get("RESULT");
            if (result == null) result = "";

            // 結果の設定
            if ("data_comment".equals(uri)) {

                dataCommentEditText.setText(result);

                // stepIndex is one-based, hence the -1 when indexing the list.
                KeyValueEntry keyValueEntry = saveDataList.get(stepIndex - 1);
                keyValueEntry.optionMap.put("comment", result);

                // ハッシュ値生成のためのシード値を取得する
                String seed = getResources().getString(R.string.function_energycheck_hash_seed);

                // データ保存処理を行う
                EnergyCheckUtil.saveData(getApplicationContext(), measurementData, saveDataList, seed);

                try {
                    // Runs after saveData, so only the in-memory optionText is refreshed here. A
                    // conversion exception leaves the previous text in place.
                    keyValueEntry.optionText = AppUtil.map2json2text(keyValueEntry.optionMap);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Each launcher captures its own request code. Results from launchers and from the legacy
     * onActivityResult therefore both end in onMyActivityResult.
     */
    protected ActivityResultLauncher<Intent> getActivityResultLauncher(final int requestCode) {
        return registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        onMyActivityResult(requestCode, result.getResultCode(), result.getData());
                    }
                });
    }

    /* -------------------
     *  Override Activity Methods
     * ------------------- */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onMyActivityResult(requestCode, resultCode, data);
    }

    protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {

        if (debug > 2) {
            Log.v("HOGE", "onActivityResult(" + requestCode + " : " + resultCode + ")");
        }

        // マップ画面から戻った後の処理
        if (requestCode == AppUtil.REQUEST_ENERGYCHECK_MAP) {
            // The map screen's result code is handed to whoever opened this viewer, and the viewer
            // closes.
            setResult(resultCode);
            finish();
        }
    }
}
