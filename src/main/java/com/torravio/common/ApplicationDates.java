package com.torravio.common;

import java.sql.Timestamp;

/**
 * Fechas de la aplicacion.
 */
public final class ApplicationDates {

    /**
     * Far-future expiry that marks the current row of a mapping.
     */
    public static final Timestamp DEFAULT_EXPIRY_TIMESTAMP = Timestamp.valueOf("2999-12-31 00:00:00");

    private ApplicationDates() {
    }
}
