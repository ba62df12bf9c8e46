/*
 * Draws a signature in the bottom-right corner of the given area. An optional image sits flush in
 * the corner, and an optional name is drawn to its left in 9-point bold sans-serif black, outlined
 * in white. The name's width and descent are cached across paints and reset when the name changes.
 */
package com.obbelio.map.navigator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

public class Signature {

		private String signatureName = null;
		private Image signatureImage = null;
		private int widthName = -1;
		private int heigthName = -1;
		private Font font = new Font("SansSerif",Font.BOLD,9);

	    public void paint(Graphics g,Dimension d) {
	    	int x = d.width;
	    	int y = d.height;
	    	if(signatureImage != null) {
	    		// Image.getWidth(null) returns -1 while the image's size is not yet known, which
	    		// shifts the image one pixel right of where it would sit once loaded.
	    		x -= signatureImage.getWidth(null);
	   	    	int imageY = y - signatureImage.getHeight(null);
	   	    	g.drawImage(signatureImage, x, imageY, null);
	    	}

	    	if(signatureName != null && !signatureName.equals("")) {
	    		Font oldFont = g.getFont();
	    		g.setFont(font);
		    	// Width and descent are measured once per name, with the signature font, and cached. -1
		    	// means not yet measured.
		    	if(widthName == -1) {
		    		FontMetrics fontMetrics = g.getFontMetrics();
		    		widthName = fontMetrics.stringWidth(signatureName);
		    		heigthName = fontMetrics.getMaxDescent();
		    	}
		    	// The name ends 2 pixels left of the image. For example, width 200, a 50-pixel
		    	// image and a 40-pixel name give x = 200 - 50 - 40 - 2 = 108.
		    	x = x - widthName - 2;
		    	y -= heigthName;
		    	//Draw Border
		    	g.setColor(Color.white);
		    	// These six one-pixel offsets in white, drawn before the black text, form the
		    	// outline that keeps the name readable on any background.
		    	g.drawString(signatureName,x-1,y-1);
		    	g.drawString(signatureName,x+1,y-1);
		    	g.drawString(signatureName,x+1,y+1);
		    	g.drawString(signatureName,x-1,y+1);
		    	g.drawString(signatureName,x,y+1);
		    	g.drawString(signatureName,x,y-1);
		    	//Draw Text
		    	g.setColor(Color.black);
		    	g.drawString(signatureName,x,y);
		    	// Only the font is restored; the graphics color is left black for the caller.
		    	g.setFont(oldFont);
	    	}
	    }

		public String getSignatureName() {
			return signatureName;
		}

		public void setSignatureName(String signatureName) {
			this.signatureName = signatureName;
			// Resetting the cached width forces the new name to be measured on the next paint.
			this.widthName = -1;
		}

		public Image getSignatureImage() {
			return signatureImage;
		}

		public void setSignatureImage(Image signatureImage) {
			this.signatureImage = signatureImage;
		}

}
