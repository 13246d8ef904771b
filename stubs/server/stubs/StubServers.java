package stubs;

import com.sun.net.httpserver.HttpServer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the remote services the transfer service talks to (platform gateway with the hippo,
 * MQU and console APIs, farm manager, transporter node, storage host, desktop client and script
 * release server). Every server listens on loopback only; the program's settings point at these
 * ports. Files kept by the stand-ins live under the data folder (system property stub.data).
 */
public class StubServers {

    public static final String HOST = "127.0.0.1";
    public static final int PLATFORM_PORT = 18081;
    public static final int MANAGER_PORT = 18082;
    public static final int TRANSPORTER_PORT = 18083;
    public static final int STORAGE_PORT = 18084;
    public static final int RELEASE_PORT = 18085;
    public static final int XNEO_PORT = 46162;
    public static final int FASP_PORT = 33001;

    static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        start(Paths.get(System.getProperty("stub.data", "target/stub-data")).toAbsolutePath());
    }

    public static void start(Path data) throws IOException {
        HttpServer platform = server(PLATFORM_PORT);
        HippoStub.register(platform, data);
        MquStub.register(platform, data);
        ConsoleStub.register(platform, data);
        platform.start();
        HttpServer manager = server(MANAGER_PORT);
        ManagerStub.register(manager, data);
        manager.start();
        HttpServer transporter = server(TRANSPORTER_PORT);
        TransporterStub.register(transporter, data);
        transporter.start();
        HttpServer storage = server(STORAGE_PORT);
        StorageStub.register(storage, data);
        storage.start();
        HttpServer release = server(RELEASE_PORT);
        ReleaseStub.register(release, data);
        release.start();
        HttpServer xneo = server(XNEO_PORT);
        XneoStub.register(xneo, data);
        xneo.start();
    }

    static HttpServer server(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        return server;
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                String key = i < 0 ? pair : pair.substring(0, i);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] b ? b : body instanceof String s ? s.getBytes(StandardCharsets.UTF_8) : MAPPER.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", body instanceof byte[] ? "application/octet-stream"
                : body instanceof String ? "text/plain;charset=UTF-8" : "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
