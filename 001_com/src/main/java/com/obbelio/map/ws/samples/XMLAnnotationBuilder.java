package com.obbelio.map.ws.samples;

/**
 * Annotation builder.
 */
public interface XMLAnnotationBuilder {

	/**
	 * Get XML feature set of features to be added on the Map as an annotation.
	 */
	public String getXMLFeatureSet();

	/**
	 * Get XML feature renditions.
	 */
	public String getXMLRendition();

	/**
	 * Get XML table informations.
	 */
	public String getXMLTableInfo();

}
