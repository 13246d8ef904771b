package stubs;

import com.fasterxml.jackson.core.type.TypeReference;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the desktop client's local HTTP service (xneo.exe): GET /userToken issues the
 * user's auth token ("xt.&lt;base64url userId&gt;.&lt;hmac&gt;", read back by {@link #userOf}),
 * PUT /resolve records progress updates (GET /stub/xneo/progress[?id=] lists them) and
 * GET /config/common/dirRule answers the rule text in dataDir/xneo/dirRule/&lt;taskId&gt;/&lt;softwareType&gt;.txt
 * (empty when there is none). Every call needs the userId header.
 */
public class XneoStub {

    static final String TOKEN_SECRET = "stub-xneo-secret";

    static final List<Map<String, Object>> PROGRESS = new CopyOnWriteArrayList<>();

    public static void register(HttpServer server, Path dataDir) {
        server.createContext("/userToken", ex -> {
            String userId = userId(ex);
            if (userId != null) {
                StubServers.send(ex, 200, token(userId));
            }
        });
        server.createContext("/resolve", XneoStub::progress);
        server.createContext("/config/common/dirRule", ex -> dirRule(ex, dataDir.resolve("xneo").resolve("dirRule")));
        server.createContext("/stub/xneo/progress", ex -> {
            String id = StubServers.query(ex).get("id");
            StubServers.send(ex, 200, PROGRESS.stream().filter(p -> id == null || id.equals(p.get("id"))).toList());
        });
    }

    public static String token(String userId) {
        return "xt." + Base64.getUrlEncoder().withoutPadding().encodeToString(userId.getBytes(StandardCharsets.UTF_8)) + "."
                + HexFormat.of().formatHex(ConsoleStub.hmac("HmacSHA256", TOKEN_SECRET, userId)).substring(0, 32);
    }

    /** The user a token was issued to, or null when it is not a token issued here. */
    public static String userOf(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3 || !parts[0].equals("xt")) {
            return null;
        }
        try {
            String userId = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            return token(userId).equals(token) ? userId : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static void progress(HttpExchange ex) throws IOException {
        String userId = userId(ex);
        if (userId == null) {
            return;
        }
        if (!"PUT".equals(ex.getRequestMethod())) {
            StubServers.send(ex, 405, "PUT only");
            return;
        }
        Map<String, Object> update = ConsoleStub.MAPPER.readValue(ex.getRequestBody(), new TypeReference<>() {
        });
        if (update.get("id") == null || update.get("state") == null) {
            StubServers.send(ex, 400, "id and state are required");
            return;
        }
        update.put("userId", userId);
        update.put("time", System.currentTimeMillis());
        PROGRESS.add(update);
        StubServers.send(ex, 200, "ok");
    }

    static void dirRule(HttpExchange ex, Path dir) throws IOException {
        if (userId(ex) == null) {
            return;
        }
        Map<String, String> query = StubServers.query(ex);
        Path file = ConsoleStub.safe(dir, query.get("taskId") + "/" + query.get("softwareType") + ".txt");
        Map<String, Object> sweater = new HashMap<>();
        sweater.put("success", file != null);
        sweater.put("code", file != null ? 200 : 400);
        sweater.put("msg", file != null ? "success" : "bad taskId");
        sweater.put("data", file != null && Files.exists(file) ? Files.readString(file).trim() : "");
        Map<String, Object> coat = new HashMap<>();
        coat.put("success", true);
        coat.put("message", "success");
        coat.put("data", sweater);
        StubServers.send(ex, 200, coat);
    }

    /** The userId header, or null after answering 400 when it is missing. */
    static String userId(HttpExchange ex) throws IOException {
        String userId = ex.getRequestHeaders().getFirst("userId");
        if (userId == null || userId.isBlank()) {
            StubServers.send(ex, 400, "userId header required");
            return null;
        }
        return userId;
    }
}
