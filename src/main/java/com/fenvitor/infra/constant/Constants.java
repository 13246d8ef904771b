/*
 * Groups the integer codes and fixed strings used across the transfer code into nested holder
 * classes, one for each kind of state, stage or label. They carry no behaviour, so what a code
 * means depends only on the class it is read from.
 */
package com.fenvitor.infra.constant;

public class Constants {
    /**
     * Task-level upload states run from 0 to 6, with IDEMPOTENT placed well outside that run.
     */
    public static final class UploadTaskState {
        public static final String CODE_PREFIX = "UPLOAD_TASK_STATE_";
        public static final int PREPARE = 0;
        public static final int QUEUE = 1;
        public static final int PAUSE = 2;
        public static final int RUNNING = 3;
        public static final int CANCEL = 4;
        public static final int SUCCESS = 5;
        public static final int FAILURE = 6;
        public static final int IDEMPOTENT = 99;
    }

    /**
     * Stage codes leave gaps: SCAN is 1 and UPLOAD is 4, with nothing defined between them.
     */
    public static final class UploadTaskStage {
        public static final String CODE_PREFIX = "UPLOAD_TASK_STAGE_";
        public static final int SCAN = 1;
        public static final int UPLOAD = 4;
    }

    public static final class DownloadTaskState {
        public static final String CODE_PREFIX = "DOWNLOAD_TASK_STATE_";
        public static final int QUEUE = 1;
        public static final int PAUSE = 2;
        public static final int RUNNING = 3;
        public static final int CANCEL = 4;
        public static final int SUCCESS = 5;
        public static final int FAILURE = 6;
    }

    public static final class DownloadTaskStage {
        public static final String CODE_PREFIX = "DOWNLOAD_TASK_STAGE_";
        public static final int SCAN = 1;
        public static final int DOWNLOAD = 4;
    }

    /**
     * File-level codes are banded. The 1xx codes cover pending or in-progress files, 2xx covers
     * the success cases and 3xx the failures, so a range test on a code tells which group it falls
     * in.
     */
    public static final class UploadFileState {
        public static final String CODE_PREFIX = "UPLOAD_FILE_STATE_";
        public static final int UPLOADING = 100;
        public static final int JOIN_QUEUE = 101;
        public static final int QUEUE = 102;
        public static final int SYNC = 103;
        public static final int PAUSED = 104;
        public static final int SUCCESS = 200;
        public static final int SUCCESS_INSTANT = 201;
        public static final int FAILURE_UNKNOWN = 300;
        public static final int FAILURE_NOT_FOUND = 301;
        public static final int FAILURE_CALC_HASH = 302;
        public static final int FAILURE_REMOTE_SYNC = 303;
    }

    /**
     * These bands reuse numbers from UploadFileState with other meanings, such as 100 for QUEUE
     * here against UPLOADING there, so a bare code does not say which family it belongs to.
     */
    public static final class DownloadFileState {
        public static final String CODE_PREFIX = "DOWNLOAD_FILE_STATE_";
        public static final int QUEUE = 100;
        public static final int JOIN_QUEUE = 101;
        public static final int PAUSED = 102;
        public static final int ING = 103;
        public static final int SUCCESS = 200;
        public static final int FAILURE_UNKNOWN = 300;
    }

    public static final class FileClassify {
        public static final int RESULT_FILE = 1;
        public static final int RESOURCE_FILE = 4;
    }

    public static final class TaskState {
        public static final String CODE_PREFIX = "TASK_STATE_";
        public static final int QUEUE = 1;
        public static final int PAUSE = 2;
        public static final int RUNNING = 3;
        public static final int CANCEL = 4;
        public static final int SUCCESS = 5;
        public static final int FAILURE = 6;
    }

    public static final class TaskStage {
        public static final String CODE_PREFIX = "TASK_STAGE_";
        public static final int SCAN = 1;
        public static final int ING = 2;
    }

    /**
     * These are fixed remark texts, and their capitalisation differs from one to the next, so any
     * comparison with them has to use the exact text.
     */
    public static class UploadFileRemark {
        public static final String RESET_UPLOAD_BY_MODIFIED = "reset upload by modified";
        public static final String NOT_SUPPORT_SYMBOLIC_LINK = "Not Support Symbolic Link";
        public static final String NOT_SUPPORT_FILE_TYPE = "Not Support File Type";
        public static final String FILE_CHANGE_TO_DIRECTORY = "file change to Directory";
    }

    public static final long CONNECT_TIMEOUT = 5L;
    public static final long READ_TIMEOUT = 10L;

    /**
     * The last factor is a long, so 180 * 24 gives 4320 as an int and the product of
     * 15,552,000,000 milliseconds is computed in long without overflow.
     */
    public static final long HALF_YEAR_TIME = 180 * 24 * 3600_000L;
    /**
     * A time-of-day suffix that starts with a space, so it can follow a date-only string to mark
     * the end of that day.
     */
    public static final String END_TIME = " 23:59:59";
}
