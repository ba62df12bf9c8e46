/*
 * Draws a 128 by 128 sample sheet of fill patterns as an 8 by 8 grid of 16-unit squares, each
 * styled with the next entry of the Pattern array. Cells are added row by row from j=7 down to 0,
 * left to right. A single running index advances for every cell, so cell k uses patterns[k]. The
 * first cell instead gets a transparent fill with only its outline, which leaves patterns[0]
 * unread; the array needs 64 entries.
 */
package com.obbelio.map.graphics.samples;

import com.obbelio.map.graphics.Pattern;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates the annotation layer and invokes the LocalRenderer to make a render
 * of all the features that are added to it.
 */
public class PatternSelectionImageBuilderCommand extends
		AbstractSelectionImageBuilderCommand {

	private static Log log = LogFactory
			.getLog(PatternSelectionImageBuilderCommand.class);

	/**
	 * Side of one cell in map units, which render maps one to one onto pixels.
	 */
	public static final int FEATURE_SIZE = 16;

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

		Pattern pattern = Pattern.instance();
		int[] patterns = pattern.getPatterns();
		int count = 0;
		for (int j = 7; j >= 0; j--) {
			for (int i = 0; i < 8; i++) {
				// Only the first cell visited, i=0 and j=7, takes this branch.
				if (i == 0 && j == 7) {
					// first cell is drawn without fill
					double[][] points = { { i * FEATURE_SIZE,
							j * FEATURE_SIZE, (i + 1) * FEATURE_SIZE,
							j * FEATURE_SIZE, (i + 1) * FEATURE_SIZE,
							(j + 1) * FEATURE_SIZE, i * FEATURE_SIZE,
							(j + 1) * FEATURE_SIZE } };
					PrimaryKey pk = new PrimaryKey(new Attribute("kor" + i + j));

					String definition = "Brush (1,0,16777215) Pen (1,2,0)";
					rendition = RenditionFactory.createFromMapBasic(definition);
					// Zero fill opacity leaves the interior see-through, so only the pen outline
					// shows.
					rendition.setValue(Rendition.FILL_OPACITY, 0);

					// Advanced here too, so the next cell reads patterns[1] rather than
					// patterns[0].
					count++;
					alayer.addFeature(mapj.getFeatureFactory().createRegion(
							points, rendition, null, null, pk));
				} else {
					double[][] points = { { i * FEATURE_SIZE,
							j * FEATURE_SIZE, (i + 1) * FEATURE_SIZE,
							j * FEATURE_SIZE, (i + 1) * FEATURE_SIZE,
							(j + 1) * FEATURE_SIZE, i * FEATURE_SIZE,
							(j + 1) * FEATURE_SIZE } };
					PrimaryKey pk = new PrimaryKey(new Attribute("kor" + i + j));
					// Brush pattern from the array, foreground 0 and background 16777215
					// (0xFFFFFF), with the same pen as the first cell.
					String definition = "Brush (" + patterns[count]
							+ ",0,16777215) Pen (1,2,0)";
					rendition = RenditionFactory.createFromMapBasic(definition);

					count++;
					alayer.addFeature(mapj.getFeatureFactory().createRegion(
							points, rendition, null, null, pk));
				}
			}
		}
	}

	public boolean isReadyToCallExecute() {
		return true;
	}

	public void reset() {
	}

	/**
	 * 8 cells of 16 units gives 128 on each side.
	 */
	public void calculateImageSize() {
		imageHeigth = 8 * FEATURE_SIZE;
		imageWidth = 8 * FEATURE_SIZE;
	}

}
