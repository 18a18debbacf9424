// Part of the cloud stand-in (tests and the start command): the MQTT broker that the cloud
// monitor publishes its readings to. It is the served Moquette broker on 127.0.0.1; a gateway
// logs in with its application id and the "cert" of its certification reply, and what it
// publishes on its topic is kept for GET /monitor.
package standin.cloud;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

final class CloudBroker {
    private final Server server = new Server();

    CloudBroker(CloudApi api, int port) throws IOException {
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(port));
        config.setProperty("websocket_port", "disabled");
        config.setProperty("allow_anonymous", "false");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        AbstractInterceptHandler readings = new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "cloud-standin";
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }

            @Override
            public void onPublish(InterceptPublishMessage message) {
                api.measured(message.getUsername(), message.getTopicName(),
                        message.getPayload().toString(StandardCharsets.UTF_8));
            }
        };
        server.startServer(new MemoryConfig(config), List.of(readings), null,
                (clientId, user, password) -> api.gatewayLogin(user, password), null);
    }

    void stop() {
        server.stopServer();
    }
}
