package com.obbelio.map.om;

/**
 * An interface for element that customized style.
 */
public interface Overrideable {
   /**
   * Gets custom separated pen for this object.
   * @return the custom pen.
   */
  public Pen getPen();

  /**
   * Sets a custom separated pen for this object.
   * @param pen the custom pen.
   */
  public void setPen(Pen pen);

  /**
   * Gets custom separated symbol for this object.
   * @return the custom symbol.
   */
  public Symbol getSymbol();
  /**
   * Sets custom symbol for this object.
   * @param symbol the custom symbol.
   */
  public void setSymbol(Symbol symbol);

  /**
   * Gets custom separated line for this object.
   * @return the custom line.
   */
  public Line getLine();

  /**
   * Sets a custom separated line for this object.
   * @param line the custom line.
   */
  public void setLine(Line line);

  /**
   * Gets custom separated brush for this object.
   * @return the custom brush.
   */
  public Brush getBrush();

  /**
   * Sets a custom separated brush for this object.
   * @param brush the custom brush.
   */
  public void setBrush(Brush brush);
  /**
   * Gets override visual description override for this object.
   * @return the override visual description.
   */
  public VisualDescription getOverrideVisualDescription();
  public Font getFont();
  public void setFont(Font font);
}
