package com.torravio.common;

/**
 * Utilitarios de sesion
 */
public final class Helper {

    private Helper() {
    }

    /**
     * Calling it any number of times has no effect.
     */
    public static void closeAuxiliarSession() {
        // Este front end no abre sesiones auxiliares: no hay nada que cerrar
    }

}
