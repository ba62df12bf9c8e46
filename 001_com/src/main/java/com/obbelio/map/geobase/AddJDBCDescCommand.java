package com.obbelio.map.geobase;

public class AddJDBCDescCommand 
extends AbstractJDBCTabWriterCommand {
    
    /**
     * no extra information in a jdbc desc table
     */
    public void writeExtraMetaData()
    throws Exception {
    }

    /**
     * no extra information in a jdbc desc table
     */
    public void writeFeatureMetaData()
    throws Exception {
    }

}
