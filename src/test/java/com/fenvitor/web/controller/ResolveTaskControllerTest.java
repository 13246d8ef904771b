/*
 * Tests software settings and scene resolve tasks against a stub DCC program. create writes a
 * console group file, posts a resolve task for some scenes and maps each scene path back to its
 * task id. awaitResolved polls the detail until state 5 or 6, and analysis polls the hippo stub
 * until the job's analysis field appears. In the scene files, "file:" lines name referenced files
 * relative to the scene and a "renderer:" line sets the renderer, as the assertions show. The
 * tests cover a submit that uploads the scene's files and resolves that fail or warn with their
 * messages.
 */
package com.fenvitor.web.controller;

import com.fenvitor.StartedProgramTest;
import com.fenvitor.infra.constant.Constants.UploadTaskState;
import com.fenvitor.infra.resolve.SoftwareUtils;
import com.fenvitor.infra.utils.UploadFileUtils;
import com.fenvitor.web.repository.entity.UploadTaskBean;
import com.fenvitor.web.service.IUploadTaskService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.JsonPath;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class ResolveTaskControllerTest extends StartedProgramTest {

    /**
     * The scene files live under RUN, which is wiped when the base class starts.
     */
    static final Path SCENES = RUN.resolve("resolve-scenes");
    /**
     * Resolved against the working folder, which is the project folder.
     */
    static final String DCC = Paths.get("stubs/dcc/dcc-stub").toAbsolutePath().toString();

    @Test
    void softwareSettingIsSavedChangedListedAndDeleted() throws Exception {
        send(post("/software"), "{\"softwareName\":\"unreal crud\",\"softwarePath\":\"/opt/ue/a\"}");
        String list = mvc.perform(get("/software").param("softwareType", "15"))
                .andExpect(jsonPath("$.softwareList[?(@.softwareName=='unreal crud')].softwarePath").value("/opt/ue/a"))
                .andReturn().getResponse().getContentAsString();
        // A JsonPath filter yields a list, so the first match's id is taken.
        String id = JsonPath.<List<String>>read(list, "$.softwareList[?(@.softwareName=='unreal crud')].id").get(0);

        send(put("/software"), "{\"id\":\"%s\",\"softwarePath\":\"/opt/ue/b\"}".formatted(id));
        mvc.perform(get("/software").param("softwareType", "15"))
                .andExpect(jsonPath("$.softwareList[?(@.id=='%s')].softwarePath".formatted(id)).value("/opt/ue/b"));
        send(put("/software/delete"), "{\"id\":\"%s\"}".formatted(id));
        mvc.perform(get("/software").param("softwareType", "15"))
                .andExpect(jsonPath("$.softwareList[?(@.id=='%s')]".formatted(id)).isEmpty());
    }

    @Test
    void nukeVersionKeepsItsReleaseSuffix() {
        assertEquals("13.2v2", SoftwareUtils.softwareVersion("nuke 13.2v2"));
    }

    @Test
    void resolvedSceneIsSubmittedAndItsFilesUploaded() throws Exception {
        Path a = write("submit/tex/a.png", "aaa");
        Path b = write("submit/tex/b.png", "bbbb");
        // s1 references both textures and sets a renderer, while s2 references only a.png.
        Path s1 = write("submit/s1.uproject", "file:tex/a.png\nfile:tex/b.png\nrenderer:vray\n");
        Path s2 = write("submit/s2.uproject", "file:tex/a.png\n");
        send(post("/software"), "{\"softwareName\":\"unreal submit\",\"softwarePath\":\"%s\"}".formatted(DCC));

        List<String> ids = create("unreal submit", "rs-submit", s1, s2);
        for (String id : ids) {
            assertEquals(5, (int) JsonPath.read(awaitResolved(id), "$.state"));
        }
        String detail = awaitResolved(ids.get(0));
        // The file list holds the scene first, then its references in order, each as an absolute
        // path resolved against the scene's folder.
        assertEquals(List.of(s1.toString(), a.toString(), b.toString()), JsonPath.read(detail, "$.model.files"));
        assertEquals("vray", JsonPath.read(detail, "$.model.model.renderer"));
        // A clean scene reports analysis state 3, while the missing-file case further down reports
        // 4.
        assertEquals(List.of(3), analysis(detail, "state"));

        // Only the first task is submitted. Its model ext, exr, is then expected on the hippo
        // group.
        send(post("/resolve-task/submit"), "{\"id\":\"%s\",\"model\":{\"ext\":\"exr\"},\"uploadMode\":0}".formatted(ids.get(0)));
        UploadTaskBean upload = null;
        // The upload task is looked up by the resolve task's id. Polling stops after 600 tries at
        // 100 ms (about 60 seconds) or once the state reaches SUCCESS or higher. The assertion
        // then requires exactly SUCCESS and prints the task if it differs.
        for (int i = 0; i < 600 && (upload == null || upload.getState() < UploadTaskState.SUCCESS); i++) {
            Thread.sleep(100);
            upload = context.getBean(IUploadTaskService.class).getById(ids.get(0));
        }
        assertEquals(UploadTaskState.SUCCESS, upload.getState(), String.valueOf(upload));
        for (Path file : List.of(s1, a, b)) {
            // The expected upload path is the local path passed through
            // UploadFileUtils.pathFormat, placed under the stub's objects folder. The bytes must
            // match exactly.
            assertArrayEquals(Files.readAllBytes(file),
                    Files.readAllBytes(STUB_DATA.resolve("transporter/objects").resolve(UploadFileUtils.pathFormat(file.toString()))));
        }
        String group = "$.groups[?(@.id==%s)]".formatted(JsonPath.<Object>read(detail, "$.groupId"));
        // Three files were uploaded: s1, a.png and b.png.
        assertEquals(List.of(3), JsonPath.read(hippo(), group + ".fileCount"));
        assertEquals(List.of("exr"), JsonPath.read(hippo(), group + ".ext"));
        mvc.perform(get("/resolve-task/detail").param("id", ids.get(0)))
                .andExpect(jsonPath("$.stage").value(2))
                .andExpect(jsonPath("$.count").value(3));
    }

    @Test
    void scenesThatCannotBeResolvedEndWithTheirMessage() throws Exception {
        // A task with no scenes is refused outright, with no task created.
        mvc.perform(post("/resolve-task").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"softwareName\":\"unreal fail\",\"taskId\":\"rs-fail\",\"scenes\":[]}"))
                .andExpect(status().isBadRequest());

        Path scene = write("fail/s.uproject", "file:tex/none.png\n");
        // No software setting exists under this name yet, so resolving fails because the install
        // directory cannot be found.
        String noPath = create("unreal no path", "rs-fail", scene).get(0);
        assertFailed(noPath, "无法获取软件安装目录");

        send(post("/software"), "{\"softwareName\":\"unreal fail\",\"softwarePath\":\"%s\"}".formatted(DCC));
        // create returns ids in argument order: an unknown extension, a scene that was never
        // written, and a scene with a missing reference.
        List<String> ids = create("unreal fail", "rs-fail", write("fail/s.unknown", "x"), SCENES.resolve("fail/gone.uproject"), scene);
        assertFailed(ids.get(0), "不支持的场景文件类型");
        assertFailed(ids.get(1), "解析失败，未获取到解析结果");
        // a missing referenced file is a warning: resolved, and hippo gets state 4 with the message
        String warned = awaitResolved(ids.get(2));
        assertEquals(5, (int) JsonPath.read(warned, "$.state"));
        assertEquals(List.of(4), analysis(warned, "state"));
        // The warning text is the fixed prefix followed by the missing file's absolute path,
        // resolved against the scene's folder.
        assertEquals(List.of("缺少文件：" + SCENES.resolve("fail/tex/none.png")),
                analysis(warned, "content"));
    }

    void assertFailed(String id, String message) throws Exception {
        // The failure message must appear both in the task's resolveMsg and in the analysis
        // content sent to hippo.
        String detail = awaitResolved(id);
        assertEquals(6, (int) JsonPath.read(detail, "$.state"));
        String msg = JsonPath.read(detail, "$.resolveMsg");
        assertTrue(msg.contains(message), msg);
        String content = (String) analysis(detail, "content").get(0);
        assertTrue(content.contains(message), content);
    }

    static List<Object> analysis(String detail, String field) throws Exception {
        // hippo hears of the outcome just after the task is written
        List<Object> values = List.of();
        // The sleep sits in the loop's update part, so it runs only after an empty read. The loop
        // makes up to 100 tries (about 10 seconds) and may return an empty list, which makes the
        // caller's assertion fail.
        for (int i = 0; i < 100 && values.isEmpty(); i++, Thread.sleep(100)) {
            values = JsonPath.read(hippo(), "$.jobs[?(@.id==%s)].analysis.%s".formatted(JsonPath.<Object>read(detail, "$.jobId"), field));
        }
        return values;
    }

    List<String> create(String software, String taskId, Path... scenes) throws Exception {
        // The console stub serves one group file per taskId, here with softId 15.
        Path group = STUB_DATA.resolve("console/groups/" + taskId + ".json");
        Files.createDirectories(group.getParent());
        Files.writeString(group, "[{\"softId\":\"15\",\"environment\":{}}]");
        // The nanoTime suffix makes each call's taskName unique, so the list filter picks only
        // this call's tasks even when a taskId such as rs-fail is reused.
        String taskName = taskId + System.nanoTime();
        List<String> paths = Arrays.stream(scenes).map(Path::toString).toList();
        send(post("/resolve-task"), new ObjectMapper().writeValueAsString(Map.of("softwareName", software, "taskId", taskId, "taskName", taskName,
                "resourceId", 3, "resourceName", "m1", "gpu", 0, "scenes", paths)));
        // A page size of 200 is meant to put all tasks created in the run on one page.
        String list = mvc.perform(get("/resolve-task").param("page", "1").param("pageSize", "200"))
                .andReturn().getResponse().getContentAsString();
        List<String> ids = JsonPath.read(list, "$.lists[?(@.taskName=='%s')].id".formatted(taskName));
        List<String> byScene = JsonPath.read(list, "$.lists[?(@.taskName=='%s')].scene".formatted(taskName));
        // ids and byScene come from the same filter and run in parallel. indexOf maps each scene
        // path to its id, so a path given twice would map to the first match.
        return paths.stream().map(p -> ids.get(byScene.indexOf(p))).toList();
    }

    String awaitResolved(String id) throws Exception {
        for (int i = 0; i < 600; i++) {
            String detail = mvc.perform(get("/resolve-task/detail").param("id", id)).andReturn().getResponse().getContentAsString();
            int state = JsonPath.read(detail, "$.state");
            // States 5 and 6 are the end states. Any other state is polled again every 100 ms, up
            // to 600 times.
            if (state == 5 || state == 6) {
                return detail;
            }
            Thread.sleep(100);
        }
        // fail always throws; the return only satisfies the compiler.
        return fail("resolve task " + id + " did not end");
    }

    void send(MockHttpServletRequestBuilder request, String body) throws Exception {
        mvc.perform(request.contentType(MediaType.APPLICATION_JSON).content(body)).andExpect(status().isOk());
    }

    static String hippo() throws Exception {
        // Reads the hippo stub's whole state document as UTF-8 text.
        return new String(new URL("http://127.0.0.1:18081/stub/hippo/state").openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static Path write(String name, String text) throws Exception {
        Path file = SCENES.resolve(name);
        Files.createDirectories(file.getParent());
        // writeString returns the path it wrote, which callers use as the scene path.
        return Files.writeString(file, text);
    }
}
