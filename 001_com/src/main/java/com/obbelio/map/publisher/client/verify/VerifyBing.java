/*
 * Scans the workspace tables for a tile-server table whose file name contains the Bing base-layer
 * type, and returns the localized "verifyBing.message" if one is found. It returns null when there
 * is no such table or when any step throws.
 */
package com.obbelio.map.publisher.client.verify;

import com.obbelio.map.navigator.wsnav.BaseLayer;
import com.obbelio.map.om.Table;
import com.obbelio.map.parser.wor.MapInfoTable;

import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * VerifyBing.
 *
 */
public class VerifyBing extends AbstractClientVerify {

  /** The log. */
  private static Log log = LogFactory.getLog(VerifyTableType.class);

  private static String TYPE_TILESERVER = "tileserver";

  @Override
  public String verify() {
    try {
      Boolean bing = false;
      for (Table table : workspace.getTables()) {
        MapInfoTable mit = table.getMapInfoTable();
        String type = mit.getType();
        log.info("table type: " + type);
        // Type and file name are both compared in lower case, so "TileServer" matches
        // "tileserver".
        if (type.toLowerCase().contains(TYPE_TILESERVER)) {
          String fileName = mit.getFile().getName();
          if (fileName.toLowerCase().contains(BaseLayer.BASE_LAYER_TYPE_TILED_BING)) {
            bing = true;
          }
        }
      }
      // One matching table is enough to return the message; the loop still visits every table.
      if (!bing) {
        return null;
      }

      java.util.ResourceBundle verifyMSG =
          java.util.ResourceBundle.getBundle("com.obbelio.map.publisher.client.verify.verify", locale);

      return verifyMSG.getString("verifyBing.message");
    } catch (Exception e) {
      log.error("Unable to verify", e);
    }

    return null;
  }

}
