/* Stand-in for the mapping engine: one inflection of a grid: a value and its colour. */
package com.zalberio.dp.util.grid;

import java.awt.Color;

public class Inflection {

    private final double value;
    private final Color color;

    public Inflection(double value, Color color) {
        this.value = value;
        this.color = color;
    }

    public double getValue() {
        return value;
    }

    public Color getColor() {
        return color;
    }
}
