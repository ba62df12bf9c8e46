package com.obbelio.map.wmsi;

/**
 *
 * The WMSRequest class is the base class for the various wms requested that
 * can be made of WMS servers. Currently we forsee a WMSCapabilities and
 * WMSMapRequest implementations. The
 * properties of the WMSCapabilities class facilitate access to the elements
 * of an XML document that the protocol handler will encapsulate. This is
 * inherently a loteweight approach and includes no XML processing among
 * other prupously omitted features to minimize the scope and custom effort
 * associate with the design. Conversly the wmsrequeset classes are lightweight
 * compenents that simply embodies the paramaters used in the wms server
 * protocoled described in the wms specification.
 */
public interface WMSRequest {
}
