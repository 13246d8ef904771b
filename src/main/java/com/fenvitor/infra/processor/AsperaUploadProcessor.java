/*
 * Variant of UploadFileProcessor that sends its file through the Aspera engine.
 * AutoDispatchProcessor feeds this class's own pool when the upload engine is Aspera. The task's
 * runnable flag is set by the dispatcher before the processor is queued.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.utils.UploadFileUtils;
import com.fenvitor.transport.model.TransmitEngine;
import com.fenvitor.transport.model.UploadFileResult;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.repository.entity.UploadTaskBean;
import com.fenvitor.web.service.IUploadFileService;
import com.fenvitor.web.service.IUploadTaskService;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * 用 Aspera 引擎上传单个文件，有自己的线程池；大小文件都走分片上传
 */
public class AsperaUploadProcessor extends UploadFileProcessor {

    /**
     * AutoDispatchProcessor.feed compares pools by identity against this field to decide which
     * processor type to build.
     */
    static final ThreadPoolExecutor POOL = ProcessorHolder.pool("upload-aspera-%d");

    public AsperaUploadProcessor(UploadTaskBean uploadTaskBean, IUploadTaskService iUploadTaskService, IUploadFileService iUploadFileService,
            UploadFileBean uploadFileBean) {
        super(uploadTaskBean, iUploadTaskService, iUploadFileService, uploadFileBean);
    }

    public static void resize(int size) {
        // Changes the size of this class's shared pool, which affects every Aspera upload at once.
        ProcessorHolder.resize(POOL, size);
    }

    @Override
    protected UploadFileResult upload() {
        // The farm comes from the owning task, and the runnable flag set by the dispatcher is
        // passed through so the engine can see pause or cancel.
        return UploadFileUtils.uploadFile(null, uploadTaskBean.getFarm(), uploadFileBean, runnable, TransmitEngine.ASPERA);
    }
}
