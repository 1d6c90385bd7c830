/*
 * Serves fixed bodies over HTTP on the loopback address for the download tests; each path
 * registered with serve answers with status 200, the declared length, and the body in 1024-byte
 * slices.
 */
package com.ixlavan.s.offline;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * An HTTP server on this machine's loopback address, on a free port, that answers each path it
 * is given with a content type and a body, sent in slices with a pause between them.
 */
final class LocalServer implements AutoCloseable
{
    private final HttpServer server;

    LocalServer() throws IOException
    {
        // Port 0 makes the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    LocalServer serve(String path, String contentType, byte[] body, long pauseMillis)
    {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // A 65536-byte body goes out in 64 writes, and the pause follows every slice, the
                // last one included.
                for (int sent = 0; sent < body.length; sent += 1024) {
                    out.write(body, sent, Math.min(1024, body.length - sent));
                    out.flush();
                    Thread.sleep(pauseMillis);
                }
            } catch (IOException | InterruptedException ignored) {
                // the client went away
            }
        });
        return this;
    }

    String url(String path)
    {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close()
    {
        server.stop(0);
    }
}
