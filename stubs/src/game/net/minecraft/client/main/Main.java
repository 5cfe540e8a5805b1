// Stand-in for the Minecraft client: the client jar that the stand-in server serves for every version.
// It prints game-like log lines (user, version, game directory, every argument, the JVM arguments) on stdout and a
// warning on stderr, then runs until it is stopped (SIGTERM ends it with 143, as the real game). Crash mode: a file
// "crash-now" in the game directory (its text, if any, is the description), or the environment variable
// STUBS_GAME_CRASH, makes it write crash-reports/crash-<date>-client.txt with a "Description:" line and exit with 1.
// Old versions (started through the stand-in launchwrapper with -Dhttp.proxyHost) read the resource list through
// the launcher's legacy resource proxy, as 1.5.2 did.
package net.minecraft.client.main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Main {
    private static String time() { return new SimpleDateFormat("HH:mm:ss").format(new Date()); }

    static void log(PrintStream out, String thread, String level, String msg) {
        out.println("[" + time() + "] [" + thread + "/" + level + "]: " + msg);
        out.flush();
    }

    private static String read(InputStream in) {
        if (in == null) return "";
        Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new LinkedHashMap<String, String>();
        List<String> positional = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("--")) {
                boolean hasValue = i + 1 < args.length && !args[i + 1].startsWith("--");
                opts.put(args[i].substring(2), hasValue ? args[++i] : "true");
            } else positional.add(args[i]);
        }
        // Versions before 1.6 take the user name and session as the first two plain arguments.
        String user = opts.containsKey("username") ? opts.get("username") : positional.isEmpty() ? "Player" : positional.get(0);
        Matcher m = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"").matcher(read(Main.class.getResourceAsStream("/version.json")));
        String version = m.find() ? m.group(1) : "unknown";
        String gameDir = opts.containsKey("gameDir") ? opts.get("gameDir") : new File(".").getAbsoluteFile().getParent();

        log(System.out, "main", "INFO", "Setting user: " + user);
        log(System.out, "main", "INFO", "Minecraft " + version + " (stand-in client)"
                + (opts.containsKey("version") ? ", launched as version " + opts.get("version") : "")
                + (opts.containsKey("versionType") ? " (" + opts.get("versionType") + ")" : ""));
        log(System.out, "main", "INFO", "Game directory: " + gameDir);
        log(System.out, "main", "INFO", "Assets directory: " + opts.get("assetsDir")
                + (opts.containsKey("assetIndex") ? ", asset index: " + opts.get("assetIndex") : ""));
        log(System.out, "main", "INFO", "Arguments: " + Arrays.toString(args));
        log(System.out, "main", "INFO", "JVM arguments: " + ManagementFactory.getRuntimeMXBean().getInputArguments());
        log(System.out, "main", "INFO", "Java " + System.getProperty("java.version") + " at " + System.getProperty("java.home"));
        log(System.err, "Render thread", "WARN", "Stand-in client: no window is opened and no world is loaded");

        if (System.getProperty("http.proxyHost") != null) legacyResources();

        File crashNow = new File(gameDir, "crash-now");
        String crash = System.getenv("STUBS_GAME_CRASH");
        if (crashNow.isFile()) crash = read(new java.io.FileInputStream(crashNow)).trim();
        if (crash != null) crash(gameDir, crash.isEmpty() ? "Manually triggered debug crash" : crash);

        log(System.out, "Render thread", "INFO", "Backend library: LWJGL version 3.3.1 (stand-in)");
        log(System.out, "Render thread", "INFO", "Sound engine started");
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() { log(System.out, "Render thread", "INFO", "Stopping!"); }
        }));
        new CountDownLatch(1).await();
    }

    /** What 1.5.2 did at start: list the resources from Amazon S3, which the launcher's proxy answers. */
    private static void legacyResources() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://s3.amazonaws.com/MinecraftResources/").openConnection();
            String xml = read(c.getInputStream());
            int keys = xml.split("<Key>", -1).length - 1;
            log(System.out, "Resource download thread", "INFO", "Resource list: " + keys + " entries (HTTP " + c.getResponseCode() + ")");
        } catch (Exception e) {
            log(System.err, "Resource download thread", "WARN", "Resource list failed: " + e);
        }
    }

    private static void crash(String gameDir, String description) throws Exception {
        Date now = new Date();
        File dir = new File(gameDir, "crash-reports");
        dir.mkdirs();
        File report = new File(dir, "crash-" + new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(now) + "-client.txt");
        Writer w = new OutputStreamWriter(new FileOutputStream(report), StandardCharsets.UTF_8);
        try {
            w.write("---- Minecraft Crash Report ----\n// Who set us up the TNT?\n\nTime: " + now + "\nDescription: " + description
                    + "\n\njava.lang.Throwable: " + description + "\n\tat net.minecraft.client.main.Main.main(Main.java)\n");
        } finally {
            w.close();
        }
        log(System.out, "Render thread", "FATAL", "Reported exception thrown!");
        System.out.println("#@!@# Game crashed! Crash report saved to: #@!@# " + report.getAbsolutePath());
        System.exit(1);
    }
}
