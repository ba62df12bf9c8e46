/*
 * Break style with DEFAULT_TYPE and no state.
 */
package com.obbelio.map.loader.ranged;

public class DefaultStyle implements BreakStyle
{
  /**
   * Create New DefaultStyle
   */
  public DefaultStyle()
  {
    super();
  }

  public int getType()
  {
    return BreakStyle.DEFAULT_TYPE;
  }

}
