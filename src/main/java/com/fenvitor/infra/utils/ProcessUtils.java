/*
 * Runs external command lines through ProcessBuilder, with stderr merged into stdout so one reader
 * drains all output before waiting for the exit code. exec only logs the output and returns the
 * exit value, or -1 on error. resolve copies the output into the log file named by the environment
 * key "logFromPlugin", registers the process with ResolveTaskHolder under the order number, and
 * returns the JSON after the first "Xrender Info:" marker. restartReadFile later scans that same
 * file for the marker, and unzip collects file names from archive listing lines. Each runner
 * closes its reader and destroys the process when done.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.infra.resolve.ResolveTaskHolder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessUtils {

    private static final Logger log = LoggerFactory.getLogger(ProcessUtils.class);

    private ProcessUtils() {
    }

    public static Charset CHARSET_GBK = Charset.forName("GBK");
    public static Charset CHARSET_UTF8 = Charset.forName("UTF-8");

    /**
     * Defaults to GBK decoding of the command output and no extra environment.
     */
    public static int exec(final String[] commandLine) {
        return exec(commandLine, CHARSET_GBK, null);
    }

    public static int exec(final String[] commandLine, final Charset charset) {
        return exec(commandLine, charset, null);
    }

    public static int exec(final String[] commandLine, final Charset charset, Map<String, String> environment) {
        log.info("start execute commandLine {}", Arrays.toString(commandLine));
        ProcessBuilder pb = new ProcessBuilder(commandLine);
        // Merging the streams means a single loop reads everything, so the child cannot stall on a
        // full, unread error pipe.
        pb.redirectErrorStream(true);
        if (MapUtils.isNotEmpty(environment)) {
            // Entries are added on top of the inherited environment and override variables of the
            // same name.
            pb.environment().putAll(environment);
            log.info("environment {}", environment);
        }
        Process p = null;
        BufferedReader br = null;
        try {
            p = pb.start();
            br = new BufferedReader(new InputStreamReader(p.getInputStream(), charset));
            String line;
            // Output is read to end of stream before waitFor, since a child blocked on writing
            // output would otherwise never exit.
            while ((line = br.readLine()) != null) {
                log.info(line);
            }
            int waitFor = p.waitFor();
            log.info("the exit value {}", waitFor);
            return waitFor;
        } catch (InterruptedException ex) {
            log.error("occur Interrupted Exception");
            return -1;
        } catch (Exception ex) {
            log.error("execute commandLine error", ex);
            return -1;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ioe) {
                    // ignore
                }
            }
            if (p != null) {
                // destroy runs even after a normal exit, when there is no process left to stop.
                p.destroy();
            }
        }
    }

    public static String resolve(final String[] commandLine, Map<String, String> environment, String orderNumber) {
        // start execute commandLine
        log.info("start execute commandLine {}", Arrays.toString(commandLine));
        ProcessBuilder pb = new ProcessBuilder(commandLine);
        pb.redirectErrorStream(true);
        if (MapUtils.isNotEmpty(environment)) {
            pb.environment().putAll(environment);
            log.info("environment {}", environment);
        }
        // 清空日志
        Path logPath = Paths.get(MapUtils.getString(environment, "logFromPlugin"));
        try {
            // The old log is deleted because the writer below opens with CREATE but without
            // TRUNCATE_EXISTING, so a shorter new run would leave stale text at the end of the
            // file; a missing file just makes delete return false.
            logPath.toFile().delete();
        } catch (Exception ex) {
            // Ignore
        }
        String content = null;
        Process p = null;
        BufferedReader br = null;
        try {
            p = pb.start();
            // The process is registered before its output is read, so it is held under orderNumber
            // while it runs.
            ResolveTaskHolder.add(orderNumber, p);
            br = new BufferedReader(new InputStreamReader(p.getInputStream(), CHARSET_UTF8));
            // 将进程输出写入日志文件
            try (BufferedWriter bw = Files.newBufferedWriter(logPath, CHARSET_UTF8, StandardOpenOption.CREATE)) {
                String line;
                while ((line = br.readLine()) != null) {
                    bw.write(line);
                    bw.newLine();
                    if (content == null) {
                        // Only the first marker is kept; for a line "log Xrender Info:{"a":1}" the
                        // result is {"a":1}, starting at the brace.
                        int index = line.indexOf("Xrender Info:{");
                        if (index > -1) {
                            content = line.substring(index + "Xrender Info:".length());
                        }
                    }
                    // 杀进程
                    int index = line.indexOf("Xrender Kill");
                    if (index > -1) {
                        // The marker line itself is written to the log before the process is
                        // killed.
                        p.destroyForcibly();
                    }
                }
                bw.flush();
            }
            int waitFor = p.waitFor();
            log.info("the exit value {}", waitFor);
        } catch (Exception ex) {
            // Errors are only logged, so a failed start or read still returns whatever content was
            // found, possibly null.
            log.error("execute commandLine error", ex);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ioe) {
                    // ignore
                }
            }
            if (p != null) {
                p.destroy();
            }
        }
        return content;
    }

    public static String restartReadFile(Map<String, String> environment) {
        // 创建一个CharsetDecoder对象，将编码设置为UTF-8
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
        // REPLACE turns malformed or unmappable bytes into replacement characters instead of
        // throwing, so a partly corrupt log can still be scanned.
        decoder.onMalformedInput(CodingErrorAction.REPLACE);
        decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);

        Path logPath = Paths.get(MapUtils.getString(environment, "logFromPlugin"));
        String content = null;
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(Files.newInputStream(logPath), decoder))) {
            String line;
            // The whole file is read, but, as in resolve, only the first marker line sets the
            // result.
            while ((line = reader.readLine()) != null) {
                if (content == null) {
                    int index = line.indexOf("Xrender Info:{");
                    if (index > -1) {
                        content = line.substring(index + "Xrender Info:".length());
                    }
                }
            }
            log.info("read content： {}", content);
        } catch (IOException e) {
            // A missing or unreadable file is logged and yields null.
            log.error("restart read file error", e);
        }
        return content;
    }

    public static int unzip(final String[] commandLine, final List<String> files) {
        ProcessBuilder pb = new ProcessBuilder(commandLine);
        pb.redirectErrorStream(true);
        Process p = null;
        BufferedReader br = null;
        try {
            p = pb.start();
            br = new BufferedReader(new InputStreamReader(p.getInputStream(), CHARSET_GBK));
            String line;
            /**
             * 正常时内容：
             * []  to D:\gitproject\demos\client-demo-
             * Everything is Ok
             *
             * - gitignore.txt
             * . demoproject01
             */
            while ((line = br.readLine()) != null) {
                log.info(line);
                // Lines prefixed "- " or ". " are listing entries, and the two-character prefix is
                // cut, so "- gitignore.txt" adds "gitignore.txt". Entries ending in a backslash
                // are left out. Names are appended to the caller's list.
                if ((line.startsWith("- ") || line.startsWith(". ")) && (!line.endsWith("\\"))) {
                    files.add(line.substring(2));
                }
            }
            int waitFor = p.waitFor();
            log.info("unzip the exit value {}", waitFor);
            return waitFor;
        } catch (InterruptedException ex) {
            log.error("unzip occur Interrupted Exception");
            return -1;
        } catch (Exception ex) {
            log.error("unzip execute commandLine error", ex);
            return -1;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ioe) {
                    // ignore
                }
            }
            if (p != null) {
                p.destroy();
            }
        }
    }
}
