package com.obbelio.map.om;

import java.io.Serializable;

/**
 * A range contains data about the theme.
 * One range is tied to one bin.
 *
 */
public class RangeElement implements Serializable, Cloneable {

  private double minimalValue;
  private double maximalValue;
  private VisualDescription visualDescription;

  static final long serialVersionUID = -2257376463777167538L;

  /**
   * The upper bound value of the bin. The last bin's upper
   * bound is the Max value of the attribute values used to determine the bounds
   */
  private transient double binUpperBound;

  /**
   * Transient like binUpperBound, so both come back as 0 after deserialization and must be set
   * again before the builder relies on them.
   */
  private transient int nbrFeature = 0;

  /**
   * Gets the maximalValue attribute of the RangeElement object.
   */
  public double getMaximalValue() {
    return this.maximalValue;
  }

  /**
   * Gets the minimalValue attribute of the RangeElement object.
   */
  public double getMinimalValue() {
    return this.minimalValue;
  }

  /**
    * Gets the BinUpperBound attribute of the RangeElement object.
    */
   public double getBinUpperBound() {
     return this.binUpperBound;
  }

  /**
    * Sets the BinUpperBound attribute of the RangeElement object.
    */
   public void setBinUpperBound(double value) {
     this.binUpperBound=value;
  }

  /**
   * Sets the minimalValue attribute of the RangeElement object.
   */
  public void setMinimalValue(double minimalValue) {
    this.minimalValue = minimalValue;
  }

  /**
   * Sets the maximalValue attribute of the RangeElement object.
   */
  public void setMaximalValue(double maximalValue) {
    this.maximalValue = maximalValue;
  }

  /**
   * Sets the visualDescription attribute of the RangeElement object.
   */
  public void setVisualDescription(VisualDescription visualDescription) {
    this.visualDescription = visualDescription;
  }


  /**
   * Gets the visualDescription attribute of the RangeElement object.
   */
  public VisualDescription getVisualDescription() {
    return this.visualDescription;
  }

  /**
   * Set the nbrFeature to nbr.
   * This allows to know if there are features in the bin.
   * @param nbr : the number of features in this bin
   */
  public void setNbrFeature(int nbr){
    // The builder gives a graded look only to ranges whose count is above zero, so this count
    // decides which ranges share the gradient.
    nbrFeature = nbr;
  }

  /**
   * Returns the nbrFeature.
   * This allows to know if there are features in the bin.
   */
  public int getNbrFeature(){
    return nbrFeature;
  }

  /**
   * Sum up one nbrFeature.
   */
  public void counting(){
     nbrFeature=nbrFeature+1;
  }
  /**
   * removes one from the nbrFeature.
   */
  public void decounting(){
     // No lower bound is kept, so counting and decounting calls must stay paired.
     nbrFeature=nbrFeature-1;
  }

  public Object clone()
  throws CloneNotSupportedException
  {
    // The primitive fields are copied by super.clone; the visual description is cloned so the copy
    // can be restyled on its own.
    RangeElement clone = (RangeElement)super.clone();
    clone.visualDescription = (VisualDescription)visualDescription.clone();
    return clone;
  }
}
