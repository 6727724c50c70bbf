package com.torravio.common;

import java.util.UUID;

/**
 * Genera identificadores unicos para los mensajes
 */
public final class Uid {

    private Uid() {
    }

    public static String getString() {
        // A random UUID in its 36 character text form.
        return UUID.randomUUID().toString();
    }

}
