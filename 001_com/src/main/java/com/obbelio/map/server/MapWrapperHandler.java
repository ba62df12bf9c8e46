package com.obbelio.map.server;

import com.obbelio.map.om.TableLayer;

/**
 * Provide callback opportunities around Layer creation.
 */
public interface MapWrapperHandler {
    /**
     * Runs before the layer enters the geoset or MapJ, so changes made here apply when it loads.
     */
    public void beforeAddLayer(TableLayer tableLayer);        

}
