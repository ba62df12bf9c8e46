/* Stand-in for a geocoding server's client library: the constraints of a geocoding request, as
 * named string properties. */
package com.zalberio.mapmarker;

import java.util.HashMap;
import java.util.Map;

public class GeocodeConstraints
{
	private final Map<String, String> m_properties = new HashMap<String, String>();

	public void setProperty(String name, String value)
	{
		m_properties.put(name, value);
	}

	public String getProperty(String name)
	{
		return m_properties.get(name);
	}
}
