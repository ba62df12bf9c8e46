/*
 * Bundles the brush, line, pen and symbol used to draw features, plus a free style string. A
 * description can be empty, built from explicit parts, or read from a Table's metadata under the
 * \DefaultStyles keys, where each part is made only if its group key exists. Getting and setting
 * the color go through the first part present, in the order brush, line, symbol. Clone gives each
 * non-null part its own copy.
 */
package com.obbelio.map.om;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VisualDescription implements Serializable, Cloneable {

  private static Log log = LogFactory.getLog(VisualDescription.class);

  private String style = null;
  private Symbol symbol = null;
  private Brush brush = null;
  private Pen pen = null;
  private Line line = null;
  static final long serialVersionUID = 8710584900413638774L;
  /**
   * Shared template. getDefaultVisualDescription hands out clones of it, not this instance.
   */
  public static VisualDescription DEFAULT = new VisualDescription(Brush.getDefaultBrush(),
      Line.getDefaultLine(),
      Pen.getDefaultPen(),
      Symbol.getDefaultSymbol());

  public VisualDescription() {

  }

  /**
   * Any part whose \DefaultStyles group is missing stays null. If a group exists but one of its
   * numeric sub-keys is missing or not a number, Integer.parseInt throws and construction fails.
   */
  public VisualDescription(Table miTable) {
    brush = getBrush(miTable);
    line = getLine(miTable);
    pen = getPen(miTable);
    symbol = getSymbol(miTable);
  }

  public VisualDescription(Brush brush, Line line, Pen pen, Symbol symbol) {
    this.brush = brush;
    this.line = line;
    this.pen = pen;
    this.symbol = symbol;
  }

  public Brush getBrush() {
    return brush;
  }

  public void setBrush(Brush brush) {
    this.brush = brush;
  }

  public VisualDescription getDefaultVisualDescription() {
    try {
      return (VisualDescription) DEFAULT.clone();
    } catch (Exception e) {
      log.error("", e);
      return null;
    }
  }

  public Line getLine() {
    return line;
  }

  public void setLine(Line line) {
    this.line = line;
  }

  public Pen getPen() {
    return pen;
  }

  public void setPen(Pen pen) {
    this.pen = pen;
  }

  public Symbol getSymbol() {
    return symbol;
  }

  public void setSymbol(Symbol symbol) {
    this.symbol = symbol;
  }

  /**
   * Only the first non-null part among brush, line and symbol gets the color, and the pen is never
   * changed. Negative input is stored as its absolute value, so -255 becomes 255. If all three
   * parts are null, nothing happens.
   */
  public void setColor(int color) {
    if (brush != null) {
      brush.setColor(Math.abs(color));
    } else if (line != null) {
      line.setColor(Math.abs(color));
    } else if (symbol != null) {
      symbol.setColor(Math.abs(color));
    }
  }

  /**
   * Reads with the same precedence as setColor and returns -1 when brush, line and symbol are all
   * null.
   */
  public int getColor() {
    int color = -1;
    if (brush != null) {
      color = brush.getColor();
    } else if (line != null) {
      color = line.getColor();
    } else if (symbol != null) {
      color = symbol.getColor();
    }
    return color;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Object-level copying shares the four style parts, so each non-null one is cloned here. The
    // style string stays shared.
    VisualDescription vd = (VisualDescription) super.clone();
    if (brush != null) {
      vd.brush = (Brush) brush.clone();
    }
    if (line != null) {
      vd.line = (Line) line.clone();
    }
    if (pen != null) {
      vd.pen = (Pen) pen.clone();
    }
    if (symbol != null) {
      vd.symbol = (Symbol) symbol.clone();
    }
    return vd;
  }

  public void setStyle(String style) {
    this.style = style;
  }

  public String getStyle() {
    return style;
  }

  private Pen getPen(Table miTable) {
    // The group key only signals that the pen exists; its values come from the sub-keys read
    // below.
    if (miTable.getMetadata().get("\\DefaultStyles\\Pen") == null) {
      return null;
    }

    Pen pen = new Pen();
    pen.setColor(Integer.parseInt(miTable.getMetadata().get("\\DefaultStyles\\Pen\\Color")));
    pen.setThickness(Integer.parseInt(miTable.getMetadata().get("\\DefaultStyles\\Pen\\LineWidth")));
    pen.setPattern(Integer.parseInt(miTable.getMetadata().get("\\DefaultStyles\\Pen\\Pattern")));

    return pen;
  }

  private Line getLine(Table miTable) {
    // This uses the separate LinePen group, so the line and the pen can come from different
    // settings.
    if (miTable.getMetadata().get("\\DefaultStyles\\LinePen") == null) {
      return null;
    }

    Line line = new Line();
    line.setColor(Integer.parseInt(miTable.getMetadata().get("\\DefaultStyles\\LinePen\\Color")));
    line.setThickness(Integer.parseInt(miTable.getMetadata().get("\\DefaultStyles\\LinePen\\LineWidth")));
    line.setPattern(Integer.parseInt(miTable.getMetadata().get("\\DefaultStyles\\LinePen\\Pattern")));

    return line;
  }

  private Brush getBrush(Table miTable) {
    if (miTable.getMetadata().get("\\DefaultStyles\\Brush") == null) {
      return null;
    }

    Brush brush = new Brush();
    // The brush foreground is stored as its main color, and the background is stored separately.
    brush.setColor(Integer.parseInt(miTable.getMetadata().get("\\DefaultStyles\\Brush\\Forecolor")));
    brush.setBackgroundColor(Integer.parseInt(miTable.getMetadata().get("\\DefaultStyles\\Brush\\Backcolor")));
    brush.setPattern(Integer.parseInt(miTable.getMetadata().get("\\DefaultStyles\\Brush\\Pattern")));

    return brush;
  }

  private Symbol getSymbol(Table table) {
    if (table.getMetadata().get("\\DefaultStyles\\Symbol") == null) {
      return null;
    }

    Symbol symbol = new Symbol();
    symbol.setShape(Integer.parseInt(table.getMetadata().get("\\DefaultStyles\\Symbol\\Code")));
    symbol.setColor(Integer.parseInt(table.getMetadata().get("\\DefaultStyles\\Symbol\\Color")));
    symbol.setSize(Integer.parseInt(table.getMetadata().get("\\DefaultStyles\\Symbol\\Pointsize")));
    // The font sub-group is optional. Without it, the symbol gets a "Compatible" font with style 0
    // and rotation 0.
    if (table.getMetadata().get("\\DefaultStyles\\Symbol\\Font") != null) {
      symbol.setFont(
          new Font(
              table.getMetadata().get("\\DefaultStyles\\Symbol\\Font\\Description"),
              Integer.parseInt(table.getMetadata().get("\\DefaultStyles\\Symbol\\Font\\Style")),
              Integer.parseInt(table.getMetadata().get("\\DefaultStyles\\Symbol\\Font\\Rotation")))
      );
      symbol.getFont().setExtStyle(Integer.parseInt(table.getMetadata().get("\\DefaultStyles\\Symbol\\Font\\ExtStyle")));
      // The same Style key sets both the font's style and the symbol's own font style.
      symbol.setFontStyle(Integer.parseInt(table.getMetadata().get("\\DefaultStyles\\Symbol\\Font\\Style")));
    } else {
      symbol.setFont(new Font("Compatible", 0, 0));
    }
    return symbol;
  }

  public String toString() {
    // Parts are listed in the order brush, pen, line, symbol, each followed by a space. The result
    // is an empty string when all four are null.
    final StringBuffer sb = new StringBuffer();
    if (brush != null) {
      sb.append(brush + " ");
    }
    if (pen != null) {
      sb.append(pen + " ");
    }
    if (line != null) {
      sb.append(line + " ");
    }
    if (symbol != null) {
      sb.append(symbol + " ");
    }
    return sb.toString();
  }

}
