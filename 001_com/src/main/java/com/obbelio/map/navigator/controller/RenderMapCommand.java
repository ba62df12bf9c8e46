/*
 * Marker for render commands; queuing one with a key discards waiting renders sharing that key.
 */
package com.obbelio.map.navigator.controller;

public interface RenderMapCommand extends MapCommand {

}
