package com.torravio.dto.management;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.w3c.dom.Element;

/**
 * Campo con nombre y valor de un mensaje o de un registro
 */
public class Field {

    private String name;

    private Object value;

    public Field(String pName, Object pValue) {
        this.name = pName;
        this.value = pValue;
    }

    Field(Element pElement) throws Exception {
        // A missing name attribute gives a field named "".
        this(pElement.getAttribute("name"), Detail.value(pElement));
    }

    public String getName() {
        return name;
    }

    public String getRealName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object pValue) {
        this.value = pValue;
    }

    public Object getRealValue() {
        return value;
    }

    public void setRealValue(Object pValue) {
        this.value = pValue;
    }

    /**
     * Valor de un monto con separador de miles y dos decimales
     */
    public String getAmountValue() {
        // The value must be a BigDecimal, and any other type or null throws; 1234.5 gives
        // 1,234.50, with separators taken from the default locale.
        return new DecimalFormat("#,##0.00").format((BigDecimal) value);
    }

    String toXml() {
        return Detail.element("field", Detail.attr("name", name), value);
    }

}
