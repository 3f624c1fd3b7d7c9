package com.tv;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Test helper: runs the media server stand-in (stubs/mediaserver/MediaServer.java) as a child process
 * on a free loopback port. A test of "server down" simply doesn't start it.
 */
public final class StubServer implements AutoCloseable {
    /** http://127.0.0.1:port, to point the app's server setting at. */
    public final String baseUrl;
    private final Process process;

    private StubServer(Process process, int port) {
        this.process = process;
        this.baseUrl = "http://127.0.0.1:" + port;
    }

    public static StubServer start() throws IOException, InterruptedException {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        File root = new File(System.getProperty("basedir", System.getProperty("user.dir")));
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/mediaserver/MediaServer.java", String.valueOf(port))
                .directory(root).inheritIO().start();
        StubServer server = new StubServer(process, port);
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (!process.isAlive()) {
                throw new IOException("MediaServer exited with " + process.exitValue());
            }
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
                return server;
            } catch (IOException notYet) {
                // not listening yet
            }
        }
        server.close();
        throw new IOException("MediaServer did not start on port " + port);
    }

    /** baseUrl + path, e.g. url("/api/playlist"). */
    public String url(String path) {
        return baseUrl + path;
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        if (!process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
    }
}
