package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the app's account and sync web service (the login and sync addresses of
 * com.pelvevan.m.endpoints.ApiUrls), which can't be had. AppConfig's "sync_server" preference
 * points the app here. It keeps the accounts (name and the MD5 of the password that the app
 * sends) and each account's uploaded fields in memory, and answers:
 * <ul>
 * <li>GET /api/user?name=&psw=: "0" logged in, "1" wrong password, "2" new account made;</li>
 * <li>GET /api/sync?name=&psw=: the account's fields as one JSON object of strings, "" when
 * nothing was uploaded;</li>
 * <li>POST /api/sync (form) name, psw and fields: stores the fields (an empty one keeps the
 * stored value); with op=delete it deletes the account.</li>
 * </ul>
 * A sync or post with an unknown name or a wrong password gets 403.
 * Start: {@code java -cp target/classes syncserver.SyncServer [port]} (default 8080).
 */
public class SyncServer {

    private static class Account {
        final String password;
        final Map<String, String> fields = new LinkedHashMap<>();

        Account(String password) {
            this.password = password;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final HttpServer server;

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public SyncServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/user", exchange -> handle(exchange, true));
        server.createContext("/api/sync", exchange -> handle(exchange, false));
        server.start();
    }

    /** The address to give the app's "sync_server" preference. */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, boolean login) throws IOException {
        boolean post = "POST".equals(exchange.getRequestMethod());
        String query = post ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parseForm(query);
        String name = params.remove("name");
        String password = params.remove("psw");
        int status = 200;
        String body = "";
        synchronized (accounts) {
            Account account = name == null ? null : accounts.get(name);
            if (name == null || name.isEmpty() || password == null || password.isEmpty()) {
                status = 400;
            } else if (login) {
                if (account == null) {
                    accounts.put(name, new Account(password));
                    body = "2";
                } else {
                    body = account.password.equals(password) ? "0" : "1";
                }
            } else if (account == null || !account.password.equals(password)) {
                status = 403;
            } else if (!post) {
                body = account.fields.isEmpty() ? "" : toJson(account.fields);
            } else if ("delete".equals(params.get("op"))) {
                accounts.remove(name);
            } else {
                for (Map.Entry<String, String> field : params.entrySet()) {
                    if (!field.getValue().isEmpty()) account.fields.put(field.getKey(), field.getValue());
                }
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> params = new HashMap<>();
        if (text == null || text.isEmpty()) return params;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String toJson(Map<String, String> fields) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (json.length() > 1) json.append(',');
            quote(json, field.getKey());
            json.append(':');
            quote(json, field.getValue());
        }
        return json.append('}').toString();
    }

    private static void quote(StringBuilder json, String text) {
        json.append('"');
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < 0x20) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        json.append('"');
    }

    public static void main(String[] args) throws IOException {
        SyncServer server = new SyncServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Sync server at " + server.getAddress() + " (set AppConfig's \"sync_server\" to it)");
    }
}
