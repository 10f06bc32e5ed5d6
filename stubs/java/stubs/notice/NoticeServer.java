// Stand-in for the vendor's notice server (http://notification.example:9000/Notification/...), which
// cannot be had: a small HTTP server that answers web/WebApi's two paths, GetServerStatus and
// GetServerNotification, with the JSON fields WebApi reads, from the data it is given. A test starts
// it on the port of WebApi's URL; the host name is pointed at this machine by the JVM setting
// -Djdk.net.hosts.file (pom.xml, src/test/resources/hosts), so no run reaches the real host.
package stubs.notice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class NoticeServer {
    private final HttpServer server;

    /**
     * Answers GetServerStatus with {"server_status": status} and GetServerNotification with
     * {"Message id": messageId, "message": message, "valid_date": validDate (seconds since 1970)}.
     */
    public static NoticeServer start(int port, String status, int messageId, String message, long validDate) throws IOException {
        try {
            return new NoticeServer(port, new JSONObject().put("server_status", status),
                    new JSONObject().put("Message id", messageId).put("message", message).put("valid_date", validDate));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private NoticeServer(int port, JSONObject status, JSONObject notification) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/Notification/GetServerStatus", exchange -> answer(exchange, status));
        server.createContext("/Notification/GetServerNotification", exchange -> answer(exchange, notification));
        server.start();
    }

    private static void answer(HttpExchange exchange, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
