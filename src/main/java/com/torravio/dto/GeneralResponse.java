package com.torravio.dto;

/**
 * Respuesta del servidor central a un mensaje: codigo ("0" es correcto) y
 * mensaje para el usuario
 */
public class GeneralResponse {

    private String code;

    private String userMessage;

    /**
     * There are no setters, so a response is replaced rather than changed.
     */
    public GeneralResponse(String pCode, String pUserMessage) {
        this.code = pCode;
        this.userMessage = pUserMessage;
    }

    public String getCode() {
        return code;
    }

    public String getUserMessage() {
        return userMessage;
    }

}
