// Stand-in for the launcher's update server and its mirror: launcher-updates.example/version.json and
// launcher-mirror.example/releases/latest/download/version.json name the version in stubs/data/updates.json
// and point at the launcher jar that was built (-Dstubs.launcherJar, default target/MeLauncher.jar), served
// from the same hosts; SHA-256 from its bytes. With a thin jar (lib/MeLauncher-libs.jar next to it) the core
// and libs are offered too. A missing jar is a 404 at download time.
package stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

final class Updates {
    private static final String PRIMARY = "launcher-updates.example";
    private static final String MIRROR = "launcher-mirror.example";
    private static Map<String, Object> def;
    private static Path jar;
    private static final Map<String, String> sums = new java.util.HashMap<>();

    static void load() {
        def = StubServer.dataJson("updates.json");
        jar = Path.of(System.getProperty("stubs.launcherJar", StubServer.root.resolveSibling("target/MeLauncher.jar").toString()));
        StubServer.hosts.put(PRIMARY, r -> answer(r, "/version.json", "https://" + PRIMARY + "/downloads/"));
        StubServer.hosts.put(MIRROR, r -> answer(r, "/releases/latest/download/version.json", "https://" + MIRROR + "/releases/latest/download/"));
    }

    private static Path libs() { return jar.resolveSibling("lib/MeLauncher-libs.jar"); }

    private static StubServer.Res answer(StubServer.Req r, String manifest, String base) throws Exception {
        if (r.path.equals(manifest)) {
            Map<String, Object> m = Json.map("version", def.get("version"), "downloadUrl", base + "MeLauncher.jar", "changelog", def.get("changelog"));
            if (Files.isRegularFile(jar) && Files.isRegularFile(libs())) {
                m.put("coreUrl", base + "MeLauncher.jar");
                m.put("coreSha256", sha256(jar));
                m.put("libsUrl", base + "MeLauncher-libs.jar");
                m.put("libsSha256", sha256(libs()));
            }
            return StubServer.Res.json(200, m);
        }
        String path = "https://" + r.host + r.path;
        Path file = path.equals(base + "MeLauncher.jar") ? jar : path.equals(base + "MeLauncher-libs.jar") ? libs() : null;
        if (file == null || !Files.isRegularFile(file)) return StubServer.Res.notFound();
        return StubServer.Res.bytes(Files.readAllBytes(file), "application/java-archive");
    }

    private static synchronized String sha256(Path p) throws Exception {
        String key = p + "|" + Files.size(p) + "|" + Files.getLastModifiedTime(p);
        String sum = sums.get(key);
        if (sum == null) sums.put(key, sum = StubServer.hash("SHA-256", Files.readAllBytes(p)));
        return sum;
    }
}
