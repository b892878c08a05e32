/*
 * Server stand-in (not project code): a small replacement for TripShow's backend, which is not
 * available here. It keeps everything in memory (users, trips with their images and actions, likes,
 * comments, reports, push tokens), keeps uploaded files in a temp folder and serves them back under
 * /upload/..., and answers the app's calls, POST /<file>.cfc?method=<name> with form or multipart
 * fields, with {"SUCCESS": true|false, "DATA": ...} computed from what was posted (see
 * ../shared/SERVER.md). It listens on 127.0.0.1:80 (http) and 127.0.0.1:443 (https, keystore
 * stubs/stub.p12 or -Dstub.keystore=..., password changeit); the host name does not matter.
 * Used by the tests (StubServer.start(), reset()) and the start command (main).
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    /** Where uploaded files are served from; a user without an avatar gets exactly FILES + "avatar/". */
    public static final String FILES = "http://app.example/upload/";
    private static StubServer instance;

    private final Path dir;
    private final HttpServer http;
    private final HttpsServer https;
    private int seq;
    private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> trips = new LinkedHashMap<>();
    private final List<Map<String, String>> images = new ArrayList<>();
    private final List<Map<String, String>> actions = new ArrayList<>();
    private final List<Map<String, String>> likes = new ArrayList<>();
    private final List<Map<String, String>> comments = new ArrayList<>();
    private final List<Map<String, String>> reports = new ArrayList<>();
    private final Map<String, Map<String, String>> tokens = new LinkedHashMap<>();
    private final Map<String, Integer> unreadComments = new HashMap<>();
    private final Map<String, Integer> unreadFavs = new HashMap<>();
    private final Map<String, Path> files = new HashMap<>(); // "/upload/<kind>/<name>" -> stored file

    /** Starts the stand-in once per JVM (later calls return the running one). */
    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                instance = new StubServer();
            } catch (Exception e) {
                throw new IllegalStateException("server stand-in did not start on 127.0.0.1:80/443", e);
            }
        }
        return instance;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("server stand-in listening on 127.0.0.1:80 (http) and :443 (https)");
        Thread.currentThread().join();
    }

    private StubServer() throws Exception {
        dir = Files.createTempDirectory("stubserver");
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("stub.keystore", "stubs/stub.p12")))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        // SunJSSE reads its EC groups once per JVM through the first provider; under Robolectric that
        // is Conscrypt, which fails on some of them, so the first engine is made without it.
        Provider first = Security.getProviders()[0];
        if ("Conscrypt".equals(first.getName())) {
            Security.removeProvider(first.getName());
            try {
                ssl.createSSLEngine();
            } finally {
                Security.insertProviderAt(first, 1);
            }
        }
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Started from a daemon thread, whose daemon state the servers' dispatcher threads inherit,
        // so a running stand-in never keeps a test JVM alive (main blocks on its own).
        Thread starter = new Thread(() -> {
            for (HttpServer s : List.of(http, https)) {
                s.createContext("/", this::handle);
                s.setExecutor(pool);
                s.start();
            }
        });
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    /** Forgets every user, trip, like, comment, report, token and uploaded file (for tests). */
    public synchronized void reset() {
        for (List<?> l : List.of(images, actions, likes, comments, reports)) l.clear();
        for (Map<?, ?> m : List.of(users, trips, tokens, unreadComments, unreadFavs)) m.clear();
        for (Path p : files.values()) p.toFile().delete();
        files.clear();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String verb = ex.getRequestMethod();
            if ("GET".equals(verb) && path.startsWith("/upload/")) {
                Path file;
                synchronized (this) {
                    file = files.get(path);
                }
                if (file == null || !Files.exists(file)) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, contentType(path), Files.readAllBytes(file));
                }
            } else if ("POST".equals(verb) && path.endsWith(".cfc")) {
                Req r = parse(ex);
                String call = path.substring(path.lastIndexOf('/') + 1, path.length() - 4) + "." + r.get("method");
                Map<String, Object> answer;
                synchronized (this) {
                    answer = call(call, r);
                }
                StringBuilder b = new StringBuilder();
                json(b, answer);
                send(ex, 200, "application/json; charset=UTF-8", b.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the answer had already begun
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private static String contentType(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        if (p.startsWith("/upload/voice/") || p.endsWith(".amr")) return "audio/amr";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".gif")) return "image/gif";
        return "image/jpeg";
    }

    /** What was posted: text fields (query string included) and file parts. */
    static class Req {
        final Map<String, String> fields = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        final Map<String, byte[]> fileData = new HashMap<>();

        String get(String key) {
            return fields.getOrDefault(key, "");
        }

        String get(String key, String fallback) {
            return fields.getOrDefault(key, fallback);
        }
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        urlencoded(ex.getRequestURI().getRawQuery(), r.fields);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
        Matcher m = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(type);
        if (type.toLowerCase(Locale.ROOT).startsWith("multipart/") && m.find()) {
            multipart(body, m.group(1), r);
        } else {
            urlencoded(new String(body, StandardCharsets.UTF_8), r.fields);
        }
        return r;
    }

    private static void urlencoded(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    /** Splits a multipart/form-data body into text fields and file parts. */
    private static void multipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int headEnd = indexOf(body, blank, start);
            int end = headEnd < 0 ? -1 : indexOf(body, next, headEnd + 4);
            if (end < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, end);
            Matcher name = NAME.matcher(head), file = FILENAME.matcher(head);
            if (name.find()) {
                if (!file.find()) {
                    r.fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                } else if (!file.group(1).isEmpty() || content.length > 0) {
                    r.fileNames.put(name.group(1), file.group(1));
                    r.fileData.put(name.group(1), content);
                }
            }
            pos = end + 2;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Writes maps, lists, strings, numbers, booleans and null as JSON. */
    static void json(StringBuilder b, Object o) {
        if (o instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.append(sep);
                json(b, String.valueOf(e.getKey()));
                b.append(':');
                json(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (o instanceof List) {
            b.append('[');
            String sep = "";
            for (Object v : (List<?>) o) {
                b.append(sep);
                json(b, v);
                sep = ",";
            }
            b.append(']');
        } else if (o == null || o instanceof Number || o instanceof Boolean) {
            b.append(o);
        } else {
            b.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c == '\r') b.append("\\r");
                else if (c == '\t') b.append("\\t");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }

    // ---------------------------------------------------------------- the calls

    private Map<String, Object> call(String call, Req r) throws IOException {
        switch (call) {
            // ---- user.cfc
            case "user.loginUser": {
                for (Map<String, String> u : users.values()) {
                    if (!r.get("email").isEmpty() && u.get("email").equalsIgnoreCase(r.get("email"))
                            && u.get("password").equalsIgnoreCase(r.get("password"))) return ok(userRow(u));
                }
                return fail("wrong email or password");
            }
            case "user.checkUser":
                return !r.get("email").isEmpty() && byEmail(r.get("email")) == null ? ok("") : fail("email taken");
            case "user.regUser": {
                String id = r.get("userid");
                Map<String, String> u = users.get(id);
                if (id.isEmpty()) return fail("no userid");
                if (u == null) {
                    if (r.get("email").isEmpty() || byEmail(r.get("email")) != null) return fail("email taken");
                    u = new HashMap<>(Map.of("userid", id, "email", r.get("email"),
                            "password", r.get("password"), "avatar", FILES + "avatar/"));
                    users.put(id, u);
                }
                u.put("nickname", r.get("nickname", u.getOrDefault("nickname", "")));
                u.put("gender", r.get("gender", u.getOrDefault("gender", "")));
                String avatar = save(r, "avatar", "avatar");
                if (avatar != null) u.put("avatar", avatar);
                return ok(userRow(u));
            }
            case "user.getUser": {
                Map<String, String> u = users.get(r.get("userid"));
                if (u == null) return fail("no such user");
                Map<String, Object> row = userRow(u);
                row.put("comment_count", unreadComments.getOrDefault(u.get("userid"), 0));
                row.put("fav_count", unreadFavs.getOrDefault(u.get("userid"), 0));
                return ok(row);
            }
            case "user.resetComment":
            case "user.resetFav": {
                if (!users.containsKey(r.get("userid"))) return fail("no such user");
                (call.endsWith("Comment") ? unreadComments : unreadFavs).put(r.get("userid"), 0);
                return ok("");
            }
            // ---- trips.cfc
            case "trips.addTrip": {
                String id = r.get("tripid");
                Map<String, String> t = trips.get(id);
                if (id.isEmpty()) return fail("no tripid");
                if (t == null) {
                    if (r.get("userid").isEmpty()) return fail("no userid");
                    t = new HashMap<>();
                    t.put("tripid", id);
                    t.put("userid", r.get("userid"));
                    t.put("duration", r.get("duration", "0"));
                    t.put("voice", r.get("voice"));
                    t.put("created", r.get("created").isEmpty() ? now() : r.get("created"));
                    t.put("seq", String.valueOf(++seq));
                    t.put("coverimg", "");
                    t.put("ispublish", "NO");
                    String voice = save(r, "voiceamr", "voice");
                    t.put("voiceurl", voice == null ? "" : voice);
                    trips.put(id, t);
                } else if (!t.get("userid").equals(r.get("userid"))) {
                    return fail("not the owner");
                }
                t.put("name", r.get("name", t.getOrDefault("name", "")));
                if (r.fields.containsKey("ispublic")) {
                    boolean pub = Set.of("1", "true", "yes").contains(r.get("ispublic").toLowerCase(Locale.ROOT));
                    t.put("ispublish", pub ? "YES" : "NO");
                }
                String cover = save(r, "coverimg", "cover");
                if (cover != null) t.put("coverimg", cover);
                return ok(Map.of("tripid", id));
            }
            case "trips.addImage": {
                if (r.get("tripid").isEmpty()) return fail("no tripid");
                Map<String, String> img = pick(r, "tripid", "altitude", "latitude", "longitude", "width",
                        "height", "uuid", "orders", "created");
                int imgid = ++seq;
                img.put("imgid", String.valueOf(imgid));
                String source = save(r, "source", "image");
                img.put("source", source == null ? "" : source);
                images.add(img);
                return ok(Map.of("imgid", imgid));
            }
            case "trips.addAction": {
                if (r.get("tripid").isEmpty()) return fail("no tripid");
                Map<String, String> a = pick(r, "tripid", "type", "time", "tag", "value", "x", "y", "orders");
                a.put("seq", String.valueOf(++seq));
                actions.add(a);
                return ok("");
            }
            case "trips.tripList":
                return ok(tripList(r));
            case "trips.tripImages": {
                List<Object> rows = new ArrayList<>();
                for (Map<String, String> i : byOrders(images, r.get("tripid"), "imgid")) {
                    rows.add(row("imgid", Integer.parseInt(i.get("imgid")), "source", i.get("source"),
                            "latitude", num(i.get("latitude")), "longitude", num(i.get("longitude")),
                            "created", i.get("created"), "width", num(i.get("width")).intValue(),
                            "height", num(i.get("height")).intValue()));
                }
                return ok(rows);
            }
            case "trips.tripActions": {
                List<Object> rows = new ArrayList<>();
                for (Map<String, String> a : byOrders(actions, r.get("tripid"), "seq")) {
                    rows.add(row("Type", a.get("type"), "tripid", a.get("tripid"), "Value", a.get("value"),
                            "Time", num(a.get("time"))));
                }
                return ok(rows);
            }
            case "trips.addLike": {
                Map<String, String> t = trips.get(r.get("tripid"));
                String uid = r.get("userid");
                if (t == null || uid.isEmpty()) return fail("no such trip or user");
                boolean had = likes.removeIf(l -> l.get("userid").equals(uid) && l.get("tripid").equals(t.get("tripid")));
                if ("YES".equalsIgnoreCase(r.get("liked"))) {
                    likes.add(new HashMap<>(Map.of("userid", uid, "tripid", t.get("tripid"), "created", now(),
                            "seq", String.valueOf(++seq))));
                    if (!had && !uid.equals(t.get("userid"))) unreadFavs.merge(t.get("userid"), 1, Integer::sum);
                }
                return ok("");
            }
            case "trips.isLiked":
                return likes.stream().anyMatch(l -> l.get("userid").equals(r.get("userid"))
                        && l.get("tripid").equals(r.get("tripid"))) ? ok("") : fail("not liked");
            case "trips.getLiked": {
                List<Object> rows = new ArrayList<>();
                for (Map<String, String> l : onTrips(likes, r)) {
                    Map<String, Object> row = userRow(users.getOrDefault(l.get("userid"), Map.of("userid", l.get("userid"))));
                    row.put("created", l.get("created"));
                    rows.add(row);
                }
                return ok(rows);
            }
            case "trips.delTrip": {
                String id = r.get("tripid");
                Map<String, String> t = trips.get(id);
                if (t == null || !t.get("userid").equals(r.get("userid"))) return fail("not the owner");
                trips.remove(id);
                for (List<Map<String, String>> l : List.of(images, actions, likes, comments)) {
                    l.removeIf(x -> id.equals(x.get("tripid")));
                }
                return ok("");
            }
            case "trips.reportTrip": {
                if (!trips.containsKey(r.get("tripid"))) return fail("no such trip");
                Map<String, String> rep = pick(r, "userid", "tripid");
                rep.put("created", now());
                reports.add(rep);
                return ok("");
            }
            // ---- comments.cfc
            case "comments.addComment": {
                Map<String, String> t = trips.get(r.get("tripid"));
                if (t == null || r.get("userid").isEmpty() || r.get("content").trim().isEmpty()) {
                    return fail("no such trip, no user or no content");
                }
                Map<String, String> c = pick(r, "userid", "tripid", "imgid", "content");
                c.put("created", now());
                c.put("seq", String.valueOf(++seq));
                comments.add(c);
                if (!r.get("userid").equals(t.get("userid"))) unreadComments.merge(t.get("userid"), 1, Integer::sum);
                return ok("");
            }
            case "comments.commentList": {
                List<Object> rows = new ArrayList<>();
                for (Map<String, String> c : onTrips(comments, r)) {
                    Map<String, Object> row = userRow(users.getOrDefault(c.get("userid"), Map.of("userid", c.get("userid"))));
                    row.put("tripid", c.get("tripid"));
                    row.put("created", c.get("created"));
                    row.put("content", c.get("content"));
                    row.put("coverimg", trips.get(c.get("tripid")).get("coverimg"));
                    images.stream().filter(i -> i.get("imgid").equals(c.get("imgid"))).findFirst()
                            .ifPresent(i -> row.put("source", i.get("source")));
                    rows.add(row);
                }
                return ok(rows);
            }
            // ---- android_token.cfc
            case "android_token.addBaiduToken": {
                if (r.get("user_id").isEmpty()) return fail("no user_id");
                tokens.put(r.get("user_id"), pick(r, "user_id", "channel_id", "baidu_user_id"));
                return ok("");
            }
            default:
                return fail("unknown method " + call);
        }
    }

    /** tripList by type (0 most liked, 1 newest, 2 liked by myid) or by userid (private ones to the owner or without myid). */
    private List<Object> tripList(Req r) {
        String type = r.get("type"), myid = r.get("myid");
        Comparator<Map<String, String>> newest = Comparator
                .comparing((Map<String, String> t) -> t.get("created"))
                .thenComparing(t -> Integer.parseInt(t.get("seq"))).reversed();
        List<Map<String, String>> list;
        if (!type.isEmpty()) {
            if ("2".equals(type)) {
                list = new ArrayList<>();
                for (int i = likes.size() - 1; i >= 0; i--) {
                    Map<String, String> t = trips.get(likes.get(i).get("tripid"));
                    if (t != null && likes.get(i).get("userid").equals(myid)) list.add(t);
                }
            } else {
                list = trips.values().stream().filter(t -> "YES".equals(t.get("ispublish")))
                        .sorted("0".equals(type)
                                ? Comparator.comparing((Map<String, String> t) -> -count(likes, t)).thenComparing(newest)
                                : newest)
                        .collect(Collectors.toList());
            }
        } else {
            String uid = r.get("userid");
            boolean all = !r.fields.containsKey("myid") || myid.equals(uid);
            list = trips.values().stream()
                    .filter(t -> t.get("userid").equals(uid) && (all || "YES".equals(t.get("ispublish"))))
                    .sorted(newest).collect(Collectors.toList());
        }
        List<Object> rows = new ArrayList<>();
        for (Map<String, String> t : list) {
            Map<String, Object> row = userRow(users.getOrDefault(t.get("userid"), Map.of("userid", t.get("userid"))));
            row.putAll(row("tripid", t.get("tripid"), "name", t.get("name"), "duration", num(t.get("duration")),
                    "coverimg", t.get("coverimg"), "ispublish", t.get("ispublish"), "created", t.get("created"),
                    "voice", t.get("voice"), "voiceurl", t.get("voiceurl"),
                    "comment_count", count(comments, t), "fav_count", count(likes, t)));
            rows.add(row);
        }
        return rows;
    }

    // ---------------------------------------------------------------- helpers

    private Map<String, String> byEmail(String email) {
        return users.values().stream().filter(u -> u.get("email").equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    private static Map<String, Object> userRow(Map<String, String> u) {
        return row("userid", u.get("userid"), "nickname", u.getOrDefault("nickname", ""),
                "avatar", u.getOrDefault("avatar", FILES + "avatar/"), "gender", u.getOrDefault("gender", ""));
    }

    private static int count(List<Map<String, String>> rows, Map<String, String> trip) {
        return (int) rows.stream().filter(x -> trip.get("tripid").equals(x.get("tripid"))).count();
    }

    /** Likes or comments on the trip named by tripid, else on every trip of userid; newest first. */
    private List<Map<String, String>> onTrips(List<Map<String, String>> rows, Req r) {
        String tripid = r.get("tripid"), uid = r.get("userid");
        List<Map<String, String>> out = new ArrayList<>();
        for (int i = rows.size() - 1; i >= 0; i--) {
            Map<String, String> t = trips.get(rows.get(i).get("tripid"));
            if (t != null && (!tripid.isEmpty() ? tripid.equals(t.get("tripid")) : uid.equals(t.get("userid")))) {
                out.add(rows.get(i));
            }
        }
        return out;
    }

    private static List<Map<String, String>> byOrders(List<Map<String, String>> rows, String tripid, String tie) {
        return rows.stream().filter(x -> tripid.equals(x.get("tripid")))
                .sorted(Comparator.comparing((Map<String, String> x) -> num(x.get("orders")).doubleValue())
                        .thenComparing(x -> Integer.parseInt(x.get(tie))))
                .collect(Collectors.toList());
    }

    /** Stores the posted file part, returns its URL (null when none was posted). */
    private String save(Req r, String part, String kind) throws IOException {
        byte[] data = r.fileData.get(part);
        if (data == null) return null;
        String name = (++seq) + "_" + r.fileNames.get(part).replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
        Path file = dir.resolve(kind + "_" + name);
        Files.write(file, data);
        files.put("/upload/" + kind + "/" + name, file);
        return FILES + kind + "/" + name;
    }

    private static Map<String, String> pick(Req r, String... keys) {
        Map<String, String> m = new HashMap<>();
        for (String k : keys) m.put(k, r.get(k));
        return m;
    }

    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Number num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            try {
                double d = Double.parseDouble(s.trim());
                return Double.isFinite(d) ? d : 0;
            } catch (RuntimeException e2) {
                return 0;
            }
        }
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private static Map<String, Object> ok(Object data) {
        return row("SUCCESS", true, "DATA", data);
    }

    private static Map<String, Object> fail(String why) {
        return row("SUCCESS", false, "DATA", why);
    }
}
