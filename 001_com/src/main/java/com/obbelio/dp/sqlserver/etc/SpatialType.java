/*
 * The two spatial column kinds, geometry and geography, as constants.
 */
package com.obbelio.dp.sqlserver.etc;

public enum SpatialType {
    geometry,
    geography
}
