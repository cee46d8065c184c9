package com.velrelix;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

/** Starts the stand-in backend and XMPP servers (stubs/run-servers.sh) once per test JVM and points the app at them. */
public final class StandInServers {
    private static Properties env;

    public static synchronized Properties start() throws Exception {
        if (env == null) {
            File script = new File(System.getProperty("stubs.dir", "../stubs"), "run-servers.sh");
            File run = Files.createTempDirectory("stand-ins").toFile();
            run(script, "start", run);
            Properties started = new Properties();
            try (Reader reader = new FileReader(new File(run, "servers.env"))) {
                started.load(reader);
            }
            Runtime.getRuntime().addShutdownHook(new Thread(() -> run(script, "stop", run)));
            env = started;
        }
        System.setProperty("velrelix.server.url", env.getProperty("BACKEND_URL"));
        System.setProperty("velrelix.chat.host", env.getProperty("XMPP_HOST"));
        System.setProperty("velrelix.chat.port", env.getProperty("XMPP_PORT"));
        return env;
    }

    private static void run(File script, String mode, File runDir) {
        try {
            Process process = new ProcessBuilder("sh", script.getPath(), mode, runDir.getPath()).inheritIO().start();
            if (process.waitFor() != 0) throw new IllegalStateException(script + " " + mode + " failed");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
