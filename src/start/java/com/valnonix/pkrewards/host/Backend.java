package com.valnonix.pkrewards.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Runs stubs/backend/server.py on a free port of this machine and points the JVM's HTTP proxy
 * setting at it, so the hosts the app names reach it.
 */
public class Backend implements AutoCloseable {

    private final Process process;

    public Backend(File data) throws IOException {
        process = new ProcessBuilder("python3", "stubs/backend/server.py", "--data", data.getPath())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String ready = out.readLine();
        if (ready == null || !ready.startsWith("listening on "))
            throw new IOException("backend did not start: " + ready);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", ready.substring("listening on ".length()));
        System.setProperty("http.nonProxyHosts", "");
    }

    public Backend() throws IOException {
        this(new File("stubs/backend/data.json"));
    }

    @Override
    public void close() {
        process.destroy();
    }
}
