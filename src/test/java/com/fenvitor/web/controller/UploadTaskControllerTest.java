/*
 * Uploads local files through the running program's /upload-task API and compares what lands in
 * the transporter's object store with the sources. It covers folder and list-file targets, instant
 * re-send, pause and resume during scan and upload, cancel, Aspera transfer, log archiving and
 * cross-origin preflight. Each test writes its files under UP, creates a task with create, steers
 * it with edit and polls the task service with await until a predicate holds. The shared static
 * request rate limiter is the speed knob: tests lower it to keep a task in one stage long enough
 * to act on it, and fullSpeed restores it before each test. Global settings a test changes, the
 * MD5 flag and the system config, are put back in finally blocks.
 */
package com.fenvitor.web.controller;

import com.fenvitor.StartedProgramTest;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.Constants.UploadTaskStage;
import com.fenvitor.infra.constant.Constants.UploadTaskState;
import com.fenvitor.infra.utils.PathUtils;
import com.fenvitor.infra.utils.UploadFileUtils;
import com.fenvitor.transport.event.DefaultProgressListener;
import com.fenvitor.web.repository.entity.UploadTaskBean;
import com.fenvitor.web.service.IUploadTaskService;
import com.jayway.jsonpath.JsonPath;

import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class UploadTaskControllerTest extends StartedProgramTest {

    /**
     * Source files of all tests go under RUN/upload, each test in its own subfolder.
     */
    static final Path UP = RUN.resolve("upload");

    @BeforeEach
    void fullSpeed() {
        // The limiter is static, so without this reset a test that slowed it would also slow every
        // later test.
        DefaultProgressListener.REQUEST_RATE_LIMITER.setRate(100 * 1024 * 1024);
    }

    @Test
    void folderIsUploadedAndSentAgainOnlyByInstantTransmission() throws Exception {
        Path dir = UP.resolve("job");
        // The sizes 6 + 100,000 + 1,000,000 + 5,000,000 give the 6,100,006 bytes checked as
        // totalSize, and the files sit at three depths so that subfolders are walked.
        List<Path> files = List.of(write(dir.resolve("a.txt"), 6), write(dir.resolve("sub/b.bin"), 100_000),
                write(dir.resolve("sub/deep/c.bin"), 1_000_000), write(dir.resolve("big.bin"), 5_000_000));

        create("upjob1", dir.toString());
        UploadTaskBean done = awaitEnd("upjob1");
        assertEquals(UploadTaskState.SUCCESS, done.getState(), done.getRemark());
        mvc.perform(get("/upload-task"))
                .andExpect(jsonPath("$[?(@.id=='upjob1')].count").value(4))
                .andExpect(jsonPath("$[?(@.id=='upjob1')].totalSize").value(6_100_006));
        // Every uploaded object must equal its source byte for byte.
        for (Path file : files) {
            assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(object(file)), file.toString());
        }

        // The second task uploads the same folder. Had big.bin been written again, its object
        // would carry a new modification time, so an unchanged time shows it went by instant
        // transmission.
        FileTime sent = Files.getLastModifiedTime(object(files.get(3)));
        create("upjob2", dir.toString());
        assertEquals(UploadTaskState.SUCCESS, awaitEnd("upjob2").getState());
        assertEquals(sent, Files.getLastModifiedTime(object(files.get(3))));
    }

    @Test
    void bigFilePausedMidPartResumesToTheSameBytes() throws Exception {
        Path big = write(UP.resolve("pause/big.bin"), 12_000_000);
        // The rate is lowered before the task is created so that the upload is still in progress
        // when the test pauses it.
        DefaultProgressListener.REQUEST_RATE_LIMITER.setRate(1_000_000);

        create("uppause1", big.getParent().toString());
        // Waits for the upload stage with the task running, then lets 2.5 seconds of transfer pass
        // before pausing.
        await("uppause1", t -> t.getStage() == UploadTaskStage.UPLOAD && t.isRunning());
        Thread.sleep(2500);
        edit("pause", "uppause1");
        // The wait lets the pause settle before the rate goes back up and the task resumes; the
        // resumed upload must still end with the source's exact bytes.
        Thread.sleep(1500);
        DefaultProgressListener.REQUEST_RATE_LIMITER.setRate(100 * 1024 * 1024);
        edit("resume", "uppause1");

        UploadTaskBean done = awaitEnd("uppause1");
        assertEquals(UploadTaskState.SUCCESS, done.getState(), done.getRemark());
        assertArrayEquals(Files.readAllBytes(big), Files.readAllBytes(object(big)));
    }

    @Test
    void taskPausedWhileScanningIsScannedAgainOnResumeAndCanBeCancelled() throws Exception {
        Path huge = UP.resolve("scan/huge.bin");
        Files.createDirectories(huge.getParent());
        try (RandomAccessFile file = new RandomAccessFile(huge.toFile(), "rw")) {
            // setLength makes a file of 1L << 30 = 1,073,741,824 bytes without writing its data.
            file.setLength(1L << 30);
        }
        // The previous MD5 flag is kept so that finally can restore this global setting for later
        // tests.
        boolean md5 = GlobalConfig.MD5Check.get();
        GlobalConfig.MD5Check.set(true); // hashing 1 GB keeps the scan busy long enough to pause it
        DefaultProgressListener.REQUEST_RATE_LIMITER.setRate(1_000_000);
        try {
            create("upscan1", huge.getParent().toString());
            // The pause comes straight after creation, while the scan is still hashing, so the
            // task must be in SCAN with state PAUSE.
            edit("pause", "upscan1");
            UploadTaskBean paused = tasks().getById("upscan1");
            assertEquals(UploadTaskStage.SCAN, paused.getStage());
            assertEquals(UploadTaskState.PAUSE, paused.getState());

            edit("resume", "upscan1");
            // The resume scans again; reaching UPLOAD with totalSize 1,073,741,824 shows the scan
            // ran to the end.
            assertEquals(1L << 30, await("upscan1", t -> t.getStage() == UploadTaskStage.UPLOAD).getTotalSize());

            // The lowered rate keeps the 1 GiB upload running, so this cancel hits a task mid
            // upload.
            edit("cancel", "upscan1");
            assertEquals(UploadTaskState.CANCEL, tasks().getById("upscan1").getState());
            // Reads what the program last reported for this task to the progress route on port
            // 46162; it must carry state 304.
            String reported = new String(new URL("http://127.0.0.1:46162/stub/xneo/progress?id=upscan1").openStream().readAllBytes(),
                    StandardCharsets.UTF_8);
            assertTrue(reported.contains("\"state\":304"), reported);
        } finally {
            GlobalConfig.MD5Check.set(md5);
        }
    }

    @Test
    void listFileTargetWithMissingPathFailsThatFileAndTaskUntilAborted() throws Exception {
        Path one = write(UP.resolve("list/one.txt"), 3);
        Path listFile = UP.resolve("list/targets.txt");
        // The list holds the existing file, an empty line and a path that does not exist. The
        // empty line is not counted, so totalCount is 2 and count is 1.
        Files.writeString(listFile, one + "\n\n" + UP.resolve("list/none.txt") + "\n");

        // A target ending in > names a list file whose lines are the paths to upload, as the
        // upload of one.txt and the counts below show.
        create("uplist1", listFile + ">");
        UploadTaskBean failed = awaitEnd("uplist1");
        assertEquals(UploadTaskState.FAILURE, failed.getState());
        assertEquals(1, failed.getCount());
        assertEquals(2, failed.getTotalCount());
        assertArrayEquals(Files.readAllBytes(one), Files.readAllBytes(object(one)));

        // The missing path must be listed as a file of this task in state 303. The filePath check
        // passes on a single match, so uplist1 has only this file in the listing.
        String list = mvc.perform(get("/upload-file")).andExpect(status().isOk())
                .andExpect(jsonPath("$.list[?(@.taskId=='uplist1')].filePath").value(UP.resolve("list/none.txt").toString()))
                .andExpect(jsonPath("$.list[?(@.taskId=='uplist1')].state").value(303))
                .andReturn().getResponse().getContentAsString();
        // ids therefore holds just the failed file's id.
        List<String> ids = JsonPath.read(list, "$.list[?(@.taskId=='uplist1')].id");
        // Aborting the failed file is what turns the task from FAILURE to SUCCESS; await waits for
        // that change.
        mvc.perform(put("/upload-file/abort").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"taskId\":\"uplist1\",\"ids\":[" + ids.get(0) + "]}"))
                .andExpect(status().isOk());
        assertEquals(UploadTaskState.SUCCESS, await("uplist1", t -> t.getState() == UploadTaskState.SUCCESS).getState());
    }

    @Test
    void withAsperaOnFilesGoThroughAscpToTheTransporter() throws Exception {
        // the Aspera engine runs aspera/ascp.exe in the working folder, as stubs/start.sh links it
        Path ascp = Paths.get(PathUtils.ascp());
        Files.createDirectories(ascp.getParent());
        // The program's ascp path is linked to the stub ascp for this test only; finally removes
        // the link and then its folder.
        Files.createSymbolicLink(ascp, Paths.get("stubs/aspera/ascp").toAbsolutePath());
        // The current config is saved so that only asperaEnable is flipped and the exact config is
        // posted back in finally.
        String config = mvc.perform(get("/system")).andReturn().getResponse().getContentAsString();
        try {
            mvc.perform(post("/system").contentType(MediaType.APPLICATION_JSON)
                            .content(config.replace("\"asperaEnable\":false", "\"asperaEnable\":true")))
                    .andExpect(status().isOk());
            Path dir = UP.resolve("aspera");
            List<Path> files = List.of(write(dir.resolve("b.txt"), 7), write(dir.resolve("sub/a.bin"), 3_000_000));

            create("upaspera1", dir.toString());
            UploadTaskBean done = awaitEnd("upaspera1");
            assertEquals(UploadTaskState.SUCCESS, done.getState(), done.getRemark());
            for (Path file : files) {
                assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(object(file)), file.toString());
                // an HTTP upload would have left its meta record beside the object
                assertFalse(Files.exists(STUB_DATA.resolve("transporter/meta")
                        .resolve(UploadFileUtils.pathFormat(file.toString()) + ".json")));
            }
        } finally {
            mvc.perform(post("/system").contentType(MediaType.APPLICATION_JSON).content(config));
            Files.delete(ascp);
            Files.delete(ascp.getParent());
        }
    }

    @Test
    void logsAreArchivedToTheStorageHost() throws Exception {
        // CompressUtils runs "7z\7za.exe" in the working folder, as stubs/start.sh links it
        Path link = Paths.get(PathUtils.sevenZipExe());
        // NOFOLLOW_LINKS treats any link already in place, even a dangling one, as existing, so
        // the test only adds and removes a link it made itself.
        boolean made = !Files.exists(link, LinkOption.NOFOLLOW_LINKS);
        if (made) {
            Files.createSymbolicLink(link, Paths.get("/usr/bin/7za"));
        }
        try {
            // An empty body asks for the log archive, and the reply must report compressResult
            // true.
            mvc.perform(post("/upload-task/log").contentType(MediaType.APPLICATION_JSON).content("{}"))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.compressResult").value(true));
        } finally {
            if (made) {
                Files.delete(link);
            }
        }
        // ConsoleStub names client-log objects clientLog/<userId>/<time>-<fileName>, so the
        // archive must show up in the storage folder clientLog/test-user with a .7z ending.
        try (var stored = Files.list(STUB_DATA.resolve("storage/clientLog/test-user"))) {
            assertTrue(stored.anyMatch(p -> p.toString().endsWith(".7z")));
        }
    }

    @Test
    void onlyPagesOnThisMachineMayCallAcrossOrigins() throws Exception {
        // A preflight from any other origin must be refused with 403.
        mvc.perform(options("/upload-task").header("Origin", "http://pages.example")
                        .header("Access-Control-Request-Method", "POST"))
                .andExpect(status().isForbidden());
        // From localhost:5173 the preflight passes, and that exact origin, not a wildcard, is
        // echoed back.
        mvc.perform(options("/upload-task").header("Origin", "http://localhost:5173")
                        .header("Access-Control-Request-Method", "POST"))
                .andExpect(status().isOk())
                .andExpect(header().string("Access-Control-Allow-Origin", "http://localhost:5173"));
    }

    /**
     * Creates a task on farm 1, with the id also used as its name; the reply must echo the id as
     * taskId.
     */
    void create(String id, String target) throws Exception {
        mvc.perform(post("/upload-task").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":\"%s\",\"name\":\"%s\",\"farm\":1,\"target\":\"%s\"}".formatted(id, id, target)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.taskId").value(id));
    }

    /**
     * action is the path segment, such as pause, resume or cancel, and the reply's result must be
     * 1 for the single id sent.
     */
    void edit(String action, String id) throws Exception {
        mvc.perform(put("/upload-task/" + action).contentType(MediaType.APPLICATION_JSON).content("{\"ids\":[\"" + id + "\"]}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.result").value(1));
    }

    IUploadTaskService tasks() {
        return context.getBean(IUploadTaskService.class);
    }

    /**
     * Only SUCCESS or FAILURE end the wait; a cancelled or paused task keeps it going until await
     * gives up.
     */
    UploadTaskBean awaitEnd(String id) throws InterruptedException {
        return await(id, t -> t.getState() == UploadTaskState.SUCCESS || t.getState() == UploadTaskState.FAILURE);
    }

    UploadTaskBean await(String id, Predicate<UploadTaskBean> until) throws InterruptedException {
        // 600 polls 100 ms apart allow about 60 seconds, and a task not yet stored (null) just
        // keeps the loop going.
        for (int i = 0; i < 600; i++) {
            UploadTaskBean task = tasks().getById(id);
            if (task != null && until.test(task)) {
                return task;
            }
            Thread.sleep(100);
        }
        // fail throws, so nothing is returned; the message shows the task as last read.
        return fail("task " + id + " stuck at " + tasks().getById(id));
    }

    static Path write(Path file, int size) throws Exception {
        Files.createDirectories(file.getParent());
        byte[] bytes = new byte[size];
        // Seeding the generator with the size gives the same bytes for the same size on every run.
        new Random(size).nextBytes(bytes);
        return Files.write(file, bytes);
    }

    static Path object(Path file) {
        // Maps a local file to where the transporter's object store keeps its upload, keyed by
        // UploadFileUtils.pathFormat of its full path.
        return STUB_DATA.resolve("transporter/objects").resolve(UploadFileUtils.pathFormat(file.toString()));
    }
}
