/*
 * For each RasterTable in the workspace, checks every file it depends on and names those whose
 * extension is not in the allowed list, skipping ".tab" files. The allowed extensions come from
 * the "verifyRasterType.types" entry of the inherited verifyConfig, while the message text comes
 * from the verify bundle for the current locale. The file names are joined with ", " in place of
 * "{0}". The result is null when no file is flagged or when an exception occurs outside the
 * per-table handling.
 */
package com.obbelio.map.publisher.client.verify;

import com.obbelio.map.om.RasterTable;
import com.obbelio.map.om.Table;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyRasterType
    extends AbstractClientVerify {
    private static Log log = LogFactory.getLog(VerifyRasterType.class);

    public String verify() {
        try {
            ResourceBundle verifyMSG = ResourceBundle
                    .getBundle(
                        "com.obbelio.map.publisher.client.verify.verify",
                        locale);
            // The list is split on commas only, with no trimming, and extensions are lowercased
            // before the lookup, so entries must be lowercase with no spaces. For example,
            // "tif,jpg" accepts "photo.TIF", but "tif, jpg" rejects "x.jpg".
            List validTypes = Arrays.asList(verifyConfig.getString(
            "verifyRasterType.types").split("[,]"));
            String rasters = "";
            for (Table table : workspace.getTables()) {
                if(table instanceof RasterTable){
                    // A failure for one table is logged and the loop moves on, so the remaining
                    // tables are still checked.
                    try{
                        File []files = ((RasterTable)table).getAllFileDependencies();
                        for(File file : files){
                            //skip the .tab files
                            if(!getFileExt(file).equalsIgnoreCase("tab")){
                                if(! validTypes.contains(getFileExt(file)
                                        .toLowerCase())){
                                    if(rasters.length() > 0){
                                        rasters += ", ";
                                    }
                                    rasters += file.getName();
                                }
                            }
                        }
                    }catch(Exception e){
                        log.error("A file is missing", e);
                    }
                }
            }
            if (rasters.length() <= 0) {
                return null;
            }


            String message = verifyMSG.getString(
            "verifyRasterType.message");
            return message.replace("{0}", rasters);
        } catch (Exception e) {
            log.error("Unable to verify", e);
        }
        return null;
    }

    /**
     * Everything after the last dot, for example "a.b.tif" gives "tif". Returns an empty string
     * when there is no dot.
     */
    private String getFileExt(File file)
        throws IOException {
        String filename = file.getName();
        if (filename.indexOf(".") == -1) {
            return "";
        }
        return filename.substring( (filename.lastIndexOf(".") + 1));
    }
}
