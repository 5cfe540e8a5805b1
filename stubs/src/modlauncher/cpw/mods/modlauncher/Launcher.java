// Stand-in for ModLauncher, the main class that the stand-in Forge and NeoForge installers write into the loader's
// version JSON (it sits in the loader's library jar): prints which loader starts the game, from the --fml.*
// arguments, then starts the stand-in client with the same arguments.
package cpw.mods.modlauncher;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Launcher {
    public static void main(String[] args) throws Exception {
        Map<String, String> fml = new HashMap<String, String>();
        for (int i = 0; i + 1 < args.length; i++) if (args[i].startsWith("--")) fml.put(args[i].substring(2), args[i + 1]);
        String loader = fml.containsKey("fml.neoForgeVersion") ? "NeoForge " + fml.get("fml.neoForgeVersion") : "Forge " + fml.get("fml.forgeVersion");
        String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
        System.out.println("[" + time + "] [main/INFO]: ModLauncher running: args " + Arrays.toString(args));
        System.out.println("[" + time + "] [main/INFO]: Launching target '" + fml.get("launchTarget") + "': Minecraft "
                + fml.get("fml.mcVersion") + " with " + loader + " (stand-in)");
        Class.forName("net.minecraft.client.main.Main").getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
