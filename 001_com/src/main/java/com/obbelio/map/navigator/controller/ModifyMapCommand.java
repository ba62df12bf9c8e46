/*
 * Marker for map-modifying commands; the controller only discards waiting RenderMapCommands, so
 * these stay queued.
 */
package com.obbelio.map.navigator.controller;

public interface ModifyMapCommand extends MapCommand {

}
