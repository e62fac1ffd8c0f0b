// Stand-in for the Filer server, which can't be had here: a small HTTP server on 127.0.0.1 that
// keeps each file POSTed to <base>/<account>/<file> in memory and returns it on GET, with 404
// where there is none. It stands in for the licence server too, so it never serves ".licensed":
// the licence server always refuses.
// Run: java stubs/server/filer/FilerServer.java [port]   (default 8080; base http://127.0.0.1:<port>/filer)
package filer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FilerServer {
    public static final String LICENCE_FILE = ".licensed";

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    public FilerServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/filer/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The stored file, or null. */
    public byte[] get(String account, String file) {
        return files.get(account + "/" + file);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring("/filer/".length()).split("/");
        String method = exchange.getRequestMethod();
        if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
            send(exchange, 400, "account and file expected");
        } else if (method.equals("POST")) {
            files.put(parts[0] + "/" + parts[1], exchange.getRequestBody().readAllBytes());
            send(exchange, 200, "stored");
        } else if (method.equals("GET")) {
            byte[] body = parts[1].equals(LICENCE_FILE) ? null : get(parts[0], parts[1]);
            if (body == null) send(exchange, 404, "not found");
            else send(exchange, 200, body);
        } else {
            send(exchange, 405, "GET or POST");
        }
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, text.getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        FilerServer server = new FilerServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Filer stand-in on http://127.0.0.1:" + server.getPort() + "/filer");
    }
}
