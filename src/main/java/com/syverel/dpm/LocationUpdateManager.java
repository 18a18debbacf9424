/*
 * Fetches fixes from the fused location provider and hands each one to the listener through
 * report, which wraps it in a map with TASK_MODE. startLocationUpdates checks the permission,
 * reports a last known fix younger than REFRESH_TIME, then registers the one locationCallback.
 * stopLocationUpdates removes that callback. The isRequesting flag makes repeated starts or stops
 * do nothing.
 */
package com.syverel.dpm;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.fenvador.android.util.task.TaskCompleteListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 位置情報の更新.
 * Reports each new fix of the fused location provider to the listener as
 * {TASK_MODE: "LocationUpdateManager.TASK_MODE", RESULT: Location}, between startLocationUpdates
 * and stopLocationUpdates. A recent last known fix is reported at once. Callers create it only
 * when Google Play services are available; without a location permission nothing is requested.
 */
public class LocationUpdateManager {

	/**
	 * Lets a listener that also receives other task modes recognise location reports.
	 */
	public static final String TASK_MODE = "LocationUpdateManager.TASK_MODE";

	/**
	 * 位置情報の取得間隔(ミリ秒).
	 */
	private static final long INTERVAL = 1000 * 30;
	/**
	 * 最短の位置情報の取得間隔(ミリ秒).
	 */
	private static final long FASTEST_INTERVAL = 1000 * 5;
	/**
	 * 既存の位置情報を流用する有効時間.
	 */
	private static final long REFRESH_TIME = 1000 * 60 * 5;

	private final int debug = 3;
	private final Activity activity;
	protected TaskCompleteListener task;
	private final FusedLocationProviderClient client;
	/**
	 * Built once, so that stopLocationUpdates removes the same callback that was registered.
	 */
	private final LocationCallback locationCallback;
	private boolean isRequesting = false;

	public LocationUpdateManager(Activity activity, TaskCompleteListener task) {
		this.activity = activity;
		this.task = task;
		this.client = LocationServices.getFusedLocationProviderClient(activity);
		this.locationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult result) {
				Location location = result.getLastLocation();
				if (location != null) {
					report(location);
				}
			}
		};
	}

	public void startLocationUpdates() {
		// Either fine or coarse permission is enough. With neither, isRequesting stays false, so a
		// later call checks again.
		if (isRequesting) return;
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			if (debug > 2) Log.v("HOGE", "LocationUpdateManager : no location permission");
			return;
		}
		try {
			// The cached fix is reported only when it is under five minutes old. A fix seven
			// minutes old is dropped, and the first update comes from the request below.
			client.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
				@Override
				public void onSuccess(Location location) {
					// 有効期限内であれば、そのまま位置情報を設定
					if (location != null && System.currentTimeMillis() - location.getTime() < REFRESH_TIME) {
						report(location);
					}
				}
			});
			// Asks for a fix about every 30 s, and never more often than every 5 s.
			LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, INTERVAL)
					.setMinUpdateIntervalMillis(FASTEST_INTERVAL)
					.build();
			// Runs the callback on the main looper, so listeners get fixes on the UI thread.
			client.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
			isRequesting = true;
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	public void stopLocationUpdates() {
		if (!isRequesting) return;
		client.removeLocationUpdates(locationCallback);
		isRequesting = false;
	}

	private void report(Location location) {
		if (debug > 2) Log.v("HOGE", "LocationUpdateManager : " + location);
		if (task != null) {
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("TASK_MODE", TASK_MODE);
			result.put("RESULT", location);
			task.taskCompleted(result);
		}
	}
}
