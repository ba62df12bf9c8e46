package com.obbelio.map.session;

import com.obbelio.map.server.MapWrapper;

public interface SaveListener {

	/**
	 * Called when the save operation takes place. The MapWrapper passed in is a
	 * clone of the MapWrapper being saved.
	 */
	public boolean beginSave(MapWrapper newMapWrapper) throws Exception;

	/**
	 * Called after the WOR file is written, with the same clone. SaveCommand ignores the boolean
	 * result.
	 */
	public boolean endSave(MapWrapper mapWrapper) throws Exception;

}
