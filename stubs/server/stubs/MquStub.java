package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the message queue API on the platform gateway (/rendermqu/messages): GET polls the
 * unacknowledged messages of a product/event queue (at most 50, oldest first), PUT with id acks one.
 * Calls without X-AUTH-TOKEN get 401. Messages are kept in memory.
 * Control: POST /stub/mqu/message?product=1&amp;event=directional with the message content, e.g.
 * {"type":"OUTPUT_RESULT","id":&lt;jobId&gt;,"subId":&lt;subJobId&gt;,"isKey":0}, queues it and returns
 * {"id"}; GET /stub/mqu/acked lists the acked messages.
 */
public class MquStub {

    static final AtomicLong IDS = new AtomicLong();
    // id -> {id, product, event, message}
    static final Map<Long, Map<String, Object>> QUEUE = new LinkedHashMap<>();
    static final List<Map<String, Object>> ACKED = new ArrayList<>();

    public static void register(HttpServer server, Path dataDir) {
        server.createContext("/rendermqu/messages", HippoStub.guarded(MquStub::messages));
        server.createContext("/stub/mqu/", HippoStub.guarded(MquStub::control));
    }

    static synchronized void messages(HttpExchange ex) throws IOException {
        String token = ex.getRequestHeaders().getFirst("X-AUTH-TOKEN");
        if (token == null || token.isBlank()) {
            StubServers.send(ex, 401, Map.of("success", false, "message", "missing X-AUTH-TOKEN"));
            return;
        }
        Map<String, String> query = StubServers.query(ex);
        String product = query.get("product");
        String event = query.get("event");
        if ("GET".equals(ex.getRequestMethod())) {
            List<Map<String, Object>> messages = new ArrayList<>();
            for (Map<String, Object> queued : QUEUE.values()) {
                if (messages.size() < 50 && queued.get("product").equals(product) && queued.get("event").equals(event)) {
                    messages.add(Map.of("id", queued.get("id"), "message", queued.get("message")));
                }
            }
            StubServers.send(ex, 200, HippoStub.coat(HippoStub.sweater(0, "success", messages)));
        } else if ("PUT".equals(ex.getRequestMethod()) && query.get("id") != null) {
            Long id = Long.valueOf(query.get("id"));
            Map<String, Object> queued = QUEUE.get(id);
            boolean acked = ACKED.stream().anyMatch(m -> m.get("id").equals(id));
            if (queued != null && queued.get("product").equals(product) && queued.get("event").equals(event)) {
                QUEUE.remove(id);
                queued.put("ackTime", System.currentTimeMillis());
                ACKED.add(queued);
                StubServers.send(ex, 200, HippoStub.coat(HippoStub.sweater(0, "success", null)));
            } else if (acked) {
                StubServers.send(ex, 200, HippoStub.coat(HippoStub.sweater(0, "already acked", null)));
            } else {
                StubServers.send(ex, 200, HippoStub.coat(HippoStub.sweater(1, "message not found: " + id, null)));
            }
        } else {
            StubServers.send(ex, 405, Map.of("success", false, "message", "unsupported " + ex.getRequestMethod()));
        }
    }

    static synchronized void control(HttpExchange ex) throws IOException {
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        if ("POST /stub/mqu/message".equals(route)) {
            Map<String, String> query = StubServers.query(ex);
            long id = IDS.incrementAndGet();
            Map<String, Object> queued = new LinkedHashMap<>();
            queued.put("id", id);
            queued.put("product", query.getOrDefault("product", "1"));
            queued.put("event", query.getOrDefault("event", "directional"));
            queued.put("message", HippoStub.body(ex));
            QUEUE.put(id, queued);
            StubServers.send(ex, 200, Map.of("id", id));
        } else if ("GET /stub/mqu/acked".equals(route)) {
            StubServers.send(ex, 200, ACKED);
        } else {
            StubServers.send(ex, 404, Map.of("message", "no such path " + route));
        }
    }
}
