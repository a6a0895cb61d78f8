package com.torravio.common.hb;

import com.torravio.common.Helper;

import java.util.List;

import org.hibernate.query.Query;

/**
 * Consulta HQL con parametros sobre la sesion del hilo actual.
 */
public class UtilHB {

    private final Query<?> query;

    public UtilHB(String hql) {
        this.query = Helper.getSession().createQuery(hql);
    }

    public void setString(String name, String value) {
        query.setParameter(name, value);
    }

    public List<?> getList() {
        return query.list();
    }
}
