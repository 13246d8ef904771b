/*
 * Builds the local target path for a downloaded result file of a job. The job's mission detail is
 * fetched once. setCustomRule first rewrites the root template with a directory rule from the xneo
 * API. Placeholders {1} to {5} are then filled from that detail, and a non-blank real output path
 * overrides the whole root. Finally the relative file path is joined to the root and checked to
 * stay inside it. transferState is a separate fixed mapping of state codes.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.infra.api.hippo.MissionDetail;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.StaticObjects;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;

public class DownloadResultFileUtils {

    private DownloadResultFileUtils() {
    }

    public static Path downloadPath(String root, String path, Long jobId) {
        // {1}-文件名称；{2}-任务名称；{3}-提交日期；{4}-订单号；{5}-场景名称
        MissionDetail missionDetail = StaticObjects.hippoApi.missionDetail(jobId);
        root = setCustomRule(root, missionDetail);
        if (root.contains("{1}")) {
            String name = missionDetail.getName();
            // Only the last extension is cut, so "scene.v2.max" becomes "scene.v2"; characters not
            // allowed in Windows file names then become underscores.
            if (missionDetail.getName().contains(".")) {
                int i = missionDetail.getName().lastIndexOf(".");
                name = missionDetail.getName().substring(0, i);
            }
            name = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
            root = root.replace("{1}", name);
        }
        if (root.contains("{2}")) {
            root = root.replace("{2}", missionDetail.getTaskName());
        }
        if (root.contains("{3}")) {
            String submitTime = missionDetail.getSubmitTime();
            // Uses the first ten characters of the submit time; if it is blank or shorter, {3}
            // stays in the path unchanged.
            if (StringUtils.isNotBlank(submitTime) && submitTime.length() >= 10) {
                root = root.replace("{3}", submitTime.substring(0, 10));
            }
        }
        if (root.contains("{4}")) {
            // "{4}:1" also contains "{4}", so it is checked first; it keeps the number up to the
            // first dash, e.g. "A12-3" gives "A12".
            if (root.contains("{4}:1")) {
                String number = missionDetail.getNumber();
                if (number.contains("-")) {
                    number = number.substring(0, number.indexOf("-"));
                }
                root = root.replace("{4}:1", number);
            } else {
                root = root.replace("{4}", missionDetail.getNumber());
            }
        }
        if (root.contains("{5}")) {
            String sceneName = StringUtils.trim(missionDetail.sceneName());
            if (sceneName != null) {
                root = root.replace("{5}", sceneName);
            } else {
                // With no scene name the folder level is dropped together with its slash, so
                // "out/{5}/x" becomes "out/x".
                root = root.replace("{5}/", "").replace("{5}", "");
            }
        }
        if (StringUtils.isNotBlank(missionDetail.getRealOutputPath())){
            root = missionDetail.getRealOutputPath();
        }
        Path result = Paths.get(root, path);
        Path base = Paths.get(root).toAbsolutePath().normalize();
        // Normalizing both sides rejects a path such as "../x" that would climb above the root.
        if (!result.toAbsolutePath().normalize().startsWith(base)) {
            throw new IllegalArgumentException("Download path is outside of root folder: " + path);
        }
        return result;
    }

    public static int transferState(Integer state) {
        return switch (state) {
            case 2 -> 312;
            case 3 -> 311;
            case 4 -> 315;
            case 5 -> 314;
            case 6 -> 313;
            // Any other state, such as 1, maps to 310.
            default -> 310;
        };
    }

    public static String setCustomRule(String root, MissionDetail missionDetail) {
        if (GlobalConfig.isPartner){
            return root;
        }
        String rule = StaticObjects.xneoApi.getDirRule(missionDetail.getTaskId(),
            Integer.valueOf(missionDetail.getSoftwareType()));
        if (StringUtils.isNotBlank(rule)) {
            rule = rule.replace("{{fileName}}", "{1}");
            rule = rule.replace("{{taskName}}", "{2}");
            rule = rule.replace("{{resolveTimeText}}", "{3}");
            rule = rule.replace("{{orderNumber}}", "{4}");
            rule = rule.replace("{{orderNumber:1}}", "{4}:1");
            rule = rule.replace("{{sceneName}}", "{5}");
            // Each token is removed together with its trailing slash first, so "D:/out/{2}/{1}"
            // shrinks to "D:/out/" and, with rule "{{taskName}}", becomes "D:/out/{2}".
            String[] placeholders = {"{1}/", "{1}","{2}/", "{2}","{3}/", "{3}","{4}/", "{4}","{5}/", "{5}"};
            for (String placeholder : placeholders) {
                if (root.contains(placeholder)) {
                    root = root.replace(placeholder, "");
                }
            }
            root = root.endsWith("/") ? root + rule : root + "/" + rule;
        }
        return root;
    }
}
