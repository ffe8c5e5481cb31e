/*
 * Runs stubs/server.py as a child process over a data folder and sets the JVM's HTTP proxy
 * properties to it, so requests to any host reach that server.
 */
package obnobex.mactechinteractiv.obnobex;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Starts stubs/server.py on a free loopback port with the given data folder and makes it the
 * JVM's HTTP proxy, so that every host that the app names reaches it.
 */
final class StandInServer implements AutoCloseable {

    private final Process process;

    StandInServer(String data) throws Exception {
        // Port 0 lets the server pick a free port; readLine waits for its first line, whose last
        // word is that port.
        process = new ProcessBuilder("python3", "stubs/server.py", "0", data).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", line.substring(line.lastIndexOf(' ') + 1));
    }

    @Override
    public void close() {
        process.destroy();
    }
}
