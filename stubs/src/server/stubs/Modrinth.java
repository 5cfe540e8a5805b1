// Stand-in for Modrinth: api.modrinth.com/v2 (search with query, facets, index, offset/limit; project by id or
// slug; project versions filtered by game_versions and loaders; version; team and project members) and
// cdn.modrinth.com (icons, gallery images, avatars, and the files: mod jars, resource pack and shader zips, and
// .mrpack modpacks built from the other files of the data set). Data: stubs/data/modrinth/projects.json.
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Modrinth {
    private static final String CDN = "https://cdn.modrinth.com";
    /** Served project JSONs in data order, by id; versions by id; search hits by project id. */
    private static final Map<String, Map<String, Object>> projects = new LinkedHashMap<>();
    private static final Map<String, Map<String, Object>> versions = new LinkedHashMap<>();
    private static final Map<String, List<Object>> projectVersions = new LinkedHashMap<>();
    private static final Map<String, Map<String, Object>> hits = new LinkedHashMap<>();
    private static final Map<String, List<Object>> teams = new LinkedHashMap<>();

    static void load() throws Exception {
        Map<String, Object> def = StubServer.dataJson("modrinth/projects.json");
        Map<String, Object> users = Json.obj(def.get("users"));
        List<Object> defs = Json.arr(def.get("projects"));
        Map<String, String> slugToId = new LinkedHashMap<>();
        for (Object o : defs) slugToId.put((String) Json.obj(o).get("slug"), (String) Json.obj(o).get("id"));
        // Modpacks last: their .mrpack holds the other projects' files.
        List<Object> ordered = new ArrayList<>();
        for (Object o : defs) if (!"modpack".equals(Json.obj(o).get("project_type"))) ordered.add(o);
        for (Object o : defs) if ("modpack".equals(Json.obj(o).get("project_type"))) ordered.add(o);
        for (Object o : ordered) project(Json.obj(o), users, slugToId);
        StubServer.hosts.put("api.modrinth.com", Modrinth::api);
    }

    private static String image(String rel, String url) {
        StubServer.put(url, StubServer.read(StubServer.data.resolve(rel)), "image/png");
        return url;
    }

    private static void project(Map<String, Object> p, Map<String, Object> users, Map<String, String> slugToId) throws Exception {
        String id = (String) p.get("id");
        String type = (String) p.get("project_type");
        String icon = p.get("icon") == null ? null : image((String) p.get("icon"), CDN + "/data/" + id + "/icon.png");
        List<Object> gallery = new ArrayList<>();
        long order = 0;
        for (Object g : Json.arr(p.get("gallery"))) {
            Map<String, Object> gi = Json.obj(g);
            byte[] b = StubServer.read(StubServer.data.resolve((String) gi.get("image")));
            String url = image((String) gi.get("image"), CDN + "/data/" + id + "/images/" + StubServer.sha1(b) + ".png");
            gallery.add(Json.map("url", url, "raw_url", url, "featured", Boolean.TRUE.equals(gi.get("featured")), "title", gi.get("title"),
                    "description", gi.get("description"), "created", p.get("published"), "ordering", order++));
        }
        String team = (String) p.get("team");
        List<Object> members = new ArrayList<>();
        String author = null;
        for (Object m : Json.arr(p.get("members"))) {
            Map<String, Object> mm = Json.obj(m);
            String uid = (String) mm.get("user");
            Map<String, Object> u = Json.obj(users.get(uid));
            String avatar = u.get("avatar") == null ? null : image((String) u.get("avatar"), CDN + "/user/" + uid + "/avatar.png");
            if (author == null || "Owner".equals(mm.get("role"))) author = (String) u.get("username");
            // Every member's user object gets the fixed role "developer" and the project's
            // publication date as its creation date. Every membership is marked accepted with a
            // payout split of 0, whatever the user is on Modrinth.
            members.add(Json.map("team_id", team, "user", Json.map("id", uid, "username", u.get("username"), "name", u.get("username"),
                    "avatar_url", avatar, "bio", u.get("bio"), "created", p.get("published"), "role", "developer"),
                    "role", mm.get("role"), "accepted", true, "payouts_split", 0L, "ordering", (long) members.size()));
        }
        teams.put(team, members);

        List<Object> versionList = new ArrayList<>();
        Set<String> gameVersions = new LinkedHashSet<>();
        Set<String> loaders = new LinkedHashSet<>();
        for (Object vo : Json.arr(p.get("versions"))) {
            Map<String, Object> v = Json.obj(vo);
            String vid = (String) v.get("id");
            List<Object> files = new ArrayList<>();
            boolean first = true;
            for (Object fo : Json.arr(v.get("files"))) {
                Map<String, Object> f = Json.obj(fo);
                String name = (String) f.get("filename");
                byte[] b = content(p, v, f, slugToId);
                String url = CDN + "/data/" + id + "/versions/" + vid + "/" + name;
                long delay = f.get("delayMs") == null ? 0 : ((Number) f.get("delayMs")).longValue();
                StubServer.put(url, new StubServer.Res(200, StubServer.type(name), b, delay));
                files.add(Json.map("hashes", Json.map("sha512", StubServer.hash("SHA-512", b), "sha1", StubServer.sha1(b)),
                        "url", url, "filename", name, "primary", f.get("primary") == null ? first : f.get("primary"), "size", (long) b.length,
                        "file_type", null));
                first = false;
            }
            List<Object> deps = new ArrayList<>();
            for (Object d : Json.arr(v.get("dependencies"))) {
                Map<String, Object> dd = Json.obj(d);
                String proj = (String) dd.get("project");
                deps.add(Json.map("version_id", dd.get("version"), "project_id", slugToId.getOrDefault(proj, proj),
                        "file_name", null, "dependency_type", dd.getOrDefault("type", "required")));
            }
            for (Object g : Json.arr(v.get("game_versions"))) gameVersions.add((String) g);
            for (Object l : Json.arr(v.get("loaders"))) loaders.add((String) l);
            // author_id is the first listed member, and featured is always false. So a
            // featured=true filter in filterVersions compares "false" with "true" and drops every
            // version, while featured=false keeps them all.
            Map<String, Object> out = Json.map("id", vid, "project_id", id, "author_id", Json.obj(Json.arr(p.get("members")).get(0)).get("user"),
                    "featured", false, "name", v.get("name"), "version_number", v.get("version_number"), "changelog", v.getOrDefault("changelog", ""),
                    "changelog_url", null, "date_published", v.get("date_published"), "downloads", v.getOrDefault("downloads", 0L),
                    "version_type", v.getOrDefault("version_type", "release"), "status", "listed", "requested_status", null,
                    "files", files, "dependencies", deps, "game_versions", v.get("game_versions"), "loaders", v.get("loaders"));
            versions.put(vid, out);
            versionList.add(out);
        }
        versionList.sort(Comparator.comparing((Object o) -> (String) Json.obj(o).get("date_published")).reversed());
        projectVersions.put(id, versionList);
        String updated = versionList.isEmpty() ? (String) p.get("published") : (String) Json.obj(versionList.get(0)).get("date_published");

        List<Object> categories = Json.arr(p.get("categories"));
        Map<String, Object> license = Json.map("id", p.getOrDefault("license", "MIT"), "name", p.getOrDefault("license", "MIT"), "url", null);
        List<Object> versionIds = new ArrayList<>();
        for (Object v : versionList) versionIds.add(Json.obj(v).get("id"));
        Map<String, Object> project = new LinkedHashMap<>();
        project.put("id", id);
        project.put("slug", p.get("slug"));
        project.put("project_type", type);
        project.put("team", team);
        // The organization, body_url, issue, source, wiki and Discord links, additional_categories
        // and donation_urls are always empty here, whatever the data file holds.
        project.put("organization", null);
        project.put("title", p.get("title"));
        project.put("description", p.get("description"));
        project.put("body", p.getOrDefault("body", ""));
        project.put("body_url", null);
        project.put("published", p.get("published"));
        project.put("updated", updated);
        project.put("approved", p.get("published"));
        project.put("status", "approved");
        project.put("license", license);
        project.put("client_side", p.getOrDefault("client_side", "required"));
        project.put("server_side", p.getOrDefault("server_side", "optional"));
        project.put("downloads", p.getOrDefault("downloads", 0L));
        project.put("followers", p.getOrDefault("followers", 0L));
        project.put("categories", categories);
        project.put("additional_categories", Json.list());
        project.put("game_versions", new ArrayList<Object>(gameVersions));
        project.put("loaders", new ArrayList<Object>(loaders));
        project.put("versions", versionIds);
        project.put("icon_url", icon);
        project.put("issues_url", null);
        project.put("source_url", null);
        project.put("wiki_url", null);
        project.put("discord_url", null);
        project.put("donation_urls", Json.list());
        project.put("gallery", gallery);
        project.put("color", p.getOrDefault("color", 0x3c8527L));
        projects.put(id, project);

        List<Object> searchCategories = new ArrayList<>(categories);
        searchCategories.addAll(loaders);
        List<Object> galleryUrls = new ArrayList<>();
        String featured = null;
        for (Object g : gallery) {
            galleryUrls.add(Json.obj(g).get("url"));
            if (Boolean.TRUE.equals(Json.obj(g).get("featured"))) featured = (String) Json.obj(g).get("url");
        }
        Map<String, Object> hit = Json.map("project_id", id, "project_type", type, "slug", p.get("slug"), "author", author,
                "title", p.get("title"), "description", p.get("description"), "categories", searchCategories,
                "display_categories", searchCategories, "versions", new ArrayList<Object>(gameVersions),
                "downloads", project.get("downloads"), "follows", project.get("followers"), "icon_url", icon,
                "date_created", p.get("published"), "date_modified", updated,
                "latest_version", versionIds.isEmpty() ? null : versionIds.get(0), "license", license.get("id"),
                "client_side", project.get("client_side"), "server_side", project.get("server_side"),
                "gallery", galleryUrls, "featured_gallery", featured, "color", project.get("color"));
        hits.put(id, hit);
    }

    // ---- files ----

    private static byte[] text(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    /** The bytes of a version's file, by project type: a mod jar, a resource pack or shader zip, or a .mrpack. */
    private static byte[] content(Map<String, Object> p, Map<String, Object> v, Map<String, Object> f, Map<String, String> slugToId) throws Exception {
        String type = (String) p.get("project_type");
        String title = (String) p.get("title");
        String version = (String) v.get("version_number");
        Map<String, byte[]> e = new LinkedHashMap<>();
        if (type.equals("mod")) {
            String modId = ((String) p.get("slug")).replace('-', '_');
            List<Object> loaders = Json.arr(v.get("loaders"));
            Map<String, Object> depends = Json.map("fabricloader", ">=0.14.0", "minecraft", "*");
            StringBuilder tomlDeps = new StringBuilder();
            for (Object d : Json.arr(v.get("dependencies"))) {
                Map<String, Object> dd = Json.obj(d);
                if (!"required".equals(dd.getOrDefault("type", "required"))) continue;
                String depMod = ((String) dd.get("project")).replace('-', '_');
                depends.put(depMod, "*");
                tomlDeps.append("[[dependencies.").append(modId).append("]]\nmodId=\"").append(depMod)
                        .append("\"\nmandatory=true\nversionRange=\"[0,)\"\nordering=\"NONE\"\nside=\"BOTH\"\n");
            }
            e.put("META-INF/MANIFEST.MF", text("Manifest-Version: 1.0\nImplementation-Title: " + title + "\nImplementation-Version: " + version + "\n"));
            if (loaders.contains("fabric") || loaders.contains("quilt")) {
                e.put("fabric.mod.json", text(Json.pretty(Json.map("schemaVersion", 1L, "id", modId, "version", version, "name", title,
                        "description", p.get("description"), "environment", "*", "depends", depends))));
            }
            if (loaders.contains("forge") || loaders.contains("neoforge")) {
                // A mod written in Kotlin names the Kotlin for Forge language provider, which the launcher adds.
                String toml = "modLoader=\"" + (Boolean.TRUE.equals(v.get("kotlin")) ? "kotlinforforge" : "javafml") + "\"\nloaderVersion=\"[1,)\"\nlicense=\""
                        + p.getOrDefault("license", "MIT") + "\"\n[[mods]]\nmodId=\"" + modId + "\"\nversion=\"" + version + "\"\ndisplayName=\"" + title + "\"\n" + tomlDeps;
                e.put(loaders.contains("neoforge") && !loaders.contains("forge") ? "META-INF/neoforge.mods.toml" : "META-INF/mods.toml", text(toml));
            }
            e.put("assets/" + modId + "/lang/en_us.json", text(Json.pretty(Json.map("modmenu.nameTranslation." + modId, title))));
        } else if (type.equals("resourcepack")) {
            // pack_format is fixed at 15 whatever game versions the version lists, while real
            // resource packs carry the format of the game they target.
            e.put("pack.mcmeta", text(Json.pretty(Json.map("pack", Json.map("pack_format", 15L, "description", title + " " + version)))));
            if (p.get("icon") != null) e.put("pack.png", StubServer.read(StubServer.data.resolve((String) p.get("icon"))));
        } else if (type.equals("shader")) {
            e.put("shaders/composite.fsh", text("#version 120\n// " + title + " " + version + " (stand-in)\nvoid main() { gl_FragColor = vec4(1.0); }\n"));
            e.put("shaders/final.fsh", text("#version 120\nvoid main() { gl_FragColor = vec4(1.0); }\n"));
        } else if (type.equals("modpack")) {
            return mrpack(p, v, Json.obj(f.get("pack")), slugToId);
        }
        return StubServer.zip(e);
    }

    /** modrinth.index.json listing served files with their real hashes and sizes, plus overrides/. */
    private static byte[] mrpack(Map<String, Object> p, Map<String, Object> v, Map<String, Object> pack, Map<String, String> slugToId) {
        List<Object> files = new ArrayList<>();
        for (Object o : Json.arr(pack.get("files"))) {
            Map<String, Object> pf = Json.obj(o);
            Map<String, Object> ver = versions.get((String) pf.get("version"));
            if (ver == null) throw new IllegalStateException("modpack " + p.get("slug") + ": unknown version " + pf.get("version"));
            Map<String, Object> file = Json.obj(Json.arr(ver.get("files")).get(0));
            String ptype = (String) projects.get((String) ver.get("project_id")).get("project_type");
            String dir = ptype.equals("resourcepack") ? "resourcepacks/" : ptype.equals("shader") ? "shaderpacks/" : "mods/";
            Map<String, Object> env = Json.obj(pf.getOrDefault("env", Json.map("client", "required", "server", "required")));
            files.add(Json.map("path", dir + file.get("filename"), "hashes", file.get("hashes"), "env", env,
                    "downloads", Json.list(file.get("url")), "fileSize", file.get("size")));
        }
        Map<String, Object> deps = Json.obj(pack.get("dependencies"));
        Object fabric = deps.get("fabric-loader");
        if (fabric != null && !Loaders.fabricLoaders.contains(fabric)) throw new IllegalStateException("modpack: fabric-loader " + fabric + " is not in loaders.json");
        Map<String, Object> index = Json.map("formatVersion", 1L, "game", "minecraft", "versionId", v.get("version_number"),
                "name", p.get("title"), "summary", p.get("description"), "files", files, "dependencies", deps);
        Map<String, byte[]> e = new LinkedHashMap<>();
        e.put("modrinth.index.json", text(Json.pretty(index)));
        for (Map.Entry<String, Object> o : Json.obj(pack.get("overrides")).entrySet()) e.put("overrides/" + o.getKey(), text((String) o.getValue()));
        return StubServer.zip(e);
    }

    // ---- API ----

    private static StubServer.Res api(StubServer.Req r) {
        String[] s = r.path.replaceAll("/+$", "").split("/");
        // "", "v2", …
        if (s.length < 3 || !s[1].equals("v2")) return StubServer.Res.notFound();
        try {
            if (s.length == 3 && s[2].equals("search")) return search(r);
            if (s.length >= 4 && s[2].equals("project")) {
                Map<String, Object> p = find(StubServer.dec(s[3]));
                if (p == null) return StubServer.Res.notFound();
                if (s.length == 4) return StubServer.Res.json(200, p);
                if (s.length == 5 && s[4].equals("version")) return StubServer.Res.json(200, filterVersions(r, (String) p.get("id")));
                if (s.length == 5 && s[4].equals("members")) return StubServer.Res.json(200, teams.get((String) p.get("team")));
            }
            if (s.length == 4 && s[2].equals("version")) {
                Map<String, Object> v = versions.get(StubServer.dec(s[3]));
                return v == null ? StubServer.Res.notFound() : StubServer.Res.json(200, v);
            }
            if (s.length == 5 && s[2].equals("team") && s[4].equals("members")) {
                List<Object> t = teams.get(StubServer.dec(s[3]));
                return t == null ? StubServer.Res.notFound() : StubServer.Res.json(200, t);
            }
        } catch (IllegalArgumentException e) {
            return StubServer.Res.json(400, Json.map("error", "invalid_input", "description", e.getMessage()));
        }
        return StubServer.Res.notFound();
    }

    private static Map<String, Object> find(String idOrSlug) {
        for (Map<String, Object> p : projects.values()) {
            if (p.get("id").equals(idOrSlug) || ((String) p.get("slug")).equalsIgnoreCase(idOrSlug)) return p;
        }
        return null;
    }

    /** A query parameter holding a JSON array of strings, e.g. game_versions=["1.20.1"]; null when absent. */
    private static List<String> stringArray(StubServer.Req r, String name) {
        String raw = r.query.get(name);
        if (raw == null) return null;
        List<String> out = new ArrayList<>();
        try {
            for (Object o : Json.arr(Json.parse(raw))) out.add(((String) o).toLowerCase(Locale.ROOT));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Error while parsing " + name + ": " + raw);
        }
        return out;
    }

    private static boolean any(Object values, List<String> wanted) {
        for (Object o : Json.arr(values)) if (wanted.contains(((String) o).toLowerCase(Locale.ROOT))) return true;
        return false;
    }

    private static List<Object> filterVersions(StubServer.Req r, String projectId) {
        List<String> gv = stringArray(r, "game_versions");
        List<String> loaders = stringArray(r, "loaders");
        List<Object> out = new ArrayList<>();
        for (Object o : projectVersions.get(projectId)) {
            Map<String, Object> v = Json.obj(o);
            if (gv != null && !any(v.get("game_versions"), gv)) continue;
            if (loaders != null && !any(v.get("loaders"), loaders)) continue;
            if (r.query.containsKey("featured") && !String.valueOf(v.get("featured")).equals(r.query.get("featured"))) continue;
            out.add(v);
        }
        return out;
    }

    /** Facets: an AND of ORs of "key:value" (also "key=value", "key!=value"); keys are hit fields, "versions" the game versions. */
    private static StubServer.Res search(StubServer.Req r) {
        List<List<String>> facets = new ArrayList<>();
        if (r.query.get("facets") != null && !r.query.get("facets").isBlank()) {
            try {
                for (Object or : Json.arr(Json.parse(r.query.get("facets")))) {
                    List<String> alt = new ArrayList<>();
                    for (Object f : Json.arr(or)) alt.add((String) f);
                    facets.add(alt);
                }
            } catch (RuntimeException e) {
                return StubServer.Res.json(400, Json.map("error", "invalid_input", "description", "Error while parsing facets"));
            }
        }
        String q = r.query.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
        String index = r.query.getOrDefault("index", "relevance");
        int offset = Math.max(0, Integer.parseInt(r.query.getOrDefault("offset", "0")));
        int limit = Math.min(100, Math.max(0, Integer.parseInt(r.query.getOrDefault("limit", "10"))));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> h : hits.values()) {
            String text = (h.get("title") + " " + h.get("description") + " " + h.get("slug")).toLowerCase(Locale.ROOT);
            boolean match = true;
            // Each word of the query must occur literally in the title, description or slug. For
            // "fast render", a hit needs both "fast" and "render" somewhere in that text, and a
            // misspelt word matches nothing.
            for (String word : q.split("\\s+")) if (!word.isEmpty() && !text.contains(word)) match = false;
            for (List<String> alt : facets) {
                boolean ok = false;
                for (String f : alt) ok |= facet(h, f);
                match &= ok;
            }
            if (match) found.add(h);
        }
        Comparator<Map<String, Object>> byDownloads = Comparator.comparing(h -> -((Number) h.get("downloads")).longValue());
        Comparator<Map<String, Object>> order;
        switch (index) {
            case "downloads": order = byDownloads; break;
            case "follows": order = Comparator.comparing(h -> -((Number) h.get("follows")).longValue()); break;
            case "newest": order = Comparator.comparing((Map<String, Object> h) -> (String) h.get("date_created")).reversed(); break;
            case "updated": order = Comparator.comparing((Map<String, Object> h) -> (String) h.get("date_modified")).reversed(); break;
            // Relevance here is only a small score from relevance, with more downloads breaking
            // ties. For the query "sodium", a hit titled "Sodium" scores 3, "Sodium Extra" scores
            // 2, and "Indium for Sodium" scores 1, and it is listed after both.
            default: order = Comparator.comparing((Map<String, Object> h) -> -relevance(h, q)).thenComparing(byDownloads);
        }
        found.sort(order);
        List<Object> page = new ArrayList<>(found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size())));
        return StubServer.Res.json(200, Json.map("hits", page, "offset", (long) offset, "limit", (long) limit, "total_hits", (long) found.size()));
    }

    private static int relevance(Map<String, Object> h, String q) {
        if (q.isEmpty()) return 0;
        String title = ((String) h.get("title")).toLowerCase(Locale.ROOT);
        String slug = ((String) h.get("slug")).toLowerCase(Locale.ROOT);
        if (title.equals(q) || slug.equals(q)) return 3;
        if (title.startsWith(q) || slug.startsWith(q)) return 2;
        return title.contains(q) ? 1 : 0;
    }

    private static boolean facet(Map<String, Object> h, String f) {
        boolean not = f.contains("!=");
        // Only ':', '=' and '!=' are understood. A comparison such as "downloads>=1000", which
        // Modrinth's facets accept, splits at '=' into the key "downloads>" and the value "1000",
        // finds no such field, and so matches nothing.
        String[] kv = f.split("!=|:|=", 2);
        if (kv.length < 2) return false;
        String key = kv[0].trim(), value = kv[1].trim().toLowerCase(Locale.ROOT);
        Object field = h.get(key.equals("project_types") ? "project_type" : key.equals("game_versions") ? "versions" : key);
        boolean has;
        if (field instanceof List) has = any(field, List.of(value));
        else has = field != null && field.toString().toLowerCase(Locale.ROOT).equals(value);
        return not != has;
    }
}
