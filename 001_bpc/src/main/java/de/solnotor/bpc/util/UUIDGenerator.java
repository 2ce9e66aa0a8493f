package de.solnotor.bpc.util;

import java.util.UUID;

public class UUIDGenerator {

    private UUIDGenerator() {
    }

    /**
     * A random (version 4) UUID in its 36 character string form.
     */
    public static String randomUUID() {
        return UUID.randomUUID().toString();
    }
}
