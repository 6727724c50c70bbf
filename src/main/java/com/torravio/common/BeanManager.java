package com.torravio.common;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * Conversion de valores entre tipos
 */
public final class BeanManager {

    private BeanManager() {
    }

    /**
     * Convierte el texto del valor al tipo pedido
     */
    public static Object convertObject(Object pValue, Class<?> pType) throws Exception {
        // pValue must not be null, and its text form, not the object itself, is what gets
        // converted.
        return ConvertUtils.convert(pValue.toString(), pType);
    }

}
