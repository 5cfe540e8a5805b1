// Stand-in for Fabric Loader's client entry point (the profile JSON's mainClass, in the stand-in fabric-loader
// jar): prints which loader starts the game, then starts the stand-in client with the same arguments.
package net.fabricmc.loader.impl.launch.knot;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KnotClient {
    private static String field(String resource, String key) {
        InputStream in = KnotClient.class.getResourceAsStream(resource);
        if (in == null) return "unknown";
        Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]+)\"").matcher(s.hasNext() ? s.next() : "");
        return m.find() ? m.group(1) : "unknown";
    }

    public static void main(String[] args) throws Exception {
        String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
        String loader = field("/fabric.mod.json", "version");
        System.out.println("[" + time + "] [main/INFO]: Loading Minecraft " + field("/version.json", "id") + " with Fabric Loader " + loader);
        System.out.println("[" + time + "] [main/INFO]: Fabric Loader " + loader + " (stand-in) started the game, FabricMcEmu=" + System.getProperty("FabricMcEmu"));
        Class.forName("net.minecraft.client.main.Main").getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
