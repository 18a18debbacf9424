/*
 * Reverse-geocodes one Location on a background thread with a Geocoder fixed to the Japanese
 * locale. The first match is turned into a string by FenvaDorAndroidUtil.convertAddressName. On
 * the UI thread, a map keyed by FenvaDorTask constants is handed to the listener. Any failure
 * leaves the result as "" and puts the exception text under ERROR.
 */
package com.fenvador.android.util.task;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.fenvador.android.util.FenvaDorAndroidUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AddressRequestTask extends AsyncTask<Location, Integer, String> {

	private int debug = 0;

	public static final String MY_TASK_MODE = "AddressRequestTask";

	private TaskCompleteListener taskCompleteListener;

	private Geocoder geocoder = null;

	private Location location = null;

	public AddressRequestTask(Context context, TaskCompleteListener taskCompleteListener) {
		super();

		// The locale is fixed, so address text comes in Japanese whatever the device language.
		this.geocoder = new Geocoder(context, Locale.JAPAN);
		this.taskCompleteListener = taskCompleteListener;
	}

	private String message = "";

	private String error = "";

	private String taskMode = MY_TASK_MODE;

	@Override
	protected String doInBackground(Location... params) {
		String ret = "";
		try {
			location = params[0];
			// Only one result is requested; a null location throws here and is caught below.
			List<Address> list = geocoder.getFromLocation(location.getLatitude(),
					params[0].getLongitude(), 1);
			// An empty list throws here, so an unknown place yields result "" with the error text
			// set.
			Address address = list.get(0);
			ret = FenvaDorAndroidUtil.convertAddressName(address);
		} catch (Exception e) {
			error = e.toString();
		}
		return ret;
	}

	protected void onPostExecute(String result) {

		Map<String, Object> taskResult = new HashMap<String, Object>();

		taskResult.put(FenvaDorTask.TASK_MODE, taskMode);
		taskResult.put(FenvaDorTask.RESULT, result);
		// The URI key carries the Location object itself, not a string, so consumers must cast it
		// as Location.
		taskResult.put(FenvaDorTask.URI, location);
		taskResult.put(FenvaDorTask.MESSAGE, message);
		taskResult.put(FenvaDorTask.ERROR, error);

		if (debug > 2)
			Log.v("HOGE", "onPostExecute(" + result + ")");

		// Without a listener the built map is simply dropped.
		if (taskCompleteListener != null)
			taskCompleteListener.taskCompleted(taskResult);
	}
}
