package com.obbelio.map.tools.saveas;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Image formats the save-as tool can offer. The constant name is the identifier used in property
 * keys and in the supported-formats bundle entry.
 */
public enum SaveAsFormat {
	
	//mimeType, fileExtension
	Bmp("image/bmp", "bmp"),
	Gif("image/gif", "gif"),
	Jpeg("image/jpeg", "jpeg"),
	Png("image/png", "png"),
	Tiff("image/tiff", "tiff"),
	Wbmp("image/wbmp", "wbmp"),
	XAnymap("image/x-portable-anymap", "pnm"),
	XBitmap("image/x-portable-bitmap", "pbm"),
	XGraymap("image/x-portable-graymap", "pgm"),
	XPixmap("image/x-portable-pixmap", "ppm"),
	/**
	 * XPng shares the png extension with Png; getByMimeType returns it only for image/x-png.
	 */
	XPng("image/x-png", "png"),
	;
	
	private final String mimeType;
	private final String extension;

	private static final String propertyPrefix = "save_as.format.";
	private static final String bundlePrefix = "file.format.";
	
	
	private SaveAsFormat(String mimeType, String ext) {
		this.mimeType = mimeType;
		this.extension = ext;
	}
	
	
	/**
	 * Example : "image/bmp"
	 * @return the mimeType linked to this format 
	 */
	public String getMimeType() {
		
        return mimeType;
    }
	
	
	public static SaveAsFormat getByMimeType(String mimeType) throws IllegalArgumentException {
		
		// Case-insensitive match in declaration order, first hit wins. A null or unknown type
		// throws IllegalArgumentException.
		for (SaveAsFormat format : SaveAsFormat.values()) {
			
			if (format.getMimeType().equalsIgnoreCase(mimeType)) {
				
				return format;
			}
		}
		throw new IllegalArgumentException("MimeType: '"+ mimeType + "' is not a valid value");
	}
	
	
	/**
	 * Example: "save_as.format.Bmp"
	 * @return the key linking this format to a boolean 'Supported' 
	 */
	public String getPropertyKey() {
		
		return propertyPrefix + this.toString();
	}
	
	
	public static SaveAsFormat getByPropertyKey(String propertyKey) throws IllegalArgumentException {
        
		// Every occurrence of the prefix is stripped, then the name must match a constant exactly:
		// "save_as.format.Png" and a bare "Png" both give Png. A null key throws
		// NullPointerException.
		String name = propertyKey.replace(propertyPrefix, "");
		return SaveAsFormat.valueOf(name);
    }

	
	/**
	 * Example: "file.format.Bmp"
	 * @return the key in local bundle linking this format to file type name
	 */
	public String getBundleKey() {
		
		return bundlePrefix + this.toString();
	}
	
	
	/**
	 * @return the file extension linked to this format
	 */
	public String getExtension() {
		
		return extension;
	}

	
	/**
	 * Search, in the order of their listing in the given bundle entry, which formats are supported.
	 * @param bundle
	 * @param key
	 * @param regexSplit
	 * @return the list of SaveAsFormat supported in the same order as in the config.
	 */
	public static List<SaveAsFormat> getFileFormatSupported(String bundle, String key, String regexSplit) {
		
		List<SaveAsFormat> list = new ArrayList<SaveAsFormat>();
		// A missing bundle or key throws MissingResourceException.
		ResourceBundle rb = ResourceBundle.getBundle(bundle);
		String formatSupported = rb.getString(key);
            
        //Check if format are in the right format
        for (String format : formatSupported.split(regexSplit)) {
        	
            try {
				// Names are case-sensitive and not trimmed, so "Png; Gif" split on ";" yields only
				// Png. A repeated name is added twice.
				list.add(SaveAsFormat.valueOf(format));
			} 
            catch (IllegalArgumentException e) {
            	
				//Ignore unknown format names in the bundle entry
			}
        }
        return list;
	}
}
