package stubs;

import com.fasterxml.jackson.core.type.TypeReference;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the object storage host: the browser-style form POST (key, policy, AccessKeyId,
 * signature, expire, file) with an upload policy issued by {@link ConsoleStub}. The policy is
 * base64 JSON {"expiration","conditions":[{"key":k},["content-length-range",0,max]]}, signed
 * base64(HmacSHA1(secret, policy)). Accepted files are stored at dataDir/storage/&lt;key&gt;.
 */
public class StorageStub {

    static final String ACCESS_KEY_ID = "stub-access-key";
    static final String ACCESS_KEY_SECRET = "stub-access-secret";
    static final String HOST = "http://" + StubServers.HOST + ":" + StubServers.STORAGE_PORT;

    public static void register(HttpServer server, Path dataDir) {
        server.createContext("/", ex -> upload(ex, dataDir.resolve("storage")));
    }

    /** Upload form fields for one object of at most maxSize bytes, valid one hour. */
    static Map<String, Object> issuePolicy(String objectName, long maxSize) throws IOException {
        long expire = Instant.now().getEpochSecond() + 3600;
        Map<String, Object> document = Map.of("expiration", Instant.ofEpochSecond(expire).toString(),
                "conditions", List.of(Map.of("key", objectName), List.of("content-length-range", 0, maxSize)));
        String policy = Base64.getEncoder().encodeToString(ConsoleStub.MAPPER.writeValueAsBytes(document));
        Map<String, Object> form = new HashMap<>();
        form.put("host", HOST);
        form.put("domain", HOST);
        form.put("accessKeyId", ACCESS_KEY_ID);
        form.put("objectName", objectName);
        form.put("policy", policy);
        form.put("signature", Base64.getEncoder().encodeToString(ConsoleStub.hmac("HmacSHA1", ACCESS_KEY_SECRET, policy)));
        form.put("expire", String.valueOf(expire));
        return form;
    }

    static void upload(HttpExchange ex, Path dir) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            StubServers.send(ex, 405, "POST only");
            return;
        }
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!m.find()) {
            StubServers.send(ex, 400, "multipart/form-data expected");
            return;
        }
        Map<String, byte[]> form = multipart(ex.getRequestBody().readAllBytes(), m.group(1));
        String key = text(form, "key");
        String policy = text(form, "policy");
        byte[] file = form.get("file");
        String error = null;
        if (key == null || policy == null || file == null) {
            error = "key, policy and file are required";
        } else if (!ACCESS_KEY_ID.equals(text(form, "AccessKeyId"))) {
            error = "unknown AccessKeyId";
        } else if (!Base64.getEncoder().encodeToString(ConsoleStub.hmac("HmacSHA1", ACCESS_KEY_SECRET, policy)).equals(text(form, "signature"))) {
            error = "signature does not match policy";
        } else if (text(form, "expire") != null && Long.parseLong(text(form, "expire")) < Instant.now().getEpochSecond()) {
            error = "expired";
        } else {
            error = checkPolicy(ConsoleStub.MAPPER.readValue(Base64.getDecoder().decode(policy), new TypeReference<>() {
            }), key, file.length);
        }
        Path target = key == null ? null : ConsoleStub.safe(dir, key);
        if (error == null && target == null) {
            error = "bad key";
        }
        if (error != null) {
            StubServers.send(ex, 403, error);
            return;
        }
        Files.createDirectories(target.getParent());
        Files.write(target, file);
        StubServers.send(ex, 204, "");
    }

    static String checkPolicy(Map<String, Object> document, String key, long size) {
        if (Instant.parse((String) document.get("expiration")).isBefore(Instant.now())) {
            return "policy expired";
        }
        for (Object condition : (List<?>) document.get("conditions")) {
            if (condition instanceof Map<?, ?> c && c.containsKey("key") && !key.equals(c.get("key"))) {
                return "key not allowed by policy";
            }
            if (condition instanceof List<?> l && "content-length-range".equals(l.get(0))
                    && (size < ((Number) l.get(1)).longValue() || size > ((Number) l.get(2)).longValue())) {
                return "file size " + size + " outside policy range";
            }
        }
        return null;
    }

    static String text(Map<String, byte[]> form, String name) {
        byte[] value = form.get(name);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /** Form parts by name; each part body lies between its blank line and the next CRLF--boundary. */
    static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            }
            start = next;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
