/*
 * A Service subtype with no members of its own.
 */
package com.obbelio.map.ws.rest.state;

import com.obbelio.map.ws.rest.Service;

public class StateService extends Service {

}
