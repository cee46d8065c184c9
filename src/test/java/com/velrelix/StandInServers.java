package com.velrelix;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Points the app's settings (system properties, shared by every class loader) at the stand-in backend and XMPP
 * servers, before any application is created: those named by -Dstand-ins.env=&lt;run dir&gt;/servers.env, or else
 * ones started here with stubs/run-servers.sh and stopped when the JVM exits.
 */
public final class StandInServers {

    public static synchronized void start() throws Exception {
        String envFile = System.getProperty("stand-ins.env");
        if (envFile == null) {
            File script = new File(System.getProperty("stubs.dir", "../stubs"), "run-servers.sh");
            // Each run gets its own temporary directory, where the script writes servers.env.
            File run = Files.createTempDirectory("stand-ins").toFile();
            run(script, "start", run);
            // The servers stop at JVM exit. A failure there is thrown inside the hook.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> run(script, "stop", run)));
            envFile = new File(run, "servers.env").getPath();
            // Recorded so later calls in this JVM skip starting.
            System.setProperty("stand-ins.env", envFile);
        }
        Properties env = new Properties();
        try (Reader reader = new FileReader(envFile)) {
            env.load(reader);
        }
        // System properties are used because they are shared by every class loader, including
        // Robolectric's sandbox.
        System.setProperty("velrelix.server.url", env.getProperty("BACKEND_URL"));
        System.setProperty("velrelix.chat.host", env.getProperty("XMPP_HOST"));
        System.setProperty("velrelix.chat.port", env.getProperty("XMPP_PORT"));
        // Appended directly, so BACKEND_URL must end with "/".
        System.setProperty("brabelor.api.url", env.getProperty("BACKEND_URL") + "adsync/");
    }

    private static void run(File script, String mode, File runDir) {
        try {
            // The script's output goes to the test log, and a non-zero exit fails the start.
            Process process = new ProcessBuilder("sh", script.getPath(), mode, runDir.getPath()).inheritIO().start();
            if (process.waitFor() != 0) throw new IllegalStateException(script + " " + mode + " failed");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
