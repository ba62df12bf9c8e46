/*
 * Render listener for a MapWrapper that only stores the wrapper it is given. Its begin and end
 * callbacks do nothing, and update throws UnsupportedOperationException.
 */
package com.obbelio.map.util;

import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.MapWrapperRenderListener;
import com.zalberio.graphics.RenderEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MapRenderingTimeListener implements MapWrapperRenderListener {

  private static final Log log = LogFactory.getLog(MapRenderingTimeListener.class);
  
  long time0;
  long timen;

  MapWrapper mapWrapper;

  @Override
  public void begin(RenderEvent event) {
    
  }

  @Override
  public void end(RenderEvent event) {
    
  }

  /**
   * Integer.MAX_VALUE asks for update notifications as rarely as possible.
   */
  public int getNotificationRate() {
    return Integer.MAX_VALUE;
  }

  @Override
  public void setMapWrapper( MapWrapper mapWrapper ) {
    this.mapWrapper = mapWrapper;
  }

  public void update(RenderEvent renderEvent) {
    throw new UnsupportedOperationException();
  }
}
