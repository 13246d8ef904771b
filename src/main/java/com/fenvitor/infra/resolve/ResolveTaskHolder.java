/*
 * Keeps running resolve processes by task id so that stop, called from another thread, can kill
 * one; ResolveUtils removes the entry once the command returns or throws.
 */
package com.fenvitor.infra.resolve;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 正在运行的解析进程，按解析任务ID登记
 */
public class ResolveTaskHolder {

    private static final Logger log = LoggerFactory.getLogger(ResolveTaskHolder.class);

    private static final Map<String, Process> PROCESSES = new ConcurrentHashMap<>();

    private ResolveTaskHolder() {
    }

    public static void add(String id, Process process) {
        PROCESSES.put(id, process);
    }

    public static void remove(String id) {
        PROCESSES.remove(id);
    }

    /**
     * 结束正在运行的解析进程（连同其子进程）
     */
    public static void stop(String id) {
        // Removing first drops the entry even when the process has already ended. Children are
        // killed before the parent, because once the parent is gone its children are reparented
        // and descendants() no longer finds them.
        Process process = PROCESSES.remove(id);
        if (process != null && process.isAlive()) {
            log.info("stop resolve process of task [{}]", id);
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
        }
    }
}
