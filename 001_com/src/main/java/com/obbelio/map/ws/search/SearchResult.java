/*
 * Collects the per-layer results of one search, in the order the layers were added.
 */
package com.obbelio.map.ws.search;

import java.io.Serializable;

public class SearchResult implements Serializable{
  private LayerResult[] layers;

  public SearchResult() {
	layers = new LayerResult[0];
}
	  
  public LayerResult[] getLayers() {
	return layers;
  }

  public void setLayers(LayerResult[] layers) {
	  this.layers = layers;
  }

  /**
   * Each call copies the array into one a slot longer. A null array from setLayers is reset to
   * empty first.
   */
  public void addLayerResult(LayerResult layer) {
	  if( layers == null )
		layers = new LayerResult[0];
	LayerResult[] temp = new LayerResult[ layers.length + 1 ];
	System.arraycopy(layers, 0, temp, 0, layers.length);
	temp[layers.length] = layer;  
	layers = temp;
  }
  

}
