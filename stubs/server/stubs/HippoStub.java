/*
 * handle and control are both static synchronized on HippoStub, so one exchange at a time touches
 * the shared maps. guarded turns any RuntimeException, such as a NumberFormatException from
 * asLong, into a 400 reply. Routes are the method plus the path after /renderhippo. POST /orders
 * makes an order numbered O<id>, with the first id 1001, and POST /jobs makes a job group and a
 * job from that order. PUT /groups merges the body's non-null fields into the group, stamps
 * submitTime and adds one sub job id, which GET /sub_missions/downloadable reports as true. GET
 * /groups/<id> returns the stored map, which is also what the control route fills directly. A
 * failed lookup comes back as HTTP 200 with code 1 inside the sweater, while an unknown route
 * gives 404.
 */
package stubs;

import static stubs.StubServers.query;
import static stubs.StubServers.send;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the farm's scheduler API on the platform gateway (/renderhippo/...): orders, resolve
 * jobs and their analysis results, job groups (submit, start render, upload progress), mission
 * detail, downloadable sub jobs and operation records. Everything is kept in memory; ids come from
 * one counter. Calls without X-AUTH-TOKEN get 401.
 * Control: POST /stub/hippo/job {"jobId","name","taskName","number","softwareType","taskId",
 * "farmId","submitTime","scenePath","realOutputPath","subIds":[..]} registers a job group by hand
 * (jobId generated when absent; submitTime defaults to now); GET /stub/hippo/state lists what was kept.
 */
public class HippoStub {

    static final ObjectMapper MAPPER = new ObjectMapper();
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final int FARM_ID = Integer.getInteger("stub.farmId", 1);

    static final AtomicLong IDS = new AtomicLong(1000);
    static final Map<Long, Map<String, Object>> ORDERS = new LinkedHashMap<>();
    static final Map<Long, Map<String, Object>> JOBS = new LinkedHashMap<>();
    // 作业组，即客户端的 job；内容就是 mission detail
    static final Map<Long, Map<String, Object>> GROUPS = new LinkedHashMap<>();
    static final List<Map<String, Object>> OPERATIONS = new ArrayList<>();

    public static void register(HttpServer server, Path dataDir) {
        server.createContext("/renderhippo/", guarded(HippoStub::handle));
        server.createContext("/stub/hippo/", guarded(HippoStub::control));
    }

    /** Bad input (e.g. a non-numeric id) gets 400 instead of a dropped connection. */
    static HttpHandler guarded(HttpHandler handler) {
        return ex -> {
            try {
                handler.handle(ex);
            } catch (RuntimeException e) {
                send(ex, 400, Map.of("success", false, "message", String.valueOf(e)));
            }
        };
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        String token = ex.getRequestHeaders().getFirst("X-AUTH-TOKEN");
        if (token == null || token.isBlank()) {
            send(ex, 401, Map.of("success", false, "message", "missing X-AUTH-TOKEN"));
            return;
        }
        String path = ex.getRequestURI().getPath().substring("/renderhippo".length());
        String route = ex.getRequestMethod() + " " + path;
        Map<String, Object> body = body(ex);
        switch (route) {
            case "POST /orders" -> {
                long orderId = IDS.incrementAndGet();
                Map<String, Object> order = new LinkedHashMap<>(body);
                order.put("orderId", orderId);
                order.put("number", "O" + orderId);
                order.put("farmId", FARM_ID);
                order.put("code", 0);
                ORDERS.put(orderId, order);
                send(ex, 200, coat(sweater(0, "success", order)));
            }
            case "POST /jobs" -> {
                Map<String, Object> order = ORDERS.get(asLong(body.get("orderId")));
                if (order == null) {
                    send(ex, 200, coat(sweater(1, "order not found: " + body.get("orderId"), null)));
                    return;
                }
                long groupId = IDS.incrementAndGet();
                long jobId = IDS.incrementAndGet();
                Map<String, Object> group = new LinkedHashMap<>();
                group.put("id", groupId);
                group.put("orderId", order.get("orderId"));
                group.put("number", order.get("number"));
                group.put("farmId", order.get("farmId"));
                group.put("taskId", body.get("taskId"));
                group.put("taskName", body.get("taskName"));
                group.put("softwareType", body.get("softwareType"));
                group.put("name", body.get("scenePath"));
                group.put("scenePath", body.get("scenePath"));
                group.put("subIds", new ArrayList<>());
                GROUPS.put(groupId, group);
                Map<String, Object> job = new LinkedHashMap<>(body);
                job.put("id", jobId);
                job.put("groupId", groupId);
                JOBS.put(jobId, job);
                send(ex, 200, coat(sweater(0, "success", Map.of("id", jobId, "groupId", groupId))));
            }
            case "PUT /jobs" -> {
                Map<String, Object> job = JOBS.get(asLong(body.get("id")));
                if (job == null) {
                    send(ex, 200, coat(sweater(1, "job not found: " + body.get("id"), null)));
                    return;
                }
                job.put("analysis", body);
                send(ex, 200, coat(sweater(0, "success", null)));
            }
            case "PUT /groups" -> {
                Map<String, Object> group = GROUPS.get(asLong(body.get("id")));
                if (group == null) {
                    send(ex, 200, coat(sweater(1, "group not found: " + body.get("id"), null)));
                    return;
                }
                body.remove("id");
                body.values().removeIf(Objects::isNull);
                group.putAll(body);
                group.put("submitTime", LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(TIME));
                // 提交后生成一个渲染子作业
                long subId = IDS.incrementAndGet();
                JOBS.put(subId, new LinkedHashMap<>(Map.of("id", subId, "groupId", group.get("id"))));
                subIds(group).add(subId);
                send(ex, 200, coat(sweater(0, "success", null)));
            }
            case "POST /groups/layer" -> groupUpdate(ex, body, "layer");
            case "PUT /groups/transmission" -> groupUpdate(ex, body, "transmission");
            case "POST /c_missions/operation" -> {
                OPERATIONS.add(body);
                send(ex, 200, coat(sweater(0, "success", null)));
            }
            case "GET /sub_missions/downloadable" -> {
                Map<String, Object> group = GROUPS.get(asLong(query(ex).get("id")));
                if (group == null) {
                    send(ex, 200, coat(sweater(1, "group not found: " + query(ex).get("id"), null)));
                    return;
                }
                Map<String, Object> idsMap = new LinkedHashMap<>();
                for (Object subId : subIds(group)) {
                    idsMap.put(String.valueOf(subId), true);
                }
                send(ex, 200, coat(sweater(0, "success", Map.of("code", 0, "idsMap", idsMap))));
            }
            default -> {
                Map<String, Object> group = path.startsWith("/groups/") && "GET".equals(ex.getRequestMethod())
                        ? GROUPS.get(asLong(path.substring("/groups/".length()))) : null;
                if (group != null) {
                    send(ex, 200, coat(sweater(0, "success", group)));
                } else if (path.startsWith("/groups/")) {
                    send(ex, 200, coat(sweater(1, "group not found: " + path, null)));
                } else {
                    send(ex, 404, Map.of("success", false, "message", "no such path " + route));
                }
            }
        }
    }

    static void groupUpdate(HttpExchange ex, Map<String, Object> body, String key) throws IOException {
        Map<String, Object> group = GROUPS.get(asLong(body.get("id")));
        if (group == null) {
            send(ex, 200, coat(sweater(1, "group not found: " + body.get("id"), null)));
            return;
        }
        group.put(key, body);
        send(ex, 200, coat(sweater(0, "success", null)));
    }

    static synchronized void control(HttpExchange ex) throws IOException {
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        if ("POST /stub/hippo/job".equals(route)) {
            Map<String, Object> group = body(ex);
            Object jobId = group.remove("jobId");
            long id = jobId == null ? IDS.incrementAndGet() : asLong(jobId);
            group.put("id", id);
            group.putIfAbsent("submitTime", LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(TIME));
            group.putIfAbsent("subIds", new ArrayList<>());
            GROUPS.put(id, group);
            send(ex, 200, group);
        } else if ("GET /stub/hippo/state".equals(route)) {
            send(ex, 200, Map.of("orders", ORDERS.values(), "jobs", JOBS.values(), "groups", GROUPS.values(),
                    "operations", OPERATIONS));
        } else {
            send(ex, 404, Map.of("message", "no such path " + route));
        }
    }

    @SuppressWarnings("unchecked")
    static List<Object> subIds(Map<String, Object> group) {
        return (List<Object>) group.get("subIds");
    }

    static Long asLong(Object value) {
        return value == null ? null : Long.valueOf(value.toString());
    }

    /** Gateway envelope {success, message, data} around the service result. */
    static Map<String, Object> coat(Map<String, Object> sweater) {
        Map<String, Object> coat = new HashMap<>();
        coat.put("success", true);
        coat.put("message", "success");
        coat.put("data", sweater);
        return coat;
    }

    /** Service result {success, code, msg, data}; code 0 is success. */
    static Map<String, Object> sweater(int code, String msg, Object data) {
        Map<String, Object> sweater = new HashMap<>();
        sweater.put("success", code == 0);
        sweater.put("code", code);
        sweater.put("msg", msg);
        sweater.put("data", data);
        return sweater;
    }

    static Map<String, Object> body(HttpExchange ex) throws IOException {
        byte[] bytes = ex.getRequestBody().readAllBytes();
        return bytes.length == 0 ? new LinkedHashMap<>() : MAPPER.readValue(bytes, new TypeReference<LinkedHashMap<String, Object>>() {
        });
    }
}
