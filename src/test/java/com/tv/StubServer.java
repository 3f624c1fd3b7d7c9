/*
 * Starts the stub media server as a separate java process before a test class or test and kills it
 * afterwards. before() chooses a port, launches the child and polls until it accepts connections,
 * and only then sets baseUrl; url() and get() depend on that. after() stops the child, first
 * politely and then by force.
 */
package com.tv;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;

/**
 * Test helper: runs the media server stand-in (stubs/mediaserver/MediaServer.java) as a child process
 * on a free loopback port, for a test class as its rule:
 * {@code @ClassRule public static final StubServer server = new StubServer();} (as a @Rule, one for each test).
 * A test of "server down" points the app at a closed port instead (TestSupport.pointAtClosedPort).
 * Its output is discarded: a child holding the test JVM's pipes would keep Maven waiting if that JVM died.
 */
public final class StubServer extends ExternalResource {
    /** http://127.0.0.1:port, to point the app's server setting at; set once the server runs. */
    public String baseUrl;
    /**
     * The child started by before(); after() assumes it is set.
     */
    private Process process;

    @Override
    protected void before() throws IOException, InterruptedException {
        int port;
        // Port 0 lets the system pick a free port; the socket closes when the try block ends, so
        // the child can bind that number.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // Maven sets basedir to the project directory; without it the working directory is used.
        // The relative script path is resolved from this directory.
        File root = new File(System.getProperty("basedir", System.getProperty("user.dir")));
        // Uses the java launcher of the JVM running the test, which runs a single source file
        // directly; the port is its only argument.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/mediaserver/MediaServer.java", String.valueOf(port))
                .directory(root).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls every 100 ms for up to 60 s. An early exit of the child is reported with its exit
        // code instead of waiting out the full time.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (!process.isAlive()) {
                throw new IOException("MediaServer exited with " + process.exitValue());
            }
            try (Socket socket = new Socket()) {
                // A successful connect within 500 ms means the child is listening.
                socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
                baseUrl = "http://127.0.0.1:" + port;
                return;
            } catch (IOException notYet) {
                // not listening yet
            }
        }
        // Stops the child before failing, so a server that is slow to start is not left running.
        after();
        throw new IOException("MediaServer did not start on port " + port);
    }

    /** baseUrl + path, e.g. url("/api/playlist"). */
    public String url(String path) {
        // Adds no separator, so the path must begin with "/".
        return baseUrl + path;
    }

    /** The server's own answer to this path. */
    public String get(String path) throws IOException {
        // Reads the whole body as UTF-8; a failed request throws IOException.
        try (InputStream in = new URL(url(path)).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Override
    protected void after() {
        // Asks the child to stop, allows 5 s, then forces it. If interrupted, it forces the stop
        // and sets the interrupt flag again so callers can still see it.
        process.destroy();
        try {
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor();
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }
}
