/*
 * Stand-in for the chat server's web host (ServerConfig.WEB_URL, the address CryptoUtils.majd18 gives), a server
 * of the real product that cannot be had here. A small HTTP server on loopback that keeps in memory what is
 * uploaded to it: a POST stores the request's bytes at its path, a GET serves them back (or, for a folder such as
 * a room's audio page, a list of links to what it holds), and a DELETE takes a stored file off. It takes no points.
 * Started in-process by what needs it (the start harness, the tests).
 */
package webhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;
import java.util.TreeMap;

import config.ServerConfig;

public class WebHost {

    private static HttpServer server;
    private static final Map<String, byte[]> files = new TreeMap<String, byte[]>();

    /** Starts the host at the configured address; a host already listening there is kept. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        URI uri = URI.create(ServerConfig.WEB_URL);
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), uri.getPort()), 0);
        } catch (BindException e) {
            return; // started by another class loader of this process
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] reply = answer(exchange.getRequestMethod(), path, read(exchange.getRequestBody()));
                exchange.getResponseHeaders().set("Content-Type", path.endsWith("/") || !path.contains(".") ? "text/html; charset=utf-8" : "application/octet-stream");
                exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
                if (reply != null) {
                    OutputStream out = exchange.getResponseBody();
                    out.write(reply);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
    }

    /** What the host answers to a request; null is "not found". */
    static synchronized byte[] answer(String method, String path, byte[] body) throws IOException {
        if ("POST".equals(method)) {
            files.put(path, body);
            return path.getBytes("UTF-8");
        }
        if ("DELETE".equals(method)) {
            return files.remove(path) == null ? null : new byte[0];
        }
        if (files.containsKey(path)) {
            return files.get(path);
        }
        String folder = path.endsWith("/") ? path : path + "/";
        StringBuilder page = new StringBuilder();
        for (String stored : files.keySet()) {
            if (stored.startsWith(folder)) {
                String name = stored.substring(folder.length());
                page.append("<a href=\"").append(folder).append(name).append("\">").append(name).append("</a><br>\n");
            }
        }
        return page.length() == 0 ? null : page.toString().getBytes("UTF-8");
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
