/*
 * Declares an empty class with no fields or methods.
 */
package com.obbelio.map.navigator;

public class MapTag {}
