/*
 * Empty subclass of Service that adds no members of its own.
 */
package com.obbelio.map.ws.rest.system;

import com.obbelio.map.ws.rest.Service;

public class SystemService extends Service
{
}
