/*
 * Offers the inherited static parseBrush as an instance method, which reads a Brush from the given
 * Reader.
 */
package com.obbelio.map.loader;

import com.obbelio.map.om.Brush;

import java.io.Reader;

public class ValideRenditionStatement extends com.obbelio.map.parser.wor.AbstractStatement
{

	public com.obbelio.map.om.Brush brush( Reader reader )
		throws Exception
	{
		return com.obbelio.map.parser.wor.AbstractStatement.parseBrush( reader );
	}

}
