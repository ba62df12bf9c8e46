/*
 * Declares an empty public class with no fields or methods.
 */
package com.obbelio.map.tools.search;

public class SearchMapToolAction {
}
