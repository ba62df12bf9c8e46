package com.obbelio.map.tools;

/**
 * An interface for simple tags indicating whether the tool should be always be fixed on the screen or not.
 * 
 */
public interface MapFixedToolTag {  
}
