/*
 * Base class for break builders. buildBreaks stores the rounding step, builds a RoundOff from it
 * or clears it, and then hands off to the subclass's buildObbelioBreaks. Subclasses read the
 * roundOff field through nearestAttribute, roundUp and roundDown, and each of these returns its
 * input unchanged when no RoundOff is set. buildBreaks must therefore run before any of these
 * helpers is used.
 */
package com.obbelio.stats;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.util.RoundOff;

import java.util.Vector;

public abstract class AbstractDistribution implements Distribution {

    /**
     * Set by buildBreaks; null means breaks stay unrounded. roundOffValue is kept so subclasses
     * can add the step to a value before rounding it.
     */
    protected RoundOff  roundOff = null;
    protected double    roundOffValue = 0;

    public Vector buildBreaks (int numberBreaks, ColumnStatistics colStats, double roundOffValue, boolean mapJDistribution) {

        //setupRoundOff
        this.roundOffValue = roundOffValue;
        // A step of 0 disables rounding. The rounding state is reset on every call, and
        // mapJDistribution is not passed on to buildObbelioBreaks.
        if (roundOffValue != 0.0) {
            roundOff = new RoundOff(new Attribute(roundOffValue));
        }
        else {
            roundOff = null;
        }
        return this.buildObbelioBreaks (numberBreaks, colStats);
    }
    protected abstract Vector buildObbelioBreaks (int numberBreaks, ColumnStatistics colStats);
    
    //
    // Return the nearest number attributed by the round off object. 
    //
    protected double nearestAttribute(double value) {
        if (roundOff == null) { return value; }
        double min = roundOff.roundDown(new Attribute(value)).getDouble();
        double max = roundOff.roundUp(new Attribute(value)).getDouble();
        if ((value-min) < (max-value)) { return min; }
        else { return max;}
    } 
    protected double nearestAttribute(Attribute value) {
        if (roundOff == null) { return value.getDouble(); }
        double min = roundOff.roundDown(value).getDouble();
        double max = roundOff.roundUp(value).getDouble();
        if ((value.getDouble()-min) < (max-value.getDouble())) { return min; }
        else { return max;}
    }
    protected double roundUp (double value) {
        if (roundOff == null) { return value; }
        return roundOff.roundUp(new Attribute(value)).getDouble();        
    }
    protected double roundDown (double value) {
        if (roundOff == null) { return value; }
        return roundOff.roundDown(new Attribute(value)).getDouble();
    }
}
