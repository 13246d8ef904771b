/*
 * Each /xneo-console call first maps X-AUTH-TOKEN to a user through XneoStub.userOf and answers
 * 401 without one; the path after the prefix then picks the branch. coat wraps every other reply
 * twice: an outer envelope that always reports success, around an inner one that carries the real
 * result. So a missing group or config still gives HTTP 200. Farm tokens are HS256 JWTs valid for
 * 12 hours, and verifyJwt checks them with a constant-time signature compare and an expiry test.
 * safe keeps file names built from query values inside their folder.
 */
package stubs;

import static stubs.StubServers.query;
import static stubs.StubServers.send;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the console API on the platform gateway (/xneo-console/...): farm transport tokens,
 * keep-alive, task groups, user common config and client-log upload policies. Callers must send
 * X-AUTH-TOKEN as issued by {@link XneoStub} (/userToken); the user id is read back from it.
 * Data on disk: console/groups/&lt;groupId&gt;.json (JSON array of
 * {"softId","pathRule","picturePath","environment":{...}}) and console/commonConfig/&lt;userId&gt;.json.
 * GET /stub/console/alive returns the keep-alive count.
 */
public class ConsoleStub {

    static final ObjectMapper MAPPER = new ObjectMapper();

    /** HS256 key of the farm JWTs; the farm manager stand-in can check them with {@link #verifyJwt}. */
    public static final String JWT_SECRET = "stub-farm-secret";

    static final String MANAGER_ENDPOINT = "http://" + StubServers.HOST + ":" + StubServers.MANAGER_PORT;

    static final AtomicInteger ALIVE = new AtomicInteger();
    static final Map<String, AtomicInteger> ALIVE_BY_USER = new ConcurrentHashMap<>();
    static final AtomicInteger RESOURCE_ID = new AtomicInteger();

    public static void register(HttpServer server, Path dataDir) {
        server.createContext("/xneo-console/", ex -> handle(ex, dataDir.resolve("console")));
        server.createContext("/stub/console/alive", ex -> send(ex, 200, Map.of("count", ALIVE.get(), "users", ALIVE_BY_USER)));
    }

    static void handle(HttpExchange ex, Path dir) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/xneo-console".length());
        Map<String, String> query = query(ex);
        String userId = XneoStub.userOf(ex.getRequestHeaders().getFirst("X-AUTH-TOKEN"));
        if (userId == null) {
            Map<String, Object> denied = new HashMap<>();
            denied.put("success", false);
            denied.put("message", "invalid X-AUTH-TOKEN");
            send(ex, 401, denied);
            return;
        }
        switch (path) {
            case "/transport/token" -> {
                String farmId = query.get("farmId");
                Map<String, Object> claims = new LinkedHashMap<>();
                claims.put("sub", userId);
                if (farmId != null) {
                    claims.put("farmId", Integer.valueOf(farmId));
                }
                long now = System.currentTimeMillis() / 1000;
                claims.put("iat", now);
                claims.put("exp", now + TimeUnit.HOURS.toSeconds(12));
                // a farm may name its own manager in console/farms/<farmId>, e.g. one that does not answer
                Path farm = dir.resolve("farms").resolve(String.valueOf(farmId));
                String endpoint = Files.exists(farm) ? Files.readString(farm).trim() : MANAGER_ENDPOINT;
                send(ex, 200, coat(true, "success", Map.of("token", jwt(claims), "endpoint", endpoint)));
            }
            case "/alive" -> {
                ALIVE.incrementAndGet();
                ALIVE_BY_USER.computeIfAbsent(userId, k -> new AtomicInteger()).incrementAndGet();
                send(ex, 200, coat(true, "success", null));
            }
            case "/groupInfos/xneo/v2" -> {
                Path file = safe(dir.resolve("groups"), query.get("groupId") + ".json");
                if (file == null || !Files.exists(file)) {
                    send(ex, 200, coat(false, "task group not found: " + query.get("groupId"), null));
                } else {
                    send(ex, 200, coat(true, "success", MAPPER.readValue(file.toFile(), new TypeReference<List<Object>>() {
                    })));
                }
            }
            case "/user/commonConfig" -> {
                Path file = safe(dir.resolve("commonConfig"), userId + ".json");
                if (file == null || !Files.exists(file)) {
                    send(ex, 200, coat(false, "no common config for user " + userId, null));
                } else {
                    Map<String, Object> config = MAPPER.readValue(file.toFile(), new TypeReference<Map<String, Object>>() {
                    });
                    config.put("productType", Integer.valueOf(query.get("productType")));
                    send(ex, 200, coat(true, "success", config));
                }
            }
            case "/client/log/upload" -> {
                long fileSize = Long.parseLong(query.get("fileSize"));
                String objectName = "clientLog/" + userId + "/" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                        + "-" + query.get("fileName");
                Map<String, Object> answer = StorageStub.issuePolicy(objectName, fileSize);
                answer.put("staticResourceId", RESOURCE_ID.incrementAndGet());
                send(ex, 200, answer);
            }
            default -> send(ex, 404, coat(false, "no such path " + path, null));
        }
    }

    /** Successful gateway envelope around the service envelope (success, message, data). */
    static Map<String, Object> coat(boolean success, String message, Object data) {
        Map<String, Object> sweater = new HashMap<>();
        sweater.put("success", success);
        sweater.put("message", message);
        sweater.put("data", data);
        Map<String, Object> coat = new HashMap<>();
        coat.put("success", true);
        coat.put("message", "success");
        coat.put("data", sweater);
        return coat;
    }

    static String jwt(Map<String, Object> claims) throws IOException {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(MAPPER.writeValueAsBytes(claims));
        return unsigned + "." + b64.encodeToString(hmac("HmacSHA256", JWT_SECRET, unsigned));
    }

    /** Claims of a farm JWT issued here, or null when the signature is wrong or it has expired. */
    public static Map<String, Object> verifyJwt(String jwt) {
        try {
            int last = jwt.lastIndexOf('.');
            byte[] expected = hmac("HmacSHA256", JWT_SECRET, jwt.substring(0, last));
            if (!java.security.MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(jwt.substring(last + 1)))) {
                return null;
            }
            Map<String, Object> claims = MAPPER.readValue(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), new TypeReference<>() {
            });
            return ((Number) claims.get("exp")).longValue() < System.currentTimeMillis() / 1000 ? null : claims;
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] hmac(String algorithm, String key, String data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** dir/name, or null when name would leave dir. */
    static Path safe(Path dir, String name) {
        Path file = dir.resolve(name).normalize();
        return file.startsWith(dir.normalize()) ? file : null;
    }
}
