/*
 * Break style with TRANSPARENT_TYPE; BreaksBuilder pairs it only with breaks at zero.
 */
package com.obbelio.map.loader.ranged;

public class TransparentStyle implements BreakStyle
{

    /**
     * Create New TransparentStyle
     */
    public TransparentStyle()
    {
        super();
    }

    public int getType()
    {
        return  BreakStyle.TRANSPARENT_TYPE;
    }
}
