/*
 * Save listener that copies access-control entries to a workspace saved as a copy of another.
 * Nothing happens before the save. After it, the ACLs for both workspace keys are loaded from the
 * statistics data source, and every old entry is cloned into the new ACL.
 */
package com.obbelio.map.navigator;

import com.obbelio.acl.AclFactory;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.session.SaveListener;
import com.obbelio.util.StringUtil;

import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.util.Enumeration;

public class CopyDeploymentParameters implements SaveListener {
  
  private Principal principal = null;
  
  public CopyDeploymentParameters(Principal principal) {
    this.principal = principal;
  }

  public boolean beginSave(MapWrapper mapWrapper) throws Exception {
    return true;
  }

  public boolean endSave(MapWrapper mapWrapper) throws Exception {

    // Requires the workspace context to hold the source wrapper under oldMapWrapper; without it
    // the next key lookup throws a NullPointerException.
    MapWrapper oldMapWrapper = (MapWrapper)mapWrapper.getWorkspace().getContext().getAttribute("oldMapWrapper");
    String newWorkspaceKey = mapWrapper.getWorkspace().getKey();    
    String oldWorkspaceKey = oldMapWrapper.getWorkspace().getKey();    
    
    // Set copy ACL
    Acl newAcl = AclFactory.get(StatsDataSource.getDataSource(), "pnsProjectsAcl", "workspaceKey", StringUtil.decode(newWorkspaceKey));
    Acl oldAcl = AclFactory.get(StatsDataSource.getDataSource(), "pnsProjectsAcl", "workspaceKey", StringUtil.decode(oldWorkspaceKey));
    Enumeration en = oldAcl.entries();
    while (en.hasMoreElements()) {
      AclEntry entry = (AclEntry) en.nextElement();
      // Each entry is cloned so both ACLs do not share entry objects; the stored principal is the
      // caller, who must own the new ACL or addEntry throws NotOwnerException.
      newAcl.addEntry(principal, (AclEntry) entry.clone());
    }
    
    return true;
    
  }

}
