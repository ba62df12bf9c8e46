package com.obbelio.map.om;

import java.awt.Graphics2D;

public interface LegendInterface {
/**
 * @param index int
 */
public Graphics2D verify(int index);
}
