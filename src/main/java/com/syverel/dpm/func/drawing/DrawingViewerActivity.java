/*
 * Shows a saved drawing measurement: it loads the measurement's data entries and picture, builds
 * four sets of four Paint objects, and shows a two-page ViewPager2 with a picture page and a data
 * page. Marker drawing and picture rendering are passed to DrawingUtil with the paints, display
 * mode and text margins held in this activity's fields. Edits made in the detail screen come back
 * through onMyActivityResult, are merged into the in-memory entries by updateEntry, and then have
 * their comment written into the measurement's content file. The Save button captures the pager as
 * a JPEG, inserts a new measurement row and opens the data list. The Paint slots and the list
 * adapter stay null until initView has run, so the drawing and notify methods depend on it having
 * completed.
 */
package com.syverel.dpm.func.drawing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorImageUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataListActivity;
import com.syverel.dpm.DataViewerActivity;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.fragment.EditTextDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class DrawingViewerActivity extends DataViewerActivity  {
    /**
     * Log threshold: above 2 enables the verbose traces and above 1 the save and update traces, so
     * the value 3 turns on both.
     */
    protected int debug = 3;
    /**
     * Entry list shared by reference with the list adapter and getDataList, so initView empties
     * and refills it in place instead of assigning a new list.
     */
    protected List<KeyValueEntry> dataList = new ArrayList<>();
    protected DrawingDataListAdapter valueListAdapter = null;
    protected KeyValueEntry lastSelectedEntry = null;
    protected ImageView deviceSignalStrengthImageView = null;
    protected TextView deviceTitleTextView = null;
    protected ImageView deviceBatteryStrengthImageView = null;
    protected Menu mMenu = null;
    protected TextView measureTextView = null;
    protected EditText dataCommentEditText = null;
    /**
     * Index into DrawingUtil.DISPLAY_MODE; initView replaces it with the position of the stored
     * "drawing_display" value.
     */
    protected int displayModeIndex = 0;
    protected String displayMode = DrawingUtil.DISPLAY_MODE[displayModeIndex];
    /**
     * Base picture of the measurement; pictureWidth and pictureHeight are cached from it each time
     * setPictureBitmap accepts a non-null bitmap.
     */
    protected Bitmap pictureBitmap = null;
    protected float pictureWidth = 0.0f;
    protected float pictureHeight = 0.0f;
    /**
     * Replaced in initView by "drawing_deployable_cnt", with 5 as the fallback, and used there to
     * derive the marker font size.
     */
    protected int deployableCount = 35;
    protected float fontSize = 15.0f;
    protected float textMarginWidth = 4.0f;
    protected float textMarginHeight = 4.0f;
    /**
     * Each paint set has four slots: 0 is the text paint with size, bold typeface and stroke
     * width, 1 a solid outline, 2 a fill and 3 a dashed outline with 5-pixel dashes and gaps.
     */
    protected Paint[] valuePaint = new Paint[4];
    /**
     * The edit sets invert the normal sets, with white text and outlines on a blue or red fill;
     * the noValue sets use red where the value sets use blue.
     */
    protected Paint[] valueEditPaint = new Paint[4];
    protected Paint[] noValuePaint = new Paint[4];
    protected Paint[] noValueEditPaint = new Paint[4];
    protected ImageView undoImageView = null;
    protected TextView undoTextView = null;
    /**
     * Snapshots appended by saveHistory; the undo controls show as enabled only once at least two
     * are stored.
     */
    protected List<DrawingHistoryHolder> historyList = new ArrayList<>();
    /**
     * Tab-joined key of model, function, mode, status1 and unit built by getValueOrderKey.
     */
    protected String valueOrderKey = "";
    /**
     * Raw lux mode key, read from "drawing_lux_mode" in initView and replaced by setLuxMode.
     */
    protected String luxMode = "";

    @Override
    protected void initActivityResultLauncher() {
        // Only REQUEST_DATA_VIEWER gets a launcher; openSaveDataDetail looks it up in this map,
        // and its result is routed to onMyActivityResult by getActivityResultLauncher.
        activityResultLauncherMap.put(AppUtil.REQUEST_DATA_VIEWER, getActivityResultLauncher(AppUtil.REQUEST_DATA_VIEWER));
    }

    /**
     * Returns the position of the first entry whose isSelected flag is set, or -1 when none is
     * selected or the list is empty.
     */
    public int getValueIndex() {
        int index = -1;
        for (int i = 0; i < dataList.size(); i++) {
            KeyValueEntry entry = dataList.get(i);
            if (entry.isSelected) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * The result depends on the current displayMode, margins and all four paint sets, so a later
     * change to any of them changes what is rendered here.
     */
    public Bitmap getPictureBitmap(KeyValueEntry entry, boolean isEditMode) {
        if(debug > 2) {
            Log.v("HOGE", "getPictureBitmap(" + entry + ", " + isEditMode + ") : dataList=" + dataList);
        }
        return DrawingUtil.getPictureBitmap(pictureBitmap, entry, isEditMode, dataList, valuePaint, valueEditPaint, noValuePaint, noValueEditPaint, displayMode, textMarginWidth, textMarginHeight);
    }

    /**
     * Same as the two-argument form, with pictureBitmapOption passed through to DrawingUtil
     * unchanged.
     */
    public Bitmap getPictureBitmap(KeyValueEntry entry, boolean isEditMode, String pictureBitmapOption) {
        if(debug > 2) {
            Log.v("HOGE", "getPictureBitmap(" + entry + ", " + isEditMode + ") : dataList=" + dataList);
        }
        return DrawingUtil.getPictureBitmap(pictureBitmap, entry, isEditMode, dataList, valuePaint, valueEditPaint, noValuePaint, noValueEditPaint, displayMode, textMarginWidth, textMarginHeight, pictureBitmapOption);
    }

    /**
     * A point with no value always uses noValueEditPaint and never the manual outline.
     * Otherwise valueEditPaint is used with the caller's isManual.
     */
    public RectF drawValuePoint(Canvas canvas, boolean isNone, String markerText, String value, int location_x, int location_y, String direction, boolean isManual) {
        RectF valuePointRect = null;
        if(isNone) {
            valuePointRect = drawValuePoint(canvas, markerText, value, location_x, location_y, direction, noValueEditPaint, false);
        }
        else {
            valuePointRect = drawValuePoint(canvas, markerText, value, location_x, location_y, direction, valueEditPaint, isManual);
        }
        return valuePointRect;
    }

    /**
     * Same choice of paint set as the overload above, but descMode is passed straight to
     * DrawingUtil in place of the activity's current displayMode.
     */
    public RectF drawValuePoint(Canvas canvas, boolean isNone, String markerText, String value, int location_x, int location_y, String direction, String descMode, boolean isManual) {
        RectF valuePointRect = null;
        if(isNone) {
            valuePointRect = DrawingUtil.drawValuePoint(canvas, markerText, value, location_x, location_y, direction, noValueEditPaint, descMode, textMarginWidth, textMarginHeight, false);
        }
        else {
            valuePointRect = DrawingUtil.drawValuePoint(canvas, markerText, value, location_x, location_y, direction, valueEditPaint, descMode, textMarginWidth, textMarginHeight, isManual);
        }
        return valuePointRect;
    }

    /**
     * Draws with the caller's paint set and the activity's current displayMode and text margins.
     */
    public RectF drawValuePoint(Canvas canvas, String markerText, String value, int location_x, int location_y, String direction, Paint[] paint, boolean isManual) {
        return DrawingUtil.drawValuePoint(canvas, markerText, value, location_x, location_y, direction, paint, displayMode, textMarginWidth, textMarginHeight, isManual);
    }

    /**
     * Out-of-range indexes, negative or at or past the size, give null instead of an exception.
     */
    public KeyValueEntry getKeyValueEntry(int index) {
        if(index < 0) {
            return null;
        }
        if(index >= dataList.size()) {
            return null;
        }
        return dataList.get(index);
    }

    public void notifyDataSetChanged() {
        // Requires initValueListAdapter to have run, because the adapter field starts as null.
        valueListAdapter.notifyDataSetChanged();
    }

    public DrawingDataListAdapter getValueListAdapter() {
        Log.v("HOGE", "valueListAdapter=" + valueListAdapter + " : " + valueListAdapter.getCount());
        return valueListAdapter;
    }

    public List<KeyValueEntry> getDataList() {
        return dataList;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The drawing menu is inflated before super so the base activity sees the items when it
        // handles the menu.
        initMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(debug > 2) {
            Log.v("HOGE", "onPrepareOptionsMenu(" + menu + ")");
        }
        // Always returns true, so the menu is shown whatever super returned.
        super.onPrepareOptionsMenu(menu);
        initPrepareOptionsMenu(menu);
        return true;
    }

    protected void initMenu(Menu mMenu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.function_drawing_viewer, mMenu);
        this.mMenu = mMenu;
    }

    protected void initPrepareOptionsMenu(Menu mMenu) {
        this.mMenu = mMenu;
    }

    /**
     * Renumbers entry keys from 1 in list order, so three entries get "1", "2" and "3";
     * updateEntry matches entries by key and onMyActivityResult treats a key as a 1-based position
     * in the file's data list.
     */
    protected void refreshDataList() {
        int index = 0;
        for (KeyValueEntry dataEntry : dataList) {
            dataEntry.key = String.valueOf(++index);
        }
    }

    protected void updateImageView(boolean useViewTag) {
        // FragmentStateAdapter tags each page fragment "f" plus its item id, which defaults to the
        // position, so "f0" is the picture page; it is null until that page has been created, and
        // then nothing is updated.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("f0");
        if(debug > 2) {
            Log.v("HOGE", "updateImageView(" + useViewTag + ") : " + fragment);
        }
        if(fragment != null) {
            ((DrawingPictureFragment) fragment).updateImageView(useViewTag);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the activity, the lux mode item opens its dialog, and every other item goes
        // to the base activity.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            return onHomeClicked();
        }
        else if (id == R.id.FunctionDrawingSetLuxModeMenuItem) {
            showSetLuxModeDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void showSetLuxModeDialog() {
        // The current luxMode is passed in; a selection comes back to taskCompleted as
        // TASK_MODE_RADIO_GROUP_SELECTOR_COMPLETED with URI "lux_mode".
        DrawingSetLuxModeDialogFragment.newInstance(luxMode).show(getSupportFragmentManager(), "SetLuxModeDialog");

    }

    protected boolean onHomeClicked() {
        finish();
        return true;
    }

    @Override
    protected boolean initDataTitle() {
        super.initDataTitle();

        // A missing comment shows as an empty field instead of the text "null".
        String additional = (String) measurementData.get("additional");
        String comment = (String) measurementData.get("comment");
        if(comment == null) {
            comment = "";
        }
        // The field is absent from some layouts, so every use of it is guarded.
        dataCommentEditText = findViewById(R.id.DataCommentEditText);
        if(dataCommentEditText != null) {
            dataCommentEditText.setText(comment);
            dataCommentEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The URI "data_comment" makes taskCompleted write the edited text back into
                    // the field, into measurementData and, for a saved measurement, into the
                    // database.
                    EditTextDialogFragment.newInstance(getResources().getString(R.string.data_comment_title_text), "data_comment", dataCommentEditText.getText().toString(), null, -1, null).show(getSupportFragmentManager(), "EditTextDialogFragment");
                }
            });
        }
        return true;
    }

    /**
     * A null bitmap leaves the previous picture and its size untouched. mode and isReset are
     * only logged.
     */
    protected void setPictureBitmap(Bitmap bitmap, String mode, boolean isReset) {
        Log.v("HOGE", "setPictureBitmap(" + bitmap + ", " + mode + ", " + isReset + ")");

        if(bitmap == null) {
            return;
        }
        pictureBitmap = bitmap;
        pictureWidth = pictureBitmap.getWidth();
        pictureHeight = pictureBitmap.getHeight();
    }

    public Bitmap getPictureBitmap() {
        return pictureBitmap;
    }

    /**
     * Writes the picture into the measurement's folder under the "drawing_picture" name, or
     * "picture.jpg" when that is missing. The format is PNG only when the name ends in ".png" in
     * any case, for example "Plan.PNG"; every other name is written as JPEG at quality 100.
     * Returns false when there is no picture or any step throws.
     */
    protected boolean savePictureBitmap()  {
        if(pictureBitmap == null) {
            return false;
        }
        try {
            String mFolder = (String) measurementData.get("folder");
            File mDir = new File(AppUtil.getDataSavePath(getApplicationContext(), mFolder));

            String picturePath = (String) measurementData.get("drawing_picture");
            if(FenvaDorUtil.isNullOrNone(picturePath)) {
                picturePath = "picture.jpg";
            }
            Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
            if(picturePath.toLowerCase().endsWith(".png")) {
                compressFormat = Bitmap.CompressFormat.PNG;
            }
            File savedFile = new File(mDir, picturePath);
            try (FileOutputStream fileOutputStream = new FileOutputStream(savedFile)) {
                boolean isSaved = pictureBitmap.compress(compressFormat, 100, fileOutputStream);
                if(debug > 2) {
                    Log.v("HOGE", "scaled.saved=" + isSaved);
                }
                fileOutputStream.flush();
                fileOutputStream.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Array slots start as null, so this must run before any setter is called on a paint.
     */
    private Paint[] initPaint(Paint[] paint) {
        for (int i = 0; i < paint.length; i++) {
            paint[i] = new Paint();
        }
        return paint;
    }

    /**
     * Only slot 0, the text paint of each set, gets the new size; the outline and fill slots are
     * unaffected.
     */
    protected void initPaint(float fontSize) {
        this.fontSize = fontSize;
        valuePaint[0].setTextSize(fontSize);
        valueEditPaint[0].setTextSize(fontSize);
        noValuePaint[0].setTextSize(fontSize);
        noValueEditPaint[0].setTextSize(fontSize);
    }

    @Override
    protected boolean initView() {

        // Cleared in place so the adapter, which holds this same list, sees the reload.
        dataList.clear();
        List<KeyValueEntry> datalist = AppUtil.getDataList(getApplicationContext(), measurementData);
        if(datalist != null) {
            for(int i = 0; i < datalist.size(); i++) {
                KeyValueEntry dataEntry = datalist.get(i);
                // Each entry's value is replaced by the display text from DrawingUtil.getValueText
                // before it is added.
                dataEntry.value = DrawingUtil.getValueText(dataEntry, true);

                dataList.add(dataEntry);
            }
        }

        File file = DrawingUtil.getPictureFile(getApplicationContext(), measurementData);
        Log.v("HOGE", "file : " + file);

        if(file != null && file.isFile()) {
            BitmapFactory.Options options =  AppUtil.getBitmapOptions(false);
            // The decoded bitmap is requested as mutable; if decoding yields null,
            // setPictureBitmap ignores it and the picture stays unset.
            options.inMutable = true;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            setPictureBitmap(bitmap, String.valueOf(true), false);
        }

        // Margins are fixed here, overriding the field defaults of 4.0, and must be set before
        // getFontSize uses textMarginWidth below.
        textMarginWidth = 3.75f;
        textMarginHeight = 3.75f;
        if(textMarginHeight < 2.0f) {
            textMarginHeight = 2.0f;
        }

        // Stroke width for the four text paints, converted from 2.4 sp to pixels for this screen.
        float mStrokeWidth = AppUtil.sp2pixel(this, 2.4f);

        deployableCount = FenvaDorUtil.s2i((String) measurementData.get("drawing_deployable_cnt"), 5);
        // The font size is computed before the paints exist and is applied by initPaint(fontSize)
        // only after the arrays are filled.
        float fontSize = DrawingUtil.getFontSize(pictureBitmap, deployableCount, textMarginWidth);
        String drawingDisplay = (String) measurementData.get("drawing_display");
        displayModeIndex = 0;
        // Matches the stored display value exactly; a missing or unknown value leaves index 0,
        // because equals with null returns false.
        for(int i = 0; i < (DrawingUtil.DISPLAY_MODE).length; i++) {
            if((DrawingUtil.DISPLAY_MODE)[i].equals(drawingDisplay)) {
                displayModeIndex = i;
                break;
            }
        }
        displayMode = DrawingUtil.DISPLAY_MODE[displayModeIndex];
        luxMode = (String) measurementData.get("drawing_lux_mode");

        // The four arrays must be filled before initPaint(fontSize) and the color setters below
        // run, since those dereference every slot.
        initPaint(valuePaint);
        initPaint(valueEditPaint);
        initPaint(noValuePaint);
        initPaint(noValueEditPaint);
        initPaint(fontSize);

        // Value set: blue text and outline on a white fill, with a blue dashed outline in slot 3.
        valuePaint[0].setColor(ContextCompat.getColor(this, R.color.blue_stroke_color));
        valuePaint[0].setAntiAlias(true);
        valuePaint[0].setStrokeWidth(mStrokeWidth);
        valuePaint[0].setTypeface(Typeface.DEFAULT_BOLD);
        valuePaint[1].setColor(ContextCompat.getColor(this, R.color.blue_stroke_color));
        valuePaint[1].setStyle(Paint.Style.STROKE);
        valuePaint[1].setStrokeWidth(5);
        valuePaint[1].setAntiAlias(true);
        valuePaint[2].setColor(Color.WHITE);
        valuePaint[2].setStyle(Paint.Style.FILL);
        valuePaint[2].setStrokeWidth(5);
        valuePaint[2].setAntiAlias(true);
        valuePaint[3].setColor(ContextCompat.getColor(this, R.color.blue_stroke_color));
        valuePaint[3].setStyle(Paint.Style.STROKE);
        valuePaint[3].setStrokeWidth(5);
        valuePaint[3].setAntiAlias(true);
        valuePaint[3].setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 0));

        // Value edit set: white text and outline on a blue fill, with a white dashed outline.
        valueEditPaint[0].setColor(Color.WHITE);
        valueEditPaint[0].setAntiAlias(true);
        valueEditPaint[0].setStrokeWidth(mStrokeWidth);
        valueEditPaint[0].setTypeface(Typeface.DEFAULT_BOLD);
        valueEditPaint[1].setColor(Color.WHITE);
        valueEditPaint[1].setStyle(Paint.Style.STROKE);
        valueEditPaint[1].setStrokeWidth(5);
        valueEditPaint[1].setAntiAlias(true);
        valueEditPaint[2].setColor(ContextCompat.getColor(this, R.color.blue_stroke_color));
        valueEditPaint[2].setStyle(Paint.Style.FILL);
        valueEditPaint[2].setStrokeWidth(5);
        valueEditPaint[2].setAntiAlias(true);
        valueEditPaint[3].setColor(Color.WHITE);
        valueEditPaint[3].setStyle(Paint.Style.STROKE);
        valueEditPaint[3].setStrokeWidth(5);
        valueEditPaint[3].setAntiAlias(true);
        valueEditPaint[3].setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 0));

        // No-value set: red text and outline on a white fill, with a red dashed outline.
        noValuePaint[0].setColor(ContextCompat.getColor(this, R.color.red_fill_color));
        noValuePaint[0].setAntiAlias(true);
        noValuePaint[0].setStrokeWidth(mStrokeWidth);
        noValuePaint[0].setTypeface(Typeface.DEFAULT_BOLD);
        noValuePaint[1].setColor(ContextCompat.getColor(this, R.color.red_fill_color));
        noValuePaint[1].setStyle(Paint.Style.STROKE);
        noValuePaint[1].setStrokeWidth(5);
        noValuePaint[1].setAntiAlias(true);
        noValuePaint[2].setColor(Color.WHITE);
        noValuePaint[2].setStyle(Paint.Style.FILL);
        noValuePaint[2].setStrokeWidth(5);
        noValuePaint[2].setAntiAlias(true);
        noValuePaint[3].setColor(ContextCompat.getColor(this, R.color.red_fill_color));
        noValuePaint[3].setStyle(Paint.Style.STROKE);
        noValuePaint[3].setStrokeWidth(5);
        noValuePaint[3].setAntiAlias(true);
        noValuePaint[3].setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 0));

        // No-value edit set: white text and outline on a red fill, with a white dashed outline.
        noValueEditPaint[0].setColor(Color.WHITE);
        noValueEditPaint[0].setAntiAlias(true);
        noValueEditPaint[0].setStrokeWidth(mStrokeWidth);
        noValueEditPaint[0].setTypeface(Typeface.DEFAULT_BOLD);
        noValueEditPaint[1].setColor(Color.WHITE);
        noValueEditPaint[1].setStyle(Paint.Style.STROKE);
        noValueEditPaint[1].setStrokeWidth(5);
        noValueEditPaint[1].setAntiAlias(true);
        noValueEditPaint[2].setColor(ContextCompat.getColor(this, R.color.red_fill_color));
        noValueEditPaint[2].setStyle(Paint.Style.FILL);
        noValueEditPaint[2].setStrokeWidth(5);
        noValueEditPaint[2].setAntiAlias(true);
        noValueEditPaint[3].setColor(Color.WHITE);
        noValueEditPaint[3].setStyle(Paint.Style.STROKE);
        noValueEditPaint[3].setStrokeWidth(5);
        noValueEditPaint[3].setAntiAlias(true);
        noValueEditPaint[3].setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 0));

        // Hides the group image, the device list, the segment bar and its divider from the shared
        // viewer layout.
        findViewById(R.id.GroupImageView).setVisibility(View.INVISIBLE);
        findViewById(R.id.DeviceDataListLinearLayout).setVisibility(View.GONE);
        findViewById(R.id.SegmentLinearLayout).setVisibility(View.GONE);
        findViewById(R.id.SegmentDividerView).setVisibility(View.GONE);

        deviceSignalStrengthImageView = findViewById(R.id.DeviceSignalStrengthImageView);
        deviceTitleTextView = findViewById(R.id.DeviceTitleTextView);
        deviceBatteryStrengthImageView = findViewById(R.id.DeviceBatteryStrengthImageView);

        String model = (String) measurementData.get("drawing_model");
        String serial = (String) measurementData.get("drawing_serial");
        String instrument =  (String) measurementData.get("drawing_instrument");
        // This test and the one below are complements, so the signal view gets exactly one image:
        // the dummy icon for a DUMMY model, otherwise a spacer.
        if(model != null && model.contains("DUMMY")) {
            deviceSignalStrengthImageView.setImageResource(R.drawable.dummy_device_icon);
        }

        String title = instrument;

        // Without an instrument name the title becomes model#serial, and string concatenation
        // turns null parts into "null"; model "X" with no serial gives "X#null", while both parts
        // empty or both null give an empty title.
        if(FenvaDorUtil.isNullOrNone(title)) {
            title = model + "#" + serial;
            if("#".equals(title) || "null#null".equals(title)) {
                title = "";
            }
        }

        if(!FenvaDorUtil.isNullOrNone(model)) {
            Log.v("tdd", "tdd"+model);
            // A DUMMY model greys out only slots 0 and 1 of valuePaint; the dashed outline and the
            // other three sets keep their colors.
            if(model.contains("DUMMY")) {
                valuePaint[0].setColor(ContextCompat.getColor(this, R.color.list_text_color));
                valuePaint[1].setColor(ContextCompat.getColor(this, R.color.gray_stroke_color));
            }
        }
        Log.v("HOGE", "title : " + model + ", " + serial + ", " + instrument);

        if(model == null || !model.contains("DUMMY")) {
            deviceSignalStrengthImageView.setImageResource(R.drawable.spacer_32_32);
        }
        deviceTitleTextView.setText(title);
        deviceBatteryStrengthImageView.setImageResource(R.drawable.spacer_32_32);

        measureTextView = findViewById(R.id.MeasureTextView);
        if (findViewById(R.id.EditLinearLayout) != null) {
            findViewById(R.id.EditLinearLayout).setVisibility(View.GONE);
        }

        // The adapter is created before the tab view so notifyDataSetChanged, which page changes
        // call, has an adapter to notify.
        initValueListAdapter();

        initTabView();

        findViewById(R.id.DeviceViewBox).setVisibility(View.GONE);

        return true;
    }

    protected void initValueListAdapter() {
        valueListAdapter = new DrawingDataListAdapter(this, R.layout.function_drawing_value_view, dataList, this);
        // Edit mode is on whenever getMode is not "DRAWING_MODE_VIEWER"; this class always returns
        // that value, so here it is always off.
        valueListAdapter.isEditMode = !"DRAWING_MODE_VIEWER".equals(DrawingViewerActivity.this.getMode());
        valueListAdapter.isTemplateMode = false;
    }

    /**
     * Inflates the tab layout into MainLinearLayout and turns off swiping, so pages change only
     * through tab taps or setCurrentItem. The mediator labels each tab by its position in textIds,
     * so that array needs one label per page of DrawingFragmentAdapter, which has two.
     */
    public void initTabView() {
        LinearLayout mainContentFrameLayout = findViewById(R.id.MainLinearLayout);
        mInflater.inflate(R.layout.function_drawing_tab, mainContentFrameLayout);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        ViewPager2 viewPager = findViewById(R.id.pager);
        viewPager.setUserInputEnabled(false);

        FragmentStateAdapter pagerAdapter = new DrawingFragmentAdapter(this);
        viewPager.setAdapter(pagerAdapter);

        final int[] textIds = new int[]{R.string.function_drawing_picture_tab, R.string.function_drawing_data_tab};

        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tab.setText(textIds[position]);
            }
        }).attach();

        viewPager.setCurrentItem(0);
        // Maps page position 0 or 1 to the fragment tags "f0" and "f1" used by onTabChanged.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                if(position == 0) {
                    onTabChanged("f0");
                }
                else if(position == 1) {
                    onTabChanged("f1");
                }
            }
        });

    }

    /**
     * The Save button is visible only on the picture page; the list adapter is refreshed on either
     * page.
     */
    public void onTabChanged(String tabId) {
        if ("f0".equals(tabId)) {
            findViewById(R.id.SaveButton).setVisibility(View.VISIBLE);
        }
        else if ("f1".equals(tabId)) {
            findViewById(R.id.SaveButton).setVisibility(View.GONE);
        }
        notifyDataSetChanged();
    }

    @Override
    protected void onClickSaveButton() {
        String folder = UUID.randomUUID().toString();

        Map<String, String> data = new HashMap<>();
        String[] keys = new String[]{"date", "title", "gps", "comment", "tag", "model", "serial", "instrument", "co_folders", "group_path", "remarks", "additional"};

        for(String key : keys) {
            String value = (String) measurementData.get(key);
            if(value == null) {
                value = "";
            }
            data.put(key, value);
        }
        data.put("type", "drawing_img");
        data.put("data_flag", "data");
        data.put("folder", folder);

        if(debug > 2) {
            Log.v("HOGE", "data=" + data);
        }
        File mDir = new File(AppUtil.getDataSavePath(getApplicationContext(), folder));
        // The folder must exist before the screenshot writes into it.
        mDir.mkdirs();

        // The file name is the current time in milliseconds plus ".jpg", for example
        // "1700000000000.jpg", and the image is written as JPEG at quality 90.
        String fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
        File savedFile = new File(mDir, fileName);
        boolean screenShot = FenvaDorImageUtil.screenShot(findViewById(R.id.pager), savedFile.toString(), Bitmap.CompressFormat.JPEG, 90);
        if(debug > 1) {
            Log.v("HOGE", "screenShot=" + screenShot);
        }
        if(screenShot) {
            AppDBConnection appDBConnection = null;
            try {
                appDBConnection = AppDBConnection.createAppDBConnection(getApplicationContext());
                long id = appDBConnection.insertMeasurementData(data);
                // An id of -1 from the insert is treated as a failure and handled by the catch
                // block below.
                if(id == -1) throw new Exception("insertMeasurementData : " + id);
                // After this line measurementData is the newly inserted row, so the intent below
                // carries the new id; if the insert failed, the viewed measurement's id is passed
                // instead.
                measurementData = appDBConnection.getMeasurementData(String.valueOf(id), true);
                if(debug > 1) {
                    Log.v("HOGE", "insertMeasurementData : " + id);
                }
                appDBConnection.close();

                AppUtil.registMediaDB(getApplicationContext(), savedFile.toString(), "image/jpeg");

                FenvaDorAndroidUtil.showToast(DrawingViewerActivity.this, getResources().getString(R.string.common_measurement_saved, getResources().getString(R.string.data_type_drawing_img)));

                setResult(Activity.RESULT_OK, getIntent());
            }
            catch (Exception e) {
                FenvaDorAndroidUtil.showToast(DrawingViewerActivity.this, getResources().getString(R.string.common_image_save_failed));
                e.printStackTrace();
                if(appDBConnection != null) {
                    appDBConnection.close();
                }
            }

            // Runs on both database success and database failure once the screenshot exists, and
            // finishes this activity after starting the list.
            Intent intent = new Intent(getApplicationContext(), DataListActivity.class);
            intent.putExtra("EXTRA_REFERRER", "function_drawing");
            if(measurementData != null) {
                intent.putExtra("EXTRA_MEASUREMENT_ID", measurementData.getMeasurementId());
            }
            startActivity(intent);
            finish();
        }
        else {
            FenvaDorAndroidUtil.showToast(DrawingViewerActivity.this, getResources().getString(R.string.common_image_save_failed));
        }

    }

    /**
     * Serializes the entry's option map, without the "$ValuePointRect<RectF>" key, into optionText
     * before the entry is put into the intent. The removal is done on a copy, so the entry's own
     * map keeps the rect. Any exception is only printed, and nothing is launched.
     */
    protected void openSaveDataDetail(String referrer, KeyValueEntry entry) {
        try {
            Map<String, Object> optionMap = new HashMap<>(entry.optionMap);
            optionMap.remove("$ValuePointRect<RectF>");
            entry.optionText = AppUtil.map2text(optionMap);

            Intent intent = new Intent(getApplicationContext(), DrawingSaveDataDetailActivity.class);
            intent.putExtra("EXTRA_REFERRER", referrer);
            intent.putExtra("EXTRA_MEASUREMENT", measurementData);
            intent.putExtra("EXTRA_ENTRY", entry);
            activityResultLauncherMap.get(AppUtil.REQUEST_DATA_VIEWER).launch(intent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onClickActionButton() {
        Intent intent = new Intent(this, DrawingActivity.class);
        intent.putExtra("EXTRA_MEASUREMENT", measurementData);
        intent.putExtra("EXTRA_REFERRER", "reedit");
        this.startActivity(intent);
    }

    /**
     * Parses the returned optionText and merges it into the entry's option map. A parse failure
     * shows a toast and returns false. A "data_list|" referrer copies comment and values into
     * every list entry with the same key. A "data_value_list|" referrer pushes them to the picture
     * page and remeasures. Any other referrer returns false, which makes onMyActivityResult skip
     * writing the file.
     */
    protected boolean updateEntry(String referrer, String index, KeyValueEntry entry) {
        if(debug > 2) {
            Log.v("HOGE", "updateEntry(" + referrer + ", " + index + ", " + entry.key + " : " + entry.value + " : " + entry.optionText + ")");
        }

        try {
            Map<String, Object> optionMap = AppUtil.text2map(entry.optionText);
            entry.optionMap.putAll(optionMap);
        }
        catch(Exception e) {
            e.printStackTrace();
            FenvaDorAndroidUtil.showToast(DrawingViewerActivity.this, getResources().getString(R.string.common_data_save_failed));
            return false;
        }

        if(referrer.startsWith("data_list|")) {
            for(int i = 0; i < dataList.size(); i++) {
                KeyValueEntry dataEntry = dataList.get(i);
                if(debug > 2) {
                    Log.v("HOGE", "dataEntry(" + i + ") = " + dataEntry.key + " : " + dataEntry.value + " : " + dataEntry.optionText);
                }
                if(dataEntry.key.equals(entry.key)) {
                    dataEntry.optionMap.put("comment", entry.optionMap.get("comment"));
                    dataEntry.optionMap.put("values", entry.optionMap.get("values"));
                }
            }
            notifyDataSetChanged();
            // A snapshot is taken only when the returned index is "changed", so an unchanged
            // return adds no undo step.
            if("changed".equals(index)) {
                saveHistory("value_comment");
            }
            return true;
        }
        else if(referrer.startsWith("data_value_list|")) {
            // The picture page may not exist yet; in that case only the history step below runs.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("f0");
            if(fragment != null) {
                if(debug > 2) {
                    Log.v("HOGE", "entry = " + entry.key + " : " + entry.value + " : " + entry.optionText);
                }
                String commentText = (String) entry.optionMap.get("comment");
                List<Map<String, Object>> valueList = (List<Map<String, Object>>) entry.optionMap.get("values");
                Map<String, Object> sensorParams = new HashMap<>();
                sensorParams.put("comment", commentText);
                sensorParams.put("values", valueList);
                ((DrawingPictureFragment) fragment).updateValue(sensorParams, false);
                ((DrawingPictureFragment) fragment).measureValue();
            }
            if("changed".equals(index)) {
                saveHistory("value_comment");
            }
            return true;
        }
        return false;
    }

    @Override
    protected ActivityResultLauncher<Intent> getActivityResultLauncher(final int requestCode) {
        return registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        DrawingViewerActivity.this.onMyActivityResult(requestCode, result.getResultCode(), result.getData());
                    }
                });
    }

    @Override
    protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        if(debug > 2) {
            Log.v("HOGE", "onActivityResult(" + requestCode + " : " + resultCode + ")");
        }
        if(requestCode == AppUtil.REQUEST_DATA_VIEWER) {

            if(data == null) {
                return;
            }
            String referrer = data.getStringExtra("EXTRA_REFERRER");
            String index = data.getStringExtra("EXTRA_INDEX");
            KeyValueEntry entry = data.getParcelableExtra("EXTRA_ENTRY");

            if(updateEntry(referrer, index, entry)) {

                try {
                    File file = AppUtil.getTargetContentFile(getApplicationContext(), measurementData);
                    byte[] fileBytes = FenvaDorUtil.getFileByteArray(file);
                    String strData = new String(fileBytes, "UTF-8");
                    if(debug > 2) {
                        Log.v("HOGE", "data(getDataList) : " + strData);
                    }
                    JSONObject dataJson = new JSONObject(strData);
                    Map<String, Object> dataMap = AppUtil.json2map(dataJson);

                    // This local list of maps from the file hides the dataList field for the rest
                    // of the block.
                    List<Map<String, Object>> dataList = (List<Map<String, Object>>) dataMap.get("data");
                    // A file without a "data" list ends the handling silently, with no save and no
                    // toast.
                    if(dataList == null) {
                        return;
                    }

                    // entry keys are 1-based positions in the data list
                    for(int i = 0; i < dataList.size(); i++) {
                        Map<String, Object> item = dataList.get(i);
                        if(String.valueOf(i + 1).equals(entry.key)) {
                            item.put("comment", entry.optionMap.get("comment"));
                        }
                    }

                    dataMap.put("data", dataList);
                    if(!AppUtil.setDataList(getApplicationContext(), measurementData, dataMap)) {
                        FenvaDorAndroidUtil.showToast(DrawingViewerActivity.this, getResources().getString(R.string.common_data_save_failed));
                    }
                }
                catch (Exception e) {
                    FenvaDorAndroidUtil.showToast(DrawingViewerActivity.this, getResources().getString(R.string.common_data_save_failed));
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public void taskCompleted(Map<String, ?> params) {
        String taskMode = (String) params.get("TASK_MODE");
        if (debug > 2) {
            Log.v("HOGE", "taskMode=" + taskMode + "@" + this.getClass().getSimpleName());
        }
        if ("TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode)) {
            String taskUri = (String) params.get("URI");
            String result = (String) params.get("RESULT");
            // A missing result is treated as an empty string, so the comment can be cleared.
            if (result == null) {
                result = "";
            }

            if ("data_title".equals(taskUri)) {
                setDataTitle(result);
            }
            else if("data_comment".equals(taskUri)) {
                dataCommentEditText.setText(result);

                String measurementId = (String) measurementData.get("measurement_id");
                measurementData.put("comment", result);
                // Without a measurement id the comment is kept only in memory; with one, the
                // database row is updated and the connection is closed whether or not the update
                // threw.
                if(!FenvaDorUtil.isNullOrNone(measurementId)) {
                    Map<String, String> dataParams = new HashMap<>();
                    dataParams.put("comment", result);

                    AppDBConnection appDBConnection = AppDBConnection.createAppDBConnection(getApplicationContext());
                    try {
                        int updateCount = appDBConnection.updateMeasurementData(measurementId, dataParams, false);
                        if(debug > 1) {
                            Log.v("HOGE", "updateMeasurementData : " + updateCount);
                        }
                    }
                    catch(Exception e) {
                        FenvaDorAndroidUtil.showToast(DrawingViewerActivity.this, getResources().getString(R.string.common_data_save_failed));
                        e.printStackTrace();
                    }
                    appDBConnection.close();
                }
            }
        }
        else if("TASK_MODE_LIST_ITEM_SELECTED".equals(taskMode)) {
            String taskUri = (String) params.get("URI");
            KeyValueEntry entry = (KeyValueEntry) params.get("RESULT");

            lastSelectedEntry = entry;

            // Both list URIs open the same detail screen; the "|viewer" suffix on the URI becomes
            // the referrer sent with it.
            if("data_list".equals(taskUri)) {
                openSaveDataDetail(taskUri + "|viewer", entry);
            }
            else if("data_value_list".equals(taskUri)) {
                openSaveDataDetail(taskUri + "|viewer", entry);
            }
            else if("selected".equals(taskUri)) {
                // Switches to the picture page before looking up "f0"; if that fragment does not
                // exist yet, the entry is not highlighted.
                ViewPager2 viewPager = findViewById(R.id.pager);
                viewPager.setCurrentItem(0);
                DrawingPictureFragment fragment = (DrawingPictureFragment) getSupportFragmentManager().findFragmentByTag("f0");
                Log.v("HOGE", "fragment=" + fragment);
                if(fragment != null) {
                    fragment.setKeyValueEntry(entry);
                    fragment.setEntryAnimation();
                }
            }
        }
        else if ("TASK_MODE_RADIO_GROUP_SELECTOR_COMPLETED".equals(taskMode)) {
            String radioGroupKey = (String) params.get("URI");
            KeyValueEntry entry = (KeyValueEntry) params.get("RESULT");
            if("lux_mode".equals(radioGroupKey)) {
                setLuxMode(entry.key);
            }
        }
    }

    /**
     * The field keeps the raw key, but measurementData stores only "off" or "on": any key other
     * than "off", including null, becomes "on". saveLuxMode writes the raw key into the content
     * file.
     */
    protected void setLuxMode(String luxMode) {
        this.luxMode = luxMode;
        if("off".equals(luxMode)) {
            measurementData.put("drawing_lux_mode", "off");
        }
        else {
            measurementData.put("drawing_lux_mode", "on");
        }
        saveLuxMode(luxMode);
    }

    protected void saveLuxMode(String luxMode) {
        // Only a measurement with an id has a content file to update; it is read, given the
        // "lux_mode" key and written back in one pass.
        if(!FenvaDorUtil.isNullOrNone(measurementData.getMeasurementId())) {

            try {
                File file = AppUtil.getTargetContentFile(getApplicationContext(), measurementData);
                byte[] fileBytes = FenvaDorUtil.getFileByteArray(file);
                String strData = new String(fileBytes, "UTF-8");
                if(debug > 2) {
                    Log.v("HOGE", "data(getDataList) : " + strData);
                }
                JSONObject dataJson = new JSONObject(strData);
                Map<String, Object> dataMap = AppUtil.json2map(dataJson);

                dataMap.put("lux_mode", luxMode);
                if(!AppUtil.setDataList(getApplicationContext(), measurementData, dataMap)) {
                    FenvaDorAndroidUtil.showToast(DrawingViewerActivity.this, getResources().getString(R.string.common_data_save_failed));
                }
            }
            catch (Exception e) {
                FenvaDorAndroidUtil.showToast(DrawingViewerActivity.this, getResources().getString(R.string.common_data_save_failed));
                e.printStackTrace();
            }
        }
    }

    protected void setValueOrderKey(KeyValueEntry entry) {
        valueOrderKey = getValueOrderKey(entry);
        Log.v("HOGE", "setValueOrderKey : " + valueOrderKey);
    }

    protected String getValueOrderKey(KeyValueEntry entry) {
        return getValueOrderKey(entry, 0);
    }

    /**
     * Requires "values" to be a list holding an element at valueIndex; a missing list or an index
     * out of range throws here.
     */
    protected String getValueOrderKey(KeyValueEntry entry, int valueIndex) {
        List<Map<String, String>> valueList = (List<Map<String, String>>) entry.optionMap.get("values");
        Map<String, String> valueMap = valueList.get(valueIndex);
        String model = (String) entry.optionMap.get("model");
        return getValueOrderKey(model, valueMap);
    }

    /**
     * Joins model and the function, mode, status1 and unit fields with tabs into five fields; a
     * null model becomes "". For example model "A" with function "F", mode "M", status1 "S" and
     * unit "U" gives "A\tF\tM\tS\tU".
     */
    protected String getValueOrderKey(String model, Map<String, String> entry) {
        if(model == null) {
            model = "";
        }
        String function = entry.get("function");
        String mode = entry.get("mode");
        String status1 = entry.get("status1");
        String unit = entry.get("unit");

        String valueOrderKey = model + "\t"
                + FenvaDorUtil.replaceIfTxt(function, null, "") + "\t"
                + FenvaDorUtil.replaceIfTxt(mode, null, "") + "\t"
                + FenvaDorUtil.replaceIfTxt(status1, null, "") + "\t"
                + FenvaDorUtil.replaceIfTxt(unit, null, "");
        return valueOrderKey;
    }

    /**
     * Deep-copies measurementData and every entry into one history snapshot. Before each copy, the
     * entry's optionText is regenerated without "$ValuePointRect<RectF>", so this also updates
     * optionText on the live entries. Any exception drops the snapshot without a message.
     */
    protected void saveHistory(String action) {
        try {
            Parcelable clone = AppUtil.deepCopy(measurementData, MeasurementData.class.getClassLoader());
            Log.v("HOGE", "saveHistory(" + action + ") : " + measurementData.getTitle() + " : " + measurementData);

            int size = dataList.size();
            Parcelable[] dataArray = new Parcelable[size];
            for(int i = 0; i < size; i++) {
                KeyValueEntry dataEntry = dataList.get(i);

                Map<String, Object> optionMap = new HashMap<>(dataEntry.optionMap);
                optionMap.remove("$ValuePointRect<RectF>");
                dataEntry.optionText = AppUtil.map2text(optionMap);

                Parcelable clone2 = AppUtil.deepCopy(dataEntry, KeyValueEntry.class.getClassLoader());
                dataArray[i] = clone2;
            }
            saveHistory(action, clone, dataArray);
        }
        catch(Exception e) {

        }
    }

    protected void saveHistory(String action, Parcelable measurementDataClone, Parcelable[] dataArray) {
        DrawingHistoryHolder historyHolder = new DrawingHistoryHolder(action, measurementDataClone, dataArray);
        historyList.add(historyHolder);

        if(undoImageView != null) {
            // With a single snapshot there is no earlier state, so undo shows as disabled until a
            // second one is added.
            if(historyList.size() < 2) {
                undoImageView.setImageResource(R.drawable.back_disabled_icon);
            }
            else {
                undoImageView.setImageResource(R.drawable.back_icon);
            }
        }

        if(undoTextView != null) {
            if(historyList.size() < 2) {
                undoTextView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_text_color));
            }
            else {
                undoTextView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_text_dark_color));
            }
        }
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.function_drawing_viewer;
    }

    public String getMode() {
        // Constant for this viewer; initValueListAdapter compares against it to turn edit mode
        // off.
        return "DRAWING_MODE_VIEWER";
    }

    protected boolean hideDataValueListView() {
        return false;
    }

    public boolean isPictureByTemplate() {
        return false;
    }

    /**
     * This hook and the three below do nothing in the viewer.
     */
    protected void sendBeep() {

    }

    protected void setDispChar(String r, String g, String b) {

    }

    protected void setEditButtonEnabled(boolean delete, boolean measure, int id, boolean finish) {

    }

    protected void setFragmentAction(String action, Map<String, ?> params) {

    }

    /**
     * Two pages: position 0 is the picture fragment and position 1 the data fragment, matching the
     * tab labels and the "f0" and "f1" tags used elsewhere.
     */
    static class DrawingFragmentAdapter extends FragmentStateAdapter {
        public DrawingFragmentAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // getItemCount limits positions to 0 and 1, so the switch always assigns a fragment
            // before it is returned.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new DrawingPictureFragment();
                    break;
                case 1:
                    fragment = new DrawingDataFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }
}
