package com.syverel.dpm.cloud;

import android.content.Context;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.db.MeasurementDataManager;
import com.syverel.dpm.func.StandInMeters;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.cloud.CloudStandIn;

/**
 * Support of the cloud tests: the cloud stand-in, a trial account signed in as its login page
 * does, saved measurement data, and waiting for the app's worker-thread tasks.
 */
public final class CloudTests {

	private CloudTests() {
	}

	public static CloudStandIn standIn() {
		try {
			return CloudStandIn.shared();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A new trial account, its token stored where CloudUtil reads it; returns the login name. */
	public static String signIn(Context context) {
		String user = "user-" + UUID.randomUUID();
		String token = standIn().signIn(user, "secret", true);
		FenvaDorAndroidUtil.setPreferenceValue(context, "PREF_CLOUD_API_TOKEN", token);
		return user;
	}

	/** The account of a signed-in user, as the stand-in keeps it (tests may change its plan). */
	public static Map<String, Object> account(String user) {
		return standIn().accounts().get(standIn().users().get(user).get("accountId"));
	}

	/**
	 * Lets time pass on the main looper, with the connection manager's ticks, until the condition
	 * holds; a condition that throws (a screen not there yet) counts as not holding.
	 */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!holds(condition)) {
			StandInMeters.run(100);
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static boolean holds(BooleanSupplier condition) {
		try {
			return condition.getAsBoolean();
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** Saves a "general" measurement as the memory download does; returns it from the database. */
	public static MeasurementData saveGeneralData(Context context, String title) throws Exception {
		return saveData(context, "general", title);
	}

	/** Saves a record of this type with a data file named after it. */
	public static MeasurementData saveData(Context context, String type, String title) throws Exception {
		Map<String, String> measureData = new HashMap<String, String>();
		measureData.put("type", type);
		measureData.put("date", AppUtil.getDateTime());
		measureData.put("title", title);
		measureData.put("tag", "");
		measureData.put("model", MeasurementData.a2s(new String[] { "DUMMY" }));
		measureData.put("serial", MeasurementData.a2s(new String[] { "000000001" }));
		measureData.put("instrument", MeasurementData.a2s(new String[] { "DUMMY#000000001" }));
		measureData.put("folder", UUID.randomUUID().toString());
		measureData.put("data_flag", "data");
		measureData.put("remarks", AppUtil.getHaaderRemarks(""));
		AppDBConnection con = AppDBConnection.createAppDBConnection(context);
		MeasurementDataManager dataManager = con.getMeasurementDataManager();
		long id = con.insertMeasurementData(new MeasurementData(dataManager, measureData));
		MeasurementData data = con.getMeasurementData(String.valueOf(id), true);
		con.close();
		File file = new File(AppUtil.getDataSavePath(context, (String) data.get("folder")), type + ".json");
		file.getParentFile().mkdirs();
		FenvaDorUtil.writeFile(file, "{\"data\":[]}".getBytes("UTF-8"));
		return data;
	}

	/** A screen that keeps what its dialogs and tasks report (a function screen's part). */
	public static class ListenerActivity extends AppCompatActivity implements TaskCompleteListener {
		public final List<Map<String, ?>> results = new ArrayList<>();

		@Override
		public void taskCompleted(Map<String, ?> result) {
			results.add(result);
		}

		public Map<String, ?> last(String taskMode) {
			for (int i = results.size() - 1; i >= 0; i--)
				if (taskMode.equals(results.get(i).get("TASK_MODE")))
					return results.get(i);
			return null;
		}
	}
}
