package com.obbelio.map.wmsi;

/**
 *
 * Parses WMS query strings into WMSRequest objects.
 *
 */
public abstract class WMSProtocolHandlerServer {

   public abstract WMSRequest parseQueryString(String queryString);

}
