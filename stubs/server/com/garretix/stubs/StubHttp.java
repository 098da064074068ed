package com.garretix.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in: the one HTTP server on loopback port 80, and its HTTPS twin on 443 with the build's
 * self-made certificate (target/stub-tls.p12, trusted by the runs), behind every host name of
 * stubs/hosts (the JVM reads that file through -Djdk.net.hosts.file). Each stand-in API registers
 * a handler for its host; requests reach it by the Host header.
 */
public final class StubHttp {
    public interface Handler {
        /** The response body for a request, or null for 404. */
        byte[] handle(String path, String query, byte[] body) throws Exception;
    }

    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();
    private static HttpServer server;

    private StubHttp() {
    }

    public static synchronized void register(String host, Handler handler) throws IOException {
        HANDLERS.put(host, handler);
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 50);
            server.createContext("/", StubHttp::serve);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(tls()));
            https.createContext("/", StubHttp::serve);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
        }
    }

    private static SSLContext tls() throws IOException {
        try (InputStream in = new FileInputStream("target/stub-tls.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, "changeit".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "changeit".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceAll(":\\d+$", "");
        Handler handler = HANDLERS.get(host);
        byte[] out;
        int status = 200;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            out = handler == null ? null
                    : handler.handle(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(), body);
            if (out == null) {
                status = 404;
                out = "not found".getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    static JsonObject json(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        return text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }
}
