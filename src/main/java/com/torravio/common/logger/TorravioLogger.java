package com.torravio.common.logger;

import org.apache.log4j.Logger;

/**
 * Entrega el logger de la aplicacion
 */
public final class TorravioLogger {

    private TorravioLogger() {
    }

    public static Logger getLogger() {
        // Every class shares the one com.torravio logger, so its level and appenders are set in a
        // single place.
        return Logger.getLogger("com.torravio");
    }

}
