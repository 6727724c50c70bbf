/*
 * Answers every throwable with the same fixed user message and code, ignoring its argument.
 */
package com.torravio.exception;

public class IOExceptionManager extends ExceptionManager {

    @Override
    public String getUserMessage(Throwable pException) {
        return "Error de IO";
    }

    @Override
    public String getCode(Throwable pException) {
        return "IO-0000";
    }

}
