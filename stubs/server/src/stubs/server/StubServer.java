// Stand-in for the app's backend (not the real service): both of its HTTP services (port 5001
// "ebook-api/..." and port 5000 "api/ebook/..."), its object store, and the outside services the app
// calls (Aliyun SendSms, the TalsaTec speech scorer, the crash-log collector). Every path is served on
// both ports, with plain or absolute (proxy) request URIs. Started once per JVM on 127.0.0.1.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    private final Media media = new Media();
    private final Books books;
    private final Users users;
    private final Map<String, Object> service;
    private final Map<String, Function<Map<String, Object>, Map<String, Object>>> routes = new HashMap<>();
    private final Map<String, String> sms = new ConcurrentHashMap<>();
    private final List<String> logs = Collections.synchronizedList(new ArrayList<>());
    private final Path logDir;

    /** Starts the stand-in on 127.0.0.1:5000 and :5001, once per JVM (guarded by a system property). */
    public static void startOnce() {
        synchronized (System.getProperties()) {
            if (System.getProperties().containsKey("stubs.server.started")) return;
            try {
                new StubServer(Paths.get(System.getProperty("stubs.server.data", "stubs/server/data")));
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
            System.getProperties().put("stubs.server.started", "true");
        }
    }

    public static void main(String[] args) throws InterruptedException {
        startOnce();
        System.out.println("stand-in backend on 127.0.0.1:5000 and 127.0.0.1:5001");
        Thread.currentThread().join();
    }

    private StubServer(Path data) throws IOException {
        service = read(data.resolve("service.json"));
        books = new Books(read(data.resolve("books.json")), media);
        users = new Users(read(data.resolve("users.json")), service, books, media);
        media.make(Json.str(Json.obj(service, "upgrade"), "apk_url"));
        logDir = Files.isDirectory(Paths.get("target")) ? Paths.get("target", "stub-logs") : Paths.get(System.getProperty("java.io.tmpdir"), "stub-logs");
        users.routes(routes);
        String e = "api/ebook/";
        routes.put(e + "getossurl", q -> Users.ec(0, "url", Books.OSS_URL, "accessKeyId", "stub-key-id", "accessKeySecret", "stub-key-secret",
            "bucketName", Media.BUCKET, "duration", 60));
        routes.put(e + "getageseries", q -> Users.ec(0, "age", books.data.get("age"), "series", books.data.get("series")));
        routes.put(e + "getebookcase", q -> Users.ec(0, "data", Json.num(q, "page_no", 1) > 1 ? List.of() : books.list(books.books.keySet())));
        routes.put(e + "getrecommendbooks", q -> {
            List<Integer> ids = new ArrayList<>();
            for (Object id : (List<?>) books.data.get("recommend")) ids.add(((Number) id).intValue());
            return Users.ec(0, "update_time", Json.str(books.data, "update_time"), "data", books.list(ids));
        });
        routes.put(e + "bookquery", q -> Users.ec(0, "data", books.query(Json.str(q, "keyword"))));
        routes.put(e + "getdetailbelow", q -> Users.ec(0, "data", books.below(Json.num(q, "series", -1), Json.num(q, "age_level", -1))));
        routes.put(e + "uploadanswer", books::scoreAnswer);
        routes.put(e + "uploadquestion", books::answerQuestion);
        routes.put(e + "getconvertdict", q -> Json.obj(service, "convertDict"));
        routes.put(e + "apkupdate_ebook", this::upgrade);
        System.getProperties().put("stubs.server.sms", sms);
        System.getProperties().put("stubs.server.logs", logs);
        for (int port : new int[] {5000, 5001}) {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
            s.createContext("/", this::handle);
            s.setExecutor(Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "stub-server-" + port);
                t.setDaemon(true);
                return t;
            }));
            s.start();
            System.getProperties().put("stubs.server." + port, s);
        }
    }

    private static Map<String, Object> read(Path p) throws IOException {
        return Json.object(Files.readString(p));
    }

    private void handle(HttpExchange x) {
        try {
            route(x);
        } catch (IOException | RuntimeException e) {
            try {
                send(x, 500, Json.of("returnCode", -1, "error_code", -1, "error", String.valueOf(e)));
            } catch (IOException | RuntimeException ignored) {
                // the reply had already begun
            }
        } finally {
            x.close();
        }
    }

    private void route(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        byte[] body = x.getRequestBody().readAllBytes();
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> params = form(x.getRequestURI().getRawQuery());
        if (type.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(form(new String(body, StandardCharsets.UTF_8)));
        }
        if ("SendSms".equals(params.get("Action"))) {
            send(x, 200, sendSms(params));
        } else if (path.endsWith("/loggger/create") && x.getRequestMethod().equals("POST")) {
            send(x, 200, saveLog(type, body));
        } else if (path.startsWith("/" + Media.BUCKET + "/")) {
            // Objects are served for any request under the bucket path, with no signature check,
            // and a missing key gets a JSON 404. Aliyun OSS, by contrast, checks request
            // signatures on private buckets and returns its errors as XML.
            byte[] obj = media.objects.get(URLDecoder.decode(path.substring(Media.BUCKET.length() + 2), StandardCharsets.UTF_8));
            if (obj == null) {
                send(x, 404, Json.of("error", "no such object", "path", path));
            } else {
                x.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : path.endsWith(".wav") ? "audio/wav"
                    : path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream");
                x.sendResponseHeaders(200, obj.length);
                x.getResponseBody().write(obj);
            }
        } else if (path.endsWith("/talsatec/evaluate")) {
            Map<String, Object> parts = multipart(type, body);
            Map<String, String> fields = new HashMap<>();
            parts.forEach((k, v) -> { if (v instanceof String) fields.put(k, (String) v); });
            send(x, 200, Books.evaluate(fields, parts.get("file") instanceof byte[] ? (byte[]) parts.get("file") : null));
        } else {
            int a = path.indexOf("/ebook-api/"), b = path.indexOf("/api/ebook/");
            String route = a >= 0 ? path.substring(a + 1) : b >= 0 ? path.substring(b + 1) : path;
            Function<Map<String, Object>, Map<String, Object>> h = routes.get(route);
            if (h == null) {
                send(x, 404, Json.of("error", "not found", "path", path));
                return;
            }
            Map<String, Object> q = type.startsWith("multipart/") ? multipart(type, body) : Json.object(new String(body, StandardCharsets.UTF_8));
            Map<String, Object> reply;
            synchronized (this) {
                try {
                    reply = h.apply(q);
                } catch (Users.Fail f) {
                    reply = f.reply;
                }
            }
            send(x, 200, reply);
        }
    }

    private static void send(HttpExchange x, int status, Object json) throws IOException {
        byte[] b = (Json.write(json) + "\n").getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, b.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(b);
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** multipart/form-data: text parts as Strings, parts with a filename as byte[]. */
    private static Map<String, Object> multipart(String type, byte[] body) {
        Map<String, Object> m = new LinkedHashMap<>();
        int bi = type.indexOf("boundary=");
        if (bi < 0) return m;
        byte[] delim = ("--" + type.substring(bi + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length + 2; // skip the delimiter and its CRLF
            int next = indexOf(body, delim, start);
            if (next < 0 || start > body.length) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = attr(head, "name");
            if (name != null && attr(head, "filename") != null) {
                m.put(name, content);
                m.putIfAbsent("file", content);
            } else if (name != null) {
                m.put(name, new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
        return m;
    }

    private static String attr(String head, String key) {
        Matcher mt = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return mt.find() ? mt.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] p, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (a[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Aliyun Dysmsapi SendSms: records the code sent to each phone (map "stubs.server.sms"). */
    private Map<String, Object> sendSms(Map<String, String> p) {
        // No text message is ever sent. The code from TemplateParam is only stored under the phone
        // number, and AccessKeyId and Signature are never checked. Aliyun's SendSms, by contrast,
        // verifies the request signature and delivers the message.
        String phone = p.getOrDefault("PhoneNumbers", ""), id = UUID.randomUUID().toString().toUpperCase();
        if (!phone.matches("1\\d{10}")) return Json.of("Message", "invalid mobile number", "RequestId", id, "Code", "isv.MOBILE_NUMBER_ILLEGAL");
        if (p.getOrDefault("TemplateCode", "").isEmpty() || p.getOrDefault("SignName", "").isEmpty()) {
            return Json.of("Message", "missing template or sign name", "RequestId", id, "Code", "isv.SMS_TEMPLATE_ILLEGAL");
        }
        sms.put(phone, Json.str(Json.object(p.getOrDefault("TemplateParam", "{}")), "code"));
        return Json.of("Message", "OK", "RequestId", id, "BizId", System.nanoTime() + "^0", "Code", "OK");
    }

    /** The crash-log collector: keeps the uploaded file (or the raw body) under logDir. */
    private Map<String, Object> saveLog(String type, byte[] body) throws IOException {
        byte[] data = body;
        if (type.startsWith("multipart/")) {
            for (Object v : multipart(type, body).values()) if (v instanceof byte[]) data = (byte[]) v;
        }
        Files.createDirectories(logDir);
        Path f = logDir.resolve("log-" + System.nanoTime() + ".txt");
        Files.write(f, data);
        logs.add(f.toString());
        return Json.of("code", 0);
    }

    /** apkupdate_ebook: 0 with the newer version's data, 1003 when the version sent is not older. */
    private Map<String, Object> upgrade(Map<String, Object> q) {
        Map<String, Object> u = new LinkedHashMap<>(Json.obj(service, "upgrade"));
        String[] have = Json.str(q, "version").split("\\."), latest = Json.str(u, "version").split("\\.");
        int cmp = 0;
        for (int i = 0; i < Math.max(have.length, latest.length) && cmp == 0; i++) {
            cmp = Integer.compare(i < latest.length ? digits(latest[i]) : 0, i < have.length ? digits(have[i]) : 0);
        }
        if (cmp <= 0) return Users.ec(1003, "message", "no newer version");
        u.put("apk_md5", Media.md5(media.objects.get(Json.str(u, "apk_url"))));
        return Users.ec(0, "data", u);
    }

    private static int digits(String s) {
        String d = s.replaceAll("\\D", "");
        return d.isEmpty() ? 0 : Integer.parseInt(d.length() > 9 ? d.substring(0, 9) : d);
    }
}
