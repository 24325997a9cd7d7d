// Stand-in for the SDK's servers (the feature-file host and the attribution server): a small HTTP
// server on loopback that serves the files of a folder (GET /name -> folder/name, else 404) and
// answers the attribution lookup from the folder's attribution.json.
package com.privotec.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

public class StubHttpServer {
    private final HttpServer server;
    private final File folder;

    /** Port 0 takes a free port. */
    public StubHttpServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serveFile);
        server.createContext("/attribution/gp/", this::lookUpAttribution);
        server.start();
    }

    /** "http://127.0.0.1:port". */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    /**
     * /attribution/gp/{appId}?mmp_id=...: the appId's entry of the data file folder/attribution.json
     * ({"appId": {"found": ..., "attributionEvent": {...}}}), else {"found":false}.
     */
    private void lookUpAttribution(HttpExchange exchange) throws IOException {
        String appId = exchange.getRequestURI().getPath().substring("/attribution/gp/".length());
        File data = new File(folder, "attribution.json");
        JSONObject entry;
        try {
            entry = data.isFile() ? new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).optJSONObject(appId) : null;
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = (entry == null ? "{\"found\":false}" : entry.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
