/*
 * Edits the place, measurer and witness values of a MeasurementData received in the
 * EXTRA_MEASUREMENT extra, then returns it to the caller. Each value sits in an EditText with two
 * ways to change it. Tapping the text opens EditTextDialogFragment, whose result is handled in
 * taskCompleted. The list button starts DrawingWorkListActivity, whose pick comes back through
 * activityResultLauncher. On the add button, checked fields are appended to the option lists in
 * drawing_work_list.json, the same file DrawingWorkListActivity reads and rewrites. The texts are
 * then copied into measurementData, and the activity finishes with RESULT_OK and a flag saying
 * whether anything differs from the starting values.
 */
package com.syverel.dpm.func.drawing;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.fragment.EditTextDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrawingWorkEditActivity extends AppCompatActivity implements TaskCompleteListener {
    /**
     * Verbose logs below run only when this is above 2, so the value 3 turns them on.
     */
    private int debug = 3;

    /**
     * Set from the launching Intent in onCreate and used there without a null check, so the caller
     * must supply EXTRA_MEASUREMENT.
     */
    protected MeasurementData measurementData = null;

    protected EditText dataPlaceEditText = null;

    /**
     * Starting value of drawing_place, with null turned into "". onClickAddButton compares the
     * edited text against it to decide whether to report a change.
     */
    private String dataPlace = "";

    /**
     * When checked at add time, the place text is appended to the place list in
     * drawing_work_list.json.
     */
    protected CheckBox dataPlaceAddListCheckBox = null;

    protected EditText dataMeasurerEditText = null;

    /**
     * Starting value of drawing_measurer, kept for the same change check as dataPlace.
     */
    private String dataMeasurer = "";

    protected CheckBox dataMeasurerAddListCheckBox = null;

    protected EditText dataWitnessEditText = null;

    /**
     * Starting value of drawing_witness, kept for the same change check as dataPlace.
     */
    private String dataWitness = "";

    protected CheckBox dataWitnessAddListCheckBox = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.function_drawing_work_edit);

        // Makes the back image on the custom action bar visible.
        View customActionBarView = AppUtil.initActionBar(this, null).getCustomView();
        View backImageView = customActionBarView.findViewById(R.id.ActionBarBackImageView);
        backImageView.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        if (intent != null) {
            measurementData = intent.getParcelableExtra("EXTRA_MEASUREMENT");
            Log.v("HOGE", "measurementData(work edit) = " + FenvaDorAndroidUtil.getDebugText(measurementData.getContentValues(), "\r\n"));
        }

        dataPlaceEditText = (EditText)findViewById(R.id.DataPlaceEditText);
        View dataPlaceSelectListButton = (View)findViewById(R.id.DataPlaceSelectListButton);
        // Only place gets a hint; measurer and witness pass "". The last argument, "place", is the
        // referrer key that taskCompleted and activityResultLauncher match to decide which field
        // to fill.
        initView(dataPlaceEditText, dataPlaceSelectListButton, getResources().getString(R.string.function_drawing_place_edit_label), getResources().getString(R.string.function_drawing_no_place), "place");
        dataPlaceAddListCheckBox = (CheckBox)findViewById(R.id.DataPlaceAddListCheckBox);
        // A missing key becomes "" so the equals calls in onClickAddButton never run on null.
        dataPlace = (String)measurementData.get("drawing_place");
        if (dataPlace == null) {
            dataPlace = "";
        }
        dataPlaceEditText.setText(dataPlace);

        dataMeasurerEditText = (EditText)findViewById(R.id.DataMeasurerEditText);
        View dataMeasurerSelectListButton = (View)findViewById(R.id.DataMeasurerSelectListButton);
        initView(dataMeasurerEditText, dataMeasurerSelectListButton, getResources().getString(R.string.function_drawing_measurer_edit_label), "", "measurer");
        dataMeasurerAddListCheckBox = (CheckBox)findViewById(R.id.DataMeasurerAddListCheckBox);
        dataMeasurer = (String)measurementData.get("drawing_measurer");
        if (dataMeasurer == null) {
            dataMeasurer = "";
        }
        dataMeasurerEditText.setText(dataMeasurer);

        dataWitnessEditText = (EditText)findViewById(R.id.DataWitnessEditText);
        View dataWitnessSelectListButton = (View)findViewById(R.id.DataWitnessSelectListButton);
        initView(dataWitnessEditText, dataWitnessSelectListButton, getResources().getString(R.string.function_drawing_witness_edit_label), "", "witness");
        dataWitnessAddListCheckBox = (CheckBox)findViewById(R.id.DataWitnessAddListCheckBox);
        dataWitness = (String)measurementData.get("drawing_witness");
        if (dataWitness == null) {
            dataWitness = "";
        }
        dataWitnessEditText.setText(dataWitness);

        View addButton = (View)findViewById(R.id.AddButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onClickAddButton();
            }
        });

    }

    /**
     * Saves to the shared list file first, then updates measurementData, then finishes.
     * EXTRA_INDEX is "changed" if any text differs from its starting value, else "". Comparison is
     * exact, so a place opened as "A" and saved as "A " counts as changed.
     */
    protected void onClickAddButton() {
        boolean listUpdated = false;
        // データ追加確認チェックがある項目を追加・更新
        if (dataPlaceAddListCheckBox.isChecked() || dataMeasurerAddListCheckBox.isChecked() || dataWitnessAddListCheckBox.isChecked()) {
            // 内部ストレージ上のdrawing_work_list.jsonから選択肢一覧の項目を更新
            try {
                // The file may not exist yet, so a null map starts empty. Any exception in this
                // block is logged and otherwise ignored, so the fields below are still stored and
                // the screen still closes.
                Map<String, Object> workListMap = AppUtil.file2json2map(AppUtil.getAppFilePath(getApplicationContext(), "drawing_work_list.json"));
                if (workListMap == null) {
                    workListMap = new HashMap<String, Object>();
                }
                if (debug > 2) {
                    Log.v("HOGE", "workListMap=" + workListMap);
                }

                // worklist is reused for all three keys. A list is put back into the map only when
                // it gains an entry, so an unchecked or blank field leaves its key as it was read.
                List<String> worklist = null;
                if (dataPlaceAddListCheckBox.isChecked()) {
                    worklist = (List<String>)workListMap.get("place");
                    if (worklist == null) {
                        worklist = new ArrayList<String>();
                    }
                    String place = dataPlaceEditText.getText().toString();
                    // Text that FenvaDorUtil.isNullOrNone rejects is never added.
                    if (!FenvaDorUtil.isNullOrNone(place)) {
                        // Duplicates are skipped. For example, a list ["A"] with the text "A"
                        // leaves listUpdated false, so the file is not rewritten for that field.
                        if (!worklist.contains(place)) {
                            worklist.add(place);
                            workListMap.put("place", worklist);
                            listUpdated = true;
                        }
                    }
                }
                if (dataMeasurerAddListCheckBox.isChecked()) {
                    worklist = (List<String>)workListMap.get("measurer");
                    if (worklist == null) {
                        worklist = new ArrayList<String>();
                    }
                    String measurer = dataMeasurerEditText.getText().toString();
                    if (!FenvaDorUtil.isNullOrNone(measurer)) {
                        if (!worklist.contains(measurer)) {
                            worklist.add(measurer);
                            workListMap.put("measurer", worklist);
                            listUpdated = true;
                        }
                    }
                }
                if (dataWitnessAddListCheckBox.isChecked()) {
                    worklist = (List<String>)workListMap.get("witness");
                    if (worklist == null) {
                        worklist = new ArrayList<String>();
                    }
                    String witness = dataWitnessEditText.getText().toString();
                    if (!FenvaDorUtil.isNullOrNone(witness)) {
                        if (!worklist.contains(witness)) {
                            worklist.add(witness);
                            workListMap.put("witness", worklist);
                            listUpdated = true;
                        }
                    }
                }

                // The file is written only when at least one list gained an entry. The whole map
                // is stored under the name drawing_work_list, and the result of setMap is only
                // logged.
                if (listUpdated) {
                    boolean result = AppUtil.setMap(AppUtil.getAppFilePath(getApplicationContext(), "drawing_work_list.json"), "drawing_work_list", workListMap);
                    if (debug > 2) {
                        Log.v("HOGE", "AppUtil.setMap=" + result);
                    }
                }
            } catch (Exception e) {
                Log.e("HOGE", "drawing_work_list.json update failed", e);
            }
        }

        // dataPlaceEditText, dataMeasurerEditText, dataWitnessEditTextについてmeasurementDataに更新
        measurementData.put("drawing_place", dataPlaceEditText.getText().toString());
        measurementData.put("drawing_measurer", dataMeasurerEditText.getText().toString());
        measurementData.put("drawing_witness", dataWitnessEditText.getText().toString());

        // 作業項目のいずれかが変更されたか
        boolean changed = !dataPlace.equals(measurementData.get("drawing_place"))
                || !dataMeasurer.equals(measurementData.get("drawing_measurer"))
                || !dataWitness.equals(measurementData.get("drawing_witness"));

        // Reuses the launching Intent as the result, so any extras it arrived with go back too,
        // along with EXTRA_INDEX and the updated EXTRA_MEASUREMENT.
        Intent intent = getIntent();
        if (changed) {
            // 何らかの変更があったことを返す
            intent.putExtra("EXTRA_INDEX", "changed");
        } else {
            // 何も変更されていないことを返す
            intent.putExtra("EXTRA_INDEX", "");
        }
        intent.putExtra("EXTRA_MEASUREMENT", measurementData);
        Log.v("HOGE", "measurementData(work edit done) = " + FenvaDorAndroidUtil.getDebugText(measurementData.getContentValues(), "\r\n"));

        // setResult must come before finish for the caller to receive this Intent.
        setResult(RESULT_OK, intent);
        finish();

        // アクティビティ遷移時のアニメーション
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Wires one field. Tapping the EditText opens EditTextDialogFragment prefilled with its
     * current text. Tapping the list button starts DrawingWorkListActivity with EXTRA_REFERRER set
     * to referrer. The strings place, measurer and witness tested in taskCompleted and
     * activityResultLauncher must match the referrer passed here, or the result fills no field.
     */
    private void initView(final EditText editText, final View selectListButton, final String editTitle, final String hint, final String referrer) {
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditTextDialogFragment.newInstance(editTitle, referrer, editText.getText().toString(), hint, -1, null).show(getSupportFragmentManager(), "EditTextDialogFragment");
            }
        });
        selectListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), DrawingWorkListActivity.class);
                intent.putExtra("EXTRA_REFERRER", referrer);
                activityResultLauncher.launch(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
    }

    /**
     * Home finishes without calling setResult, so edits are dropped and the caller gets the
     * default canceled result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 選択されたアイテムのidによって処理を振り分ける(引数のitemにアイテムが格納されている)
        switch (item.getItemId()) {
            case android.R.id.home:
                finish(); // アクティビティ遷移
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only TASK_MODE_EDIT_TEXT_COMPLETED changes anything on this screen: it writes the dialog
     * text into the field named by URI.
     */
    @Override
    public void taskCompleted(Map<String, ?> result) {
        String mode = (String)result.get("TASK_MODE");
        if (debug > 2) {
            Log.v("HOGE", "mode=" + mode);
        }

        if ("TASK_MODE_SELECTOR_ITEM_SELECTED".equals(mode)) {
            KeyValueEntry entry = (KeyValueEntry)result.get("RESULT");
            String uri = (String)result.get("URI");
            Log.v("HOGE", "entry=" + entry.key + ":" + entry.value + "@" + uri);

            if ("SEARCH_TYPE_DATE".equals(uri)) {
            } else if ("SEARCH_TYPE_FUNCTION".equals(uri)) {
            } else if ("SEARCH_TYPE_MODEL".equals(uri)) {
            }
        } else if ("TASK_MODE_SELECTOR_ITEMS_SELECTED".equals(mode)) {
            List<KeyValueEntry> list = (List<KeyValueEntry>)result.get("RESULT");
            String uri = (String)result.get("URI");
            Log.v("HOGE", "list=" + list + "@" + uri);

            if ("SEARCH_TYPE_KEY_WORD".equals(uri)) {
            }

            // テキスト編集ダイアログが完了した
        } else if ("TASK_MODE_EDIT_TEXT_COMPLETED".equals(mode)) {
            // URI is compared with the referrer strings used in initView. Any other value changes
            // no field, and a null RESULT clears the field.
            String uri = (String)result.get("URI");
            String text = (String)result.get("RESULT");
            if (text == null) {
                text = "";
            }

            if ("place".equals(uri)) {
                dataPlaceEditText.setText(text);
            } else if ("measurer".equals(uri)) {
                dataMeasurerEditText.setText(text);
            } else if ("witness".equals(uri)) {
                dataWitnessEditText.setText(text);
            }
        }
    }

    /**
     * Created as a field initializer so registration happens before the activity starts, which
     * registerForActivityResult requires. On RESULT_OK it reads EXTRA_REFERRER, which comes back
     * because DrawingWorkListActivity returns its own launching Intent. It then puts the chosen
     * entry's value into the matching field. A cancel or a null Intent changes nothing.
     */
    private ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult activityResult) {
            if (debug > 2) {
                Log.v("HOGE", "onActivityResult : " + activityResult.getResultCode() + " : " + activityResult.getData());
            }
            if (activityResult.getResultCode() == RESULT_OK) {
                Intent data = activityResult.getData();
                if (data != null) {
                    String referrer = data.getStringExtra("EXTRA_REFERRER");
                    // DrawingWorkListActivity sets RESULT_OK only after adding EXTRA_ENTRY to the
                    // Intent.
                    KeyValueEntry entry = data.getParcelableExtra("EXTRA_ENTRY");
                    if ("place".equals(referrer)) {
                        dataPlaceEditText.setText(entry.value);
                    } else if ("measurer".equals(referrer)) {
                        dataMeasurerEditText.setText(entry.value);
                    } else if ("witness".equals(referrer)) {
                        dataWitnessEditText.setText(entry.value);
                    }
                }
            }
        }
    });
}
