/*
 * Holds a named search value with a comparison condition that defaults to equality. It is written
 * to and read back from a criterion element of the Detail XML format, using the same value
 * encoding as Detail's fields.
 */
package com.torravio.dto.management;

import org.w3c.dom.Element;

/**
 * Condicion de busqueda sobre un campo de una tabla: "=" o "like"
 */
public class Criterion {

    private String name;

    private Object value;

    private String condition = "=";

    public Criterion(String pName, Object pValue) {
        this.name = pName;
        this.value = pValue;
    }

    Criterion(Element pElement) throws Exception {
        this(pElement.getAttribute("name"), Detail.value(pElement));
        // The condition is taken as given: a criterion element with no condition attribute gets an
        // empty string, not the equality default.
        this.condition = pElement.getAttribute("condition");
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object pValue) {
        this.value = pValue;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String pCondition) {
        this.condition = pCondition;
    }

    String toXml() {
        return Detail.element("criterion", Detail.attr("name", name) + Detail.attr("condition", condition), value);
    }

}
