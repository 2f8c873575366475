package com.pelvania.inovacemini.network;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the minimum-version server, which can't be had here: on a loopback port it answers
 * every GET with the status and the JSON of the body it was started with, for instance
 * {"version": {"TipsoiMiniAndroid": "1.6"}}.
 */
public class MinVersionServer {
    private final HttpServer server;

    public MinVersionServer(final int status, Object body) throws IOException {
        final byte[] json = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, json.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(json);
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/min-version";
    }

    public void stop() {
        server.stop(0);
    }
}
