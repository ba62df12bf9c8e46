package com.obbelio.map.geobase;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Convenience class for retrieving the various resouce bundles used with the AddTableWizard
 *
 */
public class AddTableWizardUtil {
	
    /**
     * Returns the DBMS Configuration ResourceBundle using the default Locale
     */
    public static ResourceBundle getConfig() {
        // Uses the JVM default locale, not the session's preferred locale.
        return getConfig(Locale.getDefault());
    }

    /**
     * 
     * Returns the DBMS Configuration ResourceBundle using the specified Locale
     */
    public static ResourceBundle getConfig(Locale locale) {
        // Throws MissingResourceException when no wizard bundle can be found for the locale or any
        // fallback.
        return ResourceBundle.getBundle("com.obbelio.map.geobase.wizard", locale);
    }

    /**
     * Returns the MI Connections Configuration ResourceBundle
     *
     * No need to use a Locale; the miconnections bundle is not localized
     */
    public static ResourceBundle getMIConnectionsConfig() {
        return ResourceBundle.getBundle("miconnections");
    }
    

}
