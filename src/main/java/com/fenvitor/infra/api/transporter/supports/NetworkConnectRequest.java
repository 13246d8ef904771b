/*
 * Connectivity check with no body fields; only the URL path matters.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

@Data
public class NetworkConnectRequest {

    public String url(String endpoint) {
        return endpoint + "/transporter/network/connect";
    }
}
