/*
 * Declares an empty public class with no fields or methods.
 */
package com.obbelio.map.util;

public class SelectionUtils {

}
