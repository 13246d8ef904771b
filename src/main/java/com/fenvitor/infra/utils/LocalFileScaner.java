/*
 * Turns filesystem paths into entries of an upload walk model. add reads a path's basic attributes
 * and sorts it. A directory is handed to the model as a Path, and a regular or other file becomes
 * a queued bean with size, times and a hash from SimpleHashUtils. Links, unknown types, missing
 * files and any exception become failure beans. walk lists one directory level and passes each
 * child to add, so deeper levels are reached only when directories added to the model are walked
 * in turn.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.infra.constant.Constants.UploadFileRemark;
import com.fenvitor.infra.constant.Constants.UploadFileState;
import com.fenvitor.web.manager.support.UploadFileWalkModel;
import com.fenvitor.web.repository.entity.UploadFileBean;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalFileScaner {

    private static final Logger log = LoggerFactory.getLogger(LocalFileScaner.class);

    private LocalFileScaner() {
    }

    /**
     * Never throws: every failure, including one raised while hashing, ends as a bean added to the
     * model, with the reason in its remark.
     */
    public static void add(UploadFileWalkModel walkModel, String filePath) {
        try {
            // Queued entries store this absolute, normalized form, while failure entries keep
            // filePath exactly as given.
            Path target = Paths.get(filePath).toAbsolutePath().normalize();
            BasicFileAttributes attrs;
            attrs = Files.readAttributes(target, BasicFileAttributes.class);
            long size = attrs.size();
            boolean isDirectory = attrs.isDirectory();
            boolean regularFile = attrs.isRegularFile();
            boolean symbolicLink = attrs.isSymbolicLink();
            FileTime lastModifiedTime = attrs.lastModifiedTime();
            FileTime lastAccessTime = attrs.lastAccessTime();
            boolean other = attrs.isOther();

            if (isDirectory) {
                walkModel.add(target);
            } else if (regularFile || other) {
                // 普通文件
                UploadFileBean uploadFileBean = new UploadFileBean();
                uploadFileBean.setAccessTime(lastAccessTime.toMillis());
                uploadFileBean.setModifyTime(lastModifiedTime.toMillis());
                uploadFileBean.setSize(size);
                uploadFileBean.setPath(target.toString());
                uploadFileBean.setState(UploadFileState.QUEUE);
                SimpleHashUtils.calc(uploadFileBean);
                walkModel.add(uploadFileBean);
            } else if (symbolicLink) {
                UploadFileBean uploadFileBean = new UploadFileBean();
                uploadFileBean.setPath(filePath);
                uploadFileBean.setState(UploadFileState.FAILURE_UNKNOWN);
                uploadFileBean.setRemark(UploadFileRemark.NOT_SUPPORT_SYMBOLIC_LINK);
                // Failure entries get hash type "1" and carry no size or times.
                uploadFileBean.setHashType("1");
                walkModel.add(uploadFileBean);
            } else {
                UploadFileBean uploadFileBean = new UploadFileBean();
                uploadFileBean.setPath(filePath);
                uploadFileBean.setState(UploadFileState.FAILURE_UNKNOWN);
                uploadFileBean.setRemark(UploadFileRemark.NOT_SUPPORT_FILE_TYPE);
                uploadFileBean.setHashType("1");
                walkModel.add(uploadFileBean);
            }
        } catch (NoSuchFileException e) {
            // A path removed between listing and reading is reported as not found rather than as
            // an unknown failure.
            UploadFileBean uploadFileBean = new UploadFileBean();
            uploadFileBean.setPath(filePath);
            uploadFileBean.setState(UploadFileState.FAILURE_NOT_FOUND);
            uploadFileBean.setRemark("文件不存在");
            uploadFileBean.setHashType("1");
            walkModel.add(uploadFileBean);
        } catch (Exception e) {
            UploadFileBean uploadFileBean = new UploadFileBean();
            uploadFileBean.setPath(filePath);
            uploadFileBean.setState(UploadFileState.FAILURE_UNKNOWN);
            uploadFileBean.setRemark(e.getMessage());
            uploadFileBean.setHashType("1");
            walkModel.add(uploadFileBean);
        }
    }

    public static void walk(UploadFileWalkModel walkModel, Path root) {
        try {
            // Only direct children are listed; subdirectories go back into the model for later
            // walking.
            try (Stream<Path> paths = Files.list(root)) {
                // add catches its own exceptions, so the outer catch only sees errors from opening
                // or reading the listing itself; try-with-resources closes the stream to release
                // the directory handle.
                paths.forEach(path -> add(walkModel, path.toString()));
            }
        } catch (Exception e) {
            // A listing error is logged and swallowed; entries added before it stay in the model.
            log.error("迭代目录【{}】时出现未知异常", root, e);
        }
    }

}
