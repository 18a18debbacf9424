/*
 * Shows a saved image, or a blank placeholder for a new memo, and lets the user annotate it with
 * finger strokes and draggable text labels. Saving screenshots the combined frame to a JPEG in a
 * new folder and inserts it as a new measurement record. initMeasurementData chooses edit mode for
 * a new memo or view mode for an existing record, and initView reads measurementData and
 * dataFolder from it. initView also wires the zoomable image, the stroke view and the label layer
 * so one matrix listener keeps them aligned. Strokes, new labels, drags and title edits append to
 * historyList, which undo pops from the end and back or home consult before leaving.
 */
package com.syverel.dpm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorImageUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.db.MeasurementDataManager;
import com.syverel.dpm.fragment.ColorPickerDialogFragment;
import com.syverel.dpm.fragment.EditTextDialogFragment;
import com.syverel.dpm.view.FingerDrawView;
import com.syverel.dpm.view.TouchImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ImageViewerActivity extends DataViewerActivity {
    /**
     * Log calls gated by debug > 2 are the verbose ones and those gated by debug > 1 are fewer, so
     * the value 3 enables both.
     */
    private int debug = 3;

    protected Menu mMenu = null;

    /**
     * Each history entry's key selects how onClickUndoButton reverses it; its value and optionMap
     * hold what that reversal needs.
     */
    private final String HISTORY_TYPE_HAND_WRITING = "HISTORY_TYPE_HAND_WRITING";
    private final String HISTORY_TYPE_VIEW_CREATED = "HISTORY_TYPE_VIEW_CREATED";
    private final String HISTORY_TYPE_VIEW_DRAGED = "HISTORY_TYPE_VIEW_DRAGED";
    private final String HISTORY_TYPE_EDIT_TITLE = "HISTORY_TYPE_EDIT_TITLE";
    /**
     * Ordered oldest first, and undo removes from the end; an empty list means there are no
     * unsaved edits, so back and home-from-action-bar leave without asking.
     */
    List<KeyValueEntry> historyList = new ArrayList<KeyValueEntry>();

    /**
     * Either "memo_img" for a new memo or the stored record's type; it is written into the saved
     * record.
     */
    protected String dataType = "";
    /**
     * Folder name of an existing record's image, read in initView; it stays empty for a new memo,
     * which gets the placeholder.
     */
    protected String dataFolder = "";
    protected boolean isEditMode = false;

    protected TouchImageView dataImageView = null;
    protected FrameLayout memoFrameLayout = null;
    protected FingerDrawView fingerDrawView = null;
    protected ImageView undoImageView = null;
    protected TextView undoTextView = null;
    protected FrameLayout imageViewerFrameLayout = null;

    @Override
    protected boolean initActionBar() {
        View customView = AppUtil.initActionBar(this, null, this).getCustomView();

        View actionBarBackImageView = customView.findViewById(R.id.ActionBarBackImageView);
        actionBarBackImageView.setVisibility(View.VISIBLE);

        return true;
    }

    /**
     * Only switches which of the two button bars is shown; setDataTitle also reads isEditMode to
     * decide whether a title change goes into the undo history.
     */
    protected void setMode(boolean isEditMode){
        this.isEditMode = isEditMode;

        if(isEditMode){
            findViewById(R.id.ViewLinearLayout).setVisibility(View.GONE);
            findViewById(R.id.EditLinearLayout).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.ViewLinearLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.EditLinearLayout).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is
        // present.
        getMenuInflater().inflate(R.menu.image_viewer, menu);

        mMenu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (debug > 2)
            Log.v("HOGE", "onPrepareOptionsMenu(" + menu + ")");

        super.onPrepareOptionsMenu(menu);

        mMenu = menu;

        // The checked state mirrors whether finger drawing is currently enabled.
        menu.findItem(R.id.EditMemoAddHandWritingMenuItem).setChecked(fingerDrawView.getDragEnabled());

        if(fingerDrawView != null){
            // The menu icon is a spacer drawable tinted with the current stroke colour, so the
            // colour item shows the active colour.
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.spacer_108x108, null);
            drawable.setColorFilter(new PorterDuffColorFilter(fingerDrawView.getColor(), PorterDuff.Mode.XOR));

            mMenu.findItem(R.id.EditMemoChangeColorMenuItem).setIcon(drawable);
        }

        return true;
    }

    private void showSaveConfirmDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.common_confirm)
                .setMessage(R.string.edit_memo_save_confirm_dialog_message)
                .setPositiveButton(R.string.common_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ImageViewerActivity.this.onClickSaveButton();
                            }
                        })
                .setNegativeButton(R.string.common_no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ImageViewerActivity.this.finish();
                                ImageViewerActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                            }
                        })
                .show();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();

        // Home always asks whether to save, even with no edits; the hardware back key and
        // TASK_MODE_BACK_FROM_ACTION_BAR check historyList first.
        if (itemId == android.R.id.home) {
            showSaveConfirmDialog();

            return true;
        } else if (itemId == R.id.EditMemoChangeColorMenuItem) {

            ColorPickerDialogFragment cpdf = ColorPickerDialogFragment.newInstance(
                    getResources().getString(R.string.edit_memo_change_color_menu_item_title),
                    "color_picker",
                    fingerDrawView.getColor(),
                    false
            );
            cpdf.show(getSupportFragmentManager(), "ColorPickerDialogFragment");

            return true;
        } else if (itemId == R.id.EditMemoAddTextMenuItem) {
            // Stays true while the text dialog is open; the TASK_MODE_DISMISSED branch of
            // taskCompleted clears it 500 ms after the dialog closes.
            dataImageView.ignoreFitImageToView = true;

            // The "memo_edit" uri routes the entered text in taskCompleted to the branch that
            // creates a draggable label.
            EditTextDialogFragment etdf = EditTextDialogFragment.newInstance(
                    getResources().getString(R.string.memo_edit_title),
                    "memo_edit",
                    "",
                    null,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                    null
            );
            etdf.show(getSupportFragmentManager(), "EditTextDialogFragment");

            return true;
        } else if (itemId == R.id.EditMemoAddHandWritingMenuItem) {
            // Toggles finger drawing and switches to edit mode so the undo bar is visible.
            boolean dragEnabled = !item.isChecked();
            item.setChecked(dragEnabled);

            fingerDrawView.setDragEnabled(dragEnabled);

            setMode(true);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Pops the newest history entry and reverses it by type. A stroke is undone by the draw view
     * itself, a created label is removed from the layer, a drag restores the layout params copied
     * at touch-down, and a title edit restores the previous text held in the entry's value.
     */
    public void onClickUndoButton() {
        if(historyList.size() == 0)
            return;

        KeyValueEntry kve = historyList.remove(historyList.size() - 1);

        if(kve.key.equals(HISTORY_TYPE_HAND_WRITING)){
            fingerDrawView.undo();
        }else if(kve.key.equals(HISTORY_TYPE_VIEW_CREATED)){
            View view = (View)kve.optionMap.get("$VIEW");
            memoFrameLayout.removeView(view);
        }else if(kve.key.equals(HISTORY_TYPE_VIEW_DRAGED)){
            View view = (View)kve.optionMap.get("$VIEW");
            view.setLayoutParams((FrameLayout.LayoutParams)kve.optionMap.get("$FrameLayout.LayoutParams"));
            view.invalidate();
            memoFrameLayout.invalidate();
        }else if(kve.key.equals(HISTORY_TYPE_EDIT_TITLE)){
            // Sets the text directly rather than through setDataTitle, so undoing a title edit
            // does not push a new history entry.
            dataTitleEditText.setText(kve.value);
        }

        // With nothing left to undo, the undo button is greyed out again.
        if(historyList.size() == 0) {
            undoImageView.setImageResource(R.drawable.back_disabled_icon);
            undoTextView.setTextColor(ContextCompat.getColor(ImageViewerActivity.this, R.color.menu_label_text_color));
        }
    }

    @Override
    protected void onClickSaveButton() {
        Calendar cal = Calendar.getInstance();

        // A fresh random folder name is generated on each save, and this method only inserts;
        // saving an existing record creates a new record rather than updating the old one.
        String folderName = UUID.randomUUID().toString();

        Map<String, Object> data = new HashMap<String, Object>();

        // Keeps the record's original date when it has one; otherwise the current time is used.
        String date = (String) measurementData.get("date");
        if (FenvaDorUtil.isNullOrNone(date)) {
            Date now = cal.getTime();
            date = AppUtil.getDateTime(now);
        }

        String key = "";
        String value = "";

        // These fields are carried over from the current record, with a missing value stored as an
        // empty string.
        String[] prefixKeys = {
                "gps",
                "comment",
                "tag",
                "model",
                "serial",
                "instrument",
                "co_folders",
                "group_path",
                "remarks",
        };
        for (String prefixKey : prefixKeys) {
            key = prefixKey;
            value = "";

            if ((value = (String) measurementData.get(key)) == null)
                value = "";

            data.put(key, value);
        }

        data.put("type", dataType);
        data.put("date", date);
        data.put("title", dataTitleEditText.getText().toString());
        data.put("data_flag", "data");

        String additional = (String) measurementData.get("additional");
        if(additional != null)
            additional = additional.trim();
        else
            additional = "";

        // additional becomes a tab-separated list: the text of every label still in history, then
        // the old additional value. Labels "A" and "B" with old value "C" give "\tA\tB\tC\t".
        // Undone labels have left historyList, so they are not included.
        StringBuilder sb = new StringBuilder();

        KeyValueEntry kve;
        for(int io=0, no=historyList.size(); io < no; io++){
            kve = historyList.get(io);

            if(kve.key.equals(HISTORY_TYPE_VIEW_CREATED)) {
                // A tab is written only before the first label, so each later label is separated
                // by the tab appended after the previous one.
                if (sb.length() == 0)
                    sb.append("\t");

                sb.append(kve.value);
                sb.append("\t");
            }
        }

        if(!FenvaDorUtil.isNullOrNone(additional)){
            sb.append(additional);
            sb.append("\t");
        }

        additional = sb.toString();
        data.put("additional", additional);

        data.put("folder", folderName);

        if (debug > 2)
            Log.v("HOGE", "data=" + data);

        // The image goes into a folder named by the new UUID under the app's data save path, and
        // that folder name is stored in the record's "folder" field.
        File folder = new File(AppUtil.getDataSavePath(getApplicationContext(), folderName));
        folder.mkdirs();

        String imageName = System.currentTimeMillis() + ".jpg";
        File imageFile = new File(folder, imageName);

        // Captures imageViewerFrameLayout, so the saved JPEG (quality 90) contains the image
        // together with strokes and labels as currently shown.
        boolean screenShotResult = FenvaDorImageUtil.screenShot(imageViewerFrameLayout, true, imageFile.toString(), Bitmap.CompressFormat.JPEG, 90);

        if(debug > 1)
            Log.v("HOGE", "screenShot=" + screenShotResult);

        if (screenShotResult) {
            AppDBConnection adc = null;
            try {
                adc = AppDBConnection.createAppDBConnection(getApplicationContext());
                long measurementId = adc.insertMeasurementData(data);
                // An insert result of -1 is turned into an exception, so the catch block shows the
                // failure toast and returns, leaving the activity open with its edits.
                if (measurementId == -1) throw new Exception("insertMeasurementData : " + measurementId);
                // The record is reloaded from the database so the toast and the intent below use
                // the stored id and function name.
                measurementData = adc.getMeasurementData(String.valueOf(measurementId), true);

                if (debug > 1)
                    Log.v("HOGE", "insertMeasurementData : " + measurementId);

                // Registers the new JPEG with the media database as image/jpeg.
                AppUtil.registMediaDB(getApplicationContext(), imageFile.toString(), "image/jpeg");
            } catch (Exception e) {
                FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_image_save_failed));

                e.printStackTrace();
                return;
            } finally {
                // The connection is closed on both the success and failure paths.
                if (adc != null) adc.close();
            }

            FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_measurement_saved, measurementData.getFunctionName()));

            // After a successful save, the data list is opened with the new record's id and this
            // activity finishes.
            Intent intent = new Intent(getApplicationContext(), DataListActivity.class);

            if (measurementData != null) {
                intent.putExtra("EXTRA_MEASUREMENT_ID", measurementData.getMeasurementId());
            }
            startActivity(intent);
            finish();
        } else {
            FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_image_save_failed));
        }
    }


    @Override
    protected void setDataTitle(String dataTitle) {
        // Read before setText so the history entry keeps the title as it was before the change.
        String editTextValue = dataTitleEditText.getText().toString();

        // Only in edit mode is the change applied here and made undoable; view mode uses the base
        // class handling.
        if(isEditMode) {
            dataTitleEditText.setText(dataTitle);

            KeyValueEntry kve = new KeyValueEntry(HISTORY_TYPE_EDIT_TITLE, editTextValue);
            historyList.add(kve);

            undoImageView.setImageResource(R.drawable.back_icon);
            undoTextView.setTextColor(ContextCompat.getColor(ImageViewerActivity.this, R.color.menu_label_text_dark_color));
        }else{
            super.setDataTitle(dataTitle);
        }
    }

    @Override
    public void taskCompleted(Map<String, ?> data) {
        // Single callback for the draw view and the dialogs, dispatched on TASK_MODE; each edit
        // branch also turns the undo button active.
        String taskMode = (String) data.get("TASK_MODE");

        if (debug > 2)
            Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());

        // Each finished stroke adds one history entry; undo relies on the draw view keeping its
        // own matching stroke stack.
        if ("TASK_MODE_DRAW_COMPLETED".equals(taskMode)) {
            KeyValueEntry kve = new KeyValueEntry(HISTORY_TYPE_HAND_WRITING, taskMode);
            historyList.add(kve);

            undoImageView.setImageResource(R.drawable.back_icon);
            undoTextView.setTextColor(ContextCompat.getColor(ImageViewerActivity.this, R.color.menu_label_text_dark_color));
        } else if ("TASK_MODE_DISMISSED".equals(taskMode)) {
            // The delay keeps ignoreFitImageToView true for 500 ms after the dialog closes before
            // fitting is allowed again.
            Runnable nextRunnable = new Runnable() {
                @Override
                public void run() {
                    if (debug > 2)
                        Log.v("HOGE", "ignoreFitImageToView to false");

                    dataImageView.ignoreFitImageToView = false;
                }
            };
            mHandler.postDelayed(nextRunnable, 500);
        } else if ("TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode)) {
            String uri = (String) data.get("URI");
            String result = (String) data.get("RESULT");

            if (result == null)
                result = "";

            if ("data_title".equals(uri)) {
                setDataTitle(result);
            } else if ("memo_edit".equals(uri)) {
                // Empty or missing text adds nothing, so cancelling or submitting blank text
                // leaves no label and no history entry.
                if(!FenvaDorUtil.isNullOrNone(result)) {
                    View v = mInflater.inflate(R.layout.memo_edit_view, null);

                    int foreColor = fingerDrawView.getColor();

                    TextView memoTextView = v.findViewById(R.id.MemoTextView);
                    // Color.WHITE & 0x80FFFFFF keeps RGB at white and sets alpha to 0x80, about
                    // half opacity; the stroke colour is passed as the border's other colour and
                    // also becomes the text colour.
                    AppUtil.setBorder(memoTextView, Color.WHITE & 0x80FFFFFF, FenvaDorImageUtil.dip2pixel(this, 2), foreColor);
                    memoTextView.setText(result);
                    memoTextView.setTextColor(foreColor);

                    // A zero pivot makes the 1/zoom scaling below shrink the label toward its
                    // top-left corner, which is the point placed by setX and setY.
                    v.setPivotX(0);
                    v.setPivotY(0);
                    v.setOnTouchListener(dragListener);

                    memoFrameLayout.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    // The matrix values come from the tag stored by onMatrixChanged. A layer point
                    // x maps to screen position s*x + T - s*offset, so x = offset - T/s lands at
                    // the view's left edge. With T = -200, s = 2 and offset = 50, x = 150 and
                    // 2*150 - 200 - 100 = 0.
                    float[] matrixValues = (float[]) imageViewerFrameLayout.getTag();
                    v.setX(-matrixValues[Matrix.MTRANS_X] / matrixValues[Matrix.MSCALE_X] + offsetX);
                    v.setY(-matrixValues[Matrix.MTRANS_Y] / matrixValues[Matrix.MSCALE_X] + offsetY);
                    // The layer is scaled by the current zoom, so scaling the label by 1/zoom
                    // keeps its on-screen size constant at any zoom.
                    v.setScaleX(1f / dataImageView.getCurrentZoom());
                    v.setScaleY(1f / dataImageView.getCurrentZoom());

                    // The entry's value holds the label text that onClickSaveButton writes into
                    // additional; $VIEW lets undo remove this exact view.
                    KeyValueEntry kve = new KeyValueEntry(HISTORY_TYPE_VIEW_CREATED, result);
                    kve.optionMap.put("$VIEW", v);
                    historyList.add(kve);

                    undoImageView.setImageResource(R.drawable.back_icon);
                    undoTextView.setTextColor(ContextCompat.getColor(ImageViewerActivity.this, R.color.menu_label_text_dark_color));

                    setMode(true);
                }
            }
        }else if("TASK_MODE_BACK_FROM_ACTION_BAR".equals(taskMode)) {
            // Leaves immediately when there are no edits and asks about saving otherwise.
            if (historyList.size() == 0) {
                finish();
                ImageViewerActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }else{
                showSaveConfirmDialog();
            }
        }else if("TASK_MODE_PICK_COLOR_COMPLETED".equals(taskMode)){
            String result = (String) data.get("RESULT");

            if(debug > 2)
                Log.v("HOGE", "result=" + result);

            // Falls back to the current colour when the result cannot be parsed;
            // invalidateOptionsMenu makes onPrepareOptionsMenu recolour the menu icon.
            int foreColor = AppUtil.getColor(result, fingerDrawView.getColor());
            invalidateOptionsMenu();

            fingerDrawView.setColor(foreColor);
        }
    }

    /**
     * Image translation captured at the first matrix callback after an image is set; NaN means it
     * is not captured yet. Both are reset to NaN whenever a new bitmap or the placeholder is set,
     * so the next callback recaptures them.
     */
    private float offsetX = Float.NaN;
    private float offsetY = Float.NaN;

    @Override
    protected boolean initView() {
        fingerDrawView = findViewById(R.id.FingerDrawView);
        // Drawing starts enabled only for a new memo, one without measurement_id.
        fingerDrawView.setDragEnabled(FenvaDorUtil.isNullOrNone((String) measurementData.get("measurement_id")));
        fingerDrawView.setTaskCompleteListener(this);

        memoFrameLayout = findViewById(R.id.MemoFrameLayout);
        // The tag holds the current zoom as a Float; dragListener parses it back, with 1 as the
        // default before any zoom.
        memoFrameLayout.setTag(1f);
        memoFrameLayout.setPivotX(0);
        memoFrameLayout.setPivotY(0);

        dataImageView = findViewById(R.id.DataImageView);

        if (fingerDrawView.getDragEnabled()) {
            dataImageView.ignoreFitImageToView = false;
        }

        // Zoom is capped at 4x.
        dataImageView.setMaxZoom(4f);
        dataImageView.setOnMatrixChangedListener(new TouchImageView.OnMatrixChangedListener() {
            @Override
            public void onMatrixChanged(Matrix matrix, float scale) {
                // Copies the matrix and replaces both scale entries with the reported scale. It
                // then shares the values through the frame's tag, for label placement, and with
                // the draw view, whose stroke width follows the zoom.
                float[] values = new float[9];
                matrix.getValues(values);
                values[Matrix.MSCALE_X] = scale;
                values[Matrix.MSCALE_Y] = scale;

                imageViewerFrameLayout.setTag(values);

                fingerDrawView.setMatrixValues(values);
                fingerDrawView.setStrokeScale(scale);
                fingerDrawView.invalidate();

                // The first translation after a load becomes the reference point, and the layer
                // pivots around it.
                if(Float.isNaN(offsetX) || Float.isNaN(offsetY)){
                    offsetX = values[Matrix.MTRANS_X];
                    offsetY = values[Matrix.MTRANS_Y];
                    memoFrameLayout.setPivotX(offsetX);
                    memoFrameLayout.setPivotY(offsetY);
                }

                memoFrameLayout.setTag(scale);
                // Translation is measured from the captured offset and scaling pivots there, so at
                // the first callback the layer sits unmoved at the current scale and afterwards
                // follows every pan and zoom of the image.
                memoFrameLayout.setTranslationX(values[Matrix.MTRANS_X] - offsetX);
                memoFrameLayout.setTranslationY(values[Matrix.MTRANS_Y] - offsetY);
                memoFrameLayout.setScaleX(scale);
                memoFrameLayout.setScaleY(scale);
                memoFrameLayout.invalidate();
            }
        });

        // Loading is posted to the image view's message queue, so it runs after initView returns
        // and offsetX/offsetY are reset before the new image's matrix callbacks.
        dataImageView.post(new Runnable() {
                @Override
                public void run() {
                    boolean isValid = false;

                    if (!FenvaDorUtil.isNullOrNone(dataFolder)) {
                        File folder = new File(AppUtil.getDataSavePath(getApplicationContext(), dataFolder));

                        if (folder.isDirectory()) {
                            // Uses whichever file listFiles returns first in the record's folder
                            // and decodes it as the displayed bitmap.
                            File[] files = folder.listFiles();
                            if (files != null && files.length > 0) {
                                Bitmap bitmap = BitmapFactory.decodeFile(files[0].getAbsolutePath());
                                offsetX = Float.NaN;
                                offsetY = Float.NaN;

                                dataImageView.setImageBitmap(bitmap);
                                isValid = true;
                            }
                        }
                    }

                    // no saved image: show a blank placeholder
                    if (!isValid) {
                        // FIT_XY stretches the small spacer placeholder across the whole view.
                        dataImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        offsetX = Float.NaN;
                        offsetY = Float.NaN;
                        dataImageView.setImageResource(R.drawable.spacer_32_32);
                    }
                }
            }
        );

        imageViewerFrameLayout = findViewById(R.id.ImageViewerFrameLayout);

        View undoFrameLayout = findViewById(R.id.UndoFrameLayout);
        undoFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickUndoButton();
            }
        });

        undoImageView = findViewById(R.id.UndoImageView);
        undoTextView = findViewById(R.id.UndoTextView);

        return true;
    }

    @Override
    protected boolean initMeasurementData() {
        // The base class loads the record; a null result means a new memo, which gets an empty
        // record with its own data manager.
        super.initMeasurementData();

        if(measurementData == null) {
            measurementData = new MeasurementData();
            measurementData.setMeasurementDataManager(MeasurementDataManager.createMeasurementDataManager(this));
        }

        // No measurement_id means a new memo, opened in edit mode; otherwise the stored type and
        // folder are read and the record opens in view mode.
        if(FenvaDorUtil.isNullOrNone((String)measurementData.get("measurement_id"))){
            setTitle(R.string.memo_edit_title);
            dataType = "memo_img";
            setMode(true);
        }else {
            dataType = (String) measurementData.get("type");
            dataFolder = (String) measurementData.get("folder");

            setTitle(measurementData.getFunctionName());
            setMode(false);
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With pending edits the back key shows the save dialog and returns false without calling
        // super, so the default back handling is skipped.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(historyList.size() == 0){
                return super.onKeyDown(keyCode, event);
            }else{
                showSaveConfirmDialog();

                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Drags a label by changing its FrameLayout margins. Raw screen deltas are divided by the
     * layer's zoom read from memoFrameLayout's tag, so the label tracks the finger: at zoom 2, a
     * 40 px finger move adds 20 to the margin, which shows as 40 px.
     */
    private View.OnTouchListener dragListener = new View.OnTouchListener() {
        float prevX, prevY;
        FrameLayout.LayoutParams flp = null;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();

            FrameLayout.LayoutParams layoutParams = ((FrameLayout.LayoutParams) view.getLayoutParams());

            float scale = FenvaDorUtil.s2f(String.valueOf(memoFrameLayout.getTag()), 1f);

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    prevX = event.getRawX() / scale;
                    prevY = event.getRawY() / scale;

                    layoutParams.bottomMargin = view.getHeight() * -2;
                    layoutParams.rightMargin = view.getWidth() * -2;

                    view.setLayoutParams(layoutParams);

                    // A copy of the params is taken at touch-down, after the margin change, and
                    // saved as the state that undo restores.
                    flp = new FrameLayout.LayoutParams(layoutParams);

                    break;

                case MotionEvent.ACTION_MOVE:
                    layoutParams.topMargin += (event.getRawY() / scale - prevY);
                    prevY = event.getRawY() / scale;

                    layoutParams.leftMargin += (event.getRawX() / scale - prevX);
                    prevX = event.getRawX() / scale;

                    view.setLayoutParams(layoutParams);

                    break;

                // Applies the final delta and records exactly one history entry per drag gesture.
                case MotionEvent.ACTION_UP:
                    layoutParams.topMargin += (event.getRawY() / scale - prevY);
                    layoutParams.leftMargin += (event.getRawX() / scale - prevX);

                    view.setLayoutParams(layoutParams);

                    // The entry's value is just the event text; undo uses only the view and the
                    // copied params in optionMap.
                    KeyValueEntry kve = new KeyValueEntry(HISTORY_TYPE_VIEW_DRAGED, event.toString());
                    kve.optionMap.put("$VIEW", view);
                    kve.optionMap.put("$FrameLayout.LayoutParams", flp);

                    historyList.add(kve);

                    undoImageView.setImageResource(R.drawable.back_icon);
                    undoTextView.setTextColor(ContextCompat.getColor(ImageViewerActivity.this, R.color.menu_label_text_dark_color));

                    break;

                default:
                    return false;
            }

            return true;
        }
    };

    @Override
    protected int getContentViewResourceId() {
        // Supplies the layout that holds the image, draw view, label layer and the two button
        // bars.
        return R.layout.image_viewer;
    }
}
