/* Stand-in for the mapping engine: the layer XML handler of its "xy" data sources. */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

public class XYLayerXMLHandler extends SerializedLayerXMLHandler
{
	public XYLayerXMLHandler()
	{
		super("xy");
	}
}
