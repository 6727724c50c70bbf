package com.torravio.common.properties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Lee un archivo de propiedades &lt;nombre&gt;.properties del classpath
 */
public class PropertiesHandler {

    private Configuration config;

    public PropertiesHandler(String pName) {
        // Loads the file once, so later edits are not seen by this instance, unlike getConfig,
        // which reloads on every call.
        this.config = getConfig(pName);
    }

    /**
     * Carga la configuracion; los valores se leen completos, aunque tengan comas
     *
     * @param pName Nombre del archivo sin extension
     * @return Configuracion cargada
     */
    public static Configuration getConfig(String pName) {
        PropertiesConfiguration conf = new PropertiesConfiguration();
        // This must come before load, or a value containing commas is split into a list and
        // getString returns only the first item.
        conf.setDelimiterParsingDisabled(true);
        try {
            conf.load(PropertiesHandler.class.getClassLoader().getResource(pName + ".properties"));
        } catch (ConfigurationException e) {
            throw new IllegalStateException("No se pudo leer " + pName + ".properties", e);
        }
        return conf;
    }

    public String getStringValue(String pKey) {
        return config.getString(pKey);
    }

    public String getValue(String pKey) {
        return getStringValue(pKey);
    }

    public int getIntValue(String pKey) {
        return config.getInt(pKey);
    }

    /**
     * Obtiene una lista de valores separados por coma
     */
    public List<String> getList(String pKey) {
        List<String> list = new ArrayList<String>();
        String value = getStringValue(pKey);
        if (value != null) {
            // Splits on every comma without trimming, so "a, b" gives "a" and " b", and an empty
            // value gives one empty item.
            for (String item : value.split(",")) {
                list.add(item);
            }
        }
        return list;
    }

}
