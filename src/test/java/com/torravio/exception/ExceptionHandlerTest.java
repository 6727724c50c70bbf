/*
 * Checks how ExceptionHandler picks the code and user message: the mapped text for a known code
 * with its arguments filled in, the exception's own pattern for an unknown code, a message mapped
 * to an exception class, and the class name followed by the message as the fallback.
 */
package com.torravio.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torravio.common.exception.TorravioException;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class ExceptionHandlerTest {

    @Test
    void userMessageComesFromTheCodeTheMappedManagerOrUserMessages() {
        // The two arguments fill the mapped text in order: the file name first, then the size
        // limit 10.
        TorravioException te = new TorravioException("HB017", "texto por defecto {0}", new Object[] {"a.png", 10});
        assertEquals("HB017", new ExceptionHandler(te, "ES").getCode());
        assertEquals("EL ARCHIVO a.png DEBE TENER UN TAMANIO MENOR O IGUAL A 10 BYTES",
                new ExceptionHandler(te, "ES").getUserMessage());
        TorravioException unknown = new TorravioException("XX001", "sin texto {0}", new Object[] {"propio"});
        // XX001 has no mapped text, so the exception's own pattern is formatted: "sin texto {0}"
        // with "propio" gives "sin texto propio".
        assertEquals("sin texto propio", new ExceptionHandler(unknown, "es").getUserMessage());

        assertEquals("Error de IO", new ExceptionHandler(new IOException("disco"), "es").getUserMessage());
        // solo la clase mapeada en exceptions.properties, no sus subclases
        assertEquals("java.io.FileNotFoundException x",
                new ExceptionHandler(new FileNotFoundException("x"), "es").getUserMessage());
        // NullPointerException gets a fixed mapped message instead of the class-name fallback.
        assertEquals("ERROR INTERNO: FALTA UN DATO PARA PROCESAR LA TRANSACCION",
                new ExceptionHandler(new NullPointerException(), "es").getUserMessage());
        // An Exception with no mapping falls back to its class name, a space, and its message.
        assertEquals("java.lang.Exception Se encuentra en la última Página",
                new ExceptionHandler(new Exception("Se encuentra en la última Página"), "es").getUserMessage());
    }

}
