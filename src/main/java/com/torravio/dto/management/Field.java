package com.torravio.dto.management;

/**
 * Campo con nombre y valor.
 */
public class Field {

    private final String name;

    private Object value;

    Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The value as text, or null when it has none.
     */
    public String getStringValue() {
        return value == null ? null : value.toString();
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
