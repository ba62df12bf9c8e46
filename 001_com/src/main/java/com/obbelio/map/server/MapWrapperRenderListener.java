/*
 * Extends RenderListener with a setter that receives a MapWrapper instance.
 */
package com.obbelio.map.server;

import com.zalberio.graphics.RenderListener;

public interface MapWrapperRenderListener extends RenderListener {
	public void setMapWrapper(MapWrapper mapWrapper);
}
