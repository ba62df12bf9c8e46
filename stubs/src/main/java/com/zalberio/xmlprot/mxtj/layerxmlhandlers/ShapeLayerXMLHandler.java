/* Stand-in for the mapping engine: the layer XML handler of its "shape" data sources. */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

public class ShapeLayerXMLHandler extends SerializedLayerXMLHandler
{
	public ShapeLayerXMLHandler()
	{
		super("shape");
	}
}
