/*
 * Takes a photo with the back camera through CameraX and stores it in the measurement's data
 * folder as picture.jpg, with a copy named figure.jpg. It returns the updated MeasurementData with
 * RESULT_OK. onCreate reads the measurement and starts the camera. The preview and ImageCapture
 * are bound asynchronously on the main thread, and until then mImageCapture is null and saving is
 * ignored. The save button captures on a single-thread executor, then posts back to the main
 * thread to show the still image and write the files. The isTaking flag blocks a second capture
 * until this one fails or the activity finishes.
 */
package com.syverel.dpm.func.drawing;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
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
 * 図面用の写真をカメラで撮影し、データ保存フォルダに保存する
 */
public class DrawingCameraEditActivity extends AppCompatActivity implements TaskCompleteListener {
	// debug 余り出力レベル
	private int debug = 3;
	//
	private boolean isLightOn = false;
	//画像キャプチャ（撮影）
	protected ImageCapture mImageCapture = null;
	// ハンドラ
	protected Handler mHandler = new Handler();
	//
	protected MeasurementData measurementData = null;
	//多重起動抑止
	private boolean isTaking = false;
	//撮影コールバック用スレッド
	private final ExecutorService mCaptureExecutor = Executors.newSingleThreadExecutor();
	
    // --------------------------------------------------------------------------------    	
    // 継承メソッド
    // --------------------------------------------------------------------------------    	
    // ========================================
    // onCreate処理
    // ========================================
    //    以下のデータを intent.extra で渡される事を期待する
    //    ・{MeasurementData} EXTRA_MEASUREMENT
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // スーパー
        super.onCreate(savedInstanceState);

        // レイアウト指定
        setContentView(R.layout.camera_edit);

        // カメラモードを回転しない
    	if( AppUtil.isCameraNoRotate() ) {
    		// The orientation current at start is locked, so the screen does not rotate while the
    		// camera is in use.
    		Configuration config = this.getResources().getConfiguration();
    		if( config.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
    			// ------------------------------------------------------------
    			// 横向きの場合、回転固定にする
    			// ------------------------------------------------------------
    			if( debug>2 ) Log.v("HOGE","config.orientation = LANDSCAPE");
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    		}else
    		if( config.orientation == Configuration.ORIENTATION_PORTRAIT  ) {
    			// ------------------------------------------------------------
    			// 縦向きの場合、回転固定にする
    			// ------------------------------------------------------------
    			if( debug>2 ) Log.v("HOGE","config.orientation = PORTRAIT");
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		}
    	}

        // ********************************************************************************
        // 以下、指定したレイアウトが作成された後のprocess
        // ********************************************************************************
        // インテント取得がnull時には脱出を図る
        Intent intent = getIntent();
        // With no intent the camera is not started and neither button gets a listener.
        if( intent == null ) return;

        // 測定データを読み出す
        measurementData = intent.getParcelableExtra("EXTRA_MEASUREMENT");
        
        // データの表示情報を更新
        ((EditText)findViewById(R.id.DataTitleEditText)).setText((String) measurementData.get("title"));

        //カメラの起動
        startCamera();

		//戻るクリックイベントを登録
        findViewById(R.id.BackLinearLayout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickBackButton();
			}});

		//保存ボタンクリックイベントを登録
        findViewById(R.id.SaveButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickSaveButton();
			}});
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown stops new capture tasks; a callback already submitted may still run.
        mCaptureExecutor.shutdown();
    }

	private void startCamera(){
    	
        // The provider arrives asynchronously; the listener runs on the main executor, so it can
        // touch views and set mImageCapture on the UI thread.
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(this);

        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                    
                    PreviewView pv = findViewById(R.id.CameraPreviewView);

                    Preview preview = new Preview.Builder().build();
                    preview.setSurfaceProvider(pv.getSurfaceProvider());

                    CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;

                    // Existing use cases are unbound before the preview and capture are bound to
                    // this activity's lifecycle, so the camera is released with the activity.
                    cameraProvider.unbindAll();
                    // The initial target rotation comes from the display; onClickSaveButton sets
                    // it again before each shot, so a later rotation is still honoured.
                    mImageCapture = new ImageCapture.Builder()
                    		.setTargetRotation(getWindowManager().getDefaultDisplay().getRotation())
                    		.build();
                    final Camera camera = cameraProvider.bindToLifecycle(DrawingCameraEditActivity.this, cameraSelector, preview, mImageCapture);

                    // lightボタンクリック設定（フラッシュライト有りの場合のみ）
			        final ImageView lightImageView = findViewById(R.id.LightImageView);
                    // The torch toggle is wired only when the camera reports a flash unit;
                    // otherwise the icon shows as disabled and the frame gets no click listener.
                    if (camera.getCameraInfo().hasFlashUnit()) {
                        findViewById(R.id.LightFrameLayout).setOnClickListener(new OnClickListener() {
			        		@Override
			        		public void onClick(View view) {
								// isLightOn mirrors the torch state and chooses both the next
								// enableTorch value and the icon.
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
            		// If getting the provider fails, mImageCapture is never created, so every
            		// later save press returns at once.
            		Log.e("HOGE", e.getLocalizedMessage(), e);
                }
            }
        }, ContextCompat.getMainExecutor(this));
    }    
    // ********************************************************************************
    // イベント
    // ********************************************************************************
	// ========================================
	// ボタンOnClickイベント
	// ========================================
	// --------------------------------------------------------------------------------    	
	// 戻るボタンを押下
	// --------------------------------------------------------------------------------    	
    public void onClickBackButton() {
    	// 終了
    	finish();
    	// 遷移時アニメーション
    	overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right); 
    }	

	// --------------------------------------------------------------------------------    	
	// 保存ボタンを押下
	// --------------------------------------------------------------------------------    	
    public void onClickSaveButton() {
    	//多重起動抑止
    	if (isTaking || mImageCapture == null) return;
    	// The flag is set before capture and cleared only on capture error, a null bitmap or a
    	// failed write; after a successful save the activity finishes instead.
    	isTaking = true;
    	
    	//画像キャプチャ記録
		mImageCapture.setTargetRotation(getWindowManager().getDefaultDisplay().getRotation());
        // The callback runs on the activity's single-thread executor, not the UI thread. All view work is
        // therefore posted through mHandler, which was created on the main thread.
        mImageCapture.takePicture(mCaptureExecutor, new ImageCapture.OnImageCapturedCallback() {
        	@Override
        	public void onCaptureSuccess(@NonNull ImageProxy image) {
				//シャッター音
				AppUtil.playShutterSound();

				//画像をBitmapで取得
        		final Bitmap bitmap = AppUtil.getBitmapFromImageProxy(image);

        		// Two 100 ms delays run on the main thread: first the still image replaces the
        		// preview, then about 100 ms later the file is written, so the frozen frame is
        		// visible before saving.
        		mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
			    		//プレビュー部分を非表示
			    		findViewById(R.id.CameraPreviewView).setVisibility(View.INVISIBLE);
			    		//ImageViewを表示
			    		ImageView iv = findViewById(R.id.CameraImageView);
			    		iv.setVisibility(View.VISIBLE);
			    		//ImageViewにBitmapをセット
			    		iv.setImageBitmap(bitmap);
		
			    		mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
					   			//ファイル出力
					   			onPictureTaken(bitmap);								
							}
			    		}, 100);
					}
        		}, 100);
        	}

        	@Override
        	public void onError(@NonNull ImageCaptureException exception) {
        		Log.e("HOGE", exception.getLocalizedMessage(), exception);
        		// Capture errors arrive on the executor thread, so the flag is reset through
        		// mHandler on the main thread, where all other changes to it happen.
        		mHandler.post(new Runnable() {
					@Override
					public void run() {
						isTaking = false;
					}
        		});
        	}
		});
    }
	
    // ----------------------------------------
    // タスク完了イベントを受信
    // ----------------------------------------
	@Override
	public void taskCompleted(Map<String,?> resultMap) {
		// The task result is only logged; no mode changes any state here.
		String taskMode = (String) resultMap.get("TASK_MODE");
		
		if( debug>2 ) Log.v("HOGE","taskMode="+taskMode+"@"+getClass().getSimpleName());
	}

    /* ********************************************************************************
     * JPEGカメラで撮影された後のデータ処理
     * 既存データに置き換える処理を行う
     * ******************************************************************************** */
    public void onPictureTaken(Bitmap bitmap) {
		// With a null bitmap, nothing is saved, no result is set and the activity stays open;
		// saving can be retried.
		if (bitmap == null) {
			// A null bitmap saves nothing, sets no result and keeps the activity open; clearing
			// isTaking allows another try.
			isTaking = false;
			return;
		}

		//データ保存フォルダへの出力
		MeasurementData m = measurementData;
		
		// The measurement's folder value is resolved to an absolute path by
		// AppUtil.getDataSavePath, and mkdirs creates any missing parent directories.
		String folder = (String) m.get("folder");
		Log.v("HOGE", "folder = " + folder);
		File file = new File(AppUtil.getDataSavePath(getApplicationContext(), folder));
        file.mkdirs();
        
		//ファイル出力（データ保存フォルダ）
		try {
	        // The bitmap is written as a JPEG named picture.jpg with DrawingUtil.MAX_PICTURE_WIDTH
	        // passed as the width argument; the file returned here is the one copied to
	        // figure.jpg.
	        final File outFile = AppUtil.getSelectedFile(this, bitmap, file, "picture.jpg", DrawingUtil.MAX_PICTURE_WIDTH, true, Bitmap.CompressFormat.JPEG);
	        
	        //ImageViewの表示を戻す
			findViewById(R.id.CameraPreviewView).setVisibility(View.VISIBLE);
    		ImageView iv = findViewById(R.id.CameraImageView);
			iv.setVisibility(View.INVISIBLE);
			// The still image is removed from the view before the copy, so the preview shows again
			// even if copying then fails.
			iv.setImageBitmap(null);
			
			// figure.jpg としてコピーを保持
			FileUtils.copyFile(outFile, new File(file, "figure.jpg"));
		} catch (Exception e) {
			// A failed write is printed, the preview is shown again and saving can be retried.
			e.printStackTrace();
			// A failed write or copy is printed, the preview is restored and isTaking is cleared,
			// and the activity stays open so saving can be retried.
			findViewById(R.id.CameraPreviewView).setVisibility(View.VISIBLE);
			findViewById(R.id.CameraImageView).setVisibility(View.INVISIBLE);
			isTaking = false;
			return;
		}

		//保存メッセージ
    	FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_measurement_saved, getResources().getString(R.string.data_type_picture_img)));
		
		//ファイル名を設定して終了
        m.put("drawing_picture", "picture.jpg");
        m.put("drawing_figure", "figure.jpg");
     	Intent intent = getIntent();
     	intent.putExtra("EXTRA_MEASUREMENT", m);
	    setResult(RESULT_OK, intent);

	    // isTaking is not reset because the activity closes after a successful save.
	    finish();
    }
}
