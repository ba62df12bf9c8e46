/* Stand-in for the mapping engine: renders a map image request. */
package com.zalberio.graphics;

import com.zalberio.xmlprot.mxtj.ImageRequestComposer;

import org.jdom.Element;

public interface Renderer
{
	void render(ImageRequestComposer composer) throws Exception;

	/** Renders a request built by ImageRequestComposer.build. */
	void render(Element request) throws Exception;
}
