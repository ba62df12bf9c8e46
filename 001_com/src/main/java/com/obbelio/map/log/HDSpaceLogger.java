/*
 * Lazily builds one shared disk-space logger by reflection from the "logger.hdspace.class"
 * setting, with the same text as both arguments, and forwards log() to its logImpl; on failure the
 * error is printed, null is returned and logging is skipped.
 */
package com.obbelio.map.log;

import com.obbelio.util.Tools;

abstract public class HDSpaceLogger  {
    
    private static HDSpaceLogger logger;
    
    public HDSpaceLogger() {
    }
    
    public static void log() {
        HDSpaceLogger impl = getLoggerImpl();
        if (impl != null) {
            impl.logImpl();
        }
    }
    
    public abstract void logImpl();
    
    public static HDSpaceLogger getLoggerImpl() {
        if (logger == null) {
            try {
                String loggerName = Tools.getString("logger.hdspace.class", "logger.hdspace.class");
                logger = (HDSpaceLogger) Class.forName(loggerName).newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return logger;
    }
}
