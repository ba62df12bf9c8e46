package com.obbelio.map.graphics;

import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.DoublePoint;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

/**
 * Checks whether a click lands on a line feature. It projects each of the geometry's point lists
 * into screen space as one path, strokes that path at the rendition's width (at least 5 pixels),
 * and tests a 2-pixel square at the click point against the stroked shape.
 */
public class LineHitCommand extends AbstractHitCommand {
	
	private static final int MIN_STROKE_WIDTH = 5;
	private static final int BUFFERED = 2;
	
	public void execute() throws Exception {
		theme = this.getTopTheme();
		Rendition rendition = getRendition();
		int width = getWidth(rendition);
		if (width < MIN_STROKE_WIDTH)
			width = MIN_STROKE_WIDTH;
		
		com.zalberio.dp.VectorGeometry vGeom = (com.zalberio.dp.VectorGeometry)feature.getGeometry();
		
		GeneralPath gPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		
		double[] pnts = null;
		int offset = 0;
		// The 1x1 image exists only to supply a Graphics2D for the hit test; nothing is drawn on
		// it.
		BufferedImage buffered = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics2D = (Graphics2D)buffered.getGraphics();
		for(int j = 0; j < vGeom.getPointListCount(); j ++){
			PointList pList = vGeom.getNextPointList();
			int numPts = pList.getPointCount();
			pnts = new double[numPts * 2];
			pList.getNextPoints(pnts, offset, numPts);
			for(int i = 0; i < pnts.length; i += 2){
				DoublePoint dp = new DoublePoint(pnts[i], pnts[i+1]);
				dp = mapWrapper.getMapJ().transformNumericToScreen(dp);
				// Each point list starts a new subpath with moveTo, so separate parts of a
				// multi-part line are not joined.
				if(i == 0)
					gPath.moveTo((float)dp.x, (float)dp.y);
				else
					gPath.lineTo((float)dp.x, (float)dp.y);
			}
		}
		
		DoublePoint dpoints = new DoublePoint(pointX, pointY);
		
		Rectangle rect = new Rectangle((int)dpoints.x, (int)dpoints.y, BUFFERED, BUFFERED);
		graphics2D.setStroke(new BasicStroke(width, java.awt.BasicStroke.CAP_SQUARE, java.awt.BasicStroke.JOIN_BEVEL));
		// Passing true as onStroke tests the rectangle against the stroked outline, so the
		// tolerance is about half the stroke width on each side.
		hit = graphics2D.hit(rect, gPath, true);
		graphics2D.dispose();
	}
	
	public int getWidth(Rendition rendition) throws Exception{
		// Without a stroke width the width is 1. Fractional widths are truncated, and execute then
		// raises the result to MIN_STROKE_WIDTH.
		Float w = rendition.getFloat(Rendition.STROKE_WIDTH);
		if (w == null)
			return(1);
		return((int)w.floatValue());
	}
	
	public int getBufferRectangleSize(){
		return(MIN_STROKE_WIDTH);
	}
	
	
}
