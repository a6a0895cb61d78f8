/*
 * Composite key of a detail mapping row: process type, sequence, source structure and destination
 * structure. Hibernate needs value equality for composite ids, so equals and hashCode compare
 * every instance field by reflection.
 */
package com.torravio.hb.persistence.uci;

import java.io.Serializable;

import javax.persistence.Embeddable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Clave de TDETAILINTEGRATIONMESSAGEMAPPING: tipo de proceso, secuencia y direccion del mapeo.
 */
@Embeddable
public class TdetailintegrationmessagemappingKey implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Process type; it is the value compared with a Detail's process type in the test inserts.
     */
    private String cmapeomensajeintegracion;

    private Integer secuencia;

    /** Detail or MensajeXml */
    private String estructuraorigen;

    /** Detail or MensajeXml */
    private String estructuradestino;

    public String getEstructuraorigen() {
        return estructuraorigen;
    }

    public String getEstructuradestino() {
        return estructuradestino;
    }

    @Override
    public boolean equals(Object o) {
        // reflectionEquals skips static and transient fields, so the four columns decide equality;
        // a key of another class is never equal.
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        // Matches equals, so equal keys hash alike in the session cache.
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
