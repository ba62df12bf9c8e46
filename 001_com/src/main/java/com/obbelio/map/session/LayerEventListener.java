/*
 * Callback interface for handling one layer of a map wrapper; an implementation may throw any
 * exception.
 */
package com.obbelio.map.session;

import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.server.MapWrapper;

interface LayerEventListener {

  public boolean layerEvent(MapWrapper mapWrapper, LayerInterface layer) throws Exception;
}
