/*
 * Base screen for viewing one measurement record: subclasses supply the layout and override the
 * hooks. onCreate runs a fixed chain of init steps. It loads the record from the launching intent,
 * then sets up the title, action bar, date and title row, view and buttons, and finishes the
 * activity as soon as any step returns false. The record's id is found in an id list passed
 * through the intent, which gives the neighbouring ids that drive the prev and next buttons. Title
 * edits come back from a text dialog through taskCompleted and are written to the record and to
 * the app database.
 */
package com.syverel.dpm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.cloud.CloudDataListActivity;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.fragment.EditTextDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DataViewerActivity  extends AppCompatActivity implements TaskCompleteListener {
    /**
     * Log verbosity threshold: most logging below needs a level above 2, and the update result is
     * logged above 1.
     */
    private int debug = 3;

    protected Activity instance = null;

    protected Handler mHandler = new Handler();
    protected LayoutInflater mInflater;

    protected MeasurementData measurementData = null;
    protected String dataType = "";

    /**
     * Ordered ids copied from the EXTRA_MEASUREMENT_ID_LIST extra; the entries beside the current
     * record become prevMeasurementId and nextMeasurementId, and the whole list is handed on when
     * moving to a neighbour.
     */
    protected List<String> measurementIdList = new ArrayList<>();
    protected String prevMeasurementId = null;
    protected String nextMeasurementId = null;

    protected TextView dataDateTextView = null;
    protected EditText dataTitleEditText = null;

    protected Map<Integer, ActivityResultLauncher<Intent>> activityResultLauncherMap = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        // 各データビューアごとのコンテントビューの読み込み
        setContentView(getContentViewResourceId());

        mInflater = LayoutInflater.from(this);

        // ActivityResultLauncher の初期化処理
        initActivityResultLauncher();

        // Each step returns false to abort, which finishes the activity and skips the later steps;
        // the order matters because initDataTitle and initButtonAction read the record and
        // neighbour ids that initMeasurementData sets.
        if (!initFirst()) {// 初期化前の処理をここに定義
            finish();
            return;
        }

        if (!initMeasurementData()) {
            finish();
            return;
        }

        if (!initTitle()) {
            finish();
            return;
        }

        if (!initActionBar()) {
            finish();
            return;
        }

        if (!initDataTitle()) {
            finish();
            return;
        }

        if (!initView()) {
            finish();
            return;
        }

        if (!initButtonAction()) {
            finish();
            return;
        }

        if (!initLast()) {// 初期化後の処理をここに定義
            finish();
            return;
        }

        if (debug > 2) Log.v("HOGE", "end of onCreate for DataViewActivity");
    }

    // 全てのActivityResultLauncher を取得
    public Map<Integer, ActivityResultLauncher<Intent>> getActivityResultLauncherMap() {
        return activityResultLauncherMap;
    }

    protected boolean initFirst() {
        return true;
    }

    protected boolean initLast() {
        return true;
    }

    protected boolean initActionBar() {
        // Shows the back icon inside the custom action-bar view that AppUtil.initActionBar
        // installs.
        ActionBar actionBar = AppUtil.initActionBar(this, null);

        View view = actionBar.getCustomView();
        View actionBarBackImageView = view.findViewById(R.id.ActionBarBackImageView);
        actionBarBackImageView.setVisibility(View.VISIBLE);

        return true;
    }

    protected boolean initTitle() {
        return true;
    }

    protected boolean initDataTitle() {
        // Without data (no extras, or an id with no row) onCreate finishes the activity.
        if (measurementData == null) return false;
        String date = (String) measurementData.get("date");
        // Takes characters at index 11 through 15, which for a value laid out as yyyy-MM-dd
        // HH:mm:ss is the HH:mm part; the date therefore needs at least 16 characters, and a null
        // or empty date shows --:-- instead.
        String time = FenvaDorUtil.isNullOrNone(date) ? "--:--" : date.substring(11, 16);

        dataDateTextView = (TextView) findViewById(R.id.DataTimeTextView);

        dataDateTextView.setText(time);

        String title = (String) measurementData.get("title");

        if (title == null) {
            title = "";
        }

        dataTitleEditText = findViewById(R.id.DataTitleEditText);

        // The title field is optional in subclass layouts; when present, tapping it opens a text
        // dialog tagged with the URI data_title, which is the value taskCompleted matches to save
        // the result.
        if (dataTitleEditText != null) {
            dataTitleEditText.setText(title);

            dataTitleEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditTextDialogFragment.newInstance( getResources().getString(R.string.data_title_text), "data_title", dataTitleEditText.getText().toString(), null, -1, null).show(getSupportFragmentManager(), "EditTextDialogFragment");

                }
            });
        }

        return true;
    }

    protected abstract int getContentViewResourceId() ;

    protected boolean initView() {
        return true;
    }

    protected boolean initButtonAction() {
        View mPrevDataFrameLayout = findViewById(R.id.PrevDataFrameLayout);

        if (mPrevDataFrameLayout != null) {
            // Prev and next areas are made INVISIBLE, keeping their layout space, when there is no
            // neighbour id; otherwise they forward to the click hooks. Save, action and delete are
            // wired only if the layout contains them, and their handlers are empty hooks here.
            if (FenvaDorUtil.isNullOrNone(prevMeasurementId)) {
                mPrevDataFrameLayout.setVisibility(View.INVISIBLE);
            } else {
                mPrevDataFrameLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickPrevButton();
                    }
                });
            }
        }

        View mNextDataFrameLayout = findViewById(R.id.NextDataFrameLayout);

        if (mNextDataFrameLayout != null) {
            if (FenvaDorUtil.isNullOrNone(nextMeasurementId)) {
                mNextDataFrameLayout.setVisibility(View.INVISIBLE);
            } else {
                mNextDataFrameLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickNextButton();
                    }
                });
            }
        }

        View mSaveButton = findViewById(R.id.SaveButton);

        if (mSaveButton != null) {
            mSaveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickSaveButton();
                }
            });
        }

        View mActionButton = findViewById(R.id.ActionButton);

        if (mActionButton != null) {
            mActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickActionButton();
                }
            });
        }

        View mDeleteButton = findViewById(R.id.DeleteButton);

        if (mDeleteButton != null) {
            mDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickDeleteButton();
                }
            });
        }

        return true;
    }

    public MeasurementData getMeasurementData() {
        return measurementData;
    }

    public String getMeasurementData(String key) {
        // Assumes measurementData is set and the stored value is a String; any other value type
        // throws ClassCastException.
        return (String) measurementData.get(key);
    }

    /**
     * Rebuilds measurementIdList from the intent and finds the entries on either side of the
     * current id. For example, list [a, b, c] with current b gives next = a and prev = c; current
     * a gives next = null and prev = b; an id not in the list leaves both null.
     */
    protected void resetMeasurementIdList() {
        Intent intent = getIntent();

        if (intent == null) return;

        measurementIdList.clear();

        ArrayList<String> idList = intent.getStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST");

        if (idList != null) {
            measurementIdList.addAll(idList);
        }

        // Cleared before searching, so no neighbour from an earlier list survives when the id is
        // not found.
        prevMeasurementId = null;
        nextMeasurementId = null;

        int count = measurementIdList.size();

        for(int i = 0; i < count; i++) {
            String id = measurementIdList.get(i);

            if (debug > 2) Log.v("HOGE", "measurement_id("  + i + ")=" + id + " : " + measurementData.getMeasurementId());

            if (id.equals(measurementData.getMeasurementId()) ) {

                if (i != 0) {
                    nextMeasurementId = measurementIdList.get(i - 1);
                }

                // Advancing i inside the loop has no further effect, because the loop breaks right
                // after.
                if (++i < count) {
                    prevMeasurementId = measurementIdList.get(i);
                }

                break;
            }
        }

        if (debug > 2) Log.v("HOGE", "prev="+prevMeasurementId + " : next=" + nextMeasurementId);
    }

    /**
     * A record parcelled in EXTRA_MEASUREMENT takes precedence; only without one is
     * EXTRA_MEASUREMENT_ID looked up through AppUtil. The method returns true either way, leaving
     * a null record for initDataTitle to reject.
     */
    protected boolean initMeasurementData() {

        Intent intent = getIntent();

        if (intent != null) {
            measurementData = intent.getParcelableExtra("EXTRA_MEASUREMENT");

            if (measurementData == null) {
                String id = intent.getStringExtra("EXTRA_MEASUREMENT_ID");

                if (!FenvaDorUtil.isNullOrNone(id)) {
                    measurementData = AppUtil.getMeasurementData(this, id);
                }
            }

            if (measurementData != null) {
                dataType = (String) measurementData.get("type");

                // The neighbour lookup needs a non-empty measurement id, so a record without one
                // keeps an empty list and gets no prev or next.
                if (!FenvaDorUtil.isNullOrNone(measurementData.getMeasurementId())) {
                    resetMeasurementIdList();
                }
            }
        }

        return true;
    }

    protected void onClickSaveButton() {

    }

    protected void onClickActionButton() {

    }

    protected void onClickDeleteButton() {

    }

    protected void onClickPrevButton() {
        if (FenvaDorUtil.isNullOrNone(prevMeasurementId)) return;

        // This viewer closes only when the launch reports success; the id list is passed on so the
        // new viewer can work out its own neighbours.
        if (AppUtil.startViewerActivity(this, null, null, prevMeasurementId, measurementIdList, "prev", null)) {
            finish();
        }
    }

    protected void onClickNextButton() {
        if (FenvaDorUtil.isNullOrNone(nextMeasurementId)) return;

        if (AppUtil.startViewerActivity(this, null, null, nextMeasurementId, measurementIdList, "next", null)) {
            finish();
        }
    }

    protected void setDataTitle(String title) {
        setTitleAndSave(title);
    }

    protected void startDataListActivity(String referrer, MeasurementData mData) {
        Intent intent;

        // Cloud records open CloudDataListActivity with no extras; all others open
        // DataListActivity with the referrer and, when a record is given, its id.
        if (mData != null  && "cloud".equals(mData.get("data_flag"))) {
            intent = new Intent(getApplicationContext(), CloudDataListActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), DataListActivity.class);
            intent.putExtra("EXTRA_REFERRER", referrer);

            if (mData != null) {
                intent.putExtra("EXTRA_MEASUREMENT_ID", mData.getMeasurementId() );
            }
        }

        startActivity(intent);
        finish();

        // Called after startActivity and finish so that the slide animation applies to this
        // transition.
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Updates the title field and the in-memory record first, so the new title shows even when
     * nothing is saved. The database is written only when the record has a measurement_id, and
     * only the title column is in the update map.
     */
    protected void setTitleAndSave(String title) {
        if (debug > 2) Log.v("HOGE", "setTitleAndSave(" + title + ")");

        dataTitleEditText.setText(title);

        String id = (String) measurementData.get("measurement_id");

        if (debug > 2) Log.v("HOGE", "setTitleAndSave measurement_id : " + id);

        measurementData.put("title", title);

        if (FenvaDorUtil.isNullOrNone(id)) return;

        Map<String, String> mData = new HashMap<>();
        mData.put("title", title);

        AppDBConnection mConn = AppDBConnection.createAppDBConnection(getApplicationContext());

        try {
            Log.v("HOGE", "TITLE setTitleAndSave : " + title);
            int result = mConn.updateMeasurementData(id, mData, false);

            if (debug > 1) Log.v("HOGE", "updateMeasurementData : " + result);
        } catch(Exception err) {
            // A failed update only shows a toast; the title on screen and in memory stays changed.
            FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
            err.printStackTrace();
        }

        // Reached on both paths, because the catch does not rethrow.
        mConn.close();
    }

    protected void initActivityResultLauncher() {
    }

    protected ActivityResultLauncher<Intent> getActivityResultLauncher(int requestCode) {
        // Each launcher forwards its result to onMyActivityResult tagged with the given
        // requestCode, the same entry point the legacy onActivityResult uses, so subclasses handle
        // both in one place. registerForActivityResult must be called before the activity is
        // started, which is why initActivityResultLauncher runs from onCreate.
        return registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        onMyActivityResult(
                                requestCode,
                                result.getResultCode(),
                                result.getData()
                        );
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        onMyActivityResult(requestCode, resultCode, data);
    }

    protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        if (debug > 2) Log.i("HOGE", "onActivityResult(" + requestCode + " : " + resultCode + ")");
    }

    @Override
    public void taskCompleted(Map<String, ?> result) {
        String taskMode = (String) result.get("TASK_MODE");

        if (debug > 2) Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());

        // Only a completed text edit with the URI data_title is acted on; a null text becomes
        // empty, so the title set here is never null.
        if ("TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode)) {
            String taskUri = (String) result.get("URI");
            String text = (String) result.get("RESULT");
            if (text == null) text = "";

            if ("data_title".equals(taskUri)) {
                setDataTitle(text);
            }
        }
    }
}
