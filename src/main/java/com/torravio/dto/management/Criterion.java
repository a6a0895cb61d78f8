package com.torravio.dto.management;

/**
 * Criterio de busqueda de una tabla.
 */
public class Criterion {

    final String name;

    private final Object value;

    Criterion(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
