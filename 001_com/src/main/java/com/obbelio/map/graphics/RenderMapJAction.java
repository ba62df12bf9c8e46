/*
 * Draws the map from request attribute "mapJ" into a new ARGB image and forwards it, tagged
 * image/png, to the image-encoding forward. execute hands the drawing to the map's own render call
 * through a LocalRenderer. The static render, renderLayer and renderRegion methods form a separate
 * Java2D path: each layer is searched within the map bounds using the shared qp, and only region
 * features are filled and outlined from their renditions.
 */
package com.obbelio.map.graphics;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.graphics.LocalRenderer;
import com.zalberio.graphics.Renderer;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class RenderMapJAction  extends Action {

	private static Log log = LogFactory.getLog(RenderMapJAction.class);
	static BufferedImage image = null;
	static Renderer renderer = null;

	/**
	 * Any Throwable is logged and null is returned instead of a forward, so no image reaches the
	 * encoder.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			System.currentTimeMillis();

			MapJ mapJ = (MapJ) request.getAttribute("mapJ");

			mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
			DoubleRect rect = mapJ.getDeviceBounds();

			// Size comes from the device bounds; the int casts drop fractions, so 640.7 by 480.2
			// gives a 640 by 480 pixel image.
			BufferedImage image = new BufferedImage((int) rect.width(), (int) rect.height(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = new stiGraphics2D((Graphics2D) image.getGraphics());
			g.setColor(new Color(0, 0, 0, 0));
			g.fillRect(0, 0, (int) rect.width(), (int) rect.height());
			Renderer renderer = new LocalRenderer(g);

			mapJ.render(renderer);
			g.dispose();

			request.setAttribute("image", image);
			request.setAttribute("mimeType", "image/png");
			renderer = null;
			image = null;
			return mapping.findForward("map.graphics.ImageEncode");
		} catch (Throwable e) {
			log.error("", e);
		}
		return null;
	}

	static void render(MapJ mapJ, Graphics2D g) throws Exception {
		Layers layers = mapJ.getLayers();
		// Layers are walked from the last index down to 0, so layer 0 is drawn last and ends up on
		// top; each layer must be a FeatureLayer or the cast fails.
		for (int i = layers.size() - 1; i >= 0; i--) {
			renderLayer((FeatureLayer) layers.get(i), mapJ, g);
		}
	}

	/**
	 * Shared by every renderLayer call and only written in the static block: results carry
	 * geometry and rendition, searched with SearchType.mbr.
	 */
	final static QueryParams qp = new QueryParams(
			QueryParams.EMPTY_PARAMS);
	static {
		qp.setGeometry(true);
		qp.setRendition(true);
		qp.setSearchType(SearchType.mbr);
	}

	static void renderLayer(FeatureLayer layer, MapJ mapJ, Graphics2D g)
			throws Exception {
		FeatureSet fs = layer.searchWithinRectangle(null,
				mapJ.getBounds(), qp);
		try {
			Feature f = null;
			while ((f = fs.getNextFeature()) != null) {
				Geometry geom = f.getGeometry();
				// 3 is the region geometry type
				if (geom.getType() == Geometry.TYPE_REGION) {
					renderRegion((VectorGeometry) geom, (Rendition) f
							.getRendition(), mapJ, g);
				}
			}
		} finally {
			// Kept in finally so the feature set is released even when drawing a region throws.
			fs.dispose();
		}
	}

	static void renderRegion(VectorGeometry geom, Rendition rendition,
			MapJ mapJ, Graphics2D g) throws Exception {
		GeneralPath path = new GeneralPath();
		DoublePoint p = new DoublePoint();
		// coords interleaves x and y: point i is at 2*i and 2*i+1, so n = 3 gives 6 entries with
		// the last point at indices 4 and 5. The first point list needs at least one point, since
		// coords[0] is always read.
		PointList pl = geom.getNextPointList();
		int n = pl.getPointCount();
		int i;
		double coords[] = new double[2 * n];
		pl.getNextPoints(coords, 0, n);
		p.x = coords[2 * (i = 0)];
		p.y = coords[2 * i + 1];
		p = mapJ.transformNumericToScreen(p);
		path.moveTo((float) p.x, (float) p.y);
		for (i = 1; i < n; ++i) {
			p.x = coords[2 * i];
			p.y = coords[2 * i + 1];
			p = mapJ.transformNumericToScreen(p);
			path.lineTo((float) p.x, (float) p.y);
		}
		path.closePath();
		// Each further point list becomes its own closed subpath of the same path, so one fill and
		// one draw cover all of them.
		for (int j = 1; j < geom.getPointListCount(); ++j) {
			pl = geom.getNextPointList();
			n = pl.getPointCount();
			coords = new double[2 * n];
			pl.getNextPoints(coords, 0, n);
			p.x = coords[2 * (i = 0)];
			p.y = coords[2 * i + 1];
			p = mapJ.transformNumericToScreen(p);
			path.moveTo((float) p.x, (float) p.y);
			for (i = 1; i < n; ++i) {
				p.x = coords[2 * i];
				p.y = coords[2 * i + 1];
				p = mapJ.transformNumericToScreen(p);
				path.lineTo((float) p.x, (float) p.y);
			}
			path.closePath();
		}
		Float width = (Float) rendition
				.getFloat(Rendition.STROKE_WIDTH);
		Integer lineCap = null;
		Integer lineJoin = null;
		Float miterLimit = (Float) rendition
				.getFloat(Rendition.STROKE_MITERLIMIT);
		float[] dashArray = (float[]) rendition
				.getValue(Rendition.STROKE_DASHARRAY);
		rendition.getFloat(Rendition.STROKE_DASHOFFSET);
		// A missing width or miter limit falls back to 1.0; lineCap and lineJoin are null here, so
		// cap and join are both 2, which BasicStroke defines as CAP_SQUARE and JOIN_BEVEL.
		BasicStroke stroke = new BasicStroke((width != null) ? width
				.floatValue()
				: 1.0F, (lineCap != null) ? lineCap.intValue() : 2, (lineJoin != null) ? lineJoin
				.intValue()
				: 2, (miterLimit != null) ? miterLimit.floatValue() : 1.0F);
		// A FILL value that is itself a Rendition supplies its SYMBOL_FOREGROUND colour; otherwise
		// FILL is read as a colour, and null falls back to black.
		Object o = rendition.getValue(Rendition.FILL);
		Color color;
		if (o instanceof Rendition) {
			color = ((Rendition) o)
					.getColor(Rendition.SYMBOL_FOREGROUND);
		} else {
			color = rendition.getColor(Rendition.FILL);
		}
		g.setColor((color != null) ? color : Color.black);
		// Filling before drawing keeps the outline on top of the fill.
		g.fill(path);
		color = rendition.getColor(Rendition.STROKE);
		g.setColor((color != null) ? color : Color.black);
		g.setStroke(stroke);
		g.draw(path);
	}

}
