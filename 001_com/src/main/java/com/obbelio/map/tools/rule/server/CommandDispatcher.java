/*
 * Serves the rule tool's server requests: processRuleCalculateCommand turns request parameters
 * into a RuleCalculateCommand, runs it and writes the resulting distance to the response as a
 * properties document. The execute override passes on errors from the inherited dispatch so that
 * callers see only IOException or ServletException.
 */
package com.obbelio.map.tools.rule.server;

import com.obbelio.map.server.MapException;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.servlets.AbstractCommandDispatcher;

import java.util.Properties;

public class CommandDispatcher extends AbstractCommandDispatcher  {
    
    
    @Override
    public void execute() throws javax.servlet.ServletException, java.io.IOException {
        
        try {
            
            super.execute();
        }
        catch (java.io.IOException e) {
            
            throw e;
        }
        catch (javax.servlet.ServletException e) {
            
            throw e;
        }
        catch (Throwable e) {
            
            // Any other throwable, checked or not, is wrapped so that only the two declared
            // exception types leave this method.
            throw new javax.servlet.ServletException("PrintCommandDispatcher.execute", e);
        }
    }
    
    
    /**
     * Always true, because this dispatcher has no setup that must happen before execute.
     */
    @Override
    public boolean isReadyToCallExecute() {
        return true;
    }
    
    
    @Override
    public void reset() {
    }
    
    
    public void processRuleCalculateCommand() throws Exception {
        
        String mapInstanceKey = this.getRequest().getParameter("mapInstanceKey");
        
        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey, this.getRequest().getSession());
        
        // A null wrapper is thrown as NullPointerException before the try, so unlike the failures
        // below it is not wrapped in MapException.
        if (mapWrapper == null) {
            throw new NullPointerException("No MapWrapper found in the MapStore for: " + mapInstanceKey + ".");
        }
        
        try {
            
            RuleCalculateCommand cmd = new RuleCalculateCommand();
            cmd.setMapWrapper(mapWrapper);
            // new Integer throws NumberFormatException when a coordinate parameter is missing or
            // not an integer; the catch below wraps that in a MapException with the workspace key.
            cmd.setX1(new Integer(this.getRequest().getParameter("x1")));
            cmd.setY1(new Integer(this.getRequest().getParameter("y1")));
            cmd.setX2(new Integer(this.getRequest().getParameter("x2")));
            cmd.setY2(new Integer(this.getRequest().getParameter("y2")));
            cmd.execute();
            Properties p = new Properties();
            p.put("distance", "" + cmd.getDistance());
            // Properties.store writes this comment, then a date comment line, then one entry such
            // as distance=12.5, in ISO-8859-1.
            p.store(this.getResponse().getOutputStream(), "# distance calculated");
        }
        catch (Exception e) {
            
            throw new MapException(mapWrapper.getWorkspace().getKey(), e);
        }
    }
}
