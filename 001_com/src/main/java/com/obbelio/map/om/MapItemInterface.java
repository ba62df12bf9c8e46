/*
 * Contract for a map item: layer ID, name, visibility, owning LayerGroup, and public clone and
 * equals.
 */
package com.obbelio.map.om;

public interface MapItemInterface extends Cloneable
{
  public int getLayerID();
  public void setLayerID(int layerID);
  public String getName();
  public boolean isVisible();
  public void setVisible(boolean visible);
  public LayerGroup getLayerGroup();
  public Object clone() throws CloneNotSupportedException;
  public boolean equals(Object o);
}
