package com.obbelio.map.tools.browse.select;

import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PointList;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeometryUtils;

/**
 * Selects features from a layer within a circle, defined either by a center
 * and a point on the circle, or by a center and a radius.
 */
public class SelectByRadius extends AbstractSelectBy {

	private static final int NUMBER_POINT_IN_CIRCLE_POLYGON = 100;

	private DoublePoint screenPoint1 = null;

	private DoublePoint screenPoint2 = null;

	private double radius = -1;

	private static final QueryParams QP_SIMPLE = new QueryParams(
			SearchType.partial, false, false, false, false, false);

	private static final QueryParams QP_COMPLEX = new QueryParams(
			SearchType.partial, true, true, false, false, false);

	public SelectByRadius() {
	}

	/**
	 * With screenPoint2 set, the radius is the distance from point 1 to point 2, and it overwrites
	 * any value from setRadius. Otherwise the value from setRadius is used, which stays -1 if
	 * never set. Both settings below stay on the MapJ after return.
	 */
	public FeatureSet select(FeatureLayer layer) throws Exception {
		MapJ mapJ = mapWrapper.getMapJ();

		// Use the display distance unit as the distance unit.
		mapJ.setDistanceUnits(UnitFactory.createLinearUnit(mapWrapper
				.getWorkspace().getGeoset().getDisplayDistanceUnit()));

		// Set the numeric coordinate system to use for our calculations.
		// We make it be the same as the display.
		mapWrapper.getMapJ().setNumericCoordSys(
				mapWrapper.getMapJ().getDisplayCoordSys());

		// screenPoint2 wins over setRadius until it is set back to null.
		if (screenPoint2 != null) {

			DoublePoint point1 = mapJ.transformScreenToNumeric(screenPoint1);
			DoublePoint point2 = mapJ.transformScreenToNumeric(screenPoint2);

			// Calculate the radius.
			radius = mapJ.cartesianDistance(point1, point2);

			// build a circular region centered on point1 passing through
			// point2

			++debug_inc;

			// The circle is approximated by a 100-point polygon. debug_inc gives it a distinct key
			// on each call.
			Feature f1 = mapWrapper
					.getMapJ()
					.getFeatureFactory()
					.createCircularRegion(
							1,
							point1,
							radius,
							mapWrapper.getMapJ().getDistanceUnits(),
							NUMBER_POINT_IN_CIRCLE_POLYGON,
							RenditionFactory
									.createFromMapBasic("Pen (1,2,0)  Brush (1,16777215,16777215)"),
							null,
							new Attribute[] { new Attribute(debug_inc),
									new Attribute("") },
							new PrimaryKey(new Attribute(debug_inc)));

			try {

				// Search the features intersecting the circular region. If the
				// driver does not support region searches, fall back to a
				// bounding rectangle search filtered by the region.

				return layer.searchWithinRegion(
						getPrimaryKeyColumnNames(layer),
						(VectorGeometry) f1.getGeometry(), QP_SIMPLE);

			} catch (UnsupportedOperationException e) {

				// The fallback needs the circle's bounding box in the layer's coordinate system.
				CoordTransform ct = new CoordTransform(
						mapJ.getNumericCoordSys(), layer.getTableInfo()
								.getCoordSys());

				DoubleRect mbr = new DoubleRect();
				// initBounds starts an empty box, so the first merge sets it to that point.
				mbr.initBounds();

				PointList pl = ((VectorGeometry) f1.getGeometry())
						.getNextPointList();

				final int size = pl.getPointCount();
				for (int i = 0; i < size; i++) {

					// getNextPoints moves forward one point per call through the ring.
					double[] basePoint = new double[2];

					pl.getNextPoints(basePoint, 0, 1);

					DoublePoint dp = new DoublePoint(basePoint[0],
							basePoint[1]);

					ct.forward(dp);
					mbr.merge(dp);
				}

				// The box is taken around the transformed points, then mapped back to the numeric
				// system the search expects.
				ct.inverse(mbr);

				FeatureFilterPartial sbfp = new FeatureFilterPartial();

				sbfp.setEnclosingRegion((VectorGeometry) f1.getGeometry());

				FeatureSet featureSet = layer.searchWithinRectangle(
						getPrimaryKeyColumnNames(layer), mbr, QP_COMPLEX);

				// The rectangle may hold features outside the circle. The filter keeps those
				// partly within the circle polygon.
				return new FilteredFeatureSet(featureSet, sbfp);
			}
		} else {

			try {

				DoublePoint point1 = mapJ.transformScreenToNumeric(screenPoint1);

				// Find the objects in the layer within the given distance and
				// unit
				// from the numeric point, measured in cartesian distance.
				return layer.searchWithinRadius(getPrimaryKeyColumnNames(layer),
						point1, radius, mapJ.getDistanceUnits(), QP_SIMPLE);

			} catch (UnsupportedOperationException e) {

				// From here the numeric system is the layer's, so the center and the circle are
				// built in layer coordinates. The change stays after return.
				mapWrapper.getMapJ().setNumericCoordSys(
						layer.getTableInfo().getCoordSys());

				DoublePoint point1 = mapJ.transformScreenToNumeric(screenPoint1);

				VectorGeometry circleApproximation = GeometryUtils
						.createCircularRegion(point1, layer.getTableInfo()
								.getCoordSys(), radius, mapJ
								.getDistanceUnits(),
								NUMBER_POINT_IN_CIRCLE_POLYGON);

				FeatureFilterPartial sbfp = new FeatureFilterPartial();

				sbfp.setEnclosingRegion(circleApproximation);

				// The bounding box is only a first pass. sbfp narrows it to the circle.
				FeatureSet featureSet = layer.searchWithinRectangle(
						getPrimaryKeyColumnNames(layer), circleApproximation
								.getBounds(), QP_COMPLEX);

				return new FilteredFeatureSet(featureSet, sbfp);
			}
		}
	}

	private void drawFeatureForDebug(final Feature feature) throws Exception {
		mapWrapper.getAnnotationLayer().addFeature(feature);
	}

	private void drawCircleForDebug(final DoublePoint center,
			final double radius) throws Exception {
		++debug_inc;

		Feature f1 = mapWrapper
				.getMapJ()
				.getFeatureFactory()
				.createCircularRegion(
						0,
						center,
						radius,
						mapWrapper.getMapJ().getDistanceUnits(),
						NUMBER_POINT_IN_CIRCLE_POLYGON,
						RenditionFactory
								.createFromMapBasic("Pen (1,2,0)  Brush (1,16777215,16777215)"),
						null,
						new Attribute[] { new Attribute(debug_inc),
								new Attribute("") },
						new PrimaryKey(new Attribute(debug_inc)));

		mapWrapper.getAnnotationLayer().addFeature(f1);
	}

	private static int debug_inc;

	public void setRadius(double radius) {
		this.radius = radius;
	}

	public void setScreenPoint1(DoublePoint screenPoint1) {
		this.screenPoint1 = screenPoint1;
	}

	public void setScreenPoint2(DoublePoint screenPoint2) {
		this.screenPoint2 = screenPoint2;
	}
}
