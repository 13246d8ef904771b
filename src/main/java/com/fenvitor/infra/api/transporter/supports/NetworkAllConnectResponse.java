/*
 * Lombok data holder for a farm's MS connection status plus its per-transporter connection beans.
 */
package com.fenvitor.infra.api.transporter.supports;

import java.util.List;

import lombok.Data;

@Data
public class NetworkAllConnectResponse {

    private Integer farmId;

    private String farmName;

    private boolean ms_connected;

    private String ms_detail;

    private List<TransporterConnectBean> transporterConnectBeans;

}
