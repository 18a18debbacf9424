/*
 * Runs a camera screen that captures photos for one measurement entry and hands their file names
 * back to the caller. onCreate reads the measurement, the entry and a starting photo count from
 * the intent, then initView binds the back camera through CameraX and wires the buttons. A capture
 * flows from onClickSaveButton through onCaptureSuccess, two delayed main-thread posts,
 * onPictureTaken and savePhotoImage to a photo confirm screen. That screen's result reaches
 * onMyActivityResult, which appends the file to photoList and rewrites the entry's "photo_name"
 * option. The isTaking flag keeps this chain to one capture at a time, and photoList plus
 * photoCount drive the counter and button states.
 */
package com.syverel.dpm.func.measure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorImageUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.google.common.util.concurrent.ListenableFuture;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.adapter.ChannelDataListAdapter;
import com.syverel.dpm.dao.ChannelData;
import com.syverel.dpm.dao.MeasurementData;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MeasureCameraActivity extends AppCompatActivity {
    /**
     * Log verbosity threshold; with the value 3, both the debug > 1 and the debug > 2 log calls
     * run.
     */
    private int debug = 3;
    /**
     * Torch state shown by the light button; it is flipped only in the listener that startCamera
     * installs when the camera has a flash unit.
     */
    protected boolean isLightOn = false;
    /**
     * Blocks a second capture while one is still running. It is set in onClickSaveButton and
     * cleared in the capture onError, when saving fails, or when the photo confirm screen returns.
     */
    protected boolean isTaking = false;
    /**
     * Stays null until the camera provider future completes in startCamera, so onClickSaveButton
     * ignores taps made before the camera is bound.
     */
    protected ImageCapture mImageCapture = null;
    /**
     * Created on the main thread when the activity is constructed, so runnables posted to it from
     * the capture thread run on the UI thread.
     */
    protected Handler mHandler = new Handler();
    /**
     * Single thread for capture callbacks, so they never run concurrently; it is shut down in
     * destroyResources.
     */
    private final ExecutorService captureExecutor = Executors.newSingleThreadExecutor();
    /**
     * Starting photo count from EXTRA_INDEX; it is added to photoList.size() for the photo limit
     * and is not changed after initMeasurementData.
     */
    protected int photoCount = 0;
    protected MeasurementData measurementData = null;
    /**
     * The entry being photographed; its optionMap and optionText both carry the "photo_name" list
     * and are kept in step in onMyActivityResult.
     */
    protected KeyValueEntry dataEntry = null;
    /**
     * Photos added in this session; names from the confirm screen are stored as returned, while
     * the data viewer branch rebuilds the list as absolute paths.
     */
    protected ArrayList<String> photoList = new ArrayList<>();
    protected ChannelDataListAdapter channelDataListAdapter = null;
    protected ListPopupWindow channelDataListPopupWindow = null;
    /**
     * Launchers keyed by request code; both are registered in initActivityResultLauncher and
     * looked up when a child screen is started.
     */
    protected Map<Integer, ActivityResultLauncher<Intent>> activityResultLauncherMap = new HashMap<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getContentViewResourceId());
        // Registration has to happen here in onCreate, because androidx rejects
        // registerForActivityResult once the lifecycle has reached STARTED.
        initActivityResultLauncher();

        // Locks the activity to the orientation it starts in, so rotating the device does not
        // recreate it mid-session; other orientation values leave it unlocked.
        if (AppUtil.isCameraNoRotate()) {
            Configuration configuration = getResources().getConfiguration();
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // Keeps the display on while the camera is open; the flag is cleared again in
        // destroyResources.
        MeasureCameraActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Loading runs before initView so the handlers it wires already have measurementData and
        // dataEntry; a failure in either step closes the screen.
        if (!initMeasurementData()) {
            finish();
            return;
        }

        if (!initView()) {
            finish();
        }
    }


    protected void initActivityResultLauncher() {
        activityResultLauncherMap.put(AppUtil.REQUEST_DATA_VIEWER, getActivityResultLauncher(AppUtil.REQUEST_DATA_VIEWER));
        activityResultLauncherMap.put(AppUtil.REQUEST_MEASUREMENT_PHOTO_VIEWER, getActivityResultLauncher(AppUtil.REQUEST_MEASUREMENT_PHOTO_VIEWER));
    }


    protected boolean initView() {
        // The camera starts binding asynchronously before the channel check, so binding begins
        // even when this method then returns false and onCreate finishes the activity.
        startCamera();

        findViewById(R.id.BackLinearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickBackButton();
            }
        });

        // A missing or empty EXTRA_CHANNEL list makes initView return false, so the screen needs
        // at least one channel.
        List<ChannelData> channelDataList = getIntent().getParcelableArrayListExtra("EXTRA_CHANNEL");
        Log.v("HOGE", "channelDataList="+ channelDataList);
        if (channelDataList == null || channelDataList.size() == 0) {
            return false;
        }

        List<KeyValueEntry> channelEntryList = new ArrayList<>();

        // Each channel becomes an entry keyed by its list index ("0", "1", ...) with the channel's
        // key as the value and the ChannelData object kept under "$ChannelData".
        for (int i=0; i<channelDataList.size(); i++) {
            ChannelData channelData = channelDataList.get(i);
            KeyValueEntry channelDataEntry = new KeyValueEntry(String.valueOf(i), channelData.getKey());
            channelDataEntry.optionMap.put("$ChannelData", channelData);
            channelEntryList.add(channelDataEntry);
        }

        channelDataListAdapter = new ChannelDataListAdapter(this, R.layout.function_channel_data_simple_view, channelEntryList, null);

        findViewById(R.id.MeasureListButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannelDataListPopup(view, "A");
            }
        });

        findViewById(R.id.FinishButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickFinishButton();
            }
        });

        findViewById(R.id.SaveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickSaveButton();
            }
        });

        findViewById(R.id.PhotoFrameLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickPhotoButton();
            }
        });

        // Sets the initial counter and enables Save and Finish according to the photos already
        // counted.
        setPhotoCountText();

        return true;
    }


    private void startCamera() {
        // Binding happens in a listener run on the main executor once the provider is ready; until
        // then mImageCapture stays null.
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();

                    PreviewView previewView = (PreviewView) findViewById(R.id.CameraPreviewView);

                    Preview preview = new Preview.Builder().build();
                    preview.setSurfaceProvider(previewView.getSurfaceProvider());

                    CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;

                    // Clears any earlier bindings so preview and capture are attached fresh to
                    // this activity's lifecycle.
                    cameraProvider.unbindAll();
                    // Initial capture rotation follows the current display rotation;
                    // onClickSaveButton refreshes it before each shot.
                    mImageCapture = new ImageCapture.Builder().setTargetRotation(getWindowManager().getDefaultDisplay().getRotation()).build();

                    final Camera camera = cameraProvider.bindToLifecycle(MeasureCameraActivity.this, cameraSelector, preview, mImageCapture);
                    final ImageView lightImageView = (ImageView) findViewById(R.id.LightImageView);

                    // Without a flash unit no listener is installed, so the light button only
                    // shows the disabled icon and isLightOn stays false.
                    if (camera.getCameraInfo().hasFlashUnit()) {
                        findViewById(R.id.LightFrameLayout).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (isLightOn) {
                                    camera.getCameraControl().enableTorch(false);
                                    isLightOn = false;
                                    lightImageView.setImageResource(R.drawable.light_off_icon);
                                } else {
                                    camera.getCameraControl().enableTorch(true);
                                    isLightOn = true;
                                    lightImageView.setImageResource(R.drawable.light_on_icon);
                                }
                            }
                        });
                    } else {
                        lightImageView.setImageResource(R.drawable.light_disabled_icon);
                    }

                } catch (ExecutionException | InterruptedException exception) {
                    // A failure to get the provider is only logged; mImageCapture then stays null
                    // and Save does nothing.
                    Log.e("HOGE", exception.getLocalizedMessage(), exception);
                }
            }

        }, ContextCompat.getMainExecutor(this));
    }


    /**
     * Opens the data detail screen with the current measurement and entry; its result returns to
     * onMyActivityResult as REQUEST_DATA_VIEWER and replaces photoList from the returned photo
     * names.
     */
    protected void onClickPhotoButton() {
        Intent intent = new Intent(this.getApplicationContext(), MeasureCameraDataDetailActivity.class);

        intent.putExtra("EXTRA_REFERRER", "camera");
        intent.putExtra("EXTRA_MEASUREMENT", measurementData);
        intent.putExtra("EXTRA_ENTRY", dataEntry);

        activityResultLauncherMap.get(AppUtil.REQUEST_DATA_VIEWER).launch(intent);
    }


    /**
     * Toggles the channel list: a tap while the popup is showing dismisses it, otherwise a new
     * modal popup anchored to the tapped view is built on the shared adapter.
     */
    protected void openChannelDataListPopup(View view, String assignChannel) {
        if (channelDataListPopupWindow != null && channelDataListPopupWindow.isShowing()) {
            channelDataListPopupWindow.dismiss();

        } else {
            channelDataListPopupWindow = new ListPopupWindow(this);
            channelDataListPopupWindow.setAdapter(channelDataListAdapter);
            channelDataListPopupWindow.setModal(true);
            channelDataListPopupWindow.setAnchorView(view);
            channelDataListPopupWindow.setAnimationStyle(R.style.ListPopupWindowAnimation);
            channelDataListPopupWindow.show();
        }
    }


    /**
     * Counts the photos from EXTRA_INDEX plus those in photoList, for example photoCount 3 with
     * two session photos shows " 5/40". Save is disabled once the total reaches
     * MeasureUtil.MAX_PHOTO_COUNT, while Finish is enabled only when this session has added a
     * photo.
     */
    protected void setPhotoCountText() {
        int count = photoList.size() + photoCount;

        TextView photoCountTextView = (TextView) findViewById(R.id.PhotoCountTextView);

        photoCountTextView.setText(" " + count + "/40");

        if (count >= MeasureUtil.MAX_PHOTO_COUNT) {
            findViewById(R.id.SaveButton).setEnabled(false);
        } else {
            findViewById(R.id.SaveButton).setEnabled(true);
        }

        if (photoList.size() == 0) {
            findViewById(R.id.FinishButton).setEnabled(false);
        } else {
            findViewById(R.id.FinishButton).setEnabled(true);
        }
    }


    /**
     * Returns false, so onCreate finishes the activity, when the intent is missing, EXTRA_INDEX is
     * absent or negative (default -1), or the entry options cannot be parsed. The measurement
     * comes from EXTRA_MEASUREMENT, falling back to a lookup by EXTRA_MEASUREMENT_ID, and may
     * still be null here.
     */
    protected boolean initMeasurementData() {
        Intent intent = getIntent();

        if (intent == null) {
            return false;
        }

        measurementData = intent.getParcelableExtra("EXTRA_MEASUREMENT");

        if (measurementData == null) {
            String measurementDataId = intent.getStringExtra("EXTRA_MEASUREMENT_ID");

            if (!FenvaDorUtil.isNullOrNone(measurementDataId)) {
                measurementData = AppUtil.getMeasurementData(this, measurementDataId);
            }
        }

        photoCount = intent.getIntExtra("EXTRA_INDEX", -1);

        if (photoCount < 0) {
            return false;
        }

        photoList.clear();

        dataEntry = intent.getParcelableExtra("EXTRA_ENTRY");

        // A missing EXTRA_ENTRY raises a NullPointerException here, which the catch turns into a
        // false result; parsed options overwrite same-named keys already in optionMap.
        try {
            dataEntry.optionMap.putAll(AppUtil.text2json2map(dataEntry.optionText));

        } catch (Exception e) {
            return false;
        }

        return true;
    }


    /**
     * Called from onDestroy; shutting down captureExecutor lets a running callback finish but
     * accepts no new tasks.
     */
    protected void destroyResources() {
        if (debug > 1) Log.v("HOGE", "destroy()");
        if (channelDataListPopupWindow != null && channelDataListPopupWindow.isShowing()) {
            channelDataListPopupWindow.dismiss();
        }

        MeasureCameraActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        captureExecutor.shutdown();
    }


    @Override
    protected void onDestroy() {
        this.destroyResources();
        super.onDestroy();
    }


    /**
     * On yes, finishes with RESULT_CANCELED, which replaces any RESULT_OK set after a confirmed
     * photo; onBackPressed also routes here.
     */
    public void onClickBackButton() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.function_measure_camera_cancel_dialog_message)
                .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    }

                }).setNegativeButton(R.string.common_no, null).create();

        alertDialog.show();
    }


    /**
     * Does nothing while a capture is in progress or before this session has added a photo. The
     * usage counter is incremented when the dialog is shown, whether or not the user confirms.
     */
    public void onClickFinishButton() {
        if (isTaking) {
            return;
        }

        if (photoList.size() == 0) {
            return;
        }

        AppUtil.incrementOperationSummary(this, "PREF_take_picture_general");

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.function_measure_camera_save_dialog_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Returns photoList as EXTRA_RESULT on the activity's own launching
                        // intent, so the caller also gets back the extras it sent.
                        Intent intent = getIntent();
                        intent.putStringArrayListExtra("EXTRA_RESULT", photoList);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    }
                }).setNegativeButton(android.R.string.no, null)
                .create();

        alertDialog.show();
    }


    public void onClickSaveButton() {
        // Ignores taps while a capture chain is running or before the camera is bound; isTaking is
        // set before takePicture so a second tap cannot start another shot.
        if (this.isTaking || mImageCapture == null) {
            return;
        }

        this.isTaking = true;
        // Rotation is read from the display at the moment of the shot, so each capture uses the
        // current display rotation.
        mImageCapture.setTargetRotation(getWindowManager().getDefaultDisplay().getRotation());

        // The callback runs on a background thread. All UI work is posted to mHandler, which
        // was created on the main thread.
        mImageCapture.takePicture(captureExecutor, new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(ImageProxy image) {
                // The shutter sound and the bitmap conversion run on captureExecutor; everything
                // that touches views is posted to mHandler.
                AppUtil.playShutterSound();

                final Bitmap bitmap = AppUtil.getBitmapFromImageProxy(image);

                // After about 100 ms the preview is hidden and the still image shown; a second 100
                // ms post then calls onPictureTaken, so the frozen frame is on screen before the
                // save, which runs on the main thread, begins.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.CameraPreviewView).setVisibility(View.INVISIBLE);
                        ImageView imageView = (ImageView) findViewById(R.id.CameraImageView);
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageBitmap(bitmap);

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onPictureTaken(bitmap);
                            }

                        }, 100);
                    }
                }, 100);
            }

            @Override
            public void onError(ImageCaptureException exception) {
                // A failed capture only logs and clears isTaking; the preview was never hidden, so
                // no view needs restoring.
                super.onError(exception);
                Log.v("HOGE", "onError : " + exception);
                isTaking = false;
            }

        });
    }


    /**
     * Writes the bitmap as a quality-100 JPEG named after the current time in milliseconds into
     * the measurement's folder. The first save for a measurement without a "folder" creates a
     * random UUID name and stores it back in measurementData, so later photos share that
     * directory.
     */
    protected void savePhotoImage(Bitmap bitmap) {
        if (debug > 2) Log.v("HOGE", "savePhotoImage=(" + bitmap + ")");

        String folderName = (String) measurementData.get("folder");
        if (debug > 2) Log.v("HOGE", "folder = " + folderName);

        if (FenvaDorUtil.isNullOrNone(folderName)) {
            folderName = UUID.randomUUID().toString();
            measurementData.put("folder", folderName);
        }

        File dstdir = new File(AppUtil.getDataSavePath(this.getApplicationContext(), folderName));

        // The return value is ignored; an unusable directory surfaces as an exception from
        // FileOutputStream, which the catch below handles.
        dstdir.mkdirs();

        String imageName = System.currentTimeMillis() + ".jpg";
        File imageFile = new File(dstdir, imageName);

        // Becomes true only when compress succeeds; a false compress or any exception leaves it
        // false.
        boolean saved = false;
        try {
            if (debug > 2) Log.v("HOGE", "imageFile : " + imageFile);
            FileOutputStream fo = new FileOutputStream(imageFile);
            boolean compress;
            // The stream is closed in finally even if compress or flush throws.
            try {
                compress = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fo);
                fo.flush();
            } finally {
                fo.close();
            }
            if (debug > 2) Log.v("HOGE", "bitmap.compress : " + compress);
            AppUtil.registMediaDB(this.getApplicationContext(), imageFile.toString(), "image/jpeg");
            saved = compress;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The preview is restored whether or not the save worked.
        findViewById(R.id.CameraPreviewView).setVisibility(View.VISIBLE);
        ImageView imageView = (ImageView) findViewById(R.id.CameraImageView);
        imageView.setVisibility(View.INVISIBLE);
        imageView.setImageBitmap(null);

        // On failure the chain ends here with a toast; on success isTaking stays true while the
        // confirm screen is open.
        if (!saved) {
            isTaking = false;
            FenvaDorAndroidUtil.showToast(this, "Save Error");
            return;
        }

        ArrayList<String> fileList = new ArrayList<>();
        fileList.add(imageName);

        // The confirm screen receives a one-element list holding just the file name, at index 0;
        // its result comes back as REQUEST_MEASUREMENT_PHOTO_VIEWER.
        MeasureUtil.startPhotoConfirmActivity(this, measurementData, fileList, 0, activityResultLauncherMap.get(AppUtil.REQUEST_MEASUREMENT_PHOTO_VIEWER), false);
    }


    /**
     * Saves the bitmap as is when both sides are at most 980 pixels, the absolute value of max;
     * otherwise resizeBitmap is called with max itself for both limits. A 1920x1080 frame takes
     * the resize path, a 960x720 one does not.
     */
    public void onPictureTaken(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        final int max = -980;

        try {
            if (bitmap.getWidth() <= Math.abs(max) && bitmap.getHeight() <= Math.abs(max)) {
                savePhotoImage(bitmap);

            } else {
                Log.v("HOGE", "source.isRecycled() : " + bitmap.isRecycled());
                savePhotoImage(FenvaDorImageUtil.resizeBitmap(bitmap, max, max));
            }

            // The source bitmap is recycled after saving on both paths, including when a resized
            // copy was written.
            bitmap.recycle();

        } catch (Exception e) {
            // Any exception restores the preview, clears isTaking and shows a toast, so another
            // capture can start.
            Log.e("HOGE", "onPictureTaken", e);
            findViewById(R.id.CameraPreviewView).setVisibility(View.VISIBLE);
            findViewById(R.id.CameraImageView).setVisibility(View.INVISIBLE);
            isTaking = false;
            FenvaDorAndroidUtil.showToast(this, "Save Error");
        }
    }


    /**
     * Wraps registerForActivityResult so every launcher reports through onMyActivityResult with
     * the request code it was created for.
     */
    protected final ActivityResultLauncher<Intent> getActivityResultLauncher(final int requestCode) {
        return registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                onMyActivityResult(requestCode, result.getResultCode(), result.getData());
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        this.onMyActivityResult(requestCode, resultCode, data);
    }


    /**
     * The data viewer branch replaces photoList and the entry's "photo_name" with the names the
     * detail screen returns; the camera branch appends a confirmed photo and clears isTaking
     * whatever the result code, ending the capture chain.
     */
    protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        if (debug > 2) Log.v("HOGE", "onActivityResult(" + requestCode + " : " + resultCode + ")");

        if (requestCode == AppUtil.REQUEST_DATA_VIEWER) { // data detail
            if (resultCode == Activity.RESULT_OK) {
                KeyValueEntry resultEntry = data.getParcelableExtra("EXTRA_RESULT");
                Log.v("HOGE", "entry.optionText = " + resultEntry.optionText);

                try {
                    // The returned option text is parsed into the entry's map; when it has no
                    // "photo_name" list, nothing here changes.
                    resultEntry.optionMap.putAll(AppUtil.text2map(resultEntry.optionText));
                    List<String> fileList = (List<String>) resultEntry.optionMap.get("photo_name");

                    if (fileList != null) {
                        this.dataEntry.optionMap.put("photo_name", new ArrayList<>(fileList));
                        dataEntry.optionText = AppUtil.map2json2text(dataEntry.optionMap);

                        photoList.clear();
                        // Names become absolute paths inside the measurement folder, so photoList
                        // holds full paths after this branch.
                        File dir = new File(AppUtil.getDataSavePath(this, (String) measurementData.get("folder")));

                        for (int i=0; i<fileList.size(); i++) {
                            photoList.add(new File(dir, fileList.get(i)).getAbsolutePath());
                        }

                        setPhotoCountText();
                    }

                } catch (Exception e) {
                    FenvaDorAndroidUtil.showToast(this, "Parse Error");
                    e.printStackTrace();
                }
            }

        } else if (requestCode == AppUtil.REQUEST_MEASUREMENT_PHOTO_VIEWER) { // camera
            if (resultCode == Activity.RESULT_OK) {
                String imageName = data.getStringExtra("EXTRA_RESULT");
                // RESULT_OK is set as soon as one photo is confirmed, before Finish is used.
                setResult(Activity.RESULT_OK);

                photoList.add(imageName);
            }

            // Whether photoList holds bare names or full paths, getName reduces each to a file
            // name for the entry's "photo_name" option.
            List<String> fileList = new ArrayList<>();
            for (int i=0; i<photoList.size(); i++) {
                fileList.add(new File(photoList.get(i)).getName());
            }

            setPhotoCountText();

            Log.v("HOGE", "photoList="+photoList);
            Log.v("HOGE", "dataEntry.optionMap="+dataEntry.optionMap);

            dataEntry.optionMap.put("photo_name", new ArrayList<>(fileList));
            try {
                dataEntry.optionText = AppUtil.map2json2text(dataEntry.optionMap);
            } catch (Exception e) {
                FenvaDorAndroidUtil.showToast(this, "Parse Error");
                e.printStackTrace();
            }

            isTaking = false;
        }
    }


    @Override
    public void onBackPressed() {
        onClickBackButton();
    }


    /**
     * Layout used by onCreate; it must contain every view id that initView, startCamera and the
     * capture code look up.
     */
    protected int getContentViewResourceId() {
        return R.layout.function_measure_camera;
    }
}
