package com.syverel.dpm.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorSecurityUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.db.MeasurementDataManager;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class CloudUtil {
	static final int debug = 3;

	public static final String CLOUD_USER_DATA_DOWNLOAD_BASE_PATH = "data";

	public static final String CLOUD_USER_UPLOAD_JSON = "upload.json";
	public static final String CLOUD_USER_DATA_JSON = "user.json";

	public final static String CLOUD_USER_META_DATA_JSON = "user_meta.json";

	public static final int EXPIRE_DATE_COUNT = 31; // １月

	public static final String PLAN_TRIAL = "Trial";
	public static final String PLAN_FREE = "SF4180";

	// api path
	public static final String API_AUTH = "/auth";
	public static final String API_USER = "/user";
	public static final String API_ACCOUNT = "/account";
	public static final String API_ACCOUNT_USAGE = "/account/usage";
	public static final String API_APPLICATIONS = "/applications";
	public static final String API_APPLICATIONS_XXX_TOKEN = "/applications/*/token";
	public static final String API_USER_FILES_XXX_BODY = "/user_files/*/body";
	public static final String API_USER_FILES_XXX_FOLDER = "/user_files/*/folder";
	public static final String API_FILES = "/files";
	public static final String API_FILES_DELETE = "/files/delete";
	public static final String API_FILES_DOWNLOAD = "/files/download";
	public static final String API_USER_ICON = "/user/icon";
	public static final String API_MY_MEASUREMENT_GROUPS_PERMISSION = "/my_measurement_groups/permission";
	public static final String API_USER_SESSION_URL = "/user/session_url";
	public static final String API_BATTERY_THRESHOLDS_DELETE = "/battery_thresholds/*/DELETE";
	public static final String API_BATTERY_THRESHOLDS_DOWNLOAD = "/battery_thresholds/*/DOWNLOAD";
	public static final String API_BATTERY_THRESHOLDS_XXX = "/battery_thresholds/*";

	public static final String API_BATTERY_PROFILES_DELETE = "/battery_profiles/*/DELETE";
	public static final String API_BATTERY_PROFILES_DOWNLOAD = "/battery_profiles/*/DOWNLOAD";
	public static final String API_BATTERY_PROFILES_XXX = "/battery_profiles/*";

	public static final String API_DRAWING_TEMPLATES_DELETE = "/drawing_templates/*/DELETE";
	public static final String API_DRAWING_TEMPLATES_DOWNLOAD = "/drawing_templates/*/DOWNLOAD";
	public static final String API_DRAWING_TEMPLATES_XXX = "/drawing_templates/*";

	public static final String API_MONITOR = "/monitor";

	public static final String API_GATEWAY = "/gateway";
	public static final String API_GATEWAY_CERTIFICATIONS = "/gateway/certifications";
	public static final String API_GATEWAY_PRODUCTS = "/gateway/products";
	public static final String API_GATEWAY_CHS = "/gateway/chs";
	public static final String API_GATEWAY_SELECTED_CHS_XXX = "/gateway/selected_chs/";

	public static final String API_INSTRUMENT_LISTS = "/instrument_lists";
	public static final String API_INSTRUMENT_LISTS_XXX = "/instrument_lists/";

	public static final String API_FILES_WITH_FOLDERS_XXX = "/files/with_folders/*";

	public static final String API_FILES_HOK_XXX = "/files/hok/*";

	public static final String API_ALARMS_CONTACT = "/alarms/contact";

	public static final String API_PUT_APPLICATIONS = "/applications/";
	public static final String API_PUT_ALARMS_CONTACT = "/alarms/contact/";

	/**
	 * Maps SI prefix letters to a decimal shift that getCloudValueText subtracts from a value's
	 * scale, from "f" down to "T", with "" for no prefix.
	 */
	public static final Map<String, Integer> SI_MAP = new LinkedHashMap<String, Integer>();

	public static final String REFERRER_LOGIN = "REFERRER_LOGIN";
	public static final String REFERRER_ACCOUNT = "REFERRER_ACCOUNT";

	public static final String SESSION_STATUS_OK = "OK";
	public static final String SESSION_STATUS_ERROR = "SESSION_STATUS_ERROR";
	public static final String SESSION_STATUS_ERROR_NO_NETWORK = "SESSION_STATUS_ERROR_NO_NETWORK";
	public static final String SESSION_STATUS_ERROR_NO_TOKEN = "SESSION_STATUS_ERROR_NO_TOKEN";
	public static final String SESSION_STATUS_ERROR_RESULT_NG = "SESSION_STATUS_ERROR_RESULT_NG";

	static {

		SI_MAP.put("f", 15);
		SI_MAP.put("p", 12);
		SI_MAP.put("n", 9);
		SI_MAP.put("u", 6);
		SI_MAP.put("m", 3);
		SI_MAP.put("", 0);
		SI_MAP.put("k", -3);
		SI_MAP.put("M", -6);
		SI_MAP.put("G", -9);
		SI_MAP.put("T", -12);

	}

	/**
	 * Hands the URL to any app that handles ACTION_VIEW; a URL that Uri.parse cannot turn into a
	 * viewable target still reaches startActivity unchanged.
	 */
	public static void openByBrowser(Activity activity, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));

		activity.startActivity(intent);
	}

	/**
	 * Composes the signed-in badge: the output has the size of the cloud_check resource, the
	 * user's bitmap is drawn first as the background and the check image is drawn over it.
	 */
	public static Drawable getLoginUserIcon(Context context, Bitmap bitmap) {
		Bitmap src = BitmapFactory.decodeResource(context.getResources(), R.drawable.cloud_check);

		int width = src.getWidth();
		int height = src.getHeight();

		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(output);

		// Rect takes left, top, right and bottom, so the inset is 4 on the top and left and 8 on
		// the right and bottom; a 48x48 check image gives a destination of 4..40 on both axes.
		Rect rect = new Rect(4, 4, width - 8, height - 8);

		// A null source rect draws the whole user bitmap, scaled to fit the rect.
		canvas.drawBitmap(bitmap, null, rect, null);

		canvas.drawBitmap(src, 0.0f, 0.0f, null);

		return new BitmapDrawable(context.getResources(), output);

	}

	/**
	 * The login page opens only after the user taps OK; cancel just closes the dialog.
	 */
	public static void showConfirmLaunchCloudLoginPage(Activity activity, String message, Map<Integer, ActivityResultLauncher<Intent>> activityResultLauncherMap){
		new AlertDialog.Builder(activity)
		.setTitle(R.string.common_confirm)
		.setMessage(message)
		.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CloudUtil.openLoginPage(activity, activityResultLauncherMap);
			}

		})
		.setNegativeButton(R.string.common_cancel, null)
		.show();
	}

	/**
	 * Looks up the launcher registered under REQUEST_CLOUD_LOGIN; if the map has none,
	 * openCloudWebPage falls back to startActivity and no result comes back.
	 */
	public static void openLoginPage(Activity activity, Map<Integer, ActivityResultLauncher<Intent>> activityResultLauncherMap) {
		openCloudWebPage(activity, null, REFERRER_LOGIN,  activityResultLauncherMap.get(AppUtil.REQUEST_CLOUD_LOGIN));
	}

	public static void openAccountPage(Activity activity, Map<Integer, ActivityResultLauncher<Intent>> activityResultLauncherMap) {

		// The token is appended as the raw query after "?", so openCloudWebPage adds its timestamp
		// with "&t=".
		openCloudWebPage(activity, "account.html?" + CloudUtil.getToken(activity), REFERRER_ACCOUNT, activityResultLauncherMap.get(AppUtil.REQUEST_CLOUD_ACCOUNT));
	}

	/**
	 * Matches only the exact default locale text "zh_CN_#Hans" together with the timezone text
	 * "UTC+0800"; either check failing gives false.
	 */
	private static boolean isChina() {
		return Locale.getDefault() != null && Locale.getDefault().toString().equals("zh_CN_#Hans") && AppUtil.getTimezoneText().equals("UTC+0800");
	}

	/**
	 * Builds the web URL as base + optional path + t=<current millis> + lang + optional
	 * site=china, and passes it to CloudWebActivity in the BROWSER_EXTRA extra along with the
	 * referrer.
	 */
	private static void openCloudWebPage(Activity activity, String path, String referrer, ActivityResultLauncher<Intent> activityResultLauncher) {
		Intent intent = new Intent(activity, CloudWebActivity.class);
		intent.putExtra("BROWSER_EXTRA_MODE", "BROWSER_EXTRA_MODE_URL");

		StringBuilder sb = new StringBuilder();
		sb.append(activity.getString(R.string.cloud_login_url));
		if (!FenvaDorUtil.isNullOrNone(path))
			sb.append(path);
		// Picks the separator from whether a "?" already exists: a null path on a base URL without
		// "?" gives "?t=", while "account.html?<token>" gives "&t=".
		if (sb.indexOf("?") == -1)
			sb.append("?t=");
		else
			sb.append("&t=");
		sb.append(new Date().getTime());
		// lang=
		sb.append("&lang=");
		sb.append(activity.getString(R.string.cloud_api_lang));

		// An explicit "CHINA" site preference always adds site=china; with no preference stored,
		// the device locale and timezone decide; any other stored value adds nothing.
		String cloudApiSite = FenvaDorAndroidUtil.getPreferenceValue(activity, "PREF_CLOUD_API_SITE", "");
		if ("CHINA".equals(cloudApiSite)) {
			sb.append("&site=");
			sb.append("china");
		} else if (FenvaDorUtil.isNullOrNone(cloudApiSite) && isChina()) {
			sb.append("&site=");
			sb.append("china");
		}

		intent.putExtra("BROWSER_EXTRA", sb.toString());
		intent.putExtra("EXTRA_REFERRER", referrer);

		// With no launcher, the activity is started plainly and the caller gets no result
		// callback.
		if (activityResultLauncher == null)
			activity.startActivity(intent);
		else
			activityResultLauncher.launch(intent);
	}

	/**
	 * The api path doubles as the message, which matters because startApi picks bytes-only mode
	 * for downloads by comparing the message.
	 */
	public static CloudApiTask startApi(Context context, TaskCompleteListener listener, String apiPath, String params, Map postMap) {
		return startApi(context, listener, apiPath, apiPath, params, postMap, null);
	}

	/**
	 * Returns null without contacting anything when no token is stored; otherwise it delegates to
	 * the token-taking overload.
	 */
	public static CloudApiTask startApi(Context context, TaskCompleteListener listener
			, String apiPath, String message, String params, Map postMap, Map extraMap) {
		String token = getToken(context);
		if (FenvaDorUtil.isNullOrNone(token))
			return null;
		else
			return startApi(context, token, listener, apiPath, message, params, postMap, extraMap);
	}

	public static CloudApiTask startApi(Context context, String token, TaskCompleteListener listener
			, String apiPath, String params, Map postMap, Map extraMap) {
		return startApi(context, token, listener, apiPath, apiPath, params, postMap, extraMap);
	}

	/**
	 * Returns null after showing an error dialog when there is no network; on success it starts
	 * the task and returns it, so callers read the outcome through getResult or the listener.
	 */
	public static CloudApiTask startApi(Context context, String token, TaskCompleteListener listener
			, String apiPath, String message, String params, Map postMap, Map extraMap) {
		if (!AppUtil.isNetWorkConnected(context)) {
			showApplicationErrorDialog(context, context.getString(R.string.cloud_error_dialog_message));
			return null;
		}

		// Query text in params is appended after "?" exactly as given, with no encoding; a null
		// params adds no "?".
		StringBuilder uri = new StringBuilder();
		uri.append(getApiPath(context, apiPath));

		if (params != null) {
			uri.append("?");
			uri.append(params);
		}

		CloudApiTask apiTask = new CloudApiTask(listener);
		// A non-null "$BYTE[]" entry in the post map switches the body type to
		// application/octet-stream; any other post map keeps the task's default content type.
		if (postMap != null) {

			if (postMap.get("$BYTE[]") != null) {
				apiTask.setContentType("application/octet-stream");
			}
		}

		apiTask.setUri(uri.toString());
		apiTask.setMessage(message);
		// Every request carries the token in this header, whether it came from preferences or from
		// the caller.
		apiTask.setExtraHeader("X-GENNECT-CLOUD-TOKEN", token);
		if (postMap != null)
			apiTask.putPostMap(postMap);

		if (extraMap != null)
			apiTask.putExtraMap(extraMap);

		// The icon endpoint is detected by apiPath, but template, threshold and profile downloads
		// are detected by message, so those callers must pass the DOWNLOAD constants as the
		// message.
		if (API_USER_ICON.equals(apiPath))
			apiTask.setBytesOnly(true);
		else if (API_DRAWING_TEMPLATES_DOWNLOAD.equals(message))
			apiTask.setBytesOnly(true);
		else if (API_BATTERY_THRESHOLDS_DOWNLOAD.equals(message))
			apiTask.setBytesOnly(true);
		else if (API_BATTERY_PROFILES_DOWNLOAD.equals(message))
			apiTask.setBytesOnly(true);

		apiTask.execute();

		return apiTask;
	}

	/**
	 * The base URL comes from cloud_api_cn when the site preference is "CHINA" and from cloud_api
	 * otherwise; apiPath is appended as given, so it must start with "/".
	 */
	public static String getApiPath(Context context, String apiPath) {
		StringBuilder sb = new StringBuilder();
		String cloudApiSite = FenvaDorAndroidUtil.getPreferenceValue(context, "PREF_CLOUD_API_SITE", "");
		if ("CHINA".equals(cloudApiSite))
			sb.append(context.getString(R.string.cloud_api_cn));
		else
			sb.append(context.getString(R.string.cloud_api));
		sb.append(apiPath);
		return sb.toString();
	}


	/**
	 * An empty string, not null, means no token is stored.
	 */
	public static String getToken(Context context) {
		return FenvaDorAndroidUtil.getPreferenceValue(context, "PREF_CLOUD_API_TOKEN", "");
	}

	/**
	 * Application ids are stored per account under a key built from the account id, so switching
	 * accounts reads a different value.
	 */
	public static boolean setApplicationIdByAccount(Context context, String accountId, String applicationId) {
		return FenvaDorAndroidUtil.setPreferenceValue(context, "PREF_CLOUD_APPLICATION_ID_BY_" + accountId, applicationId);
	}

	/**
	 * Depends on the in-memory session cache, so it returns null until a session check has stored
	 * user data for the current token.
	 */
	public static String getAccountId(Context context) {
		Map session = getSessionUserMap(context);
		if (session == null)
			return null;

		Map user = (Map) session.get("user");
		if (user == null)
			return null;

		String accountId = (String) user.get("accountId");

		return accountId;
	}

	/**
	 * Returns null when the session or its account id is missing, and "" when the account has no
	 * stored application id.
	 */
	public static String getApplicationId(Context context) {

		Map session = getSessionUserMap(context);
		if (session == null)
			return null;

		Map user = (Map) session.get("user");
		if (user == null)
			return null;

		String accountId = (String) user.get("accountId");
		if (FenvaDorUtil.isNullOrNone(accountId))
			return null;

		return getApplicationId(context, accountId);
	}

	public static String getApplicationId(Context context, String accountId) {
		return FenvaDorAndroidUtil.getPreferenceValue(context, "PREF_CLOUD_APPLICATION_ID_BY_" + accountId, "");
	}





	/**
	 * keyArray needs at least three keys, in ch, value, unit order.
	 */
	public static Map createChannelMap(String[] keyArray, String ch, String value, String unit) {
		Map map = new HashMap();
		map.put(keyArray[0], ch);
		map.put(keyArray[1], value);
		map.put(keyArray[2], unit);

		return map;
	}

	/**
	 * The message is parsed as HTML, so plain newlines collapse and markup in the text is
	 * rendered.
	 */
	public static void showApplicationErrorDialog(Context context, String message) {
		new AlertDialog.Builder(context)
			.setTitle(R.string.common_confirm)
			.setMessage(Html.fromHtml(message))
			.setPositiveButton(android.R.string.ok, null)
			.show();
		return;
	}

	/**
	 * OK finishes the activity; cancel leaves it open.
	 */
	public static void showApplicationErrorAndFinishDialog(final Activity activity, String message) {
		new AlertDialog.Builder(activity)
			.setTitle(R.string.common_confirm)
			.setMessage(Html.fromHtml(message))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();

		return;
	}


	/**
	 * In-memory cache of user responses keyed by token; it is filled only by the session checks
	 * and is lost when the process ends.
	 */
	private static Map<String, Map> sessionMap = new HashMap();

	/**
	 * Reads only the cache and never the network, so a token that has not been checked yet gives
	 * null.
	 */
	public static Map getSessionUserMap(Context context) {
		String token = getToken(context);

		if (FenvaDorUtil.isNullOrNone(token))
			return null;

		return sessionMap.get(token);
	}

	public static String getFilesUpdatedAtPath(Context context, String uuid, String measurementGroupId) {
		// Gives <uuid>_<measurementGroupId>.json; a "/" in either part makes a subfolder, which is
		// why saveFilesMap creates parent directories.
		return AppUtil.getAppFileDirPath(context, "SYVEREL_DPM/.cloud/files_updatedat/") + uuid + "_" + measurementGroupId + ".json";
	}

	/**
	 * Any read or parse failure, including a missing file, gives null rather than an exception.
	 */
	public static Map getFilesMap(Context context, String uuid, String measurementGroupId) {

		String filesUpdatedAtPath = getFilesUpdatedAtPath(context, uuid, measurementGroupId);

		try {
			return AppUtil.file2json2map(new File(filesUpdatedAtPath));
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean saveFilesMap(Context context, String uuid, String measurementGroupId, Map map) {
		String filePath = getFilesUpdatedAtPath(context, uuid, measurementGroupId);
		if (filePath == null)
			return false;

		try {
			File file = new File(filePath);
			// Parent folders are created first because the file path can point to a folder that
			// does not exist yet.
			file.getParentFile().mkdirs();

			return FenvaDorUtil.writeFile(file, AppUtil.map2json2text(map).getBytes("UTF-8"));

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Builds <app dir>/SYVEREL_DPM/.cloud/user/<sha1 of accountId TAB userId>/<fileName>, and
	 * returns null when the session, account id or user id is missing or hashing fails.
	 */
	public static String getCloudUserPath(Context context, String fileName) {
		StringBuilder sb = new StringBuilder();
		sb.append(AppUtil.getAppFileDirPath(context, "SYVEREL_DPM/.cloud/user/"));

		Map session = getSessionUserMap(context);
		if (session == null)
			return null;

		Map user = (Map)session.get("user");
		if (user == null)
			return null;

		String accountId = (String)user.get("accountId");
		if (FenvaDorUtil.isNullOrNone(accountId))
			return null;

		String userId = (String)user.get("userId");
		if (FenvaDorUtil.isNullOrNone(userId))
			return null;

		String userType = (String)user.get("userType");


		try {
			// the primary user shares one folder per account
			if ("primary".equals(userType))
				userId = PLAN_TRIAL;

			// The tab separator keeps pairs such as ("ab","c") and ("a","bc") from hashing to the
			// same folder.
			sb.append(FenvaDorSecurityUtil.sha1sum(accountId + "\t" + userId));

		} catch (Exception e) {
			return null;
		}

		sb.append("/");
		sb.append(fileName);
		return sb.toString();
	}

	/**
	 * Returns null both when no user path can be built and when the file cannot be read or parsed.
	 */
	public static Map getCloudUserData(Context context, String fileName) {
		String filePath = getCloudUserPath(context, fileName);
		if (filePath == null)
			return null;
		else {
			try {
				return AppUtil.file2json2map(new File(filePath));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Overwrites the whole file with the given map; use updateCloudUserData to keep existing keys.
	 */
	public static boolean saveCloudUserData(Context context, String fileName, Map cloudUserData) {

		String filePath = getCloudUserPath(context, fileName);
		if (filePath == null)
			return false;

		try {
			File file = new File(filePath);
			file.getParentFile().mkdirs();

			return FenvaDorUtil.writeFile(file, AppUtil.map2json2text(cloudUserData).getBytes("UTF-8"));

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Merges instead of replacing: keys in updateMap overwrite stored ones and other stored keys
	 * stay, and a missing or unreadable file starts from an empty map.
	 */
	public static boolean updateCloudUserData(Context context, String fileName, Map updateMap) {
		String filePath = getCloudUserPath(context, fileName);
		if (filePath == null) {
			return false;
		}

		try {

			Map cloudUserData = getCloudUserData(context, fileName);
			if (cloudUserData == null)
				cloudUserData = new HashMap();

			cloudUserData.putAll(updateMap);

			File file = new File(filePath);
			file.getParentFile().mkdirs();

			return FenvaDorUtil.writeFile(file, AppUtil.map2json2text(cloudUserData).getBytes("UTF-8"));

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Clears the stored plan and account first, so every early return or failure leaves both
	 * preferences empty; only a successful OK response stores them again. It returns the expiry
	 * date only for the Trial plan.
	 */
	public static String getExpireDate(Context context) {

		// 無効
		FenvaDorAndroidUtil.setPreferenceValue(context, "PREF_CLOUD_PLAN", "");
		FenvaDorAndroidUtil.setPreferenceValue(context, "PREF_CLOUD_ACCOUNT", "");

		if (!AppUtil.isNetWorkConnected(context))
			return null;	// ネットワークが接続されていない

		if (FenvaDorUtil.isNullOrNone(CloudUtil.getToken(context)))
			return null;	// トークンが取得されていない

		// The network and token checks above rule out the two cases in which startApi returns
		// null; any other failure in reading the result falls into the outer catch and returns
		// null.
		CloudApiTask apiTask = CloudUtil.startApi(context, null, CloudUtil.API_ACCOUNT, null, null);
			// ライセンス

		try {

			Map resultMap = AppUtil.json2map(apiTask.getResult());
			if (!"OK".equals(resultMap.get("result")))
				return null;

			Map accountMap = (Map) resultMap.get("account");

			FenvaDorAndroidUtil.setPreferenceValue(context, "PREF_CLOUD_PLAN", FenvaDorUtil.replaceIfTxt((String) accountMap.get("plan"), null, ""));
			FenvaDorAndroidUtil.setPreferenceValue(context, "PREF_CLOUD_ACCOUNT", FenvaDorUtil.replaceIfTxt((String) accountMap.get("accountId"), null, ""));

			// Plans other than Trial store their plan and account and then return null, since only
			// trials report an expiry.
			if (!CloudUtil.PLAN_TRIAL.equals(accountMap.get("plan")))
				return null;

			String oo = String.valueOf(accountMap.get("expire"));
			String ee = oo;

			// If the date conversion or difference fails, the expire value is returned anyway,
			// converted if ymd2date succeeded and raw otherwise.
			try {
				String today = AppUtil.getDateTime().substring(0, 10);
				ee = AppUtil.ymd2date(oo);
				long cnt = FenvaDorUtil.getDiff(today.replace('-', '/'), ee.replace('-', '/'), 5);

				// The date is returned only when the day difference from today is at most
				// EXPIRE_DATE_COUNT; a count of 31 is returned and 32 is not.
				if (cnt <= CloudUtil.EXPIRE_DATE_COUNT) {
					return ee;
				}

				return null;

			} catch (Exception e) {
				return ee;
			}

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the plan text on success, or one of the SESSION_STATUS_ERROR constants. A non-OK
	 * result shows the invalid-session dialog before returning.
	 */
	public static String isAccountPlanAvailable(Activity activity, boolean checkNetwork, Map<Integer, ActivityResultLauncher<Intent>> activityResultLauncherMap) {
		if (checkNetwork && !AppUtil.isNetWorkConnected(activity)) {
			FenvaDorAndroidUtil.showAlertDialog(activity, null, activity.getString(R.string.common_no_network));
			return CloudUtil.SESSION_STATUS_ERROR_NO_NETWORK;
		}

		if (FenvaDorUtil.isNullOrNone(CloudUtil.getToken(activity)))
			return CloudUtil.SESSION_STATUS_ERROR_NO_TOKEN;

		CloudApiTask apiTask = CloudUtil.startApi(activity, null, CloudUtil.API_ACCOUNT, null, null);
			// ライセンス

		try {

			Map resultMap = AppUtil.json2map(apiTask.getResult());
			Log.v("HOGE", "accountData=" + resultMap);

			if (!"OK".equals(resultMap.get("result"))) {
				showSessionInvalidDialog(activity, activityResultLauncherMap);
				return CloudUtil.SESSION_STATUS_ERROR_RESULT_NG;
			}

			Map accountMap = (Map) resultMap.get("account");

			// For the free plan, a positive drawingTemplateCount limit in the usage response
			// changes the returned plan to "SF4181", which isValidAccountPlan accepts. Any failure
			// in this second call is ignored and the plan is returned unchanged.
			if (CloudUtil.PLAN_FREE.equals(accountMap.get("plan"))) {
				try {
					apiTask = CloudUtil.startApi(activity, null, CloudUtil.API_ACCOUNT_USAGE, null, null);
					resultMap = AppUtil.json2map(apiTask.getResult());

					Map maxMap = (Map) resultMap.get("max");
					if (maxMap.get("drawingTemplateCount") != null) {
						if ((Integer) maxMap.get("drawingTemplateCount") > 0)
							accountMap.put("plan", "SF4181");
					}

				} catch (Exception e) {
				}
			}

			return (String) accountMap.get("plan");

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached only through an exception in the first request, such as a null task or a missing
		// "account" map.
		return CloudUtil.SESSION_STATUS_ERROR;
	}

	/**
	 * Checks the token before the network, and shows no dialogs, unlike isSessionAvailable; the
	 * user data is cached and saved only when saveUser is set.
	 */
	public static String checkSessionAvailable(Activity activity, boolean checkNetwork, boolean saveUser) {
		String token = CloudUtil.getToken(activity);

		if (FenvaDorUtil.isNullOrNone(token))
			return CloudUtil.SESSION_STATUS_ERROR_NO_TOKEN;

		if (checkNetwork && !AppUtil.isNetWorkConnected(activity)) {
			return CloudUtil.SESSION_STATUS_ERROR_NO_NETWORK;
		}

		CloudApiTask uiTask = CloudUtil.startApi(activity, null, CloudUtil.API_USER, null, null);

		try {

			Map userData = AppUtil.json2map(uiTask.getResult());
			Log.v("HOGE", "userData=" + userData);

			if (!"OK".equals(userData.get("result"))) {
				return CloudUtil.SESSION_STATUS_ERROR_RESULT_NG;
			}

			if (saveUser) {
				Map map = new HashMap(userData);

				// The cache must be filled before the save, because saveCloudUserData builds its
				// path from the cached session; in the other order the first save after login
				// finds no session and writes nothing.
				CloudUtil.sessionMap.put(token, map);
				CloudUtil.saveCloudUserData(activity, CloudUtil.CLOUD_USER_DATA_JSON, map);
			}

			return CloudUtil.SESSION_STATUS_OK;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return CloudUtil.SESSION_STATUS_ERROR;
	}

	/**
	 * Checks the network before the token and always caches and saves the user data; a non-OK
	 * result opens the invalid-session dialog.
	 */
	public static String isSessionAvailable(Activity activity, boolean checkNetwork, Map<Integer, ActivityResultLauncher<Intent>> activityResultLauncherMap) {

		if (checkNetwork && !AppUtil.isNetWorkConnected(activity)) {
			FenvaDorAndroidUtil.showAlertDialog(activity, null, activity.getString(R.string.common_no_network));
			return CloudUtil.SESSION_STATUS_ERROR_NO_NETWORK;
		}

		String token = CloudUtil.getToken(activity);

		if (FenvaDorUtil.isNullOrNone(token))
			return CloudUtil.SESSION_STATUS_ERROR_NO_TOKEN;

		CloudApiTask uiTask = CloudUtil.startApi(activity, null, CloudUtil.API_USER, null, null);

		try {

			Map userData = AppUtil.json2map(uiTask.getResult());
			Log.v("HOGE", "userData=" + userData);

			if (!"OK".equals(userData.get("result"))) {
				showSessionInvalidDialog(activity, activityResultLauncherMap);
				return CloudUtil.SESSION_STATUS_ERROR_RESULT_NG;
			}

			Map map = new HashMap(userData);

			CloudUtil.sessionMap.put(token, map);
			CloudUtil.saveCloudUserData(activity, CloudUtil.CLOUD_USER_DATA_JSON, map);

			return CloudUtil.SESSION_STATUS_OK;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return CloudUtil.SESSION_STATUS_ERROR;
	}

	/**
	 * OK opens the login page. Cancel signs out when a network exists and otherwise only reports
	 * the missing network.
	 */
	public static void showSessionInvalidDialog(final Activity activity, Map<Integer, ActivityResultLauncher<Intent>> activityResultLauncherMap) {
		new AlertDialog.Builder(activity)
			.setTitle(R.string.common_confirm)
			.setMessage(R.string.cloud_session_invalid_login_again_dialog_message)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CloudUtil.openLoginPage(activity, activityResultLauncherMap);
				}
			})
			.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
				if (AppUtil.isNetWorkConnected(activity)) {
					// sign out and clear the stored token
					CloudUtil.startApi(activity, CloudUtil.getToken(activity), (TaskCompleteListener)activity, CloudUtil.API_AUTH, null, null, null);
					FenvaDorAndroidUtil.setPreferenceValue(activity, "PREF_CLOUD_API_TOKEN", "");
					// Activities without the badge view are skipped, so the dialog works from any
					// screen.
					if (activity.findViewById(R.id.MenuCloudBadgeImageView) != null)
						activity.findViewById(R.id.MenuCloudBadgeImageView).setVisibility(View.INVISIBLE);
				} else {
					FenvaDorAndroidUtil.showAlertDialog(activity, activity.getResources().getString(R.string.common_confirm)
							,activity.getResources().getString(R.string.common_no_network)
					);
				}
			})
			.show();
	}

	public static Map checkApiTask(Context context, CloudApiTask apiTask, boolean showError) {
		return checkApiTask(context, apiTask, null, showError);
	}

	/**
	 * Exceptions from reading the task result show a toast no matter what showError is set to, and
	 * give null.
	 */
	public static Map checkApiTask(Context context, CloudApiTask apiTask, Map resultMap, boolean showError) {
		try {
			Log.v("HOGE", "checkApiTask : uri = " + apiTask.getUri());
			return checkApiTask(context, apiTask.getResult(), resultMap, showError);
		} catch (Exception e) {
			e.printStackTrace();
			FenvaDorAndroidUtil.showToast(context, context.getString(R.string.cloud_error_dialog_message));
			return null;
		}
	}

	public static Map checkApiTask(Context context, String result, boolean showError) {
		return checkApiTask(context, result, null, showError);
	}

	/**
	 * Returns the parsed map only when result is "OK"; otherwise it returns null. When resultMap
	 * is given, it receives every parsed key even on failure, so callers can inspect code and
	 * reason.
	 */
	public static Map checkApiTask(Context context, String result, Map resultMap, boolean showError) {
		try {
			Log.v("HOGE", "checkApiTask : result = " + result);

			Map map = AppUtil.json2map(result);
			if (resultMap != null)
				resultMap.putAll(map);

			if (!"OK".equals(map.get("result"))) {
				StringBuilder message = new StringBuilder();
				message.append(context.getString(R.string.cloud_error_dialog_message));
				
				// Only an explicit "ERROR" adds details: code 401 with reason "expired" becomes
				// the base message, a blank line, then "401 : expired". Other non-OK values show
				// only the base message.
				if ("ERROR".equals(map.get("result"))) {
					message.append("\n");
					message.append("\n");
					message.append(map.get("code"));
					message.append(" : ");
					message.append(map.get("reason"));
				}

				if (showError) {
					FenvaDorAndroidUtil.showAlertDialog(context, context.getString(R.string.common_confirm), message.toString());
				}
				return null;
			}

			return map;

		} catch (Exception e) {
			e.printStackTrace();
			if (showError) {
				FenvaDorAndroidUtil.showAlertDialog(context, context.getString(R.string.common_confirm), context.getString(R.string.cloud_error_dialog_message));
			}
			return null;
		}
	}

	/**
	 * Builds <user folder>/data/<measurementGroupId>/<sha1(folder)>/. A null or empty folder is hashed
	 * as "." so the folder name stays valid.
	 */
	public static String getUserCloudDataPath(Context context, String measurementGroupId, String folder) {
		// Passing CLOUD_USER_DATA_DOWNLOAD_BASE_PATH as the file name makes "data" a folder under
		// the user folder.
		String userPath = getCloudUserPath(context, CLOUD_USER_DATA_DOWNLOAD_BASE_PATH);
		if (userPath == null)
			return null;

		StringBuilder sb = new StringBuilder(userPath);
		sb.append("/");

		sb.append(measurementGroupId);
		sb.append("/");

		try {
			if (FenvaDorUtil.isNullOrNone(folder))
				sb.append(FenvaDorSecurityUtil.sha1sum("."));
			else
				sb.append(FenvaDorSecurityUtil.sha1sum(folder));

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		sb.append("/");

		return sb.toString();

	}

	/**
	 * Scans the folder for <uuid>.json meta files and returns entries keyed by uuid; a missing
	 * path or unreadable folder gives an empty map, and a file that fails to parse is skipped
	 * without stopping the scan.
	 */
	public static Map<String, KeyValueEntry> getLocalDataMap(Context context, String measurementGroupId, String folder) {
		Map<String, KeyValueEntry> map = new HashMap<>();

		String path = CloudUtil.getUserCloudDataPath(context, measurementGroupId, folder);

		if (path == null) {
			return map;
		}

		File[] envFiles = new File(path).listFiles();

		if (envFiles == null) {
			return map;
		}

		for (int i = 0; i < envFiles.length; i++) {

			if (envFiles[i].isFile() && envFiles[i].getName().endsWith(".json")) {
				try {

					Log.v("HOGE", "File  : " + envFiles[i]);

					Map metaMap = AppUtil.file2json2map(envFiles[i]); // meta

					Log.v("HOGE", "This file  : " + metaMap);

					KeyValueEntry entry = map2entry(context, metaMap, measurementGroupId, folder);

					// A meta file is kept only when its name matches the uuid inside it, so
					// "x.json" whose uuid is "y" is dropped.
					if (envFiles[i].getName().equals(entry.key + ".json")) {
						File headerFile = new File(path, entry.key + "/header.json");
						File dataPath = new File(path, entry.key + "/" + entry.key);

						// Creates <key>/<key> so the data folder exists even before anything is
						// downloaded into it.
						if (!dataPath.isDirectory())
							dataPath.mkdirs();

						if (headerFile.isFile()) {
							Log.v("HOGE", "This file is hok! : " + envFiles[i]);

							String headerJsonText = new String(FenvaDorUtil.getFileByteArray(headerFile), "UTF-8");
							Log.v("HOGE", "headerJsonText=" + headerJsonText);

							JSONArray headerJSONArray = new JSONArray(headerJsonText);
							List headerList = AppUtil.json2list(headerJSONArray);

							// Only the first header object in the array is used.
							HashMap headerMap = (HashMap)headerList.get(0);

							Map mdMap = MeasurementDataManager.getMeasurementMap(headerMap);
							mdMap.put("data_flag", "cloud");
							mdMap.put("folder", "cloud://" + entry.optionMap.get("$FOLDER") + "/" + entry.key);

							entry.optionMap.put("$MeasurementDataMap", mdMap);
						}

						map.put(entry.key, entry);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		return map;
	}

	/**
	 * Falls back to the last segment of fileName: "a/b/c.csv" gives "c.csv", and a name without
	 * "/" is used whole. It returns null when both are missing.
	 */
	public static String getTitle(Map dataMap) {
		String title = (String)dataMap.get("title");
		if (title == null) {
			title = (String)dataMap.get("fileName");
			if (title != null)
				title = title.substring(title.lastIndexOf("/") + 1);
		}

		return title;

	}

	/**
	 * Returns null for any data type other than the three extra kinds.
	 */
	public static String getExtraDataFolder(String dataType) {
		if ("battery_profile".equals(dataType)) {
			return "$_BATTERY_PROFILE$_";
		} else
		if ("battery_thresh".equals(dataType)) {
			return "$_BATTERY_THRESHOLD$_";
		} else
		if ("drawing_temp".equals(dataType)) {
			return "$_DRAWING_TEMPLATE$_";
		} else
			return null;
	}

	/**
	 * The type is copied from the measurement data before the entry is built, because map2entry
	 * branches on it; any failure gives null.
	 */
	public static KeyValueEntry getEntry(Context context, MeasurementData mData, String measurementGroupId, String folder) {
		try {
			File metaFile = CloudUtil.getCloudFile(context, mData);
			Map map = AppUtil.file2map(metaFile);
			map.put("type", mData.getType());

			KeyValueEntry entry = CloudUtil.map2entry(context, map, measurementGroupId, folder);

			return entry;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds an entry keyed by uuid with the raw meta map plus derived "$" keys for display and
	 * local paths. setCloudFile drops the "$" keys when it saves the entry.
	 */
	public static KeyValueEntry map2entry(Context context, Map map, String measurementGroupId, String folder) {
		KeyValueEntry entry = new KeyValueEntry((String) map.get("uuid"), getTitle(map));
		entry.optionMap.put("$TYPE", "file");
		entry.optionMap.putAll(map);

		// Template, threshold and profile entries use "date" and "size" and take their type as the
		// event type; other files use the fileCreatedAt seconds and fileSize.
		if ("drawing_temp".equals(map.get("type")) || "battery_thresh".equals(map.get("type")) || "battery_profile".equals(map.get("type"))) {
			entry.optionMap.put("$fileCreatedAt", map.get("date"));

			map.put("eventType", map.get("type"));
			entry.optionMap.put("eventType", map.get("type"));

			long fileSize = (Integer) entry.optionMap.get("size");
			entry.optionMap.put("$fileSize", AppUtil.getFileSizeText(fileSize));
		} else {
			// Seconds are turned into milliseconds, so 1700000000 becomes 1700000000000 before
			// formatting.
			long fileCreatedAtMillis = (Integer) entry.optionMap.get("fileCreatedAt") * 1000l;

			entry.optionMap.put("$fileCreatedAt", AppUtil.getDateTime(fileCreatedAtMillis));

			long fileSize = (Integer) entry.optionMap.get("fileSize");
			entry.optionMap.put("$fileSize", AppUtil.getFileSizeText(fileSize));
		}

		// Null and empty tags are dropped, so ["a", "", null] becomes ["a"] in $tags.
		List tags = (List)entry.optionMap.get("tags");
		if (tags == null)
			tags = new ArrayList();

		List tempTags = new ArrayList();
		for (int i = 0; i < tags.size(); i++) {
			String tag = (String)tags.get(i);
			if (!FenvaDorUtil.isNullOrNone(tag))
				tempTags.add(tag);
		}
		entry.optionMap.put("$tags", tempTags);

		String eventType = (String) map.get("eventType");
		String dataFlag = AppUtil.getDataFlag(eventType);
		entry.optionMap.put("$DATA_FLAG", dataFlag);
		// $EVENT_TYPE is set only when no data flag is found; it uses a string resource derived
		// from the event type and falls back to the raw type.
		if (FenvaDorUtil.isNullOrNone(dataFlag)) {
			// "MANUAL-UPLOAD" becomes the resource name "cloud_event_type_manual_upload".
			String eventTypeText = "cloud_event_type_" + eventType.toLowerCase(Locale.ROOT).replace('-', '_');

			int eventTypeResid = context.getResources().getIdentifier(eventTypeText, "string", context.getPackageName());

			if (eventTypeResid > 0)
				entry.optionMap.put("$EVENT_TYPE", context.getString(eventTypeResid));
			else
				entry.optionMap.put("$EVENT_TYPE", eventType);
		}

		// ここでデータパスを設定
		String userCloudDataPath = getUserCloudDataPath(context, measurementGroupId, folder);
		if (userCloudDataPath != null) {
			String dataPath = new File(userCloudDataPath, entry.key).getAbsolutePath();
			String baseDataPath = AppUtil.getAppFileDirPath(context, "SYVEREL_DPM/.cloud/user/");

			entry.optionMap.put("$DATA_PATH", dataPath);

			// $FOLDER is the data path relative to the cloud user base folder, so it still
			// resolves after the base is joined back in.
			entry.optionMap.put("$FOLDER", dataPath.substring(baseDataPath.length()));

		}
		return entry;
	}

	/**
	 * Returns false when no modification record exists, and true when the file count changed or
	 * any file is new or has a different modification time. It compares against the snapshot that
	 * setCloudFile wrote.
	 */
	public static boolean isFileUpdated(KeyValueEntry entry) {
		File dataPath = new File((String)entry.optionMap.get("$DATA_PATH"));
		List fileList = FenvaDorUtil.getFileList(dataPath.getAbsolutePath(), dataPath.getAbsolutePath() + "/");

		Map fileLastmodifiedMap = (Map)entry.optionMap.get("#fileLastmodified");
		Log.v("HOGE", "fileLastmodifiedMap=" + fileLastmodifiedMap);
		if (fileLastmodifiedMap == null)
			return false;

		List fileLastmodifiedList = (List)fileLastmodifiedMap.get("#LIST");

		if (fileLastmodifiedList == null || fileList.size() != fileLastmodifiedList.size())
			return true;

		for (int fl = 0; fl < fileList.size(); fl++) {
			String filePath = (String)fileList.get(fl);

			File file = new File(dataPath, filePath);

			Log.v("HOGE", "file : " + file + " : " + file.lastModified());

			Long val = (Long)fileLastmodifiedMap.get(filePath);
			if (val == null)
				return true;

			if (file.lastModified() != val)
				return true;
		}

		return false;
	}

	/**
	 * Turns a downloaded entry into a database record: it needs a $LOCAL_ENTRY holding
	 * $MeasurementDataMap and a non-empty $DATA_FLAG, inserts the map, and reads the row back by
	 * its new id.
	 */
	public static MeasurementData getMeasurementData(Context context, KeyValueEntry entry) {

		Log.v("HOGE", "getMeasurementData(" + entry + ") : " + entry.optionMap);

		KeyValueEntry localEntry = (KeyValueEntry) entry.optionMap.get("$LOCAL_ENTRY");

		Log.v("HOGE", "getMeasurementData localEntry = " + localEntry);

		if (localEntry == null)
			return null;

		Log.v("HOGE", "getMeasurementData localEntry.optionMap = " + localEntry.optionMap);

		String dataFlag = (String) entry.optionMap.get("$DATA_FLAG");

		Log.v("HOGE", "getMeasurementData dataFlag = " + dataFlag);

		if (FenvaDorUtil.isNullOrNone(dataFlag))
			return null;

		@SuppressWarnings("unchecked")
		Map mdMap = (Map) localEntry.optionMap.get("$MeasurementDataMap");

		Log.v("HOGE", "getMeasurementData $MeasurementDataMap = " + mdMap);

		if (mdMap == null)
			return null;

		// The connection is closed after the try, so a failed insert or read still releases it and
		// returns null.
		AppDBConnection connection = AppDBConnection.createAppDBConnection(context.getApplicationContext());
		MeasurementData mData = null;

		try {
			long id = connection.insertMeasurementData(mdMap, true);

			Log.v("HOGE", "getMeasurementData id=" + id);

			mData = connection.getMeasurementData(String.valueOf(id), false);

			Log.v("HOGE", "TITLE CloudUtil.getMeasurementData : " + mData.getTitle());
			Log.v("HOGE", "TAG CloudUtil.getMeasurementData : " + mData.getTagList());

		} catch (Exception e) {
			e.printStackTrace();
		}

		connection.close();

		return mData;
	}

	/**
	 * One result per entry in the same order; entries that cannot be converted add null.
	 */
	public static List<MeasurementData> getMeasurementDataList(Context context, List<KeyValueEntry> entryList) {

		List<MeasurementData> mDataList = new ArrayList<MeasurementData>();

		for (int i = 0; i < entryList.size(); i++) {
			KeyValueEntry entry = entryList.get(i);
			MeasurementData mData = CloudUtil.getMeasurementData(context, entry);
			mDataList.add(mData);
		}

		return mDataList;
	}

	public static File getCloudFile(Context context, MeasurementData mData) {

		String baseDataPath = AppUtil.getAppFileDirPath(context, "SYVEREL_DPM/.cloud/user/");

		String folderPath = (String)mData.get("folder");

		// strip the "cloud://" prefix
		File metaFile = new File(baseDataPath, folderPath.substring(8));

		Log.v("HOGE", "updateLocalEntry metaFile : " + metaFile + " : " + metaFile.exists());

		String metaFileName = metaFile.getName();

		return new File(metaFile.getParentFile().getParentFile(), metaFileName + ".json");
	}

	/**
	 * The meta file sits beside the data folder: <parent of $DATA_PATH>/<folder name>.json.
	 */
	public static File getCloudFile(KeyValueEntry entry) {

		File dataPath = new File((String) entry.optionMap.get("$DATA_PATH"));

		String metaFileName = dataPath.getName();

		return new File(dataPath.getParentFile(), metaFileName + ".json");
	}

	/**
	 * Saves a snapshot of every file's modification time under $DATA_PATH for isFileUpdated to
	 * compare. It then writes the entry's non-"$" options as the meta file; empty keys are dropped
	 * too.
	 */
	public static boolean setCloudFile(KeyValueEntry entry) throws Exception {

		File dataPath = new File((String)entry.optionMap.get("$DATA_PATH"));

		String metaFileName = entry.key + ".json";

		// Extra kinds record their "date" as the download stamp, and other files record
		// "updatedAt".
		if("drawing_temp".equals(entry.optionMap.get("type")) || ("battery_thresh".equals(entry.optionMap.get("type"))) || ("battery_profile".equals(entry.optionMap.get("type")))) {
			entry.optionMap.put("#downloadedAt", entry.optionMap.get("date"));
		} else {
			entry.optionMap.put("#downloadedAt", entry.optionMap.get("updatedAt"));
		}

		Map fileLastmodifiedMap = new HashMap();

		List fileList = FenvaDorUtil.getFileList(dataPath.getAbsolutePath(), dataPath.getAbsolutePath() + "/");

		fileLastmodifiedMap.put("#LIST", fileList);
		for (int fl = 0; fl < fileList.size(); fl++) {

			String filePath = (String)fileList.get(fl);
			File file = new File(dataPath, filePath);

			Log.v("HOGE", "writeFile file : " + file + " : " + file.lastModified());

			fileLastmodifiedMap.put(fileList.get(fl), file.lastModified());
		}

		entry.optionMap.put("#fileLastmodified", fileLastmodifiedMap);

		Map data = new HashMap();
		for (Map.Entry ee : (Set<Map.Entry>) entry.optionMap.entrySet()) {
			String key = String.valueOf(ee.getKey());
			if (FenvaDorUtil.isNullOrNone(key) || key.charAt(0) == '$')
				continue;	// exclude client-side parameter

			data.put(key, ee.getValue());
		}

		Log.v("HOGE", "writeFile data : " + data);

		boolean result = FenvaDorUtil.writeFile(getCloudFile(entry), AppUtil.map2text(data).getBytes("UTF-8"));

		Log.v("HOGE", "writeFile : " + dataPath.getParentFile() + " : " + metaFileName + " : " + result);

		return result;
	}

	/**
	 * Returns false for non-cloud records. For cloud records it writes the record's title, tags
	 * and, for the extra kinds, date into the meta file, sets updatedAt to the current time in
	 * seconds, then rebuilds header.json from the database record; true only when both writes
	 * succeed.
	 */
	public static boolean updateLocalEntry(Context context, AppDBConnection connection, String mId) {
		Log.v("HOGE", "updateLocalEntry(" + mId + ")");

		try {

			String baseDataPath = AppUtil.getAppFileDirPath(context, "SYVEREL_DPM/.cloud/user/");

			MeasurementData mData = connection.getMeasurementData(mId, false);

			Log.v("HOGE", "TITLE CloudUtil.updateLocalEntry : " + mData.getTitle());
			Log.v("HOGE", "TAG CloudUtil.getMeasurementData : " + mData.getTagList());

			Log.v("HOGE", "updateLocalEntry mData(" + mData + ") : " + mData.get("data_flag"));


			if (!"cloud".equals(mData.get("data_flag")))
				return false;

			File cloudFile = getCloudFile(context, mData);

			Log.v("HOGE", "updateLocalEntry cloudFile : " + cloudFile + " : " + cloudFile.exists());

			Map dataMap = AppUtil.file2map(cloudFile);

			Log.v("HOGE", "updateLocalEntry dataMap : " + dataMap);

			dataMap.put("title", mData.getTitle());
			dataMap.put("tags", mData.getTagList());

			if ("drawing_temp".equals(mData.getType()) || "battery_thresh".equals(mData.getType()) || "battery_profile".equals(mData.getType())) {
				dataMap.put("date", mData.getDate(true));
			}

			dataMap.put("updatedAt", System.currentTimeMillis() / 1000);

			boolean res = FenvaDorUtil.writeFile(cloudFile, AppUtil.map2text(dataMap).getBytes("UTF-8"));
			Log.v("HOGE", "updateLocalEntry writeCloudFile : " + res + " : " + dataMap);

			String folderPath = (String)mData.get("folder");

			Log.v("HOGE", "updateLocalEntry folder : " + folderPath);

			// Resolves to the data folder …/f/k, whose header.json is the file getLocalDataMap
			// reads to build the measurement map.
			File metaFile = new File(baseDataPath, folderPath.substring(8));
			metaFile = new File(metaFile.getParentFile(), "header.json");

			Log.v("HOGE", "updateLocalEntry headerFile : " + metaFile + " : " + metaFile.exists());

			List<MeasurementData> mList = new ArrayList<MeasurementData>();

			mList.add(mData);

			String headerJson = new JSONArray(AppUtil.getHeaderList(mList)).toString();
			boolean res2 = FenvaDorUtil.writeFile(metaFile, headerJson.getBytes("UTF-8"));

			Log.v("HOGE", "updateLocalEntry writeHeaderFile : " + res2 + " : " + headerJson);

			return res && res2;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Entries with a data flag are always supported; entries without one are supported only when
	 * checkPlace is set, the event type is MANUAL_UPLOAD and place is "cloud".
	 */
	public static boolean isCrossSupported(KeyValueEntry entry, boolean checkPlace) {
		if (FenvaDorUtil.isNullOrNone((String)entry.optionMap.get("$DATA_FLAG"))) {
			String eventType = (String) entry.optionMap.get("eventType");

			return checkPlace && "MANUAL_UPLOAD".equals(eventType) && "cloud".equals((String) entry.optionMap.get("place"));
		}

		return true;
	}

	/**
	 * Fills the $date$, $type$, $folder$, $timezone$ and $version$ placeholders in a one-element
	 * header array; the values are inserted into the JSON text as-is.
	 */
	public static String getHeaderText(String dateTime, String typeOfMeasuremengData, String key) {
		Map<String, String> trMap = new HashMap<>();
		trMap.put("$date$", dateTime);
		trMap.put("$type$", typeOfMeasuremengData);
		trMap.put("$folder$", key);
		trMap.put("$timezone$", AppUtil.getTimezoneText());
		trMap.put("$version$", AppUtil.getVersionText());

		String headerStr = FenvaDorUtil.replace("[{\"date\":\"$date$\",\"timezone\":\"$timezone$\",\"additional\":[\"\"],\"instrument\":[\"\"],\"group_path\":\"\",\"gps\":[\"\"],\"type\":\"$type$\",\"title\":\"\",\"version\":\"$version$\",\"folder\":\"$folder$\",\"serial\":[\"\"],\"comment\":\"\",\"model\":[\"\"],\"co_folders\":[\"\"],\"tag\":[\"\"]}]", trMap);

		return headerStr;
	}

	/**
	 * A missing or unparsable max or usage falls back to -1, and a max of zero or less never
	 * counts as an error. With max 10, usage 10 is an error and usage 9 is not.
	 */
	public static boolean isUsageCountError(Map resultMap, String usageType) {
		Map maxMap = (Map) resultMap.get("max");
		int max = FenvaDorUtil.s2i(String.valueOf(maxMap.get(usageType)), -1);

		Map usageMap = (Map) resultMap.get("usage");
		int usage = FenvaDorUtil.s2i(String.valueOf(usageMap.get(usageType)), -1);

		Log.v("HOGE", "isUsageCountError : " + usageType + " : " + max + " : " + usage);

		if (max > 0 && usage >= max) {
			return true;
		}

		return false;
	}

	/**
	 * Unknown prefixes return the value unchanged. The result scale is the input scale minus the
	 * prefix's shift, clamped at 0, and the division rounds toward negative infinity. With "u"
	 * (6), scale 8 gives 2 and scale 3 gives 0.
	 */
	public static BigDecimal getCloudValueText(BigDecimal valueText, String SIPrefix) {
		if (!SI_MAP.containsKey(SIPrefix))
			return valueText;

		int percision = SI_MAP.get(SIPrefix);

		int scale = valueText.scale() - percision;
		if (scale < 0)
			scale = 0;

		return valueText.divide(AppUtil.SI_MAP.get(SIPrefix), scale, RoundingMode.FLOOR);
	}

	/**
	 * Checks the network itself, so isAccountPlanAvailable is called without its own network
	 * check. Empty results, any SESSION_STATUS_ERROR text, Trial and the free plan all show the
	 * upgrade message and give false; "SF4181" and other plans give true.
	 */
	public static boolean isValidAccountPlan(final Activity activity, Map<Integer, ActivityResultLauncher<Intent>> activityResultLauncherMap){

		if (!AppUtil.isNetWorkConnected(activity)) {
			FenvaDorAndroidUtil.showAlertDialog(activity, null, activity.getString(R.string.common_no_network));
			return false; // ネットワークがつながっていない
		}

		String plan = isAccountPlanAvailable(activity, false, activityResultLauncherMap);	// ライセンスを確認
		if (FenvaDorUtil.isNullOrNone(plan)) {

			FenvaDorAndroidUtil.showAlertDialog(activity, activity.getString(R.string.common_confirm), activity.getString(R.string.cloud_plan_upgrade_dialog_message));
			return false;

		} else if (plan.contains("SESSION_STATUS_ERROR")) {

			FenvaDorAndroidUtil.showAlertDialog(activity, activity.getString(R.string.common_confirm), activity.getString(R.string.cloud_plan_upgrade_dialog_message));

			return false;
		} else if (CloudUtil.PLAN_TRIAL.equals(plan)) {

			FenvaDorAndroidUtil.showAlertDialog(activity, activity.getString(R.string.common_confirm), activity.getString(R.string.cloud_plan_upgrade_dialog_message));
			return false;
		} else if (CloudUtil.PLAN_FREE.equals(plan)) {

			FenvaDorAndroidUtil.showAlertDialog(activity, activity.getString(R.string.common_confirm), activity.getString(R.string.cloud_plan_upgrade_dialog_message));
			return false;
		}

		return true;
	}

	/**
	 * True only when all three values differ pairwise: (1,2,3) gives true, and (1,1,3) or (1,2,1)
	 * gives false.
	 */
	public static boolean isConflict(long l0, long l1, long l2) {
		return l0 != l1 && l1 != l2 && l2 != l0;
	}

}
