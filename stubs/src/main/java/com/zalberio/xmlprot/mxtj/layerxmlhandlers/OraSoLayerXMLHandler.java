/* Stand-in for the mapping engine: the layer XML handler of its "oraso" data sources. */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

public class OraSoLayerXMLHandler extends SerializedLayerXMLHandler
{
	public OraSoLayerXMLHandler()
	{
		super("oraso");
	}
}
