package com.obbelio.map.geobase;

import java.io.File;
import java.util.Properties;

/**
 * basic command<br>
 * Input: set its properties, produce an output table
 */
interface JDBCTabWriterCommand {

    /**
     * @param properties contains the
     * query meta data, destination,
     * options of the query
     */
    void setProperties(Properties properties);

    /**
     * loads the layer, can consume
     * a lot of time
     * @param outputFile the table file to write
     * @throws Exception command run exception
     */
    void toFile(File outputFile)  throws Exception;

}
