/*
 * Base for per-exception message translators: setLocale loads the userMessages bundle, after which
 * subclasses read keys and MessageFormat patterns through getMessage. Every lookup or formatting
 * failure returns null, including a call before setLocale.
 */
package com.torravio.exception;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public abstract class ExceptionManager {

    private ResourceBundle messages;

    private Locale locale;

    public void setLocale(Locale pLocale) {
        this.locale = pLocale;
        this.messages = ResourceBundle.getBundle("userMessages", this.locale);
    }

    public abstract String getUserMessage(Throwable pException);

    public abstract String getCode(Throwable pException);

    protected String getMessage(String pKey) {
        try {
            return this.messages.getString(pKey);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * E.g. pattern "Archivo {0}" with "a.png" gives "Archivo a.png"; a missing key makes the
     * format call fail and return null.
     */
    protected String getMessage(String pKey, Object... pParameters) {
        try {
            String msg = getMessage(pKey);
            return MessageFormat.format(msg, pParameters);
        } catch (Throwable e) {
            return null;
        }
    }

}
