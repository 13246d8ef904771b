package stubs;

import static stubs.StubServers.query;
import static stubs.StubServers.send;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.input.BoundedInputStream;

/**
 * Stand-in for a farm's transporter node: the node API of TransporterApi and the transfer API of
 * the transport SDK (com.fenvitor.transport.DefaultClient). Everything is read from and written to
 * dataDir/transporter:
 * results/<groupId>/[<subJobId>/][thumbnail/]<path>  result files a user places (resultType 2 under thumbnail/);
 * resources/<key>  net-disk resource files (downloaded by key); objects/<key> + meta/<key>.json  uploads;
 * multipart/<uploadId>/  unfinished uploads; downloaded.log, plans.log  what the program reported.
 * Ids are derived from the path relative to results/ or resources/ (root = 0), so they are stable.
 * Every call needs in X-JWT-TOKEN a farm JWT of ConsoleStub; a missing, forged or expired one answers 403, code "11".
 * Envelope: {code ("0" = success), message, successful, data}. Stub-only: GET /stub/downloaded, GET /stub/ids.
 * Uploads of the ascp stand-in (stubs/aspera/ascp) arrive on the FASP port the manager stand-in lists.
 */
public class TransporterStub {

    static final ObjectMapper MAPPER = new ObjectMapper();

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    final Path results;
    final Path resources;
    final Path objects;
    final Path meta;
    final Path multipart;
    final Path downloadedLog;
    final Path plansLog;

    TransporterStub(Path root) throws IOException {
        results = Files.createDirectories(root.resolve("results"));
        resources = Files.createDirectories(root.resolve("resources"));
        objects = Files.createDirectories(root.resolve("objects"));
        meta = Files.createDirectories(root.resolve("meta"));
        multipart = Files.createDirectories(root.resolve("multipart"));
        downloadedLog = root.resolve("downloaded.log");
        plansLog = root.resolve("plans.log");
    }

    public static void register(HttpServer server, Path dataDir) {
        try {
            TransporterStub stub = new TransporterStub(dataDir.resolve("transporter"));
            server.createContext("/", stub::handle);
            ServerSocket listener = new ServerSocket(StubServers.FASP_PORT, 50, InetAddress.getByName(StubServers.HOST));
            Thread fasp = new Thread(() -> stub.fasp(listener), "transporter-fasp");
            fasp.setDaemon(true);
            fasp.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex);
            if (path.startsWith("/transporter/file/")) {
                presigned(ex, Long.parseLong(path.substring("/transporter/file/".length())), q);
                return;
            }
            if (path.equals("/stub/downloaded")) {
                send(ex, 200, downloaded());
                return;
            }
            if (path.equals("/stub/ids")) {
                send(ex, 200, Map.of("results", ids(results), "resources", ids(resources)));
                return;
            }
            String token = ex.getRequestHeaders().getFirst("X-JWT-TOKEN");
            if (token == null || ConsoleStub.verifyJwt(token) == null) {
                send(ex, 403, envelope("11", "token missing or expired", null));
                return;
            }
            if (ex.getRequestMethod().equals("GET") && path.equals("/transport/object")) {
                serve(ex, under(resources, q.get("key")));
                return;
            }
            Object data = switch (ex.getRequestMethod() + " " + path) {
                case "GET /transporter/network/connect" -> Map.of("connected", true);
                case "GET /transporter/resource/sub" -> resourceChildren(find(resources, Long.parseLong(q.get("id"))));
                case "GET /transporter/resource/stat" -> resourceStat(find(resources, Long.parseLong(q.get("id"))));
                case "POST /transporter/resource/mkdir" -> mkdir(body(ex));
                case "PUT /transporter/resource/delete" -> delete(body(ex));
                case "POST /transporter/resource/plan" -> append(plansLog, body(ex));
                case "GET /transporter/result/detail" -> resultModel(find(results, Long.parseLong(q.get("id"))), base(ex), true, downloadedIds());
                case "GET /transporter/result/sub" -> resultChildren(ex, q);
                case "GET /transporter/result/job" -> resultFiles(ex, Long.parseLong(q.get("groupId"))).stream()
                        .filter(m -> m.get("jobId").equals(Long.parseLong(q.get("jobId"))) && m.get("resultType").equals(Integer.parseInt(q.get("type"))))
                        .collect(Collectors.toList());
                case "GET /transporter/result/group" -> resultFiles(ex, Long.parseLong(q.get("groupId"))).stream()
                        .filter(m -> (Long) m.get("id") > Long.parseLong(q.get("id")))
                        .limit(Integer.parseInt(q.get("count"))).collect(Collectors.toList());
                case "PUT /transporter/result/downloaded" -> append(downloadedLog, body(ex));
                case "PUT /transporter/result/downloaded/batch" -> downloadedBatch(body(ex));
                case "POST /transport/login" -> null;
                case "POST /transport/objects/exists" -> exists(body(ex));
                case "POST /transport/multipart/stat" -> stat(body(ex));
                case "POST /transport/multipart/init" -> init(body(ex), q);
                case "PUT /transport/multipart/part" -> part(ex, q);
                case "POST /transport/multipart/complete" -> complete(q.get("uploadId"));
                case "PUT /transport/object" -> putObject(ex, q);
                default -> throw new StubError(404, "404", "no such path " + ex.getRequestMethod() + " " + path);
            };
            send(ex, 200, envelope("0", "ok", data));
        } catch (StubError e) {
            send(ex, e.status, envelope(e.code, e.getMessage(), null));
        } catch (Exception e) {
            send(ex, 500, envelope("500", e.toString(), null));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- net-disk resources

    List<Map<String, Object>> resourceChildren(Path dir) throws IOException {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Path child : children(dir)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id(resources, child));
            m.put("name", child.getFileName().toString());
            m.put("size", Files.isDirectory(child) ? 0L : Files.size(child));
            m.put("type", Files.isDirectory(child) ? "1" : "0");
            list.add(m);
        }
        return list;
    }

    Map<String, Object> resourceStat(Path file) throws IOException {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id(resources, file));
        m.put("name", file.getFileName().toString());
        m.put("size", Files.isDirectory(file) ? 0L : Files.size(file));
        m.put("key", rel(resources, file));
        return m;
    }

    Map<String, Object> mkdir(JsonNode body) throws IOException {
        Path dir = Files.createDirectories(under(find(resources, body.path("parentId").asLong()), body.path("name").asText()));
        return Map.of("id", id(resources, dir));
    }

    Map<String, Object> delete(JsonNode body) throws IOException {
        int count = 0;
        for (JsonNode id : body.path("ids")) {
            Path target = find(resources, id.asLong());
            try (Stream<Path> walk = Files.walk(target)) {
                for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(p);
                    count++;
                }
            }
        }
        return Map.of("count", count);
    }

    // ---------------------------------------------------------------- result files

    /**
     * results/<groupId>/[<subJobId>/][thumbnail/]<path>; a numeric first folder names the sub job.
     */
    Map<String, Object> resultModel(Path file, String base, boolean withUrl, Set<Long> downloaded) throws IOException {
        String[] seg = rel(results, file).split("/");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id(results, file));
        m.put("name", file.getFileName().toString());
        if (Files.isDirectory(file)) {
            m.put("type", "1");
            return m;
        }
        long groupId = Long.parseLong(seg[0]);
        long jobId = groupId;
        int i = 1;
        if (seg.length - i > 1 && seg[i].matches("\\d+")) {
            jobId = Long.parseLong(seg[i++]);
        }
        int resultType = 1;
        if (seg.length - i > 1 && seg[i].equals("thumbnail")) {
            resultType = 2;
            i++;
        }
        long id = (Long) m.get("id");
        m.put("path", String.join("/", List.of(seg).subList(i, seg.length)));
        m.put("size", Files.size(file));
        m.put("type", "0");
        m.put("resultType", resultType);
        m.put("storage", 1);
        m.put("isDownload", downloaded.contains(id) ? 1 : 0);
        m.put("preSignedUrl", withUrl ? base + "/transporter/file/" + id + "?expires=" + (System.currentTimeMillis() / 1000 + 3600) : null);
        m.put("groupId", groupId);
        m.put("jobId", jobId);
        m.put("createTime", LocalDateTime.ofInstant(Files.getLastModifiedTime(file).toInstant(), ZoneId.systemDefault()).format(TIME));
        return m;
    }

    /**
     * 一个任务的全部结果文件，按 id 升序
     */
    List<Map<String, Object>> resultFiles(HttpExchange ex, long groupId) throws IOException {
        Path group = results.resolve(String.valueOf(groupId));
        if (!Files.isDirectory(group)) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> list = new ArrayList<>();
        Set<Long> downloaded = downloadedIds();
        try (Stream<Path> walk = Files.walk(group)) {
            for (Path p : walk.filter(Files::isRegularFile).toList()) {
                list.add(resultModel(p, base(ex), true, downloaded));
            }
        }
        list.sort(Comparator.comparing(m -> (Long) m.get("id")));
        return list;
    }

    List<Map<String, Object>> resultChildren(HttpExchange ex, Map<String, String> q) throws IOException {
        int type = Integer.parseInt(q.get("type"));
        List<Map<String, Object>> list = new ArrayList<>();
        Set<Long> downloaded = downloadedIds();
        for (Path child : children(find(results, Long.parseLong(q.get("id"))))) {
            Map<String, Object> m = resultModel(child, base(ex), "1".equals(q.get("preSignedUrl")), downloaded);
            if (Files.isDirectory(child) || m.get("resultType").equals(type)) {
                list.add(m);
            }
        }
        return list.stream().limit(Integer.parseInt(q.get("count"))).collect(Collectors.toList());
    }

    void presigned(HttpExchange ex, long id, Map<String, String> q) throws IOException {
        if (q.get("expires") == null || Long.parseLong(q.get("expires")) < System.currentTimeMillis() / 1000) {
            throw new StubError(403, "403", "url expired");
        }
        serve(ex, find(results, id));
    }

    Object downloadedBatch(JsonNode body) throws IOException {
        for (JsonNode id : body.path("ids")) {
            ObjectNode line = MAPPER.createObjectNode();
            line.set("id", id);
            line.set("jobGroupId", body.path("jobGroupId"));
            append(downloadedLog, line);
        }
        return null;
    }

    List<JsonNode> downloaded() throws IOException {
        List<JsonNode> list = new ArrayList<>();
        if (Files.exists(downloadedLog)) {
            for (String line : Files.readAllLines(downloadedLog)) {
                list.add(MAPPER.readTree(line));
            }
        }
        return list;
    }

    Set<Long> downloadedIds() throws IOException {
        return downloaded().stream().map(n -> n.path("id").asLong()).collect(Collectors.toSet());
    }

    // ---------------------------------------------------------------- transfer API of the SDK

    Map<String, Object> exists(JsonNode body) throws IOException {
        Set<String> held = new HashSet<>();
        try (Stream<Path> walk = Files.walk(meta)) {
            for (Path p : walk.filter(Files::isRegularFile).toList()) {
                String hash = MAPPER.readTree(p.toFile()).path("hash").asText();
                if (!hash.isEmpty()) {
                    held.add(hash);
                }
            }
        }
        Set<Integer> idSet = new HashSet<>();
        Set<String> hashSet = new HashSet<>();
        for (JsonNode m : body.path("metaList")) {
            Path object = under(objects, m.path("key").asText());
            Path stored = under(meta, m.path("key").asText() + ".json");
            if (Files.isRegularFile(object) && Files.size(object) == m.path("size").asLong() && Files.exists(stored)
                    && MAPPER.readTree(stored.toFile()).path("hash").asText().equals(m.path("hash").asText())) {
                idSet.add(m.path("id").asInt());
            }
            if (held.contains(m.path("hash").asText())) {
                hashSet.add(m.path("hash").asText());
            }
        }
        return Map.of("idSet", idSet, "hashSet", hashSet);
    }

    Map<String, Object> stat(JsonNode body) throws IOException {
        Set<String> completed = new HashSet<>();
        Map<String, List<Integer>> parts = new TreeMap<>();
        for (JsonNode idNode : body.path("ids")) {
            String id = idNode.asText();
            Path dir = under(multipart, id);
            if (!Files.exists(dir.resolve("upload.json"))) {
                continue;
            }
            if (MAPPER.readTree(dir.resolve("upload.json").toFile()).path("completed").asBoolean()) {
                completed.add(id);
            } else {
                parts.put(id, children(dir).stream().map(p -> p.getFileName().toString())
                        .filter(n -> n.matches("\\d+")).map(Integer::valueOf).sorted().toList());
            }
        }
        return Map.of("completedSet", completed, "partsMap", parts);
    }

    String init(JsonNode body, Map<String, String> q) throws IOException {
        String uploadId = UUID.randomUUID().toString().replace("-", "");
        ObjectNode upload = ((ObjectNode) body).put("partSize", Long.parseLong(q.get("partSize")))
                .put("channel", q.get("channel")).put("completed", false);
        under(objects, upload.path("key").asText()); // 校验 key
        Path dir = Files.createDirectories(multipart.resolve(uploadId));
        MAPPER.writeValue(dir.resolve("upload.json").toFile(), upload);
        return uploadId;
    }

    Object part(HttpExchange ex, Map<String, String> q) throws Exception {
        Path dir = under(multipart, q.get("uploadId"));
        if (!Files.exists(dir.resolve("upload.json"))) {
            throw new StubError(404, "404", "no such upload " + q.get("uploadId"));
        }
        JsonNode upload = MAPPER.readTree(dir.resolve("upload.json").toFile());
        int number = Integer.parseInt(q.get("partNumber"));
        long partSize = upload.path("partSize").asLong();
        long length = Math.min(partSize, upload.path("size").asLong() - (number - 1) * partSize);
        // 收满才算收到该分片：中断（暂停）的请求不留半截分片，否则 stat 会把它当作已完成
        Path tmp = dir.resolve(number + "." + UUID.randomUUID());
        try {
            receive(ex, tmp);
            if (Files.size(tmp) != length) {
                throw new StubError(400, "400", "part " + number + " incomplete");
            }
            Files.move(tmp, dir.resolve(String.valueOf(number)), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(tmp);
        }
        return null;
    }

    Object complete(String uploadId) throws IOException {
        Path dir = under(multipart, uploadId);
        ObjectNode upload = (ObjectNode) MAPPER.readTree(dir.resolve("upload.json").toFile());
        long size = upload.path("size").asLong();
        long partSize = upload.path("partSize").asLong();
        Path object = under(objects, upload.path("key").asText());
        Files.createDirectories(object.getParent());
        Path tmp = object.resolveSibling(object.getFileName() + "." + uploadId);
        try (OutputStream out = Files.newOutputStream(tmp)) {
            for (long part = 1; (part - 1) * partSize < size; part++) {
                Path p = dir.resolve(String.valueOf(part));
                if (!Files.exists(p)) {
                    throw new StubError(400, "400", "part " + part + " missing");
                }
                Files.copy(p, out);
            }
        }
        if (Files.size(tmp) != size) {
            Files.delete(tmp);
            throw new StubError(400, "400", "size mismatch");
        }
        Files.move(tmp, object, StandardCopyOption.REPLACE_EXISTING);
        writeMeta(upload.deepCopy().without(List.of("partSize", "completed")));
        for (Path p : children(dir)) {
            if (!p.getFileName().toString().equals("upload.json")) {
                Files.delete(p);
            }
        }
        MAPPER.writeValue(dir.resolve("upload.json").toFile(), upload.put("completed", true));
        return null;
    }

    Object putObject(HttpExchange ex, Map<String, String> q) throws Exception {
        Path object = under(objects, q.get("key"));
        Files.createDirectories(object.getParent());
        Path tmp = object.resolveSibling(object.getFileName() + ".put");
        receive(ex, tmp);
        if (Files.size(tmp) != Long.parseLong(q.get("size"))) {
            Files.delete(tmp);
            throw new StubError(400, "400", "size mismatch");
        }
        Files.move(tmp, object, StandardCopyOption.REPLACE_EXISTING);
        ObjectNode m = MAPPER.createObjectNode().put("key", q.get("key")).put("size", Long.parseLong(q.get("size")))
                .put("hash", q.get("hash")).put("hashType", q.get("hashType")).put("channel", q.get("channel"));
        m.put("lastModifiedTime", q.get("modifyTime") == null ? null : Long.valueOf(q.get("modifyTime")));
        writeMeta(m);
        return null;
    }

    /**
     * 收 ascp 替身的上传：key (UTF)、size (long)、文件内容；存好后回 "ok"，否则回错误
     */
    void fasp(ServerSocket listener) {
        ExecutorService pool = Executors.newCachedThreadPool();
        while (true) {
            try {
                Socket socket = listener.accept();
                pool.execute(() -> receiveFasp(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    void receiveFasp(Socket socket) {
        try (socket; DataInputStream in = new DataInputStream(socket.getInputStream());
             DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
            String answer = "ok";
            try {
                Path object = under(objects, in.readUTF());
                long size = in.readLong();
                Files.createDirectories(object.getParent());
                Path tmp = object.resolveSibling(object.getFileName() + ".fasp");
                Files.copy(BoundedInputStream.builder().setInputStream(in).setMaxCount(size).get(), tmp, StandardCopyOption.REPLACE_EXISTING);
                if (Files.size(tmp) != size) {
                    Files.delete(tmp);
                    throw new StubError(400, "400", "size mismatch");
                }
                Files.move(tmp, object, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                answer = e.toString();
            }
            out.writeUTF(answer);
        } catch (IOException ignored) {
            // ascp 已断开
        }
    }

    void writeMeta(ObjectNode m) throws IOException {
        Path file = under(meta, m.path("key").asText() + ".json");
        Files.createDirectories(file.getParent());
        MAPPER.writeValue(file.toFile(), m);
    }

    /**
     * 保存请求体（gzip 时解压），带 Content-MD5 时校验
     */
    void receive(HttpExchange ex, Path target) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        try (InputStream body = new DigestInputStream(in, md5)) {
            Files.copy(body, target, StandardCopyOption.REPLACE_EXISTING);
        }
        String expected = ex.getRequestHeaders().getFirst("Content-MD5");
        if (expected != null && !expected.equals(Base64.getEncoder().encodeToString(md5.digest()))) {
            Files.delete(target);
            throw new StubError(400, "md5", "Content-MD5 mismatch");
        }
    }

    // ---------------------------------------------------------------- helpers

    static long id(Path root, Path p) {
        String rel = rel(root, p);
        return rel.isEmpty() ? 0 : UUID.nameUUIDFromBytes(rel.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits() & 0x7fffffffL;
    }

    static String rel(Path root, Path p) {
        return root.relativize(p).toString().replace('\\', '/');
    }

    static Path find(Path root, long id) throws IOException {
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(p -> id(root, p) == id).findFirst()
                    .orElseThrow(() -> new StubError(404, "404", "no such id " + id));
        }
    }

    static List<Map<String, Object>> ids(Path root) throws IOException {
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(p -> !p.equals(root)).sorted()
                    .map(p -> Map.<String, Object>of("id", id(root, p), "path", rel(root, p), "dir", Files.isDirectory(p)))
                    .collect(Collectors.toList());
        }
    }

    static List<Path> children(Path dir) throws IOException {
        try (Stream<Path> list = Files.list(dir)) {
            return list.sorted().toList();
        }
    }

    /**
     * key 解析到 root 下，越出 root 的拒绝
     */
    static Path under(Path root, String key) {
        Path p = root.resolve(key.replaceAll("^/+", "")).normalize();
        if (!p.startsWith(root) || p.equals(root)) {
            throw new StubError(400, "400", "bad key " + key);
        }
        return p;
    }

    static synchronized Object append(Path log, JsonNode line) throws IOException {
        Files.writeString(log, MAPPER.writeValueAsString(line) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        try (Stream<String> lines = Files.lines(log)) {
            return Map.of("id", lines.count());
        }
    }

    /**
     * 支持单段 Range: bytes=a-b
     */
    static void serve(HttpExchange ex, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            throw new StubError(404, "404", "no such file");
        }
        long size = Files.size(file);
        long start = 0;
        long end = size - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        int status = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", 2);
            start = Long.parseLong(se[0]);
            end = se[1].isEmpty() ? size - 1 : Math.min(Long.parseLong(se[1]), size - 1);
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        long length = end - start + 1;
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(status, length == 0 ? -1 : length);
        try (InputStream in = Files.newInputStream(file); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(start);
            byte[] buffer = new byte[64 * 1024];
            long left = length;
            int n;
            while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    static String base(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host");
    }

    static JsonNode body(HttpExchange ex) throws IOException {
        return MAPPER.readTree(ex.getRequestBody());
    }

    static Map<String, Object> envelope(String code, String message, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("message", message);
        m.put("successful", "0".equals(code));
        m.put("data", data);
        return m;
    }

    static class StubError extends RuntimeException {
        final int status;
        final String code;

        StubError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
