package com.torravio.common.properties;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Configuraciones por nombre, leidas de name.properties en el classpath.
 */
public final class PropertiesHandler {

    private static final Map<String, Configuration> CONFIGS = new HashMap<String, Configuration>();

    private PropertiesHandler() {
    }

    /**
     * One instance per name, so that a value set at run time holds for later calls.
     */
    public static synchronized Configuration getConfig(String name) {
        Configuration config = CONFIGS.get(name);
        if (config == null) {
            try {
                config = new PropertiesConfiguration(name + ".properties");
            } catch (ConfigurationException e) {
                throw new IllegalStateException("Configuracion " + name + " no encontrada", e);
            }
            CONFIGS.put(name, config);
        }
        return config;
    }
}
