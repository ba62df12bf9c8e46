/*
 * Test entry point that fills the session with a brush, pen, symbol or font under a new random
 * sequenceid and then redirects to the style selector. execute sets the preferred locale from
 * lang. It builds objects either from comma-separated definition parameters, through the build
 * helpers, or from fixed samples chosen by type. Each object is stored under "<sequenceid>_brush",
 * "_pen", "_symbol" or "_font", the same keys StyleSelectorInitAction reads to pick the rendition
 * page.
 */
package com.obbelio.map.graphics;

import com.obbelio.map.om.Brush;
import com.obbelio.map.om.Font;
import com.obbelio.map.om.Pen;
import com.obbelio.map.om.Symbol;
import com.obbelio.util.Tools;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class StyleSelectorTestInitAction extends Action {
    public ActionForward execute(ActionMapping mapping, 
            ActionForm form, 
            HttpServletRequest request, 
            HttpServletResponse response)
            throws java.io.IOException, javax.servlet.ServletException {

    HttpSession session = request.getSession();
    
    String lang = request.getParameter("lang");
    
    // With no lang parameter the locale falls back to French, and the country is always "ca".
    if (lang == null)
    	lang = "fr";
    
    Locale locale = new Locale(lang, "ca");
    session.setAttribute("preferredLocale", locale);
    
    Random random = new Random();
    
    // A random long gives each test run its own key prefix within the same session. It may be
    // negative, e.g. "-42_symbol", which still works as a key and as a query value.
    long sequenceid = random.nextLong();
    
    String type = request.getParameter("type");
    if (type == null)
    	type = "";
    String path = "";
    
    String brushDef = request.getParameter("brushDef");
    String penDef = request.getParameter("penDef");
    String symbolDef = request.getParameter("symbolDef");
    String fontDef = request.getParameter("fontDef");
    
    
    // Precedence: brushDef comes first (with penDef added when both are given), then penDef,
    // symbolDef and fontDef. The type parameter is consulted only when none of these definitions
    // is present.
    if (brushDef != null ) {
    	// check if pen as well
    	if (penDef != null) {
    		buildBrush(brushDef, session, sequenceid);
    		buildPen(penDef, session, sequenceid);
    	}
    	else 
    		buildBrush(brushDef, session, sequenceid);
    }
    else {
    	if (penDef != null) {
    		buildPen(penDef, session, sequenceid);
    	}	
    	else if (symbolDef != null) {
    		buildSymbol(symbolDef, session, sequenceid);
    	}
        else if (fontDef != null) {
            buildFont(fontDef, session, sequenceid);
        }
    	else if (type.equals("stroke")) {
    		Pen pen = new Pen(1, 26, 255);
    		session.setAttribute(sequenceid + "_pen", pen);
    	}
    	else if (type.equals("region")) {
    		Brush brush = new Brush(22,0xff0000,0xffffb0);
    		Pen pen = new Pen(1, 26, 255);
    		session.setAttribute(sequenceid + "_brush", brush );
    		session.setAttribute(sequenceid + "_pen", pen);
    	}
    	else if (type.equals("brush")) {
    		Brush brush = new Brush(22,0xff0000,0xffffb0);
    		session.setAttribute(sequenceid + "_brush", brush );
    	}
    	else if (type.equals("symbol")) {
            Symbol symbol = new Symbol(40, 0x800080, 24);
            // The symbol's font style and its Font are given the same style value, matching how
            // SetSymbolStyleAction keeps them equal.
            symbol.setFontStyle(48);
            symbol.setFont(new Font("MapInfo Transportation", 48,0));
    		session.setAttribute(sequenceid + "_symbol", symbol);
    		
    	}
    	else if (type.equals("compatible")) {
    		//flagged as compatible
    		//ie existing symbol
    		Symbol symbol = new Symbol(34, 0, 14);
    		session.setAttribute(sequenceid + "_symbol", symbol);
    	}    	
    	else if (type.equals("url")) {

    		Symbol symbol = new Symbol();
    		symbol.setBitmapName("http://www.company.example/img/fiche/2_fiche/2_RES-MapBasic_fr.gif");
    		symbol.setColor(0xff0000);
    		symbol.setSize(36);
    		symbol.setCustomStyle(0);
    		session.setAttribute(sequenceid + "_symbol", symbol);
    		
    	}
    	else if (type.equals("font1")) {
    		Font font = new Font("Garamond", 7,14, 0x800080);
            session.setAttribute(sequenceid + "_font", font);
    	}
        else if (type.equals("font2")) {
            Font font = new Font("Arial", 1/*style*/ + 256/*dropshadow*/,12, 0/*angle*/, 0xff0000 /*color*/);
            session.setAttribute(sequenceid + "_font", font);
        }
    	else { 
    		Symbol symbol = new Symbol();
    		
    		symbol.setBitmapName("GOLF1-32.gif");
    		symbol.setColor(0xff0000);
    		symbol.setSize(36);
    		symbol.setCustomStyle(0);
    		session.setAttribute(sequenceid + "_symbol", symbol);
    	}
    	
    } //end else path
    
	
	// Whatever the branches did, the path is always the success forward, and "?" starts the query
	// here.
	path = mapping.findForward("map.graphics.StyleSelectorTestInit.succes").getPath();
	
	// action is encoded here and encoded again when it is appended below, so once the container
	// decodes the query the action parameter is still URL-encoded.
	String action = URLEncoder.encode("/ui/tests/map/graphics/StyleSelectorResults.jsp?style=1", "utf-8");
	// A target parameter is required, because URLEncoder.encode throws NullPointerException on
	// null.
	String target = URLEncoder.encode(request.getParameter("target"), "utf-8");
	
	path = path + "?sequenceid=" + sequenceid + "&action=" + URLEncoder.encode(action, "utf-8") + "&target=" + target;
	//
	// create a redirect forward carrying the extra parameters
	//
	return new ActionForward(path, true); 
}

/**
 * Reads pattern, color and size as the first three comma-separated tokens, e.g. "21, 255,16777104"
 * gives Brush(21, 255, 16777104). Values must be decimal, since Integer.parseInt rejects a "0x"
 * prefix. Fewer than three tokens throws NoSuchElementException, and extra tokens are ignored.
 */
private void buildBrush(String def, HttpSession session, long sequenceid) {

	//brushDef=21, 0x0000ff,0xffff90
	
	
	 StringTokenizer st = new StringTokenizer(def, ",");
	 
	 int p = Integer.parseInt(st.nextToken().trim());
	 int c =  Integer.parseInt(st.nextToken().trim());
	 int s =  Integer.parseInt(st.nextToken().trim());
	 
	 Brush brush = new Brush(p, c, s);
	 session.setAttribute(sequenceid + "_brush", brush);
	

}

/**
 * Reads width, pattern and color in that order, e.g. "1,2,0" gives Pen(1, 2, 0). Tokens are
 * trimmed before parsing.
 */
private void buildPen(String def, HttpSession session, long sequenceid) {

	// penDef=pen.getWidth() + "," + pen.getPattern() + "," + pen.getColor()+ "\']\'";
	
	 StringTokenizer st = new StringTokenizer(def, ",");
	 
	 int t = Integer.parseInt(st.nextToken().trim());
	 int p =  Integer.parseInt(st.nextToken().trim());
	 int c =  Integer.parseInt(st.nextToken().trim());
	 
	 Pen pen = new Pen(t, p, c);
	 session.setAttribute(sequenceid + "_pen", pen);
	

}
/**
 * The token count selects the format. Three fields are shape, color and size. Four fields are a
 * bitmap name, color, size and custom style. Six fields add a font name, font style and rotation.
 * Any other count stores nothing, so StyleSelectorInitAction finds no object for this sequenceid.
 */
private void buildSymbol(String def, HttpSession session, long sequenceid) {
   
   // not CUSTOM symbol -- SymbolDef = symbol.getShape() + "," + symbol.getColor() + "," + symbol.getSize()
   
   // CUSTOM symbol ---- symbol.getBitmapName()+ "," symbol.getColor() + "," symbol.getSize() + "," symbol.getCustomStyle()
    
    // MAPINFO SYMBOL ---- symbol.getShape() + "," + symbol.getColor() + ", " + symbol.getSize() + ", " + symbol.getFont().getName()+ ", " + symbol.getFontStyle() + ", " + symbol.getRotation();
    
    
     StringTokenizer st = new StringTokenizer(def, ",");
    
     if (st.countTokens() == 3) {
	        int sh = Integer.parseInt(st.nextToken().trim());
	        int c =  Integer.parseInt(st.nextToken().trim());
	        int s =  Integer.parseInt(st.nextToken().trim());
	        
	        // The shape is stored one higher than given, e.g. "34,0,14" gives shape 35, the same
	        // offset SetSymbolStyleAction applies to compatible symbols.
	        Symbol symbol = new Symbol(sh+1, c, s);
	        session.setAttribute(sequenceid + "_symbol", symbol);
     }
     else if (st.countTokens() == 4) {
    	 String name = st.nextToken().trim();
    	 int c =  Integer.parseInt(st.nextToken().trim());
    	 int s =  Integer.parseInt(st.nextToken().trim());
    	 int cs = Integer.parseInt(st.nextToken().trim());
    	 Symbol symbol = new Symbol();
    	 // Double quotes around the bitmap name are removed before it is stored.
    	 symbol.setBitmapName(Tools.replace(name, "\"","").trim());
    	 symbol.setColor(c);
         symbol.setSize(s);
         symbol.setCustomStyle(cs);
         session.setAttribute(sequenceid + "_symbol", symbol);
    	
     }
     else if (st.countTokens() == 6) {
    	    int sh = Integer.parseInt(st.nextToken().trim());
	        int c =  Integer.parseInt(st.nextToken().trim());
	        int s =  Integer.parseInt(st.nextToken().trim());
	        
	        String fontName = st.nextToken().trim();
	        int fs = Integer.parseInt(st.nextToken().trim());
	        int r = Integer.parseInt(st.nextToken().trim());
	        
	        // Unlike the three-field form, the shape is used as given here.
	        Symbol symbol = new Symbol(sh, c, s);
	        symbol.setFontStyle(fs);
	        
	        // The same fs value sets the symbol's font style and the Font's style, and r is passed
	        // as the Font's third argument.
	        symbol.setFont(new com.obbelio.map.om.Font(Tools.replace(fontName, "\"","").trim(), fs, r));
	        
	        session.setAttribute(sequenceid + "_symbol", symbol);
     }
	
}

private void buildFont(String params, HttpSession session, long sequenceid) {
     //String fontDef = "\"" + font.getFamilyName() + "\"," + font.getStyle() +  "," +  font.getCharHeight() + "," +  font.getRotation()  + "," + font.getFontColor() + "\']\'";
    params = params.substring(1, params.length());
    StringTokenizer st = new StringTokenizer(params, ",");
    Font font;
    int forecolor;
    int backcolor;
    int size;
    String description;
    int style;
    // Four tokens give name, style, size and fore color, and five add a back color. Any other
    // count stores no font. Numeric tokens are not trimmed, so a value with a leading space such
    // as " 12" makes parseInt throw.
    int nbTokens = st.countTokens();
    if(nbTokens == 4) {
        description = st.nextToken(",");
        description = Tools.replace(description, "\"","");
        style = Integer.parseInt(st.nextToken(","));
        size = Integer.parseInt(st.nextToken(","));
        forecolor =  Integer.parseInt(st.nextToken(","));
        font = new Font(description.trim(), style,size, forecolor);
        session.setAttribute(sequenceid + "_font", font);
    } else if(nbTokens == 5){
        description = st.nextToken(",");
        description = Tools.replace(description, "\"","");
        style = Integer.parseInt(st.nextToken(","));
        size = Integer.parseInt(st.nextToken(","));
        forecolor =  Integer.parseInt(st.nextToken(","));
        backcolor =  Integer.parseInt(st.nextToken(","));
        font = new Font(description.trim(), style,size, forecolor, backcolor);
        session.setAttribute(sequenceid + "_font", font);
    }

}

}
