/*
 * Drives download tasks end to end against the stub servers. job registers a job on the hippo stub
 * and creates its result folder on the transporter stub, download posts a manual task, and await
 * polls until a condition holds. The tests then check the downloaded files, the file and task
 * states the program reports, the queue messages acked on the stub, and the downloaded marks. Each
 * test uses its own job ids because all tests share one started program and one stub data folder.
 */
package com.fenvitor.web.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvitor.StartedProgramTest;
import com.fenvitor.infra.utils.PathUtils;
import com.fenvitor.infra.utils.downloader.HttpDownloader;
import com.fenvitor.web.repository.entity.DownloadTaskBean;
import com.fenvitor.web.service.IDownloadTaskService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class DownloadTaskControllerTest extends StartedProgramTest {

    static final ObjectMapper MAPPER = new ObjectMapper();
    static final HttpClient HTTP = HttpClient.newHttpClient();

    static {
        // the program runs 7-Zip as "7z\7za.exe" under its working folder (here the project folder)
        try {
            // NOFOLLOW_LINKS makes a link that already exists count as present even if its target
            // is missing. Without it, createSymbolicLink would run again and throw
            // FileAlreadyExistsException.
            Path exe = Paths.get(PathUtils.sevenZipExe());
            if (!Files.exists(exe, LinkOption.NOFOLLOW_LINKS)) {
                Files.createSymbolicLink(exe, Paths.get("/usr/bin/7za"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @BeforeEach
    void rateLimit() throws Exception {
        // Resets the limit to 100 MiB (104857600 bytes) before each test, so a test that lowers it
        // affects only itself.
        config(100 * 1024 * 1024);
    }

    void config(int downloadRateLimit) throws Exception {
        // Posts a full system config. Its downloadRoot ends in {1}, so message-driven downloads
        // land in dl-auto/<job name>, for example dl-auto/shot6101. appDataDir points at RUN.
        mvc.perform(post("/system").contentType(MediaType.APPLICATION_JSON).content("""
                {"asperaEnable":false,"md5Enable":false,"uploadRateLimit":104857600,"downloadRateLimit":%d,
                 "smallFileThreadPoolSize":2,"bigFileThreadPoolSize":1,"downloadRoot":"%s/{1}",
                 "uploadThreadPoolSize":"2","uploadThreadPoolSizePerFile":"1","downloadThreadPoolSize":"2",
                 "duplicateFileNamePolicy":"1","modifiedTimePolicy":"1","chooseDownloadPath":1,
                 "appDataDir":"%s","transferChannel":1}""".formatted(downloadRateLimit, RUN.resolve("dl-auto"), RUN)))
                .andExpect(status().isOk());
    }

    static String stub(String method, String url, String body) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + url))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Registers the job on the hippo stand-in and returns its result folder on the transporter stand-in. */
    static Path job(long id, String submitTime) throws Exception {
        // For id 6001 this registers name shot6001.max, task T6001, order O6001 and sub id 6002.
        // submitTime is added only when it is given.
        stub("POST", "18081/stub/hippo/job", """
                {"jobId":%d,"name":"shot%d.max","taskName":"T%d","number":"O%d","softwareType":"1","taskId":"11",
                 "farmId":"1","subIds":[%d]%s}""".formatted(id, id, id, id, id + 1,
                submitTime == null ? "" : ",\"submitTime\":\"" + submitTime + "\""));
        // The folder is results/<id>/<id+1>, for example results/6001/6002. It is returned empty
        // so each test can add its own result files.
        return Files.createDirectories(STUB_DATA.resolve("transporter/results/" + id + "/" + (id + 1)));
    }

    JsonNode download(long id, Path root) throws Exception {
        // The root ends in {4}/{1}, that is order number then job name, so job 6001 under dl-hand
        // lands in dl-hand/O6001/shot6001.
        String body = """
                {"id":%d,"subId":%d,"farmId":1,"root":"%s/{4}/{1}","duplicateFileNamePolicy":1,"modifiedTimePolicy":1}"""
                .formatted(id, id + 1, root);
        // The HTTP status is 200 even when the body's code is "1", as the no-results test shows.
        // Callers therefore read the code field.
        return MAPPER.readTree(mvc.perform(post("/download-task").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
    }

    DownloadTaskBean task(long jobId, int auto) {
        // The tests look up manual tasks with auto 0 and tasks created from a queue message with
        // auto 1.
        return context.getBean(IDownloadTaskService.class).findByJobIdAndAuto(jobId, auto);
    }

    JsonNode files(String taskId) throws Exception {
        return MAPPER.readTree(mvc.perform(get("/download-task/files").param("taskId", taskId))
                .andReturn().getResponse().getContentAsString());
    }

    static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 60 times, one second apart. done is checked before each sleep, so a
        // condition that already holds returns at once. Running out of time does not fail the test
        // here; the assertions that follow do.
        for (int i = 0; i < 60 && !done.call(); i++) {
            Thread.sleep(1000);
        }
    }

    static boolean acked(String messageId) throws Exception {
        for (JsonNode message : MAPPER.readTree(stub("GET", "18081/stub/mqu/acked", null))) {
            if (message.path("id").asText().equals(messageId)) {
                return true;
            }
        }
        return false;
    }

    long downloadedMarks(long groupId) throws Exception {
        long n = 0;
        for (JsonNode mark : MAPPER.readTree(stub("GET", "18083/stub/downloaded", null))) {
            // Counts the marks whose jobGroupId equals the argument. The tests pass the job id.
            n += mark.path("jobGroupId").asLong() == groupId ? 1 : 0;
        }
        return n;
    }

    @Test
    void fileFromAServerWithoutRangesIsDownloadedWhole() throws Exception {
        // Port 0 lets the OS pick a free port. The handler ignores any Range header and always
        // answers 200 with the whole 9-byte body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/t.jpg", ex -> {
            ex.sendResponseHeaders(200, 9);
            ex.getResponseBody().write("thumbnail".getBytes());
            ex.close();
        });
        server.start();
        try {
            Path target = Files.createDirectories(RUN.resolve("no-ranges")).resolve("t.jpg");
            assertTrue(HttpDownloader.start("http://127.0.0.1:" + server.getAddress().getPort() + "/t.jpg", target));
            assertEquals("thumbnail", Files.readString(target));
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void jobResultsDownloadIntoTheRuleFolderAndArchivesAreExtracted() throws Exception {
        Path results = job(6001, null);
        Files.writeString(results.resolve("a.txt"), "aaa");
        Files.createDirectories(results.resolve("sub"));
        Files.writeString(results.resolve("sub/b.txt"), "bb");
        Path pack = Files.createDirectories(RUN.resolve("pack6001"));
        Files.writeString(pack.resolve("x.txt"), "xx");
        // Builds pack.7z with the same 7-Zip the program uses. Running it from the pack folder
        // stores the entry as plain x.txt, and exit code 0 confirms the archive was made.
        assertEquals(0, new ProcessBuilder(PathUtils.sevenZipExe(), "a", results.resolve("pack.7z").toString(), "x.txt")
                .directory(pack.toFile()).start().waitFor());
        Path root = RUN.resolve("dl-hand");

        assertEquals("0", download(6001, root).path("code").asText());

        await(() -> task(6001, 0).getState() == 5);
        Path out = root.resolve("O6001/shot6001");
        assertEquals("aaa", Files.readString(out.resolve("a.txt")));
        assertEquals("bb", Files.readString(out.resolve("sub/b.txt")));
        // x.txt, which exists only inside pack.7z, must appear beside a.txt. This shows the
        // archive was extracted into the job folder.
        assertEquals("xx", Files.readString(out.resolve("x.txt")));
        JsonNode files = files(task(6001, 0).getId());
        // The count of three matches the three files in the result folder: a.txt, sub/b.txt and
        // pack.7z.
        assertEquals(3, files.size());
        files.forEach(f -> assertEquals(314, f.path("state").asInt(), f.toString()));
        mvc.perform(get("/download-task").param("page", "1").param("pageSize", "50"))
                .andExpect(jsonPath("$.list[?(@.jobId == 6001)].state").value(314))
                .andExpect(jsonPath("$.list[?(@.jobId == 6001)].fileCount").value("3/3"));
        // The download leaves one mark per file, three for this job.
        assertEquals(3, downloadedMarks(6001));
    }

    @Test
    void outputResultMessageDownloadsTheJobByItselfAndIsAcked() throws Exception {
        Files.writeString(job(6101, null).resolve("auto.txt"), "auto");

        // The OUTPUT_RESULT message carries sub id 6102, which matches the folder job created. The
        // stub returns the message id, which is checked for its ack later.
        String id = MAPPER.readTree(stub("POST", "18081/stub/mqu/message",
                "{\"type\":\"OUTPUT_RESULT\",\"id\":6101,\"subId\":6102,\"isKey\":0}")).path("id").asText();

        Path file = RUN.resolve("dl-auto/shot6101/auto.txt");
        await(() -> Files.exists(file) && task(6101, 1).getState() == 5);
        assertEquals("auto", Files.readString(file));
        assertTrue(acked(id));
        assertEquals(1, downloadedMarks(6101));
    }

    @Test
    void jobsWithoutResultsOrSubmittedLongAgoAreNotDownloaded() throws Exception {
        job(6201, null);
        // A job with an empty result folder is refused with code "1".
        assertEquals("1", download(6201, RUN.resolve("dl-none")).path("code").asText());

        Files.writeString(job(6301, "2020-01-01T00:00:00").resolve("old.txt"), "old");
        String id = MAPPER.readTree(stub("POST", "18081/stub/mqu/message",
                "{\"type\":\"OUTPUT_RESULT\",\"id\":6301,\"subId\":6302,\"isKey\":0}")).path("id").asText();
        // No task will appear for this old job, so the test waits for the ack instead.
        await(() -> acked(id));
        assertTrue(acked(id));
        // The message is acked, but no auto task exists for the job submitted long ago.
        assertNull(task(6301, 1));
    }

    @Test
    void pausedTaskKeepsItsPartAndResumedTaskFinishes() throws Exception {
        // 3 MiB of zeros at 512 KiB/s takes about six seconds, which leaves time to pause while
        // the task is in state 3.
        Files.write(job(6401, null).resolve("big.exr"), new byte[3 * 1024 * 1024]);
        // The limit is lowered before the download starts, so the slow rate applies from the first
        // byte.
        config(512 * 1024);
        download(6401, RUN.resolve("dl-pause"));
        await(() -> task(6401, 0) != null && task(6401, 0).getState() == 3);
        String taskId = task(6401, 0).getId();

        mvc.perform(put("/download-task/pause").contentType(MediaType.APPLICATION_JSON)
                .content("{\"ids\":[\"" + taskId + "\"]}")).andExpect(status().isOk());
        // After pausing, the file is expected in state 312 and the task in state 2.
        await(() -> files(taskId).path(0).path("state").asInt() == 312);
        assertEquals(312, files(taskId).path(0).path("state").asInt());
        assertEquals(2, task(6401, 0).getState());

        // Raises the limit again before resuming, so the rest of the file finishes quickly. The
        // final size check confirms all 3145728 bytes arrived.
        config(100 * 1024 * 1024);
        mvc.perform(put("/download-task/resume").contentType(MediaType.APPLICATION_JSON)
                .content("{\"ids\":[\"" + taskId + "\"]}")).andExpect(status().isOk());
        await(() -> task(6401, 0).getState() == 5);
        assertEquals(3 * 1024 * 1024, Files.size(RUN.resolve("dl-pause/O6401/shot6401/big.exr")));
    }
}
