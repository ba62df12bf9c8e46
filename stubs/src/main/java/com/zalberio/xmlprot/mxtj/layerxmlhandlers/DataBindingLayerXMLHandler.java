/* Stand-in for the mapping engine: the layer XML handler of its "databinding" data sources. */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

public class DataBindingLayerXMLHandler extends SerializedLayerXMLHandler
{
	public DataBindingLayerXMLHandler()
	{
		super("databinding");
	}
}
