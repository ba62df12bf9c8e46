/* Stand-in for the mapping engine: the plain rendition, a map of property values. */
package com.zalberio.graphics;

import java.awt.geom.AffineTransform;
import java.util.LinkedHashMap;
import java.util.Map;

public class RenditionImpl extends Rendition
{
	private final Map<Property, Object> m_values = new LinkedHashMap<Property, Object>();

	public RenditionImpl()
	{
	}

	public RenditionImpl(Rendition rendition)
	{
		merge(rendition, true);
	}

	/** A new rendition holding every property's default value. */
	public static Rendition getDefaultRendition()
	{
		RenditionImpl rendition = new RenditionImpl();
		for (Property p : getProperties())
		{
			Object value = p.getDefaultValue();
			rendition.setValue(p, value instanceof AffineTransform ? new AffineTransform((AffineTransform) value) : value);
		}
		return rendition;
	}

	public Object getValue(Property property)
	{
		return m_values.get(property);
	}

	public void setValue(Property property, Object value)
	{
		if (value == null)
			m_values.remove(property);
		else
			m_values.put(property, value);
	}

	public Rendition getCopy()
	{
		return new RenditionImpl(this);
	}

	public boolean isNull()
	{
		return m_values.isEmpty();
	}

	public String toString()
	{
		return "Rendition" + m_values;
	}
}
