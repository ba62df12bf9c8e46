/*
 * Counts how often each distinct Attribute value is added, one histogram bar per value, and tracks
 * min and max through Attribute.compare. addValue appends each new value to a vector in arrival
 * order and keeps its count in a hashtable keyed by that value. sort reorders the vector by
 * compare, and getCount and getCutOff read bars in the vector's current order, so bars follow
 * value order only after sort.
 */
package com.obbelio.stats;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Histogram;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

public class HistogramImpl extends Histogram
{

   Vector      vector = new Vector() ;
   Hashtable   hashtable = new Hashtable() ;
   Attribute   min = null ;
   Attribute   max = null ;
   int         count = 0 ;

   public HistogramImpl()
   {
   }

   /**
    * Seeded bounds are replaced only by a later new value that compares below or above them.
    */
   public HistogramImpl(Attribute min,Attribute max)
   {
       this.min = min;
       this.max = max;
   }

   public void addValue(Attribute att)
   {
       int comp = 0 ;
       // A repeated value, found by equals, only gets its count raised; min, max and the bar list
       // stay as they were.
       if (vector.contains(att))
       {
           Integer count = (Integer)hashtable.get(att);
           int temp = count.intValue();
           temp++;
           hashtable.put(att,new Integer(temp));
       }
       else
       {
           if (min != null)
           {
               comp = att.compare(min);
               // Only a compare result of exactly -1 replaces min, and likewise only exactly 1
               // replaces max below.
               if (comp == -1)
               {
                   min = att;
               }
           }
           else
           {
               min = att;
           }
           if (max != null)
           {
               comp = att.compare(max);
               if (comp == 1)
               {
                   max = att;
               }
           }
           else
           {
               max= att;
           }
           hashtable.put(att,new Integer(1));
           vector.add(att);
       }
   }

   public void sort()
   {
       AttributeComparator ac = new AttributeComparator();
       Collections.sort(vector,ac);
   }

   public int getCount(int barIndex)
   {
       // An index outside the vector throws here, before the null check is reached.
       Integer integer = ((Integer)hashtable.get(vector.elementAt(barIndex)));
       if (integer == null)
       {
           return 0;
       }
       return integer.intValue();
   }

   public Attribute getMin()
   {
       return min ;
   }

   public Attribute getMax()
   {
       return max ;
   }

   public int getNumBars()
   {
       return vector.size() ;
   }

   public double getCutOff(int barIndex)
   {
      Attribute att = (Attribute)vector.elementAt(barIndex);
      // The bar's cut-off is its value as a double.
      return att.getDouble();
   }

   class AttributeComparator implements Comparator
   {

       public AttributeComparator() {}

       public boolean equals(Object b)
       {
           return (this == b);
       }

       public int compare(Object a,Object b)
       {
           return ((Attribute)a).compare((Attribute)b);
       }
   }
}
