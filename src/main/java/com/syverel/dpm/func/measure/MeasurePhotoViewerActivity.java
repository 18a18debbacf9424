/*
 * Shows one photo of a measurement, chosen by index from a list of file names passed in the
 * launching intent, and lets the user pan and zoom it, draw on it by finger, and add draggable
 * text memos. Whenever the image matrix changes, the same transform is applied to the finger
 * drawing layer and to the memo layer, so both stay aligned with the photo. Each drawing, new memo
 * and drag pushes an entry onto historyList, which works as an undo stack and decides whether
 * leaving asks to save. Saving writes a JPEG screenshot of the whole viewer frame over the photo
 * file and returns its path. Prev, next and delete do not change the screen here; they put the
 * action and a target into the result intent and finish.
 */
package com.syverel.dpm.func.measure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorImageUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.fragment.ColorPickerDialogFragment;
import com.syverel.dpm.fragment.EditTextDialogFragment;
import com.syverel.dpm.view.FingerDrawView;
import com.syverel.dpm.view.TouchImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MeasurePhotoViewerActivity extends AppCompatActivity implements TaskCompleteListener {
    /**
     * Indexes into the nine values that Matrix.getValues fills in row-major order, used to read
     * and overwrite the image transform.
     */
    protected final static int VALUE_INDEX_SCALE_X = 0;
    protected final static int VALUE_INDEX_TRANSLATE_X = 2;
    protected final static int VALUE_INDEX_SCALE_Y = 4;
    protected final static int VALUE_INDEX_TRANSLATE_Y = 5;

    /**
     * At its initial value 1, none of the log branches run, since they need more than 1 or more
     * than 2.
     */
    protected int debug = 1;

    // メニュー関連
    protected Menu mMenu = null;

    protected LayoutInflater mInflater;

    /**
     * Keys of undo entries: hand-writing entries carry no view, created entries hold the memo view
     * under "$VIEW", and dragged entries also hold the layout params taken before the drag.
     */
    protected final String HISTORY_TYPE_HAND_WRITING = "HISTORY_TYPE_HAND_WRITING";
    protected final String HISTORY_TYPE_VIEW_CREATED = "HISTORY_TYPE_VIEW_CREATED";
    protected final String HISTORY_TYPE_VIEW_DRAGED = "HISTORY_TYPE_VIEW_DRAGED";

    protected MeasurementData measurementData = null;
    /**
     * Position in photoList of the photo shown; -1 until initPhotoList reads a valid index.
     */
    protected int photoIndex = -1;
    // ファイル名のリスト
    protected ArrayList<String> photoList = new ArrayList<>();

    // UI Thread 操作用
    protected Handler handler = new Handler();

    /**
     * Undo stack shared by the draw callback, memo creation and the drag listener; it is popped
     * from the end, and whether it is empty decides if back asks to save.
     */
    List<KeyValueEntry> historyList = new ArrayList<>();

    protected boolean isEditMode = false;
    protected TouchImageView dataImageView = null;
    protected FrameLayout memoFrameLayout = null;
    protected FingerDrawView fingerDrawView = null;
    protected ImageView undoImageView = null;
    protected TextView undoTextView = null;

    /**
     * Its tag holds the last float[] matrix values, written on each matrix change and read when a
     * new memo is placed.
     */
    protected FrameLayout imageViewerFrameLayout = null;
    /**
     * NaN means the layer origin has not yet been taken for the current bitmap; the first matrix
     * change after a load captures the translation here.
     */
    private float offsetX = Float.NaN;
    private float offsetY = Float.NaN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.function_measure_photo_viewer);

        // Any missing piece (intent, measurement or a valid photo list and index) closes the
        // screen before views are touched.
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        measurementData = intent.getParcelableExtra("EXTRA_MEASUREMENT");

        if (measurementData == null) {
            finish();
            return;
        }

        if (!initPhotoList(intent)) {
            finish();
            return;
        }

        mInflater = LayoutInflater.from(this);

        // Looked up before initPhotoImage because the matrix listener set up there writes into
        // this view.
        fingerDrawView = findViewById(R.id.FingerDrawView);
        fingerDrawView.setDragEnabled(false);
        fingerDrawView.setTaskCompleteListener(this);

        // The bitmap is only set from a posted runnable that runs after onCreate returns, so
        // imageViewerFrameLayout below is assigned before the first load.
        initPhotoImage(photoIndex);

        // ActionBarBackImageView
        View customView = AppUtil.initActionBar(this, null, this).getCustomView();
        View backView = customView.findViewById(R.id.ActionBarBackImageView);
        backView.setVisibility(View.VISIBLE);

        View view = findViewById(R.id.SaveButton);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSaveButton();
            }
        });

        imageViewerFrameLayout = findViewById(R.id.ImageViewerFrameLayout);

        view = findViewById(R.id.UndoFrameLayout);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickUndoButton();
            }
        });
        undoImageView = findViewById(R.id.UndoImageView);
        undoTextView = findViewById(R.id.UndoTextView);

        // Starts in view mode: the view bar is shown and the edit bar hidden.
        setMode(false);
    }

    /**
     * Fails when the list is absent or the index is out of range; with three names, index 3 or the
     * default -1 both finish the screen.
     */
    protected boolean initPhotoList(Intent intent) {
        photoList = intent.getStringArrayListExtra("EXTRA_DATA");
        photoIndex = intent.getIntExtra("EXTRA_INDEX", -1);

        if (photoList == null || photoIndex < 0 || photoIndex >= photoList.size()) {
            finish();
            return false;
        }

        return true;
    }

    /**
     * On the first photo the control shows the disabled icon and loses its listener; otherwise a
     * tap returns "prev" with index minus one, for example 4 gives 3.
     */
    private void initPrevView(final int photoIndex) {
        View view = findViewById(R.id.PrevDataFrameLayout);
        ImageView imageView = findViewById(R.id.PrevDataImageView);

        if (photoIndex == 0) {
            imageView.setImageResource(R.drawable.prev_data_disabled_icon);
            view.setOnClickListener(null);
        } else {
            final int idx = photoIndex - 1;
            imageView.setImageResource(R.drawable.prev_data_icon);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = getIntent();
                    intent.putExtra("EXTRA_REFERRER", "prev");
                    intent.putExtra("EXTRA_RESULT", idx);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });
        }
    }

    /**
     * On the last photo, for example index 2 of a three-item list, the control is disabled;
     * otherwise a tap returns "next" with index plus one.
     */
    private void initNextView(final int photoIndex) {
        View view = findViewById(R.id.NextDataFrameLayout);
        ImageView imageView = findViewById(R.id.NextDataImageView);

        if (photoIndex == photoList.size() - 1) {
            imageView.setImageResource(R.drawable.next_data_disabled_icon);
            view.setOnClickListener(null);
        } else {
            final int idx = photoIndex + 1;
            imageView.setImageResource(R.drawable.next_data_icon);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = getIntent();
                    intent.putExtra("EXTRA_REFERRER", "next");
                    intent.putExtra("EXTRA_RESULT", idx);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });
        }
    }

    protected void initPhotoImage(final int photoIndex) {
        this.photoIndex = photoIndex;
        initPrevView(this.photoIndex);
        initNextView(this.photoIndex);

        memoFrameLayout = findViewById(R.id.MemoFrameLayout);
        // The tag is the memo layer's zoom, read by dragListener; 1 holds until the first matrix
        // change, and pivot 0 scales the layer about its top-left.
        memoFrameLayout.setTag(1f);
        memoFrameLayout.setPivotX(0);
        memoFrameLayout.setPivotY(0);

        dataImageView = findViewById(R.id.DataImageView);

        final String photoName = photoList.get(photoIndex);

        dataImageView.setMaxZoom(4f);

        dataImageView.setOnMatrixChangedListener(new TouchImageView.OnMatrixChangedListener() {
            @Override
            public void onMatrixChanged(Matrix m, float zoom) {
                // Overwrites both scale entries with the view's zoom, so the values shared with
                // the draw view and memo creation use that zoom instead of the raw matrix scale.
                float[] values = new float[9];
                m.getValues(values);

                /*
                    0	: scaleX
                    2	: transX
                    4	: scaleY
                    5	: transY
                */
                values[VALUE_INDEX_SCALE_X] = zoom;
                values[VALUE_INDEX_SCALE_Y] = zoom;

                final float[] scaleValues = values;

                imageViewerFrameLayout.setTag(scaleValues);
                fingerDrawView.setMatrixValues(scaleValues);
                fingerDrawView.setStrokeScale(zoom);
                fingerDrawView.invalidate();

                // The first translation seen after a load becomes the memo layer's pivot and
                // origin; later changes are applied relative to it.
                if (Float.isNaN(offsetX) || Float.isNaN(offsetY)) {
                    offsetX = scaleValues[VALUE_INDEX_TRANSLATE_X];
                    offsetY = scaleValues[VALUE_INDEX_TRANSLATE_Y];

                    memoFrameLayout.setPivotX(offsetX);
                    memoFrameLayout.setPivotY(offsetY);
                }

                memoFrameLayout.setTag(zoom);
                // Example: offsetX 40, then transX -60 at zoom 2 gives translationX -100, so layer
                // x 40 lands at 40 - 100 = -60, exactly where the matrix puts the image origin.
                memoFrameLayout.setTranslationX(scaleValues[VALUE_INDEX_TRANSLATE_X] - offsetX);
                memoFrameLayout.setTranslationY(scaleValues[VALUE_INDEX_TRANSLATE_Y] - offsetY);
                memoFrameLayout.setScaleX(zoom);
                memoFrameLayout.setScaleY(zoom);
                memoFrameLayout.invalidate();
            }
        });

        // Runs on the UI thread from the view's message queue; offsets are reset before
        // setImageBitmap so the matrix change it causes captures a fresh origin.
        dataImageView.post(new Runnable() {
            @Override
            public void run() {
                File dataFile = AppUtil.getDataContentFile(getApplicationContext(), measurementData, photoName);
                Bitmap bitmap = BitmapFactory.decodeFile(dataFile.getAbsolutePath());

                offsetX = Float.NaN;
                offsetY = Float.NaN;

                dataImageView.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * Swaps the view bar and edit bar; nothing here returns to view mode once edit mode is on.
     */
    protected void setMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
        if (this.isEditMode) {
            findViewById(R.id.ViewLinearLayout).setVisibility(View.GONE);
            findViewById(R.id.EditLinearLayout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ViewLinearLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.EditLinearLayout).setVisibility(View.GONE);
        }
    }

    // Menu ActionBar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.image_viewer, menu);
        mMenu = menu;

        // The delete item is shown on every menu creation.
        menu.findItem(R.id.ImageDeleteMenuItem) .setVisible(true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (debug > 2) {
            Log.v("HOGE", "onPrepareOptionsMenu(" + menu + ")");
        }

        super.onPrepareOptionsMenu(menu);

        mMenu = menu;

        // Keeps the hand-writing item's check mark in step with whether finger drawing is on.
        mMenu.findItem(R.id.EditMemoAddHandWritingMenuItem).setChecked(fingerDrawView.getDragEnabled());

        if (fingerDrawView !=  null) {
            // The colour item's icon is a spacer drawable tinted with the current stroke colour,
            // so invalidateOptionsMenu after a colour pick refreshes it.
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.spacer_108x108, null);
            drawable.setColorFilter(new PorterDuffColorFilter(fingerDrawView.getColor(), PorterDuff.Mode.XOR));
            mMenu.findItem(R.id.EditMemoChangeColorMenuItem).setIcon(drawable);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        // The action bar home button always asks whether to save, even when nothing was changed.
        if (itemId == android.R.id.home) {
            showSaveConfirmDialog();
            return true;
        }
        if (itemId == R.id.ImageDeleteMenuItem) {
            showDeleteConfirmDialog();
        }
        if (itemId == R.id.EditMemoChangeColorMenuItem) {
            // The picked colour comes back through taskCompleted as
            // TASK_MODE_PICK_COLOR_COMPLETED.
            ColorPickerDialogFragment.newInstance(
                    getResources().getString(R.string.edit_memo_change_color_menu_item_title),
                    "color_picker", fingerDrawView.getColor(), false)
                    .show(getSupportFragmentManager(), "ColorPickerDialogFragment");
            return true;
        }
        if (itemId == R.id.EditMemoAddTextMenuItem) {
            TouchImageView imageView = findViewById(R.id.DataImageView);
            // The flag stays set while the text dialog is open; it is cleared only on
            // TASK_MODE_DISMISSED, 500 ms later.
            imageView.ignoreFitImageToView = true;

            EditTextDialogFragment
                    .newInstance(
                            getResources().getString(R.string.memo_edit_title),
                            "memo_edit", "", null, InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE, null)
                    .show(getSupportFragmentManager(), "EditTextDialogFragment");
            return true;
        }
        if (itemId == R.id.EditMemoAddHandWritingMenuItem) {
            // Toggles drawing on or off, and switches to edit mode in both cases.
            boolean checked = !item.isChecked();
            item.setChecked(checked);
            fingerDrawView.setDragEnabled(checked);
            setMode(true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.common_confirm);
        builder.setMessage(R.string.function_measure_photo_delete_confirm_dialog_message);
        // OK returns "delete" with the current file name; nothing is deleted here.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String photoName = photoList.get(photoIndex);
                Intent intent = getIntent();
                intent.putExtra("EXTRA_REFERRER", "delete");
                intent.putExtra("EXTRA_RESULT", photoName);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Pops the newest entry and reverses it by type: undo the last stroke, remove the created
     * memo, or put back the layout params saved when the drag began.
     */
    public void onClickUndoButton() {
        if (historyList.size() == 0) {
            return;
        }
        KeyValueEntry entry = historyList.remove(historyList.size() - 1);

        if (entry.key.equals(HISTORY_TYPE_HAND_WRITING)) {
            fingerDrawView.undo();
        } else if (entry.key.equals(HISTORY_TYPE_VIEW_CREATED)) {
            View childView = (View) entry.optionMap.get("$VIEW");
            memoFrameLayout.removeView(childView);
        } else if (entry.key.equals(HISTORY_TYPE_VIEW_DRAGED)) {
            View childView = (View) entry.optionMap.get("$VIEW");
            ViewGroup.LayoutParams params =
                    (FrameLayout.LayoutParams) entry.optionMap.get("$FrameLayout.LayoutParams");
            childView.setLayoutParams(params);
            childView.invalidate();
            memoFrameLayout.invalidate();
        }

        // Once the stack is empty, the undo button goes back to its disabled look.
        if (historyList.size() == 0) {
            undoImageView.setImageResource(R.drawable.back_disabled_icon);
            undoTextView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_text_color));
        }
    }

    /**
     * Screenshots the whole viewer frame, photo plus drawing and memos, as JPEG at quality 90 into
     * the same file the photo was loaded from; on success it returns that path, on failure it
     * shows a toast and stays open.
     */
    protected void onClickSaveButton() {
        String photoName = photoList.get(photoIndex);

        File dataFile = AppUtil.getDataContentFile(getApplicationContext(), measurementData, photoName);

        boolean result = FenvaDorImageUtil.screenShot(
                imageViewerFrameLayout, true,
                dataFile.toString(), Bitmap.CompressFormat.JPEG, 90);

        if (debug > 1) {
            Log.v("HOGE", "screenShot=" + result);
        }

        if (result) {
            Intent intent = getIntent();
            intent.putExtra("EXTRA_RESULT", dataFile.getAbsolutePath());
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            FenvaDorAndroidUtil.showToast(
                    MeasurePhotoViewerActivity.this,
                    getResources().getString(R.string.common_image_save_failed));
        }
    }

    private void showSaveConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.common_confirm);
        builder.setMessage(R.string.edit_memo_save_confirm_dialog_message);
        // Yes saves and finishes only if the save succeeds; No finishes without saving, with a
        // slide-out animation.
        builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                onClickSaveButton();
            }
        });
        builder.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
        builder.show();
    }

    /**
     * With no history it leaves at once; any undoable change asks first.
     */
    public void onClickBackButton() {
        if (historyList.size() == 0) {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        } else {
            showSaveConfirmDialog();
        }
    }

    @Override
    public void onBackPressed() {
        this.onClickBackButton();
    }

    @Override
    public void taskCompleted(Map<String, ?> result) {

        String taskMode = (String) result.get("TASK_MODE");

        if (debug > 2) {
            Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());
        }

        if ("TASK_MODE_DRAW_COMPLETED".equals(taskMode)) {
            // Each finished stroke pushes one entry, so undo goes back one stroke at a time.
            KeyValueEntry entry = new KeyValueEntry(HISTORY_TYPE_HAND_WRITING, taskMode);
            historyList.add(entry);

            undoImageView.setImageResource(R.drawable.back_icon);
            undoTextView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_text_dark_color));
        } else if ("TASK_MODE_DISMISSED".equals(taskMode)) {
            // 変更せず終わった場合
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (debug > 2) {
                        Log.v("HOGE", "ignoreFitImageToView to false");
                    }
                    TouchImageView imageView = findViewById(R.id.DataImageView);
                    imageView.ignoreFitImageToView = false; } }, 500);
        } else if ("TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode)) {
            String uri = (String) result.get("URI");
            String editContent = (String) result.get("RESULT");

            // A null result counts as empty, and an empty or blank-looking memo adds nothing.
            if (editContent == null) {
                editContent = "";
            }

            if ("memo_edit".equals(uri) && !FenvaDorUtil.isNullOrNone(editContent)) {
                // Inflated without a parent; the layout params are given when it is added to the
                // memo layer.
                View view = mInflater.inflate(R.layout.memo_edit_view, null);

                int color = fingerDrawView.getColor();

                TextView textView = view.findViewById(R.id.MemoTextView);
                AppUtil.setBorder(
                        textView,
                        0x80FFFFFF, FenvaDorImageUtil.dip2pixel(this, 2f), color);
                textView.setText(editContent);
                textView.setTextColor(color);

                view.setPivotX(0);
                view.setPivotY(0);
                view.setOnTouchListener(dragListener);
                memoFrameLayout.addView(view, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                // Needs at least one matrix change before this point; the position is the frame's
                // top-left turned into layer units.
                float[] values = (float[]) imageViewerFrameLayout.getTag();
                // Example: transX -60, zoom 2, offsetX 40 gives 30 + 40 = 70; under the layer
                // transform 40 + (70 - 40) * 2 - 100 = 0, the left edge of the viewer.
                float translateX = -values[VALUE_INDEX_TRANSLATE_X] / values[VALUE_INDEX_SCALE_X] + offsetX;
                float translateY = -values[VALUE_INDEX_TRANSLATE_Y] / values[VALUE_INDEX_SCALE_Y] + offsetY;

                view.setX(translateX);
                view.setY(translateY);
                // Dividing by the zoom cancels the layer's scale, so new text appears at its
                // normal size; pivot 0 keeps the scaled view anchored at its set position.
                view.setScaleX(1f / dataImageView.getCurrentZoom());
                view.setScaleY(1f / dataImageView.getCurrentZoom());

                KeyValueEntry entry = new KeyValueEntry(HISTORY_TYPE_VIEW_CREATED, editContent);
                entry.optionMap.put("$VIEW", view);
                historyList.add(entry);

                undoImageView.setImageResource(R.drawable.back_icon);
                undoTextView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_text_dark_color));

                setMode(true);

            }
        } else if ("TASK_MODE_BACK_FROM_ACTION_BAR".equals(taskMode)) {
            onClickBackButton();
        } else if ("TASK_MODE_PICK_COLOR_COMPLETED".equals(taskMode)) {
            String result_str =
                    (String) result.get("RESULT");

            if (debug > 2) {
                Log.v("HOGE", "result=" + result_str);
            }

            // Turns the returned string into a colour, with the current stroke colour passed as
            // the fallback.
            int color = AppUtil.getColor(result_str, fingerDrawView.getColor());

            invalidateOptionsMenu();
            fingerDrawView.setColor(color);
        }
    }

    /**
     * One listener shared by all memo views, so the previous position and the snapshot belong to
     * whichever drag last got ACTION_DOWN.
     */
    private View.OnTouchListener dragListener = new View.OnTouchListener() {
        float prevX, prevY;
        FrameLayout.LayoutParams flp = null;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v.getLayoutParams();

            // Raw touch positions are divided by the layer's zoom, so a finger move of 10 px at
            // zoom 2 moves the memo 5 layer units and it follows the finger on screen.
            float scale = FenvaDorUtil.s2f(String.valueOf(memoFrameLayout.getTag()), 1f);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    prevX = event.getRawX() / scale;
                    prevY = event.getRawY() / scale;
                    // Negative bottom and right margins of twice the view's size are set before
                    // the snapshot, so undo keeps them too.
                    layoutParams.bottomMargin = v.getHeight() * -2;
                    layoutParams.rightMargin = v.getWidth() * -2;

                    v.setLayoutParams(layoutParams);

                    // Copy of the params before the move, stored with the drag entry for undo.
                    flp = new FrameLayout.LayoutParams(layoutParams);

                    return true;
                case MotionEvent.ACTION_MOVE:
                    // 上下、左右の移動量設定を指定する
                    int deltaY = (int) (event.getRawY() / scale - prevY);
                    // Only the whole-number part is applied and added to prev, so fractions carry
                    // over: at scale 2 a 5 px move gives 2.5, applies 2 and leaves 0.5 for the
                    // next event.
                    layoutParams.topMargin += deltaY;
                    prevY += deltaY;

                    int deltaX = (int) (event.getRawX() / scale - prevX);
                    layoutParams.leftMargin += deltaX;
                    prevX += deltaX;

                    // 以上の座標にビューの移動を指定する
                    v.setLayoutParams(layoutParams);
                    return true;
                case MotionEvent.ACTION_UP:
                    // Adds the remaining fraction; the compound assignment truncates it back into
                    // the int margin.
                    layoutParams.topMargin +=
                            event.getRawY() / scale - prevY;

                    layoutParams.leftMargin +=
                            event.getRawX() / scale - prevX;

                    // 以上の座標にビューの移動を指定する
                    v.setLayoutParams(layoutParams);

                    // undo
                    KeyValueEntry entry = new KeyValueEntry(HISTORY_TYPE_VIEW_DRAGED, event.toString());
                    entry.optionMap.put("$VIEW", v);
                    entry.optionMap.put("$FrameLayout.LayoutParams", flp);
                    // Each completed drag pushes one entry, even if the view did not move.
                    historyList.add(entry);

                    undoImageView.setImageResource(R.drawable.back_icon);
                    return true;
            }
            // Other actions, such as cancel, are not consumed and add no history.
            return false;
        }
    };
}
