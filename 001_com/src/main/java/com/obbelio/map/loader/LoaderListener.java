/*
 * Callbacks for watching a map wrapper load: its start, a loaded table layer, a loaded theme
 * layer, and its finish.
 */
package com.obbelio.map.loader;

import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.server.MapWrapper;

public interface LoaderListener
{

	public void beginLoading(MapWrapper mapWrapper);

	public void tableLoaded(MapWrapper mapWrapper, TableLayer layer);

	public void themeLoaded(MapWrapper mapWrapper, ThemeLayer theme);

	public void finishLoading(MapWrapper mapWrapper);
}
