/*
 * Builds class breaks for a column from its histogram, mean and standard deviation. The breaks sit
 * at whole standard-deviation steps on either side of the mean, and the last break is the
 * rounded-up histogram maximum.
 */
package com.obbelio.stats;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.Histogram;

import java.util.Vector;

public class DistributionStandardDeviation extends AbstractDistribution
{

	protected Vector buildObbelioBreaks(int numberBreaks, ColumnStatistics colStats)
	{
		Histogram histogram=colStats.getHistogram();
		Vector breaks=new Vector();

		// A missing histogram is reported as a NullPointerException before any break is built.
		if(histogram==null)
		{
			throw new NullPointerException("Histogram is null");
		}
	
		int averageBar=0;

		// Position of the mean break: with an odd count it is the middle one (5 gives 2); with an
		// even count it is the lower middle (4 gives 1).
		if(numberBreaks%2==1)
			averageBar=(numberBreaks/2);
		else
			averageBar=(numberBreaks/2) -1;
		
		double strD=colStats.getStandardDeviation();
		double average=colStats.getMean();

		for(int i=0; i < numberBreaks; i++)
		{
			// This branch is checked first, so the last break is always the maximum, even with a
			// single break, where averageBar is also 0.
			if(i==numberBreaks-1)
			{
				double max=histogram.getMax().getDouble();
				max=roundUp(max);
				breaks.addElement(new Attribute(max));
			}
			else if(i==averageBar)
			{
				double averageTemp=average;
				averageTemp=nearestAttribute(averageTemp);
				
				breaks.addElement(new Attribute(averageTemp));
			}
			else
			{
				double value=0.0;

				// With mean 10, deviation 2 and 5 breaks, index 0 gives 6, index 1 gives 8 and
				// index 3 gives 12.
				if(i < averageBar)
					value=average - ((averageBar -i) * strD);
				else
					value=average + ((i - averageBar) * strD);

				// A step at or below the histogram minimum is replaced by the histogram's own
				// minimum attribute.
				if(value <= histogram.getMin().getDouble())
				{
					double min=histogram.getMin().getDouble();
					min=roundDown(min);
				
					breaks.addElement(histogram.getMin());
				}
				else
				{ 
					value=nearestAttribute(value);
					 breaks.addElement(new Attribute(value));
				}
			}
		}
			
		return breaks;
	}
}
