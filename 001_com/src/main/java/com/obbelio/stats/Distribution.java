/*
 * Contract for producing a Vector of class breaks from column statistics, with a rounding step.
 */
package com.obbelio.stats;

import com.zalberio.dp.ColumnStatistics;

import java.util.Vector;

public interface Distribution {
    public Vector buildBreaks (int numberBreaks, ColumnStatistics colStats, double roundOffValue, boolean mapJDistribution);
}
