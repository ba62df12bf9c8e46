package com.obbelio.map.tools.export;

import com.zalberio.dp.FeatureSet;

import java.io.PrintWriter;

/**
 * An export format writes a feature set to a writer and supplies the MIME type and the download
 * file name.
 */
public interface ExportCommand {

    /**
     * Request parameters that share this name's prefix up to and including the underscore are
     * collected as export properties.
     */
    public static final String PROPERTY_FILENAME = "expProperty_fileName";

    public void export(PrintWriter writer) throws Exception;

    /**
     * This function is used to set the MapInfo FeatureSet to be exported
     *
     * @param featureSet MapInfo FeatureSet to be exported
     */
    public void setFeatureSet(FeatureSet featureSet);


    public String getMIMEType();
    public String getFileName();

}
