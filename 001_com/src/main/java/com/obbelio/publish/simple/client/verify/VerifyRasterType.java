/*
 * Checks every file that each raster table in the workspace depends on against a configured list
 * of allowed extensions, and reports the names of the files that are not on it. The result is null
 * when all files pass or when an outer failure is logged. Otherwise it is the configured message
 * with {0} replaced by the comma-separated file names.
 */
package com.obbelio.publish.simple.client.verify;

import com.obbelio.map.om.RasterTable;
import com.obbelio.map.om.Table;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Raster images may only be of the configured types
 *
 */
public class VerifyRasterType extends AbstractClientVerify {
    private static Log log = LogFactory.getLog(VerifyRasterType.class);

    public String verify() {
        try {
            // The types setting is split on commas only, so an entry matches only when it is
            // written in lower case with no surrounding spaces, as in tif,jpg.
            List validTypes = Arrays.asList(verifyConfig.getString("verifyRasterType.types").split("[,]"));
            String rasters = "";
            for (Table table : workspace.getTables()) {
                if (table instanceof RasterTable) {
                    // A failure on one raster table is logged and skips only that table.
                    try {
                        File[] files = ((RasterTable) table).getAllFileDependencies();
                        for (File file : files) {
                            // Files with a tab extension, in any case, are skipped and never
                            // checked against the list.
                            if (!getFileExt(file).equalsIgnoreCase("tab")) {
                                if (!validTypes.contains(getFileExt(file).toLowerCase())) {
                                    if (rasters.length() > 0) {
                                        rasters += ", ";
                                    }
                                    rasters += file.getName();
                                }
                            }
                        }
                    } catch (Exception e) {
                        //handle the case where the API does not handle raster tables
                        //which have one or more of their associated files missing.
                        log.error("A file is missing", e);
                    }
                }
            }
            if (rasters.length() > 0) {
                String message = verifyConfig.getString("verifyRasterType.message");

                return message.replace("{0}", rasters);

            }
        } catch (Exception e) {
            log.error("Unable to verify", e);
        }
        return null;
    }
}
