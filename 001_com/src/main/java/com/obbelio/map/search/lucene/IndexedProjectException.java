package com.obbelio.map.search.lucene;

/** Thrown when unable to index a project.
 */
public class IndexedProjectException extends Exception {
	public IndexedProjectException() {
	}

	public IndexedProjectException(String msg) {
		super(msg);
	}
}
