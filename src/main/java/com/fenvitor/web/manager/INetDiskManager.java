/*
 * Callbacks through which a net disk scan reports its start, its success with the walk result, or
 * its failure with a message, plus the transfer node lookup for a farm.
 */
package com.fenvitor.web.manager;

import com.fenvitor.infra.utils.TransporterSelector;
import com.fenvitor.web.manager.support.DownloadFileWalkModel;

/**
 * 网盘任务：扫描状态和传输节点
 */
public interface INetDiskManager {

    void scan(String id, Long startTime);

    void scanSuccess(String id, Long startTime, DownloadFileWalkModel model);

    void scanFailure(String id, String error);

    TransporterSelector.TransporterInfo transporterInfo(Integer farmId);
}
