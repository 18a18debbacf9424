/*
 * Captures one photo from the back camera for a measurement record and saves it into that record's
 * data folder. onCreate reads the record from the intent, fills the title box and calls
 * startCamera. startCamera binds a preview and an ImageCapture once the camera provider is ready.
 * Save runs takePicture on a worker thread, then posts back through mHandler to show the still
 * frame and call onPictureTaken. onPictureTaken writes picture.jpg, copies it to figure.jpg and
 * finishes with RESULT_OK. isTaking blocks a second capture until the current one fails or the
 * activity closes.
 */
package com.syverel.dpm.func.lux;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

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
import com.fenvador.android.util.task.TaskCompleteListener;
import com.google.common.util.concurrent.ListenableFuture;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

/**
 * 輝度測定機能の追加アクティビティ.
 */
public class LuxCameraEditActivity
        extends AppCompatActivity
        implements TaskCompleteListener {
    
    /** デバッグ用 */
    private int debug = 3;
    
    /** ライト点灯フラグ */
    private boolean isLightOn = false;
    
    /** 撮影中フラグ */
    private boolean isTaking = false;
    
    /** コントローラ */
    protected Handler mHandler = new Handler();
    
    /** 画像キャプチャ */
    protected ImageCapture mImageCapture = null;
    
    /** 測定データ */
    protected MeasurementData measurementData = null;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_edit);
        // When AppUtil.isCameraNoRotate() is true, the requested orientation is pinned to the one
        // the device shows now, so the screen does not rotate while the camera runs. Any
        // orientation other than landscape or portrait leaves it unlocked.
        if (AppUtil.isCameraNoRotate()) {
            // 現在の向きに画面を固定
            Configuration config = getResources().getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (debug > 2) Log.v("HOGE", "config.orientation = LANDSCAPE");
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (debug > 2) Log.v("HOGE", "config.orientation = PORTRAIT");
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        // インテントの確認
        final Intent intent = getIntent();
        // With no intent the method returns before the camera starts and before either button gets
        // a listener.
        if (intent == null) return;
        // The record's "title" fills the title box below. Its "folder" later decides where
        // onPictureTaken writes.
        measurementData = intent.getParcelableExtra("EXTRA_MEASUREMENT");
        // タイトルテキストボックスにタイトルを表示
        EditText dataTitleEditText = findViewById(R.id.DataTitleEditText);
        dataTitleEditText.setText((String) measurementData.get("title"));
        // カメラの起動
        startCamera();
        // 戻るボタン
        findViewById(R.id.BackLinearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickBackButton();
            }
        });
        // 保存ボタン
        findViewById(R.id.SaveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSaveButton();
            }
        });
    } // end onCreate().
    
    
    /**
     * カメラの起動.
     */
    private void startCamera() {
        // The provider arrives as a future. The listener runs on the main executor, so the
        // findViewById calls and view setup inside it happen on the UI thread.
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                    // プレビューの準備
                    PreviewView previewView = findViewById(R.id.CameraPreviewView);
                    Preview preview = new Preview.Builder().build();
                    preview.setSurfaceProvider(previewView.getSurfaceProvider());
                    // カメラインスタンスの設定（背面カメラ）
                    CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
                    // 既存のバインドを解除
                    cameraProvider.unbindAll();
                    // mImageCapture is assigned only here, after the provider resolves, and
                    // onClickSaveButton returns early until then. Its target rotation comes from
                    // the display so the captured image matches the screen.
                    mImageCapture = new ImageCapture.Builder()
                            .setTargetRotation(getWindowManager().getDefaultDisplay().getRotation())
                            .build();
                    // Binding to this activity's lifecycle lets the camera stop and start with the
                    // activity. The returned Camera is captured by the torch listener below.
                    Camera camera = cameraProvider.bindToLifecycle(LuxCameraEditActivity.this,
                            cameraSelector, preview, mImageCapture);
                    // ライトボタン
                    final ImageView lightImageView = findViewById(R.id.LightImageView);
                    // The light frame gets a click listener only when a flash unit exists. Without
                    // one the icon shows as disabled and taps on the frame do nothing.
                    if (camera.getCameraInfo().hasFlashUnit()) {
                        findViewById(R.id.LightFrameLayout).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // isLightOn starts false and flips on each tap. The torch request
                                // and the icon follow the new value.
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
                } catch (ExecutionException | InterruptedException e) {
                    // On failure the error is only logged. mImageCapture may stay null, and then
                    // the save button stays inert.
                    Log.e("HOGE", e.getLocalizedMessage(), e);
                }
            }
        }, ContextCompat.getMainExecutor(this));
    }
    
    
    /**
     * 戻るボタンのクリック.
     */
    public void onClickBackButton() {
        // The slide animation is set right after finish() so the screen leaves toward the right.
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
    
    
    /**
     * 保存ボタンのクリック.
     */
    public void onClickSaveButton() {
        // Blocks a second capture while one is in progress, and any before the camera is bound. A
        // saved capture ends with finish() in onPictureTaken.
        if (isTaking || mImageCapture == null) return;
        
        // Set before takePicture. onError clears it, and so does a failed save in onPictureTaken.
        // After a successful save the activity finishes, so it stays true.
        isTaking = true;
        
        // 撮影
        mImageCapture.setTargetRotation(getWindowManager().getDefaultDisplay().getRotation());
        // A new single-thread executor is made for each capture, and both callbacks shut it down,
        // so its thread ends after that one capture.
        final ExecutorService captureExecutor = Executors.newSingleThreadExecutor();
        // OnImageCapturedCallback hands over the image in memory rather than as a file. Its
        // callbacks run on captureExecutor, not on the main thread, which is why UI work is posted
        // through mHandler.
        mImageCapture.takePicture(captureExecutor, new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(ImageProxy image) {
                captureExecutor.shutdown();
                AppUtil.playShutterSound();
                // The bitmap is built on the capture thread, before any UI work is posted.
                final Bitmap bitmap = AppUtil.getBitmapFromImageProxy(image);
                
                // 少し遅らせてから描画
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on mHandler's thread 100 ms after the capture callback. It hides
                        // the live preview and shows the captured bitmap in its place.
                        findViewById(R.id.CameraPreviewView).setVisibility(View.INVISIBLE);
                        ImageView cameraImageView = findViewById(R.id.CameraImageView);
                        cameraImageView.setVisibility(View.VISIBLE);
                        cameraImageView.setImageBitmap(bitmap);
                        
                        // 少し遅らせてから保存
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The save starts a further 100 ms later, about 200 ms after the
                                // capture, once the still frame has been put on screen.
                                onPictureTaken(bitmap);
                            }
                        }, 100);
                    }
                }, 100);


            } // end onCaptureSuccess().
            
            @Override
            public void onError(ImageCaptureException exception) {
                captureExecutor.shutdown();
                Log.e("HOGE", exception.getLocalizedMessage(), exception);
                // isTaking is reset through mHandler, so the flag changes on the same thread that
                // reads it in onClickSaveButton.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        isTaking = false;
                    }
                });
            }
            
        }); // end mImageCapture.takePicture().
        
    } // end onClickSaveButton().
    
    
    /**
     * タスク完了の通知を受け取るメソッド
     *
     * @param paramMap パラメータ
     */
    @SuppressWarnings("unchecked")
    @Override
    public void taskCompleted(Map<String, ?> paramMap) {
        
        // パラメータ受け取り
        String taskMode = (String) paramMap.get("TASK_MODE");
        
        // With debug at 3 each notice is logged. No task mode triggers any other action.
        if (debug > 2) Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());
        
    } // end taskCompleted().
    
    
    /**
     * 保存.
     *
     * @param image 画像
     */
    public void onPictureTaken(Bitmap image) {
        // A null bitmap returns at once and writes nothing.
        if (image == null) return;
        // 保存フォルダ
        String folder = (String) measurementData.get("folder");
        Log.v("HOGE", "folder = " + folder);
        // AppUtil turns the record's folder name into an app data path. mkdirs creates any missing
        // parents, and a failure to create them shows up when the file is written.
        File dir = new File(AppUtil.getDataSavePath(getApplicationContext(), folder));
        dir.mkdirs();
        
        try {
            // getSelectedFile writes the bitmap into dir as picture.jpg, using
            // LuxUtil.MAX_PICTURE_WIDTH, true and JPEG as its settings. It returns the written
            // file, which is the source for the figure.jpg copy.
            final File file = AppUtil.getSelectedFile(LuxCameraEditActivity.this, image, dir, "picture.jpg", LuxUtil.MAX_PICTURE_WIDTH, true, Bitmap.CompressFormat.JPEG);

            // The live preview comes back before the copy, and the still view is cleared. A
            // failure in the copy is still handled by the catch below.
            findViewById(R.id.CameraPreviewView).setVisibility(View.VISIBLE);
            ImageView cameraImageView = findViewById(R.id.CameraImageView);
            cameraImageView.setVisibility(View.INVISIBLE);
            cameraImageView.setImageBitmap(null);

            // figure.jpg
            FileUtils.copyFile(file, new File(dir, "figure.jpg"));

        } catch (Exception e) {
            // A failure while writing or copying is printed and the screen stays open with the
            // live preview so the user can try again.
            e.printStackTrace();
            findViewById(R.id.CameraPreviewView).setVisibility(View.VISIBLE);
            findViewById(R.id.CameraImageView).setVisibility(View.INVISIBLE);
            // Clearing the flag lets Save be pressed again after a failed write.
            isTaking = false;
            FenvaDorAndroidUtil.showToast(LuxCameraEditActivity.this, getResources().getString(R.string.common_image_save_failed));
            return;
        }
        
        // 保存メッセージのトースト
        FenvaDorAndroidUtil.showToast(LuxCameraEditActivity.this,
                getResources().getString(R.string.common_measurement_saved,
                        getResources().getString(R.string.data_type_picture_img)));
        // The caller receives RESULT_OK, and the activity closes after every saved capture.
        setResult(RESULT_OK);
        // Closing here, after setResult, is the success path's only exit, so a saved capture never
        // leaves the screen open.
        finish();
    } // end onPictureTaken().


} // end class LuxCameraEditActivity.
