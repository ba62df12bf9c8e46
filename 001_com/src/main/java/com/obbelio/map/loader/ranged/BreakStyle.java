/*
 * Tag for a break's style; getType returns one of three constants.
 */
package com.obbelio.map.loader.ranged;

public interface BreakStyle
{
     public final static int DEFAULT_TYPE = 1;
     public final static int TRANSPARENT_TYPE = 2;
     public final static int RANGE_TYPE = 3;
     public int getType();


}
