/*
 * Column names that TableInfoFactory.includeColumn drops, matched by constant name.
 */
package com.obbelio.dp.sqlserver.etc;

public enum PerformanceOption {
    WKB,
    GeometryType,
    xMin,
    yMin,
    xMax,
    yMax
}
