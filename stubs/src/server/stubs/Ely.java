// Stand-in for Ely.by: authserver.ely.by (/auth/authenticate, /auth/refresh) checking logins against
// stubs/data/ely/accounts.json and issuing signed JWT-form tokens with "exp"; skinsystem.ely.by (/skins/<name>.png,
// /textures/<name>), ely.by/storage/skins/<sha1>.png and minotar.net/skin/<name> from the skin files in the data.
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Ely {
    private static List<Object> accounts;
    private static String secret;

    static void load() {
        Map<String, Object> def = StubServer.dataJson("ely/accounts.json");
        accounts = Json.arr(def.get("accounts"));
        secret = (String) def.get("secret");
        for (Object o : accounts) {
            Map<String, Object> a = Json.obj(o);
            if (a.get("skin") == null) continue;
            byte[] png = StubServer.read(StubServer.data.resolve("ely").resolve((String) a.get("skin")));
            String name = (String) a.get("name");
            StubServer.put("https://skinsystem.ely.by/skins/" + name + ".png", png, "image/png");
            StubServer.put("https://minotar.net/skin/" + name, png, "image/png");
            String url = "https://ely.by/storage/skins/" + StubServer.sha1(png) + ".png";
            StubServer.put(url, png, "image/png");
            StubServer.put("https://skinsystem.ely.by/textures/" + name,
                    Json.write(Json.map("SKIN", Json.map("url", url))).getBytes(StandardCharsets.UTF_8), "application/json");
        }
        StubServer.hosts.put("authserver.ely.by", Ely::auth);
        // Names without a skin: the textures API answers 204, the others 404.
        StubServer.hosts.put("skinsystem.ely.by", r -> r.path.startsWith("/textures/")
                ? new StubServer.Res(204, "application/json", new byte[0]) : StubServer.Res.notFound());
    }

    private static StubServer.Res error(int status, String error, String message) {
        return StubServer.Res.json(status, Json.map("error", error, "errorMessage", message));
    }

    private static StubServer.Res auth(StubServer.Req r) throws Exception {
        if (!r.method.equals("POST")) return error(405, "Method Not Allowed", "The method specified in the request is not allowed.");
        Map<String, Object> body;
        try { body = Json.obj(Json.parse(r.bodyText())); } catch (Exception e) { body = Map.of(); }
        if (r.path.equals("/auth/authenticate")) {
            String login = (String) body.get("username");
            String password = (String) body.get("password");
            if (login == null || password == null) return error(400, "IllegalArgumentException", "credentials can not be null.");
            Map<String, Object> acc = null;
            for (Object o : accounts) {
                Map<String, Object> a = Json.obj(o);
                if (login.equalsIgnoreCase((String) a.get("login")) || login.equalsIgnoreCase((String) a.get("email"))) acc = a;
            }
            // Ely.by takes the two-factor code appended to the password: "password:code".
            String code = acc == null ? null : (String) acc.get("totp");
            String expected = acc == null ? null : (String) acc.get("password");
            if (acc == null || !(password.equals(expected) || (code != null && password.equals(expected + ":" + code)))) {
                return error(401, "ForbiddenOperationException", "Invalid credentials. Invalid nickname or password.");
            }
            if (code != null && !password.endsWith(":" + code)) {
                return error(401, "ForbiddenOperationException", "Account protected with two factor auth.");
            }
            String clientToken = body.get("clientToken") == null ? UUID.randomUUID().toString() : (String) body.get("clientToken");
            return session(acc, clientToken, Boolean.TRUE.equals(body.get("requestUser")));
        }
        if (r.path.equals("/auth/refresh")) {
            String token = (String) body.get("accessToken");
            String clientToken = (String) body.get("clientToken");
            if (token == null || clientToken == null) return error(400, "IllegalArgumentException", "credentials can not be null.");
            Map<String, Object> claims = verify(token);
            Map<String, Object> acc = null;
            if (claims != null && clientHash(clientToken).equals(claims.get("ctk"))) {
                for (Object o : accounts) if (("ely|" + Json.obj(o).get("uuid")).equals(claims.get("sub"))) acc = Json.obj(o);
            }
            if (acc == null) return error(401, "ForbiddenOperationException", "Token does not exist.");
            return session(acc, clientToken, !Boolean.FALSE.equals(body.get("requestUser")));
        }
        // Only authenticate and refresh are served here; Ely.by's /auth/validate, /auth/invalidate
        // and /auth/signout get 404 from this stub.
        return StubServer.Res.notFound();
    }

    private static StubServer.Res session(Map<String, Object> acc, String clientToken, boolean requestUser) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        long life = acc.get("tokenLifetimeSeconds") == null ? 3600 : ((Number) acc.get("tokenLifetimeSeconds")).longValue();
        Map<String, Object> profile = Json.map("id", acc.get("uuid"), "name", acc.get("name"));
        Map<String, Object> res = Json.map(
                "accessToken", token(Json.map("ely-scopes", "minecraft_server_session", "iat", now, "exp", now + life,
                        "sub", "ely|" + acc.get("uuid"), "ctk", clientHash(clientToken), "jti", UUID.randomUUID().toString())),
                "clientToken", clientToken,
                "availableProfiles", Json.list(profile),
                "selectedProfile", profile);
        if (requestUser) res.put("user", Json.map("id", acc.get("uuid"), "username", acc.get("name"), "properties", Json.list()));
        return StubServer.Res.json(200, res);
    }

    private static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

    private static String clientHash(String clientToken) { return StubServer.hash("SHA-256", clientToken.getBytes(StandardCharsets.UTF_8)).substring(0, 16); }

    private static byte[] sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    /** header.payload.signature, base64url, HS256 with the data's secret. */
    private static String token(Map<String, Object> claims) throws Exception {
        String head = b64(Json.write(Json.map("alg", "HS256", "typ", "JWT")).getBytes(StandardCharsets.UTF_8))
                + "." + b64(Json.write(claims).getBytes(StandardCharsets.UTF_8));
        return head + "." + b64(sign(head));
    }

    /** The claims of a token this stand-in signed (expired ones included: refresh accepts them), else null. */
    private static Map<String, Object> verify(String token) {
        try {
            String[] p = token.split("\\.");
            if (p.length != 3 || !b64(sign(p[0] + "." + p[1])).equals(p[2])) return null;
            return Json.obj(Json.parse(new String(Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8)));
        } catch (Exception e) { return null; }
    }
}
