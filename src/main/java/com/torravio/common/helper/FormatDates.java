/*
 * Returns the application's open-ended expiry date as a Timestamp set to the start of that day in
 * the JVM's default time zone.
 */
package com.torravio.common.helper;

import com.torravio.common.ApplicationDates;

import java.sql.Timestamp;

/**
 * Formatos de fecha de uso comun
 */
public final class FormatDates {

    private FormatDates() {
    }

    public static Timestamp getDefaultExpiryTimestamp() {
        return new Timestamp(ApplicationDates.getDefaultExpiryDate().getTime());
    }

}
