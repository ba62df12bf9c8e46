/*
 * Declares no methods, so implementing it only tags a type as a base legend layer.
 */
package com.obbelio.map.om;

public interface BaseLegendLayer {

}
