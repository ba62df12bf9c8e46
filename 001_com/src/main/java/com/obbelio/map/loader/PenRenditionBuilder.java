/*
 * Turns a Pen into stroke settings on a Rendition that the caller supplies. setPen and
 * setRendition(Rendition) must both be called before build, because setRendition() writes into the
 * stored rendition using the stored pen.
 */
package com.obbelio.map.loader;

import com.obbelio.map.om.MapUtils;
import com.obbelio.map.om.Pen;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;

import java.awt.Color;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PenRenditionBuilder implements Builder {
	private static Log log = LogFactory.getLog(PenRenditionBuilder.class);

	private Pen pen = null;

	private Rendition rendition = null;

	private int resolution = -1;

	public PenRenditionBuilder(int resolution) {
		this.resolution = resolution;
	}

	public void build() {
		setRendition();
	}

	public void setRendition() {
		// Opacity and color are set directly, so they remain even if the MapBasic parse below
		// fails.
		rendition.setValue(Rendition.STROKE_OPACITY, new Float(1.0));
		rendition.setValue(Rendition.STROKE, new Color(pen.getColor()));
		// The MapBasic string caps thickness at 7: thickness 10, pattern 2, color 255 gives "Pen
		// (7,2,255)".
		int thickness = (pen.getThickness() > 7) ? 7 : pen.getThickness();

		String mapBasicString = "Pen (" + thickness + "," + pen.getPattern() + "," + pen.getColor() + ")";

		Rendition rend;

		try {
			rend = RenditionFactory.createFromMapBasic(mapBasicString);
			// The stroke width is then replaced with a pixel width computed from the uncapped
			// thickness and the builder's resolution.
			rend.setValue(Rendition.STROKE_WIDTH, MapUtils.transformPointsToPixels(resolution, pen.getThickness()));
			rendition.merge(rend);
		} catch (Exception e) {
			// Parse or merge failures are logged and swallowed, so build still returns normally.
			log.error("", e);
		}
	}

	public Pen getPen() {
		return pen;
	}

	public void setPen(Pen pen) {
		this.pen = pen;
	}

	public Rendition getRendition() {
		return rendition;
	}

	public void setRendition(Rendition rendition) {
		this.rendition = rendition;
	}
}
