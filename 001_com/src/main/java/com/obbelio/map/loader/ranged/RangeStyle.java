package com.obbelio.map.loader.ranged;

import com.obbelio.map.om.RangeElement;

/**
 * The style which refers to a particular RangeElement.
 */
public class RangeStyle implements BreakStyle
{
    /**
     * The range element whose style this break takes.
     */
    RangeElement range;

    /**
     * Create a new RangeStyle
     */
    public RangeStyle(RangeElement range)
    {
        this.range = range;
    }

    public int getType()
    {
        return BreakStyle.RANGE_TYPE;
    }

    public RangeElement getRangeElement()
    {
        return range;
    }


}
