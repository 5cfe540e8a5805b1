// Stand-in for the Forge and NeoForge installers (the stand-in server packs one per loader version, with its
// version.json, install_profile.json and the loader's library jar under maven/). Run as the launcher runs them,
// "java -jar installer.jar --installClient <dir>" (Forge) or "--install-client <dir>" (NeoForge, optionally
// "--mirror <url>"), it needs <dir>/launcher_profiles.json like the real ones, writes
// <dir>/versions/<id>/<id>.json, copies maven/** to <dir>/libraries/ and exits with 0.
package net.minecraftforge.installer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unlike the real Forge and NeoForge installers, which also download the game and its libraries
 * and run the install profile's processors, this stub only copies files already packed in its own
 * jar.
 */
public class SimpleInstaller {
    private static String text(InputStream in) {
        Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static void copy(InputStream in, File dest) throws Exception {
        dest.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(dest);
        try {
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } finally {
            out.close();
            in.close();
        }
    }

    public static void main(String[] args) throws Exception {
        String target = null;
        boolean client = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--installClient") || args[i].equals("--install-client")) {
                client = true;
                if (i + 1 < args.length && !args[i + 1].startsWith("--")) target = args[++i];
            } else if (args[i].equals("--mirror") && i + 1 < args.length) {
                // The mirror URL is only printed; nothing is downloaded through it, whereas the
                // real NeoForge installer fetches libraries from it.
                System.out.println("Using mirror: " + args[++i]);
            }
        }
        if (!client) {
            System.out.println("Stand-in installer: only --installClient / --install-client [dir] is supported");
            System.exit(1);
        }
        File dir = new File(target == null ? "." : target).getAbsoluteFile();
        File jarFile = new File(SimpleInstaller.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        JarFile jar = new JarFile(jarFile);
        try {
            String profile = text(jar.getInputStream(jar.getEntry("install_profile.json")));
            String version = text(jar.getInputStream(jar.getEntry("version.json")));
            String id = field(version, "id");
            System.out.println("Installing " + field(profile, "profile") + " " + field(profile, "path") + " for Minecraft " + field(profile, "minecraft") + " (stand-in installer)");
            System.out.println("Target Directory: " + dir);
            if (!new File(dir, "launcher_profiles.json").exists()) {
                System.out.println("There is no minecraft launcher profile in \"" + dir + "\", you need to run the launcher first!");
                System.exit(1);
            }
            File json = new File(dir, "versions/" + id + "/" + id + ".json");
            System.out.println("Extracting json: " + json);
            copy(jar.getInputStream(jar.getEntry("version.json")), json);
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                JarEntry entry = e.nextElement();
                if (!entry.getName().startsWith("maven/") || entry.isDirectory()) continue;
                File lib = new File(dir, "libraries/" + entry.getName().substring("maven/".length()));
                System.out.println("Extracting library: " + lib);
                copy(jar.getInputStream(entry), lib);
            }
        } finally {
            jar.close();
        }
        System.out.println("Successfully installed client into launcher.");
        System.exit(0);
    }
}
