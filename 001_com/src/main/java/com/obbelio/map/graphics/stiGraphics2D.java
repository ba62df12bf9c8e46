/*
 * Wraps another Graphics2D and forwards each overridden call to it, holding no state of its own.
 * Colour, paint, transform, clip and hints all live in the wrapped graphics, so a getter returns
 * what that graphics currently holds. create wraps a copy of the wrapped graphics, so child
 * graphics also forward their calls. dispose releases the wrapped graphics.
 */
package com.obbelio.map.graphics;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * A Graphics2D that hands every call on to the graphics it wraps, the graphics of the image a map
 * is drawn into.
 */
public class stiGraphics2D extends Graphics2D {

	/**
	 * Set once in the constructor; every overridden method forwards to it.
	 */
	private final Graphics2D g;

	public stiGraphics2D(Graphics2D g) {
		this.g = g;
	}

	public void draw(Shape a0) {
		g.draw(a0);
	}

	/**
	 * Returns the wrapped graphics' answer, which is false while the image is still loading; the
	 * observer is notified later.
	 */
	public boolean drawImage(Image a0, AffineTransform a1, ImageObserver a2) {
		return g.drawImage(a0, a1, a2);
	}

	/**
	 * The filter is applied to the image first, and the result is drawn with its corner at (a2,
	 * a3).
	 */
	public void drawImage(BufferedImage a0, BufferedImageOp a1, int a2, int a3) {
		g.drawImage(a0, a1, a2, a3);
	}

	public void drawRenderedImage(RenderedImage a0, AffineTransform a1) {
		g.drawRenderedImage(a0, a1);
	}

	public void drawRenderableImage(RenderableImage a0, AffineTransform a1) {
		g.drawRenderableImage(a0, a1);
	}

	public void drawString(String a0, int a1, int a2) {
		g.drawString(a0, a1, a2);
	}

	public void drawString(String a0, float a1, float a2) {
		g.drawString(a0, a1, a2);
	}

	public void drawString(AttributedCharacterIterator a0, int a1, int a2) {
		g.drawString(a0, a1, a2);
	}

	public void drawString(AttributedCharacterIterator a0, float a1, float a2) {
		g.drawString(a0, a1, a2);
	}

	public void drawGlyphVector(GlyphVector a0, float a1, float a2) {
		g.drawGlyphVector(a0, a1, a2);
	}

	public void fill(Shape a0) {
		g.fill(a0);
	}

	/**
	 * Answered by the wrapped graphics, taking its current transform, stroke and clip into
	 * account.
	 */
	public boolean hit(Rectangle a0, Shape a1, boolean a2) {
		return g.hit(a0, a1, a2);
	}

	public GraphicsConfiguration getDeviceConfiguration() {
		return g.getDeviceConfiguration();
	}

	public void setComposite(Composite a0) {
		g.setComposite(a0);
	}

	public void setPaint(Paint a0) {
		g.setPaint(a0);
	}

	public void setStroke(Stroke a0) {
		g.setStroke(a0);
	}

	public void setRenderingHint(RenderingHints.Key a0, Object a1) {
		g.setRenderingHint(a0, a1);
	}

	public Object getRenderingHint(RenderingHints.Key a0) {
		return g.getRenderingHint(a0);
	}

	/**
	 * Replaces all current hints, while addRenderingHints below merges the given ones into them.
	 */
	public void setRenderingHints(Map<?, ?> a0) {
		g.setRenderingHints(a0);
	}

	public void addRenderingHints(Map<?, ?> a0) {
		g.addRenderingHints(a0);
	}

	public RenderingHints getRenderingHints() {
		return g.getRenderingHints();
	}

	/**
	 * Transform changes apply to the wrapped graphics, so they affect all later drawing through
	 * this wrapper and through any code that holds the wrapped graphics directly.
	 */
	public void translate(int a0, int a1) {
		g.translate(a0, a1);
	}

	public void translate(double a0, double a1) {
		g.translate(a0, a1);
	}

	public void rotate(double a0) {
		g.rotate(a0);
	}

	public void rotate(double a0, double a1, double a2) {
		g.rotate(a0, a1, a2);
	}

	public void scale(double a0, double a1) {
		g.scale(a0, a1);
	}

	public void shear(double a0, double a1) {
		g.shear(a0, a1);
	}

	public void transform(AffineTransform a0) {
		g.transform(a0);
	}

	public void setTransform(AffineTransform a0) {
		g.setTransform(a0);
	}

	/**
	 * Per Graphics2D this is a copy; changing it leaves drawing unchanged until setTransform is
	 * called.
	 */
	public AffineTransform getTransform() {
		return g.getTransform();
	}

	public Paint getPaint() {
		return g.getPaint();
	}

	public Composite getComposite() {
		return g.getComposite();
	}

	public void setBackground(Color a0) {
		g.setBackground(a0);
	}

	public Color getBackground() {
		return g.getBackground();
	}

	public Stroke getStroke() {
		return g.getStroke();
	}

	public void clip(Shape a0) {
		g.clip(a0);
	}

	public FontRenderContext getFontRenderContext() {
		return g.getFontRenderContext();
	}

	/**
	 * The child wraps a copy of the wrapped graphics, so its translate, clip or colour changes
	 * stay in the copy. The child has to be disposed on its own.
	 */
	public Graphics create() {
		return new stiGraphics2D((Graphics2D) g.create());
	}

	public Color getColor() {
		return g.getColor();
	}

	public void setColor(Color a0) {
		g.setColor(a0);
	}

	public void setPaintMode() {
		g.setPaintMode();
	}

	/**
	 * Drawing after this swaps the current colour with a0 on the surface; setPaintMode returns to
	 * overwriting.
	 */
	public void setXORMode(Color a0) {
		g.setXORMode(a0);
	}

	public Font getFont() {
		return g.getFont();
	}

	public void setFont(Font a0) {
		g.setFont(a0);
	}

	public FontMetrics getFontMetrics(Font a0) {
		return g.getFontMetrics(a0);
	}

	/**
	 * Null when no clip is set.
	 */
	public Rectangle getClipBounds() {
		return g.getClipBounds();
	}

	/**
	 * Intersects the current clip with the rectangle, whereas setClip replaces the clip.
	 */
	public void clipRect(int a0, int a1, int a2, int a3) {
		g.clipRect(a0, a1, a2, a3);
	}

	public void setClip(int a0, int a1, int a2, int a3) {
		g.setClip(a0, a1, a2, a3);
	}

	public Shape getClip() {
		return g.getClip();
	}

	public void setClip(Shape a0) {
		g.setClip(a0);
	}

	public void copyArea(int a0, int a1, int a2, int a3, int a4, int a5) {
		g.copyArea(a0, a1, a2, a3, a4, a5);
	}

	public void drawLine(int a0, int a1, int a2, int a3) {
		g.drawLine(a0, a1, a2, a3);
	}

	public void fillRect(int a0, int a1, int a2, int a3) {
		g.fillRect(a0, a1, a2, a3);
	}

	/**
	 * Fills with the background colour from setBackground, whereas fillRect uses the current
	 * colour.
	 */
	public void clearRect(int a0, int a1, int a2, int a3) {
		g.clearRect(a0, a1, a2, a3);
	}

	public void drawRoundRect(int a0, int a1, int a2, int a3, int a4, int a5) {
		g.drawRoundRect(a0, a1, a2, a3, a4, a5);
	}

	public void fillRoundRect(int a0, int a1, int a2, int a3, int a4, int a5) {
		g.fillRoundRect(a0, a1, a2, a3, a4, a5);
	}

	public void drawOval(int a0, int a1, int a2, int a3) {
		g.drawOval(a0, a1, a2, a3);
	}

	public void fillOval(int a0, int a1, int a2, int a3) {
		g.fillOval(a0, a1, a2, a3);
	}

	public void drawArc(int a0, int a1, int a2, int a3, int a4, int a5) {
		g.drawArc(a0, a1, a2, a3, a4, a5);
	}

	public void fillArc(int a0, int a1, int a2, int a3, int a4, int a5) {
		g.fillArc(a0, a1, a2, a3, a4, a5);
	}

	/**
	 * a2 is how many points are taken from the two coordinate arrays; a polyline isn't closed,
	 * while drawPolygon joins the last point back to the first.
	 */
	public void drawPolyline(int[] a0, int[] a1, int a2) {
		g.drawPolyline(a0, a1, a2);
	}

	public void drawPolygon(int[] a0, int[] a1, int a2) {
		g.drawPolygon(a0, a1, a2);
	}

	public void fillPolygon(int[] a0, int[] a1, int a2) {
		g.fillPolygon(a0, a1, a2);
	}

	public boolean drawImage(Image a0, int a1, int a2, ImageObserver a3) {
		return g.drawImage(a0, a1, a2, a3);
	}

	/**
	 * a3 and a4 give the drawn width and height, so the image is scaled to fit them.
	 */
	public boolean drawImage(Image a0, int a1, int a2, int a3, int a4, ImageObserver a5) {
		return g.drawImage(a0, a1, a2, a3, a4, a5);
	}

	/**
	 * a3 is painted under the transparent pixels of the image.
	 */
	public boolean drawImage(Image a0, int a1, int a2, Color a3, ImageObserver a4) {
		return g.drawImage(a0, a1, a2, a3, a4);
	}

	public boolean drawImage(Image a0, int a1, int a2, int a3, int a4, Color a5, ImageObserver a6) {
		return g.drawImage(a0, a1, a2, a3, a4, a5, a6);
	}

	/**
	 * The destination corners (a1,a2)-(a3,a4) receive the source rectangle (a5,a6)-(a7,a8), scaled
	 * to fit. For example, 0,0,200,200 over 0,0,100,100 doubles the image's top-left 100-pixel
	 * square.
	 */
	public boolean drawImage(Image a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, ImageObserver a9) {
		return g.drawImage(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9);
	}

	public boolean drawImage(Image a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, Color a9, ImageObserver a10) {
		return g.drawImage(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10);
	}

	/**
	 * Once disposed, the wrapped graphics can't be drawn with, through this wrapper or directly.
	 */
	public void dispose() {
		g.dispose();
	}

}
