/*
 * Tests the /system endpoints. One test posts a full configuration, reads it back with its derived
 * fields and checks GlobalConfig. Another checks that /system/connect reports a reachable farm, an
 * unreachable farm and an unreachable node. The last checks that incomplete or out-of-range
 * configurations are refused with 400.
 */
package com.fenvitor.web.controller;

import com.fenvitor.StartedProgramTest;
import com.fenvitor.infra.conf.GlobalConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class SystemControllerTest extends StartedProgramTest {

    /**
     * uploadRateLimit is left as %d so each test can choose it. downloadRoot uses literal folder
     * names that the program turns into placeholders, and downloadThreadPoolSize "f20" is a string
     * the program stores as given.
     */
    static final String CONFIG = """
            {"asperaEnable":false,"md5Enable":true,"uploadRateLimit":%d,"downloadRateLimit":2048,
             "smallFileThreadPoolSize":6,"bigFileThreadPoolSize":2,"downloadRoot":"/data/out/Task group name/Task name",
             "uploadThreadPoolSize":"3","uploadThreadPoolSizePerFile":"2","downloadThreadPoolSize":"f20",
             "duplicateFileNamePolicy":"2","modifiedTimePolicy":"1","chooseDownloadPath":1,
             "appDataDir":"/data/app","transferChannel":2}""";

    @Test
    void savedConfigurationIsReturnedAndApplied() throws Exception {
        mvc.perform(post("/system").contentType(MediaType.APPLICATION_JSON).content(CONFIG.formatted(4096)))
                .andExpect(status().isOk());

        // The reply derives several fields. appDataDir gains "/XneoYs". The names "Task group
        // name/Task name" become {2}/{1}. The path rule marks taskName and jobName enabled in that
        // order, which matches the PathRuleUtil mapping of {2} to taskName and {1} to jobName.
        mvc.perform(get("/system"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.md5Enable").value(true))
                .andExpect(jsonPath("$.uploadRateLimit").value(4096))
                .andExpect(jsonPath("$.downloadThreadPoolSize").value("f20"))
                .andExpect(jsonPath("$.chooseDownloadPath").value(1))
                .andExpect(jsonPath("$.appDataDir").value("/data/app/XneoYs"))
                .andExpect(jsonPath("$.downloadRoot").value("/data/out/{2}/{1}"))
                .andExpect(jsonPath("$.downloadRule.pathRule")
                        .value("{\"taskName\":1,\"jobName\":1,\"submitDate\":0,\"orderNumber\":0,\"sceneName\":0}"));
        // Saving also updates the static GlobalConfig. Other test classes share it, which is why
        // DownloadTaskControllerTest posts its own config before each test.
        assertEquals("/data/out/{2}/{1}", GlobalConfig.downloadRoot);
        assertEquals(2, GlobalConfig.transferChannel);
    }

    @Test
    void connectReportsEachFarmAndItsNodes() throws Exception {
        // farm 7's manager is a closed port on this machine
        Path farm = STUB_DATA.resolve("console/farms/7");
        Files.createDirectories(farm.getParent());
        // The stub reads the farm's manager URL from this file.
        Files.writeString(farm, "http://127.0.0.1:9");

        // The farm ids are sent as 7 then 1, yet the reply lists farm 1 first. Farm 7 fails with
        // the fixed connection message.
        mvc.perform(get("/system/connect").param("farmIds", "7", "1"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].farmId").value(1))
                .andExpect(jsonPath("$[0].ms_connected").value(true))
                .andExpect(jsonPath("$[0].transporterConnectBeans[0].connected").value(true))
                .andExpect(jsonPath("$[1].farmId").value(7))
                .andExpect(jsonPath("$[1].ms_connected").value(false))
                .andExpect(jsonPath("$[1].ms_detail").value("Request error, connection to farm service failed"));

        // farm 1 gets a second node on a closed port; the node in use stays last
        Path nodes = Files.createDirectories(STUB_DATA.resolve("manager")).resolve("transporters.json");
        // %<s reuses the previous argument, so the external, intranet and OS domains all get the
        // same URL.
        String node = "{\"id\":%d,\"group\":1,\"externalDomain\":\"%s\",\"intranetDomain\":\"%<s\",\"osExternalDomain\":\"%<s\"}";
        // Node 0 points at closed port 9 and node 1 at the transporter stub on 18083. The reply
        // keeps this order, with node 1 last.
        Files.writeString(nodes, "[" + node.formatted(0, "http://127.0.0.1:9") + "," + node.formatted(1, "http://127.0.0.1:18083") + "]");
        try {
            mvc.perform(get("/system/connect").param("farmIds", "1"))
                    .andExpect(jsonPath("$[0].transporterConnectBeans.length()").value(2))
                    .andExpect(jsonPath("$[0].transporterConnectBeans[0].connected").value(false))
                    .andExpect(jsonPath("$[0].transporterConnectBeans[1].connected").value(true));
        } finally {
            // Deleting the file in finally gives later tests the stub's default node list again.
            Files.delete(nodes);
        }
    }

    @Test
    void incompleteOrOutOfRangeConfigurationIsRefused() throws Exception {
        mvc.perform(post("/system").contentType(MediaType.APPLICATION_JSON)
                        .content(CONFIG.formatted(4096).replace("\"asperaEnable\":false,", "")))
                .andExpect(status().isBadRequest());
        // An upload rate limit of 0 is refused, while 4096 is accepted above.
        mvc.perform(post("/system").contentType(MediaType.APPLICATION_JSON).content(CONFIG.formatted(0)))
                .andExpect(status().isBadRequest());
    }
}
