/*
 * A Service subtype with no members of its own.
 */
package com.obbelio.map.ws.rest.search;

import com.obbelio.map.ws.rest.Service;

public class SearchService extends Service {

}
