/*
 * Lets the user pick the base picture for a drawing in one of three ways: an image document or a
 * PDF page (chosen from a data-format selector dialog), the camera after a permission check, or a
 * template list. Every child activity is started through a launcher stored in
 * activityResultLauncherMap under its request code, and each launcher's callback forwards to
 * onMyActivityResult with that code. For image and PDF picks, the chosen picture is saved as
 * picture.png in the measurement's data folder, copied to figure.png, and both names are put into
 * measurementData. Each successful path then returns RESULT_OK with the measurement and a referrer
 * holding a request code, and finishes.
 */
package com.syverel.dpm.func.drawing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.fragment.PermissionConfirmDialogFragment;
import com.syverel.dpm.fragment.SelectorDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class DrawingSelectPictureActivity extends AppCompatActivity implements TaskCompleteListener
{
	/**
	 * Values above 2 turn on the verbose log in onRequestPermissionsResult.
	 */
	private final int debug = 3;

	/**
	 * measurement data
	 */
	protected MeasurementData measurementData = null;

	/**
	 * 呼び出し元指定
	 */
	protected String referrer = null;

	/**
	 * data format list
	 */
	protected List<KeyValueEntry> dataFormatList = new ArrayList<>();

	/**
	 * ActivityResult用
	 */
	protected Map<Integer, ActivityResultLauncher<Intent>> activityResultLauncherMap = new HashMap<>();

	/**
	 *
	 * activity initialize
	 *
	 * @see {@link Activity#onCreate(Bundle)}.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The launchers are registered right after this, still inside onCreate, because
		// registerForActivityResult must run before the activity is started; every later launch
		// reads them back from the map, so launching before registration would find no entry.
		setContentView(R.layout.function_drawing_select_picture);

		// Activity Result
		this.initActivityResultLauncher();

		// ActionBar Back button
		View backView = AppUtil.initActionBar(this, null).getCustomView().findViewById(R.id.ActionBarBackImageView);
		backView.setVisibility(View.VISIBLE);

		// The referrer decides whether the template list opens at once. The measurement supplies
		// the data folder that picture and PDF results are saved into.
		Intent intent = getIntent();
		if (intent != null) {
			referrer = intent.getStringExtra("EXTRA_REFERRER");
			measurementData = intent.getParcelableExtra("EXTRA_MEASUREMENT");
		}

		// データ形式
		try {
			// If loading fails, the empty list set at the field stays, and the selector dialog
			// then offers no formats.
			dataFormatList = KeyValueEntryArrayAdapter.getList(this, "function_drawing_data_format");
		} catch (Exception e) {}

		// The chosen format comes back through taskCompleted as TASK_MODE_SELECTOR_ITEM_SELECTED
		// with URI DRAWING_DATA_FORMAT.
		findViewById(R.id.SelectPictureByLibraryButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showDataFormatSelectorDialog();
			}
		});

		findViewById(R.id.SelectPictureByCameraButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				checkCameraPermission();
			}
		});

		findViewById(R.id.SelectPictureByTemplateButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getApplicationContext(), DrawingTemplateListActivity.class);
				intent.putExtra("EXTRA_REFERRER", "data_list");
				activityResultLauncherMap.get(AppUtil.REQUEST_DRAWING_SELECT_TEMPLATE_LIST).launch(intent);
			}
		});

		// 即、テンプレート選択へ
		if (savedInstanceState == null && "template".equals(referrer)) {
			// The savedInstanceState check makes this happen only on first creation, so recreating
			// the activity, for example on rotation, does not open a second template list.
			Intent templateIntent = new Intent(getApplicationContext(), DrawingTemplateListActivity.class);
			templateIntent.putExtra("EXTRA_REFERRER", "data_list");
			activityResultLauncherMap.get(AppUtil.REQUEST_DRAWING_SELECT_TEMPLATE_LIST).launch(templateIntent);
		}
	}

	/**
	 * Camera Permission check.
	 */
	private void checkCameraPermission()
	{
		// The returned list holds the camera permissions still needed; when it is empty the camera
		// starts with no dialog.
		List<String> requestPermissions = AppUtil.getRequestPermissions(this, "PERMISSION_TYPE_CAMERA");
		if (requestPermissions.isEmpty()) {
			startCamera();
		}
		else
			requestCameraPermission(requestPermissions.toArray(new String[0]));
	}

	/**
	 * show camera permission request.
	 */
	private void requestCameraPermission(final String[] requestPermissions)
	{
		// Both branches show the same confirm dialog. Only the rationale case passes an empty
		// action and request code 0, while the other passes "requestPermissions" and
		// REQUEST_PERMISSION_CAMERA, the code that onRequestPermissionsResult checks. A
		// PERMISSION_TYPE_CAMERA reply with a true RESULT makes taskCompleted open the app
		// settings screen.
		if (AppUtil.shouldShowRequestPermissionRationale(this, requestPermissions)) {
			PermissionConfirmDialogFragment.newInstance(
					"PERMISSION_TYPE_CAMERA",
					this.getString(R.string.permission_camera_request_message),
					"",
					null,
					0
			).show(getSupportFragmentManager(), "DrawingSetLuxModeDialog");
		}
		else {
			PermissionConfirmDialogFragment.newInstance(
					"PERMISSION_TYPE_CAMERA",
					this.getString(R.string.permission_camera_request_message),
					"requestPermissions",
					null,
					AppUtil.REQUEST_PERMISSION_CAMERA
			).show(getSupportFragmentManager(), "DrawingSetLuxModeDialog");
		}
	}

	/**
	 * {@link android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult(int, String[], int[])} implementation.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (debug > 2)
			Log.v("HOGE", "onRequestPermissionsResult(" + requestCode + ", " + FenvaDorUtil.getDebugText(permissions, ";") + ", " + FenvaDorUtil.getDebugText(grantResults, ";") + ")");

		// Collects every permission whose result is not PERMISSION_GRANTED, pairing
		// grantResults[i] with permissions[i].
		List<String> failPermissions = new ArrayList<>();
		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
				failPermissions.add(permissions[i]);
		}

		// The length check matters because an interrupted request delivers empty arrays, which
		// would otherwise leave failPermissions empty and look like full approval. For example, if
		// CAMERA is granted but a second permission is denied, nothing starts.
		if (requestCode == AppUtil.REQUEST_PERMISSION_CAMERA) {
			// カメラ権限がすべて許可されていたらカメラを起動
			if (grantResults.length > 0 && failPermissions.isEmpty()) {
				startCamera();
			}
		}
		else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * camera launch.
	 */
	private void startCamera()
	{
		// The current measurement goes to the camera editor, and its returned measurement becomes
		// this activity's result in onMyActivityResult.
		Intent intent = new Intent(this, DrawingCameraEditActivity.class);
		intent.putExtra("EXTRA_MEASUREMENT", measurementData);
		activityResultLauncherMap.get(AppUtil.REQUEST_DRAWING_PICTURE_CAMERA).launch(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/**
	 * ActivityResultLauncherの初期化
	 */
	protected void initActivityResultLauncher()
	{
		// Each launcher closes over its own request code, and that code is the only way
		// onMyActivityResult can tell the four result kinds apart.
		activityResultLauncherMap.put(AppUtil.REQUEST_DRAWING_PICTURE_SELECT, getActivityResultLauncher(AppUtil.REQUEST_DRAWING_PICTURE_SELECT));
		activityResultLauncherMap.put(AppUtil.REQUEST_DRAWING_PDF_IMAGE_SELECTOR, getActivityResultLauncher(AppUtil.REQUEST_DRAWING_PDF_IMAGE_SELECTOR));
		activityResultLauncherMap.put(AppUtil.REQUEST_DRAWING_SELECT_TEMPLATE_LIST, getActivityResultLauncher(AppUtil.REQUEST_DRAWING_SELECT_TEMPLATE_LIST));
		activityResultLauncherMap.put(AppUtil.REQUEST_DRAWING_PICTURE_CAMERA, getActivityResultLauncher(AppUtil.REQUEST_DRAWING_PICTURE_CAMERA));
	}

	/**
	 * show data format selector dialog.
	 */
	protected void showDataFormatSelectorDialog()
	{
		// The "DRAWING_DATA_FORMAT" tag is what taskCompleted matches to route the picked entry.
		SelectorDialogFragment.
			newInstance(this.getResources().getString(R.string.data_format_title), "SELECTOR_MODE_SINGLE",
					"DRAWING_DATA_FORMAT", this.dataFormatList, true).
			show(getSupportFragmentManager(), "SelectorDialogFragment");
	}

	/**
	 * {@link Activity#onOptionsItemSelected(MenuItem)} implementation.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void taskCompleted(Map<String, ?> params)
	{
		// Two dialog results are handled: the permission confirm reply and the data-format
		// selection. Other modes are only logged.
		final String taskMode = (String)params.get("TASK_MODE");

		Log.v("HOGE", "mode=" + taskMode);

		if ("TASK_MODE_PERMISSION_SET_OR_NOT".equals(taskMode)) {
			Boolean result = (Boolean)params.get("RESULT");
			String permissionType = (String)params.get("URI");

			Log.v("HOGE", "permissionType : " + permissionType + " : " + result);

			if ("PERMISSION_TYPE_CAMERA".equals(permissionType)) {

				// A true result sends the user to the app settings screen so the camera permission
				// can be granted by hand.
				if (result) {
					AppUtil.startAppSettingsConfigActivity(this);
				}
			}
		}
		else if ("TASK_MODE_SELECTOR_ITEM_SELECTED".equals(taskMode)) {
			KeyValueEntry entry = (KeyValueEntry)params.get("RESULT");
			String uri = (String)params.get("URI");

			Log.v("HOGE", "entry=" + entry.key + ":" + entry.value + "@" + uri);

			if ("DRAWING_DATA_FORMAT".equals(uri)) {
				// Key "img" opens the system document picker limited to openable images, and "pdf"
				// opens the PDF page picker. Any other key does nothing.
				if ("img".equals(entry.key)) {
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");
					activityResultLauncherMap.get(AppUtil.REQUEST_DRAWING_PICTURE_SELECT).launch(intent);
				}
				else if ("pdf".equals(entry.key)) {
					Intent intent = new Intent(getApplicationContext(), DrawingSelectPdfImageActivity.class);
					activityResultLauncherMap.get(AppUtil.REQUEST_DRAWING_PDF_IMAGE_SELECTOR).launch(intent);
				}
			}
		}
	}

	/**
	 * Activity Result Launcherを取得
	 * @param requestCode リクエストコード
	 *
	 * @return ActivityResult Launcher
	 */
	protected ActivityResultLauncher<Intent> getActivityResultLauncher(final int requestCode)
	{
		// The result contract carries no request code, so the code is captured in the callback.
		// This lets the same routing serve both this path and the legacy onActivityResult.
		return registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
				{
					@Override
					public void onActivityResult(ActivityResult result)
					{
						onMyActivityResult(requestCode, result.getResultCode(), result.getData());
					}
				}
		);
	}

	/**
	 * {@link Activity#onActivityResult(int, int, Intent)} implementation.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results arriving through the older callback are sent into the same routing as launcher
		// results.
		super.onActivityResult(requestCode, resultCode, data);

		onMyActivityResult(requestCode, resultCode, data);
	}

	/**
	 * {@link Activity#onActivityResult(int, int, Intent)} implementation.
	 */
	protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {

		Log.v("HOGE", "onActivityResult(" + requestCode + " : " + resultCode + ")");

		// The template and camera branches only relay the measurement returned by the child
		// activity, with the request code as referrer. The local variable shadows the field, so
		// the activity's own measurement is not used there.
		if (requestCode == AppUtil.REQUEST_DRAWING_SELECT_TEMPLATE_LIST) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					MeasurementData measurementData = data.getParcelableExtra("EXTRA_MEASUREMENT");

					data.putExtra("EXTRA_REFERRER", String.valueOf(requestCode));
					data.putExtra("EXTRA_MEASUREMENT", measurementData);
					setResult(Activity.RESULT_OK, data);
					finish();
				}
			}
		}
		else if (requestCode == AppUtil.REQUEST_DRAWING_PICTURE_SELECT) {
			// Unlike the template and camera branches, this one edits the measurement this
			// activity received, using its "folder" entry to find the save directory.
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					String folder = (String)measurementData.get("folder");

					File dataSaveDir = new File(AppUtil.getDataSavePath(getApplicationContext(), folder));
					File selectedFile;

					// The call is given the data, the save directory, the name picture.png and
					// DrawingUtil.MAX_PICTURE_WIDTH. If it returns null, the copy and the two puts
					// are skipped, but the activity still returns RESULT_OK below.
					if ((selectedFile = AppUtil.getSelectedFile(this, data, dataSaveDir, "picture.png",
							DrawingUtil.MAX_PICTURE_WIDTH, true)) != null) {
						File dest = new File(dataSaveDir, "figure.png");
						try {
							// 選択された画像を歪み補正のないコピーとする
							FileUtils.copyFile(selectedFile, dest);

							measurementData.put("drawing_picture", "picture.png");
							measurementData.put("drawing_figure", "figure.png");
						}
						catch (Exception e) {
							e.printStackTrace();

							// 画像保存に失敗
							FenvaDorAndroidUtil.showToast(this,
								this.getResources().getString(R.string.common_image_save_failed));
						}
					}

					// The referrer is the picture-select code, whichever way the picture was
					// obtained.
					data.putExtra("EXTRA_REFERRER", String.valueOf(AppUtil.REQUEST_DRAWING_PICTURE_SELECT));
					data.putExtra("EXTRA_MEASUREMENT", measurementData);
					setResult(Activity.RESULT_OK, data);
					finish();
				}
			}
		}
		else if (requestCode == AppUtil.REQUEST_DRAWING_PDF_IMAGE_SELECTOR) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					// Any exception here, including one from reading the entry, is only logged.
					// The activity then stays open with no result set.
					try {
						KeyValueEntry entry = data.getParcelableExtra("EXTRA_ENTRY");
						// A missing entry leaves the activity open without a result, unlike a null
						// file below, which still returns RESULT_OK.
						if (entry != null) {
							String folder = (String)measurementData.get("folder");

							File dataSaveDir = new File(AppUtil.getDataSavePath(getApplicationContext(), folder));
							File selectedFile;

							if ((selectedFile = AppUtil.getSelectedFile(this, entry, dataSaveDir, "picture.png", DrawingUtil.MAX_PICTURE_WIDTH, true)) != null) {
								File dest = new File(dataSaveDir, "figure.png");
								try {
									// 選択された画像を歪み補正のないコピーとする
									FileUtils.copyFile(selectedFile, dest);

									measurementData.put("drawing_picture", "picture.png");
									measurementData.put("drawing_figure", "figure.png");
								}
								catch (Exception e) {
									e.printStackTrace();

									// 画像保存に失敗
									FenvaDorAndroidUtil.showToast(this,
										this.getResources().getString(R.string.common_image_save_failed));
								}
							}

							// The PDF path reports the picture-select code as its referrer, so the
							// caller sees it the same as an image pick.
							data.putExtra("EXTRA_REFERRER", String.valueOf(AppUtil.REQUEST_DRAWING_PICTURE_SELECT));
							data.putExtra("EXTRA_MEASUREMENT", measurementData);
							setResult(Activity.RESULT_OK, data);
							finish();
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		else if (requestCode == AppUtil.REQUEST_DRAWING_PICTURE_CAMERA) {
			// A cancelled or empty camera result leaves this activity open so another source can
			// be picked.
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					MeasurementData measurementData = data.getParcelableExtra("EXTRA_MEASUREMENT");

					data.putExtra("EXTRA_REFERRER", String.valueOf(requestCode));
					data.putExtra("EXTRA_MEASUREMENT", measurementData);

					setResult(Activity.RESULT_OK, data);
					finish();
				}
			}
		}
	}
}
