package com.torravio.common;

import java.util.UUID;

/**
 * Identificadores unicos.
 */
public final class Uid {

    private Uid() {
    }

    /**
     * A new unique id on each call.
     */
    public static String getString() {
        return UUID.randomUUID().toString();
    }
}
