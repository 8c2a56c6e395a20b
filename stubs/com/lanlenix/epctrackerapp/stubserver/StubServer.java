// Stands in for the app's REST/upload server: HTTPS on localhost, serving the paths of the app's web_service_* and server_* strings.
package com.lanlenix.epctrackerapp.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Run: main [port=8443] [data file=stubs/server/data.json] [values dir=src/main/res/values], from the project root.
 * The keystore server.p12 (password epctracker) and tiles/ lie in stubs/server.
 */
public class StubServer implements HttpHandler {

    public static final Path DEFAULT_DATA = Paths.get("stubs/server/data.json");
    public static final Path DEFAULT_VALUES = Paths.get("src/main/res/values");
    private static final String KEYSTORE_PASSWORD = "epctracker";
    private static StubServer running;

    private interface Route {
        void handle(HttpExchange x, JsonNode user) throws IOException;
    }

    private final JsonNode data;
    private final StubStore store;
    private final Map<String, JsonNode> accounts = new HashMap<>();
    private final Map<String, Route> exact = new HashMap<>();
    private final List<Map.Entry<String, Route>> prefixes = new ArrayList<>();
    private final Map<String, String> paths = new HashMap<>();
    private final Set<String> openPaths = new HashSet<>();
    private final Path files;
    private final Path tiles;
    private final AtomicLong fileSeq = new AtomicLong();
    private final HttpsServer https;
    private final ExecutorService pool;

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
                args.length > 1 ? Paths.get(args[1]) : DEFAULT_DATA,
                args.length > 2 ? Paths.get(args[2]) : DEFAULT_VALUES);
        System.out.println("EPCTracker stub server on https://localhost:" + running.https.getAddress().getPort());
        Thread.currentThread().join();
    }

    public static synchronized void start(int port) throws IOException {
        start(port, DEFAULT_DATA, DEFAULT_VALUES);
    }

    /** Starts afresh from the data file; a running one is stopped first. */
    public static synchronized void start(int port, Path dataFile, Path valuesDir) throws IOException {
        stop();
        running = new StubServer(port, dataFile, valuesDir);
    }

    /** The push token last sent by the user "company.login", or null. */
    public static synchronized String token(String user) {
        return running.store.token(uid(running.accounts.get(user)));
    }

    public static synchronized void stop() {
        if (running != null) {
            running.https.stop(0);
            running.pool.shutdownNow();
            try (Stream<Path> all = Files.walk(running.files)) {
                all.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            } catch (IOException e) {
                e.printStackTrace();
            }
            running = null;
        }
    }

    private StubServer(int port, Path dataFile, Path valuesDir) throws IOException {
        data = StubStore.JSON.readTree(dataFile.toFile());
        List<JsonNode> users = new ArrayList<>();
        for (JsonNode a : data.path("users")) {
            accounts.put(a.path("company").asText() + "." + a.path("login").asText(), a);
            users.add(a.path("usuario"));
        }
        store = new StubStore(data.path("kinds"), users);
        files = Files.createTempDirectory("epctracker-stub-files");
        Path dir = DEFAULT_DATA.toAbsolutePath().getParent();
        tiles = dir.resolve("tiles");
        routes(valuesDir);
        try (InputStream in = Files.newInputStream(dir.resolve("server.p12"))) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
        https.createContext("/", this);
        pool = Executors.newCachedThreadPool();
        https.setExecutor(pool);
        https.start();
    }

    private void routes(Path valuesDir) throws IOException {
        Pattern p = Pattern.compile("<string\\s+name=\"((?:web_service|server)_\\w+)\"[^>]*>([^<]*)</string>");
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(valuesDir, "*.xml")) {
            for (Path f : ds) {
                Matcher m = p.matcher(Files.readString(f));
                while (m.find()) paths.put(m.group(1), URI.create(m.group(2).trim()).getPath());
            }
        }
        Predicate<JsonNode> all = n -> true;
        Map<String, Route> t = new HashMap<>();
        t.put("web_service_login", this::login);
        t.put("web_service_contacts", (x, u) -> json(x, store.contacts(params(x), uid(u))));
        t.put("web_service_event_sync", (x, u) -> json(x, store.events(params(x), uid(u))));
        t.put("web_service_activity_list", sync("activities", all));
        t.put("web_service_related_act_sync", sync("activities", n -> n.path("incidencia").isObject() || n.path("actividad").isObject()));
        t.put("web_service_related_inc_sync", sync("incidents", n -> n.path("actividad").isObject()));
        String[] plain = {"activity_sync:activities", "incidence_sync:incidents", "activity_comments_sync:act_comments",
                "incidence_comments_sync:inc_comments", "activity_documents_sync:act_docs", "incidence_documents_sync:inc_docs",
                "activity_participants_sync:act_parts", "incidence_participants_sync:inc_parts", "activity_status_sync:act_status",
                "highlighted_sync:highlights", "mentions_sync:doc_mentions", "mention_comments_sync:com_mentions",
                "mention_chats_sync:chat_mentions", "chats_sync:chats", "emplacement_sync:emplacements", "department_sync:departments",
                "project_sync:projects", "project_participants_sync:proj_parts", "project_status_sync:proj_status",
                "project_document_tags_sync:doc_tags", "pending_messages:pending", "tile_sync:tiles",
                "work_order_allocations:cost_allocations", "work_order_providers:cost_providers", "work_order_measures:cost_measures",
                "work_order_materials:cost_materials", "work_order_personnel:cost_personnel", "work_order_machinery:cost_machinery",
                "work_order_participants:cost_participants", "work_orders:work_orders", "work_order_assigned_materials:wo_materials",
                "work_order_assigned_personnel:wo_personnel", "work_order_assigned_machinery:wo_machinery",
                "work_order_signatures:wo_signatures"};
        for (String s : plain) t.put("web_service_" + s.split(":")[0], sync(s.split(":")[1], all));
        String act = "actividad.codActividad", inc = "incidencia.codIncidencia", proj = "proyecto.codProyecto", wo = "costesPartes.id";
        t.put("web_service_activity_new_activity_sync", bundle("activities", "activity", "activity",
                "comments:act_comments:" + act, "documents:act_docs:" + act, "participants:act_parts:" + act));
        t.put("web_service_incidence_new_incidence_sync", bundle("incidents", "incident", "incident",
                "comments:inc_comments:" + inc, "documents:inc_docs:" + inc, "participants:inc_parts:" + inc));
        t.put("web_service_project_new_project_sync", bundle("projects", "project", "project",
                "participants:proj_parts:" + proj, "activities:activities:" + proj,
                "projectactivitydocuments:act_docs:" + act + ":activities", "projectactivitycomments:act_comments:" + act + ":activities",
                "projectactivityparticipants:act_parts:" + act + ":activities", "emplacements:emplacements:" + proj,
                "incidents:incidents:" + proj, "projectincidentdocuments:inc_docs:" + inc + ":incidents",
                "projectincidentcomments:inc_comments:" + inc + ":incidents", "incidentparticipants:inc_parts:" + inc + ":incidents"));
        t.put("web_service_work_order_new_work_order_entity", bundle("work_orders", "work_order", "work_order",
                "signatures:wo_signatures:" + wo, "materials:wo_materials:" + wo, "personnel:wo_personnel:" + wo,
                "machinery:wo_machinery:" + wo));
        t.put("web_service_work_order_new_work_order_module", bundle("projects", "project", null,
                "allocations:cost_allocations:" + proj, "materials:cost_materials:" + proj, "personnel:cost_personnel:",
                "machinery:cost_machinery:", "measures:cost_measures:" + proj, "participants:cost_participants:" + proj,
                "providers:cost_providers:" + proj));
        t.put("server_upload_url", this::upload);
        t.put("server_upload_url_work_order", this::upload);
        t.put("server_download_prefix", this::download);
        t.put("server_download_tile", this::tile);
        for (Map.Entry<String, Route> e : t.entrySet()) {
            String path = paths.get(e.getKey());
            if (path == null) throw new IllegalStateException("no string " + e.getKey() + " in " + valuesDir);
            if (e.getKey().startsWith("server_download")) prefixes.add(Map.entry(path, e.getValue()));
            else if (exact.put(path, e.getValue()) != null) throw new IllegalStateException("two strings share the path " + path);
            else if (e.getKey().startsWith("server_")) openPaths.add(path);
        }
        prefixes.sort((a, b) -> b.getKey().length() - a.getKey().length());
    }

    private Route sync(String kind, Predicate<JsonNode> view) {
        return (x, u) -> json(x, store.sync(kind, view, params(x), uid(u)));
    }

    private Route bundle(String main, String param, String mainKey, String... parts) {
        return (x, u) -> {
            JsonNode b = store.bundle(main, param, mainKey, parts, params(x));
            if (b == null) send(x, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            else json(x, b);
        };
    }

    private static long uid(JsonNode account) {
        return account.path("usuario").path("idUsuario").asLong();
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            Route r = exact.get(path);
            boolean open = openPaths.contains(path);
            for (Map.Entry<String, Route> e : prefixes)
                if (r == null && path.startsWith(e.getKey())) {
                    r = e.getValue();
                    open = true;
                }
            if (r == null) {
                send(x, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonNode user = open ? null : account(x.getRequestHeaders().getFirst("Authorization"));
            if (!open && user == null) {
                x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"EPCTracker\"");
                send(x, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
                return;
            }
            r.handle(x, user);
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            if (x.getResponseCode() < 0) send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            x.close();
        }
    }

    /** Basic credentials "company.login:password" in Base64. */
    private JsonNode account(String header) {
        if (header == null || !header.regionMatches(true, 0, "basic ", 0, 6)) return null;
        String cred;
        try {
            cred = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int c = cred.indexOf(':');
        JsonNode a = c < 0 ? null : accounts.get(cred.substring(0, c));
        if (a == null || !a.path("password").asText().equals(cred.substring(c + 1))) return null;
        for (JsonNode company : data.path("companies"))
            if (company.asText().equals(a.path("company").asText())) return a;
        return null;
    }

    private void login(HttpExchange x, JsonNode a) throws IOException {
        Map<String, String> p = params(x);
        if (p.get("gcm_id") != null && !p.get("gcm_id").isBlank()) store.token(uid(a), p.get("gcm_id"));
        int min = data.path("minimumVersion").asInt();
        String version = p.getOrDefault("minimum_version", "");
        if (!version.isBlank() && Integer.parseInt(version.trim()) < min)
            text(x, "Version " + version + " of the app is below the minimum version " + min);
        else if (a.path("guest").asBoolean())
            text(x, "User does not exist as a member of the company (guest user)");
        else if (!store.participates(uid(a)))
            text(x, "User does not participate in any project");
        else
            json(x, store.login(uid(a), p.containsKey("device_type")));
    }

    private static void text(HttpExchange x, String message) throws IOException {
        send(x, 412, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
    }

    /** Multipart parts "image" (the file), "name" and "idProyecto"; answers where the file can be downloaded. */
    private void upload(HttpExchange x, JsonNode none) throws IOException {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Content-Type")));
        if (!m.find()) {
            send(x, 400, "text/plain", "multipart/form-data expected".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), x.getRequestBody().readAllBytes());
        byte[] delim = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        String type = "application/octet-stream";
        for (int i = indexOf(body, delim, 0); i >= 0 && i + delim.length + 1 < body.length && body[i + delim.length] != '-'; ) {
            int h = indexOf(body, blank, i + delim.length), next = h < 0 ? -1 : indexOf(body, delim, h + 4);
            if (next < 0) break;
            String headers = new String(body, i + delim.length, h - i - delim.length, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher ct = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, h + 4, next));
                if (name.group(1).equals("image") && ct.find()) type = ct.group(1);
            }
            i = next;
        }
        byte[] file = parts.get("image");
        if (file == null) {
            send(x, 400, "text/plain", "no image part".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = new String(parts.getOrDefault("name", "file".getBytes()), StandardCharsets.UTF_8).trim();
        String project = new String(parts.getOrDefault("idProyecto", "0".getBytes()), StandardCharsets.UTF_8).trim();
        String url = "/files/" + project.replaceAll("[^0-9A-Za-z]", "_") + "/" + fileSeq.incrementAndGet() + "_" + name.replaceAll("[^0-9A-Za-z._-]", "_");
        Path f = files.resolve(url.substring(1));
        Files.createDirectories(f.getParent());
        Files.write(f, file);
        json(x, StubStore.JSON.createObjectNode().put("result", true).put("type", type).put("size", file.length).put("name", name).put("url", url));
    }

    private void download(HttpExchange x, JsonNode none) throws IOException {
        String rel = x.getRequestURI().getPath().substring(paths.get("server_download_prefix").length()).replaceFirst("^/+", "");
        Path f = files.resolve(rel).normalize();
        if (!f.startsWith(files) || !Files.isRegularFile(f)) send(x, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        else send(x, 200, String.valueOf(URLConnection.guessContentTypeFromName(f.toString())), Files.readAllBytes(f));
    }

    /** company/project/background/zoom/x/y.png: a file under tiles/ beside the data file, else drawn where a stored tile layer covers it. */
    private void tile(HttpExchange x, JsonNode none) throws IOException {
        String rel = x.getRequestURI().getPath().substring(paths.get("server_download_tile").length()).replaceFirst("^/+", "");
        Path f = tiles.resolve(rel).normalize();
        if (f.startsWith(tiles) && Files.isRegularFile(f)) {
            send(x, 200, "image/png", Files.readAllBytes(f));
            return;
        }
        String[] s = rel.split("/");
        int n = s.length;
        if (n < 5 || !s[n - 1].matches("\\d+\\.png") || !(s[n - 2] + s[n - 3]).matches("\\d+")
                || !store.hasTile(s[n - 5], s[n - 4], Integer.parseInt(s[n - 3]), Integer.parseInt(s[n - 2]), Integer.parseInt(s[n - 1].replace(".png", "")))) {
            send(x, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean even = (Integer.parseInt(s[n - 2]) + Integer.parseInt(s[n - 1].replace(".png", ""))) % 2 == 0;
        int fill = s[n - 4].equals("white") ? (even ? 0xFFF5F5F0 : 0xFFE8EEF4) : (even ? 0x40FFFFFF : 0x40C0D0E0);
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 256; i++)
            for (int j = 0; j < 256; j++) img.setRGB(i, j, i % 64 == 0 || j % 64 == 0 ? 0xFF9E9E9E : fill);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(x, 200, "image/png", out.toByteArray());
    }

    /** Query string plus, unless multipart, the url-encoded body. */
    private static Map<String, String> params(HttpExchange x) throws IOException {
        Map<String, String> p = new HashMap<>();
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = x.getRequestURI().getRawQuery();
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return p;
    }

    private static void json(HttpExchange x, JsonNode n) throws IOException {
        send(x, 200, "application/json; charset=utf-8", StubStore.JSON.writeValueAsBytes(n));
    }

    private static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) x.getResponseBody().write(b);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }
}
