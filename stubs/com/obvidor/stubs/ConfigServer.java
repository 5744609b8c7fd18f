/*
 * Stand-in for the config server (config.example), which can't be reached here. It serves
 * GET /cores.json from a given file on 127.0.0.1 at a free port (404 while the file is missing),
 * and routes the app's https://config.example/... requests to it through a URL stream handler
 * factory. URL takes one factory per JVM and Robolectric loads classes anew per sandbox, so the
 * factory is installed once and reads the current port from a system property.
 */
package com.obvidor.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ConfigServer implements AutoCloseable {

    private static final String PORT = "config.stub.port";
    private static final String ROUTED = "config.stub.routed";

    private final HttpServer server;

    public ConfigServer(Path file) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/cores.json", exchange -> {
            byte[] body = Files.exists(file) ? Files.readAllBytes(file) : null;
            int status = body == null ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK;
            exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            }
            exchange.close();
        });
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        route();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static synchronized void route() {
        if (System.getProperty(ROUTED) != null) return;
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Routed() : null);
        System.setProperty(ROUTED, "true");
    }

    /** Opens https://config.example/path?query as http://127.0.0.1:PORT/path?query. */
    private static final class Routed extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            if (!"config.example".equals(u.getHost())) throw new IOException("not routed: " + u.getHost());
            int port = Integer.parseInt(System.getProperty(PORT));
            return new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
        }
    }
}
