package com.obbelio.map.loader;

import com.obbelio.map.om.Line;
import com.obbelio.map.om.MapUtils;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;

import java.awt.Color;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * The Rendition Builder builds MapInfo Renditions using the metadata information
 * sorted all along into the workspace.xml document that defines the workspace
 */
public class LineRenditionBuilder implements Builder
{
	/**
	 * setLine and setRendition(Rendition) must both be called before build; both fields start
	 * null.
	 */
	private static Log log = LogFactory.getLog(LineRenditionBuilder.class);
    private Line line = null ;
    private Rendition rendition = null;
	private int resolution = -1;

    /**
     * creates new LineRenditionBuilder
     */
    public LineRenditionBuilder(int resolution)
    {
		this.resolution = resolution;
    }

    /**
     * build rendition
     */
    @Override
    public void build()
    {
        setRendition();
    }


    /**
     * Writes into the rendition supplied through setRendition(Rendition), rather than creating a
     * new one.
     */
    public void setRendition()
    {
        // set rendition opacity
        rendition.setValue(Rendition.STROKE_OPACITY, new Float( 1.0 ) );

        // set the rendition color
        rendition.setValue(Rendition.STROKE, new Color( line.getColor() ) );


        // thickness is capped at 7 in the mapbasic string
        int thickness = line.getThickness()>7? 7 : line.getThickness();
        // build the mapbasic representation of linestyle
        String mapBasicString = "Line ("
				+ thickness + ","
				+ line.getPattern() + ","
				+ line.getColor() + ")";

		try {
			Rendition rend = RenditionFactory.createFromMapBasic(mapBasicString);
			// Stroke width is recomputed from the uncapped thickness, converted from points to
			// pixels at the given resolution. A thickness of 10 therefore gives "Line (7,...)" but
			// a 10-point width.
			rend.setValue(Rendition.STROKE_WIDTH, MapUtils.transformPointsToPixels(resolution,line.getThickness()));
			// If parsing fails, the error is logged, and only the opacity and stroke color set
			// above remain.
			rendition.merge( rend );
		}
		catch(Exception e){
			log.error("",e);
		}

    } // end of method setting rendition

	/**
	 * Getter for property line.
	 * @return Value of property line.
	 */
	public Line getLine() {
		return line;
	}

	/**
	 * Setter for property line.
	 * @param line New value of property line.
	 */
	public void setLine(Line line) {
		this.line = line;
	}

	/**
	 * Getter for property rendition.
	 * @return Value of property rendition.
	 */
	public Rendition getRendition() {
		return rendition;
	}

	/**
	 * Setter for property rendition.
	 * @param rendition New value of property rendition.
	 */
	public void setRendition(Rendition rendition){
		this.rendition = rendition;
	}

}
