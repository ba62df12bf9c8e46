/* Stand-in for the mapping engine: the stack of renditions a graphics draws with; a value set
 * higher on the stack hides the same property below. */
package com.zalberio.graphics;

import java.util.ArrayList;
import java.util.List;

public class RenditionStack
{
	private final List<Rendition> m_renditions = new ArrayList<Rendition>();

	public void push(Rendition rendition)
	{
		m_renditions.add(rendition);
	}

	public Rendition pop()
	{
		return m_renditions.remove(m_renditions.size() - 1);
	}

	/** The value the topmost rendition sets for the property, or null when none sets it. */
	public Object getValue(Rendition.Property property)
	{
		for (int i = m_renditions.size() - 1; i >= 0; --i)
		{
			Rendition rendition = m_renditions.get(i);
			Object value = rendition == null ? null : rendition.getValue(property);
			if (value != null)
				return value;
		}
		return null;
	}

	/** One rendition holding the values in force on the stack. */
	public Rendition getMergedRendition()
	{
		Rendition merged = new RenditionImpl();
		for (Rendition rendition : m_renditions)
			merged.merge(rendition, true);
		return merged;
	}
}
