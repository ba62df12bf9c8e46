package com.obbelio.map.session;

import com.obbelio.map.om.Table;
import com.obbelio.map.server.MapWrapper;

/**
 * Interface for listening to table events.
 */
public interface TableEventListener {

	/**
	 * Method called on a table event
	 */
	public boolean tableEvent(MapWrapper mapWrapper, Table table)
			throws Exception;
}
