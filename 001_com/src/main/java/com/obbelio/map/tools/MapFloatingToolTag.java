package com.obbelio.map.tools;

/**
 * An interface for simple tags indicating whether the tool should be floating (despite the work configuration) or not.
 *
 */
public interface MapFloatingToolTag {
}
