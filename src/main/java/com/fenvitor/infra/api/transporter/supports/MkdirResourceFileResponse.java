/*
 * Response holding the id of the created directory.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

@Data
public class MkdirResourceFileResponse {

    private Long id;
}
