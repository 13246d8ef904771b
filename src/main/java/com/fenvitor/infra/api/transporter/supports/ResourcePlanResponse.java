/*
 * Response holding the id assigned to a planned upload.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

@Data
public class ResourcePlanResponse {

    private Long id;
}
