/*
 * Transporter connectivity result with a detail message.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

@Data
public class TransporterConnectBean {

    private boolean connected;

    private String detail;
}
