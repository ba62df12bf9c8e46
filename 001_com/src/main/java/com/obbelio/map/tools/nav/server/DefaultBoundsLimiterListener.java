package com.obbelio.map.tools.nav.server;

import com.obbelio.map.server.MapWrapper;
import com.zalberio.util.DoubleRect;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Restores the previous map bounds when a zoom change yields an invalid (NaN) zoom.
 */
public class DefaultBoundsLimiterListener implements PropertyChangeListener {
	private static final Log log = LogFactory.getLog(DefaultBoundsLimiterListener.class);
	protected static final String ZOOM_CHANGED = "zoom";
	/**
	 * Rewind to the previous bounds if the new zoom is not a number.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
		log.debug("propertyChange");
		if (ZOOM_CHANGED.equals(propertyChangeEvent.getPropertyName())) {
			try {
				double zoom = (Double) ((Object[]) propertyChangeEvent.getNewValue())[0];
				log.debug("propertyChange.zoom= " + zoom);
				if (Double.isNaN(zoom)) {
					rewind(propertyChangeEvent);
				}
			} catch (Exception e) {
				log.error(e);
			}
		}
	}

	private void rewind(PropertyChangeEvent propertyChangeEvent) throws Exception {
		MapWrapper mapWrapper = (MapWrapper) propertyChangeEvent.getSource();
		DoubleRect bounds = (DoubleRect) ((Object[]) propertyChangeEvent.getOldValue())[2];
		mapWrapper.getMapJ().setBounds(bounds);
	}
}
