/*
 * Hibernate entity for one row of the mapping between Detail fields and MensajeXml nodes. The row
 * says which source table, field and record feed which destination table, field and record,
 * whether the value is required, and its default value. It is read-only here: getters only, with
 * Hibernate filling the fields directly.
 */
package com.torravio.hb.persistence.uci;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Fila de mapeo entre un campo del Detail y un nodo del MensajeXml.
 */
@Entity
@Table(name = "TDETAILINTEGRATIONMESSAGEMAPPING")
public class Tdetailintegrationmessagemapping {

    @EmbeddedId
    private TdetailintegrationmessagemappingKey pk;

    /** CRITERIA, CONTROL, DEPFIELD, RESPONSEFIELD, RECORDFIELD, DEPRECORDFIELD or COMPONENTFIELD */
    private String tipocampo;

    private String tablaorigen;

    private String campoorigen;

    private String registroorigen;

    private String tabladestino;

    private String campodestino;

    private String registrodestino;

    /** "1" when the value is required */
    private String requerido;

    /**
     * Text of the value to use.
     */
    private String valordefecto;

    public TdetailintegrationmessagemappingKey getPk() {
        return pk;
    }

    public String getTipocampo() {
        return tipocampo;
    }

    public String getTablaorigen() {
        return tablaorigen;
    }

    public String getCampoorigen() {
        return campoorigen;
    }

    public String getRegistroorigen() {
        return registroorigen;
    }

    public String getTabladestino() {
        return tabladestino;
    }

    public String getCampodestino() {
        return campodestino;
    }

    public String getRegistrodestino() {
        return registrodestino;
    }

    public String getRequerido() {
        return requerido;
    }

    public String getValordefecto() {
        return valordefecto;
    }
}
