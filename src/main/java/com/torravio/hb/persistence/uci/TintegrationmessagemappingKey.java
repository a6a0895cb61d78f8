/*
 * Composite key of a template row: process type plus expiry timestamp.
 * ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP marks the current row.
 */
package com.torravio.hb.persistence.uci;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Embeddable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Clave de TINTEGRATIONMESSAGEMAPPING: tipo de proceso y fecha de expiracion.
 */
@Embeddable
public class TintegrationmessagemappingKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cmapeomensajeintegracion;

    private Timestamp fhasta;

    /**
     * No-argument constructor for Hibernate's own instantiation.
     */
    protected TintegrationmessagemappingKey() {
    }

    /**
     * For lookups such as Helper.getBean; the timestamp must match the stored one exactly.
     */
    public TintegrationmessagemappingKey(String cmapeomensajeintegracion, Timestamp fhasta) {
        this.cmapeomensajeintegracion = cmapeomensajeintegracion;
        this.fhasta = fhasta;
    }

    @Override
    public boolean equals(Object o) {
        // Timestamp equality includes nanoseconds, so keys differing only in them are unequal.
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
