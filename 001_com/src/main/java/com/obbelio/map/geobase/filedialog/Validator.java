/*
 * Hook run by the handler's checkAccess to approve or reject the current selection by throwing.
 */
package com.obbelio.map.geobase.filedialog;

public interface Validator {
	void validate(GeobaseHandler handler) throws SecurityException;
}
