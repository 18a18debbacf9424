package com.syverel.dpm.cloud;

import com.fenvador.android.util.FenvaDorUtil;
import com.syverel.dpm.AppUtil;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.Map;

/**
 * The cloud monitor's MQTT link, on the Eclipse Paho client. The certification map is the reply
 * of GET /gateway/certifications with appId, accountId and token added
 * (CloudMonitorGroupSelectorActivity): "endpoint" is the broker URI, "clientId" and "username"
 * (the application id when absent) identify the gateway, "cert" is its password and "topic" the
 * topic its readings go to. connect() returns at once; the client connects in the background and
 * reconnects by itself. publish(Map) sends the map as JSON while connected and drops it
 * otherwise.
 */
public class MqttManager {

	private final MqttAsyncClient client;
	private final MqttConnectOptions options = new MqttConnectOptions();
	private final String topic;

	public MqttManager(Map certificationMap) throws MqttException {
		String endpoint = (String) certificationMap.get("endpoint");
		String cert = (String) certificationMap.get("cert");
		String appId = (String) certificationMap.get("appId");
		topic = (String) certificationMap.get("topic");
		if (FenvaDorUtil.isNullOrNone(endpoint) || FenvaDorUtil.isNullOrNone(cert) || FenvaDorUtil.isNullOrNone(topic))
			throw new IllegalArgumentException("incomplete certification: " + certificationMap.keySet());

		client = new MqttAsyncClient(endpoint, FenvaDorUtil.replaceIfTxt((String) certificationMap.get("clientId"), null, appId), new MemoryPersistence());
		options.setUserName(FenvaDorUtil.replaceIfTxt((String) certificationMap.get("username"), null, appId));
		options.setPassword(cert.toCharArray());
		options.setCleanSession(true);
		options.setAutomaticReconnect(true);
	}

	public IMqttToken connect() throws MqttException {
		return client.connect(options);
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	/**
	 * Returns false, sending nothing, while the client is not connected.
	 */
	public boolean publish(Map map) throws Exception {
		if (!client.isConnected())
			return false;
		client.publish(topic, AppUtil.map2json2text(map).getBytes("UTF-8"), 1, false);
		return true;
	}

	public void disconnect() throws MqttException {
		try {
			if (client.isConnected())
				client.disconnect().waitForCompletion(1000);
		} finally {
			client.close(true);
		}
	}
}
