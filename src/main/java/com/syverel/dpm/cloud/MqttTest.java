package com.syverel.dpm.cloud;

import android.content.Context;

import com.fenvador.android.util.FenvaDorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The debug menu's MQTT check (HomeMenuActivity "mqtt_test"): with the signed-in user's
 * application, the one the cloud monitor registered as a gateway, it fetches the application
 * token and the certification, connects to the broker, publishes an empty reading and
 * disconnects. Returns one line per step, ending at the first that fails.
 */
public class MqttTest {

	public static String test(Context context) {
		StringBuilder sb = new StringBuilder();
		String accountId = CloudUtil.getAccountId(context);
		String appId = CloudUtil.getApplicationId(context);
		if (FenvaDorUtil.isNullOrNone(CloudUtil.getToken(context)) || FenvaDorUtil.isNullOrNone(appId))
			return "no application: sign in and open the cloud monitor on a writable group first";

		Map resp = CloudUtil.checkApiTask(context, CloudUtil.startApi(context, null, "/applications/*/token".replace("*", appId), null, null), false);
		if (resp == null)
			return sb.append("application token: NG").toString();
		String token = (String) resp.get("token");
		sb.append("application token: OK\n");

		resp = CloudUtil.checkApiTask(context, CloudUtil.startApi(context, token, null, CloudUtil.API_GATEWAY_CERTIFICATIONS, null, null, null), false);
		if (resp == null)
			return sb.append("certification: NG").toString();
		sb.append("certification: OK\n");

		Map certificationMap = new HashMap();
		certificationMap.put("appId", appId);
		certificationMap.put("accountId", accountId);
		certificationMap.put("token", token);
		certificationMap.putAll(resp);

		MqttManager mqttManager = null;
		try {
			mqttManager = new MqttManager(certificationMap);
			mqttManager.connect().waitForCompletion(10 * 1000);
			sb.append("connect: OK\n");

			Map map = new HashMap();
			map.put("account", accountId);
			map.put("gateway", appId);
			map.put("measuredTime", System.currentTimeMillis() / 1000);
			map.put("products", new ArrayList());
			sb.append("publish: ").append(mqttManager.publish(map) ? "OK" : "NG");
		} catch (Exception e) {
			sb.append("NG ").append(e);
		} finally {
			if (mqttManager != null) {
				try {
					mqttManager.disconnect();
				} catch (Exception e) {
				}
			}
		}
		return sb.toString();
	}
}
