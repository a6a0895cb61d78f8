/*
 * Static helper that reads the whole character stream of a Clob column into one String, for
 * entities whose text is stored as a LOB.
 */
package com.torravio.common;

import java.io.IOException;
import java.sql.Clob;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;

/**
 * Lectura de columnas de las entidades.
 */
public final class BeanManager {

    private BeanManager() {
    }

    public static String readClob(Clob clob) throws IOException, SQLException {
        return IOUtils.toString(clob.getCharacterStream());
    }
}
