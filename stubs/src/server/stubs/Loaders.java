// Stand-in for the mod loaders' hosts: meta.fabricmc.net (loader list, profile JSON) and maven.fabricmc.net
// (loader and intermediary jars); files.minecraftforge.net (promotions_slim.json) and maven.minecraftforge.net
// (installer jars); bmclapi2.bangbang93.com (NeoForge list and installer mirror) and maven.neoforged.net
// (version list, installer jars). Built at start from stubs/data/loaders.json. The installers are the stand-in
// installer program with the loader's version.json, install_profile.json and library jar packed in, as in real ones.
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Loaders {
    private static final String FABRIC_MAVEN = "https://maven.fabricmc.net/";
    private static final String KNOT = "net.fabricmc.loader.impl.launch.knot.KnotClient";
    private static final String MODLAUNCHER = "cpw.mods.modlauncher.Launcher";

    static List<String> fabricLoaders = new ArrayList<>();

    static void load() {
        Map<String, Object> def = StubServer.dataJson("loaders.json");
        fabric(Json.obj(def.get("fabric")));
        forge(Json.obj(def.get("forge")));
        neoforge(Json.obj(def.get("neoforge")));
    }

    // ---- Fabric ----

    private static void fabric(Map<String, Object> def) {
        List<Object> loaders = Json.arr(def.get("loaders"));
        List<Object> gameVersions = Json.arr(def.get("gameVersions"));
        for (Object l : loaders) {
            String lv = (String) Json.obj(l).get("version");
            fabricLoaders.add(lv);
            byte[] modJson = Json.pretty(Json.map("schemaVersion", 1L, "id", "fabricloader", "name", "Fabric Loader", "version", lv))
                    .getBytes(StandardCharsets.UTF_8);
            StubServer.put(FABRIC_MAVEN + StubServer.mavenPath("net.fabricmc:fabric-loader:" + lv),
                    StubServer.jar(Map.of("Implementation-Title", "Fabric Loader (stand-in)", "Implementation-Version", lv), "fabric",
                            Map.of("fabric.mod.json", modJson)), "application/java-archive");
        }
        for (Object g : gameVersions) {
            String gv = (String) g;
            // The intermediary jar holds only the header line of a tiny v2 file and no mappings,
            // while the published intermediary jars map the classes of the game.
            StubServer.put(FABRIC_MAVEN + StubServer.mavenPath("net.fabricmc:intermediary:" + gv),
                    StubServer.libraryJar("net.fabricmc:intermediary:" + gv,
                            Map.of("mappings/mappings.tiny", ("tiny\t2\t0\tofficial\tintermediary\n").getBytes(StandardCharsets.UTF_8))),
                    "application/java-archive");
            List<Object> list = new ArrayList<>();
            for (Object l : loaders) {
                Map<String, Object> lo = Json.obj(l);
                String lv = (String) lo.get("version");
                list.add(Json.map(
                        "loader", Json.map("separator", ".", "maven", "net.fabricmc:fabric-loader:" + lv, "version", lv, "stable", lo.get("stable")),
                        "intermediary", Json.map("maven", "net.fabricmc:intermediary:" + gv, "version", gv, "stable", true)));
                Map<String, Object> vanilla = Mojang.versions.get(gv);
                // A game version missing from Mojang.versions gets this fixed time here, where the
                // real profile carries that version's own release time.
                String time = vanilla == null ? "2023-01-01T00:00:00+00:00" : (String) vanilla.get("releaseTime");
                Map<String, Object> profile = Json.map(
                        "id", "fabric-loader-" + lv + "-" + gv,
                        "inheritsFrom", gv,
                        "releaseTime", time,
                        "time", time,
                        "type", "release",
                        "mainClass", KNOT,
                        "arguments", Json.map("game", Json.list(), "jvm", Json.list("-DFabricMcEmu= net.minecraft.client.main.Main ")),
                        "libraries", Json.list(
                                Json.map("name", "net.fabricmc:intermediary:" + gv, "url", FABRIC_MAVEN),
                                Json.map("name", "net.fabricmc:fabric-loader:" + lv, "url", FABRIC_MAVEN)));
                StubServer.put("https://meta.fabricmc.net/v2/versions/loader/" + gv + "/" + lv + "/profile/json",
                        Json.write(profile).getBytes(StandardCharsets.UTF_8), "application/json");
            }
            StubServer.put("https://meta.fabricmc.net/v2/versions/loader/" + gv, Json.write(list).getBytes(StandardCharsets.UTF_8), "application/json");
        }
        // Game versions without intermediary: an empty list, as the real API answers.
        StubServer.hosts.put("meta.fabricmc.net", r -> r.path.matches("/v2/versions/loader/[^/]+/?")
                ? StubServer.Res.json(200, Json.list())
                : StubServer.Res.json(400, Json.map("code", 400L, "message", "no loader version found for " + r.path)));
    }

    // ---- Forge ----

    private static void forge(Map<String, Object> promos) {
        Map<String, Object> flat = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : promos.entrySet()) {
            String gv = e.getKey();
            for (Map.Entry<String, Object> p : Json.obj(e.getValue()).entrySet()) {
                String fv = (String) p.getValue();
                flat.put(gv + "-" + p.getKey(), fv);
                String full = gv + "-" + fv;
                String id = gv + "-forge-" + fv;
                String coords = "net.minecraftforge:forge:" + full;
                // The MCP version is one fixed value for every game version in this stub, while
                // real Forge installers name the one built for their game version.
                List<Object> game = Json.list("--launchTarget", "forgeclient", "--fml.forgeVersion", fv, "--fml.mcVersion", gv,
                        "--fml.forgeGroup", "net.minecraftforge", "--fml.mcpVersion", "20230612.114412");
                installer("Forge", "https://maven.minecraftforge.net/net/minecraftforge/forge/" + full + "/forge-" + full + "-installer.jar",
                        id, gv, coords, game, "forge");
            }
        }
        StubServer.put("https://files.minecraftforge.net/net/minecraftforge/forge/promotions_slim.json",
                Json.pretty(Json.map("homepage", "https://files.minecraftforge.net/net/minecraftforge/forge/", "promos", flat))
                        .getBytes(StandardCharsets.UTF_8), "application/json");
    }

    // ---- NeoForge ----

    private static void neoforge(Map<String, Object> byGame) {
        List<Object> all = new ArrayList<>();
        for (Map.Entry<String, Object> e : byGame.entrySet()) {
            String gv = e.getKey();
            List<Object> list = new ArrayList<>();
            for (Object o : Json.arr(e.getValue())) {
                String nv = (String) o;
                all.add(nv);
                String path = "net/neoforged/neoforge/" + nv + "/neoforge-" + nv + "-installer.jar";
                list.add(Json.map("_id", StubServer.sha1(nv.getBytes(StandardCharsets.UTF_8)).substring(0, 24), "rawVersion", "neoforge-" + nv,
                        "installerPath", "/maven/" + path, "mcversion", gv, "version", nv));
                // The FML and NeoForm versions are fixed for every entry here, while each real
                // NeoForge release names its own.
                List<Object> game = Json.list("--launchTarget", "forgeclient", "--fml.neoForgeVersion", nv, "--fml.fmlVersion", "1.0.16",
                        "--fml.mcVersion", gv, "--fml.neoFormVersion", "20231019.002635");
                byte[] jar = installer("NeoForge", "https://maven.neoforged.net/releases/" + path, "neoforge-" + nv, gv,
                        "net.neoforged:neoforge:" + nv, game, "neoforge");
                StubServer.put("https://bmclapi2.bangbang93.com/maven/" + path, jar, "application/java-archive");
            }
            StubServer.put("https://bmclapi2.bangbang93.com/neoforge/list/" + gv, Json.write(list).getBytes(StandardCharsets.UTF_8), "application/json");
        }
        StubServer.put("https://maven.neoforged.net/api/maven/versions/releases/net/neoforged/neoforge",
                Json.write(Json.map("isSnapshot", false, "versions", all)).getBytes(StandardCharsets.UTF_8), "application/json");
        StubServer.hosts.put("bmclapi2.bangbang93.com", r -> r.path.startsWith("/neoforge/list/")
                ? StubServer.Res.json(200, Json.list()) : StubServer.Res.notFound());
    }

    /**
     * Serves an installer jar: the stand-in installer (net.minecraftforge.installer.SimpleInstaller), its version.json
     * (inheriting the vanilla version, main class = the stand-in modlauncher that names the loader) and the loader's
     * library jar under maven/, which the installer copies into libraries/.
     */
    private static byte[] installer(String loader, String url, String id, String gv, String coords, List<Object> gameArgs, String profile) {
        String path = StubServer.mavenPath(coords);
        byte[] loaderJar = StubServer.jar(Map.of("Implementation-Title", loader + " (stand-in)", "Implementation-Version", coords),
                "modlauncher", null);
        Map<String, Object> vanilla = Mojang.versions.get(gv);
        String time = vanilla == null ? "2023-01-01T00:00:00+00:00" : (String) vanilla.get("releaseTime");
        Map<String, Object> version = Json.map(
                "id", id,
                "time", time,
                "releaseTime", time,
                "inheritsFrom", gv,
                "type", "release",
                "mainClass", MODLAUNCHER,
                "libraries", Json.list(Json.map("name", coords, "downloads", Json.map("artifact",
                        Json.map("path", path, "url", "", "sha1", StubServer.sha1(loaderJar), "size", (long) loaderJar.length)))),
                "arguments", Json.map("game", gameArgs,
                        "jvm", Json.list("-Djava.net.preferIPv6Addresses=system", "-DlibraryDirectory=${library_directory}")));
        // The install profile lists no libraries and no processors, while real Forge and NeoForge
        // install profiles list the libraries to fetch and the processors that patch the game.
        Map<String, Object> installProfile = Json.map("spec", 1L, "profile", profile, "version", id, "path", coords,
                "minecraft", gv, "json", "/version.json", "libraries", Json.list());
        Map<String, byte[]> extra = new LinkedHashMap<>();
        extra.put("version.json", Json.pretty(version).getBytes(StandardCharsets.UTF_8));
        extra.put("install_profile.json", Json.pretty(installProfile).getBytes(StandardCharsets.UTF_8));
        extra.put("maven/" + path, loaderJar);
        extra.put("stored:stubs-padding.txt", StubServer.padding(loader + " installer", 12_000));
        byte[] jar = StubServer.jar(Map.of("Main-Class", "net.minecraftforge.installer.SimpleInstaller"), "installer", extra);
        StubServer.put(url, jar, "application/java-archive");
        return jar;
    }
}
