package com.torravio.processor;

/**
 * Tipos de pedido que lleva el Detail (etiqueta TIP de su cabecera).
 */
public enum RequestTypes {

    SECURITY("SEG"), QUERY("CON"), MAINTENANCE("MAN");

    private final String type;

    RequestTypes(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
