package stubs;

import static stubs.StubServers.query;
import static stubs.StubServers.send;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a farm's manager service: GET /manager/transport/front lists the farm's transporter
 * nodes, GET /manager/user/network/connect answers the network check. Both need the X-JWT-TOKEN
 * header. The node list is dataDir/manager/transporters.json when that file exists, otherwise one
 * node (id 1, group 1) at the transporter stand-in, with the same domain for domestic, intranet
 * and overseas (os*) transfer. Envelope: {code (0 = success), success, message, data}.
 */
public class ManagerStub {

    static final ObjectMapper MAPPER = new ObjectMapper();

    public static void register(HttpServer server, Path dataDir) {
        Path nodes = dataDir.resolve("manager").resolve("transporters.json");
        server.createContext("/manager/", ex -> handle(ex, nodes));
    }

    static void handle(HttpExchange ex, Path nodes) throws IOException {
        try {
            String token = ex.getRequestHeaders().getFirst("X-JWT-TOKEN");
            String path = ex.getRequestURI().getPath();
            if (token == null || token.isBlank()) {
                send(ex, 401, envelope(401, "missing X-JWT-TOKEN", null));
            } else if (path.equals("/manager/transport/front")) {
                send(ex, 200, envelope(0, "ok", Files.exists(nodes) ? MAPPER.readTree(nodes.toFile()) : List.of(defaultNode())));
            } else if (path.equals("/manager/user/network/connect")) {
                send(ex, 200, envelope(0, "ok", Map.of("connected", true)));
            } else {
                send(ex, 404, envelope(404, "no such path " + path, null));
            }
        } catch (Exception e) {
            send(ex, 500, envelope(500, e.toString(), null));
        } finally {
            ex.close();
        }
    }

    /**
     * 规则按文件大小（MB，两端包含）
     */
    static Map<String, Object> defaultNode() {
        String domain = "http://" + StubServers.HOST + ":" + StubServers.TRANSPORTER_PORT;
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("id", 1);
        node.put("group", 1);
        node.put("externalDomain", domain);
        node.put("intranetDomain", domain);
        node.put("osExternalDomain", domain);
        node.put("host", StubServers.HOST);
        node.put("FASPPort", StubServers.FASP_PORT);
        node.put("SSHPort", 33001);
        node.put("osHost", StubServers.HOST);
        node.put("osFASPPort", StubServers.FASP_PORT);
        node.put("osSSHPort", 33001);
        node.put("ruleList", List.of(Map.of("fileMinSize", 0, "fileMaxSize", 1024),
                Map.of("fileMinSize", 1024, "fileMaxSize", 1024L * 1024 * 1024)));
        return node;
    }

    static Map<String, Object> envelope(int code, String message, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("success", code == 0);
        m.put("message", message);
        m.put("data", data);
        return m;
    }
}
