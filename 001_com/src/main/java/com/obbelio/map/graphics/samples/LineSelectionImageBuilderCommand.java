/*
 * Draws a 275 by 220 sample sheet of pen patterns: 78 horizontal lines, each styled by the next
 * entry of the Style pattern array. Lines are placed four per row, in rows 10 units apart,
 * starting at y=210 and moving down. The shared base class supplies the layer and renders the
 * sheet.
 */
package com.obbelio.map.graphics.samples;

import com.obbelio.map.graphics.Style;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LineSelectionImageBuilderCommand extends
		AbstractSelectionImageBuilderCommand {

	private static Log log = LogFactory
			.getLog(LineSelectionImageBuilderCommand.class);

	public void execute() {
		try {
			init();
			addFeaturesToAnnotationLayer();
			render();
		} catch (Exception e) {
			log.error("", e);
		}
	}

	private void addFeaturesToAnnotationLayer() throws Exception {
		Rendition rendition = RenditionImpl.getDefaultRendition();
		Style style = Style.instance();
		int[] patterns = style.getStyle();
		int count = 0;
		int between = 10;
		// Start and end x of the four columns, taken in pairs: 10–70, 80–140, 150–210, 220–280.
		double[] nodes = { 10, 70, 80, 140, 150, 210, 220, 280 };
		// Row y is (i+1)*10, so the first row is at 210. Counts 0–77 fill rows i=20 to i=1, with
		// the last row holding only two lines, and the i=0 row adds nothing.
		for (int i = 20; i >= 0; i--) {
			// four lines per row, stopping after pattern index 77
			for (int j = 0; j < 4 && count <= 77; count++, j++) {
				double[] points = { nodes[j * 2], (i + 1) * between,
						nodes[(j * 2) + 1], (i + 1) * between };
				PrimaryKey pk = new PrimaryKey(new Attribute("kor" + i + j));
				// Pen width 1, pattern from the Style array at the running index, colour 0; the
				// array needs at least 78 entries.
				String definition = "Pen (1," + patterns[count] + ",0)";
				rendition = RenditionFactory.createFromMapBasic(definition);
				alayer.addFeature(mapj.getFeatureFactory().createPolyLine(
						points, rendition, null, pk));
			}
		}
	}

	public boolean isReadyToCallExecute() {
		return true;
	}

	public void reset() {
	}

	/**
	 * 55*4 = 220 high and 55*5 = 275 wide.
	 */
	public void calculateImageSize() {
		int FEATURE_SIZE = 55;
		imageHeigth = FEATURE_SIZE * 4;
		imageWidth = FEATURE_SIZE * 5;
	}
}
