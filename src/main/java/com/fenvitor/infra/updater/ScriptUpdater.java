/*
 * Keeps local scripts in step with a release service. run fetches the release list and passes each
 * entry whose software id is in scriptMap to updateScript. updateScript downloads that release's
 * policy JSON and stages each listed scripts/ or unreal/ file in a temporary path, checking it
 * against the policy MD5. It records temp-to-install pairs only for installed files that are
 * missing or differ, and update copies them in once the whole policy has been walked. An exception
 * part-way through a policy therefore leaves every installed script of that release untouched.
 */
package com.fenvitor.infra.updater;

import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.utils.MD5Utils;
import com.fenvitor.infra.utils.PathUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Component
public class ScriptUpdater implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(ScriptUpdater.class);

    /**
     * The script.release.url property can override this, and the initializer holds the same URL
     * that the annotation uses as its default.
     */
    @Value("${script.release.url:https://203.0.113.10/release-version/product?productId=4&profile=prod&branch=windows}")
    String RELEASE_URL = "https://203.0.113.10/release-version/product?productId=4&profile=prod&branch=windows";

    private RestTemplate restTemplate;

    /**
     * Used only as a filter and a log label: releases whose software id has no entry here are
     * skipped.
     */
    private Map<Integer, String> scriptMap = new HashMap<>();

    public ScriptUpdater(RestTemplateBuilder builder) {
        this.restTemplate = builder.build();
        scriptMap.put(11, "maya");
        scriptMap.put(12, "max");
        scriptMap.put(13, "c4d");
        scriptMap.put(29, "blender");
        scriptMap.put(18, "启动配置");
        scriptMap.put(17, "houdini");
        scriptMap.put(15, "clarisse");
        scriptMap.put(16, "katana");
        scriptMap.put(44, "nuke");
        scriptMap.put(49, "unreal");
        scriptMap.put(39, "d5");
        scriptMap.put(42, "aftereffects");
        scriptMap.put(48, "afterEffects_GUI");
    }

    @Override
    public void run() {
        try {
            // Every exception, including network and JSON errors, is caught below and logged, so
            // run never propagates one to whoever schedules it.
            Result result = restTemplate.getForObject(RELEASE_URL, Result.class);
            if (result.isSuccess()) {
                ReleaseVersionModel model = result.getData();
                List<ReleaseVersion> software = model.getSoftwares();
                for (ReleaseVersion releaseVersion : software) {
                    String type = scriptMap.get(releaseVersion.getSoftwareId());
                    if (type != null) {
                        log.info("start update script {}", type);
                        updateScript(releaseVersion);
                    }
                }
            } else {
                log.error("update script error {}", result);
            }
        } catch (Exception ex) {
            log.error("update script error", ex);
        }
    }

    public void updateScript(ReleaseVersion releaseVersion) {
        try {
            Map<Path, Path> updateMap = new HashMap<>();
            String policyUrl = releaseVersion.getPolicyUrl();
            // The policy is fetched as raw bytes and parsed with the shared ObjectMapper. Each
            // file's URL is then derived from the policy URL.
            byte[] bytes = readFile(policyUrl);
            Policy policy = StaticObjects.objectMapper.readValue(bytes, Policy.class);
            List<Policy.File> files = policy.getFiles();
            for (Policy.File file : files) {
                // Files outside the scripts and unreal prefixes are ignored entirely.
                if (file.getPath().startsWith("scripts") || file.getPath().startsWith("unreal")) {
                    // The URL is derived by replacing "policy.json" in the policy URL. For
                    // example, ".../v1/policy.json" with path "scripts/a.py" becomes
                    // ".../v1/scripts/a.py".
                    String url = fileUrl(policyUrl, file.getPath());
                    Path downloadTarget = PathUtils.scriptUpdateTmp(releaseVersion, file.getPath());
                    // A temp file left by an earlier run is used only when it matches the policy
                    if (!Files.exists(downloadTarget) || !Objects.equals(MD5Utils.calc(downloadTarget), file.getMd5())) {
                        downloadFile(url, downloadTarget);
                        // The freshly downloaded copy is checked again. On a mismatch the file is
                        // skipped and its temp copy stays in place for the next run to re-check.
                        if (!Objects.equals(MD5Utils.calc(downloadTarget), file.getMd5())) {
                            log.error("update script {} md5 mismatch, skipped", file.getPath());
                            continue;
                        }
                    }
                    // The rewrite happens after the temp path is chosen, so staging uses the
                    // policy path and only the install target moves. For example, "unreal/x.py" is
                    // installed as "scripts/unreal/x.py".
                    if (file.getPath().startsWith("unreal")) {
                        file.setPath(file.getPath().replaceFirst("unreal", "scripts/unreal"));
                    }
                    // A file is queued when its installed copy is absent or has a different MD5.
                    // Identical files are left alone.
                    Path target = PathUtils.scriptPath(file.getPath());
                    if (!Files.exists(target)) {
                        updateMap.put(downloadTarget, target);
                    } else {
                        String hash = MD5Utils.calc(target);
                        if (!Objects.equals(hash, file.getMd5())) {
                            updateMap.put(downloadTarget, target);
                        }
                    }
                }
            }
            update(updateMap);
        } catch (Exception ex) {
            log.error(" update script error", ex);
        }
    }

    /**
     * Map iteration order is unspecified. Files.copy creates no parent directories, so each
     * target's directory must already exist, and an IOException stops the remaining copies.
     */
    void update(Map<Path, Path> updateMap) throws IOException {
        for (Map.Entry<Path, Path> entry : updateMap.entrySet()) {
            Path downloadTarget = entry.getKey();
            Path target = entry.getValue();
            Files.copy(downloadTarget, target, StandardCopyOption.REPLACE_EXISTING);
            log.info("update script {}", target);
        }
    }


    String fileUrl(String policyUrl, String path) {
        return policyUrl.replace("policy.json", path);
    }


    /**
     * The body is written only on 200. Any other status leaves the target as it was, and the MD5
     * recheck in updateScript then decides whether it is used.
     */
    public void downloadFile(String fileUrl, Path target) throws IOException {
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_OCTET_STREAM));
        ResponseEntity<byte[]> response = restTemplate.exchange(fileUrl, HttpMethod.GET,
                new HttpEntity<>(headers), byte[].class);
        if (response.getStatusCode() == HttpStatus.OK) {
            Files.write(target, response.getBody());
        }
    }

    /**
     * Returns null for any status other than 200, and the caller passes that straight to the JSON
     * parser.
     */
    public byte[] readFile(String fileUrl) {
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_OCTET_STREAM));
        ResponseEntity<byte[]> response = restTemplate.exchange(fileUrl, HttpMethod.GET,
                new HttpEntity<>(headers), byte[].class);
        if (response.getStatusCode() == HttpStatus.OK) {
            return response.getBody();
        }
        return null;
    }

}
