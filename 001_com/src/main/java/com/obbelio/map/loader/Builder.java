/*
 * Contract for objects that assemble one map element per build call, which may throw.
 */
package com.obbelio.map.loader;

public interface Builder {
	public void build() throws Exception;
}
