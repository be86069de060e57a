/*
 * A stand-in for the account server that UidClient talks to under https://<host>/uid/: a plain
 * sign-in service written from UidClient's calls, not the real one. Sessions live in memory. It
 * serves HTTPS with the key that javax.net.ssl.keyStore names (the build makes one with keytool).
 * Run on its own from the project's root: see README.md.
 */
package uidserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public class UidServer {
    /** Its own NFC modes list, which differs from the bundled default. */
    public static final String MODES = "PPSE\nPSE\nVISA\nMASTERCARD\nAMEX\nMIR";
    private static final String SESSION = "uid_session";

    private final HttpsServer server;
    private final String host;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /** The headers of the last request served. */
    public volatile Headers lastHeaders;

    /** Starts listening at host, given as "localhost:port". */
    public UidServer(String host) throws Exception {
        this.host = host;
        URI uri = URI.create("https://" + host);
        server = HttpsServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/uid/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        lastHeaders = headers;
        String session = cookie(headers.getFirst("Cookie"));
        int status = 200;
        String type = "text/plain";
        byte[] body = new byte[0];
        switch (exchange.getRequestURI().getPath()) {
            case "/uid/login_email":
                String query = exchange.getRequestURI().getRawQuery();
                status = login(exchange, param(query, "email"), param(query, "token"));
                break;
            case "/uid/login_token_g":
                status = login(exchange, headers.getFirst("token"));
                break;
            case "/uid/check":
                if (sessions.contains(session)) {
                    type = "application/json";
                    body = ("{\"level\":\"0\",\"img\":\"https://" + host + "/uid/card.png\"}")
                            .getBytes(StandardCharsets.UTF_8);
                } else {
                    status = 401;
                }
                break;
            case "/uid/logout":
                sessions.remove(session);
                break;
            case "/uid/nfc_modes":
                if (!md5(MODES).equals(headers.getFirst("md5")))
                    body = MODES.getBytes(StandardCharsets.UTF_8);
                break;
            case "/uid/card.png":
                type = "image/png";
                body = Files.readAllBytes(Paths.get("stubs", "uidserver", "card.png"));
                break;
            default:
                status = 404;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Starts a session when every credential is given and not empty, else 401. */
    private int login(HttpExchange exchange, String... credentials) {
        for (String credential : credentials)
            if (credential == null || credential.isEmpty())
                return 401;
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION + "=" + session + "; Path=/");
        return 200;
    }

    private static String cookie(String header) {
        if (header != null)
            for (String pair : header.split(";\\s*"))
                if (pair.startsWith(SESSION + "="))
                    return pair.substring(SESSION.length() + 1);
        return "";
    }

    private static String param(String query, String name) {
        if (query != null)
            for (String pair : query.split("&"))
                if (pair.startsWith(name + "="))
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        return null;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        new UidServer(args[0]);
        System.out.println("Account server stand-in at https://" + args[0] + "/uid/");
    }
}
