/*
 * Runs as a periodic job that goes through every stored session record and removes the ones that
 * are no longer wanted. A record is removed when its directory is missing or it is marked invalid;
 * a LOCAL or SEND_TO_FRIEND record is also removed once its age since creation exceeds the
 * configured duration. Valid SHARABLE records whose directory exists are never removed here. Each
 * removal runs as SYSTEM_ADMINISTRATOR and is written to the OperationLogger with its outcome.
 */
package com.obbelio.map.session;

import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.log.OperationLogger;
import com.obbelio.map.server.AbstractPeriodicElement;
import com.obbelio.util.Tools;

import java.security.Principal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionInfoCleaner extends AbstractPeriodicElement {
  private static final Log log = LogFactory.getLog(SessionInfoCleaner.class);
  /**
   * The duration in milliseconds comes from the "SessionInfo.duration.time" property, with a
   * default string, and is read once when the class is loaded; a non-numeric value makes parseLong
   * throw during class initialisation.
   */
  private static final long duration = Long.parseLong(Tools.getString(
      "SessionInfo.duration.time", "604800000"));

  @Override
  public void execute() {
    try {
      Iterator iterator = SessionInfo.getSessionInfo();
      while (iterator.hasNext()) {
        SessionInfo si = (SessionInfo) iterator.next();
        if (!si.getRelatedDirectory().exists()) {
          deleteSessionInfo(si);
        } else if (!si.isValid()) {
          deleteSessionInfo(si);
        } else if (si.getSessionInfoType().equals(SessionInfoType.LOCAL)
            || si.getSessionInfoType().equals(SessionInfoType.SEND_TO_FRIEND)) {
          // Age is measured from the creation date, not the last access; for example, with a
          // duration of 1000, a record created 5000 ms ago is deleted because 5000 > 1000.
          if ((System.currentTimeMillis() - si.getDateCreation().getTime()) > duration) {
            deleteSessionInfo(si);
          }
        }
      }
    } catch (Exception e) {
      log.error("", e);
    }
  }

  static void deleteSessionInfo(SessionInfo si) {
    Principal caller = PrincipalImpl.SYSTEM_ADMINISTRATOR;
    boolean error = false;

    try {
      si.delete(caller);
    } catch (Exception e) {
      log.error("", e);
      error = true;
    }

    // The record's fields are logged whether or not the deletion succeeded, with "yes" or "no" as
    // the outcome.
    Map map = new HashMap();
    map.put("sessionInfoId", si.getSessionInfoId() + "");
    map.put("name", si.getName());
    map.put("description", si.getDescription());
    map.put("dateCreation", si.getDateCreation() + "");
    map.put("dateLastAccess", si.getDateLastAccess() + "");
    map.put("workspaceKey", si.getWorkspaceKey());
    map.put("sessionInfoType", si.getSessionInfoType());
    map.put("valid", si.isValid() + "");
    OperationLogger ol = OperationLogger.getLogger();
    ol.log("DeleteSessionInfo", caller, error ? "no" : "yes", map);
  }
}
