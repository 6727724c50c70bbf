/*
 * Lazily created singleton over the "hbparam" configuration; the static getConfig reads the same
 * configuration without an instance, and getInstance is synchronized so concurrent first calls
 * build only one.
 */
package com.torravio.homebanking;

import com.torravio.common.properties.PropertiesHandler;

import org.apache.commons.configuration.Configuration;

public final class HBParam extends PropertiesHandler {
    
    public static Configuration getConfig() {
        return getConfig("hbparam");
    }
    
    private static HBParam instance = null;
   
    private HBParam(){
        super("hbparam");
    }

    /**
    * @deprecated Use {@link #getConfig()}
    */
    @Deprecated
    public static synchronized HBParam getInstance(){
        if(instance == null){
            instance = new HBParam();
        }
        return instance;
    }

}
