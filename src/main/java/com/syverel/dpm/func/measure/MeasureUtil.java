/*
 * Groups static helpers for the measurement screens. Three launch methods put the MeasurementData
 * and their other arguments into intent extras. Each starts the activity through the given
 * ActivityResultLauncher when one is passed, or with startActivity otherwise, and then picks a
 * slide direction from a boolean flag. getGpsCount counts entries that carry both GPS coordinates.
 * clearMapImage blanks the map image in the data content file and in the measurement, and deletes
 * the image file. isValid decides whether a report can be made, filling the measurement's cached
 * general_gps_count and general_map_image from the data file when either is missing.
 */
package com.syverel.dpm.func.measure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MeasureUtil {

	/**
	 * Fixed at 3, so the debug>2 log lines in isValid always run.
	 */
	private static int debug = 3;
	
	// -- Data2MapData
	public static final String[] DATA_KEYS = new String[] {"map_image", "gps_count"};
	// ---- Photo List
	public static final int MAX_PHOTO_COUNT = 40;
	public static final int MAX_IMAGE_WIDTH = -980;
	public static final int MAX_IMAGE_HEIGHT = -980;
	public static final long HOLD_CHECK_INTERVAL = 3000L;
	public static final int MAX_DATA_COUNT = 2000; // [件]
	/**
	 * 画像/マップ表示 : 写真リストだけ表示
	 */
	public static final String VIEW_STATUS_PHOTO = "VIEW_STATUS_PHOTO";
	/**
	 * 画像/マップ表示 : マップリストだけ表示
	 */
	public static final String VIEW_STATUS_LIST = "VIEW_STATUS_LIST";
	/**
	 * 画像/マップ表示 : 両方表示
	 */
	public static final String VIEW_STATUS_BOTH = "VIEW_STATUS_BOTH";
	
	/**
	 * 写真ビューアを開く
	 * @param currentActivity		カレントAPP Activity
	 * @param measurement			計測データ
	 * @param dataList				写真フルパスリスト
	 * @param photoIndex			選択された写真インデックス
	 * @param launcher				ActivityResultLauncher instance
	 * @param allowDelete			true: 右へ抜けるアニメーション
	 */
	public static void startPhotoViewerActivity(Activity currentActivity, MeasurementData measurement, ArrayList<String> dataList, int photoIndex, ActivityResultLauncher<Intent> launcher, boolean allowDelete) {
		startPhotoViewerActivity(MeasurePhotoViewerActivity.class, currentActivity, measurement, dataList, photoIndex, launcher, allowDelete);
	}
	
	/**
	 * 写真確認ビューアを開く
	 * @param currentActivity		カレントAPP Activity
	 * @param measurement			計測データ
	 * @param dataList				写真フルパスリスト
	 * @param photoIndex			選択された写真インデックス
	 * @param launcher				ActivityResultLauncher instance
	 * @param allowDelete			true: 右へ抜けるアニメーション
	 */
	public static void startPhotoConfirmActivity(Activity currentActivity, MeasurementData measurement, ArrayList<String> dataList, int photoIndex, ActivityResultLauncher<Intent> launcher, boolean allowDelete) {
		startPhotoViewerActivity(MeasurePhotoConfirmActivity.class, currentActivity, measurement, dataList, photoIndex, launcher, allowDelete);
	}

	/**
	 * allowDelete is not put into the intent. It only selects the transition: true slides in from
	 * the left, false from the right.
	 */
	public static void startPhotoViewerActivity(Class<?> activityClass, Activity currentActivity, MeasurementData measurement, ArrayList<String> dataList, int photoIndex, ActivityResultLauncher<Intent> launcher, boolean allowDelete) {
		Intent intent = new Intent(currentActivity.getApplicationContext(), activityClass);
		intent.putExtra("EXTRA_MEASUREMENT", measurement);
		intent.putExtra("EXTRA_DATA", dataList);
		intent.putExtra("EXTRA_INDEX", photoIndex);

		// Without a launcher the activity starts with startActivity, so no result comes back to
		// the caller.
		if(launcher==null) {
			currentActivity.startActivity(intent);
		} else {
			launcher.launch(intent);
		}

		if(allowDelete) {
			currentActivity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		} else {
			currentActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}

	/**
	 * gps_count項目の取得
	 * @param data		保存されたデータ
	 * @return			正しいgps項目数
	 */
	public static int getGpsCount(List<KeyValueEntry> data) {
		int gpsCount = 0;
		for (int i=0; i<data.size(); i++) {
			// Only the first two items of the "gps" list are examined. An entry with no list, or
			// with fewer than two items, is skipped.
			List<String> gps = (List)data.get(i).optionMap.get("gps");
			if (gps!=null && gps.size()>=2) {
				String lat = gps.get(0);
				String lot = gps.get(1);
				// An entry counts only when neither item is null or none according to
				// isNullOrNone.
				if (FenvaDorUtil.isNullOrNone(lat)==false && FenvaDorUtil.isNullOrNone(lot)==false) {
					gpsCount ++;
				}
			}
		}
		return gpsCount;
	}
	
	/**
	 * Map情報のクリア
	 */
	public static boolean clearMapImage(Context context, MeasurementData measurement) {
		boolean b = false;
		try {
			// The file is rewritten with map_image set to "", and the return value reflects that
			// write.
			File file = AppUtil.getDataContentFile(context, measurement);
			Map<String, Object> mapObj = AppUtil.file2json2map(file);
			mapObj.put("map_image", "");
			b = FenvaDorUtil.writeFile(file, AppUtil.map2json2text(mapObj).getBytes("UTF-8"));
			// The old image name must be read before general_map_image is blanked, because that
			// name is what locates the file to delete. The measurement field is cleared even when
			// the write failed. The delete result does not affect the return value.
			String folder = (String)measurement.get("folder");
			String generalMapImage = (String)measurement.get("general_map_image");
			measurement.put("general_map_image", "");
			if (FenvaDorUtil.isNullOrNone(generalMapImage)==false) {
				File dataPath = new File(AppUtil.getDataSavePath(context, folder));
				File image = new File(dataPath, generalMapImage);
				if (image.exists()) {
					image.delete();
				}
			}
		} catch (Exception e) {
			// Any exception, for example from reading or encoding the file, makes the method
			// return false.
			e.printStackTrace();
			b = false;
		}
		return b;
	}
	
	/**
	 * 画像ビューアを開く
	 */
	public static void startImageViewerActivity(Activity currentActivity, MeasurementData measurement, String viewStatus, ActivityResultLauncher<Intent> launcher, boolean isDialog) {
		Intent intent = new Intent(currentActivity.getApplicationContext(), MeasureImageViewerActivity.class);
		intent.putExtra("EXTRA_MEASUREMENT", measurement);
		// The view status string travels under EXTRA_REFERRER. isDialog only chooses the slide
		// direction, in the same way as allowDelete above.
		intent.putExtra("EXTRA_REFERRER", viewStatus);
		
		if(launcher==null) {
			currentActivity.startActivity(intent);
		} else {
			launcher.launch(intent);
		}

		if(isDialog) {
			currentActivity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		} else {
			currentActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}
	
	/**
	 * Report作成ができるかどうか
	 * @param type			"report"のみ
	 */
	public static boolean isValid(Context context, String type, MeasurementData measurement) {
		if (debug>2) Log.v("HOGE", "isValid("+type+", "+measurement+")");
		boolean b = false;
		// Any type other than "report" returns false.
		if("report".equals(type)) {
			String gpsCount = (String)measurement.get("general_gps_count");
			String mapImage = (String)measurement.get("general_map_image");
			// The data file is read only when a cached value is missing. Both cached fields are
			// then refreshed together, with absent keys stored as "".
			if (FenvaDorUtil.isNullOrNone(gpsCount)==true || FenvaDorUtil.isNullOrNone(mapImage)==true) {
				try {
					File dataSvFile = AppUtil.getDataContentFile(context, measurement, "*.json");
					String json = new String(FenvaDorUtil.getFileByteArray(dataSvFile), "UTF-8");
					JSONObject data = new JSONObject(json);
					@SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>)AppUtil.json2map(data);
					gpsCount = (String)map.get("gps_count");
					if (gpsCount==null) gpsCount = "";
					measurement.put("general_gps_count", gpsCount);
					mapImage = (String)map.get("map_image");
					if (mapImage==null) mapImage="";
					measurement.put("general_map_image", mapImage);
				} catch (Exception e) {
					// On a read or parse failure both cached fields become "", so the next call
					// tries the file again.
					measurement.put("general_gps_count", "");
					measurement.put("general_map_image", "");
				}
			}
			// A count that s2i cannot parse also yields 0. In that case no GPS data means no map
			// is needed, and the report is allowed.
			if (FenvaDorUtil.s2i(gpsCount, 0)==0) {
				return true;
			}
			if (debug>2) Log.v("HOGE", "map_image : "+mapImage);
			// With GPS data present, a map image is required. For example, a count of 3 passes
			// only when the map image name is not null or none.
			return FenvaDorUtil.isNullOrNone(mapImage)==false;
		}
		return b;
	}
	
}
