package com.obbelio.map.loader.ranged;

/**
 * Summary of one scan over the data, read by BreaksBuilder.
 */
public class DataInfo
{
   BinRange [] brs = null;
   double maxValue = 0.0;
   double smallestBiggerThanZeroValue = 0.0;
   double biggestSmallerThanZeroValue = 0.0;
   double highestSmallerThanLowestRange = Double.NEGATIVE_INFINITY;
   int columnType = 6;

   /**
    * @return whether the column type is treated as an integer type or not
    */
   boolean isInteger()
   {
       // Only column types 3 and 4 make break values integers.
       return columnType == 4 || columnType  == 3;
   }

}
