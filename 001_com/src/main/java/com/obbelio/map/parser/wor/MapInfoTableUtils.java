/*
 * Settles the extension of a table path, switching between ".tab" and ".TAB" when the first guess
 * is not found on disk.
 */
package com.obbelio.map.parser.wor;

import java.io.File;

public class MapInfoTableUtils {

public static String verifyPathExtension(String pathname){
	
	// Appends ".tab" unless the name already ends in "tab" in any letter case.
	if(!pathname.toLowerCase().endsWith("tab")){
		pathname = pathname + ".tab";
	}
	File file = new File(pathname);
	// For a missing file the extension case is swapped; "roads" becomes "roads.tab", then
	// "roads.TAB", which is returned without checking it.
	if(!file.exists()){
		if(pathname.endsWith(".tab")){
			pathname = pathname.substring(0, pathname.length()-4);
			pathname = pathname +  ".TAB";
		}else if(pathname.endsWith(".TAB")){
			pathname = pathname.substring(0, pathname.length()-4);
			pathname = pathname +  ".tab";
		}
	}
	return pathname;
	
}
}
