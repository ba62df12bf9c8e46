package com.obbelio.map.geobase;

import java.io.File;
import java.util.Properties;

/**
 * comande qui ecrit les information XY dans le fichier tab de l'acces a la ressource.
 */
public class AddJDBCXYCommand
extends AbstractJDBCTabWriterCommand {
    
    private Properties properties = new Properties();
    private File file;

    public AddJDBCXYCommand() {}
    
    /**
     * ecrire dans le buffer <code>pw</code> les information de XY.
     */
    public void writeExtraMetaData()
    throws Exception {
        pw.println( "\"\\KOREM\\JDBC\\XY\" = \"\"");
        if (getProperty("xcolumn") != null && ( !getProperty("xcolumn").equals(""))) {
            pw.println( "\"\\KOREM\\JDBC\\XY\\XColumn\" = \"" + getProperty("xcolumn") + "\"");
        }
        if (getProperty("ycolumn") != null && ( !getProperty("ycolumn").equals(""))) {
            pw.println( "\"\\KOREM\\JDBC\\XY\\YColumn\" = \"" + getProperty("ycolumn") + "\"");
        }        
    }
    
}
