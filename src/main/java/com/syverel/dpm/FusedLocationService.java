/*
 * Obtains the device location through Google Play services' fused location provider and hands it
 * to a listener. The constructor builds a high-accuracy request (30 s interval, 5 s fastest) and
 * starts connecting a GoogleApiClient. Once connected, onConnected either reuses a last-known fix
 * younger than five minutes or starts updates, which a scheduled task stops after one minute.
 * onLocationChanged keeps only fixes more accurate than the stored one and reports each
 * improvement as a map with TASK_MODE and RESULT. getInstance shares one instance, and a forced
 * call tears down the old client before building a new one.
 */
package com.syverel.dpm;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.fenvador.android.util.task.TaskCompleteListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Fused位置サービス.
 * 
 */
public class FusedLocationService implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	
	/**
	 * Value placed under "TASK_MODE" in both result maps built here, so a shared listener can tell
	 * location results from other tasks.
	 */
	public static final String MY_TASK_MODE = "FusedLocationService.TASK_MODE";
	
	/**
	 * 位置情報取得を終了するまでの時間(ミリ秒).
	 */
	private static final long ONE_MIN = 1000 * 60;
	/**
	 * 位置情報の取得間隔(ミリ秒).
	 */
	private static final long INTERVAL = 1000 * 30;
	/**
	 * 最短の位置情報の取得間隔(ミリ秒).
	 */
	private static final long FASTEST_INTERVAL = 1000 * 5;
	/**
	 * 位置情報の取得範囲(m).
	 */
	private static final float MINIMUM_ACCURACY = 50.0f;
	/**
	 * 既存の位置情報を流用する有効時間.
	 */
	private static final long REFRESH_TIME = 1000 * 60 * 5;

	private Context context;
	private FusedLocationProviderApi fusedLocationProviderApi;
	private LocationRequest locationRequest;
	private GoogleApiClient googleApiClient;
	/**
	 * Best fix so far, read by getLocation; it stays null until the first fix arrives.
	 */
	private Location location;
	/**
	 * Can be swapped by getInstance while updates are running, so later fixes go to whichever
	 * listener was set last.
	 */
	protected TaskCompleteListener task;
	
	/**
	 * コンストラクタ.
	 * @param context コンテキスト
	 * @param task タスクリスナー
	 */
	public FusedLocationService(Context context, TaskCompleteListener task) {
		this.fusedLocationProviderApi = LocationServices.FusedLocationApi;
		this.context = context;
		this.locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		this.locationRequest.setInterval(INTERVAL);
		this.locationRequest.setFastestInterval(FASTEST_INTERVAL);
		this.task = task;
		
		// connect() is asynchronous; the real location work starts only when onConnected fires on
		// this object.
		googleApiClient = new GoogleApiClient.Builder(context)
        .addApi(LocationServices.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .build();
	
		if (googleApiClient != null) {
			googleApiClient.connect();
		}

	}
	
	/**
	 * Static, so the instance keeps its Context and listener alive between getInstance calls.
	 */
	private static FusedLocationService instance;
	/**
	 * インスタンスを返す.
	 * @param context コンテキスト
	 * @param task タスクリスナー
	 * @param force 再生成する場合はtrue
	 * @return インスタンス
	 */
	public static FusedLocationService getInstance(Context context, TaskCompleteListener task, boolean force) {
		
		// Reuse path: the same client and stored fix are kept and only the listener changes, so
		// the new listener hears only results reported after this point.
		if (instance != null && !force) {
			// タスクのみ設定
			instance.setTaskCompleteListener(task);
		} else {
			if (instance != null) {
				// Removing updates needs a connected client, hence the check; disconnect then
				// releases the old client before a fresh instance replaces it.
				if (instance.googleApiClient.isConnected()) {
					instance.fusedLocationProviderApi.removeLocationUpdates(instance.googleApiClient, instance);
				}
				instance.googleApiClient.disconnect();
			}
			instance = new FusedLocationService(context, task);
		}
		
		return instance;
	}
	
	/**
	 * タスクリスナーを設定する.
	 * @param task タスクリスナー
	 */
	public void setTaskCompleteListener(TaskCompleteListener task) {
		this.task = task;
	}
	
    @Override
    public void onConnected(Bundle bundle) {
    	if (this.debug > 2) Log.v("HOGE", "onConnected(" + fusedLocationProviderApi + ")");
        Location curLocation = fusedLocationProviderApi.getLastLocation(googleApiClient);
        // Example: a fix 2 min old gives 120000 < 300000 and is reported at once without any
        // updates; a fix 6 min old falls through to a new request.
        if(curLocation != null && System.currentTimeMillis() - curLocation.getTime() < REFRESH_TIME) {
            // 有効期限内であれば、そのまま位置情報を設定
            location = curLocation;
            if (task != null) {
	            Map<String, Object> result = new HashMap<String, Object>();
	            result.put("TASK_MODE", MY_TASK_MODE);
	            result.put("RESULT", location);
	            task.taskCompleted(result);
	        }

        }else {
	        fusedLocationProviderApi.requestLocationUpdates(googleApiClient, locationRequest, this);
	
	        // 一定時間後に測位完了
	        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
	        executor.schedule(new Runnable() {
	            @Override
	            public void run() {
	                fusedLocationProviderApi.removeLocationUpdates(googleApiClient, FusedLocationService.this);
	            }
	        }, ONE_MIN, TimeUnit.MILLISECONDS);
	        executor.shutdown();
        }

    }
     
    @Override
    public void onLocationChanged(Location curLocation) {
    	if (this.debug > 2) Log.v("HOGE", "onLocationChanged(" + curLocation + ")");
        // Accuracy is a radius in metres, so smaller is better. With 80 m stored, a 60 m fix
        // replaces it and is reported while updates continue; a 40 m fix also stops them; a worse
        // fix is ignored.
        if (this.location == null || curLocation.getAccuracy() < this.location.getAccuracy()) {
            this.location = curLocation;

            if(curLocation.getAccuracy() < MINIMUM_ACCURACY) {
                // 十分な精度が得られたら測位を終了
                fusedLocationProviderApi.removeLocationUpdates(googleApiClient, this);
            }
            
            if (task != null) {
	            Map<String, Object> result = new HashMap<String, Object>();
	            result.put("TASK_MODE", MY_TASK_MODE);
	            result.put("RESULT", location);
	            task.taskCompleted(result);
	        }
        }
    }

	@Override
    public void onConnectionSuspended(int cause) {
    }
    
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    private int debug = 3;
    
	/**
	 * 位置情報を返す.
	 * @return 位置情報
	 */
	public Location getLocation() {
        return location;
    }
	
}
