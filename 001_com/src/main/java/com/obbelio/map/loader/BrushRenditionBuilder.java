/*
 * Merges the rendition described by a Brush's MapBasic-style string into a Rendition supplied
 * through setRendition, so both the brush and the target rendition must be set before build. A
 * brush background colour of -1 also sets the fill's background opacity to 0.
 */
package com.obbelio.map.loader;

import com.obbelio.map.om.Brush;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BrushRenditionBuilder implements Builder
{
	private static Log log = LogFactory.getLog(BrushRenditionBuilder.class);
	private Brush brush = null;
	private Rendition rendition = null;
	private int resolution = -1;

	public BrushRenditionBuilder()
	{
		super();
	}

	public BrushRenditionBuilder(int resolution)
	{
		this.resolution = resolution;
	}

	public void build()
	{
		setRendition();
	}

	private void setRendition()
	{
		try
		{
			rendition.merge(RenditionFactory.createFromMapBasic(brush.toString()));
			
			//Handle Transparent values
			if ( brush.getBackgroundColor() == -1 )
			{
				Object o = rendition.getValue ( Rendition.FILL );
				if ( o instanceof Rendition )
				{
					Rendition rr = ( Rendition ) o ; 
					rr.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY , 0 );
				}
			}
			
		}
		catch (Exception e)
		{
			// Any failure, including an unset brush or rendition, is logged and swallowed, so
			// build does not report it and the rendition may be left partly updated.
			log.error("", e);
		}
	}

	public Brush getBrush()
	{
		return brush;
	}

	public void setBrush(Brush brush)
	{
		this.brush = brush;
	}

	public Rendition getRendition()
	{
		return rendition;
	}

	public void setRendition(Rendition rendition)
	{
		this.rendition = rendition;
	}

}
