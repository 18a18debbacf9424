// Part of the cloud stand-in (tests and the start command): what the cloud stores (users,
// accounts, measurement groups, files, extra data, applications, gateways, instrument lists)
// and the API replies computed from it. Every account it makes is on the trial plan; keys that
// start with '$' are kept on the server and never sent.
package standin.cloud;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

final class CloudApi {
    static final String PLAN_TRIAL = "Trial";
    static final int TRIAL_DAYS = 30;

    /** One reply: HTTP status, content type and body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** Extra data kinds: list key, usage key, count error code, data type. */
    private static final Map<String, String[]> EXTRA_KINDS = Map.of(
            "drawing_templates", new String[]{"drawingTemplates", "drawingTemplateCount", "DT001", "drawing_temp"},
            "battery_profiles", new String[]{"batteryProfiles", "batteryProfileCount", "BP001", "battery_profile"},
            "battery_thresholds", new String[]{"batteryThresholds", "batteryThresholdCount", "BT001", "battery_thresh"});

    final Map<String, Map<String, Object>> users = new LinkedHashMap<>();        // by login name
    final Map<String, Map<String, Object>> accounts = new LinkedHashMap<>();     // by accountId
    final Map<String, Map<String, Object>> groups = new LinkedHashMap<>();       // by id
    final Map<String, TreeSet<String>> folders = new HashMap<>();                // by group id
    final List<Map<String, Object>> files = new ArrayList<>();
    final Map<String, List<Map<String, Object>>> extras = new HashMap<>();       // by kind
    final Map<String, Map<String, Object>> applications = new LinkedHashMap<>(); // by appId
    final Map<String, List<Object>> contacts = new HashMap<>();                  // by group id
    final Map<String, Map<String, Object>> instrumentLists = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();                  // token -> login name
    private final Map<String, String> appTokens = new HashMap<>();               // token -> appId
    private final List<Map<String, Object>> downloads = new ArrayList<>();
    private final Map<String, Map<String, Object>> sessions = new HashMap<>();
    private final String baseUrl;
    private final int mqttPort;

    CloudApi(String baseUrl, int mqttPort) {
        this.baseUrl = baseUrl;
        this.mqttPort = mqttPort;
    }

    // ---- sign-in (the login page) ----

    /** Returns a new token, or null for a wrong password, an unknown user or a taken name. */
    synchronized String signIn(String name, String password, boolean create) {
        if (name == null || name.isBlank() || password == null || password.isEmpty())
            return null;
        Map<String, Object> user = users.get(name);
        if (create) {
            if (user != null)
                return null;
            String accountId = UUID.randomUUID().toString(), groupId = UUID.randomUUID().toString();
            user = map("userId", UUID.randomUUID().toString(), "accountId", accountId, "userType", "primary",
                    "name", name, "$password", password, "$iconColor", name.hashCode() | 0xff000000);
            users.put(name, user);
            accounts.put(accountId, map("accountId", accountId, "plan", PLAN_TRIAL,
                    "expire", LocalDate.now().plusDays(TRIAL_DAYS).format(DateTimeFormatter.BASIC_ISO_DATE),
                    "defaultGroupId", groupId,
                    "max", map("drawingTemplateCount", 0, "batteryProfileCount", 0, "batteryThresholdCount", 0,
                            "applicationCount", 5, "gatewayInDefaultGroupCount", 2)));
            groups.put(groupId, map("id", groupId, "name", name, "accountId", accountId,
                    "members", map(user.get("userId"), "writable")));
        } else if (user == null || !password.equals(user.get("$password"))) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, name);
        return token;
    }

    /** What the account page shows, or null for an unknown token. */
    synchronized Map<String, Object> accountPage(String token) {
        Map<String, Object> user = userOf(token);
        if (user == null)
            return null;
        Map<String, Object> account = accounts.get(user.get("accountId"));
        Map<String, Object> page = map("user", user.get("name"), "accountId", account.get("accountId"),
                "plan", account.get("plan"), "expire", account.get("expire"));
        Map<?, ?> max = (Map<?, ?>) account.get("max");
        for (Map.Entry<String, Integer> e : usage(account).entrySet())
            page.put(e.getKey(), e.getValue() + " of " + (intOf(max.get(e.getKey())) > 0 ? max.get(e.getKey()) : "any"));
        return page;
    }

    /** The web page behind a session URL: the data its path names, or null. */
    synchronized Map<String, Object> sessionPage(String id) {
        Map<String, Object> session = sessions.get(id);
        Map<String, Object> user = session == null ? null : users.get(session.get("user"));
        if (user == null)
            return null;
        String path = str(session.get("path"));
        Map<String, String> query = CloudStandIn.query(path.contains("?") ? path.substring(path.indexOf('?') + 1) : "");
        String gid = query.getOrDefault("measurementGroupId", "");
        Object data;
        if (path.startsWith("/Monitor"))
            data = Json.parse(new String(monitor(user, gid).body, StandardCharsets.UTF_8));
        else if (path.startsWith("/Drive"))
            data = Json.parse(new String(filesOf(user, gid, null).body, StandardCharsets.UTF_8));
        else
            data = map("applications", applicationsOf(user), "contacts", contactsOf(user));
        return map("path", path, "user", user.get("name"), "data", data);
    }

    // ---- the API ----

    synchronized Reply handle(String method, String path, Map<String, String> query, String token, byte[] body) {
        try {
            String[] p = path.replaceAll("^/+|/+$", "").split("/");
            if ("gateway".equals(p[0]))
                return gateway(method, p, token, body);
            Map<String, Object> user = userOf(token);
            if (user == null)
                return error(401, "UNAUTHORIZED", "invalid token");
            Map<String, Object> account = accounts.get(user.get("accountId"));
            switch (call(method, p)) {
                case "GET user":
                    return ok("user", view(user));
                case "GET user/icon":
                    return new Reply(200, "image/png", icon((Integer) user.get("$iconColor")));
                case "POST user/session_url": {
                    String id = UUID.randomUUID().toString();
                    sessions.put(id, map("user", user.get("name"), "path", json(body).get("path")));
                    return ok("url", baseUrl + "/session/" + id);
                }
                case "DELETE auth":
                    tokens.remove(token);
                    return ok();
                case "GET account":
                    return ok("account", map("accountId", account.get("accountId"), "plan", account.get("plan"),
                            "expire", account.get("expire")));
                case "GET account/usage":
                    return ok("max", account.get("max"), "usage", usage(account));
                case "GET my_measurement_groups/permission": {
                    List<Object> list = new ArrayList<>();
                    for (Map<String, Object> group : groups.values())
                        if (permission(user, group) != null)
                            list.add(map("id", group.get("id"), "name", group.get("name"), "permission", permission(user, group)));
                    return ok("measurementGroups", list);
                }
                case "GET files/with_folders/*":
                    return filesOf(user, p[2], clean(query.get("folder")));
                case "GET user_files/*/folder": {
                    Reply denied = checkGroup(user, p[1], false);
                    List<Object> list = new ArrayList<>();
                    for (String folder : folders.getOrDefault(p[1], new TreeSet<>()))
                        list.add(map("type", "folder", "path", folder));
                    return denied != null ? denied : ok("files", list);
                }
                case "POST user_files/*/body":
                    return uploadPlain(user, p[1], clean(query.get("path")), body);
                case "POST files/hok/*":
                    return uploadHok(user, p[2], clean(query.get("folder")), body);
                case "GET files": {
                    List<Object> list = new ArrayList<>();
                    for (Map<String, Object> file : files)
                        if (permission(user, groups.get(file.get("measurementGroupId"))) != null
                                && matches(file, "uuid", query) && matches(file, "measurementGroupId", query))
                            list.add(view(file));
                    return ok("files", list);
                }
                case "POST files":
                    return updateFile(user, json(body));
                case "POST files/delete":
                    for (Object uuid : list(Json.parse(new String(body, StandardCharsets.UTF_8))))
                        files.removeIf(f -> f.get("uuid").equals(uuid)
                                && "writable".equals(permission(user, groups.get(f.get("measurementGroupId")))));
                    return ok();
                case "POST files/download":
                    return startDownload(user, json(body));
                case "GET files/download": {
                    List<Object> list = new ArrayList<>();
                    for (Map<String, Object> download : downloads)
                        if (user.get("name").equals(download.get("$user")))
                            list.add(view(download));
                    return ok("downloads", list);
                }
                case "GET applications":
                    return ok("applications", applicationsOf(user));
                case "POST applications": {
                    String appId = UUID.randomUUID().toString();
                    applications.put(appId, map("appId", appId, "accountId", account.get("accountId"),
                            "app", json(body).get("app"), "name", "Android", "allowNotification", true, "enabled", true,
                            "$cert", UUID.randomUUID().toString()));
                    return ok("id", appId);
                }
                case "GET applications/*":
                case "PUT applications/*":
                case "GET applications/*/token":
                    return application(method, p, user, json(body));
                case "GET alarms/contact":
                    return ok("contacts", contactsOf(user));
                case "PUT alarms/contact/*": {
                    Reply denied = checkGroup(user, p[2], false);
                    if (denied != null)
                        return denied;
                    contacts.put(p[2], list(json(body).get("contacts")));
                    return ok();
                }
                case "POST alarms/test": {
                    Map<String, Object> app = applications.get(str(json(body).get("id")));
                    if (app == null || !account.get("accountId").equals(app.get("accountId")))
                        return error(404, "NOT_FOUND", "no such application");
                    if (str(app.get("deviceToken")).isEmpty() || !Boolean.TRUE.equals(app.get("allowNotification")))
                        return error(400, "NOT_NOTIFIABLE", "the application takes no notifications");
                    app.put("lastTestAt", now());
                    return ok();
                }
                case "GET monitor":
                    return monitor(user, query.getOrDefault("measurementGroupId", ""));
                case "GET instrument_lists": {
                    List<Object> list = new ArrayList<>();
                    for (Map<String, Object> item : instrumentLists.values())
                        if (account.get("accountId").equals(item.get("$accountId")))
                            list.add(view(item));
                    return ok("instrumentLists", list);
                }
                case "POST instrument_lists": {
                    Map<String, Object> in = json(body);
                    String id = UUID.randomUUID().toString();
                    instrumentLists.put(id, map("id", id, "name", in.get("name"), "instruments", list(in.get("instruments")),
                            "$accountId", account.get("accountId")));
                    return ok("id", id);
                }
                case "DELETE instrument_lists/*": {
                    Map<String, Object> item = instrumentLists.get(p[1]);
                    if (item == null || !account.get("accountId").equals(item.get("$accountId")))
                        return error(404, "NOT_FOUND", "no such list");
                    instrumentLists.remove(p[1]);
                    return ok();
                }
                default:
                    if (EXTRA_KINDS.containsKey(p[0]) && p.length > 1)
                        return extra(method, p, user, account, body);
                    return error(404, "NOT_FOUND", method + " " + path);
            }
        } catch (RuntimeException | IOException e) {
            return error(400, "BAD_REQUEST", e.toString());
        }
    }

    /** The bytes of a finished download job, or null. */
    synchronized byte[] download(String id) {
        for (Map<String, Object> download : downloads)
            if (download.get("uuid").equals(id))
                return (byte[]) download.get("$zip");
        return null;
    }

    // ---- measurement data ----

    private Reply filesOf(Map<String, Object> user, String gid, String folder) {
        Reply denied = checkGroup(user, gid, false);
        if (denied != null)
            return denied;
        List<Object> folderList = new ArrayList<>(), fileList = new ArrayList<>();
        for (String path : folders.getOrDefault(gid, new TreeSet<>()))
            if (folder != null && folder.equals(path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : ""))
                folderList.add(map("type", "folder", "path", path));
        for (Map<String, Object> file : files)
            if (gid.equals(file.get("measurementGroupId")) && (folder == null || folder.equals(file.get("folder"))))
                fileList.add(view(file));
        return ok("user_files", folderList, "files", fileList);
    }

    private Reply uploadHok(Map<String, Object> user, String gid, String folder, byte[] body) throws IOException {
        Reply denied = checkGroup(user, gid, true);
        if (denied != null)
            return denied;
        Map<String, byte[]> entries = unzip(body);
        List<Object> uuids = new ArrayList<>();
        for (Map<String, Object> header : headers(entries)) {
            String uuid = folderName(header.get("folder"));
            if (uuid.isEmpty())
                continue;
            Map<String, byte[]> tree = new LinkedHashMap<>();
            int size = 0;
            for (Map.Entry<String, byte[]> e : entries.entrySet())
                if (e.getKey().startsWith(uuid + "/")) {
                    tree.put(e.getKey(), e.getValue());
                    size += e.getValue().length;
                }
            Map<String, Object> file = null;
            for (Map<String, Object> f : files)
                if (gid.equals(f.get("measurementGroupId")) && uuid.equals(f.get("uuid")))
                    file = f;
            file = store(file, gid, uuid, folder, size);
            header.put("folder", uuid);
            file.put("fileName", uuid + ".hok");
            file.put("title", str(header.get("title")));
            file.put("tags", nonEmpty(header.get("tag")));
            file.put("eventType", str(header.get("type")));
            file.put("productModels", nonEmpty(header.get("model")));
            file.put("productSerials", nonEmpty(header.get("serial")));
            file.put("productNames", nonEmpty(header.get("instrument")));
            file.put("$header", header);
            file.put("$content", tree);
            uuids.add(uuid);
        }
        return uuids.isEmpty() ? error(400, "INVALID_FILE", "header.json names no data folder") : ok("uuids", uuids);
    }

    private Reply uploadPlain(Map<String, Object> user, String gid, String path, byte[] body) {
        Reply denied = checkGroup(user, gid, true);
        if (denied != null)
            return denied;
        if (path.isEmpty())
            return error(400, "BAD_REQUEST", "no path");
        String folder = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
        String name = path.substring(path.lastIndexOf('/') + 1);
        Map<String, Object> file = null;
        for (Map<String, Object> f : files)
            if (gid.equals(f.get("measurementGroupId")) && "MANUAL_UPLOAD".equals(f.get("eventType"))
                    && folder.equals(f.get("folder")) && name.equals(f.get("fileName")))
                file = f;
        file = store(file, gid, UUID.randomUUID().toString(), folder, body.length);
        file.put("fileName", name);
        file.put("eventType", "MANUAL_UPLOAD");
        file.put("$content", body);
        return ok("uuid", file.get("uuid"));
    }

    /** Makes or refreshes a file record; updatedAt always moves forward. */
    private Map<String, Object> store(Map<String, Object> file, String gid, String uuid, String folder, int size) {
        if (file == null) {
            file = map("uuid", uuid, "measurementGroupId", gid, "place", "cloud", "crossSupported", true,
                    "fileCreatedAt", now(), "updatedAt", 0, "tags", new ArrayList<>(), "productModels", new ArrayList<>(),
                    "productSerials", new ArrayList<>(), "productNames", new ArrayList<>());
            files.add(file);
        }
        file.put("folder", folder);
        file.put("fileSize", size);
        file.put("updatedAt", Math.max(now(), (Integer) file.get("updatedAt") + 1));
        TreeSet<String> set = folders.computeIfAbsent(gid, k -> new TreeSet<>());
        for (int i = folder.indexOf('/'); i >= 0; i = folder.indexOf('/', i + 1))
            set.add(folder.substring(0, i));
        if (!folder.isEmpty())
            set.add(folder);
        return file;
    }

    private Reply updateFile(Map<String, Object> user, Map<String, Object> in) {
        int count = 0;
        for (Map<String, Object> file : files)
            if (file.get("uuid").equals(in.get("uuid"))
                    && "writable".equals(permission(user, groups.get(file.get("measurementGroupId"))))) {
                if (in.containsKey("title") && in.get("title") == null)
                    file.remove("title");
                else if (in.get("title") != null)
                    file.put("title", str(in.get("title")));
                if (in.get("tags") instanceof List)
                    file.put("tags", nonEmpty(in.get("tags")));
                file.put("updatedAt", Math.max(now(), (Integer) file.get("updatedAt") + 1));
                count++;
            }
        return count == 0 ? error(404, "NOT_FOUND", "no such file") : ok();
    }

    @SuppressWarnings("unchecked")
    private Reply startDownload(Map<String, Object> user, Map<String, Object> in) throws IOException {
        String format = str(in.get("format"));
        if (!"hok".equals(format) && !"zip".equals(format))
            return error(400, "BAD_REQUEST", "format must be hok or zip");
        Map<String, byte[]> out = new LinkedHashMap<>();
        List<Object> headers = new ArrayList<>();
        out.put("header.json", null);
        for (Object uuid : list(in.get("uuids")))
            for (Map<String, Object> file : files) {
                if (!file.get("uuid").equals(uuid) || permission(user, groups.get(file.get("measurementGroupId"))) == null)
                    continue;
                Object content = file.get("$content");
                if ("hok".equals(format) && content instanceof Map) {
                    Map<String, Object> header = new LinkedHashMap<>((Map<String, Object>) file.get("$header"));
                    header.put("title", file.get("title"));
                    header.put("tag", file.get("tags"));
                    headers.add(header);
                    out.putAll((Map<String, byte[]>) content);
                } else if ("zip".equals(format) && content instanceof byte[]) {
                    out.putIfAbsent(str(file.get("fileName")), (byte[]) content);
                }
                break;
            }
        if ("hok".equals(format))
            out.put("header.json", Json.write(headers).getBytes(StandardCharsets.UTF_8));
        else
            out.remove("header.json");
        String id = UUID.randomUUID().toString();
        downloads.add(map("uuid", id, "format", format, "status", "DOWNLOADED", "createdAt", now(),
                "downloadUrl", baseUrl + "/download/" + id + ".zip", "$user", user.get("name"), "$zip", zip(out)));
        return ok("uuid", id);
    }

    // ---- drawing templates, battery profiles and thresholds ----

    private Reply extra(String method, String[] p, Map<String, Object> user, Map<String, Object> account, byte[] body)
            throws IOException {
        String[] kind = EXTRA_KINDS.get(p[0]);
        String gid = p[1];
        Reply denied = checkGroup(user, gid, !"GET".equals(method));
        if (denied != null)
            return denied;
        List<Map<String, Object>> items = extras.computeIfAbsent(p[0], k -> new ArrayList<>());
        Map<String, Object> item = null;
        for (Map<String, Object> i : items)
            if (gid.equals(i.get("measurementGroupId")) && p.length == 3 && p[2].equals(i.get("uuid")))
                item = i;
        if (p.length == 2 && "GET".equals(method)) {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> i : items)
                if (gid.equals(i.get("measurementGroupId")))
                    list.add(view(i));
            return ok(kind[0], list);
        }
        if (p.length == 2 && "POST".equals(method)) {
            Map<String, Object> header = headers(unzip(body)).get(0);
            String uuid = folderName(header.get("folder"));
            for (Map<String, Object> i : items)
                if (gid.equals(i.get("measurementGroupId")) && uuid.equals(i.get("uuid")))
                    item = i;
            if (item == null) {
                int max = intOf(((Map<?, ?>) account.get("max")).get(kind[1]));
                if (max > 0 && usage(account).get(kind[1]) >= max)
                    return error(400, kind[2], "the plan allows " + max);
                item = map("uuid", uuid, "measurementGroupId", gid);
                items.add(item);
            }
            item.put("title", str(header.get("title")));
            item.put("date", header.get("date") != null ? str(header.get("date"))
                    : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            item.put("size", body.length);
            item.put("type", header.get("type") != null ? str(header.get("type")) : kind[3]);
            item.put("tags", nonEmpty(header.get("tag")));
            item.put("$bytes", body);
            return ok("uuid", uuid);
        }
        if (p.length == 3 && "GET".equals(method))
            return item == null ? error(404, "NOT_FOUND", "no such item")
                    : new Reply(200, "application/octet-stream", (byte[]) item.get("$bytes"));
        if (p.length == 3 && "DELETE".equals(method)) {
            items.remove(item);
            return ok();
        }
        return error(404, "NOT_FOUND", method + " " + String.join("/", p));
    }

    private Map<String, Integer> usage(Map<String, Object> account) {
        Object accountId = account.get("accountId");
        Map<String, Integer> usage = new LinkedHashMap<>();
        for (Map.Entry<String, String[]> kind : EXTRA_KINDS.entrySet()) {
            int n = 0;
            for (Map<String, Object> item : extras.getOrDefault(kind.getKey(), List.of()))
                if (accountId.equals(groups.get(item.get("measurementGroupId")).get("accountId")))
                    n++;
            usage.put(kind.getValue()[1], n);
        }
        int apps = 0, gateways = 0;
        for (Map<String, Object> app : applications.values())
            if (accountId.equals(app.get("accountId"))) {
                apps++;
                if (app.get("$gateway") != null && account.get("defaultGroupId").equals(app.get("measurementGroupId")))
                    gateways++;
            }
        usage.put("applicationCount", apps);
        usage.put("gatewayInDefaultGroupCount", gateways);
        return usage;
    }

    // ---- notifications and the cloud monitor ----

    private List<Object> applicationsOf(Map<String, Object> user) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> app : applications.values())
            if (user.get("accountId").equals(app.get("accountId")))
                list.add(view(app));
        return list;
    }

    private List<Object> contactsOf(Map<String, Object> user) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> group : groups.values())
            if (permission(user, group) != null)
                list.add(map("measurementGroupId", group.get("id"),
                        "contacts", contacts.getOrDefault((String) group.get("id"), new ArrayList<>())));
        return list;
    }

    private Reply application(String method, String[] p, Map<String, Object> user, Map<String, Object> in) {
        Map<String, Object> app = applications.get(p[1]);
        if (app == null || !user.get("accountId").equals(app.get("accountId")))
            return error(404, "NOT_FOUND", "no such application");
        if (p.length == 3) {
            if (!Boolean.TRUE.equals(app.get("enabled")))
                return error(403, "DISABLED", "the application is disabled");
            if (app.get("$token") == null) {
                app.put("$token", UUID.randomUUID().toString());
                appTokens.put((String) app.get("$token"), p[1]);
            }
            return ok("token", app.get("$token"));
        }
        if ("PUT".equals(method)) {
            if (in.containsKey("measurementGroupId")) {
                Reply denied = checkGroup(user, str(in.get("measurementGroupId")), true);
                if (denied != null)
                    return denied;
            }
            for (String key : new String[]{"deviceToken", "allowNotification", "name", "measurementGroupId"})
                if (in.containsKey(key))
                    app.put(key, in.get(key));
        }
        return ok("application", view(app));
    }

    @SuppressWarnings("unchecked")
    private Reply gateway(String method, String[] p, String token, byte[] body) {
        Map<String, Object> app = applications.get(appTokens.get(token));
        if (app == null)
            return error(401, "UNAUTHORIZED", "invalid application token");
        Map<String, Object> gateway = (Map<String, Object>) app.get("$gateway");
        String call = call(method, p);
        if ("PUT gateway".equals(call)) {
            if (gateway == null)
                app.put("$gateway", gateway = map("products", new ArrayList<>(), "selectedChs", map(), "chs", map(),
                        "values", map()));
            gateway.put("version", json(body).get("version"));
            return ok("gatewayId", app.get("appId"));
        }
        if (gateway == null)
            return error(400, "NOT_REGISTERED", "register the gateway first");
        switch (call) {
            case "GET gateway/certifications":
                return ok("cert", app.get("$cert"), "endpoint", "tcp://127.0.0.1:" + mqttPort, "clientId", app.get("appId"),
                        "username", app.get("appId"), "topic", topic((String) app.get("appId")));
            case "POST gateway/products":
                gateway.put("products", list(json(body).get("products")));
                return ok();
            case "POST gateway/selected_chs/*":
                ((Map<String, Object>) gateway.get("selectedChs")).put(p[2], list(json(body).get("chSelect")));
                return ok();
            case "POST gateway/chs":
                for (Object product : list(json(body).get("products")))
                    ((Map<String, Object>) gateway.get("chs")).put(str(((Map<?, ?>) product).get("productSerial")),
                            list(((Map<?, ?>) product).get("chs")));
                return ok();
            default:
                return error(404, "NOT_FOUND", call);
        }
    }

    static String topic(String appId) {
        return "gateways/" + appId + "/measurements";
    }

    /** The broker's login check: the application id and its certification. */
    synchronized boolean gatewayLogin(String appId, byte[] password) {
        Map<String, Object> app = appId == null ? null : applications.get(appId);
        return app != null && password != null && app.get("$cert").equals(new String(password, StandardCharsets.UTF_8));
    }

    /** Keeps the readings that a gateway published on its topic. */
    @SuppressWarnings("unchecked")
    synchronized void measured(String appId, String topic, String payload) {
        Map<String, Object> app = appId == null ? null : applications.get(appId);
        Map<String, Object> gateway = app == null ? null : (Map<String, Object>) app.get("$gateway");
        if (gateway == null || !topic(appId).equals(topic))
            return;
        Map<String, Object> message = (Map<String, Object>) Json.parse(payload);
        gateway.put("measuredTime", message.get("measuredTime"));
        for (Object product : list(message.get("products"))) {
            Map<String, Object> values = (Map<String, Object>) ((Map<String, Object>) gateway.get("values"))
                    .computeIfAbsent(str(((Map<?, ?>) product).get("serial")), k -> new LinkedHashMap<>());
            for (Object ch : list(((Map<?, ?>) product).get("chs")))
                values.put(str(((Map<?, ?>) ch).get("ch")), ch);
        }
    }

    @SuppressWarnings("unchecked")
    private Reply monitor(Map<String, Object> user, String gid) {
        Reply denied = checkGroup(user, gid, false);
        if (denied != null)
            return denied;
        List<Object> gateways = new ArrayList<>();
        for (Map<String, Object> app : applications.values()) {
            Map<String, Object> gateway = (Map<String, Object>) app.get("$gateway");
            if (gateway == null || !gid.equals(app.get("measurementGroupId")))
                continue;
            List<Object> products = new ArrayList<>();
            for (Object o : list(gateway.get("products"))) {
                Map<String, Object> product = (Map<String, Object>) o;
                String serial = str(product.get("productSerial"));
                Map<String, Object> values = (Map<String, Object>) ((Map<String, Object>) gateway.get("values"))
                        .getOrDefault(serial, map());
                List<Object> ids = list(((Map<String, Object>) gateway.get("selectedChs")).get(serial));
                if (ids.isEmpty())
                    ids = new ArrayList<>(values.keySet());
                Map<Object, Map<?, ?>> names = new HashMap<>();
                for (Object c : list(((Map<String, Object>) gateway.get("chs")).get(serial)))
                    names.put(((Map<?, ?>) c).get("chId"), (Map<?, ?>) c);
                List<Object> chs = new ArrayList<>();
                for (Object id : ids) {
                    Map<?, ?> name = names.getOrDefault(id, Map.of());
                    Map<?, ?> value = (Map<?, ?>) values.getOrDefault(str(id), Map.of());
                    chs.add(map("chId", id, "name", name.get("name") != null ? name.get("name") : id,
                            "value", str(value.get("value")),
                            "productUnit", str(name.get("unit") != null ? name.get("unit") : value.get("unit")),
                            "monitorAutoUnitPrefix", true, "monitorUnitPrefix", "", "monitorAutoDecimal", true,
                            "monitorDecimalPoint", 0, "inAlarm", false));
                }
                products.add(map("name", product.get("model") + " " + serial, "model", product.get("model"),
                        "productSerial", serial, "status", product.get("status"), "chs", chs));
            }
            gateways.add(map("id", app.get("appId"), "name", app.get("name"), "version", gateway.get("version"),
                    "measuredTime", gateway.get("measuredTime"), "products", products));
        }
        return ok("measurementGroups", List.of(map("id", gid, "name", groups.get(gid).get("name"), "gateways", gateways)));
    }

    // ---- helpers ----

    private static final java.util.Set<String> WORDS = java.util.Set.of("user", "icon", "session_url", "auth", "account",
            "usage", "my_measurement_groups", "permission", "files", "with_folders", "hok", "delete", "download",
            "user_files", "body", "folder", "applications", "token", "alarms", "contact", "test", "monitor",
            "instrument_lists", "gateway", "certifications", "products", "selected_chs", "chs");

    /** The call with its ids replaced by a star, as in "PUT applications/*" for an application. */
    private static String call(String method, String[] p) {
        StringBuilder sb = new StringBuilder(method).append(' ');
        for (int i = 0; i < p.length; i++)
            sb.append(i > 0 ? "/" : "").append(WORDS.contains(p[i]) ? p[i] : "*");
        return sb.toString();
    }

    private Map<String, Object> userOf(String token) {
        String name = token == null ? null : tokens.get(token);
        return name == null ? null : users.get(name);
    }

    private static String permission(Map<String, Object> user, Map<String, Object> group) {
        return group == null ? null : (String) ((Map<?, ?>) group.get("members")).get(user.get("userId"));
    }

    private Reply checkGroup(Map<String, Object> user, String gid, boolean write) {
        String permission = permission(user, groups.get(gid));
        if (permission == null)
            return error(404, "NOT_FOUND", "no such measurement group");
        return write && !"writable".equals(permission) ? error(403, "FORBIDDEN", "the group is read-only") : null;
    }

    private static boolean matches(Map<String, Object> file, String key, Map<String, String> query) {
        return !query.containsKey(key) || query.get(key).equals(file.get(key));
    }

    static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; )
                if (!e.isDirectory())
                    entries.put(e.getName(), in.readAllBytes());
        }
        return entries;
    }

    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue());
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The records of a .hok's header.json. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> headers(Map<String, byte[]> hok) {
        byte[] header = hok.get("header.json");
        if (header == null)
            throw new IllegalArgumentException("no header.json");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object o : list(Json.parse(new String(header, StandardCharsets.UTF_8))))
            list.add((Map<String, Object>) o);
        if (list.isEmpty())
            throw new IllegalArgumentException("empty header.json");
        return list;
    }

    /** The last segment of a header's folder: "a/b/" gives "b". */
    static String folderName(Object folder) {
        String s = clean(str(folder));
        return s.substring(s.lastIndexOf('/') + 1);
    }

    private static String clean(String path) {
        return path == null ? "" : path.replaceAll("^/+|/+$", "");
    }

    private static List<Object> nonEmpty(Object list) {
        List<Object> out = new ArrayList<>();
        for (Object o : list(list))
            if (o != null && !str(o).isEmpty())
                out.add(str(o));
        return out;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(byte[] body) {
        Object o = body.length == 0 ? null : Json.parse(new String(body, StandardCharsets.UTF_8));
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    private static int intOf(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : 0;
    }

    static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            map.put(String.valueOf(keyValues[i]), keyValues[i + 1]);
        return map;
    }

    /** A copy without the server's own '$' keys. */
    private static Map<String, Object> view(Map<String, Object> record) {
        Map<String, Object> view = new LinkedHashMap<>(record);
        view.keySet().removeIf(k -> k.startsWith("$"));
        return view;
    }

    private static Reply ok(Object... keyValues) {
        Map<String, Object> map = map("result", "OK");
        map.putAll(map(keyValues));
        return new Reply(200, "application/json; charset=UTF-8", Json.write(map).getBytes(StandardCharsets.UTF_8));
    }

    static Reply error(int status, String code, String reason) {
        return new Reply(status, "application/json; charset=UTF-8",
                Json.write(map("result", "ERROR", "code", code, "reason", reason)).getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] icon(int argb) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(48, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++)
            for (int x = 0; x < 48; x++)
                image.setRGB(x, y, argb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
