/*
 * Shows a live back-camera preview and, on each save press, captures a still that is stored as a
 * JPEG in a new folder together with a database row holding the title, date and last known
 * location. startCamera binds preview and capture to the activity lifecycle. onClickSaveButton
 * runs the capture on a single worker thread and hands the bitmap back to the main thread, where
 * onPictureTaken writes the file and the row. isTaking blocks overlapping shots and the back key
 * until a shot finishes, and dataList collects the saved rows so the back button can open the data
 * list with their ids. The location and the edited title arrive through taskCompleted.
 */
package com.syverel.dpm;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.fragment.EditTextDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraEditActivity extends AppCompatActivity implements TaskCompleteListener {
	/**
	 * At 3, every log line gated by debug > 2 or debug > 1 in this class is written.
	 */
	private int debug = 3;

	private EditText dataTitleEditText = null;

	/**
	 * Mirrors the torch state and only changes in the flash click handler, which uses it to pick
	 * the next torch state and icon.
	 */
	private boolean isLightOn = false;
	/**
	 * Set when a capture starts and cleared when onPictureTaken finishes or the capture fails; blocks a second shot and
	 * the back key in between.
	 */
	private boolean isTaking = false;
	
	/**
	 * Stays null until the camera provider future completes and binding succeeds, and
	 * onClickSaveButton does nothing until then.
	 */
	protected ImageCapture mImageCapture = null;
	protected Handler mHandler = new Handler();
	/**
	 * A single thread runs capture callbacks one at a time off the main thread, and onDestroy
	 * shuts it down.
	 */
	private final ExecutorService mCaptureExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Rows saved in this session, in capture order.
	 */
	private List<MeasurementData> dataList = new ArrayList<>();
	protected LocationUpdateManager mLocationUpdateManager = null;

	/**
	 * Latest fix from the location manager, or null before the first update, in which case the gps
	 * field is saved empty.
	 */
	protected Location location = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_edit);

		// Fixes the orientation to the current landscape or portrait value, so turning the device
		// does not recreate the activity and reset fields such as dataList, while other
		// orientation values leave rotation free.
		if (AppUtil.isCameraNoRotate()) {
			Configuration config = getResources().getConfiguration();
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (debug > 2) Log.v("HOGE", "config.orientation = LANDSCAPE");
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (debug > 2) Log.v("HOGE", "config.orientation = PORTRAIT");
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		dataTitleEditText = findViewById(R.id.DataTitleEditText);

		dataTitleEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog starts with the current title, and taskCompleted writes the result
				// back into the field when it receives mode TASK_MODE_EDIT_TEXT_COMPLETED.
				EditTextDialogFragment editTextDialog = EditTextDialogFragment.newInstance(
						getResources().getString(R.string.data_title_text),
						"data_title",
						dataTitleEditText.getText().toString(),
						null,
						-1,
						null);
				editTextDialog.show(getSupportFragmentManager(), "EditTextDialogFragment");
			}
		});

		startCamera();
		
		findViewById(R.id.BackLinearLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickBackButton();
			}
		});
		
		findViewById(R.id.SaveButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSaveButton();
			}
		});
	}

	private void startCamera() {
		ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
				ProcessCameraProvider.getInstance(this);
		// The listener runs on the main executor, so it can look up views and attach click
		// handlers directly.
		cameraProviderFuture.addListener(new Runnable() {
			@Override
			public void run() {
				try {
					ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
					PreviewView previewView = findViewById(R.id.CameraPreviewView);
					Preview preview = new Preview.Builder().build();
					preview.setSurfaceProvider(previewView.getSurfaceProvider());

					CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
					// Clears any earlier use cases so a repeated bind does not stack a second
					// preview or capture.
					cameraProvider.unbindAll();
					mImageCapture = new ImageCapture.Builder()
							.setTargetRotation(getWindowManager().getDefaultDisplay().getRotation())
							.build();

					Camera camera = cameraProvider.bindToLifecycle(
							CameraEditActivity.this,
							cameraSelector,
							preview,
							mImageCapture);
					ImageView lightImageView = findViewById(R.id.LightImageView);

					// The torch toggle is wired only when the camera has a flash, and otherwise
					// the icon shows as disabled with no click handler.
					if (camera.getCameraInfo().hasFlashUnit()) {
						findViewById(R.id.LightFrameLayout).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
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
					Log.e("HOGE", e.getLocalizedMessage(), e);
				}
			}
		}, ContextCompat.getMainExecutor(this));

	}
	
	/**
	 * With no saved shots it simply finishes with a slide-out animation, and otherwise it opens
	 * the data list with the saved ids joined by commas (ids 12 and 15 give "12,15") while this
	 * activity stays open.
	 */
	public void onClickBackButton() {
		if (dataList.size() == 0) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		} else {
			//　撮影したデータの記録一覧を表示する
			Intent intent = new Intent(getApplicationContext(), DataListActivity.class);
			StringBuilder sb = new StringBuilder();
			for (int i=0; i<dataList.size(); i++) {
				MeasurementData data = dataList.get(i);
				if (i != 0) {
					sb.append(",");
				}
				sb.append(data.getMeasurementId());
			}
			intent.putExtra("EXTRA_MEASUREMENT_ID", sb.toString());
			startActivity(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Location updates run only when Play Services is available, and the manager is reused
		// across resumes; clearing it otherwise makes onPause skip stopping updates.
		if (AppUtil.isGooglePlayServicesAvailable(this, false)) {
			/* 位置情報 */
			if (debug > 2) Log.v("HOGE", "isGooglePlayServicesAvailable is true");
			if (mLocationUpdateManager == null) {
				mLocationUpdateManager = new LocationUpdateManager(CameraEditActivity.this, this);
			}
			mLocationUpdateManager.startLocationUpdates();
		}
		else {
			mLocationUpdateManager = null;
			if (debug > 2) Log.v("HOGE", "isGooglePlayServicesAvailable is false");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mLocationUpdateManager != null) {
			mLocationUpdateManager.stopLocationUpdates();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the capture thread from taking new work once the activity is gone.
		mCaptureExecutor.shutdown();
	}
	
	/**
	 * Ignores the press until the camera is bound or while a shot is in progress, and refreshes
	 * the target rotation so each image follows the device's current rotation.
	 */
	public void onClickSaveButton() {
		if (mImageCapture == null)
			return;
		
		if (isTaking)
			return;
		
		isTaking = true;
		mImageCapture.setTargetRotation(
				getWindowManager().getDefaultDisplay().getRotation());
		// The callback runs on a worker thread, so all view work is posted through mHandler,
		// which was created on the main thread with the activity.
		mImageCapture.takePicture(mCaptureExecutor, new ImageCapture.OnImageCapturedCallback() {
			@Override
			public void onCaptureSuccess(ImageProxy image) {
				// Runs on the capture thread. Two posted 100 ms steps follow: the first swaps the
				// preview for the captured frame, and the second calls onPictureTaken on the main
				// thread, about 200 ms after capture.
				AppUtil.playShutterSound();
				Bitmap bitmap = AppUtil.getBitmapFromImageProxy(image);
				final Runnable r = new Runnable() {
					@Override
					public void run() {
						onPictureTaken(bitmap);
					}
				};
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.CameraPreviewView).setVisibility(View.INVISIBLE);
						ImageView imageView = findViewById(R.id.CameraImageView);
						imageView.setVisibility(View.VISIBLE);
						imageView.setImageBitmap(bitmap);
						mHandler.postDelayed(r, 100);
					}
				}, 100);
			}

			@Override
			public void onError(ImageCaptureException exception) {
				Log.e("HOGE", "takePicture failed", exception);
				// The flag is cleared on the main thread, where it is also read.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						isTaking = false;
					}
				});
			}
		});
	}

	@Override
	public void taskCompleted(final Map<String,?> result) {
		final String taskMode = (String)result.get("TASK_MODE");
		if (debug > 2) Log.v("HOGE", "taskMode="+taskMode+"@"+getClass().getSimpleName());

		if ("LocationUpdateManager.TASK_MODE".equals(taskMode)) {
			this.location = (Location)result.get("RESULT");
			if (debug > 2) Log.v("HOGE", "location "+this.location+" @ "+getClass().getSimpleName());
		} else if ("TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode)) {
			String title = (String)result.get("RESULT");
			if (title == null) title = "";
			dataTitleEditText.setText(title);
		}
	}

	@Override
	public void onBackPressed() {
		// The back key is ignored while a capture is in flight, so the activity cannot close
		// before onPictureTaken runs.
		if (isTaking)
			return;

		super.onBackPressed();
	}

	/**
	 * A null bitmap only clears isTaking. Otherwise each shot gets its own folder named by a
	 * random UUID and a file named by the current millisecond count plus ".jpg", and the metadata
	 * map becomes the database row.
	 */
	public void onPictureTaken(final Bitmap bitmap) {
		if (bitmap == null) {
			isTaking = false;
			return;
		}

		Calendar sysCalendar = Calendar.getInstance();
		final String folderName = UUID.randomUUID().toString();

		Map<String, String> meta = new HashMap<>();
		meta.put("type", "picture_img");
		meta.put("date", AppUtil.getDateTime(sysCalendar.getTime()));

		if (location == null) {
			meta.put("gps", "");
		} else {
			// Tab-separated latitude and longitude followed by two zero fields; for example, 10.5
			// and 20.25 give "10.5\t20.25\t0\t0".
			meta.put("gps", location.getLatitude() + "\t" + location.getLongitude() + "\t" + 0 + "\t" + 0);
		}

		meta.put("title", dataTitleEditText.getText().toString());
		meta.put("additional", "");
		meta.put("comment", "");
		meta.put("tag", "");
		meta.put("model", "");
		meta.put("serial", "");
		meta.put("instrument", "");
		meta.put("folder", folderName);
		meta.put("co_folders", "");
		meta.put("group_path", "");
		meta.put("data_flag", "data");
		meta.put("remarks", AppUtil.getHaaderRemarks(""));

		File dataFolder = new File(AppUtil.getDataSavePath(getApplicationContext(), folderName));
		dataFolder.mkdirs();

		String outputFilename = System.currentTimeMillis() + ".jpg";

		MeasurementData data = null;
		// The live preview is restored before saving, so the screen returns to it whether or not
		// the save succeeds.
		findViewById(R.id.CameraPreviewView).setVisibility(View.VISIBLE);
		ImageView imageView = findViewById(R.id.CameraImageView);
		imageView.setVisibility(View.INVISIBLE);
		imageView.setImageBitmap(null);
		try {
			// If writing the compressed JPEG throws, no database row is inserted and the error
			// toast appears.
			File outputCompressFile = AppUtil.getSelectedFile(this, bitmap, dataFolder, outputFilename, AppUtil.MAX_PICTURE_WIDTH, true, Bitmap.CompressFormat.JPEG);

			// 撮影した写真の履歴をDBに保存
			AppDBConnection dbConnection = AppDBConnection.createAppDBConnection(getApplicationContext());
			try {
				long insertId = dbConnection.insertMeasurementData(meta);
				if (insertId == -1) throw new Exception("insertMeasurementData : " + insertId);
				// data stays null if any step throws, so the error toast shows instead of the saved
				// one and nothing is added to dataList.
				data = dbConnection.getMeasurementData(String.valueOf(insertId), true);
				if (debug > 1) {
					Log.v("HOGE", "insertMeasurementData : "+insertId);
				}
			} finally {
				// The connection closes whether the insert and the read-back succeed or throw.
				dbConnection.close();
			}

			// MediaDB保存
			AppUtil.registMediaDB(getApplicationContext(), outputCompressFile.toString(), "image/jpeg");
		} catch (Exception e) {
			e.printStackTrace();
			FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.commmon_error_message));
		}

		if (data != null) {
			FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_measurement_saved, data.getFunctionName()));
			dataList.add(data);
		}

		// Cleared only after the row has been added to dataList, so the next shot cannot start
		// earlier.
		isTaking = false;

		((TextView)findViewById(R.id.BackTextView)).setText(R.string.footer_menu_data);
	}

}
