/*
 * Loads a properties file that sits beside this class on the classpath. Its preferred-locale entry
 * then picks a resource bundle named after this package, and localized strings are served from
 * that bundle through one instance built when the class is initialized.
 */
package com.obbelio.map.ws.rest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

public class Config {

    // Singleton pattern
    private static Config instance = new Config("config.properties", "Rest");
    
    // Configuration properties
    private final static String CONF_LOCALE_PREFERRED = "locale.preferred";
    
    // Internal members
    private final static String BUNDLE_FORMAT = "%s.%s";
    private Properties config;
    private ResourceBundle rb;
    
    public static Config get() {
        
        return instance;
    }
    
    /**
     * The relative file name resolves against this class's package. The bundle base name becomes,
     * for example, "com.obbelio.map.ws.rest.Rest", looked up for the locale given by the
     * "locale.preferred" property.
     */
    private Config(String configFilename, String resourceBundleName) {
        
        try {
            config = new Properties();
            try (InputStream in = getClass().getResourceAsStream(configFilename)) {
                config.load(in);
            }

            // Load the resource bundle for the preferred locale
            rb = ResourceBundle.getBundle(
                    String.format(BUNDLE_FORMAT, 
                    this.getClass().getPackage().getName(), resourceBundleName),
                    new Locale(config.getProperty(CONF_LOCALE_PREFERRED)));

        } catch (IOException ioe) {

            ioe.printStackTrace();
        }
    }

    public String getString(String key) {
        
        // ResourceBundle.getString throws MissingResourceException when the key is absent from the
        // bundle and all of its parents.
        return rb.getString(key);
    }
}
