/*
 * A Service subtype with no members of its own.
 */
package com.obbelio.map.ws.rest.mappingSession;

import com.obbelio.map.ws.rest.Service;

public class MappingSessionService extends Service {

}
