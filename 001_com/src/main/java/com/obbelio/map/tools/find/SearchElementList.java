package com.obbelio.map.tools.find;

import java.util.ArrayList;

/**
 * The search elements of a workspace's find tool, in id order.
 */
public class SearchElementList extends ArrayList<SearchElement> {

	static final long serialVersionUID = 1L;
}
