/*
 * Subclass of Service that adds no members or behavior of its own.
 */
package com.obbelio.map.ws.rest.map;

import com.obbelio.map.ws.rest.Service;

public class MapService extends Service {
}
