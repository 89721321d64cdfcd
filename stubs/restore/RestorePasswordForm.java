/*
 * Stand-in for the chat server's password-restore web form (ServerConfig.RESTORE_PASSWORD_URL), a
 * sign-in service of the real server that cannot be had here. A small HTTP server on loopback that
 * takes the form's POST (fields email, codm, codr, cod, codx) and answers in plain text from what it
 * received; it sends no mail. Started in-process by what needs it (the start harness, the tests).
 */
package restore;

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
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import config.ServerConfig;

public class RestorePasswordForm {

    private static HttpServer server;

    /** Starts the form at the configured address; a form already listening there is kept. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        URI uri = URI.create(ServerConfig.RESTORE_PASSWORD_URL);
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), uri.getPort()), 0);
        } catch (BindException e) {
            return; // started by another class loader of this process
        }
        server.createContext(uri.getPath(), new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status = 200;
                String reply;
                if (!"POST".equals(exchange.getRequestMethod())) {
                    status = 405;
                    reply = "Use POST";
                } else {
                    reply = answer(form(exchange.getRequestBody()));
                }
                byte[] body = reply.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    static String answer(Map<String, String> form) {
        String email = form.get("email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return "Not a valid e-mail address: " + (email == null ? "" : email);
        }
        return "A link to restore the password was sent to " + email;
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
