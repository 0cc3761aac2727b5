/*
 * Stand-in for the meeting portal (a web server): serves the login page on 127.0.0.1.
 */
package jp.ne.melriro.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the meeting portal (the web server that serves the login page). It listens on
 * 127.0.0.1 and answers every path with the login page file, whose script enters a room through
 * the page's AndroidObject bridge (JSLoginInterface). A test may set another reply body, e.g.
 * "error:..." as the portal sends when it refuses a login.
 */
public class PortalServer {

    /** The page file, relative to the working directory (the project directory under Maven). */
    private static final String DEFAULT_PAGE = "stubs/portal/login.html";

    private final int m_port;
    private HttpServer m_server = null;
    private volatile String m_reply = null;

    /**
     * @param port the port to listen on, 0 for any free port
     */
    public PortalServer(int port) {
        m_port = port;
    }

    /**
     * Starts listening.
     * @return the portal's URL
     */
    public String start() throws IOException {
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), m_port), 0);
        m_server.createContext("/", this::handle);
        m_server.start();
        return url();
    }

    public void stop() {
        if (m_server != null) {
            m_server.stop(0);
            m_server = null;
        }
    }

    public String url() {
        return "http://127.0.0.1:" + m_server.getAddress().getPort() + "/";
    }

    /**
     * Sets the body sent for every request; null sends the login page again.
     */
    public void setReply(String reply) {
        m_reply = reply;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply = m_reply;
        byte[] body;
        try {
            body = reply != null ? reply.getBytes(StandardCharsets.UTF_8)
                    : Files.readAllBytes(Paths.get(DEFAULT_PAGE));
        } catch (IOException e) {
            // The page file is missing or unreadable.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_INTERNAL_ERROR, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
