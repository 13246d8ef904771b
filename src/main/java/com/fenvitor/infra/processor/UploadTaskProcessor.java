/*
 * Base for runnable upload-task workers that fill in the hash fields of one file record at a time,
 * either through a quick size-and-timestamp hash or through a full MD5 of the content, chosen by
 * the global MD5 check setting that isSimpleAlgorithm reads. Neither hash method throws: every
 * failure is written into the record as a FAILURE_CALC_HASH state with a remark. Subclasses read
 * the shared run flag through isInterrupt to stop early, so setRunnable must be called before the
 * processor runs.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.Constants.UploadFileRemark;
import com.fenvitor.infra.constant.Constants.UploadFileState;
import com.fenvitor.infra.utils.MD5Utils;
import com.fenvitor.infra.utils.SimpleHashUtils;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.repository.entity.UploadTaskBean;
import com.fenvitor.web.service.IUploadFileService;
import com.fenvitor.web.service.IUploadTaskService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class UploadTaskProcessor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(UploadTaskProcessor.class);

    protected final UploadTaskBean uploadTaskBean;

    protected final IUploadTaskService iUploadTaskService;

    protected final IUploadFileService iUploadFileService;

    /**
     * Flag handed in from outside through setRunnable and so can be shared between processors; it
     * stays null until then, and isInterrupt would throw on a null flag.
     */
    protected AtomicBoolean runnable;

    public UploadTaskProcessor(UploadTaskBean uploadTaskBean, IUploadTaskService iUploadTaskService, IUploadFileService iUploadFileService) {
        this.uploadTaskBean = uploadTaskBean;
        this.iUploadTaskService = iUploadTaskService;
        this.iUploadFileService = iUploadFileService;
    }

    /**
     * 当终端运行状态非运行
     */
    protected boolean isInterrupt() {
        // Returns true once the shared flag is cleared, so a subclass loop can stop between files.
        return !runnable.get();
    }

    public boolean isSimpleAlgorithm() {
        // True when MD5 checking is off in GlobalConfig, meaning callers should use calcSimpleHash
        // instead of calcHash.
        return !GlobalConfig.MD5Check.get();
    }

    public void calcSimpleHash(UploadFileBean uploadFileBean) {
        try {
            log.info("start calc Simple hash for file {}", uploadFileBean.getPath());
            // The path is made absolute and normalized before its attributes are read, so a
            // relative path stored in the record resolves against the working directory.
            Path target = Paths.get(uploadFileBean.getPath()).toAbsolutePath().normalize();
            BasicFileAttributes attrs = Files.readAttributes(target, BasicFileAttributes.class);
            boolean isDirectory = attrs.isDirectory();
            boolean regularFile = attrs.isRegularFile();
            boolean symbolicLink = attrs.isSymbolicLink();// 软链
            boolean other = attrs.isOther();
            // Only regular files and "other" types are hashed; size and the access and modify
            // times are copied into the record first, so SimpleHashUtils can work from them.
            if (regularFile || other) {
                long size = attrs.size();
                FileTime lastModifiedTime = attrs.lastModifiedTime();
                FileTime lastAccessTime = attrs.lastAccessTime();
                uploadFileBean.setAccessTime(lastAccessTime.toMillis());
                uploadFileBean.setModifyTime(lastModifiedTime.toMillis());
                uploadFileBean.setSize(size);
                SimpleHashUtils.calc(uploadFileBean);
            } else if (isDirectory) {
                uploadFileBean.setState(UploadFileState.FAILURE_CALC_HASH);
                uploadFileBean.setRemark(UploadFileRemark.FILE_CHANGE_TO_DIRECTORY);
                uploadFileBean.setHashType("1");
            } else if (symbolicLink) {
                uploadFileBean.setState(UploadFileState.FAILURE_CALC_HASH);
                uploadFileBean.setRemark(UploadFileRemark.NOT_SUPPORT_SYMBOLIC_LINK);
                uploadFileBean.setHashType("1");
            } else {
                uploadFileBean.setState(UploadFileState.FAILURE_CALC_HASH);
                uploadFileBean.setRemark(UploadFileRemark.NOT_SUPPORT_FILE_TYPE);
                uploadFileBean.setHashType("1");
            }
        } catch (NoSuchFileException ex) {
            String message = "NoSuchFile: " + ex.getMessage();
            log.error("re calc file simple hash error, NoSuchFileException: {}", message);
            uploadFileBean.setState(UploadFileState.FAILURE_CALC_HASH);
            uploadFileBean.setRemark(message);
            uploadFileBean.setHashType("1");
        } catch (Exception ex) {
            log.error("re calc file simple hash error", ex);
            uploadFileBean.setState(UploadFileState.FAILURE_CALC_HASH);
            String message = ex.getMessage();
            // Some exceptions carry no message, so "error" is stored to keep the remark non-null.
            uploadFileBean.setRemark(message == null ? "error" : message);
            uploadFileBean.setHashType("1");
        }
    }

    /**
     * 处理上传hash
     */
    public void calcHash(UploadFileBean uploadFileBean) {
        try {
            log.info("task [{}] start calc hash for file {}", uploadTaskBean.getId(), uploadFileBean);
            Path target = Paths.get(uploadFileBean.getPath());
            // The hash type is set to "2" before hashing starts, so a record that fails still
            // carries "2" rather than the simple type "1".
            uploadFileBean.setHashType("2");
            calcDigitalHash(uploadFileBean, target);
            log.info("task [{}] end calc hash for file {}", uploadTaskBean.getId(), uploadFileBean);
        } catch (Exception ex) {
            uploadFileBean.setState(UploadFileState.FAILURE_CALC_HASH);
            uploadFileBean.setRemark(ex.getMessage());
            log.error("task [{}] calc hash for file {} error", uploadTaskBean.getId(), uploadFileBean, ex);
        }
    }

    public void calcDigitalHash(UploadFileBean uploadFileBean, final Path target) {
        try {
            // An IOException while reading is caught here and marks the record failed; the hash
            // field is then left unchanged.
            String hash = MD5Utils.calc(target);
            uploadFileBean.setHash(hash);
        } catch (IOException e) {
            uploadFileBean.setState(UploadFileState.FAILURE_CALC_HASH);
            uploadFileBean.setRemark(e.getMessage());
        }
    }

    public UploadTaskBean getUploadTaskBean() {
        return uploadTaskBean;
    }

    public AtomicBoolean getRunnable() {
        return runnable;
    }

    public void setRunnable(final AtomicBoolean runnable) {
        this.runnable = runnable;
    }
}
