/* Stand-in for the mapping engine: builds the XML elements that map requests and layer
 * definitions share. */
package com.zalberio.xmlprot.mxtj;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.util.DoubleRect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;

public final class MapCommonElements
{
	/** Connection properties written first, in this order, as the handlers read them by place. */
	private static final List<String> LEADING_PROPERTIES = Arrays.asList("user", "password", "driver");

	private MapCommonElements()
	{
	}

	/**
	 * A Connection element: Url, then Username and Password when given, then a PropertySet of
	 * Property elements (Name, Value) when properties are given.
	 */
	public static Element createConnection(String url, String user, String password, Properties properties)
	{
		Element connection = new Element("Connection");
		connection.addContent(new Element("Url").setText(url));
		if (user != null)
			connection.addContent(new Element("Username").setText(user));
		if (password != null)
			connection.addContent(new Element("Password").setText(password));
		if (properties != null)
		{
			List<String> names = new ArrayList<String>(properties.stringPropertyNames());
			Collections.sort(names);
			List<String> ordered = new ArrayList<String>();
			for (String name : LEADING_PROPERTIES)
			{
				if (names.remove(name))
					ordered.add(name);
			}
			ordered.addAll(names);
			Element propertySet = new Element("PropertySet");
			for (String name : ordered)
			{
				Element property = new Element("Property");
				property.setAttribute("Name", name);
				property.setAttribute("Value", properties.getProperty(name));
				propertySet.addContent(property);
			}
			connection.addContent(propertySet);
		}
		return connection;
	}

	/** A MapBounds element: the rectangle and the MapBasic form of its coordinate system. */
	public static Element createMapBounds(DoubleRect bounds, CoordSys coordSys)
	{
		Element mapBounds = new Element("MapBounds");
		if (coordSys != null)
			mapBounds.setAttribute("CoordSys", coordSys.createMapBasicString());
		mapBounds.setAttribute("MinX", Double.toString(bounds.xmin));
		mapBounds.setAttribute("MinY", Double.toString(bounds.ymin));
		mapBounds.setAttribute("MaxX", Double.toString(bounds.xmax));
		mapBounds.setAttribute("MaxY", Double.toString(bounds.ymax));
		return mapBounds;
	}

	/** The rectangle of a MapBounds element. */
	public static DoubleRect getMapBounds(Element mapBounds)
	{
		return new DoubleRect(Double.parseDouble(mapBounds.getAttributeValue("MinX")),
			Double.parseDouble(mapBounds.getAttributeValue("MinY")),
			Double.parseDouble(mapBounds.getAttributeValue("MaxX")),
			Double.parseDouble(mapBounds.getAttributeValue("MaxY")));
	}
}
