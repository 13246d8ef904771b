// Stand-in for the maker's transport SDK: HTTP client of one transporter node.
package com.fenvitor.transport;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fenvitor.transport.aspera.AsperaConfig;
import com.fenvitor.transport.common.auth.DefaultCredentialProvider;
import com.fenvitor.transport.common.auth.TokenCredentials;
import com.fenvitor.transport.event.DefaultProgressListener;
import com.fenvitor.transport.exception.TransportException;
import com.fenvitor.transport.model.DownloadFileRequest;
import com.fenvitor.transport.model.DownloadFileResult;
import com.fenvitor.transport.model.ExistsObjectsRequest;
import com.fenvitor.transport.model.ExistsObjectsResult;
import com.fenvitor.transport.model.GenericResult;
import com.fenvitor.transport.model.LoginRequest;
import com.fenvitor.transport.model.Meta;
import com.fenvitor.transport.model.StatMultipartRequest;
import com.fenvitor.transport.model.StatMultipartResult;
import com.fenvitor.transport.model.TransmitEngine;
import com.fenvitor.transport.model.UploadFileRequest;
import com.fenvitor.transport.model.UploadFileResult;
import com.google.common.util.concurrent.RateLimiter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Node transfer API (envelope {code, message, data}, code "0" = success):
 * POST /transport/login, POST /transport/objects/exists, POST /transport/multipart/stat,
 * POST /transport/multipart/init?partSize=&channel= (body Meta, data uploadId),
 * PUT /transport/multipart/part?uploadId=&partNumber=, POST /transport/multipart/complete?uploadId=,
 * PUT /transport/object?key=&size=&hash=&hashType=&modifyTime=&channel=, GET /transport/object?key=.
 */
public class DefaultClient {

    private static final Logger log = LoggerFactory.getLogger(DefaultClient.class);

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    private static final String PAUSED = "paused";

    private static final int BUFFER = 64 * 1024;

    private final DefaultCredentialProvider credentialProvider;

    private final ClientConfiguration config;

    public DefaultClient(DefaultCredentialProvider credentialProvider, ClientConfiguration config) {
        this.credentialProvider = credentialProvider;
        this.config = config;
    }

    public ClientConfiguration getConfig() {
        return config;
    }

    public void refreshCredentials(TokenCredentials credentials) {
        credentialProvider.setCredentials(credentials);
    }

    public GenericResult<Void> login(LoginRequest request) {
        return call("POST", "/transport/login", request, new TypeReference<>() {});
    }

    public GenericResult<ExistsObjectsResult> existsObjects(ExistsObjectsRequest request) {
        return call("POST", "/transport/objects/exists", request, new TypeReference<>() {});
    }

    public GenericResult<StatMultipartResult> statMultipart(StatMultipartRequest request) {
        return call("POST", "/transport/multipart/stat", request, new TypeReference<>() {});
    }

    /**
     * 整个文件一次 PUT
     */
    public UploadFileResult putObject(UploadFileRequest request) {
        if (request.getTransmitEngine() == TransmitEngine.ASPERA) {
            return ascp(request);
        }
        UploadFileResult result = new UploadFileResult();
        try {
            long size = request.getSize();
            request.getProgressListener().start(size, 0);
            HttpURLConnection conn = open(url("/transport/object?" + query("key", request.getPath(), "size", size,
                    "hash", request.getHash(), "hashType", request.getHashType(), "modifyTime", request.getModifyTime(),
                    "channel", request.getChannel())), "PUT", true);
            send(conn, request, 0, size);
            read(conn, new TypeReference<GenericResult<Void>>() {});
        } catch (TransportException e) {
            return stopped(e, result);
        } catch (IOException e) {
            throw new TransportException("io", e.toString());
        }
        result.setSuccessful(true);
        result.setKey(request.getPath());
        return result;
    }

    /**
     * 分片上传；启用断点时检查点记录 uploadId，续传时以转发器已收到的分片为准
     */
    public UploadFileResult uploadFile(UploadFileRequest request) {
        if (request.getTransmitEngine() == TransmitEngine.ASPERA) {
            return ascp(request);
        }
        UploadFileResult result = new UploadFileResult();
        long size = request.getSize();
        long partSize = request.getPartSize();
        int partCount = (int) ((size + partSize - 1) / partSize);
        Path checkpoint = request.isEnableCheckpoint() ? Paths.get(request.getCheckpointFile()) : null;
        UploadCheckpoint current = new UploadCheckpoint(null, request.getPath(), size, request.getModifyTime(), partSize);
        Set<Integer> done = ConcurrentHashMap.newKeySet();
        String uploadId = null;
        boolean completed = false;
        try {
            UploadCheckpoint saved = readCheckpoint(checkpoint, UploadCheckpoint.class);
            if (saved != null && current.equals(saved.withUploadId(null))) {
                StatMultipartRequest stat = new StatMultipartRequest();
                stat.setIds(List.of(saved.uploadId()));
                StatMultipartResult state = statMultipart(stat).getData();
                if (state.getCompletedSet().contains(saved.uploadId())) {
                    uploadId = saved.uploadId();
                    completed = true;
                } else if (state.getPartsMap().containsKey(saved.uploadId())) {
                    uploadId = saved.uploadId();
                    done.addAll(state.getPartsMap().get(saved.uploadId()));
                    log.info("resume upload {} of {}, {} parts done", uploadId, request.getUploadFile(), done.size());
                }
            }
            if (uploadId == null) {
                Meta meta = new Meta();
                meta.setKey(request.getPath());
                meta.setSize(size);
                meta.setHash(request.getHash());
                meta.setHashType(request.getHashType());
                meta.setLastModifiedTime(request.getModifyTime());
                uploadId = this.<String>call("POST", "/transport/multipart/init?" + query("partSize", partSize, "channel", request.getChannel()),
                        meta, new TypeReference<>() {}).getData();
                if (checkpoint != null) {
                    saveCheckpoint(checkpoint, current.withUploadId(uploadId));
                }
            }
            result.setMultipartId(uploadId);
            request.getProgressListener().start(size, completed ? size : Math.min(size, done.size() * partSize));
            List<Integer> pending = new ArrayList<>();
            for (int part = 1; part <= partCount && !completed; part++) {
                if (!done.contains(part)) {
                    pending.add(part);
                }
            }
            String id = uploadId;
            parallel(pending, request.getTaskNum(), part -> {
                long start = (part - 1) * partSize;
                HttpURLConnection conn = open(url("/transport/multipart/part?" + query("uploadId", id, "partNumber", part)), "PUT", true);
                send(conn, request, start, Math.min(partSize, size - start));
                read(conn, new TypeReference<GenericResult<Void>>() {});
            });
            if (!completed) {
                call("POST", "/transport/multipart/complete?" + query("uploadId", uploadId), null, new TypeReference<GenericResult<Void>>() {});
            }
            if (checkpoint != null) {
                Files.deleteIfExists(checkpoint);
            }
        } catch (TransportException e) {
            return stopped(e, result);
        } catch (IOException e) {
            throw new TransportException("io", e.toString());
        }
        result.setSuccessful(true);
        result.setKey(request.getPath());
        return result;
    }

    /**
     * 按分片大小并发 Range 下载到 <tempDownloadFile>.part，完成后改名；启用断点时检查点记录已完成的分片
     */
    public DownloadFileResult downloadFile(DownloadFileRequest request) {
        DownloadFileResult result = new DownloadFileResult();
        boolean viaNode = request.getAbsoluteUrl() == null;
        long size = request.getTotalSize();
        long partSize = request.getPartSize();
        int partCount = (int) ((size + partSize - 1) / partSize);
        Path target = Paths.get(request.getTempDownloadFile());
        Path checkpoint = request.isEnableCheckpoint() ? Paths.get(request.getCheckpointFile()) : null;
        try {
            URL source = viaNode ? url("/transport/object?" + query(request.getParameters())) : request.getAbsoluteUrl();
            if (request.isAutoRename()) {
                target = freeName(target);
            }
            Path work = Paths.get(target + ".part");
            Files.createDirectories(work.toAbsolutePath().getParent());
            Set<Integer> done = ConcurrentHashMap.newKeySet();
            DownloadCheckpoint saved = readCheckpoint(checkpoint, DownloadCheckpoint.class);
            if (saved != null && saved.size() == size && saved.partSize() == partSize && Files.exists(work)) {
                done.addAll(saved.parts());
            } else {
                Files.deleteIfExists(work);
            }
            try (RandomAccessFile raf = new RandomAccessFile(work.toFile(), "rw")) {
                raf.setLength(size);
            }
            long doneBytes = 0;
            List<Integer> pending = new ArrayList<>();
            for (int part = 1; part <= partCount; part++) {
                if (done.contains(part)) {
                    doneBytes += Math.min(partSize, size - (part - 1) * partSize);
                } else {
                    pending.add(part);
                }
            }
            request.getProgressListener().start(size, doneBytes);
            parallel(pending, request.getTaskNum(), part -> {
                long start = (part - 1) * partSize;
                long length = Math.min(partSize, size - start);
                HttpURLConnection conn = open(source, "GET", viaNode);
                conn.setRequestProperty("Range", "bytes=" + start + "-" + (start + length - 1));
                int status = conn.getResponseCode();
                if (status >= 400) {
                    read(conn, new TypeReference<GenericResult<Void>>() {});
                }
                if (status != 206 && !(status == 200 && length == size)) {
                    throw new TransportException(String.valueOf(status), "range not served: " + source);
                }
                try (InputStream in = conn.getInputStream(); RandomAccessFile raf = new RandomAccessFile(work.toFile(), "rw")) {
                    raf.seek(start);
                    long n = copy(in, new FileOutputStream(raf.getFD()), length, DefaultProgressListener.RESPONSE_RATE_LIMITER,
                            request.getProgressListener(), request.getRunnable(), request.getPaused());
                    if (n != length) {
                        throw new TransportException("io", "part " + part + " incomplete: " + n + "/" + length);
                    }
                }
                done.add(part);
                if (checkpoint != null) {
                    saveCheckpoint(checkpoint, new DownloadCheckpoint(size, partSize, Set.copyOf(done)));
                }
            });
            Files.move(work, target, StandardCopyOption.REPLACE_EXISTING);
            if (checkpoint != null) {
                Files.deleteIfExists(checkpoint);
            }
        } catch (TransportException e) {
            if (!PAUSED.equals(e.getErrorCode())) {
                throw e;
            }
            result.setErrorCode(PAUSED);
            result.setErrorMessage(PAUSED);
            return result;
        } catch (IOException e) {
            throw new TransportException("io", e.toString());
        }
        result.setSuccessful(true);
        return result;
    }

    /**
     * ascp 是主机程序，不在时给出明确错误
     */
    UploadFileResult ascp(UploadFileRequest request) {
        AsperaConfig aspera = config.getAsperaConfig();
        String exe = aspera == null ? null : aspera.getExe();
        if (exe == null || !Files.isExecutable(Paths.get(exe))) {
            throw new TransportException("ascp", "ascp not found at " + exe);
        }
        List<String> command = new ArrayList<>(List.of(exe, "-P", aspera.getSSHPort(), "-O", aspera.getFASPPort(), "-k", "2",
                "-L", aspera.getLogPath(), "--mode=send", "--host=" + aspera.getHost(), request.getUploadFile(), request.getPath()));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        if (aspera.getPassword() != null) {
            builder.environment().put("ASPERA_SCP_PASS", aspera.getPassword());
        }
        try {
            int exit = builder.start().waitFor();
            if (exit != 0) {
                throw new TransportException("ascp", "ascp exit code " + exit);
            }
        } catch (IOException e) {
            throw new TransportException("ascp", e.toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TransportException("ascp", e.toString());
        }
        UploadFileResult result = new UploadFileResult();
        result.setSuccessful(true);
        result.setKey(request.getPath());
        return result;
    }

    UploadFileResult stopped(TransportException e, UploadFileResult result) {
        if (!PAUSED.equals(e.getErrorCode())) {
            throw e;
        }
        result.setErrorCode(PAUSED);
        result.setErrorMessage(PAUSED);
        return result;
    }

    /**
     * 发送文件 [start, start+length)，按配置压缩、带 MD5，受上传限速
     */
    void send(HttpURLConnection conn, UploadFileRequest request, long start, long length) throws IOException {
        Path file = Paths.get(request.getUploadFile());
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        if (config.getMD5Check().get()) {
            conn.setRequestProperty("Content-MD5", md5(file, start, length));
        }
        boolean gzip = config.isCompressEnable();
        if (gzip) {
            conn.setRequestProperty("Content-Encoding", "gzip");
            conn.setChunkedStreamingMode(BUFFER);
        } else {
            conn.setFixedLengthStreamingMode(length);
        }
        try (InputStream in = Files.newInputStream(file); OutputStream raw = conn.getOutputStream();
             OutputStream out = gzip ? new GZIPOutputStream(raw) : raw) {
            in.skipNBytes(start);
            copy(in, out, length, DefaultProgressListener.REQUEST_RATE_LIMITER, request.getProgressListener(),
                    request.getRunnable(), request.getPaused());
        }
    }

    static long copy(InputStream in, OutputStream out, long length, RateLimiter limiter, DefaultProgressListener listener,
                     AtomicBoolean runnable, AtomicBoolean paused) throws IOException {
        byte[] buffer = new byte[BUFFER];
        long total = 0;
        int n;
        while (total < length && (n = in.read(buffer, 0, (int) Math.min(buffer.length, length - total))) > 0) {
            if ((runnable != null && !runnable.get()) || (paused != null && paused.get())) {
                throw new TransportException(PAUSED, PAUSED);
            }
            limiter.acquire(n);
            out.write(buffer, 0, n);
            listener.transferred(n);
            total += n;
        }
        return total;
    }

    static String md5(Path file, long start, long length) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            in.skipNBytes(start);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[BUFFER];
            long left = length;
            int n;
            while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                digest.update(buffer, 0, n);
                left -= n;
            }
            return Base64.getEncoder().encodeToString(digest.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    interface PartTask {
        void run(int part) throws Exception;
    }

    /**
     * taskNum 个线程执行各分片，一个失败后其余不再开始；抛出第一个错误
     */
    static void parallel(List<Integer> parts, int taskNum, PartTask task) {
        if (parts.isEmpty()) {
            return;
        }
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(taskNum, parts.size())));
        AtomicBoolean failed = new AtomicBoolean(false);
        try {
            List<Future<Object>> futures = new ArrayList<>();
            for (int part : parts) {
                futures.add(pool.submit(() -> {
                    if (!failed.get()) {
                        try {
                            task.run(part);
                        } catch (Exception e) {
                            failed.set(true);
                            throw e;
                        }
                    }
                    return null;
                }));
            }
            Throwable first = null;
            for (Future<Object> future : futures) {
                try {
                    future.get();
                } catch (ExecutionException e) {
                    if (first == null) {
                        first = e.getCause();
                    }
                }
            }
            if (first instanceof TransportException te) {
                throw te;
            }
            if (first != null) {
                throw new TransportException("io", first.toString());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TransportException(PAUSED, "interrupted");
        } finally {
            pool.shutdownNow();
        }
    }

    <T> GenericResult<T> call(String method, String pathAndQuery, Object body, TypeReference<GenericResult<T>> type) {
        try {
            HttpURLConnection conn = open(url(pathAndQuery), method, true);
            if (body != null) {
                byte[] bytes = MAPPER.writeValueAsBytes(body);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }
            }
            return read(conn, type);
        } catch (IOException e) {
            throw new TransportException("io", e.toString());
        }
    }

    /**
     * 非 2xx 或 code 不为 "0" 时抛出，错误码取应答的 code，没有则取 HTTP 状态
     */
    static <T> GenericResult<T> read(HttpURLConnection conn, TypeReference<GenericResult<T>> type) throws IOException {
        int status = conn.getResponseCode();
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        GenericResult<T> result = null;
        try {
            result = MAPPER.readValue(body, type);
        } catch (IOException ignored) {
        }
        if (result == null || result.getCode() == null) {
            throw new TransportException(String.valueOf(status), body);
        }
        if (status >= 400 || !"0".equals(result.getCode())) {
            throw new TransportException(result.getCode(), result.getMessage());
        }
        return result;
    }

    /**
     * withCredentials: 发往转发器的请求带凭证；绝对地址下载只在 enableDownloadProxy 时走代理
     */
    HttpURLConnection open(URL url, String method, boolean withCredentials) throws IOException {
        Proxy proxy = null;
        if (config.getProxyHost() != null && (withCredentials || config.isEnableDownloadProxy())) {
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(config.getProxyHost(), config.getProxyPort()));
        } else if (!config.isUseSystemPropertyValues()) {
            proxy = Proxy.NO_PROXY;
        }
        HttpURLConnection conn = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
        conn.setRequestMethod(method);
        conn.setConnectTimeout(20_000);
        conn.setReadTimeout(120_000);
        if (config.getUserAgent() != null) {
            conn.setRequestProperty("User-Agent", config.getUserAgent());
        }
        if (withCredentials) {
            TokenCredentials credentials = credentialProvider.getCredentials();
            conn.setRequestProperty(credentials.getHeader(), credentials.getToken());
        }
        return conn;
    }

    URL url(String pathAndQuery) throws IOException {
        return new URL(config.getEndpoint() + pathAndQuery);
    }

    static String query(Object... pairs) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                builder.append(builder.length() == 0 ? "" : "&").append(pairs[i]).append('=')
                        .append(URLEncoder.encode(String.valueOf(pairs[i + 1]), StandardCharsets.UTF_8));
            }
        }
        return builder.toString();
    }

    static String query(Map<String, String> parameters) {
        List<Object> pairs = new ArrayList<>();
        parameters.forEach((k, v) -> {
            pairs.add(k);
            pairs.add(v);
        });
        return query(pairs.toArray());
    }

    static Path freeName(Path target) {
        String name = target.getFileName().toString();
        String base = FilenameUtils.getBaseName(name);
        String ext = FilenameUtils.getExtension(name);
        Path candidate = target;
        for (int i = 1; Files.exists(candidate); i++) {
            candidate = target.resolveSibling(base + "(" + i + ")" + (ext.isEmpty() ? "" : "." + ext));
        }
        return candidate;
    }

    static <T> T readCheckpoint(Path checkpoint, Class<T> type) {
        if (checkpoint == null || !Files.exists(checkpoint)) {
            return null;
        }
        try {
            return MAPPER.readValue(checkpoint.toFile(), type);
        } catch (IOException e) {
            log.warn("unreadable checkpoint {}", checkpoint, e);
            return null;
        }
    }

    static synchronized void saveCheckpoint(Path checkpoint, Object value) throws IOException {
        Files.createDirectories(checkpoint.toAbsolutePath().getParent());
        Path tmp = Paths.get(checkpoint + ".tmp");
        MAPPER.writeValue(tmp.toFile(), value);
        Files.move(tmp, checkpoint, StandardCopyOption.REPLACE_EXISTING);
    }

    record UploadCheckpoint(String uploadId, String key, long size, Long modifyTime, long partSize) {
        UploadCheckpoint withUploadId(String id) {
            return new UploadCheckpoint(id, key, size, modifyTime, partSize);
        }
    }

    record DownloadCheckpoint(long size, long partSize, Set<Integer> parts) {
    }
}
