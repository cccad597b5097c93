package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.controller.ControllerStandIn;

/**
 * Stand-in for the vendor's servers (protocol.md §3.2): one HTTP server on 127.0.0.1:18080 that the app reaches
 * because Constants.url(...) swaps scheme and host for the system property "server.base". It answers from its own
 * in-memory state, loaded from stubs/cloud/cloud.properties (key layout described in that file):
 * StokerCloud login, notifications and config backups (/v2/dataout2/*, /v2beta/dataout2/configbackup.php), account
 * type, app version and download (/v13info.php, /v13version.php, /v13download.php), log upload (POST
 * /analytics/log.php), the internet check (GET /), the dev live menu and package list (/appdownloadsite/backdoor/),
 * and the W-NET extender's web forms (/index.htm, /wizard.htm, POST /boafrm/formWizard, Basic auth; GET / with an
 * Authorization header is the extender's page, without one it is the cloud's front page).
 */
public class CloudStandIn {

    public static final int PORT = 18080;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    public static final int STATUS_OK = 0, STATUS_BAD_USER_PASS = 1, STATUS_NO_BLOB_FOUND = 3;
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
    private static CloudStandIn instance;

    /** A configuration backup: the controller settings the cloud held when it was made. */
    public static class Backup {
        public final int id;
        public final String date;
        public final Map<String, String> values;
        public volatile String serial;
        public volatile String name;

        Backup(int id, String serial, String name, String date, Map<String, String> values) {
            this.id = id;
            this.serial = serial;
            this.name = name;
            this.date = date;
            this.values = values;
        }
    }

    /** A backup sent to a controller (action push or handover) with the query the app sent. */
    public static class Push {
        public final String serial;
        public final Backup backup;
        public final Map<String, String> query;

        Push(String serial, Backup backup, Map<String, String> query) {
            this.serial = serial;
            this.backup = backup;
            this.query = query;
        }
    }

    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final Map<String, String> accountTypes = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> values = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> notifications = new LinkedHashMap<>();
    private final List<Backup> backups = new ArrayList<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final List<Push> pushes = new ArrayList<>();
    private final List<String> logs = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, Integer> failures = new LinkedHashMap<>();
    private ControllerStandIn controller;
    private final List<String[]> liveMenu = new ArrayList<>();
    private final Map<String, String[]> packages = new LinkedHashMap<>();
    private final Map<String, String> wnet = new LinkedHashMap<>();
    private Map<String, String> wnetForm;
    private String onlineVersion = "";
    private int nextBlobId = 1;

    private final HttpServer server;
    private final ExecutorService executor;

    /** Starts the stand-in (once; later calls return the running one). System property "cloud.data" overrides the data file. */
    public static synchronized CloudStandIn start() {
        if (instance == null) {
            try {
                instance = new CloudStandIn(dataFile());
            } catch (BindException e) {
                throw new IllegalStateException("Port " + PORT + " is in use (stand-in started by another class loader?)", e);
            } catch (IOException e) {
                throw new IllegalStateException("Cloud stand-in did not start", e);
            }
        }
        return instance;
    }

    /** Stops the running stand-in; the next start() begins again from the data file. */
    public static synchronized void stop() {
        if (instance != null) {
            instance.server.stop(0);
            instance.executor.shutdownNow();
            instance = null;
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("Cloud stand-in on " + BASE);
    }

    private static File dataFile() {
        String path = System.getProperty("cloud.data");
        if (path != null) {
            return new File(path);
        }
        File file = new File("stubs/cloud/cloud.properties");
        if (!file.exists()) { // started from elsewhere: go up from target/test-classes
            try {
                File classes = new File(CloudStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                file = new File(classes, "../../stubs/cloud/cloud.properties");
            } catch (Exception ignored) {
            }
        }
        return file;
    }

    private CloudStandIn(File data) throws IOException {
        List<String[]> seededBackups = new ArrayList<>();
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq <= 0) {
                continue;
            }
            String key = line.substring(0, eq).trim(), value = line.substring(eq + 1).trim();
            String[] k = key.split("\\.", 3);
            switch (k[0]) {
                case "controller":
                    String[] c = value.split(",", 2);
                    passwords.put(k[1], c[0]);
                    accountTypes.put(k[1], c.length > 1 ? c[1] : "standard");
                    break;
                case "value":
                    mapOf(values, k[1]).put(k[2], value);
                    break;
                case "notification":
                    mapOf(notifications, k[1]).put(k[2], value);
                    break;
                case "backup":
                    seededBackups.add(new String[]{k[1], value});
                    break;
                case "version":
                    onlineVersion = value;
                    break;
                case "livemenu":
                    liveMenu.add(value.split("\\|", -1));
                    break;
                case "package":
                    packages.put(key.substring("package.".length()), value.split("\\|", -1));
                    break;
                case "wnet":
                    wnet.put(key.substring("wnet.".length()), value);
                    break;
            }
        }
        for (String[] b : seededBackups) {
            String[] dateName = b[1].split("\\|", 2);
            backups.add(new Backup(nextBlobId++, b[0], dateName.length > 1 ? dateName[1] : "", dateName[0],
                    new LinkedHashMap<>(mapOf(values, b[0]))));
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-stand-in");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        Thread starter = new Thread(server::start); // the dispatcher thread inherits daemon from the thread that starts it
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- accessors for tests ----

    /** Bodies of the log uploads received, oldest first. */
    public synchronized List<String> logs() {
        return new ArrayList<>(logs);
    }

    /** The requests received ("GET /path?query"), oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Requests to this path get the HTTP status (a server error) until it is set to 0. */
    public synchronized void fail(String path, int status) {
        if (status == 0) {
            failures.remove(path);
        } else {
            failures.put(path, status);
        }
    }

    /**
     * The controller the cloud reaches (its serial): a requested backup then takes the controller's current settings,
     * and a restore writes the backup's settings into it, as the real cloud does through its connection to the controller.
     */
    public synchronized void reach(ControllerStandIn controller) {
        this.controller = controller;
    }

    /** The backups of a controller (serial without leading zeros), oldest first. */
    public synchronized List<Backup> backups(String serial) {
        List<Backup> list = new ArrayList<>();
        for (Backup b : backups) {
            if (b.serial.equals(serial)) {
                list.add(b);
            }
        }
        return list;
    }

    /** Backups sent to controllers (push, handover), oldest first. */
    public synchronized List<Push> pushes() {
        return new ArrayList<>(pushes);
    }

    /** The controller settings the cloud holds for a serial (a requested backup saves these). */
    public synchronized Map<String, String> values(String serial) {
        return new LinkedHashMap<>(mapOf(values, serial));
    }

    public synchronized Map<String, String> notifications(String serial) {
        return new LinkedHashMap<>(mapOf(notifications, serial));
    }

    /** The last form posted to the W-NET extender, or null. */
    public synchronized Map<String, String> wnetForm() {
        return wnetForm == null ? null : new LinkedHashMap<>(wnetForm);
    }

    public synchronized String onlineVersion() {
        return onlineVersion;
    }

    public synchronized void setOnlineVersion(String version) {
        onlineVersion = version;
    }

    /** The bytes /v13download.php answers (a small zip standing in for the APK of the online version). */
    public synchronized byte[] apk() {
        return zip("version.txt", onlineVersion);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                String query = ex.getRequestURI().getRawQuery();
                requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
                if (failures.containsKey(path)) {
                    send(ex, failures.get(path), "text/plain", "Server error");
                    return;
                }
                route(ex, path, q, body);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> q, byte[] body) throws IOException {
        String method = ex.getRequestMethod();
        switch (path) {
            case "/v2/dataout2/login.php":
                login(ex, q);
                return;
            case "/v2/dataout2/getmenudata.php":
            case "/v2/dataout2/updatevalue.php":
                notification(ex, path, q);
                return;
            case "/v2beta/dataout2/configbackup.php":
                configBackup(ex, q);
                return;
            case "/v13info.php":
                String type = accountTypes.get(strip(q.get("serial")));
                send(ex, 200, "application/json", "{\"status\":" + json(type == null ? "standard" : type) + "}");
                return;
            case "/v13version.php":
                send(ex, 200, "text/plain", onlineVersion);
                return;
            case "/v13download.php":
                send(ex, 200, "application/vnd.android.package-archive", apk());
                return;
            case "/analytics/log.php":
                if (!method.equals("POST")) {
                    send(ex, 405, "text/plain", "POST only");
                    return;
                }
                logs.add(new String(body, StandardCharsets.UTF_8));
                send(ex, 200, "text/plain", "OK");
                return;
            case "/appdownloadsite/backdoor/live_menu.json":
                send(ex, 200, "application/json", liveMenuJson());
                return;
            case "/appdownloadsite/backdoor/":
                send(ex, 200, "application/json", packagesJson());
                return;
            case "/":
                if (ex.getRequestHeaders().getFirst("Authorization") == null) {
                    send(ex, 200, "text/html", "<html><body>Cloud</body></html>");
                    return;
                }
                // a device page when credentials are sent
            case "/index.htm":
            case "/wizard.htm":
            case "/boafrm/formWizard":
                extender(ex, path, body);
                return;
        }
        if (path.startsWith("/appdownloadsite/backdoor/")) {
            String file = path.substring("/appdownloadsite/backdoor/".length());
            int dot = file.lastIndexOf('.');
            String[] pkg = dot > 0 ? packages.get(file.substring(0, dot)) : null;
            if (pkg != null && file.endsWith(".png")) {
                send(ex, 200, "image/png", PNG);
                return;
            }
            if (pkg != null && file.endsWith(".apk")) {
                send(ex, 200, "application/vnd.android.package-archive", zip("package.txt", pkg[2]));
                return;
            }
        }
        send(ex, 404, "text/plain", "Not found");
    }

    private void login(HttpExchange ex, Map<String, String> q) throws IOException {
        String serial = strip(q.get("user"));
        String password = passwords.get(serial);
        if (password == null || !password.equals(q.get("ctrlpassword"))) {
            send(ex, 200, "application/json", "{\"status\":\"1\",\"message\":\"Wrong serial or password\",\"credentials\":\"\"}");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, serial);
        send(ex, 200, "application/json", "{\"status\":\"0\",\"message\":\"OK\",\"credentials\":\"controller\",\"token\":"
                + json(token) + "}");
    }

    private void notification(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        String serial = tokens.get(q.get("token"));
        if (serial == null) {
            send(ex, 403, "application/json", status(STATUS_BAD_USER_PASS, "Invalid token"));
            return;
        }
        Map<String, String> settings = mapOf(notifications, serial);
        if (path.endsWith("getmenudata.php")) {
            if (!"notification".equals(q.get("menu"))) {
                send(ex, 404, "application/json", status(-1, "Unknown menu"));
                return;
            }
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<String, String> e : settings.entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(":{\"val\":").append(json(e.getValue())).append("}");
            }
            send(ex, 200, "application/json", sb.append("}").toString());
        } else {
            String name = q.get("name"), value = q.get("value");
            if (name == null || value == null || !settings.containsKey(name)) {
                send(ex, 404, "application/json", status(-1, "Unknown value"));
                return;
            }
            settings.put(name, value);
            send(ex, 200, "application/json", status(STATUS_OK, "OK"));
        }
    }

    private void configBackup(HttpExchange ex, Map<String, String> q) throws IOException {
        String serial = tokens.get(q.get("token"));
        if (serial == null) {
            send(ex, 403, "application/json", status(STATUS_BAD_USER_PASS, "Invalid token"));
            return;
        }
        String action = String.valueOf(q.get("action"));
        Backup blob = null;
        for (Backup b : backups) {
            if (b.serial.equals(serial) && String.valueOf(b.id).equals(q.get("blobid"))) {
                blob = b;
            }
        }
        switch (action) {
            case "list":
                StringBuilder sb = new StringBuilder("{\"list\":[");
                for (Backup b : backups(serial)) {
                    sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append("{\"id\":").append(b.id)
                            .append(",\"name\":").append(json(b.name)).append(",\"date\":").append(json(b.date))
                            .append(",\"progress\":100}");
                }
                send(ex, 200, "application/json", sb.append("]}").toString());
                return;
            case "requestbackup":
                if (reached(serial)) {
                    for (Map.Entry<String, String> e : mapOf(values, serial).entrySet()) {
                        String now = controller.get(e.getKey());
                        if (now != null) {
                            e.setValue(now);
                        }
                    }
                }
                Backup made = new Backup(nextBlobId++, serial, "*manual",
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), values(serial));
                backups.add(made);
                send(ex, 200, "application/json", status(STATUS_OK, "Backup " + made.id + " made"));
                return;
            case "name":
            case "push":
            case "delete":
                if (blob == null) {
                    send(ex, action.equals("delete") ? 404 : 200, "application/json", status(STATUS_NO_BLOB_FOUND, "No backup " + q.get("blobid")));
                    return;
                }
                if (action.equals("name")) {
                    blob.name = q.containsKey("name") ? q.get("name") : "";
                } else if (action.equals("delete")) {
                    backups.remove(blob);
                } else {
                    pushTo(serial, blob, q);
                }
                send(ex, 200, "application/json", status(STATUS_OK, "OK"));
                return;
            case "handover":
                String source = strip(q.get("serial"));
                String password = passwords.get(source);
                if (password == null || !password.equals(q.get("password"))) {
                    send(ex, 200, "application/json", status(STATUS_BAD_USER_PASS, "Wrong serial or password"));
                    return;
                }
                List<Backup> old = backups(source);
                if (old.isEmpty()) {
                    send(ex, 200, "application/json", status(STATUS_NO_BLOB_FOUND, "No backup of " + source));
                    return;
                }
                pushTo(serial, old.get(old.size() - 1), q);
                if (!"true".equals(q.get("noaccountmove"))) {
                    for (Backup b : old) {
                        b.serial = serial;
                    }
                }
                send(ex, 200, "application/json", status(STATUS_OK, "OK"));
                return;
        }
        send(ex, 400, "application/json", status(-1, "Unknown action " + action));
    }

    /** The real server sends the saved values to the controller: the cloud's copy and a reached controller take them; the push is recorded. */
    private void pushTo(String serial, Backup backup, Map<String, String> q) {
        mapOf(values, serial).putAll(backup.values);
        if (reached(serial)) {
            for (Map.Entry<String, String> e : backup.values.entrySet()) {
                controller.put(e.getKey(), e.getValue());
            }
        }
        pushes.add(new Push(serial, backup, q));
    }

    private boolean reached(String serial) {
        return controller != null && strip(controller.get("id.serial")).equals(serial);
    }

    private void extender(HttpExchange ex, String path, byte[] body) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (wnet.get("user") + ":" + wnet.get("password")).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(auth)) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"W-NET\"");
            send(ex, 401, "text/html", "<html><body>401 Unauthorized</body></html>");
            return;
        }
        if (path.equals("/boafrm/formWizard")) {
            if (!ex.getRequestMethod().equals("POST")) {
                send(ex, 405, "text/plain", "POST only");
                return;
            }
            wnetForm = parse(new String(body, StandardCharsets.UTF_8));
            for (Map.Entry<String, String> e : wnetForm.entrySet()) {
                if (!e.getKey().equals("user") && !e.getKey().equals("password") && !e.getKey().equals("apply")) {
                    wnet.put(e.getKey(), e.getValue());
                }
            }
            send(ex, 200, "text/html", "<html><body>Change setting successfully!</body></html>");
            return;
        }
        StringBuilder page = new StringBuilder("<html><body><form method=\"post\" action=\"/boafrm/formWizard\">\n");
        for (Map.Entry<String, String> e : wnet.entrySet()) {
            if (!e.getKey().equals("user") && !e.getKey().equals("password")) {
                page.append("<input name=\"").append(e.getKey()).append("\" value=\"").append(e.getValue()).append("\">\n");
            }
        }
        send(ex, 200, "text/html", page.append("</form></body></html>").toString());
    }

    // ---- helpers ----

    private String liveMenuJson() {
        StringBuilder sb = new StringBuilder("[");
        for (String[] m : liveMenu) {
            sb.append(sb.length() > 1 ? "," : "").append("{\"udpCommand\":").append(json(m[0])).append(",\"createBy\":").append(json(m[1]))
                    .append(",\"createdDate\":").append(m[2]).append(",\"nameId\":").append(json(m[3]))
                    .append(",\"unitId\":").append(json(m[4])).append(",\"inputType\":").append(json(m[5]))
                    .append(",\"readOnly\":").append(m[6]).append(",\"functionId\":").append(m[7]).append("}");
        }
        return sb.append("]").toString();
    }

    private String packagesJson() {
        StringBuilder sb = new StringBuilder("[");
        for (Map.Entry<String, String[]> p : packages.entrySet()) {
            String[] v = p.getValue();
            sb.append(sb.length() > 1 ? "," : "").append("{\"title\":").append(json(v[0])).append(",\"description\":").append(json(v[1]))
                    .append(",\"packageName\":").append(json(v[2])).append(",\"fileName\":").append(json(p.getKey()))
                    .append(",\"status\":0}");
        }
        return sb.append("]").toString();
    }

    private static String status(int status, String message) {
        return "{\"status\":" + status + ",\"message\":" + json(message) + "}";
    }

    private static Map<String, String> mapOf(Map<String, Map<String, String>> maps, String serial) {
        return maps.computeIfAbsent(serial, s -> new LinkedHashMap<>());
    }

    private static String strip(String serial) {
        return serial == null ? "" : serial.replaceFirst("^0+(?=.)", "");
    }

    private static Map<String, String> parse(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) { // a stray '%' as a plain character
            return s;
        }
    }

    private static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static byte[] zip(String entry, String text) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(text.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type.startsWith("text/") || type.endsWith("json") ? type + "; charset=utf-8" : type,
                body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
