/*
 * Downloads the file described by a DownloadFileBean through a farm's transport client.
 * downloadFileWithAutoRetry gets a client from ClientHolder and calls downloadFile up to six
 * times. Between attempts it refreshes the client's JWT credentials, but only while the error code
 * is "11", and any other code ends the loop. downloadFile registers a progress listener, creates
 * the target directory, and builds a DownloadFileRequest with checkpointing for files over 10 MiB
 * and a source chosen by storage type. It turns every failure into an unsuccessful result instead
 * of throwing.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.infra.api.AuthTokenProvider;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.transport.DefaultClient;
import com.fenvitor.transport.common.auth.TokenCredentials;
import com.fenvitor.transport.event.DefaultProgressListener;
import com.fenvitor.transport.exception.TransportException;
import com.fenvitor.transport.model.DownloadFileRequest;
import com.fenvitor.transport.model.DownloadFileResult;
import com.fenvitor.web.repository.entity.DownloadFileBean;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadFileUtils {
    private static final Logger log = LoggerFactory.getLogger(DownloadFileUtils.class);

    private DownloadFileUtils() {
    }

    /**
     * auto-retry download file
     * if the token has expired, refresh the client credentials and retry
     *
     * @param farmID           所属farm
     * @param downloadFileBean download bean
     * @param runnable         控制下载是否继续
     * @return DownloadFileResult
     */
    public static DownloadFileResult downloadFileWithAutoRetry(Integer farmID,
                                                               DownloadFileBean downloadFileBean,
                                                               AtomicBoolean runnable,
                                                               boolean isDesktop) {
        DownloadFileResult result = null;
        DefaultClient client = ClientHolder.create(farmID);
        // Up to six attempts are made. The last result is returned even if it still carries "11",
        // and ClientHolder.create may block first until a client exists.
        for (int i = 0; i < 6; i++) {
            result = downloadFile(client, downloadFileBean, runnable, isDesktop);
            if (!Objects.equals(result.getErrorCode(), "11")) {
                break;
            }
            //token expire refresh token
            AuthTokenProvider authTokenProvider = new AuthTokenProvider();
            String authToken = authTokenProvider.get();
            // A fresh auth token and JWT are fetched, and only this client's credentials are
            // swapped. The client is not rebuilt, and the cached IdentityInformation is not
            // updated here.
            TransporterSelector.TransporterInfo transporterInfo = StaticObjects.transporterSelector.transporterInfo(authToken, farmID);
            String JWTToken = transporterInfo.getJWTToken();
            TokenCredentials credentials = new TokenCredentials("X-JWT-TOKEN", JWTToken);
            client.refreshCredentials(credentials);
        }
        return result;
    }

    public static DownloadFileResult downloadFile(DefaultClient client,
                                                  DownloadFileBean downloadFileBean,
                                                  AtomicBoolean runnable,
                                                  boolean isDesktop) {
        String taskId = downloadFileBean.getTaskId();
        DownloadFileResult result = new DownloadFileResult();
        try {
            Long size = downloadFileBean.getSize();
            Integer storage = downloadFileBean.getStorage();
            // 10485760 is 10 × 1024 × 1024, so a 15 MiB file enables checkpointing and a 5 MiB one
            // does not. A null size fails unboxing, and the Throwable handler below reports it as
            // a failed result.
            boolean multi = size > 10485760L;

            DefaultProgressListener progressListener = new DefaultProgressListener(downloadFileBean.getTaskId());
            // The listener is registered under the bean before the request is built, and its
            // paused flag is handed to the request below.
            DownloadProgressListenerHolder.add(downloadFileBean, progressListener);

            //set download file
            Path target = Paths.get(downloadFileBean.getPath());
            Files.createDirectories(target.getParent());

            DownloadFileRequest request = new DownloadFileRequest();
            request.setAutoRename(false);
            // Data is written straight to the final path, and auto-rename is off, so an existing
            // file at that path is not sidestepped with a new name.
            request.setTempDownloadFile(target.toString());
            request.setEnableCheckpoint(multi);
            request.setCheckpointFile(PathUtils.checkpointFile(downloadFileBean).toString());
            request.setTotalSize(size);
            // The part size equals the checkpoint threshold, so any checkpointed download is
            // larger than a single part.
            request.setTaskNum(GlobalConfig.downloadParallelPerFile);
            request.setPartSize(10485760L);
            //listener
            request.setProgressListener(progressListener);
            request.setRunnable(runnable);
            request.setPaused(progressListener.getPaused());
            // Storage 1 treats the bean's url as an absolute URL. Storage 2 sends it as the "key"
            // parameter. Any other value is rejected before any transfer starts.
            if (Objects.equals(storage, 1)) {
                try {
                    URL url = new URL(downloadFileBean.getUrl());
                    request.setAbsoluteUrl(url);
                } catch (MalformedURLException e) {
                    log.error("task [{}] download file {} error", taskId, downloadFileBean, e);
                    result.setSuccessful(false);
                    result.setErrorMessage("URL format error");
                    return result;
                }
            } else if (Objects.equals(storage, 2)) {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("key", downloadFileBean.getUrl());
                request.setParameters(parameters);
            } else {
                log.info("task [{}] download file {} error", taskId, downloadFileBean);
                result.setSuccessful(false);
                result.setErrorMessage("not support storage:" + storage);
                return result;
            }
            result = client.downloadFile(request);
        } catch (TransportException te) {
            log.error("task [{}] download file {} error {} {}", taskId, downloadFileBean,
                    te.getErrorCode(), te.getErrorMessage(), te);
            result.setSuccessful(false);
            result.setErrorCode(te.getErrorCode());
            result.setErrorMessage(te.getErrorMessage());
        } catch (Throwable e) {
            log.error("task [{}] download file {} error", taskId, downloadFileBean, e);
            result.setSuccessful(false);
            // A throwable without a message falls back to toString. For example, a bare
            // NullPointerException yields "java.lang.NullPointerException".
            if(e.getMessage() == null) {
                result.setErrorMessage(e.toString());
            } else {
                result.setErrorMessage(e.getMessage());
            }

        }
        return result;
    }
}
