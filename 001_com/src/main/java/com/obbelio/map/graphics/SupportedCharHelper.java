/*
 * Lists what a symbol picker can offer. For a font, it returns the character codes below 250 that
 * the font can display. For bitmaps, it returns the absolute paths of the image files in the
 * custom-symbols directory under the configured files home. Both results come back as Object
 * arrays of strings collected in a LinkedList, and a missing directory yields an empty array
 * rather than null.
 */
package com.obbelio.map.graphics;

import com.obbelio.locate.CustomSymbolLocator;
import com.obbelio.util.Tools;

import java.awt.Font;
import java.io.File;
import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SupportedCharHelper {

	private static Log log = LogFactory.getLog(SupportedCharHelper.class);
	
    public static Object[] getSupportedChar(String fontName) {
		
	Object[] shapes = null;
	
	 LinkedList list = new LinkedList();
     
     Font font = new Font(fontName, Font.PLAIN, 24);
     
     
	// A name containing this symbol-font marker is swapped for its Unicode variant, so the check
	// runs against that font instead of the one named.
	if (fontName.indexOf("MapInfo Symbols") != -1)
	{
		font = new Font("MapInfo Symbols Unicode", Font.PLAIN, 24);
	} 
     
      // Codes 0 to 249 are tested, and each displayable code is returned as its decimal text, such
      // as "65".
      for (int m=0; m < 250; m++) {
    	if (font.canDisplay((char)m))
    		list.add(m + "");	 
      }
      
      shapes = new String[list.size()];
      
      shapes = list.toArray();
      
      return shapes;
	}
    
    public static Object[] getSupportedBitmap() {
        
        Object[] bitmaps = new Object[0];

        LinkedList list = new LinkedList();
        
        File file = null;

        String filesHome = Tools.getString("filesHome") + File.separator;
        
        //
        //  custom symbols are read from the Custom directory
        //  located in the symbols directory
        //
        
        String pathToCustomSymbols = filesHome + "WEB-INF" + File.separator + "classes" + File.separator + "symbols" + File.separator + "Custom";
        log.debug("pathToCustomSymbols: " + pathToCustomSymbols );
                
        // The directory is tried with a trailing separator first, then without one.
        file = new File(pathToCustomSymbols + File.separator);
        if(!file.exists()) {
            file = new File(pathToCustomSymbols);
        }
        if(file.exists()) { 

            // Files come from the locator; subdirectories are skipped rather than searched.
            CustomSymbolLocator locator = new CustomSymbolLocator(file);
            
            File[] files = locator.listFiles();
            log.debug("CustomSymbols files.length: " + files.length );
  
                for (int i=0; i < files.length ; i++) {
                
                    file = files[i];
                    
                    if (!file.isDirectory()) { //no sub directory
                        if(isImageFile(file)) {
                            list.add(file.getAbsolutePath());
                        }
                    } // end if !isDirectory
                    
                }// end for
            
                bitmaps = new String[list.size()];
                
                bitmaps = list.toArray();
            
        } // end if file exists

        // An empty result, whether from a missing directory or from a directory with no images,
        // still returns a zero-length array and logs a warning that names the path.
        log.debug("# of SupportedBitmap: " + bitmaps.length );
        if(bitmaps.length == 0){
            log.warn("No support for bitmap. Check path to custom symbols: " + pathToCustomSymbols );
        }
        return bitmaps;
    }

    /**
     * Matches by substring, not by suffix, ignoring case, so "a.GIF.bak" passes. Names starting
     * with ".#" are rejected before any extension is checked.
     */
    private static boolean isImageFile(File file) {
        
        
        if( file.getName().startsWith(".#")){
            return false;
        } else if (file.getName().toLowerCase().indexOf(".gif") != -1 ){
            return true;
        } else if (file.getName().toLowerCase().indexOf(".jpg") != -1 ) {
            return true;
        }
       return false; 

    }


}
