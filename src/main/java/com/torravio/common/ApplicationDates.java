package com.torravio.common;

import java.sql.Date;

/**
 * Fechas de uso comun en la aplicacion
 */
public final class ApplicationDates {

    private ApplicationDates() {
    }

    /**
     * Fecha de vigencia abierta (hasta) de los registros
     */
    public static Date getDefaultExpiryDate() {
        // Each call returns a new Date, so a caller that changes it affects no other caller.
        return Date.valueOf("2999-12-31");
    }

}
