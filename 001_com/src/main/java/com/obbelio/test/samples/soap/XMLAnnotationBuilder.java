/*
 * Declares the three XML fragments every annotation layer builder supplies.
 */
package com.obbelio.test.samples.soap;

public interface XMLAnnotationBuilder
{
    public String getXMLFeatureSet();
    public String getXMLTableInfo();
    public String getXMLRendition();
}
