/*
 * Turns a caught Throwable into texts for logs and users. getCode, getTechnicalMessage and
 * getStackTrace read the throwable directly. getUserMessage builds a Locale from the language, the
 * default country and a variant cut from the code. It then asks the TorravioException itself, else
 * a manager mapped in the exceptions properties, else the userMessages bundle.
 */
package com.torravio.exception;

import com.torravio.common.exception.TorravioException;
import com.torravio.common.logger.TorravioLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class ExceptionHandler {
    private Throwable exception;

    /**
     * Used when the constructor gets null; any other value is lower-cased, e.g. "EN" becomes "en".
     */
    private String language = "es";

    private Logger log = TorravioLogger.getLogger();

    public ExceptionHandler(Throwable pException, String pLanguage) {
        this.exception = pException;
        this.exception.printStackTrace();
        if (pLanguage != null)
            this.language = pLanguage.toLowerCase();
    }

    public String getTechnicalMessage() {
        String message = this.exception.getMessage();
        StackTraceElement[] stack = this.exception.getStackTrace();
        for (StackTraceElement element : stack) {
            if (element.getClassName().indexOf("com.torravio") > -1) {
                message += " " + element.getClassName() + " : " + element.getLineNumber();
                break;
            }
        }
        return message;
    }

    public String getStackTrace() {
        try
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            this.exception.printStackTrace(pw);
            String data = sw.toString();
            pw.close();
            return data;
        } catch (Exception e)
        {
            }
        return null;
    }

    public String getUserMessage() {
        String message = this.exception.getMessage();
        // La variante del locale se toma del prefijo del codigo del mensaje
        Locale locale = new Locale(language, Locale.getDefault().getCountry(), getVariant());
        if (this.exception instanceof TorravioException)
            message = ((TorravioException) this.exception).getMessage(locale);
        else {
            // es una exception del sistema java
            ExceptionManager man = this.getExceptionManager();
            if (man == null) {
                // colocamos el mensaje asociado a la clase
                try {
                    // A missing bundle or a missing key for the class name throws
                    // MissingResourceException, which falls back to class name plus raw message.
                    ResourceBundle bdl = ResourceBundle.getBundle("userMessages", locale);
                    message = bdl.getString(this.exception.getClass().getName());
                } catch (MissingResourceException e) {
                    message = this.exception.getClass().getName() + " " + this.exception.getMessage();
                }
            } else {

                // Must come before getUserMessage, because it loads the bundle that the manager's
                // message helpers read.
                man.setLocale(locale);
                message = man.getUserMessage(this.exception);
            }
        }
        return message;
    }

    /**
     * Instantiates the mapped manager class by reflection through its no-argument constructor; any
     * failure in lookup, loading, construction or the cast is logged as a warning and gives null,
     * which sends getUserMessage to the bundle.
     */
    private ExceptionManager getExceptionManager() {
        try {
            Exceptions exceptions = Exceptions.getInstance();
            String className = exceptions.getValue(this.exception.getClass().getName());
            return (ExceptionManager) Class.forName(className).newInstance();
        } catch (Exception e) {
            log.warn("Al obtener el Exception manager " + this.exception.getClass().getName());
            return null;
        }
    }

    public String getCode() {
        String code = this.exception.getClass().getName();
        if (this.exception instanceof TorravioException)
            code = ((TorravioException) this.exception).getCode();
        return code;
    }

    // Extraemos el variant a partir del id del mensaje
    private String getVariant() {
        // Keeps the characters before the first digit: "HB017" gives "HB", a code starting with a
        // digit gives "", and a class name without digits is kept whole.
        String code = "";
        for (int i = 0; i < this.getCode().length() && !Character.isDigit(this.getCode().charAt(i)); i++)
            code += this.getCode().charAt(i);
        return code;
    }
}
