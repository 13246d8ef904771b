/*
 * Resolves the executable of an installed graphics or rendering application on Windows from a
 * free-form name such as "maya 2024" or "houdini 19.5". installPath lowercases the name and
 * reduces it to a version with softwareVersion. It then picks a per-application lookup by
 * substring match. Most lookups read the Windows registry through JNA, trying HKEY_LOCAL_MACHINE
 * first and HKEY_CURRENT_USER when that gives null, while Unreal Engine is probed on disk across
 * drive roots. The After Effects branch also collects preference files under APPDATA and may copy
 * a script panel next to them, and setAEConfig edits one scripting setting in those same files.
 */
package com.fenvitor.infra.resolve;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.platform.win32.WinReg.HKEY;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoftwareUtils {
    private static final Logger log = LoggerFactory.getLogger(SoftwareUtils.class);

    /**
     * Stripped by softwareVersion in array order, and the order matters: "3ds" goes before "max",
     * and "unreal" and "engine" only match once " " has joined "unreal engine 5.3" into
     * "unrealengine5.3", which then becomes "engine5.3" and finally "5.3".
     */
    static String[] KEY_WORDS = {
            " v2",
            "aftereffects",
            "nuke",
            "vred",
            "blender",
            "maya",
            "3ds",
            "max",
            "houdini",
            "d5",
            "ue",
            "clarisse",
            "katana",
            " ",
            "unreal",
            "engine"
    };
    /**
     * Digits searched by softwareVersion to find where the version text begins.
     */
    static int[] NUMBER = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

    private static final Map<Integer, String> AE_VERSION_MAP = Map.ofEntries(
            Map.entry(2024, "24.0"),
            Map.entry(2023, "23.0"),
            Map.entry(2022, "22.0"),
            Map.entry(2021, "18.0"),
            Map.entry(2020, "17.0"),
            Map.entry(2019, "16.0"),
            Map.entry(2018, "15.0"),
            Map.entry(2017, "14.0"),
            Map.entry(2015, "13.5"),
            Map.entry(2014, "13.0"),
            Map.entry(2013, "12.0"),
            Map.entry(2012, "11.0")
    );

    public static final String REG_NOT_FOUND = "AE Registry entry not found";


    /**
     * Branches are tried in order and the first substring match wins, so "3ds max 2024" reaches
     * maxInstallPath with "2024". Null means either that no branch matched or that the chosen
     * lookup found nothing, and the D5 branch ignores the version entirely.
     */
    public static Path installPath(String software) {
        // Lowercasing before softwareVersion lets the all-lowercase keywords match names such as
        // "Maya 2024".
        software = software.toLowerCase();
        var version = softwareVersion(software);
        if (software.contains("maya")) {
            return mayaInstallPath(version);
        } else if (software.contains("max")) {
            return maxInstallPath(version);
        } else if (software.contains("c4d")) {
            return c4dInstallPath(version);
        } else if (software.contains("blender")) {
            return blenderInstallPath(version);
        } else if (software.contains("houdini")) {
            return houdiniInstallPath(version);
        } else if (software.contains("nuke")) {
            return nukeInstallPath(version);
        } else if (software.contains("clarisse")) {
            return clarisseInstallPath(version);
        } else if (software.contains("katana")) {
            return katanaInstallPath(version);
        } else if (software.contains("ue") || software.contains("unreal")) {
            return ueInstallPath(version);
        }else if (software.contains("aftereffects")){
            return aeInstallPath(version);
        } else if (software.contains("d5")) {
            return d5InstallPath();
        }

        return null;
    }

    /**
     * Reduces a software name to its version part. Every keyword is removed in array order,
     * including spaces, and the result is cut at the first digit. For example, "3ds max 2024"
     * becomes " max 2024", then "  2024", then "2024". "houdini 19.5" becomes "19.5". Only a
     * separate " v2" is removed, so a Nuke or Katana version such as "13.2v2" keeps its suffix.
     */
    public static String softwareVersion(String software) {
        // 替换字符串
        for (String keyWord : KEY_WORDS) {
            software = software.replace(keyWord, "");
        }

        // 查找第一个数字的索引
        int index = 1000;
        for (int i = 0; i < NUMBER.length; i++) {
            int ind = software.indexOf(String.valueOf(NUMBER[i]));
            if (ind > -1) {
                index = Math.min(ind, index);
            }
        }

        // 截取字符串
        return index == 1000 ? software : software.substring(index);
    }

    /**
     * Same two-hive pattern as the other lookups: the machine-wide hive is tried first, and the
     * per-user hive is used only when that returns null.
     */
    public static Path mayaInstallPath(String version) {
        var path = mayaInstallPath(WinReg.HKEY_LOCAL_MACHINE, version);
        if (path == null) {
            path = mayaInstallPath(WinReg.HKEY_CURRENT_USER, version);
        }
        return path;
    }

    public static Path mayaInstallPath(HKEY root, String version) {
        // For version "2024" this reads MAYA_INSTALL_LOCATION from
        // SOFTWARE\Autodesk\Maya\2024\Setup\InstallPath, and a blank value counts as not
        // installed.
        String path = "SOFTWARE\\Autodesk\\Maya\\" + version + "\\Setup\\InstallPath";
        String key = "MAYA_INSTALL_LOCATION";
        try {
            var installPath = Advapi32Util.registryGetStringValue(root, path, key);
            if (StringUtils.isBlank(installPath))
                return null;
            return Paths.get(installPath, "\\bin\\mayabatch.exe");
        } catch (Exception ex) {
            log.error("read regedit error: {}", ex.getMessage());
        }
        return null;
    }

    public static Path blenderInstallPath(String version) {
        var path = blenderInstallPath(WinReg.HKEY_LOCAL_MACHINE, version);
        if (path == null) {
            path = blenderInstallPath(WinReg.HKEY_CURRENT_USER, version);
        }
        return path;
    }

    /**
     * Scans every uninstall entry. An entry matches when its DisplayName contains "blender" and
     * its DisplayVersion and the requested version contain one another, so "4.1.1" matches "4.1".
     * A failure on one entry, such as a missing value, is logged and the scan moves on, and the
     * first match wins.
     */
    public static Path blenderInstallPath(HKEY root, String version) {
        String rootKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
        try {
            var keys = Advapi32Util.registryGetKeys(root, rootKey);
            for (String key : keys) {
                try {
                    var displayName = Advapi32Util.registryGetStringValue(root, rootKey + "\\" + key, "DisplayName");
                    displayName = displayName.toLowerCase();
                    if (displayName.contains("blender")) {
                        var displayVersion = Advapi32Util.registryGetStringValue(root, rootKey + "\\" + key, "DisplayVersion");
                        if (displayVersion.contains(version) || version.contains(displayVersion)) {
                            var path = Advapi32Util.registryGetStringValue(root, rootKey + "\\" + key, "InstallLocation");
                            if (path == null)
                                continue;
                            return Paths.get(path, "blender.exe");
                        }
                    }
                } catch (Exception ex) {
                    log.error("read regedit error: {}", ex.getMessage());
                }
            }
        } catch (Exception ex) {
            log.error("read regedit error: {}", ex.getMessage());
        }
        return null;
    }

    public static Path c4dInstallPath(String version) {
        var path = c4dInstallPath(WinReg.HKEY_LOCAL_MACHINE, version);
        if (path == null) {
            path = c4dInstallPath(WinReg.HKEY_CURRENT_USER, version);
        }
        return path;
    }

    /**
     * Only uninstall subkeys whose name contains "maxon" are read, and their DisplayName must
     * contain "cinema 4d".
     */
    public static Path c4dInstallPath(HKEY root, String version) {
        String rootKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
        try {
            var keys = Advapi32Util.registryGetKeys(root, rootKey);
            for (String key : keys) {
                if (key.toLowerCase().contains("maxon")) {
                    try {
                        var displayName = Advapi32Util.registryGetStringValue(root, rootKey + "\\" + key, "DisplayName");
                        displayName = displayName.toLowerCase();
                        if (displayName.contains("cinema 4d")) {
                            var displayVersion = Advapi32Util.registryGetStringValue(root, rootKey + "\\" + key, "DisplayVersion");
                            // "R" is dropped and only the text before the first dot is kept, so
                            // "R26.107" becomes "26", which is then compared with the version by
                            // mutual containment.
                            displayVersion = displayVersion.replace("R", "");
                            var ver = displayVersion.split("\\.")[0];
                            if (ver.contains(version) || version.contains(ver)) {
                                var path = Advapi32Util.registryGetStringValue(root, rootKey + "\\" + key, "InstallLocation");
                                if (path == null)
                                    continue;
                                return Paths.get(path, "Cinema 4D.exe");
                            }
                        }
                    } catch (Exception ex) {
                        log.error("read regedit error: {}", ex.getMessage());
                    }
                }
            }
        } catch (Exception ex) {
            log.error("read regedit error: {}", ex.getMessage());
        }
        return null;
    }

    public static Path maxInstallPath(String version) {
        var path = maxInstallPath(WinReg.HKEY_LOCAL_MACHINE, version);
        if (path == null) {
            path = maxInstallPath(WinReg.HKEY_CURRENT_USER, version);
        }
        return path;
    }

    public static Path maxInstallPath(HKEY root, String version) {
        // For "2024" the text after the first two characters, "24", plus 2 gives 26, so the key is
        // SOFTWARE\Autodesk\3dsMax\26.0. This runs before the try, so a version shorter than three
        // characters or not numeric from the third character on throws to the caller instead of
        // returning null.
        var tag = Integer.valueOf(version.substring(2)) + 2 + ".0";
        var rootKey = "SOFTWARE\\Autodesk\\3dsMax\\" + tag;
        var value = "Installdir";
        try {
            var path = Advapi32Util.registryGetStringValue(root, rootKey, value);
            if (path == null)
                return null;
            return Paths.get(path, "3dsmax.exe");
        } catch (Exception ex) {
            log.error("read regedit error: {}", ex.getMessage());
        }
        return null;
    }

    public static Path houdiniInstallPath(String version) {
        var path = houdiniInstallPath(WinReg.HKEY_LOCAL_MACHINE, version);
        if (path == null) {
            path = houdiniInstallPath(WinReg.HKEY_CURRENT_USER, version);
        }
        return path;
    }

    public static Path houdiniInstallPath(HKEY root, String version) {
        // Hyphens are removed, so "19.5" reads SOFTWARE\Side Effects Software\Houdini 19.5 and
        // resolves to bin\hython.exe under its InstallPath.
        var tag = version.replace("-", "");
        var rootKey = "SOFTWARE\\Side Effects Software\\Houdini " + tag;
        var value = "InstallPath";
        try {
            var path = Advapi32Util.registryGetStringValue(root, rootKey, value);
            if (path == null)
                return null;
            return Paths.get(path, "bin", "hython.exe");
        } catch (Exception ex) {
            log.error("read regedit error: {}", ex.getMessage());
        }
        return null;
    }

    public static Path nukeInstallPath(String version) {
        var path = nukeInstallPath(WinReg.HKEY_LOCAL_MACHINE, version);
        if (path == null) {
            path = nukeInstallPath(WinReg.HKEY_CURRENT_USER, version);
        }
        return path;
    }

    public static Path nukeInstallPath(HKEY root, String version) {
        var tag = version.replace("-", "");
        // The uninstall entry is named after the tag, for example "Nuke 13.2v2_is1" for version
        // "13.2v2".
        var rootKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Nuke " + tag + "_is1";
        var value = "InstallLocation";
        log.info("nuke rootKey:{}", rootKey);
        try {
            var path = Advapi32Util.registryGetStringValue(root, rootKey, value);
            log.info("nuke path :{}", path);
            if (path == null)
                return null;
            // The tag is cut at its first "v", so "13.2v2" gives "Nuke13.2.exe". A tag without "v"
            // makes substring throw, and the catch logs this and returns null.
            var vTag = tag.substring(0, tag.indexOf("v"));
            return Paths.get(path, "Nuke"+vTag+".exe");
        } catch (Exception ex) {
            log.error("read regedit error: {}", ex.getMessage());
        }
        return null;
    }

    public static Path clarisseInstallPath(String version) {
        var path = clarisseInstallPath(WinReg.HKEY_LOCAL_MACHINE, version);
        if (path == null) {
            path = clarisseInstallPath(WinReg.HKEY_CURRENT_USER, version);
        }
        return path;
    }

    public static Path clarisseInstallPath(HKEY root, String version) {
        var rootKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
        try {
            var keys = Advapi32Util.registryGetKeys(root, rootKey);
            for (String key : keys) {
                if (key.toLowerCase().contains("clarisse")) {
                    try {
                        var displayVersion = Advapi32Util.registryGetStringValue(root, rootKey + "\\" + key, "DisplayVersion");
                        // Requires exact equality after lowercasing and removing spaces, so a
                        // DisplayVersion of "5.0 SP8" matches "5.0sp8", which softwareVersion
                        // produces from "clarisse 5.0 sp8".
                        if (displayVersion.toLowerCase().replace(" ", "").equals(version)) {
                            var displayIcon = Advapi32Util.registryGetStringValue(root, rootKey + "\\" + key, "DisplayIcon");
                            if (displayIcon != null) {
                                // Quotes are removed so the icon path parses. The install folder
                                // is taken as the icon's parent, and cnode.exe is resolved there.
                                displayIcon = displayIcon.replaceAll("\"", "");
                                final var path = Paths.get(displayIcon).getParent().toString();
                                log.info("clarisse path :{}", path);
                                return Paths.get(path, "cnode.exe");
                            }
                        }
                    } catch (Exception ex) {
                        log.error("read regedit error0: {}", ex.getMessage());
                    }
                }
            }
        } catch (Exception ex) {
            log.error("read regedit error1: {}", ex.getMessage());
        }
        return null;
    }

    public static Path katanaInstallPath(String version) {
        var path = katanaInstallPath(WinReg.HKEY_LOCAL_MACHINE, version);
        if (path == null) {
            path = katanaInstallPath(WinReg.HKEY_CURRENT_USER, version);
        }
        return path;
    }

    public static Path katanaInstallPath(HKEY root, String version) {
        var tag = version.replace("-", "");
        // Same naming scheme as the Nuke lookup, but the executable is bin\katanaBin.exe under
        // InstallLocation and the tag is used unchanged.
        var rootKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Katana " + tag + "_is1";
        var value = "InstallLocation";
        log.info("katana rootKey:{}", rootKey);
        try {
            var path = Advapi32Util.registryGetStringValue(root, rootKey, value);
            log.info("katana path0:{}", path);
            if (path == null)
                return null;
            return Paths.get(path, "bin", "katanaBin.exe");
        } catch (Exception ex) {
            log.error("read regedit error: {}", ex.getMessage());
        }
        return null;
    }

    /**
     * Tries the three fixed C: locations first, then the same locations on every other drive root.
     * The first path that exists as a regular file wins.
     */
    public static Path ueInstallPath(String version){
        String[] ueTemplatePaths = {
            "C:\\Program Files\\Epic Games\\UE_{version}\\Engine\\Binaries\\Win64\\UnrealEditor-Cmd.exe",
            "C:\\Epic Games\\UE_{version}\\Engine\\Binaries\\Win64\\UnrealEditor-Cmd.exe",
            "C:\\UE_{version}\\Engine\\Binaries\\Win64\\UnrealEditor-Cmd.exe"
        };

        List<String> uePaths = new ArrayList<>();
        for (String template : ueTemplatePaths) {
            uePaths.add(template.replace("{version}", version));
        }

        for (String path : uePaths) {
            File file = new File(path);
            if(file.exists() && !file.isDirectory()){
                return Path.of(path);
            }
        }

        List<String> drives = getLogicalDrives();
        for (String drive : drives) {
            // C: was already covered by the fixed templates, so it is skipped here.
            if (drive.startsWith("C:") || drive.startsWith("c:")) {
                continue;
            }

            for (String uePath : uePaths) {
                // Keeps the drive letter of the root and everything after the template's first
                // character, so root "D:\" and "C:\UE_5.3\..." give "D:\UE_5.3\...".
                String path = drive.substring(0, 1) + uePath.substring(1);
                File file = new File(path);
                if (file.exists() && !file.isDirectory()) {
                    return Path.of(path);
                }
            }
        }

        return null;
    }

    /**
     * Each entry is the absolute path of a file-system root as File.listRoots reports it, such as
     * "C:\" on Windows.
     */
    public static List<String> getLogicalDrives() {
        // 获取系统根目录列表
        File[] roots = File.listRoots();
        List<String> drives = new ArrayList<>();
        for (File root : roots) {
            drives.add(root.getAbsolutePath());
        }
        return drives;
    }

    public static Path d5InstallPath(){
        return Paths.get(System.getenv("appdata"), "Local/xneo-transporter", "scripts", "D5Render", "D5Render.exe");
    }

    public static Path aeInstallPath(String version) {
        var path = aeInstallPath(WinReg.HKEY_LOCAL_MACHINE, version);
        if (path == null) {
            path = aeInstallPath(WinReg.HKEY_CURRENT_USER, version);
        }
        return path;
    }

    /**
     * Both the native and the WOW6432Node uninstall views are checked. A view whose aeInstall
     * result carries a path yields <path>\AfterFX.com, while errors in one view are logged and the
     * next view is tried.
     */
    public static Path aeInstallPath(HKEY root, String version) {
        String[] aeRootKey = {
                "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
                "SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall"
        };

        for (String rootKey : aeRootKey) {
            try {
                AEInstallResult result = aeInstall(root, version, rootKey);
                if (result != null && result.getPath() != "") {
                    log.info("ae path :{}", result.getPath());
                    return Paths.get(result.getPath(), "AfterFX.com");
                }
            } catch (Exception ex) {
                log.error("AE read regedit error: {}", ex.getMessage());
            }
        }
        return null;
    }

    /**
     * Outcome of aeInstall: the Support Files folder, or an empty string on failure, together with
     * the preference files found and an exception describing why no path was produced.
     */
    public static class AEInstallResult {
        private final String path;
        private final List<String> configs;
        private final Exception error;

        public AEInstallResult(String path, List<String> configs, Exception error) {
            this.path = path;
            this.configs = configs;
            this.error = error;
        }

        public String getPath() {
            return path;
        }

        public List<String> getConfigs() {
            return configs;
        }

        public Exception getError() {
            return error;
        }
    }

    /**
     * Examines each subkey whose name contains "aeft_" and whose DisplayName contains the version.
     * The first such entry lacking <InstallLocation>\<DisplayName>\Support Files ends the search
     * at once with REG_NOT_FOUND. IOException can only come from creating the ScriptUI Panels
     * folder.
     */
    public static AEInstallResult aeInstall(HKEY root, String version, String uninstallPath) throws IOException {
        List<String> configs = new ArrayList<>();
        String[] subKeys = Advapi32Util.registryGetKeys(root, uninstallPath);
        for (String subKey : subKeys) {
            if (subKey.toLowerCase().contains("aeft_")) {
                String fullPath = uninstallPath + "\\" + subKey;
                String displayName = Advapi32Util.registryGetStringValue(root, fullPath, "DisplayName");
                if (displayName != null && displayName.contains(version)) {
                    String installLocation = Advapi32Util.registryGetStringValue(root, fullPath, "InstallLocation");
                    if (installLocation != null) {
                        String supportFilesPath = Paths.get(installLocation, displayName, "Support Files").toString();
                        if (!Files.exists(Paths.get(supportFilesPath))) {
                            return new AEInstallResult("", configs, new Exception(REG_NOT_FOUND));
                        }

                        String versionMajor = Advapi32Util.registryGetStringValue(root, fullPath, "VersionMajor");
                        String versionMinor = Advapi32Util.registryGetStringValue(root, fullPath, "VersionMinor");
                        if (versionMajor != null && versionMinor != null) {
                            int majorI, minorI;
                            try {
                                majorI = Integer.parseInt(versionMajor);
                                minorI = Integer.parseInt(versionMinor);
                            } catch (NumberFormatException e) {
                                // This continue belongs to the subkey loop, so an entry with
                                // non-numeric version values is skipped and the next subkey is
                                // examined.
                                continue; // 如果解析失败，跳过当前循环
                            }

                            // Probes the recorded minor version and the next one, so major "24"
                            // with minor "0" checks the folders "24.0" and "24.1".
                            for (int v : new int[]{minorI, minorI + 1}) {
                                String cv = String.format("%s.%d", versionMajor, v);
                                String configDir = Paths.get(System.getenv("APPDATA"), "Adobe", "After Effects", cv).toString();
                                // Both the localized and the English file names are probed, for
                                // example "Adobe After Effects 24.0 Prefs.txt".
                                for (String lang : new String[]{"设置", "Prefs"}) {
                                    String configFile = Paths.get(configDir, String.format("Adobe After Effects %s %s.txt", cv, lang)).toString();
                                    if (Files.exists(Paths.get(configFile))) {
                                        log.info("找到AE配置文件: {}", configFile);
                                        configs.add(configFile);
                                    }
                                }

                                // Only for major 20 or above, and only when the Scripts folder
                                // already exists, is the panel folder created and the script
                                // copied in. The copy is skipped when isSameFile reports the
                                // target as current, and a failed copy is logged without stopping
                                // the search.
                                if (majorI >= 20) {
                                    String scriptsDir = Paths.get(configDir, "Scripts").toString();
                                    if (Files.exists(Paths.get(scriptsDir))) {
                                        String scriptUIDir = Paths.get(scriptsDir, "ScriptUI Panels").toString();
                                        Files.createDirectories(Paths.get(scriptUIDir));
                                        String srcScript = Paths.get(System.getenv("appdata"), "Local/xneo-transporter", "scripts", "afterEffects_GUI", "xrenderUI.jsxbin").toString();
                                        if (Files.exists(Paths.get(srcScript)) && !Files.isDirectory(Paths.get(srcScript))) {
                                            String dstScript = Paths.get(scriptUIDir, "xrenderUI.jsxbin").toString();
                                            if (!isSameFile(srcScript, dstScript)) {
                                                try {
                                                    Files.copy(Paths.get(srcScript), Paths.get(dstScript), StandardCopyOption.REPLACE_EXISTING);
                                                } catch (IOException e) {
                                                    log.error("AE复制脚本失败: {}", e.getMessage());
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // An install that has Support Files but no preference file still
                            // counts as a failure with an empty path.
                            if (configs.isEmpty()) {
                                return new AEInstallResult("", configs, new Exception("AE config not found"));
                            }
                            return new AEInstallResult(supportFilesPath, configs, null);
                        }
                    }
                }
            }
        }
        return new AEInstallResult("", configs, new Exception(REG_NOT_FOUND));
    }

    /**
     * Files count as equal when the destination exists and both size and last-modified time match,
     * and contents are never compared.
     */
    private static boolean isSameFile(String src, String dst) throws IOException {
        if (!Files.exists(Paths.get(dst))) {
            return false;
        }
        BasicFileAttributes srcAttr = Files.readAttributes(Paths.get(src), BasicFileAttributes.class);
        BasicFileAttributes dstAttr = Files.readAttributes(Paths.get(dst), BasicFileAttributes.class);
        return srcAttr.size() == dstAttr.size() && srcAttr.lastModifiedTime().equals(dstAttr.lastModifiedTime());
    }

    /**
     * Falls back to the per-user hive when the machine hive gives null or an empty list.
     */
    public static List<String> aeConfig(String version) {
        List<String> configs = aeConfig(WinReg.HKEY_LOCAL_MACHINE, version);
        if (configs == null || configs.isEmpty()) {
            configs = aeConfig(WinReg.HKEY_CURRENT_USER, version);
        }
        return configs;
    }

    /**
     * Mirrors aeInstallPath but accepts a result by its preference list instead of its path.
     * Because it calls aeInstall, it can also trigger the script copy.
     */
    public static List<String> aeConfig(HKEY root, String version) {
        String[] aeRootKey = {
                "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
                "SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall"
        };

        for (String rootKey : aeRootKey) {
            try {
                AEInstallResult result = aeInstall(root, version, rootKey);
                if (result != null && !result.getConfigs().isEmpty()) {
                    log.info("ae config :{}", result.getConfigs());
                    return result.getConfigs();
                }
            } catch (Exception ex) {
                log.error("AE config read regedit error: {}", ex.getMessage());
            }
        }
        return null;
    }

    /**
     * The name is normalized the same way as in installPath. Each preference file under 10 * 1024
     * * 1024 = 10,485,760 bytes is read whole with the platform charset, and the setting is
     * changed from "0" to "1" and written back only when the old text is present. Larger files are
     * skipped without a log entry.
     */
    public static void setAEConfig(String software) {
        software = software.toLowerCase();
        String version = softwareVersion(software);
        try {
            List<String> configs = aeConfig(version);
            if (configs == null || configs.isEmpty()) {
                log.error("未找到AE配置文件");
                return;
            }

            for (String path : configs) {
                File configFile = new File(path);
                if (!configFile.exists()) {
                    log.error("AE配置文件不存在: {}", path);
                    continue;
                }

                if (configFile.length() < 10 * 1024 * 1024) {
                    byte[] fileContent = Files.readAllBytes(Paths.get(path));
                    String content = new String(fileContent);

                    String oldStr = "\"Pref_SCRIPTING_FILE_NETWORK_SECURITY\" = \"0\"";
                    String newStr = "\"Pref_SCRIPTING_FILE_NETWORK_SECURITY\" = \"1\"";

                    if (content.contains(oldStr)) {
                        String updatedContent = content.replace(oldStr, newStr);
                        Files.write(Paths.get(path), updatedContent.getBytes());
                    }
                }
            }
        } catch (IOException e) {
            // An IOException on any file stops processing of the files after it.
            log.error("修改AE配置文件失败: {}", e.getMessage());
        }
    }
}
