/*
 * Stand-in for the resource service, a separate program that can't be had here. It answers the
 * two calls of ResourceServiceSender from data files: GET /resource/queryUser?username=U gives
 * data/users/U.json, GET /resource/queryDevInfo?username=U&dev=D gives data/devices/D.json; an
 * unknown user or device gives the JSON null. JDK only: java stubs/ResourceService.java PORT DIR
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class ResourceService {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8091");
        Path dir = Path.of(args.length > 1 ? args[1] : "stubs/data");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/resource/queryUser", ex -> answer(ex, dir.resolve("users"), query(ex).get("username")));
        server.createContext("/resource/queryDevInfo", ex -> answer(ex, dir.resolve("devices"), query(ex).get("dev")));
        server.start();
        System.out.println("resource stand-in on port " + port + ", data in " + dir.toAbsolutePath());
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void answer(HttpExchange ex, Path dir, String name) throws IOException {
        Path file = name == null || name.contains("/") || name.contains("..") ? null : dir.resolve(name + ".json");
        byte[] body = file != null && Files.isRegularFile(file) ? Files.readAllBytes(file)
                : "null".getBytes(StandardCharsets.UTF_8);
        System.out.println(ex.getRequestURI() + " -> " + (file != null && Files.isRegularFile(file) ? file : "null"));
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
