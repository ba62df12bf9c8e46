/*
 * Post-filters features fetched by a rectangle (MBR) query so that they match the real search
 * shape. A constructor stores the caller's QueryParams and derives a copy with SearchType.mbr for
 * the database query. It then turns the search geometry or rectangle into a java.awt Shape. The
 * data provider passes getFilterQueryParams to its query, and isValid then tests each fetched
 * feature geometry against that Shape using the caller's original search type.
 */
package com.obbelio.map.dp.dbgml;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.DoubleRect;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

public class FeatureFilterImpl implements FeatureFilter {

	private QueryParams originalQueryParams;
	private QueryParams filterQueryParams;
	private Shape shapeComparator;
	private Rendition featureRendition;
	/**
	 * Set only by the three-argument constructor; when present, isValid projects feature points
	 * into this coordsys before comparing.
	 */
	private CoordSys sreenCoordSys;

	public FeatureFilterImpl(QueryParams queryParams, Geometry geometry) throws Exception {	
		this.originalQueryParams = queryParams;
		// The filter params must exist before setGeometry runs, because setGeometry sets the
		// geometry flag on them.
		this.filterQueryParams = this.builFilterQueryParams();
		this.setGeometry(geometry);
	}
	
	public FeatureFilterImpl(QueryParams queryParams, DoubleRect doubleRect) throws Exception {	
		this.originalQueryParams = queryParams;
		this.filterQueryParams = this.builFilterQueryParams();
		this.setGeometry(doubleRect);
	}

	public FeatureFilterImpl(QueryParams queryParams, DoubleRect sreenDoubleRect, CoordSys sreenCoordSys) throws Exception {	
		this.originalQueryParams = queryParams;
		this.sreenCoordSys=sreenCoordSys;
		this.filterQueryParams = this.builFilterQueryParams();
		this.setGeometry(sreenDoubleRect);
	}


	/* @see com.obbelio.map.dp.dbgml.FeatureFilter#setGeometry(com.zalberio.dp.Geometry) */
	public void setGeometry(Geometry geometry) throws Exception {

		// Entire and partial searches need feature geometries in the results for isValid to
		// compare; mbr searches accept every row, so geometry is not requested for them.
		if (this.originalQueryParams.getSearchType() != SearchType.mbr)
			this.filterQueryParams.setGeometry(true);
		this.shapeComparator = convertGeometryToShape(geometry, null);

	}

	/* @see com.obbelio.map.dp.dbgml.FeatureFilter#setGeometry(com.zalberio.util.DoubleRect) */
	public void setGeometry(DoubleRect doubleRect) throws Exception {

		if (this.originalQueryParams.getSearchType() != SearchType.mbr)
			this.filterQueryParams.setGeometry(true);
		// AWT rectangles take a corner plus width and height, so the DoubleRect's extents are
		// converted here.
		this.shapeComparator = new Rectangle2D.Double(doubleRect.xmin, doubleRect.ymin, doubleRect.width(), doubleRect.height());

	}

	
	/**
	 * Validates feature comparing Geometries
	 * @see com.obbelio.map.dp.dbgml.FeatureFilter#isValid(com.zalberio.dp.Geometry)
	 */
	public boolean isValid(Geometry featureGeometry) throws Exception {

		CoordTransform coordTransform=null;
		
		if(this.sreenCoordSys!=null)
		{
		   coordTransform=new CoordTransform(featureGeometry.getCoordSys(), this.sreenCoordSys);
		}
			
		// Any search type other than entire or partial, mbr included, accepts the feature
		// unchanged.
		if (this.originalQueryParams.getSearchType() == SearchType.entire)
			return compare(SearchType.entire, this.shapeComparator, convertGeometryToShape(featureGeometry,coordTransform));
		else if (this.originalQueryParams.getSearchType() == SearchType.partial)
			return compare(SearchType.partial, this.shapeComparator, convertGeometryToShape(featureGeometry,coordTransform));
		else if (this.originalQueryParams.getSearchType() == SearchType.mbr)
			return true;

		return true;
	}

	/* @see com.obbelio.map.dp.dbgml.FeatureFilter#getFilterQueryParams() */
	public QueryParams getFilterQueryParams() {
		return this.filterQueryParams;
	}

	/* @see com.obbelio.map.dp.dbgml.FeatureFilter#getOriginalQueryParams() */
	public QueryParams getOriginalQueryParams() {
		return this.originalQueryParams;
	}

	/* @see com.obbelio.map.dp.dbgml.FeatureFilter#setFeatureRendition(com.zalberio.graphics.Rendition) */
	public void setFeatureRendition(Rendition featureRendition) {
		this.featureRendition = featureRendition;
	}

	/**
	 * Verifies if geometry fetched from the database matches the given geometry
	 * 
	 * @param type
	 * @param searchShape
	 * @param featureShape
	 * @return boolean true if compare
	 */
	private boolean compare(SearchType type, Shape searchShape, Shape featureShape) {

		// getBounds returns integer bounds, so the stroke width is based on the feature's bounds
		// rounded outward to whole numbers.
		Rectangle2D featureRect = featureShape.getBounds();
		// The stroke is one hundredth of the feature's larger side. For example, a feature 200
		// wide and 50 high gets a stroke width of 2.
		float width = 1;
		if (featureRect.getWidth() >  featureRect.getHeight())
			width = (float) featureRect.getWidth() / 100;
		else
			width = (float) featureRect.getHeight() / 100;

		BasicStroke stroke = new BasicStroke(width, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL);
		Shape sShape = stroke.createStrokedShape(searchShape);
		Shape fShape = stroke.createStrokedShape(featureShape);

		// The search area is the search shape plus a thin band around its outline. This lets
		// features lying on the boundary still match.
		Area searchArea = new Area(searchShape);
		searchArea.add(new Area(sShape));
		// Only the stroked outline of the feature is used, not its interior, so a partial match
		// needs the outline to touch the search area.
		Area featureArea = new Area(fShape);

		// Check if this is an entire or overlap search
		if (type == SearchType.entire) {
			// For an entire search, the feature's outline bounding box must lie inside the widened
			// search area.
			if (searchArea.contains(featureArea.getBounds2D()))
				return true;
		} else if (type == SearchType.partial) {
			// Intersect changes searchArea in place. Any overlap left afterwards means a partial
			// match.
			searchArea.intersect(featureArea);
			if (!searchArea.isEmpty())
				return true;
		}

		return false;

	}
	/**
	 * Converts a Geometry object in a Shape
	 * 
	 * @param geometry
	 *                   (Can only process vector geometries. No arcs)
	 *
	 * @return Shape
	 */
	private Shape convertGeometryToShape(Geometry geometry,CoordTransform   coordTransform) throws Exception {
		
		// Any geometry that is not a VectorGeometry makes this cast throw.
		VectorGeometry vGeom = (VectorGeometry) geometry;

		GeneralPath gPath = new GeneralPath();

		double[] pnts = null;
		int offset = 0;
		for (int j = 0; j < vGeom.getPointListCount(); j++) {
			PointList pList = vGeom.getNextPointList();
			int numPts = pList.getPointCount();
			pnts = new double[numPts * 2];
			// Points arrive interleaved as x,y pairs. When a transform is given, they are
			// projected in place before the path is built.
			pList.getNextPoints(pnts, offset, numPts);

			if(coordTransform!=null)
				coordTransform.forward(pnts, pnts.length / 2);
				
			for (int i = 0; i < pnts.length; i++) {
				// Each point list starts a new subpath with moveTo, and its later points are
				// joined with lineTo. The extra i++ at the end of the body steps the loop by whole
				// pairs.
				if (i == 0) {
					gPath.moveTo((float) pnts[i], (float) pnts[i + 1]);
				} else {
					gPath.lineTo((float) pnts[i], (float) pnts[i + 1]);
				}
				i++;
			}
		}
		return gPath;
	}
	
	/**
	 * Builds query params by the original query replacing the SearchType with MBR. This is usefoul for optimize query performace and does a post-filtering like a secondary filter
	 * 
	 * @return QueryParams
	 */
	private QueryParams builFilterQueryParams() {
		// A separate QueryParams object is built, so the caller's search type and settings stay
		// untouched for isValid.
		return new QueryParams(SearchType.mbr, this.originalQueryParams.getGeometry(), this.originalQueryParams.getRendition(), this.originalQueryParams.getLabelRendition(), this.originalQueryParams.getLabelPoint(), this.originalQueryParams.getRaster());
	}

}
