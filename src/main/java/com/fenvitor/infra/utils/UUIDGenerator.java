/*
 * Generates identifiers with UUID.randomUUID, so the values are random version-4 UUIDs.
 */
package com.fenvitor.infra.utils;

import java.util.UUID;

public class UUIDGenerator {

    private UUIDGenerator() {
    }

    /**
     * 32 位无横线 UUID
     */
    public static String create() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
