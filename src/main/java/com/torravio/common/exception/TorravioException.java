package com.torravio.common.exception;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Excepcion del negocio identificada por un codigo; su texto puede tomarse del
 * recurso userMessages segun el idioma del usuario.
 */
public class TorravioException extends Exception {

    private static final long serialVersionUID = 1L;

    private String code;

    private Object[] params;

    public TorravioException(String pCode, String pMessage, Object[] pParams) {
        super(pMessage);
        this.code = pCode;
        this.params = pParams;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        // pMessage must not be null or this throws, and with null params each placeholder such as
        // {0} is left as written.
        return MessageFormat.format(super.getMessage(), params);
    }

    /**
     * Obtiene el mensaje del codigo en el idioma pedido, o el mensaje por
     * defecto si el recurso no lo tiene
     *
     * @param pLocale Idioma del usuario
     * @return Mensaje con los parametros aplicados
     */
    public String getMessage(Locale pLocale) {
        String message = super.getMessage();
        try {
            // A missing bundle and a missing key both raise MissingResourceException, and in both
            // cases the default text is kept.
            message = ResourceBundle.getBundle("userMessages", pLocale).getString(code);
        } catch (MissingResourceException e) {
            // se usa el mensaje por defecto
        }
        return MessageFormat.format(message, params);
    }

}
