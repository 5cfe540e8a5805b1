// Stand-in server for every outside https host the launcher calls (Mojang, Fabric, Forge, NeoForge, Ely.by,
// Modrinth, the update mirrors, GitHub for authlib-injector) plus the Discord client's IPC socket.
// One TLS listener on 127.0.0.1:443; the request's Host header picks the stand-in. Started by stubs/run.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    /** stubs/ (data/, build/ under it). */
    static Path root;
    static Path data;
    static Path build;

    static final class Req {
        String method, host, path, rawQuery;
        Map<String, String> query = new LinkedHashMap<>();
        Map<String, List<String>> headers;
        byte[] body;

        String bodyText() { return new String(body, StandardCharsets.UTF_8); }
    }

    static final class Res {
        final int status;
        final String type;
        final byte[] body;
        final long delayMs;

        Res(int status, String type, byte[] body) { this(status, type, body, 0); }

        Res(int status, String type, byte[] body, long delayMs) {
            this.status = status; this.type = type; this.body = body; this.delayMs = delayMs;
        }

        static Res json(int status, Object o) { return new Res(status, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8)); }

        static Res bytes(byte[] b, String type) { return new Res(200, type, b); }

        static Res notFound() { return json(404, Json.map("error", "not_found", "description", "the requested route does not exist")); }
    }

    interface Handler { Res handle(Req r) throws Exception; }

    /** host + path → fixed content. */
    static final Map<String, Res> files = new ConcurrentHashMap<>();
    /** host → computed answers (searches, logins, …), asked when no fixed content matches. */
    static final Map<String, Handler> hosts = new ConcurrentHashMap<>();

    static void put(String url, byte[] body, String type) { put(url, new Res(200, type, body)); }

    static void put(String url, Res res) {
        String u = url.replaceFirst("^https://", "");
        files.put(u, res);
    }

    static String type(String name) {
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jar")) return "application/java-archive";
        if (name.endsWith(".zip") || name.endsWith(".mrpack")) return "application/zip";
        if (name.endsWith(".xml")) return "application/xml";
        return "application/octet-stream";
    }

    public static void main(String[] args) throws Exception {
        root = Path.of(args[0]).toAbsolutePath();
        data = root.resolve("data");
        build = root.resolve("build");
        int port = 443;

        Mojang.load();
        Loaders.load();
        Ely.load();
        Modrinth.load();
        Updates.load();

        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pw = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(build.resolve("server.p12").toFile())) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StubServer::exchange);
        server.start();

        String socketDir = System.getProperty("stubs.discordDir");
        Discord discord = socketDir == null ? null : Discord.start(Path.of(socketDir), build.resolve("discord.log"));

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop(0);
            if (discord != null) discord.close();
            log("stopped");
        }));
        log("listening on https://127.0.0.1:" + port + " (" + files.size() + " files)");
    }

    static synchronized void log(String line) {
        System.out.println(java.time.LocalTime.now().withNano(0) + " " + line);
        System.out.flush();
    }

    private static void exchange(HttpExchange ex) {
        Req r = new Req();
        Res res;
        try {
            r.method = ex.getRequestMethod();
            String host = ex.getRequestHeaders().getFirst("Host");
            r.host = host == null ? "localhost" : host.replaceFirst(":\\d+$", "").toLowerCase();
            r.path = ex.getRequestURI().getRawPath();
            r.rawQuery = ex.getRequestURI().getRawQuery();
            if (r.rawQuery != null) {
                for (String kv : r.rawQuery.split("&")) {
                    int eq = kv.indexOf('=');
                    String k = eq < 0 ? kv : kv.substring(0, eq);
                    String v = eq < 0 ? "" : kv.substring(eq + 1);
                    r.query.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
                }
            }
            r.headers = ex.getRequestHeaders();
            r.body = ex.getRequestBody().readAllBytes();
            // Fixed content comes back whole with status 200 for any method, because Range and
            // conditional request headers are ignored. Real download hosts answer Range requests
            // with partial content.
            res = files.get(r.host + dec(r.path));
            if (res == null) {
                Handler h = hosts.get(r.host);
                res = h == null ? null : h.handle(r);
            }
            if (res == null) res = Res.notFound();
        } catch (Exception e) {
            e.printStackTrace(System.out);
            res = Res.json(500, Json.map("error", "internal", "description", String.valueOf(e)));
        }
        try {
            if (res.delayMs > 0) Thread.sleep(res.delayMs);
            // Only Content-Type, plus Content-Length on HEAD, is set here. Unlike the real hosts,
            // no ETag, Last-Modified, caching or encoding headers are sent.
            ex.getResponseHeaders().set("Content-Type", res.type);
            boolean head = "HEAD".equals(r.method);
            if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(res.body.length));
            ex.sendResponseHeaders(res.status, head || res.body.length == 0 ? -1 : res.body.length);
            if (!head && res.body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(res.body); }
            log(r.method + " https://" + r.host + r.path + (r.rawQuery == null ? "" : "?" + r.rawQuery) + " -> " + res.status + " " + res.body.length + " B");
        } catch (Exception e) {
            log("send failed for " + r.host + r.path + ": " + e);
        } finally {
            ex.close();
        }
    }

    /** Path decoding: '+' stays '+' (only queries use it for a space). */
    static String dec(String s) { return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); }

    // ---- data and bytes ----

    static byte[] read(Path p) {
        try { return Files.readAllBytes(p); } catch (IOException e) { throw new RuntimeException(e); }
    }

    static String readText(Path p) { return new String(read(p), StandardCharsets.UTF_8); }

    /** A data file's JSON, without its "_about" note. */
    static Map<String, Object> dataJson(String rel) {
        Map<String, Object> m = Json.obj(Json.parse(readText(data.resolve(rel))));
        m.remove("_about");
        return m;
    }

    static String hash(String algo, byte[] b) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance(algo).digest(b)) s.append(String.format("%02x", x));
            return s.toString();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    static String sha1(byte[] b) { return hash("SHA-1", b); }

    /** Fixed entry time, so that a rebuilt archive has the same bytes and hashes. */
    private static final long ZIP_TIME = 1_672_531_200_000L;

    /** A zip/jar of the given entries (name → bytes, in order). Entries under "stored:" are not compressed. */
    static byte[] zip(Map<String, byte[]> entries) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (ZipOutputStream zos = new ZipOutputStream(bos)) {
                for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                    String name = e.getKey();
                    boolean stored = name.startsWith("stored:");
                    if (stored) name = name.substring(7);
                    ZipEntry z = new ZipEntry(name);
                    z.setTime(ZIP_TIME);
                    if (stored) {
                        CRC32 crc = new CRC32();
                        crc.update(e.getValue());
                        z.setMethod(ZipEntry.STORED);
                        z.setSize(e.getValue().length);
                        z.setCompressedSize(e.getValue().length);
                        z.setCrc(crc.getValue());
                    }
                    zos.putNextEntry(z);
                    zos.write(e.getValue());
                    zos.closeEntry();
                }
            }
            return bos.toByteArray();
        } catch (IOException e) { throw new RuntimeException(e); }
    }

    /** A jar: manifest with the given attributes, then the compiled classes of build/classes/<unit>, then extras. */
    static byte[] jar(Map<String, String> attrs, String unit, Map<String, byte[]> extra) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        for (Map.Entry<String, String> a : attrs.entrySet()) mf.getMainAttributes().putValue(a.getKey(), a.getValue());
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        try { mf.write(m); } catch (IOException e) { throw new RuntimeException(e); }
        entries.put(JarFile.MANIFEST_NAME, m.toByteArray());
        if (unit != null) entries.putAll(classes(unit));
        if (extra != null) entries.putAll(extra);
        return zip(entries);
    }

    static Map<String, byte[]> classes(String unit) {
        Path dir = build.resolve("classes").resolve(unit);
        Map<String, byte[]> out = new TreeMap<>();
        try (var walk = Files.walk(dir)) {
            walk.filter(Files::isRegularFile).forEach(p -> out.put(dir.relativize(p).toString().replace('\\', '/'), read(p)));
        } catch (IOException e) { throw new RuntimeException("missing " + dir + " (run stubs/run to build)", e); }
        return out;
    }

    /** Text of a given size that pads an archive to the size a launcher check expects of the real file. */
    static byte[] padding(String what, int size) {
        StringBuilder b = new StringBuilder();
        String line = "Padding of the stand-in " + what + ": the launcher checks that the real file is at least this large.\n";
        while (b.length() < size) b.append(line);
        return b.substring(0, size).getBytes(StandardCharsets.UTF_8);
    }

    /** Maven path of "group:artifact:version[:classifier]". */
    static String mavenPath(String coords) {
        String[] p = coords.split(":");
        String cls = p.length > 3 ? "-" + p[3] : "";
        return p[0].replace('.', '/') + "/" + p[1] + "/" + p[2] + "/" + p[1] + "-" + p[2] + cls + ".jar";
    }

    /** A tiny valid library jar for coordinates that have no code of their own in the stand-ins. */
    static byte[] libraryJar(String coords, Map<String, byte[]> extra) {
        Map<String, byte[]> e = new LinkedHashMap<>();
        e.put("META-INF/stubs-library.txt", ("Stand-in library " + coords + "\n").getBytes(StandardCharsets.UTF_8));
        if (extra != null) e.putAll(extra);
        return jar(Map.of("Implementation-Title", coords), null, e);
    }
}
