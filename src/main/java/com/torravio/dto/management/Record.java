/*
 * Stores a table row as an ordered map from field name to Field, so the fields keep their
 * insertion order when written back as a record element.
 */
package com.torravio.dto.management;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Registro de una tabla: sus campos por nombre
 */
public class Record extends LinkedHashMap<String, Field> {

    private static final long serialVersionUID = 1L;

    public Record() {
    }

    Record(Element pElement) throws Exception {
        for (Element field : Detail.children(pElement, "field")) {
            Field f = new Field(field);
            // A repeated field name replaces the earlier Field but keeps the original position in
            // the map.
            put(f.getName(), f);
        }
    }

    public Field findFieldByNameCreate(String pName) {
        Field field = get(pName);
        if (field == null) {
            field = new Field(pName, null);
            put(pName, field);
        }
        return field;
    }

    public List<Field> getFields() {
        return new ArrayList<Field>(values());
    }

    /**
     * Indica si ningun campo tiene valor
     */
    boolean isEmptyRecord() {
        for (Field field : values()) {
            // Whitespace-only values count as empty. A record whose fields hold " " and null is
            // empty, and so is a record with no fields.
            if (field.getValue() != null && field.getValue().toString().trim().length() > 0) {
                return false;
            }
        }
        return true;
    }

    String toXml() {
        StringBuilder sb = new StringBuilder("<record>");
        for (Field field : values()) {
            sb.append(field.toXml());
        }
        return sb.append("</record>").toString();
    }

}
