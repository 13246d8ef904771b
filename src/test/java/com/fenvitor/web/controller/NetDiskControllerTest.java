/*
 * Tests resource downloads through /net-disk-task/download. One test builds a folder on the
 * transporter stub, looks up its remote id in the stub's id list, downloads it and polls until
 * every file exists locally. The other uses an id the stub does not know and polls the task until
 * it reaches state 6, with the stub's message in its remark.
 */
package com.fenvitor.web.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvitor.StartedProgramTest;
import com.fenvitor.web.repository.entity.NetDiskTaskBean;
import com.fenvitor.web.service.INetDiskTaskService;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class NetDiskControllerTest extends StartedProgramTest {

    static final ObjectMapper MAPPER = new ObjectMapper();

    /** Creates a resource task through the controller and returns its id. */
    String download(long remoteId, String remotePath, Path local) throws Exception {
        // Both tests send the same fileType and fileClassify. The assertions show the remote
        // folder's last segment, "scene", being created under localPath.
        String body = """
                {"farmId":1,"remoteId":%d,"remotePath":"%s","fileType":2,"fileClassify":4,"localPath":"%s"}"""
                .formatted(remoteId, remotePath, local);
        String answer = mvc.perform(post("/net-disk-task/download").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // Returns the id field of the controller's answer. The failing-task test uses it to look
        // the task up.
        return MAPPER.readTree(answer).path("id").asText();
    }

    @Test
    void remoteFolderDownloadsWithRelativePaths() throws Exception {
        Path remote = STUB_DATA.resolve("transporter/resources/nd-folder/scene");
        Files.createDirectories(remote.resolve("sub/deep"));
        Files.writeString(remote.resolve("a.txt"), "aaa");
        Files.writeString(remote.resolve("sub/deep/c.txt"), "ccccc");
        // a resource archive is not a result file: it is kept as it is
        Files.writeString(remote.resolve("sub/pack.7z"), "7z");
        // The stub assigns the ids, so the id is looked up by path rather than fixed. It stays 0
        // if no entry matches.
        long remoteId = 0;
        // Entries are matched by their path relative to the stub's resources folder.
        for (JsonNode n : MAPPER.readTree(new URL("http://127.0.0.1:18083/stub/ids")).path("resources")) {
            if (n.path("path").asText().equals("nd-folder/scene")) {
                remoteId = n.path("id").asLong();
            }
        }
        Path local = RUN.resolve("nd-local");

        download(remoteId, "nd-folder/scene", local);

        Path a = local.resolve("scene/a.txt");
        Path c = local.resolve("scene/sub/deep/c.txt");
        Path pack = local.resolve("scene/sub/pack.7z");
        // Waits up to about 60 seconds for all three files. On timeout nothing fails here; the
        // readString calls below throw instead.
        for (int i = 0; i < 60 && !(Files.exists(a) && Files.exists(c) && Files.exists(pack)); i++) {
            Thread.sleep(1000);
        }
        assertEquals("aaa", Files.readString(a));
        assertEquals("ccccc", Files.readString(c));
        assertEquals("7z", Files.readString(pack));
    }

    @Test
    void unknownRemoteIdFailsTheTaskWithItsMessage() throws Exception {
        String id = download(123456789L, "nd-missing/scene", RUN.resolve("nd-missing"));

        INetDiskTaskService service = context.getBean(INetDiskTaskService.class);
        NetDiskTaskBean task = service.getById(id);
        // The task is reloaded each second, because the copy fetched earlier does not change.
        for (int i = 0; i < 60 && task.getState() != 6; i++) {
            Thread.sleep(1000);
            task = service.getById(id);
        }
        assertEquals(6, task.getState());
        // Passing the remark as the assertion message shows the actual text if it fails.
        assertTrue(task.getRemark().contains("no such id 123456789"), task.getRemark());
    }
}
