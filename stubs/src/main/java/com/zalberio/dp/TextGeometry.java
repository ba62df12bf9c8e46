/* Stand-in for the mapping engine: a text geometry. */
package com.zalberio.dp;

public interface TextGeometry extends Geometry {
}
