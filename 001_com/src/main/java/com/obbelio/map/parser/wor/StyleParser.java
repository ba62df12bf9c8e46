package com.obbelio.map.parser.wor;

import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.util.MapBasicStyleUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class StyleParser {
	private static Log log = LogFactory.getLog(StyleParser.class);

	
	/**
	 * Returns a <code>Matcher</code> instance for the passed in
	 * style name and a string that should match the style name.
	 * If the Matcher instance cannot be created then null is returned.
	 * 
	 * @param style - a MapInfo Style name
	 * @param targetString - a string containing the style attributes 
	 * @return a <code>Matcher</code> instance
	 */
	static Matcher getMatcher(String style, String targetString) {
		Matcher matcher = null;
		
		try {
			// The style name is inserted unescaped as regex text, and group 1 ends at the first
			// ')': "Pen (1,2,0)" gives "(1,2,0)". Matching ignores case.
			Pattern p = Pattern.compile(String.format("\\s*%s\\s(\\([^\\)]*\\))", style), Pattern.CASE_INSENSITIVE);
			matcher = p.matcher(targetString);
			
		} catch (Exception exception) {
			log.debug("Could not create a StyleMatcher for style: " + style + " / targetString: " + targetString);
			log.debug("getMatcher: " + exception.getMessage());
		}
		
		// Null when the pattern cannot be compiled, so callers must check before use.
		return matcher;
	} 
	
	/**
	 * Parses the passed in style and string and adds them to the VisualDescription instance.
	 * The style name is prepended to the attribute string and the result is parsed
	 * with com.obbelio.map.util.MapBasicStyleUtils.
	 * 
	 * @param style - a @see MapStyle
	 * @param attribString - a string containing the style attributes
	 * @param desc - a @see VisualDescription
	 */
	static void addStyle(MapStyle style, String attribString, VisualDescription desc) {
		// For example Pen with "(1,2,0)" gives "Pen (1,2,0)"; a null style throws here, outside
		// the try.
		String styleString = style.toString() + " " + attribString;
        
        try {
        	// A style that fails to parse is logged and skipped, leaving the description unchanged
        	// for it.
        	switch (style) {
    		case Pen:
    			desc.setPen(MapBasicStyleUtils.parsePen(styleString));
    			break;
    		case Brush:
    			desc.setBrush(MapBasicStyleUtils.parseBrush(styleString));
    			break;
    		case Symbol:
    			desc.setSymbol(MapBasicStyleUtils.parseSymbol(styleString));
    			break;
    		case Line:
    			desc.setLine(MapBasicStyleUtils.parseLine(styleString));
    			break;
    		case Font:
    			MapBasicStyleUtils.parseFont(styleString);
    			break; 
    		default:
    			log.debug("StyleMatcher attempted to parse an unknown object: " + style.toString());
    			break;
        	}
        } catch (Exception exception) {
        	log.debug("parseStyle: style=" + style.toString() + " Error attempting to parse object.");
        	// Ignore this style
        }
	}
	
	
}
