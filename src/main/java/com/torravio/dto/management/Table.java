/*
 * Holds one table of a Detail: search criteria by name in insertion order and records keyed by
 * their number.
 */
package com.torravio.dto.management;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Tabla del Detail: criterios por nombre y registros numerados desde 0.
 */
public class Table {

    final String alias;

    final Map<String, Criterion> criteria = new LinkedHashMap<String, Criterion>();

    /**
     * TreeMap keeps records sorted by number, so records 2, 0, 1 added in that order iterate as 0,
     * 1, 2.
     */
    final Map<Integer, Record> records = new TreeMap<Integer, Record>();

    Table(String alias) {
        this.alias = alias;
    }

    public int getRecordCount() {
        return records.size();
    }

    public Criterion findCriterionByName(String name) {
        return criteria.get(name);
    }

    public Record findRecordByNumber(Integer number) {
        return records.get(number);
    }

    /**
     * A record whose number is already present replaces the earlier one.
     */
    public void addRecord(Record record) {
        records.put(record.number, record);
    }
}
