/*
 * Applies a symbol choice to the symbol kept in the session under sequenceid plus _temp_symbol,
 * then redirects to the symbol rendition page, adding errorMessage when one was set. The choice
 * comes from a typed image URL when no fontName is sent, or otherwise from a click on a 24-pixel
 * grid of custom bitmaps or font characters. Switching between a font-based and a bitmap-based
 * symbol replaces the session object with a new Symbol; otherwise the existing object is changed
 * in place.
 */
package com.obbelio.map.graphics;

import com.obbelio.map.om.Font;
import com.obbelio.map.om.Symbol;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SetShapeAction extends Action {
	private static Log log = LogFactory.getLog(SetShapeAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String sequenceid = request.getParameter("sequenceid");
		String action = request.getParameter("action");
		String target = request.getParameter("target");
		String errorMessage = null;
		// errorMessage stays null unless the URL branch sets one of its two codes.
		errorMessage = setSymbol(request, sequenceid, errorMessage);
		return getActionForward(mapping, sequenceid, action, target, errorMessage);
	}

	public ActionForward getActionForward(ActionMapping mapping, String sequenceid, String action, String target, String errorMessage) throws UnsupportedEncodingException {
		String path = mapping.findForward("map.graphics.SymbolRendition").getPath();
		path = path + "&sequenceid=" + sequenceid + "&action=" + URLEncoder.encode(action, "utf-8") + "&target=" + target;
		if(errorMessage != null) path = path + "&errorMessage="+errorMessage;
		return new ActionForward(path, true);
	}

	public String setSymbol(HttpServletRequest request, String sequenceid, String errorMessage) {
		Symbol symbol = (Symbol) request.getSession().getAttribute(sequenceid + "_temp_symbol");
		String fontName = request.getParameter("fontName");
		// With no fontName the request is taken as a URL choice, and symbolURL must then be
		// present because trim is called on it.
		if(fontName==null) {
			String symbolURL = request.getParameter("symbolURL");
			errorMessage = setURLBitmapName(symbolURL.trim(), symbol, sequenceid, request, errorMessage);
		} else {
			int x = Integer.parseInt(request.getParameter("shapeImage.x"));
			int y = Integer.parseInt(request.getParameter("shapeImage.y"));
			// The literal name "Custom symbols" selects the bitmap list instead of a font's
			// character list.
			if(fontName.equals("Custom symbols")) {
				setCustomBitmapName(fontName, x, y, symbol, sequenceid, request);
			} else {
				setShape(fontName, x, y, symbol, sequenceid, request);
			}			
		}
		return errorMessage;
	}
	

	private void setCustomBitmapName(String fontName, int x, int y, Symbol symbol, String sequenceid, HttpServletRequest request) {
		Object[] bitmaps = SupportedCharHelper.getSupportedBitmap();
		final int FEATURE_SIZE = 24;
		// Cells are 24 pixels with the grid offset by half a cell: x=60, y=30 gives column
		// |48|/24=2, line |18|/24=0, index 2. An x below 12 still maps to column 0 through abs.
		int column = Math.round(Math.abs(x - (FEATURE_SIZE / 2)) / FEATURE_SIZE);
		int line = Math.round(Math.abs(y - (FEATURE_SIZE / 2)) / FEATURE_SIZE);
		int index = line * 8 + column;
		try {
			String bitmap = (String)bitmaps[index];
			if(symbol.getFont()!=null) {
				//A font has been used to create the symbol previously
				createNewCustomSymbol(bitmap, symbol, sequenceid, request);
			} else {
				symbol.setBitmapName(bitmap);
			}			
		} catch(ArrayIndexOutOfBoundsException e) {
			log.debug("",e);
		}
	}
	
	private String setURLBitmapName(String symbolURL, Symbol symbol, String sequenceid, HttpServletRequest request, String errorMessage) {
		try {
			URL url = new URL(symbolURL.trim());
			// Schemes other than http and https are rejected through the same catch as unparsable
			// URLs, giving ERROR_MALFORMEDURLEXCEPTION.
			if(!"http".equalsIgnoreCase(url.getProtocol()) && !"https".equalsIgnoreCase(url.getProtocol())) throw new MalformedURLException(symbolURL);
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Image imgTest = toolkit.createImage(url);
			toolkit.prepareImage(imgTest, -1, -1, null);
			int bt = 0;
			//Wait until the image is fully loaded or has failed
			while ((bt & (ImageObserver.ALLBITS | ImageObserver.ABORT | ImageObserver.ERROR)) == 0) {
			   bt = toolkit.checkImage(imgTest, -1, -1, null);
			   // Polls every 100 ms with no upper bound on the wait. An interrupt is swallowed and
			   // polling continues.
			   try { Thread.sleep(100); } catch (InterruptedException e) { }
			}
			// ABORT or ERROR means the URL gave no loadable image, so ERROR_URL_NOT_IMAGE_FILE is
			// returned and the symbol is left as it was.
			if((bt & (ImageObserver.ABORT | ImageObserver.ERROR)) != 0) {
				errorMessage = "ERROR_URL_NOT_IMAGE_FILE";
				log.info("Can't load image : " + symbolURL);
			} else {
				if(symbol.getFont()!=null) {
					//A font has been used to create the symbol previously
					createNewCustomSymbol(symbolURL, symbol, sequenceid, request);
				} else {
					symbol.setBitmapName(symbolURL);
				}			
			}
		} catch (MalformedURLException e) {
			errorMessage = "ERROR_MALFORMEDURLEXCEPTION";
			log.error("",e);
		}
		return errorMessage;
	}	

	private void createNewCustomSymbol(String bitmap, Symbol symbol, String sequenceid, HttpServletRequest request) {
		// The new symbol copies only color, size and custom style and drops the old font and
		// shape. It replaces the session entry, so later reads of the attribute see it.
		Symbol newSymbol = new Symbol();
		newSymbol.setBitmapName(bitmap);
		newSymbol.setColor(symbol.getColor());
		newSymbol.setSize(symbol.getSize());
		newSymbol.setCustomStyle(symbol.getCustomStyle());
		request.getSession().setAttribute(sequenceid + "_temp_symbol", newSymbol);		
	}	
	
	private void setShape(String fontName, int x, int y, Symbol symbol, String sequenceid, HttpServletRequest request) {
		Object[] shapes = SupportedCharHelper.getSupportedChar(fontName);
		final int FEATURE_SIZE = 24;
		int column = Math.round(Math.abs(x - (FEATURE_SIZE / 2)) / FEATURE_SIZE);
		int line = Math.round(Math.abs(y - (FEATURE_SIZE / 2)) / FEATURE_SIZE);
		int index = line * 8 + column;
		try {
			String shp = (String)shapes[index];
			// Choosing a font character clears the compatible flag on the symbol being edited.
			if(symbol.isCompatible()) symbol.setCompatible(false);
			// A MapInfo name is cut before the word Unicode, so such a name must contain it or
			// substring throws StringIndexOutOfBoundsException. One resulting name is then
			// rewritten to "MapInfo Symbols".
			if(fontName.indexOf("MapInfo")!= -1) {
				fontName = fontName.substring(0,fontName.indexOf("Unicode")).trim();
				if(fontName.equals("MapInfo S_ymbols")) fontName="MapInfo Symbols";
			}
			if(symbol.getBitmapName()!=null) {
				//Bitmap have been used to create previously the symbol
				createNewFontSymbol(fontName.trim(), shp, symbol, sequenceid, request);
			} else {
				// The in-place change needs the symbol to already carry a Font, and shp is parsed
				// as an integer shape code.
				symbol.getFont().setDescription(fontName.trim());
				symbol.setShape(Integer.parseInt(shp));
			}			
		} catch(ArrayIndexOutOfBoundsException e) {
			log.debug("",e);
		}
	}

	private void createNewFontSymbol(String fontName, String shape, Symbol symbol, String sequenceid, HttpServletRequest request) {
		// The new Font gets the symbol's custom style and 0 as its third argument, and the bitmap
		// name is not carried over.
		Symbol newSymbol = new Symbol(Integer.parseInt(shape), symbol.getColor(), symbol.getSize(), new Font(fontName, symbol.getCustomStyle(), 0), symbol.getCustomStyle());
		request.getSession().setAttribute(sequenceid + "_temp_symbol", newSymbol);		
	}
}
