/*
 * Hibernate entity holding the FIT1 template of a process type as a character LOB. It is keyed by
 * process type and expiry date.
 */
package com.torravio.hb.persistence.uci;

import java.sql.Clob;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * Plantilla FIT1 de un tipo de proceso.
 */
@Entity
@Table(name = "TINTEGRATIONMESSAGEMAPPING")
public class Tintegrationmessagemapping {

    @EmbeddedId
    private TintegrationmessagemappingKey pk;

    @Lob
    private Clob formatoplantilla;

    public Clob getFormatoplantilla() {
        return formatoplantilla;
    }
}
