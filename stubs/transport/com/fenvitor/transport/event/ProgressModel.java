// Stand-in for the maker's transport SDK: a snapshot of one transfer's progress.
package com.fenvitor.transport.event;

import lombok.Data;

@Data
public class ProgressModel {

    // 百分比 0-100
    private int progress;

    // 字节/秒
    private long speed;

    // 如 1.5 MB/10 MB
    private String text;
}
