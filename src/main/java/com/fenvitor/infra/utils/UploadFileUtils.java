/*
 * Static helpers that upload local files through a farm-specific transport client. Before
 * uploading, the server is asked which files it already holds, by id or by hash ("instant
 * transmission"). Remaining files are sent either as a single put or as a checkpointed multipart
 * upload, whose part size and task count depend on file size and global settings. The client calls
 * in instantTransmission, putObject, uploadFile and statMultipart are each tried up to three
 * times, but only while the error code is "11", with the client's JWT credentials refreshed
 * between tries. Remote keys come from local paths through pathFormat and, in net-disk mode, are
 * rebased onto the task's remote path.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.infra.api.AuthTokenProvider;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.Constants.UploadFileState;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.transport.DefaultClient;
import com.fenvitor.transport.common.auth.TokenCredentials;
import com.fenvitor.transport.event.DefaultProgressListener;
import com.fenvitor.transport.exception.TransportException;
import com.fenvitor.transport.model.ExistsObjectsRequest;
import com.fenvitor.transport.model.ExistsObjectsResult;
import com.fenvitor.transport.model.GenericResult;
import com.fenvitor.transport.model.Meta;
import com.fenvitor.transport.model.StatMultipartRequest;
import com.fenvitor.transport.model.StatMultipartResult;
import com.fenvitor.transport.model.TransmitEngine;
import com.fenvitor.transport.model.UploadFileRequest;
import com.fenvitor.transport.model.UploadFileResult;
import com.fenvitor.web.repository.entity.NetDiskTaskBean;
import com.fenvitor.web.repository.entity.UploadFileBean;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadFileUtils {

    private static final Logger log = LoggerFactory.getLogger(UploadFileUtils.class);

    /**
     * Part sizes are in bytes. This 4 MiB default is used for files under 30 GiB, and it is also
     * the small-file threshold checked in buildUploadFileRequest.
     */
    public static final long DEFAULT_PART_SIZE = 4 * 1024 * 1024L;

    public static final long BIG_PART_SIZE = 10 * 1024 * 1024L;

    /**
     * 50 MiB parts are used for files from 90 GiB up to 400 GiB, and for every file while Aspera
     * is enabled.
     */
    public static final long SUPER_BIG_PART_SIZE = 50 * 1024 * 1024L;

    public static final long S_SUPER_BIG_PART_SIZE = 200 * 1024 * 1024L;

    // 30G
    static final long BIG_FILE_SIZE = 30L * 1024 * 1024 * 1024;

    // 90G
    static final long SUPER_BIG_FILE_SIZE = 90L * 1024 * 1024 * 1024;

    // 400G
    static final long S_SUPER_BIG_FILE_SIZE = 400L * 1024 * 1024 * 1024;

    /**
     * Has only static members, so it is never instantiated.
     */
    private UploadFileUtils() {
    }

    /**
     * Gets an auth token, asks the shared transporter selector for this farm's transporter info,
     * and installs its JWT on the given client as an "X-JWT-TOKEN" credential. The client is
     * changed in place, so the caller's next retry on the same client uses the new token.
     */
    static void refreshCredentials(DefaultClient client, final Integer farmID) {
        AuthTokenProvider authTokenProvider = new AuthTokenProvider();
        String authToken = authTokenProvider.get();

        // 根据farmID去获取transferInfo
        TransporterSelector.TransporterInfo transporterInfo = StaticObjects.transporterSelector
                .transporterInfo(authToken, farmID);
        String JWTToken = transporterInfo.getJWTToken();

        TokenCredentials credentials = new TokenCredentials("X-JWT-TOKEN", JWTToken);
        client.refreshCredentials(credentials);
    }

    /**
     * Delegates with a null task bean.
     */
    public static List<Integer> instantTransmission(final String taskId, final Integer farmID,
            List<UploadFileBean> uploadFileBeans) {
        return instantTransmission(taskId, farmID, uploadFileBeans, null);
    }

    /**
     * Returns the ids of files the server reports as already stored, and marks those same beans
     * SUCCESS_INSTANT in place so callers can skip uploading them. A null or empty list returns an
     * empty list without creating a client.
     */
    public static List<Integer> instantTransmission(final String taskId, final Integer farmID,
            List<UploadFileBean> uploadFileBeans, NetDiskTaskBean taskBean) {

        List<Integer> instantTransmissionFileIds = new ArrayList<>();

        if (CollectionUtils.isEmpty(uploadFileBeans)) {
            return instantTransmissionFileIds;
        }

        DefaultClient client = ClientHolder.create(farmID);
        int i = 0;
        // i only advances on error "11", and every other outcome breaks, so there are at most
        // three attempts.
        while (i < 3) {
            try {
                log.info("task [{}] start Instant Transmission by index {}", taskId, i);

                // The request is rebuilt on each attempt, so a retry after a credential refresh
                // sends the same metadata.
                ExistsObjectsRequest request = buildExistsObjectsRequest(taskBean, uploadFileBeans);

                GenericResult<ExistsObjectsResult> existsObjectsResult = client.existsObjects(request);

                Set<Integer> existsIdList = existsObjectsResult.getData().getIdSet();
                Set<String> existsHashList = existsObjectsResult.getData().getHashSet();

                for (UploadFileBean uploadFileBean : uploadFileBeans) {

                    // 没有idset时用hashset匹配
                    if (existsIdList != null) {
                        if (existsIdList.contains(uploadFileBean.getId())) {

                            uploadFileBean.setState(UploadFileState.SUCCESS_INSTANT);

                            instantTransmissionFileIds.add(uploadFileBean.getId());

                            log.info("task [{}] Instant Transmission id successful [{}]", taskId,
                                    uploadFileBean.getPath());
                        }
                    } else {
                        if (existsHashList.contains(uploadFileBean.getHash())) {

                            uploadFileBean.setState(UploadFileState.SUCCESS_INSTANT);

                            instantTransmissionFileIds.add(uploadFileBean.getId());

                            log.info("task [{}] Instant Transmission hash successful [{}]", taskId,
                                    uploadFileBean.getPath());
                        }
                    }
                }

                log.info("task [{}] end Instant Transmission", taskId);
                break;
            } catch (TransportException te) {
                log.error("task [{}] Instant Transmission error ErrorCode:{} ErrorMessage:{}", taskId,
                        te.getErrorCode(), te.getErrorMessage(), te);
                // Error "11" leads to a credential refresh and another try. Any other transport
                // error, or three "11" errors in a row, ends the loop with the ids collected so
                // far, usually none.
                if (Objects.equals(te.getErrorCode(), "11")) {
                    refreshCredentials(client, farmID);
                    i++;
                } else {
                    break;
                }
            } catch (Exception e) {
                log.error("task [{}] Instant Transmission error", taskId, e);
                break;
            }
        }

        return instantTransmissionFileIds;
    }

    /**
     * Builds one Meta per bean, in list order, with the key from remoteKey plus the bean's id,
     * size, hash, hash type and modify time.
     */
    private static ExistsObjectsRequest buildExistsObjectsRequest(NetDiskTaskBean taskBean,
            List<UploadFileBean> uploadFileBeans) {
        ExistsObjectsRequest request = new ExistsObjectsRequest();

        List<Meta> metaList = new ArrayList<>();
        for (UploadFileBean uploadFileBean : uploadFileBeans) {
            Meta meta = new Meta();

            String path = uploadFileBean.getPath();
            String key = remoteKey(taskBean, path);

            meta.setKey(key);
            meta.setId(uploadFileBean.getId());
            meta.setSize(uploadFileBean.getSize());
            meta.setHash(uploadFileBean.getHash());
            meta.setHashType(uploadFileBean.getHashType());
            meta.setLastModifiedTime(uploadFileBean.getModifyTime());

            metaList.add(meta);
        }

        request.setMetaList(metaList);
        return request;
    }

    /**
     * Example: path "C:\data\a\b.txt" formats to "Cdata/a/b.txt". In net-disk mode, with local
     * path "C:\data" (formatted "Cdata") and remote path "/backup" (formatted "backup"), removing
     * "Cdata" leaves "/a/b.txt". Paths.get then joins this to give "backup/a/b.txt".
     */
    static String remoteKey(NetDiskTaskBean taskBean, final String path) {
        String key = pathFormat(path); // 默认 key 是格式化后的文件路径

        if (GlobalConfig.isNetDiskMode()) { // 网盘下的key是远端路径加相对路径
            String localPath = pathFormat(taskBean.getLocalPath());
            String remotePath = pathFormat(taskBean.getRemotePath());
            // Backslashes are converted after the join so that keys use forward slashes on any
            // platform separator.
            key = Paths.get(remotePath, key.replace(localPath, "")).toString().replace("\\", "/");
        }
        return key;
    }

    /**
     * Uploads the whole file in a single request, with a client chosen from the farm and the file
     * size. The result starts empty, so a failed call returns a result carrying only the last
     * error message.
     */
    public static UploadFileResult putObject(NetDiskTaskBean taskBean, Integer farmID, UploadFileBean uploadFileBean,
            TransmitEngine transmitEngine) {

        DefaultClient client = ClientHolder.create(farmID, uploadFileBean.getSize());

        // 记录当前使用的传输地址日志
        if (client != null) {
            log.info("use transfer address:{} with engine:{}",
                    client.getConfig().getEndpoint(), transmitEngine);
        }

        UploadFileRequest request = buildUploadFileRequest(taskBean, uploadFileBean);
        request.setTransmitEngine(transmitEngine);

        UploadFileResult result = new UploadFileResult();

        int i = 0;
        while (i < 3) {
            try {

                result = client.putObject(request);

                break;

            } catch (TransportException te) {
                log.error("put object ErrorCode:{} ErrorMessage:{}",
                        te.getErrorCode(), te.getErrorMessage());
                // The message is stored before the retry decision, so after three "11" failures
                // the result holds the last one.
                result.setErrorMessage(te.getErrorMessage());
                if (Objects.equals(te.getErrorCode(), "11")) {
                    refreshCredentials(client, farmID);
                    i++;
                } else {
                    break;
                }
            } catch (Exception e) {
                log.error("put object ", e);
                result.setErrorMessage(e.getMessage());
                break;
            }
        }
        return result;
    }

    /**
     * Multipart, checkpointed upload that uses the same retry policy as putObject. The runnable
     * flag is passed through on the request.
     */
    public static UploadFileResult uploadFile(NetDiskTaskBean taskBean, Integer farmID, UploadFileBean uploadFileBean,
                                              AtomicBoolean runnable, TransmitEngine transmitEngine) {

        long size = uploadFileBean.getSize();

        DefaultClient client = ClientHolder.create(farmID, size);

        // 记录当前使用的传输地址日志
        if (client != null) {
            log.info("use transfer address:{} with engine:{}",
                    client.getConfig().getEndpoint(), transmitEngine);
        }

        UploadFileRequest request = buildUploadFileRequest(taskBean, uploadFileBean);
        request.setTransmitEngine(transmitEngine);

        // 按文件大小选择分片大小
        if (size >= S_SUPER_BIG_FILE_SIZE) {
            request.setPartSize(S_SUPER_BIG_PART_SIZE);
            request.setTaskNum(1);
        } else if (size >= SUPER_BIG_FILE_SIZE) {
            request.setPartSize(SUPER_BIG_PART_SIZE);
            request.setTaskNum(1);
        } else if (size >= BIG_FILE_SIZE) {
            request.setPartSize(BIG_PART_SIZE);
            request.setTaskNum(1);
        } else {
            request.setPartSize(DEFAULT_PART_SIZE);
        }
        // This block runs after the tiers and overrides them. With Aspera enabled, part size
        // becomes 50 MiB and one task. Otherwise, task count becomes GlobalConfig.parallelPerFile,
        // replacing the 1 set by the tiers.
        if (GlobalConfig.asperaEnabled.get()) {
            request.setPartSize(SUPER_BIG_PART_SIZE);
            request.setTaskNum(1);
        } else {
            request.setTaskNum(GlobalConfig.parallelPerFile);
        }

        // Checkpointing is turned on, with a checkpoint path derived per file by PathUtils.
        request.setEnableCheckpoint(true);
        request.setCheckpointFile(PathUtils.checkpointFile(uploadFileBean).toString());

        request.setRunnable(runnable);

        UploadFileResult result = new UploadFileResult();

        int i = 0;
        while (i < 3) {
            try {

                result = client.uploadFile(request);

                break;

            } catch (TransportException te) {
                log.error("upload file ErrorCode:{} ErrorMessage:{}",
                        te.getErrorCode(), te.getErrorMessage());
                result.setErrorMessage(te.getErrorMessage());
                if (Objects.equals(te.getErrorCode(), "11")) {
                    refreshCredentials(client, farmID);
                    i++;
                } else {
                    break;
                }
            } catch (Exception e) {
                log.error("upload file ", e);
                result.setErrorMessage(e.getMessage());
                break;
            } catch (Throwable e) {
                log.error("upload file ", e);
                result.setErrorMessage(e.getMessage());
                break;
            }
        }
        return result;
    }

    /**
     * Builds the request shared by putObject and uploadFile. It creates a progress listener keyed
     * by the bean's task id and registers it in UploadProgressListenerHolder under the bean, so
     * each call registers a new listener. A file of at most 4 MiB, including exactly 4194304
     * bytes, is flagged small.
     */
    static UploadFileRequest buildUploadFileRequest(NetDiskTaskBean taskBean, UploadFileBean uploadFileBean) {
        DefaultProgressListener progressListener = new DefaultProgressListener(uploadFileBean.getTaskId());
        long size = uploadFileBean.getSize();
        if (size <= DEFAULT_PART_SIZE) {
            progressListener.setSmallFile(true);
        }

        UploadProgressListenerHolder.add(uploadFileBean, progressListener);

        UploadFileRequest request = new UploadFileRequest();
        request.setProgressListener(progressListener);
        request.setHash(uploadFileBean.getHash());
        request.setHashType(uploadFileBean.getHashType());
        request.setModifyTime(uploadFileBean.getModifyTime());
        request.setSize(uploadFileBean.getSize());
        request.setUploadFile(uploadFileBean.getPath());
        // The channel is always the fixed value "11".
        request.setChannel("11");
        // Paused state is taken from the new listener.
        request.setPaused(progressListener.getPaused());

        // 默认key是文件路径，移除冒号和开头的分隔符，如 E/a.log
        String path = uploadFileBean.getPath();
        String key = remoteKey(taskBean, path);
        request.setPath(key);

        return request;
    }

    /**
     * Removes every colon, strips all leading slashes or backslashes, then turns backslashes into
     * forward slashes. Example: "C:\Users\a.log" becomes "C/Users/a.log", and "//home/u/a" becomes
     * "home/u/a". A null path throws NullPointerException.
     */
    public static String pathFormat(String path) {
        String target = path.replace(":", "");
        while (target.startsWith("\\") || target.startsWith("/")) {
            target = target.substring(1);
        }
        return target.replace("\\", "/");
    }

    /**
     * Only converts backslashes, keeping colons and leading separators: "C:\a\b" becomes "C:/a/b".
     */
    public static String pathFormatIgnoreColon(String path) {
        return path.replace("\\", "/");
    }

    /**
     * Asks the server about multipart uploads by id and returns the response data from the first
     * successful call. It returns null after a non-"11" failure, any other exception, or three
     * "11" failures in a row.
     */
    public static StatMultipartResult statMultipart(final Integer farmID, List<String> ids) {

        StatMultipartRequest statMultipartRequest = new StatMultipartRequest();
        statMultipartRequest.setIds(ids);

        DefaultClient client = ClientHolder.create(farmID);

        int i = 0;
        while (i < 3) {
            try {
                GenericResult<StatMultipartResult> result = client.statMultipart(statMultipartRequest);
                return result.getData();
            } catch (TransportException te) {
                log.error("stat Multipart error ErrorCode:{} ErrorMessage:{}",
                        te.getErrorCode(), te.getErrorMessage(), te);
                if (Objects.equals(te.getErrorCode(), "11")) {
                    refreshCredentials(client, farmID);
                    i++;
                } else {
                    break;
                }
            } catch (Exception e) {
                log.error("stat Multipart error", e);
                break;
            }
        }
        return null;
    }

    /**
     * 从源目录开始递归拷贝，保持相对路径，覆盖同名文件
     *
     * @param sourceDir 源目录
     * @param targetDir 目标目录
     */
    public static void copyDirectoryContents(File sourceDir, File targetDir) {
        // 递归拷贝目录内容（跳过源目录本身）
        File[] files = sourceDir.listFiles();
        // listFiles gives null when sourceDir is not a directory or cannot be read, in which case
        // nothing is copied.
        if (files == null) {
            return;
        }

        // Each entry is handled in its own try, so one failed copy is logged and the rest still go
        // ahead.
        for (File file : files) {
            try {
                // 计算目标路径（保持结构，覆盖同名文件）
                File targetFile = new File(targetDir, file.getName());

                if (file.isFile()) {
                    // 拷贝文件（覆盖模式）
                    Files.copy(file.toPath(), targetFile.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                    log.debug("拷贝文件: {} -> {}", file.getAbsolutePath(), targetFile.getAbsolutePath());
                } else if (file.isDirectory()) {
                    // 递归处理子目录
                    if (!targetFile.exists()) {
                        // The target directory is created before recursing so that copies into it
                        // have a parent. An existing target directory is reused and keeps its
                        // other files.
                        targetFile.mkdirs();
                    }
                    copyDirectoryContents(file, targetFile);
                }
            } catch (Exception e) {
                log.error("拷贝文件失败: {}", file.getAbsolutePath(), e);
            }
        }
    }
}
