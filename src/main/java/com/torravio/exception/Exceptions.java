/*
 * Lazily created singleton over the "exceptions" configuration, which ExceptionHandler uses to map
 * a throwable's class name to the ExceptionManager class that translates it; getConfig reads the
 * same configuration statically.
 */
package com.torravio.exception;

import com.torravio.common.properties.PropertiesHandler;

import org.apache.commons.configuration.Configuration;

public final class Exceptions extends PropertiesHandler {
    
    public static Configuration getConfig() {
        return getConfig("exceptions");
    }
    
    private static Exceptions instance = null;

    private Exceptions(){
        super("exceptions");
    }

    /**
     * @deprecated Use {@link #getConfig()}
     */
    @Deprecated
    public static synchronized Exceptions getInstance(){
        if(instance == null){
            instance = new Exceptions();
        }
        return instance;
    }

}
