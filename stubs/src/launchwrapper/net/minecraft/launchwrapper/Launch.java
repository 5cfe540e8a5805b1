// Stand-in for LaunchWrapper (net.minecraft:launchwrapper), the main class of old versions such as 1.5.2:
// prints the tweak class it would use and starts the stand-in client with the same arguments.
package net.minecraft.launchwrapper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Launch {
    public static void main(String[] args) throws Exception {
        String tweak = "net.minecraft.launchwrapper.VanillaTweaker";
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--tweakClass")) tweak = args[i + 1];
        System.out.println("[" + new SimpleDateFormat("HH:mm:ss").format(new Date()) + "] [main/INFO]: Using tweak class name " + tweak);
        Class.forName("net.minecraft.client.main.Main").getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
