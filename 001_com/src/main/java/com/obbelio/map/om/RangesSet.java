package com.obbelio.map.om;

import java.io.Serializable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class contains the ranges for a RangedTheme
 * @see RangedTheme
 * @see RangeElement
 */
public class RangesSet implements Serializable,Cloneable{

  /**
   * Logger instance for this class.
   */
  private static Log log = LogFactory.getLog(RangesSet.class);

  private Vector rangeVector;
  private Vector rangeRenditionVector;
  private boolean inits=false;
  static final long serialVersionUID = -6369753519667972055L;

  /**
   * Constructor of RangesSet.
   * The range vector is instantiate in the constructor.
   */
  public RangesSet() {
    rangeVector = new Vector();
  }

  /**
   * The given vector is kept as is, not copied, so later changes to it show in this set.
   */
  public RangesSet(Vector ranges) {
    rangeVector = ranges;
  }

  /**
   * Add a range to the RangesSet.
   */
  public void addElement(RangeElement range) {
    try{
      rangeVector.addElement(range);
    }
    catch (Exception e) {
      log.error("",e);
    }
  }
  int[] counts;
  public int[] getCounts(){
     return counts;
  }

  /**
   * Add RangeElements to the RangesSet.
   */
  public void add(RangeElement[] rangez) {
    // Replaces the whole content rather than appending; a null array throws.
    rangeVector = new Vector();
    for(int i=0; i<rangez.length;i++) {
      rangeVector.addElement(rangez[i]);
    }
  }
  /**
   * Remove one element from the range vector.
   * @param RE the range element to be removed.
   */
  public void remove(RangeElement RE){
    // Removes the first match found by equals, which RangeElement does not override, so identity
    // decides.
    rangeVector.removeElement(RE);
  }


  /**
   * Returns the RangesSet as RangeElement instances inot an array.
   * This method helps with the manipulation of the RangedTheme.
   * @return Array ranges.
   */
  public RangeElement[] getRangeElements() {
    // A fresh array on each call; changing its slots leaves the set alone, but the elements
    // themselves are shared.
    RangeElement[] ranges = new RangeElement[rangeVector.size()];
    rangeVector.copyInto(ranges);
    return ranges;
  }
  public Object clone()
  throws CloneNotSupportedException
  {
    RangesSet clone = (RangesSet)super.clone();

    // Each range is cloned, with its visual description, so the copy can be restyled without
    // touching this set.
    Vector newRangeVector = new Vector(rangeVector.size());
    for(int i = 0; i < rangeVector.size(); i++ ){
      RangeElement range = (RangeElement)rangeVector.elementAt(i);
      newRangeVector.addElement( (RangeElement)range.clone() );
    }
    clone.rangeVector = newRangeVector;
    return clone;
  }
}
