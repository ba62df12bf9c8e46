/* Stand-in for the mapping engine: a render event; its source is the renderer. */
package com.zalberio.graphics;

import java.util.EventObject;

public class RenderEvent extends EventObject
{
	public RenderEvent(Object source)
	{
		super(source);
	}
}
