/*
 * Passes all six statistics values unchanged to ColumnStatisticsImpl and adds no fields or methods
 * of its own.
 */
package com.obbelio.map.dp.test;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Histogram;
import com.zalberio.dp.util.ColumnStatisticsImpl;

public class DEVColumnStatistics extends ColumnStatisticsImpl {

	/**
	 * Constructor for DEVColumnStatistics.
	 */
	public DEVColumnStatistics(
		Attribute min,
		Attribute max,
		int count,
		double mean,
		double stdDev,
		Histogram hist) {
		super(min, max, count, mean, stdDev, hist);
	}
	
	

}
