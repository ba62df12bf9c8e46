/*
 * A subclass of Service in the layer package that adds no members of its own.
 */
package com.obbelio.map.ws.rest.layer;

import com.obbelio.map.ws.rest.Service;

public class LayerService extends Service {
}
