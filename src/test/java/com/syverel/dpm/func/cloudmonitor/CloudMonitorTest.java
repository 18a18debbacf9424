/*
 * Checks that readings of a meter registered through StandInMeters reach the cloud for a signed-in
 * test account. The group selector loads the account's groups, and a tap on the first row starts
 * the measure screen with a certificate in its intent. The measure screen must then connect its
 * MQTT manager. After that, the test polls the monitor API for the account's default group until
 * the group's first gateway reports a measured time, and compares that gateway's first product
 * with the meter.
 */
package com.syverel.dpm.func.cloudmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.syverel.dpm.R;
import com.syverel.dpm.cloud.CloudTests;
import com.syverel.dpm.cloud.CloudUtil;
import com.syverel.dpm.func.StandInMeters;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.meter.Meter;

/** Chooses a group, register the phone as its gateway, send the meter's readings by MQTT. */
@RunWith(RobolectricTestRunner.class)
public class CloudMonitorTest {

	@Test
	public void readingsOfTheMeterReachTheCloudsMonitor() {
		Meter meter = StandInMeters.register("CM3286-01");
		Application app = (Application) RuntimeEnvironment.getApplication();
		String user = CloudTests.signIn(app);
		// Id of the account's default group, sent as measurementGroupId in every monitor API call
		// below.
		String groupId = (String) CloudTests.account(user).get("defaultGroupId");

		CloudMonitorGroupSelectorActivity selector = (CloudMonitorGroupSelectorActivity) StandInMeters.startFunction("function_cloudmonitor");
		// Waits until the group request has filled the list; building a row view from an empty
		// adapter would fail.
		CloudTests.waitUntil(() -> !selector.groupList.isEmpty());
		ListView groups = selector.findViewById(R.id.GropuListView);
		groups.getAdapter().getView(0, null, groups).performClick();
		CloudTests.waitUntil(() -> shadowOf(selector).peekNextStartedActivity() != null);
		Intent intent = shadowOf(selector).getNextStartedActivity();
		// EXTRA_DATA holds a serializable map, and of its entries only cert is checked.
		Map certification = (Map) intent.getSerializableExtra("EXTRA_DATA");
		assertNotNull(certification.get("cert"));

		CloudMonitorMeasureActivity monitor = (CloudMonitorMeasureActivity) StandInMeters.start(intent);
		CloudTests.waitUntil(() -> monitor.mqttManager.isConnected());
		// Real time bounds this poll rather than looper time: about 12 seconds, or roughly 24
		// rounds of StandInMeters.run(500) plus the time of each API call.
		long end = System.currentTimeMillis() + 12000;
		Map product = null;
		while (product == null && System.currentTimeMillis() < end) {
			StandInMeters.run(500);
			// Each round calls the monitor API synchronously through checkApiTask and walks to
			// measurementGroups[0].gateways[0]. A missing gateway, or one without measuredTime,
			// means the reading has not arrived yet, so the loop goes on.
			Map reply = CloudUtil.checkApiTask(app, CloudUtil.startApi(app, null, CloudUtil.API_MONITOR, "measurementGroupId=" + groupId, null), false);
			List gateways = (List) ((Map) ((List) reply.get("measurementGroups")).get(0)).get("gateways");
			if (!gateways.isEmpty() && ((Map) gateways.get(0)).get("measuredTime") != null)
				product = (Map) ((List) ((Map) gateways.get(0)).get("products")).get(0);
		}
		assertNotNull("no reading reached the cloud", product);
		assertEquals(meter.serial, product.get("productSerial"));
		// chs, the product's channel list, must hold at least one entry.
		assertTrue(!((List) product.get("chs")).isEmpty());
	}
}
