package com.obbelio.map.log;

import com.obbelio.map.server.AbstractPeriodicElement;
import com.obbelio.util.Tools;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to log the space usage of the Directories by executing HDSpaceLogger
 * when the current hour matches the configured sync hour (3 by default)
 *
 *
 */
public class PeriodicHDSpaceLogger extends AbstractPeriodicElement
{
    // -------------------------------------------------------------------------
    // Attributes
    // -------------------------------------------------------------------------
    private static final Log log =
        LogFactory.getLog(PeriodicHDSpaceLogger.class);

    // -------------------------------------------------------------------------
    // Public Methods
    // -------------------------------------------------------------------------
    /**
     * Execute to log the space usage of the files
     *
     */
    public void execute()
    {
        try
        {
            GregorianCalendar calendar = new GregorianCalendar();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);

            int syncHour = 3;
            try{

            syncHour = Integer.parseInt(Tools.getString("com.obbelio.map.log.PeriodicHDSpaceLogger.syncHour"));
            }catch(Exception e){
                // keep the default hour
            }

                if(hour == syncHour){
                    HDSpaceLogger.log();
                }


        }
        catch (Exception e)
        {
            log.error(e);
        }
    }
}
