/*
 * Contract for computing a layer's extent: set the workspace and layer, then call getBounds.
 */
package com.obbelio.map.server;

import com.obbelio.map.om.Workspace;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.util.DoubleRect;

public interface LayerBoundsCommand
{

    void setWorkspace(Workspace workspace);
    void setLayer(FeatureLayer fl);
    DoubleRect getBounds() throws Exception;

}
