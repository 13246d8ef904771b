/*
 * Decides whether an upload file is actively transferring by combining its stored state with the
 * presence of a live listener.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.infra.constant.Constants;
import com.fenvitor.web.repository.entity.UploadFileBean;

import java.util.Objects;

public class UploadFileStateUtils {

    private UploadFileStateUtils() {
    }

    /**
     * 正在上传：已进入传输队列（100/101）且已为它登记了进度监听
     */
    public static boolean isRunning(UploadFileBean uploadFileBean) {
        Integer state = uploadFileBean.getState();
        // Objects.equals makes a null state count as not running. A stored running state with no
        // listener, for example after the listener was pruned, also returns false.
        return (Objects.equals(state, Constants.UploadFileState.UPLOADING)
                || Objects.equals(state, Constants.UploadFileState.JOIN_QUEUE))
                && UploadProgressListenerHolder.contains(uploadFileBean);
    }
}
