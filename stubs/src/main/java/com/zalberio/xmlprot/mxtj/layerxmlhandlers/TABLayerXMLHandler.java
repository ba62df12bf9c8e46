/* Stand-in for the mapping engine: the layer XML handler of its "tab" data sources. */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

public class TABLayerXMLHandler extends SerializedLayerXMLHandler
{
	public TABLayerXMLHandler()
	{
		super("tab");
	}
}
