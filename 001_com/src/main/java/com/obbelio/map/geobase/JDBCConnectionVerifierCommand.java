/*
 * Checks whether a table file can really be opened and queried, and records the answer in a flag.
 * The caller sets the file with setFile, calls execute, and then reads isWorking. execute builds a
 * ServerContext on the file's parent folder and creates a Table. It loads the table into a fresh
 * MapJ as the layer "verify", reads its table info, and runs a searchAll whose FeatureSet is
 * disposed afterwards. Any exception while loading or searching is logged and turns the flag false
 * instead of reaching the caller.
 */
package com.obbelio.map.geobase;

import com.obbelio.map.loader.TabLoaderFactory;
import com.obbelio.map.om.ServerContext;
import com.obbelio.map.om.Table;
import com.obbelio.servlets.Command;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JDBCConnectionVerifierCommand implements Command {

    private static Log log = LogFactory.getLog(JDBCConnectionVerifierCommand.class);

    private File file = null;

    /**
     * Stays false until execute succeeds; a later failing execute sets it back to false.
     */
    private boolean working = false;

    /**
     * must set file before call to execute
     * @return true if file!=null
     */
    public boolean isReadyToCallExecute() {
        if (this.file != null) {
            return true;
        }
        return false;
    }

    /**
     * <br>Implementation note :
     * <br>The method isWorking is available to get the
     * result.
     * <br>ServerContext is kept in the method.
     * Manual pooling is not this method duty
     */

    public void execute() throws Exception {
        // Without a file, execute throws before touching the context or the flag.
        if (!isReadyToCallExecute()) throw new IOException("command not ready");

        ServerContext sc = new ServerContext(file.getParentFile());
        // Runs outside the try, so a failure to create the table reaches the caller and does not
        // change working.
        Table table  = sc.getTableFactory().createTable(file);
        try {
            FeatureLayer fl = TabLoaderFactory.createTabLoader(table).load(new MapJ(), "verify");

            // test the layer
            fl.getTableInfo();

            FeatureSet fs = null;
            try {
                // Searches the whole layer with an empty column list, only to prove that a query
                // can run.
                fs = fl.searchAll(new Vector(),
                        new QueryParams(true, false, false, false, false, SearchType.mbr));
            }
            finally {
                // The null check covers a searchAll that throws before fs is assigned; the finally
                // disposes the set even if a later step fails.
                if (fs !=null) fs.dispose();
            }

            this.working = true;
        }
        catch (Exception ex) {
            // The error is logged and not rethrown; the outcome is reported only through
            // isWorking.
            log.error("", ex);
            this.working = false;
        }
    }

    public void reset() {
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isWorking() {
        return working;
    }
}
