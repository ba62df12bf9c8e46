package com.obbelio.map.geobase;

import com.obbelio.map.parser.wor.MapInfoTable;
import com.zalberio.mapj.FeatureLayer;

import java.util.List;
import java.util.Properties;

/**
 * should not be here !!!
 */
public interface HelperCommand {

    /**
     * set properties will trigger other method calls to find the rest
     * @param dbConnectionProperties two properties used [table], or [sql], [table]
     * @throws Exception
     */
    void setProperties(Properties dbConnectionProperties) throws Exception;

    /**
     * @return select clause
     */
    String buildSelect();

    /**
     * should not load the layer
     */
    FeatureLayer getLayer() throws Exception;

    /**
     * loads the layer and test it
     * @throws Exception
     */
    void testLayer() throws Exception;

    /**
     * used properties : [GetColumns]template.host.dbname, or throws is not available<br>
     * [GetColumns]jdbc.dbname [GetColumns]connection.string
     * @return null if database no available
     * @throws Exception
     */
    List getColumns() throws Exception;
    
    /**
     * similar to above but numbers only
     */
    List getNumericColumns() throws Exception;
    
    /**
     * the list of selected columns
     * @return Never null
     */
    List getSelectedColumns() throws Exception;

    /**
     * load MIConnection's properties to initialise the helper command
     * @param properties
     * @param mit
     */
    void loadExtraColumns(Properties properties, MapInfoTable mit);

    /**
     * createURLString
     * @return createURLString
     */
    String createURLString();
    
}
