/*
 * Keeps a map's view within limits read from workspace properties. A MapWrapper fires property
 * changes with itself as source. On a "zoom" change, this listener checks the new bounds against
 * the rectangle in bounds.xmin, bounds.xmax, bounds.ymin and bounds.ymax, then checks the zoom
 * against zoom.max and zoom.min, measured in the zoom.unit distance unit. The first failed check
 * calls rewind, which puts back the previous bounds carried in the event. The map's distance unit
 * is switched only for the checks and is restored in the finally block.
 */
package com.obbelio.map.server;

import com.obbelio.map.om.Workspace;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoubleRect;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * <p>
 * Class permetant de controler le deplacement et le zoom d'une carte.
 * </p>
 */
public class BoundsLimiterListener implements PropertyChangeListener {

	private static final Log log = LogFactory
			.getLog(BoundsLimiterListener.class);

	/**
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
		MapWrapper mapWrapper = (MapWrapper) propertyChangeEvent.getSource();
		Workspace workspace = mapWrapper.getWorkspace();

		// a) memorise unite de zoom courante
		LinearUnit oldUnit = mapWrapper.getMapJ().getDistanceUnits();
		mapWrapper.getMapJ().setNumericCoordSys(
				mapWrapper.getMapJ().getDisplayCoordSys());
		try {
			if (!propertyChangeEvent.getPropertyName().equals("zoom"))
				return;

			// b) verifie limites
			if (workspace.getProperty("bounds.xmin") != null
					&& !workspace.getProperty("bounds.xmin").equals("")) {
				// Only bounds.xmin is tested for presence. The other three must then parse too, or
				// the NumberFormatException is logged below and no later check runs.
				double xmin = Double
						.parseDouble(workspace.getProperty("bounds.xmin"));
				double xmax = Double
						.parseDouble(workspace.getProperty("bounds.xmax"));
				double ymin = Double
						.parseDouble(workspace.getProperty("bounds.ymin"));
				double ymax = Double
						.parseDouble(workspace.getProperty("bounds.ymax"));
				DoubleRect rect = new DoubleRect(xmin, ymin, xmax, ymax);
				if (!rect.contains(mapWrapper.getMapJ().getBounds())) {
					rewind(propertyChangeEvent);
					return;
				}
			}

			// c) lit l'unite de zoom
			String unit = workspace.getProperty("zoom.unit");
			// Without a unit the zoom limits cannot be compared, so this exception goes to the
			// catch, is logged, and leaves the map as it is.
			if (unit == null || unit.equals("")) {
				throw new Exception("no zoom unit specified");
			}
			// d) verifie zoom Maximal

			mapWrapper.getMapJ().setDistanceUnits(
					UnitFactory.createLinearUnit(unit));
			if (workspace.getProperty("zoom.max") != null
					&& !workspace.getProperty("zoom.max").equals("")) {
				double zoomMax = Double.parseDouble(workspace
						.getProperty("zoom.max"));
				if (mapWrapper.getMapJ().getZoom() > zoomMax) {
					rewind(propertyChangeEvent);
					return;
				}
			}

			// e) verifie zoom minimal
			if (workspace.getProperty("zoom.min") != null
					&& !workspace.getProperty("zoom.min").equals("")) {
				double zoomMin = Double.parseDouble(workspace
						.getProperty("zoom.min"));
				if (mapWrapper.getMapJ().getZoom() < zoomMin) {
					rewind(propertyChangeEvent);
					return;
				}
			}

		} catch (Exception e) {
			log.error("", e);
		} finally {
			// Restores the unit saved at step a on every path, including the early returns and the
			// logged exceptions.
			mapWrapper.getMapJ().setDistanceUnits(oldUnit);
		}
	}

	/**
	 * Restaure les bornes precedentes de la carte.
	 * 
	 * @param propertyChangeEvent
	 *            evenement dont l'ancienne valeur contient les bornes precedentes
	 */
	private void rewind(PropertyChangeEvent propertyChangeEvent) {
		try {
			MapWrapper mapWrapper = (MapWrapper) propertyChangeEvent
					.getSource();
			// get previous bounds
			DoubleRect bounds = (DoubleRect) ((Object[]) propertyChangeEvent
					.getOldValue())[2];
			// The old value must be an Object[] whose third element is the previous DoubleRect.
			// Any other shape ends in a logged exception and no rewind.
			mapWrapper.getMapJ().setBounds(bounds);
		} catch (Exception e) {
			log.error("", e);
		}
	}
}
