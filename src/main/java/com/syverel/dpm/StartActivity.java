/*
 * Runs the app's launch sequence. It checks BLE support, asks for privacy policy agreement until
 * one is recorded, then walks through the storage and Bluetooth permission checks, waits on the
 * Bluetooth state, runs any pending data migrations and finally opens MainActivity. Control passes
 * from onCreate to checkPermission, startCheckBluetooth, startCheckBluetoothEnabled,
 * checkBluetoothEnabled and startApp, which calls either showMigrationDialog or startMainActivity;
 * startMainActivity may in turn call showRfStrengthMigrationDialog. Permission dialogs report back
 * through taskCompleted and onRequestPermissionsResult. The migrations run on worker threads and
 * post UI work through the shared handler, and the migMiss flag they set decides what
 * startMainActivity does next.
 */
package com.syverel.dpm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.fragment.PermissionConfirmDialogFragment;
import com.syverel.dpm.fragment.ProgressDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class StartActivity extends AppCompatActivity implements TaskCompleteListener{

	/**
	 * Logging threshold compared with 1, 2 or 3 before each debug log; with the value 3, every
	 * such log in this class is written.
	 */
	private final int debug = 3 ;
	/**
	 * Set to true when a migration step throws or a file write fails. startMainActivity then shows
	 * the migration error dialog instead of starting the RF migration again. It is written from
	 * worker threads and from runnables posted to the handler.
	 */
	private boolean migMiss = false ;

	@Override
	protected void onSaveInstanceState(Bundle outState){
		/*
		 * インスタンス状態は保存しない。
		 */
	}

	/**
	 * Created in an instance initializer, so it is bound to the looper of the thread that
	 * constructs the activity. The migration threads use it to run toasts, finish() and
	 * startMainActivity on that thread.
	 */
	protected Handler handler ;
	{
		handler = new Handler();
	}


	/**
	 * Opens the app details settings screen. Whatever result comes back, the callback reruns
	 * checkPermission, so a permission granted in settings is picked up on return.
	 */
	private ActivityResultLauncher<Intent> settingActivityResultLauncher;
	/**
	 * Launches MainActivity. When MainActivity returns, the callback finishes this splash
	 * activity, so leaving the main screen does not land back on the splash.
	 */
	private ActivityResultLauncher<Intent> finishActivityResultLauncher;

	{
		// Both launchers are registered during construction because registerForActivityResult must
		// be called before the activity reaches the STARTED state.
		settingActivityResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						checkPermission();
					}
				}
		);

		finishActivityResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						finish();
					}
				}
		);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		//APP起動の条件判定用
		if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		getWindow().setStatusBarColor(ContextCompat.getColor(StartActivity.this, R.color.app_bg_color));

		//"デバイス"Viewの端末設定画面への誘導表示をするためのフラグのクリア。
		FenvaDorAndroidUtil.setPreferenceValue(this, "PREF_BLUETOOTH_PERMISSON_CONFIRM_AT_DEVICE_LIST",false);

		/*
		 * プライバシーポリシー確認
		 */
		String privacyPolicyAccepted = FenvaDorAndroidUtil.getPreferenceValue(this,"PREF_PRIVACY_POLICY_ACCEPTED_DATE", "");
		// A missing or empty acceptance date means the policy has never been accepted.
		// initStartStep stores the date when the user agrees, so later launches go straight to
		// checkPermission.
		if(FenvaDorUtil.isNullOrNone(privacyPolicyAccepted)) {
			showPrivacyPolicyConfirmDialog();
		}
		else {
			//パーミッション確認へ
			checkPermission();
		}
	}

	/**
	 * Storage permission is asked only on API 23 and later, and only for an install that still has
	 * old data to migrate. If migration is already done, or isFirstStart finds no data, the chain
	 * skips straight to the Bluetooth check. On older APIs startApp also skips migration, so both
	 * methods use the same rule.
	 */
	public void checkPermission(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M  ){
			//MIG済み or 初回起動の場合はStorageのパーミッションチェック不要
			if(AppUtil.isMigrated(this)) {
				startCheckBluetooth();
				return;
			}
			else if(isFirstStart()){
				startCheckBluetooth();
				return;
			}

			List<String> permissionList = AppUtil.getRequestPermissions(this, "PERMISSION_TYPE_STORAGE");
			// An empty list is treated as nothing left to request, so the chain goes on without a
			// dialog.
			if(permissionList.isEmpty()){
				AppUtil.checkExternalStorageDirectorySupport(getApplicationContext());
				startCheckBluetooth();
			}
			else{
				String[] permissions = permissionList.toArray(new String[0]);
				//ダイアログ表示
				requestStoragePermission(permissions);
			}
		}
		else{
			startCheckBluetooth();
		}
	}

	/**
	 * External Storageのパーミッション追加
	 * @param permissions
	 */
	private void requestStoragePermission(String[] permissions){
		if(AppUtil.shouldShowRequestPermissionRationale(this,permissions)) {
			PermissionConfirmDialogFragment.newInstance(
					"PERMISSION_TYPE_STORAGE",
					getString(R.string.permission_storage_for_migration_request_message),
					"",
					getString(R.string.permission_storage_deny_message),
					0)
			.show(getSupportFragmentManager(), "DrawingSetLuxModeDialog");
		}
		else{
			PermissionConfirmDialogFragment.newInstance(
					"PERMISSION_TYPE_STORAGE",
					getString(R.string.permission_storage_for_migration_request_message),
					"requestPermissions",
					null,
					AppUtil.REQUEST_PERMISSION_STORAGE
			).show(getSupportFragmentManager(), "DrawingSetLuxModeDialog");
		}
	}

	/**
	 * Bluetoothのパーミッション追加
	 * @param permissions
	 */
	private void requestBluetoothPermission(String[] permissions){
		Log.v("HOGE","requestBluetoothPermission("+permissions+")");
		String message;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			message = getString(R.string.permission_bluetooth_request_message);
		}else{
			message = getString(R.string.permission_bluetooth_and_location_request_message)
					+ "\n"
					+ getString(R.string.permission_bluetooth_and_location_request_message2);
		}
		if(AppUtil.shouldShowRequestPermissionRationale(this,permissions)) {
			// When the user has chosen not to be asked again, the chain continues without the
			// permission instead of showing the dialog.
			if (FenvaDorAndroidUtil.getPreferenceValue(this, "PREF_PERMISSION_TYPE_BLUETOOTH", false)) {
				startCheckBluetoothEnabled();
			} else {
				PermissionConfirmDialogFragment.newInstance(
						"PERMISSION_TYPE_BLUETOOTH",
						message,
						"showHideAtNextTime",
						null,
						0)
				.show(getSupportFragmentManager(), "DrawingSetLuxModeDialog");
			}
		}
		else{
			PermissionConfirmDialogFragment.newInstance(
					"PERMISSION_TYPE_BLUETOOTH",
					message,
					"requestPermissions",
					null,
					AppUtil.REQUEST_PERMISSION_BLUETOOTH
			).show(getSupportFragmentManager(), "DrawingSetLuxModeDialog");
		}
	}

	/**
	 * Runs only from the agree button of the policy dialog, before checkPermission. A first start
	 * has no old data, so both migration flags are marked done in advance. This keeps startApp and
	 * startMainActivity from running either migration on a fresh install.
	 */
	private void initStartStep(){
		Log.v("HOGE","initStartStep()");
		/*
		 * アプリ利用開始日時を記録
		 */
		FenvaDorAndroidUtil.setPreferenceValue(this,"PREF_PRIVACY_POLICY_ACCEPTED_DATE", AppUtil.getDateTime() );

		/*
		 * 初回MIGマーク
		 */
		if(isFirstStart()) {
			FenvaDorAndroidUtil.setPreferenceValue(this, "PREF_MIGRATION", true);
			FenvaDorAndroidUtil.setPreferenceValue(this, "PREF_MIGRATION_RF_STRENGTH", true);
		}

		//"デバイス"Viewの端末設定画面への誘導表示をするためのフラグの設定。
		FenvaDorAndroidUtil.setPreferenceValue(this, "PREF_BLUETOOTH_PERMISSON_CONFIRM_AT_DEVICE_LIST",true);


		/*
		 * Assetsファイルの取り込み
		 */
		try{
			// The bundled archive is extracted into the app file path on each agreement. Any
			// failure is only printed, and the launch carries on.
			byte[] bytes = FenvaDorAndroidUtil.getByteArrayInAssetsFile(this, "app/app.zip");
			Log.v("HOGE","write app file from assets : " + AppUtil.extractZip(AppUtil.getAppFilePath(getApplicationContext(),""),bytes ) );
		}
		catch(Exception ex ){
			ex.printStackTrace();
		}
	}


	/**
	 * プライバシーポリシーへの同意ダイアログ
	 */
	private void showPrivacyPolicyConfirmDialog(){
		SpannableStringBuilder builder = new SpannableStringBuilder();

		/*
		 * プライバシーポリシーのリンク付きテキスト作成
		 */
		String targetText = getString(R.string.privacy_policy_title);
		SpannableString spannableString1 = createSpannableString(
				getResources().getString(R.string.privacy_policy_confirm_dialog_message1 , targetText) ,  targetText );
		SpannableString spannableString2 = new SpannableString(getString(R.string.privacy_policy_confirm_dialog_message2));
		builder.append(spannableString1).append("\n").append(spannableString2);
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(builder)
				.setPositiveButton(R.string.privacy_policy_confirm_dialog_agree, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						initStartStep();
						//パーミッション確認へ
						checkPermission();
					}
				})
				.setNegativeButton(R.string.privacy_policy_confirm_dialog_deny, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showPrivacyPolicyDenyDialog();
					}
				})
				.setCancelable(false)
				.create();

		dialog.show();
		//テキストにリンク機能を付加する
		TextView textView = dialog.findViewById(android.R.id.message);
		// The message TextView exists only after show(), and without LinkMovementMethod the
		// ClickableSpan would not react to taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}


	/**
	 * Marks the first match of text2BeClicked inside targetText as clickable. For example, with
	 * targetText "Read the Privacy Policy" and text2BeClicked "Privacy Policy", the match gives
	 * start 9 and end 23. With no match, both offsets stay 0, which gives an empty span. The text
	 * is compiled as a regular expression, so pattern characters in it change what matches.
	 */
	private SpannableString createSpannableString( String targetText, String text2BeClicked ){
		SpannableString spannableString = new SpannableString(targetText);
		int spanStart = 0 ;
		int spanEnd = 0 ;
		Matcher m = Pattern.compile( text2BeClicked ).matcher(targetText);
		boolean found=m.find();
		if( found ) {
			spanStart = m.start();
			spanEnd = m.end();
		}
		ClickableSpan clickableSpan = new ClickableSpan(){
			@Override
			public void onClick(View p1){
				// A tap opens the policy page with the clicked text and the "start" origin passed
				// to AppUtil.
				AppUtil.showPrivacyPolicyPage(StartActivity.this,text2BeClicked,"start");
			}
		};
		spannableString.setSpan(clickableSpan, spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		return spannableString ;
	}

	/**
	 * プライバシーポリシー拒否時に表示するダイアログ
	 */
	private void showPrivacyPolicyDenyDialog(){
		new AlertDialog.Builder(this)
				.setMessage(R.string.privacy_policy_deny_dialog_message)
				.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setCancelable(false)
				.create()
				.show();
	}


	/**
	 * マイグレーションエラー時ダイアログ
	 */
	private void showMigrationErrorDialog(){
		new AlertDialog.Builder(this)
				.setMessage(R.string.migration_error_message)
				.setPositiveButton(R.string.common_open_in_browser, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String url = getResources().getString(R.string.migration_error_url);
						// The Japanese URL is chosen only when the default locale's language is
						// exactly "ja". Every other locale gets the default URL. The activity
						// finishes right after the browser intent is sent.
						if(Locale.getDefault().getLanguage()!=null && "ja".equals(Locale.getDefault().getLanguage())) {
							url = getResources().getString(R.string.migration_error_url_ja);
						}
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
						finish();
					}
				})
				.setCancelable(false)
				.create()
				.show();
	}

	private void startCheckBluetooth() {
		// The same list-then-dialog pattern as the storage check. When nothing is missing, the
		// chain moves straight to the Bluetooth enabled check.
		List<String> permissionList = AppUtil.getRequestPermissions(this, "PERMISSION_TYPE_BLUETOOTH");
		if(permissionList.isEmpty()) {
			/*
			 * Bluetooth有効化・無効化状態確認(((アプリ起動)))
			 */
			startCheckBluetoothEnabled();
		}
		else{
			String[] permissions = permissionList.toArray(new String[0]);
			requestBluetoothPermission(permissions);
		}
	}

	/**
	 * Both branches end in startApp, because checkBluetoothEnabled gets false. When Bluetooth is
	 * on, the waits add up: 2500 ms here plus 1000 ms in checkBluetoothEnabled, so the splash
	 * shows for about 3.5 s. When Bluetooth is off or there is no adapter, startApp runs at once.
	 */
	private void startCheckBluetoothEnabled() {
		/*
		 * Bluetooth有効化・無効化状態確認(((アプリ起動)))
		 */
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					checkBluetoothEnabled(false);
				}
			}, 2500);
		}
		else{
			checkBluetoothEnabled(false);
		}
	}

	/**
	 * Pairs grantResults[i] with permissions[i] to collect the denied permissions. For example,
	 * grantResults {GRANTED, DENIED} marks only the second permission as denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
		if(debug>=1) Log.v("HOGE","onRequestPermissionsResult("+requestCode+", "+FenvaDorUtil.getDebugText(permissions,";")+", "+FenvaDorUtil.getDebugText(grantResults,";")+")");
		List<String> denyPermissionList = new ArrayList<>();
		for(int i = 0 ; i < grantResults.length ; i++){
			if( grantResults[i] != PackageManager.PERMISSION_GRANTED){
				denyPermissionList.add(permissions[i]);
			}
		}
		if(requestCode == AppUtil.REQUEST_PERMISSION_STORAGE){
			// An empty grantResults counts as a denial, as it would if the request was
			// interrupted. Any storage denial ends in the finish dialog.
			if(grantResults.length > 0 && denyPermissionList.isEmpty()){
				AppUtil.checkExternalStorageDirectorySupport(getApplicationContext());
				startCheckBluetooth();
			}
			else{
				AppUtil.showFinishDialog(this,null, getString(R.string.permission_storage_deny_message), AppUtil.RESULT_ERROR );
			}
		}
		else if(requestCode == AppUtil.REQUEST_PERMISSION_BLUETOOTH){
			// For Bluetooth, the chain continues whether or not the permission was granted.
			startCheckBluetoothEnabled();
		}
		else{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Every call in this class passes false, so a disabled adapter still leads to startApp rather
	 * than finish(). An enabled adapter delays startApp by 1000 ms.
	 */
	private void checkBluetoothEnabled(boolean finishIfDisabled){
		BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			Log.v("HOGE","start activity after 1 sec");
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startApp();
				}
			},1000);
		}
		else if(finishIfDisabled){
			finish();
		}
		else{
			startApp();
		}
	}

	/**
	 * AppUtil.isRfStrengthMigrated is checked first, so migMiss matters only while the RF
	 * migration is still pending. In that case a recorded failure shows the error dialog.
	 * Otherwise the RF migration runs, and it calls this method again when it ends.
	 */
	private void startMainActivity() {
		if(AppUtil.isRfStrengthMigrated(this)){
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			finishActivityResultLauncher.launch(intent);
			// The fade transition is applied right after the launch so that MainActivity fades in
			// over the splash.
			overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
		}
		else if(migMiss){
			showMigrationErrorDialog();
		}
		else{
			showRfStrengthMigrationDialog();
		}
	}


	@Override
	public void taskCompleted(Map<String,?> param){
		String taskMode =  (String)param.get("TASK_MODE");
		if(debug>=3) Log.v("HOGE","taskMode="+taskMode+"@"+this.getClass().getSimpleName());
		if("TASK_MODE_PERMISSION_SET_OR_NOT".equals(taskMode)){
			Boolean result = (Boolean)param.get("RESULT");
			String permissionType = (String)param.get("URI");
			if(debug>=3) Log.v("HOGE","permissionType : "+permissionType+" : " + result );
			if("PERMISSION_TYPE_BLUETOOTH".equals(permissionType)){
				if(result) {
					startAppSettingsConfigActivity();
				}
				else{
					startCheckBluetoothEnabled();
				}
			}
			else if("PERMISSION_TYPE_STORAGE".equals(permissionType)){
				if(result) {
					startAppSettingsConfigActivity();
				}
			}
		}
	}

	/**
	 * アプリの登録項目画面へ遷移する
	 */
	private void startAppSettingsConfigActivity() {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The "package:" URI with this package name makes the settings screen open on this app's
		// own details page.
		Uri uri = Uri.parse("package:" + getPackageName());
		intent.setData(uri);
		settingActivityResultLauncher.launch(intent);
	}

	/**
	 * アプリ起動処理
	 * 必要に応じてマイグレーションを行った後、メイン画面へ遷移する。
	 */
	protected void startApp(){
		if(isFinishing()){
			return ;
		}

		if( getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) ){
			/*
			 *  総合利用状況(アプリ起動回数)記録
			 */
			AppUtil.incrementOperationSummary(this,"PREF_APP_LAUNCH");

			if(AppUtil.isMigrated(this)) {
				startMainActivity();
			}
			else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ){
				startMainActivity();
			}
			else if(isFirstStart()){
				startMainActivity();
			}
			else{
				showMigrationDialog();
			}
		}
		else{
			FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_no_support_ble));
			finish();
		}
	}

	/**
	 * 移行対象データ判定
	 * @return true : 新規 , false : 既存
	 */
	protected boolean isFirstStart(){
		if(debug>=2) Log.v("HOGE","isFirstStart()");
		boolean result = FenvaDorAndroidUtil.getPreferenceValue(this,"PREF_FIRST_START", true);
		if(result){
			if(debug>=2) Log.v("HOGE","isFirstStart is True");
			AppDBConnection ac = AppDBConnection.createAppDBConnection(getApplicationContext());
			List<MeasurementData> dataList = ac.getMeasurementDataList( "date desc, measurement_id desc", null );
			ac.close();
			if(debug>=3) Log.v("HOGE","isFirstStart data is "+dataList.size());
			return dataList.size()==0;
		}
		else{
			if(debug>=2) Log.v("HOGE","isFirstStart is False");
			return false ;
		}
	}


	/**
	 * Shows the progress fragment, and executePendingTransactions attaches it at once so its
	 * dialog can be polled. If showing fails, the fragment stays null and the migration runs
	 * without progress. The worker thread copies files from the paths built with true to the paths
	 * built with false. Success sets PREF_MIGRATION, and in every outcome except the timeout,
	 * startMainActivity is posted at the end.
	 */
	public void showMigrationDialog(){
		if(debug>=3) Log.v("HOGE","showMigrationDialog");
		ProgressDialogFragment dialogFragment = null;
		try {
			ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(null,
					"migration",
					getString(R.string.migration_progress_dialog_message),
					100, false);
			fragment.show(getSupportFragmentManager(),"ProgressDialogFragment");
			getSupportFragmentManager().executePendingTransactions();
			dialogFragment = fragment;
		}
		catch(Exception ex){
		}
		if(debug>=3)Log.v("HOGE","dialogFragment="+dialogFragment);

		final StartActivity activity = this ;
		final ProgressDialogFragment dialogFragment_ = dialogFragment ;
		new Thread(new Runnable() {
			@Override
			public void run(){
				/*
				 * フォルダ構成変更：処理対象ファイル収集
				 */
				try {
					// Collects every entry under .app, except that a "help" directory is replaced
					// by AppUtil.getHelpPath.
					List<File> moveFileList = new ArrayList<>();
					File dirApp = new File(AppUtil.getAppFileDirPath(activity, "SYVEREL_DPM/.app/" , true));
					File[] targets = dirApp.listFiles();
					if (targets != null) {
						for (int i = 0; i < targets.length; i++) {
							if (targets[i].isDirectory()) {
								if ("help".equals(targets[i].getName())) {
									moveFileList.add(new File(AppUtil.getHelpPath(activity)));
								} else {
									moveFileList.add(targets[i]);
								}
							} else {
								moveFileList.add(targets[i]);
							}
						}
					}
					AppDBConnection ac = AppDBConnection.createAppDBConnection(getApplicationContext());
					List<MeasurementData> measurementList =  ac.getMeasurementDataList( "date desc, measurement_id desc", null );
					ac.close();

					// A .data subdirectory is copied only if some measurement row has a "folder"
					// value equal to its name. Each matched row is removed from the list, so each
					// row can match only one folder.
					File dirData = new File(AppUtil.getAppFileDirPath(getApplicationContext(), "SYVEREL_DPM/.data/", true));
					targets = dirData.listFiles();
					if (targets != null) {
						for (int i = 0; i < targets.length; i++) {
							if (targets[i].isDirectory()) {
								boolean exists = false;
								for(int j = 0 ; j < measurementList.size() ; j++){
									MeasurementData data = measurementList.get(j);
									if( ((String)data.get("folder")).equals(targets[i].getName())) {
										exists = true;
										measurementList.remove(j);
										break;
									}
								}
								if(exists) {
									moveFileList.add(targets[i]);
								}
							}
						}
					}

					// Only plain files from .log are copied; subdirectories there are skipped.
					File dirLog = new File(AppUtil.getAppFileDirPath(activity, "SYVEREL_DPM/.log/", true));
					targets = dirLog.listFiles();
					if (targets != null) {
						for (int i = 0; i < targets.length; i++) {
							if (targets[i].isFile()) {
								moveFileList.add(targets[i]);
							}
						}
					}

					//ProgressDialog表示待ち
					if(dialogFragment_!=null){
						ProgressDialog progressDialog = null ;
						for(int i = 0 ; i < 60 ; i++) {
							progressDialog = dialogFragment_.getProgressDialog();
							if( progressDialog != null){
								break;
							}
							Thread.sleep(1000);
						}
						if( progressDialog == null){
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									FenvaDorAndroidUtil.showToast(activity,getString(R.string.common_fail));
									finish();
								}
							},500);
							return ;
						}
					}
					// The progress maximum is the number of collected entries.
					final int stepCount = moveFileList.size();
					if(dialogFragment_!=null){
						dialogFragment_.setMax(stepCount);
					}

					/*
					 * フォルダ構成変更：親フォルダ作成・コピー
					 */
					FenvaDorUtil.mkdirs(AppUtil.getAppFileDirPath(activity, "SYVEREL_DPM/.app/", false));
					FenvaDorUtil.mkdirs(AppUtil.getAppFileDirPath(activity, "SYVEREL_DPM/.data/", false));
					FenvaDorUtil.mkdirs(AppUtil.getAppFileDirPath(activity, "SYVEREL_DPM/.log/", false));
					FenvaDorUtil.mkdirs(AppUtil.getAppFileDirPath(activity, "SYVEREL_DPM/.share/", false));

					// Each destination path is the source path with srcRoot replaced by destRoot.
					// For example, if srcRoot were "/a/SYVEREL_DPM/" and destRoot
					// "/b/SYVEREL_DPM/", then "/a/SYVEREL_DPM/.log/x.txt" would map to
					// "/b/SYVEREL_DPM/.log/x.txt". Sources are copied, not moved. The size
					// comparisons below only feed the logs.
					String srcRoot = AppUtil.getAppFileDirPath(activity,"SYVEREL_DPM/",true);
					String destRoot = AppUtil.getAppFileDirPath(activity,"SYVEREL_DPM/",false);
					for(int i = 0 ; i < stepCount ; i++){
						File source = moveFileList.get(i);
						String dist = FenvaDorUtil.replace(source.getAbsolutePath(),srcRoot,destRoot);
						File destFile = new File(dist);
						if(source.isDirectory()){
							if(debug>=3) Log.v("HOGE","dir  : " + source.getAbsolutePath() + " > "+dist);
							//ファイルコピーの処理を#copyDirectory()で行う。
							FileUtils.copyDirectory(source,destFile);
							long original = FenvaDorUtil.getFileSize(source.getAbsolutePath());
							long modified = FenvaDorUtil.getFileSize(destFile.getAbsolutePath());
							if(debug>=3) Log.v("HOGE","length  : " + original +" > "+modified +" : "+(original==modified) );
						}
						else{
							if(debug>=3) Log.v("HOGE","file : " + source.getAbsolutePath() + " > "+dist);
							FileUtils.copyFile(source,destFile);
							long original = source.length();
							long modified = destFile.length();
							if(debug>=3) Log.v("HOGE","length  : " + original +" > "+modified +" : "+(original==modified) );
						}

						//ProgressDialog表示
						if(dialogFragment_!=null){
							// Progress is set to the zero-based index of the entry just copied.
							dialogFragment_.setProgress(i);
						}
					}
					// PREF_MIGRATION is set only when the whole loop finishes. Any exception skips
					// it and sets migMiss.
					FenvaDorAndroidUtil.setPreferenceValue(activity,"PREF_MIGRATION", true);
					AppUtil.checkExternalStorageDirectorySupport(getApplicationContext());
				}
				catch(Exception ex){
					ex.printStackTrace();
					migMiss = true;
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							migMiss=true;
							FenvaDorAndroidUtil.showToast(activity,getString(R.string.common_fail));
						}
					}, 500);
				}
				if(dialogFragment_!=null){
					try {
						dialogFragment_.dismissAllowingStateLoss();
					}catch(Exception ex){}
				}
				// Posted whether the copy succeeded or failed, so startMainActivity decides
				// between the error dialog, the RF migration and the main screen.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startMainActivity();
					}
				},100);
			}
		}).start();
	}


	/**
	 * RFステータス対応バージョンへのマイグレーションダイアログ表示
	 */
	public void showRfStrengthMigrationDialog(){
		if(debug>=3) Log.v("HOGE","showRfStrengthMigrationDialog");
		if(isFinishing()){
			return ;
		}
		ProgressDialogFragment dialogFragment = null;
		try {
			ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(null,
					"migration",
					getString(R.string.migration_progress_dialog_message),
					100, false);
			fragment.show(getSupportFragmentManager(),"ProgressDialogFragment");
			getSupportFragmentManager().executePendingTransactions();
			dialogFragment = fragment;
		}
		catch(Exception ex){
		}
		if(debug>=3)Log.v("HOGE","dialogFragment="+dialogFragment);

		final ProgressDialogFragment dialogFragment_ = dialogFragment ;
		final StartActivity activity = this ;
		new Thread(new Runnable() {
			@Override
			public void run(){
				/*
				 * ファイルへのRFステータス変換実行
				 */
				try {
					if(dialogFragment_!=null){
						ProgressDialog progressDialog = null ;
						for(int i = 0 ; i < 60 ; i++) {
							progressDialog = dialogFragment_.getProgressDialog();
							if( progressDialog != null){
								break;
							}
							Thread.sleep(1000);
						}
						if( progressDialog == null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									FenvaDorAndroidUtil.showToast(activity, getString(R.string.common_fail));
									finish();
								}
							}, 500);
							return;
						}
					}

					//データ件数でのステップ制御とする。
					AppDBConnection ac = AppDBConnection.createAppDBConnection(getApplicationContext());
					List<MeasurementData> dataList = ac.getMeasurementDataList( "date desc, measurement_id desc", null );
					ac.close();

					// Progress runs over all measurement rows, including those whose file is not
					// JSON.
					final int stepCount = dataList.size();
					if(dialogFragment_!=null){
						dialogFragment_.setMax(stepCount);
					}
					for(int i = 0 ; i < dataList.size() ; i++){
						MeasurementData data = dataList.get(i);
						File targetFile = AppUtil.getTargetContentFile(getApplicationContext(), data);
						//対象ファイルが取得できなかった場合の検出
						try {
							// The endsWith result is not used. This call exists so that a null
							// file throws here and sets migMiss.
							targetFile.getName().endsWith(".json");
						}
						catch(Exception ex){
							migMiss = true ;
						}

						//fileへの記録はjsonのみ対象
						if(targetFile != null && targetFile.getName().endsWith(".json")) {
							try {
								Map<String, Object> fileContentMap = AppUtil.file2json2map(targetFile);
								// Here the Map overload is chosen. Only files where a value was
								// converted are written back, as UTF-8 text.
								boolean isModified = convertRfStrength(fileContentMap);
								if (isModified) {
									if (!FenvaDorUtil.writeFile(targetFile, AppUtil.map2json2text(fileContentMap).getBytes("UTF-8"))) {
										handler.postDelayed(new Runnable() {
											@Override
											public void run() {
												migMiss = true;
												FenvaDorAndroidUtil.showToast(activity, getString(R.string.common_fail));
											}
										}, 500);
									}
								}
							} catch (Exception ex) {
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										migMiss = true;
										FenvaDorAndroidUtil.showToast(activity, getString(R.string.common_fail));
									}
								}, 500);
							}
						}

						//ProgressDialog表示
						if(dialogFragment_!=null){
							dialogFragment_.setProgress(i);
						}
					}
					FenvaDorAndroidUtil.setPreferenceValue(activity,"PREF_MIGRATION_RF_STRENGTH", true);
				}
				catch(Exception ex){
					ex.printStackTrace();
					migMiss = true;
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							migMiss = true;
							FenvaDorAndroidUtil.showToast(activity,getString(R.string.common_fail));
						}
					}, 500);
				}
				if(dialogFragment_!=null){
					try {
						dialogFragment_.dismissAllowingStateLoss();
					}catch(Exception ex){}
				}
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startMainActivity();
					}
				},100);
			}
		}).start();
	}

	/**
	 * fileから読み取ったデータのmap化したオブジェクトのRFステータス値をフラグの反転に読み替える
	 * @param list 処理対象データ
	 * @return 変更したかどうか true:変更あり、false:変更なし
	 */
	private boolean convertRfStrength(List<Object> list) {
		boolean isModified = false ;
		for (int i = 0; i < list.size(); i++) {
			Object o = list.get(i);
			if (o instanceof List) {
				boolean isModified_ = convertRfStrength((List<Object>)o);
				if (isModified_) {
					isModified = true;
				}
			} else if (o instanceof Map) {
				boolean isModified_ = convertRfStrength((Map<String, Object>)o);
				if (isModified_) {
					isModified = true;
				}
			}
		}
		return isModified ;
	}

	/**
	 * fileから読み取ったデータのmap化したオブジェクトのRFステータス値をフラグの反転に読み替える
	 * @param map 処理対象データ
	 * @return 変更したかどうか true:変更あり、false:変更なし
	 */
	private boolean convertRfStrength(Map<String,Object> map){
		boolean isModified =false ;
		Set<Map.Entry<String,Object>> entryList =  map.entrySet();
		for(Map.Entry<String,Object> entry : entryList){//Map<String,Object>のオブジェクトの解析
			String key = String.valueOf(entry.getKey());
			Object o = entry.getValue();
			if (o instanceof String) {
				if ("rf_strength".equals(key)) {
					String value = (String) o;
					String newValue = value ;
					if (value.equals("0")) {
						newValue = "3";
					} else if (value.equals("1")) {
						newValue = "2";
					} else if (value.equals("2")) {
						newValue = "1";
					} else if (value.equals("3")) {
						newValue = "0";
					}
					// The key is already present, so put replaces only its value.
					map.put(key, newValue);
					isModified = true;
				}
			}
			else if(o instanceof List){
				boolean isModified_ = convertRfStrength((List<Object>) o) ;
				if( isModified_ ){
					isModified = true ;
				}
			}
			else if(o instanceof Map){
				boolean isModified_ = convertRfStrength((Map<String,Object>) o) ;
				if( isModified_ ){
					isModified = true ;
				}
			}
		}
		return isModified ;
	}

}
