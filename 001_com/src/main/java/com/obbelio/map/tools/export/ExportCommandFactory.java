package com.obbelio.map.tools.export;

import java.util.Map;

/**
 * The properties are passed on but never inspected, so every request gets a CSV export.
 */
public class ExportCommandFactory {

    /**
     * Create the ExportCommand for the given properties (always a CSV export)
     * 
     * @param properties properties to create the ExportCommand with
     * @return ExportCommand the created ExportCommand
     * @throws Exception
     */
    public static ExportCommand create(Map properties) throws Exception {
        ExportCommand expCommand = null;
        
        expCommand = new CSVExportCommand(properties);

        return expCommand;
    }

}
