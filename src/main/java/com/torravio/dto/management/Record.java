package com.torravio.dto.management;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registro numerado de una tabla, con sus campos por nombre.
 */
public class Record {

    final Integer number;

    final Map<String, Field> fields = new LinkedHashMap<String, Field>();

    public Record(Integer number) {
        this.number = number;
    }

    public boolean isEmpty() {
        return fields.isEmpty();
    }

    public Field findFieldByName(String name) {
        return fields.get(name);
    }

    /**
     * The field with that name, added without a value when missing.
     */
    public Field findFieldByNameCreate(String name) {
        Field field = fields.get(name);
        if (field == null) {
            field = new Field(name);
            fields.put(name, field);
        }
        return field;
    }
}
