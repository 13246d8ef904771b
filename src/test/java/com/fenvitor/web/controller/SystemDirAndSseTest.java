/*
 * Drives the running program through MockMvc to check two things: which download folder GET
 * /system/dir reports for a job, and whether a queued message reaches a user's server-sent event
 * stream. Before each lookup, jobs are planted in HippoStub over HTTP and path rules are written
 * as files under STUB_DATA for the stub servers to read. chooseDownloadPath replaces the whole
 * system config, so each lookup sees the mode set just before it. A separate test checks that the
 * hippo client ends with an exception when its host does not answer.
 */
package com.fenvitor.web.controller;

import com.fenvitor.StartedProgramTest;
import com.fenvitor.infra.api.hippo.HippoApi;
import com.fenvitor.infra.processor.MessageQueueReader;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MvcResult;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class SystemDirAndSseTest extends StartedProgramTest {

    /**
     * One client shared by every setup call to the stub server.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * Posts body to a route of the stub server on port 18081; the response is read but not
     * checked.
     */
    static void stub(String path, String body) throws Exception {
        HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:18081" + path))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A job of task group taskId on the hippo stand-in; scenePath may be null. */
    static void job(long id, String name, String number, String taskId, String scenePath) throws Exception {
        // Goes to HippoStub's control route, which stores the job group under jobId. taskName
        // becomes Group<id>, so job 7101 is in task group Group7101, and submitTime supplies the
        // date 2025-01-02. A missing scenePath is written as JSON null, not as the string "null".
        stub("/stub/hippo/job", """
                {"jobId":%d,"name":"%s","taskName":"Group%d","number":"%s","softwareType":"12","taskId":"%s",
                 "farmId":"1","submitTime":"2025-01-02T03:04:05","scenePath":%s}"""
                .formatted(id, name, id, number, taskId, scenePath == null ? "null" : "\"" + scenePath + "\""));
    }

    /**
     * Only chooseDownloadPath changes between calls; the rest of the config is fixed. As the tests
     * below assert, 0 roots the lookup at the task group's picturePath and 1 at the configured
     * downloadRoot /data/out/Task group name/Task name.
     */
    void chooseDownloadPath(int choose) throws Exception {
        mvc.perform(post("/system").contentType(MediaType.APPLICATION_JSON).content("""
                {"asperaEnable":false,"md5Enable":false,"uploadRateLimit":104857600,"downloadRateLimit":104857600,
                 "smallFileThreadPoolSize":2,"bigFileThreadPoolSize":1,"downloadRoot":"/data/out/Task group name/Task name",
                 "uploadThreadPoolSize":"2","uploadThreadPoolSizePerFile":"1","downloadThreadPoolSize":"2",
                 "duplicateFileNamePolicy":"1","modifiedTimePolicy":"1","chooseDownloadPath":%d,
                 "appDataDir":"%s","transferChannel":1}""".formatted(choose, RUN)))
                .andExpect(status().isOk());
    }

    @Test
    void downloadDirFollowsTaskGroupRuleOrConfiguredRoot() throws Exception {
        // ConsoleStub answers a task group lookup from console/groups/<groupId>.json, so this file
        // holds task group g-dir; its one entry has softId 12, the job's softwareType.
        Files.createDirectories(STUB_DATA.resolve("console/groups"));
        // pathRule turns on the taskName, submitDate, orderNumber and jobName levels and leaves
        // sceneName out, so the expected path has those four levels in that order.
        Files.writeString(STUB_DATA.resolve("console/groups/g-dir.json"), """
                [{"softId":"12","picturePath":"/data/pics",
                  "pathRule":"{\\"taskName\\":1,\\"submitDate\\":1,\\"orderNumber\\":1,\\"jobName\\":1,\\"sceneName\\":0}"}]""");
        // The job name level drops the trailing .max, so shot.v2.max gives shot.v2.
        job(7101, "shot.v2.max", "O7101-2", "g-dir", "C:/proj/shot.v2.max");

        // With 0, the root is picturePath /data/pics, filled as Group7101 / 2025-01-02 / O7101-2 /
        // shot.v2.
        chooseDownloadPath(0);
        mvc.perform(get("/system/dir").param("jobId", "7101"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.root").value("/data/pics"))
                .andExpect(jsonPath("$.downloadRoot").value("/data/pics/Group7101/2025-01-02/O7101-2/shot.v2"));

        // With 1, the configured root comes back with its two name levels as {2} and {1}. {2}
        // (Task group name) is filled with Group7101 and {1} (Task name) with shot.v2, and the
        // reported pathRule has only taskName and jobName on.
        chooseDownloadPath(1);
        mvc.perform(get("/system/dir").param("jobId", "7101"))
                .andExpect(jsonPath("$.root").value("/data/out/{2}/{1}"))
                .andExpect(jsonPath("$.downloadRoot").value("/data/out/Group7101/shot.v2"))
                .andExpect(jsonPath("$.downloadRule.pathRule")
                        .value("{\"taskName\":1,\"jobName\":1,\"submitDate\":0,\"orderNumber\":0,\"sceneName\":0}"));
    }

    @Test
    void desktopRuleCutsOrderNumberAndDropsMissingSceneLevel() throws Exception {
        // The rule file sits at xneo/dirRule/<taskId>/<softwareType>.txt, here g-rule and 12, the
        // task group and software type of job 7102.
        Path rule = Files.createDirectories(STUB_DATA.resolve("xneo/dirRule/g-rule")).resolve("12.txt");
        Files.writeString(rule, "{{taskName}}/{{orderNumber:1}}/{{sceneName}}/{{fileName}}");
        // Traced through the rule: taskName is Group7102, and orderNumber:1 cuts O7102-3 to O7102.
        // sceneName has no value because scenePath is null, so that level is dropped. fileName
        // a:b.v1.max loses .max and its colon becomes an underscore, giving a_b.v1.
        job(7102, "a:b.v1.max", "O7102-3", "g-rule", null);
        // an unknown task group keeps the configured root, unfilled
        job(7103, "c.max", "O7103", "g-none", null);

        chooseDownloadPath(1);
        mvc.perform(get("/system/dir").param("jobId", "7102"))
                .andExpect(jsonPath("$.downloadRoot").value("/data/out/Group7102/O7102/a_b.v1"));
        chooseDownloadPath(0);
        mvc.perform(get("/system/dir").param("jobId", "7103"))
                .andExpect(jsonPath("$.root").value("/data/out/{2}/{1}"))
                .andExpect(jsonPath("$.downloadRoot").doesNotExist());
    }

    @Test
    void unreachableHippoEndsTheLookupWithAnError() {
        // Port 9 on the loopback address is the host that does not answer; this client is built
        // directly, outside the Spring context.
        HippoApi unreachable = new HippoApi(new RestTemplateBuilder(), "http://127.0.0.1:9");
        // The preemptive 30 second limit fails the test if missionDetail keeps retrying or blocks
        // instead of throwing.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertThrows(RuntimeException.class, () -> unreachable.missionDetail(7105L)));
    }

    @Test
    void queuedMessageIsPushedToCurrentUsersStream() throws Exception {
        // The first stream is left pending; andReturn keeps its request so that its async context
        // can be completed later.
        MvcResult old = mvc.perform(get("/util/sse").param("userId", "test-user")).andReturn();
        // A second stream for the same user, which must open with the CONNECTED event.
        MockHttpServletResponse sse = mvc.perform(get("/util/sse").param("userId", "test-user"))
                .andExpect(status().isOk()).andReturn().getResponse();
        assertTrue(sse.getContentAsString().startsWith("event:CONNECTED"));
        // the page was reloaded: the old stream ends after the new one has registered
        old.getRequest().getAsyncContext().complete();

        // Queues a NOTICE message for the reader, then calls run() once directly instead of
        // waiting for it to be scheduled.
        stub("/stub/mqu/message", "{\"type\":\"NOTICE\",\"id\":7104,\"text\":\"hello\"}");
        context.getBean(MessageQueueReader.class).run();
        // The push can arrive after run returns, so the body is polled once a second for up to 60
        // seconds.
        for (int i = 0; i < 60 && !sse.getContentAsString().contains("event:directional"); i++) {
            Thread.sleep(1000);
        }
        // The message must go out as a directional event whose data is the queued JSON; if closing
        // the old stream had removed the newer one, it would never arrive. On failure, the whole
        // stream body is shown.
        assertTrue(sse.getContentAsString().contains("event:directional\ndata:{\"type\":\"NOTICE\",\"id\":7104"),
                sse.getContentAsString());
    }
}
