package com.obbelio.map.ws.soap;

import com.obbelio.util.StringUtil;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import java.rmi.Remote;
import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Application system web service
 * 
 */
public class SystemService implements Remote {

    private static final Log log = LogFactory.getLog(SystemService.class);

    /**
     * Encode a string
     * @param s string to encode
     * @return the encoded string
     * @throws RemoteException
     */
    public String stringEncode(String s) throws RemoteException {
        log.debug("WebServices, SystemService.stringEncode");
        try {
            return StringUtil.encode(s);
        } catch (Exception e) {
        	log.error("encode failed", e);
            throw new RemoteException("encode failed", e);
        }
    }

    /**
     * Return the coordsys srs name from an mapbasic representation 
     * @param mapBasicString the MapBasic representation of the coordinate system
     * @return the srs name of the coordinate system
     * @throws RemoteException
     */
    public String getCoordSysSRSName(String mapBasicString) throws RemoteException {
        
    	log.debug("WebServices, SystemService.getCoordSysSRSName: " + mapBasicString);
        try {                 
        	CoordSys coordSys = CoordSys.createFromMapBasic(mapBasicString);        	
            return CoordSysXMLCreator.constructSrsName(coordSys);
        } catch(Exception ex){
            throw new RemoteException("", ex);
        }
    }
    
}
