/*
 * Creates a GetFeatureSetCommand holding the given properties; the caller must still set the map
 * wrapper and layer ID.
 */
package com.obbelio.map.tools.export;

import java.util.Map;

public class GetFeatureSetCommandFactory {

    public static GetFeatureSetCommand create(Map properties) throws Exception{

        GetFeatureSetCommand fsCommand = null;

        fsCommand = new GetFeatureSetCommand(properties);

        return fsCommand;
    }
}
