/*
 * Linked list held by MapWrapper; its pre- and post-operation hooks do nothing.
 */
package com.obbelio.map.server;

import java.util.LinkedList;

public class Operators extends LinkedList {

	public void postOperation(MapWrapper mapWrapper) {
	}

	public void preOperation(MapWrapper mapWrapper) {
	}
}
