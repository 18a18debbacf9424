// Stand-in for the cloud service, for tests and the start command: the cloud API, its login and
// account pages, session pages, download jobs, the report service and the MQTT broker of the
// cloud monitor, on 127.0.0.1. It stores what the app sends and computes every reply from that.
// Towards the account plan check it answers as an unpaid service: every account it makes is on
// the trial plan.
//
// Paths (port 18080 unless set): /api and /api-cn (cloud_api, cloud_api_cn), /web/ (cloud_login_url:
// the login page, login_complete, account.html), /session/<id>, /download/<id>.zip,
// /report/create (rest_api_report_create); MQTT on port 18883 unless set.
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CloudStandIn {
    public static final int DEFAULT_PORT = 18080;
    public static final int DEFAULT_MQTT_PORT = 18883;

    private static CloudStandIn shared;

    private final int port;
    private final int mqttPort;
    private final CloudApi api;
    private HttpServer server;
    private ExecutorService executor;
    private CloudBroker broker;

    /** On the ports of the system properties standin.cloud.port and standin.cloud.mqttPort. */
    public CloudStandIn() {
        this(Integer.getInteger("standin.cloud.port", DEFAULT_PORT));
    }

    public CloudStandIn(int port) {
        this(port, Integer.getInteger("standin.cloud.mqttPort", DEFAULT_MQTT_PORT));
    }

    public CloudStandIn(int port, int mqttPort) {
        this.port = port;
        this.mqttPort = mqttPort;
        this.api = new CloudApi(baseUrl(), mqttPort);
    }

    /** One stand-in for the whole JVM, started on first use and kept running. */
    public static synchronized CloudStandIn shared() throws IOException {
        if (shared == null)
            shared = new CloudStandIn().start();
        return shared;
    }

    public static void main(String[] args) throws IOException {
        CloudStandIn standIn = args.length > 0 ? new CloudStandIn(Integer.parseInt(args[0])) : new CloudStandIn();
        standIn.start();
        System.out.println("cloud stand-in at " + standIn.baseUrl() + "/web/ and MQTT port " + standIn.mqttPort);
    }

    public synchronized CloudStandIn start() throws IOException {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", this::serve);
            executor = Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "cloud-standin");
                thread.setDaemon(true);
                return thread;
            });
            server.setExecutor(executor);
            server.start();
            broker = new CloudBroker(api, mqttPort);
            return this;
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }
    }

    public synchronized void stop() {
        if (broker != null)
            broker.stop();
        if (server != null)
            server.stop(0);
        if (executor != null)
            executor.shutdownNow();
        broker = null;
        server = null;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public int mqttPort() {
        return mqttPort;
    }

    /** Signs in (or, with create, makes a trial account first), as the login page does; null if refused. */
    public String signIn(String user, String password, boolean create) {
        return api.signIn(user, password, create);
    }

    /** The stored users by login name (userId, accountId, userType, name). */
    public Map<String, Map<String, Object>> users() {
        return api.users;
    }

    /** The stored accounts by accountId (accountId, plan, expire, defaultGroupId, max). */
    public Map<String, Map<String, Object>> accounts() {
        return api.accounts;
    }

    /** The stored measurement groups by id (id, name, accountId, members: userId to permission). */
    public Map<String, Map<String, Object>> groups() {
        return api.groups;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            CloudApi.Reply reply;
            try {
                reply = reply(exchange, method, path, query, body);
            } catch (RuntimeException | IOException e) {
                reply = CloudApi.error(400, "BAD_REQUEST", e.toString());
            }
            if (reply.status == 302)
                exchange.getResponseHeaders().set("Location", new String(reply.body, StandardCharsets.UTF_8));
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            exchange.getResponseBody().write(reply.body);
        }
    }

    private CloudApi.Reply reply(HttpExchange exchange, String method, String path, Map<String, String> query, byte[] body)
            throws IOException {
        if (path.startsWith("/api/") || path.startsWith("/api-cn/"))
            return api.handle(method, decode(path.substring(path.indexOf('/', 1))), query,
                    exchange.getRequestHeaders().getFirst("X-GENNECT-CLOUD-TOKEN"), body);
        if (path.startsWith("/download/")) {
            byte[] zip = api.download(path.substring(10).replace(".zip", ""));
            return zip == null ? CloudApi.error(404, "NOT_FOUND", "no such download")
                    : new CloudApi.Reply(200, "application/zip", zip);
        }
        if (path.equals("/report/create") && "POST".equals(method)) {
            String key = exchange.getRequestHeaders().getFirst("X-HDMS-API-Key");
            return key == null || key.isEmpty() ? CloudApi.error(401, "UNAUTHORIZED", "no API key")
                    : new CloudApi.Reply(200, "application/octet-stream", CloudReport.create(
                            CloudReport.parts(exchange.getRequestHeaders().getFirst("Content-Type"), body)));
        }
        if (path.startsWith("/web/"))
            return web(exchange, path.substring(5), query, body);
        if (path.startsWith("/session/")) {
            Map<String, Object> page = api.sessionPage(path.substring(9));
            return page == null ? html(404, "Session ended", "<p>This session has ended.</p>")
                    : html(200, page.get("path") + "", "<p>" + escape(page.get("user") + "") + "</p><pre>"
                            + escape(Json.write(page.get("data"))) + "</pre>");
        }
        return CloudApi.error(404, "NOT_FOUND", path);
    }

    /** The login page, its form, the page the app takes the token from, and the account page. */
    private CloudApi.Reply web(HttpExchange exchange, String page, Map<String, String> query, byte[] body) {
        String site = "china".equalsIgnoreCase(query.get("site")) ? "CHINA" : "GLOBAL";
        if (page.equals("login") && "POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = query(new String(body, StandardCharsets.UTF_8).replace("+", "%20"));
            boolean create = "create".equals(form.get("action"));
            String token = api.signIn(form.get("user"), form.get("password"), create);
            if (token == null)
                return loginPage(form.get("site"), create ? "That user name is taken, or a field is empty."
                        : "Wrong user name or password.");
            return new CloudApi.Reply(302, "text/plain", (baseUrl() + "/web/login_complete?token=" + token + "&site="
                    + ("CHINA".equals(form.get("site")) ? "CHINA" : "GLOBAL")).getBytes(StandardCharsets.UTF_8));
        }
        if (page.equals("login_complete"))
            return html(200, "Signed in", "<p>Signed in. Return to the app.</p>");
        if (page.equals("account.html")) {
            String raw = exchange.getRequestURI().getRawQuery();
            Map<String, Object> account = api.accountPage(raw == null ? null : raw.split("&")[0]);
            if (account == null)
                return html(200, "Account", "<p>The session has ended. <a href=\"./?site=" + site
                        + "\">Sign in</a> again.</p>");
            StringBuilder rows = new StringBuilder();
            for (Map.Entry<String, Object> e : account.entrySet())
                rows.append("<tr><th>").append(e.getKey()).append("</th><td>").append(escape(e.getValue() + ""))
                        .append("</td></tr>");
            return html(200, "Account", "<table>" + rows + "</table>");
        }
        if (page.isEmpty() || page.equals("index.html"))
            return loginPage(site, "");
        return CloudApi.error(404, "NOT_FOUND", page);
    }

    private CloudApi.Reply loginPage(String site, String message) {
        return html(200, "Sign in", "<p style=\"color:#b00020\">" + escape(message) + "</p>"
                + "<form method=\"post\" action=\"login\">"
                + "<p><label>User name <input name=\"user\" autocomplete=\"username\"></label></p>"
                + "<p><label>Password <input name=\"password\" type=\"password\"></label></p>"
                + "<p><label>Site <select name=\"site\"><option value=\"GLOBAL\">Global</option><option value=\"CHINA\""
                + ("CHINA".equals(site) ? " selected" : "") + ">China</option></select></label></p>"
                + "<p><button name=\"action\" value=\"signin\">Sign in</button> "
                + "<button name=\"action\" value=\"create\">Create a trial account</button></p></form>");
    }

    private static CloudApi.Reply html(int status, String title, String body) {
        return new CloudApi.Reply(status, "text/html; charset=UTF-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + escape(title) + "</title></head><body><h1>"
                + escape(title) + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Query or form fields; the app sends its parameters unencoded, so a '+' stays a '+' here. */
    static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty())
            return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
