// Stand-in for Mojang's hosts: launchermeta/piston-meta (version manifest, version JSONs, asset indexes, Java
// runtime index and manifests), piston-data (client jars, log config, runtime files), libraries.minecraft.net,
// resources.download.minecraft.net (asset objects), and github.com for the authlib-injector jar.
// Everything is built at start from stubs/data/mojang and the compiled stand-in programs; hashes and sizes
// come from the bytes.
package stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Serves Mojang's launcher metadata, client jars, libraries, asset objects, Java runtime files and
 * the authlib-injector jar from local data, each under a URL built from its SHA-1. load reads the
 * asset indexes before the versions, because version looks each index up by id and throws if it is
 * missing.
 */
final class Mojang {
    static final String RUNTIME_INDEX = "https://launchermeta.mojang.com/v1/products/java-runtime/2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json";
    static final String AUTHLIB = "https://github.com/yushijinhun/authlib-injector/releases/download/v1.2.8/authlib-injector-1.2.8.jar";

    /** Vanilla version JSONs as served, by id (the loaders inherit from them). */
    static final Map<String, Map<String, Object>> versions = new LinkedHashMap<>();
    private static final Map<String, Map<String, Object>> assetIndexes = new LinkedHashMap<>();

    static void load() throws Exception {
        Path dir = StubServer.data.resolve("mojang");
        try (var s = Files.list(dir.resolve("asset-indexes"))) {
            for (Path p : s.sorted().collect(Collectors.toList())) assetIndex(p);
        }
        List<Map<String, Object>> entries = new ArrayList<>();
        try (var s = Files.list(dir.resolve("versions"))) {
            for (Path p : s.sorted().collect(Collectors.toList())) entries.add(version(p));
        }
        entries.sort(Comparator.comparing((Map<String, Object> e) -> (String) e.get("releaseTime")).reversed());
        Map<String, Object> latest = new LinkedHashMap<>();
        for (Map<String, Object> e : entries) {
            if (e.get("type").equals("release")) latest.putIfAbsent("release", e.get("id"));
            if (e.get("type").equals("snapshot")) latest.putIfAbsent("snapshot", e.get("id"));
        }
        byte[] manifest = Json.write(Json.map("latest", latest, "versions", entries)).getBytes(StandardCharsets.UTF_8);
        StubServer.put("https://launchermeta.mojang.com/mc/game/version_manifest_v2.json", manifest, "application/json");
        StubServer.put("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json", manifest, "application/json");
        javaRuntimes();
        byte[] agent = StubServer.jar(Map.of("Premain-Class", "moe.yushi.authlibinjector.Premain",
                "Implementation-Title", "authlib-injector (stand-in)", "Implementation-Version", "1.2.8"), "agent",
                Map.of("stored:stubs-padding.txt", StubServer.padding("authlib-injector", 60_000)));
        StubServer.put(AUTHLIB, agent, "application/java-archive");
    }

    /** Registers bytes under piston-data's content address and returns {sha1,size,url}. */
    static Map<String, Object> blob(byte[] b, String name) {
        String sha1 = StubServer.sha1(b);
        String url = "https://piston-data.mojang.com/v1/objects/" + sha1 + "/" + name;
        StubServer.put(url, b, StubServer.type(name));
        return Json.map("sha1", sha1, "size", (long) b.length, "url", url);
    }

    /** Same for JSON documents on piston-meta. */
    static Map<String, Object> meta(Object doc, String name) {
        byte[] b = Json.write(doc).getBytes(StandardCharsets.UTF_8);
        String sha1 = StubServer.sha1(b);
        String url = "https://piston-meta.mojang.com/v1/packages/" + sha1 + "/" + name;
        StubServer.put(url, b, "application/json");
        return Json.map("sha1", sha1, "size", (long) b.length, "url", url);
    }

    private static void assetIndex(Path file) {
        String id = file.getFileName().toString().replaceFirst("\\.json$", "");
        Map<String, Object> def = StubServer.dataJson("mojang/asset-indexes/" + file.getFileName());
        Map<String, Object> objects = new LinkedHashMap<>();
        long total = 0;
        for (Object n : Json.arr(def.remove("objects"))) {
            byte[] b = StubServer.read(StubServer.data.resolve("mojang/assets").resolve((String) n));
            String h = StubServer.sha1(b);
            StubServer.put("https://resources.download.minecraft.net/" + h.substring(0, 2) + "/" + h, b, "application/octet-stream");
            objects.put((String) n, Json.map("hash", h, "size", (long) b.length));
            total += b.length;
        }
        Map<String, Object> index = new LinkedHashMap<>(def);
        index.put("objects", objects);
        Map<String, Object> ref = meta(index, id + ".json");
        ref.put("totalSize", total);
        assetIndexes.put(id, ref);
    }

    private static Map<String, Object> version(Path file) {
        Map<String, Object> v = StubServer.dataJson("mojang/versions/" + file.getFileName());
        String id = (String) v.get("id");
        fillData(v);
        // The client jar: the stand-in game, with the version.json that real client jars carry.
        Map<String, Object> info = Json.map("id", id, "name", id, "stable", v.get("type").equals("release"),
                "java_version", Json.obj(v.get("javaVersion")).get("majorVersion"));
        // The version.json put in this client jar has only id, name, stable and java_version,
        // fewer fields than the one in a real client jar.
        byte[] client = StubServer.jar(Map.of("Main-Class", "net.minecraft.client.main.Main"), "game",
                Map.of("version.json", Json.pretty(info).getBytes(StandardCharsets.UTF_8)));
        v.put("downloads", Json.map("client", blob(client, "client.jar")));
        for (Object lib : Json.arr(v.get("libraries"))) library(Json.obj(lib));
        Map<String, Object> ai = Json.obj(v.get("assetIndex"));
        Map<String, Object> ref = assetIndexes.get((String) ai.get("id"));
        if (ref == null) throw new IllegalStateException(id + ": no asset index " + ai.get("id"));
        ai.putAll(ref);
        versions.put(id, v);
        Map<String, Object> url = meta(v, id + ".json");
        return Json.map("id", id, "type", v.get("type"), "url", url.get("url"), "time", v.get("time"),
                "releaseTime", v.get("releaseTime"), "sha1", url.get("sha1"), "complianceLevel", v.getOrDefault("complianceLevel", 0L));
    }

    /** Replaces {"$data": "<file under stubs/data>", …} by the file's {…, sha1, size, url}. */
    @SuppressWarnings("unchecked")
    static void fillData(Object o) {
        if (o instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) o;
            Object rel = m.remove("$data");
            if (rel != null) {
                Path p = StubServer.data.resolve((String) rel);
                m.putAll(blob(StubServer.read(p), p.getFileName().toString()));
            }
            for (Object x : m.values()) fillData(x);
        } else if (o instanceof List) for (Object x : (List<Object>) o) fillData(x);
    }

    /**
     * Gives a library entry of the data its downloads: the artifact (the compiled stand-in named by "$classes",
     * else a tiny jar) and, for old-style "natives", one classifier jar per OS holding a placeholder native library.
     * A library with a maven "url" is served from that host under its maven path instead.
     */
    static void library(Map<String, Object> lib) {
        String name = (String) lib.get("name");
        String unit = (String) lib.remove("$classes");
        byte[] jar = unit != null ? StubServer.jar(Map.of("Implementation-Title", name), unit, null) : StubServer.libraryJar(name, nativeFiles(name));
        String path = StubServer.mavenPath(name);
        if (lib.get("url") != null) {
            StubServer.put(((String) lib.get("url")).replaceAll("/+$", "") + "/" + path, jar, "application/java-archive");
            return;
        }
        if (lib.containsKey("downloads")) return;
        Map<String, Object> downloads = Json.map("artifact", artifact(path, jar));
        Map<String, Object> natives = Json.obj(lib.get("natives"));
        if (!natives.isEmpty()) {
            Map<String, Object> classifiers = new LinkedHashMap<>();
            for (Object c : natives.values()) {
                // Only the 64-bit classifier is built for "${arch}" natives, while Mojang's
                // library data lists both a 32 and a 64 classifier for them.
                String cls = ((String) c).replace("${arch}", "64");
                String coords = name + ":" + cls;
                classifiers.put(cls, artifact(StubServer.mavenPath(coords), StubServer.libraryJar(coords, nativeFiles(coords))));
            }
            downloads.put("classifiers", classifiers);
        }
        lib.put("downloads", downloads);
    }

    private static Map<String, Object> artifact(String path, byte[] jar) {
        String url = "https://libraries.minecraft.net/" + path;
        StubServer.put(url, jar, "application/java-archive");
        return Json.map("path", path, "sha1", StubServer.sha1(jar), "size", (long) jar.length, "url", url);
    }

    /** A placeholder native library in a "natives-<os>" jar (the launcher unpacks .so/.dll/.dylib files). */
    private static Map<String, byte[]> nativeFiles(String coords) {
        String[] p = coords.split(":");
        if (p.length < 4 || !p[3].startsWith("natives-")) return null;
        String os = p[3].substring(8);
        String lib = os.startsWith("windows") ? p[1] + ".dll" : os.startsWith("osx") || os.startsWith("macos") ? "lib" + p[1] + ".dylib" : "lib" + p[1] + ".so";
        // The native file is one line of text, not a library that could be loaded.
        return Map.of(lib, ("stand-in native library " + coords + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** all.json → one manifest per component → bin/java (a script that runs this machine's java) and release. */
    private static void javaRuntimes() {
        Map<String, Object> def = StubServer.dataJson("mojang/java-runtime.json");
        String javaHome = System.getProperty("java.home");
        String javaVersion = System.getProperty("java.version");
        Map<String, Object> linux = new LinkedHashMap<>();
        for (Object c : Json.arr(def.get("components"))) {
            String comp = (String) c;
            String script = "#!/bin/sh\n# Stand-in for Mojang's Java runtime \"" + comp + "\": runs this machine's Java.\nexec '"
                    + javaHome + "/bin/java' \"$@\"\n";
            String release = "IMPLEMENTOR=\"stubs\"\nJAVA_VERSION=\"" + javaVersion + "\"\nJAVA_RUNTIME_VERSION=\"" + javaVersion + "\"\n";
            Map<String, Object> files = new LinkedHashMap<>();
            files.put("bin", Json.map("type", "directory"));
            // The manifest lists only bin, bin/java and release, each with a raw download only.
            // Mojang's manifests list a whole Java tree and also offer lzma downloads for many
            // files.
            files.put("bin/java", Json.map("type", "file", "executable", true,
                    "downloads", Json.map("raw", blob(script.getBytes(StandardCharsets.UTF_8), "java"))));
            files.put("release", Json.map("type", "file", "executable", false,
                    "downloads", Json.map("raw", blob(release.getBytes(StandardCharsets.UTF_8), "release"))));
            Map<String, Object> manifest = meta(Json.map("files", files), "manifest.json");
            linux.put(comp, Json.list(Json.map(
                    "availability", Json.map("group", 1L, "progress", 100L),
                    "manifest", manifest,
                    "version", Json.map("name", javaVersion, "released", "2023-01-01T00:00:00+00:00"))));
        }
        Map<String, Object> all = new LinkedHashMap<>();
        // Only linux gets runtime components; every other platform named in the data gets an empty
        // object, whereas Mojang's real index lists runtimes for its other platforms too.
        for (Object os : Json.arr(def.get("platforms"))) all.put((String) os, os.equals("linux") ? linux : new LinkedHashMap<>());
        byte[] b = Json.write(all).getBytes(StandardCharsets.UTF_8);
        StubServer.put(RUNTIME_INDEX, b, "application/json");
        StubServer.put(RUNTIME_INDEX.replace("launchermeta.", "piston-meta."), b, "application/json");
    }
}
