/* Stand-in for the mapping engine: a listener told when a map render begins, progresses and ends. */
package com.zalberio.graphics;

import java.util.EventListener;

public interface RenderListener extends EventListener
{
	void begin(RenderEvent event);

	void update(RenderEvent event);

	void end(RenderEvent event);

	/** How often, in drawn features, update is called. */
	int getNotificationRate();
}
