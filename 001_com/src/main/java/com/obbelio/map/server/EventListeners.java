package com.obbelio.map.server;

import java.net.URL;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to store the list of Event Listeners used to notify the 
 * tools
 */
public class EventListeners
{
    private static Log log = LogFactory.getLog(EventListeners.class);

    static private PropertiesConfiguration config;
    
    static {
        config = null;
        try {
            config = new PropertiesConfiguration();
            // Values separated by commas become arrays, e.g. "a,b" yields two listener names.
            config.setListDelimiter(',');
            URL url = EventListeners.class
                    .getResource("/com/obbelio/map/server/eventlisteners.properties");
            config.load(url);
            // The strategy is set after the first load, so later reads pick up changes to the
            // file.
            config
                    .setReloadingStrategy(new FileChangedReloadingStrategy());
        } catch (Exception ex) {
            // A load failure is only logged. The getters then run against whatever configuration
            // is left.
            log.error("Error loading eventlistener.properties", ex);
        }
    }
    
    /**
     * Get the list of EventListeners concerning Table of Features
     */
    public static String[] getTableEventListeners(){
        return config.getStringArray("tableEventListeners");
    }
    
    /**
     * Get the list of EventListeners concerning the Workspaces
     */
    public static String[] getWorkspaceEventListeners(){
        // This reads the key tableWorkspaceListeners.
        return config.getStringArray("tableWorkspaceListeners");
    }
}
