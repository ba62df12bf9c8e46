/*
 * Contract for sample-image builders: the size is fixed through setFontName or the size getters,
 * setImage supplies the target, and getImage returns it.
 */
package com.obbelio.map.graphics.samples;

import java.awt.image.BufferedImage;

/**
 * contract pattern selection img and pen selection img
 */
public interface SelectionImageBuilder {

	public void init() throws Exception;

	public void render() throws Exception;

	public void calculateImageSize();

	public void setImage(BufferedImage image);

	public BufferedImage getImage();

	public void setFontName(String fontName);

	public int getImageWidth();

	public int getImageHeigth();
}
