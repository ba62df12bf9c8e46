/*
 * Keeps one lazily created, shared bandwidth logger whose concrete subclass is named by the
 * "logger.bandwidth.class" setting and built by reflection. The static log call passes owner,
 * address and byte count to that instance's logImpl, and does nothing if creation failed.
 */
package com.obbelio.map.log;

import com.obbelio.util.Tools;

public abstract class BandwidthLogger {
    
    private static BandwidthLogger bandwidth;
    
    public BandwidthLogger() {
    }
        
    public static BandwidthLogger getBandwidthImp() {
            // A failed creation leaves the field null, so creation is tried again on the next
            // call.
            if (bandwidth == null) {
            try {
                String bandwidthName = Tools.getString("logger.bandwidth.class");        
                bandwidth = (BandwidthLogger) Class.forName(bandwidthName).newInstance();            
            } catch (Exception e) {
                e.printStackTrace();
            }
        }       
        return bandwidth;
    }
    
    public static void log(String ownerName, String address, long nbrOfBytes) {
        BandwidthLogger imp = getBandwidthImp();
        if (imp != null) {
            imp.logImpl(ownerName, address, nbrOfBytes);
        }
    }
    
    public abstract void logImpl(String ownerName, String address, long nbrOfBytes);
}
