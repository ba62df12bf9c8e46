/*
 * Replaces one principal's permissions in an ACL row. It loads the ACL for the given table and
 * key, removes the principal's current permissions that are not in the requested list, and then
 * adds an entry holding the requested ones. Callers set keyValue, tableAcl, keyName, caller and
 * principal before execute; permissions may be null.
 */
package com.obbelio.map.security;

import com.obbelio.acl.AclEntryImpl;
import com.obbelio.acl.AclFactory;
import com.obbelio.acl.PermissionImpl;
import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.servlets.Command;

import java.io.IOException;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Permission;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

public class ModifyAccessCommand implements Command
{
  private String keyValue = null;
  private String tableAcl = null;
  private String keyName = null;
  /**
   * Holds addEntry's result from the last execute. It stays false until execute reaches that call.
   */
  private boolean isOperationCompleted = false;
  private Principal caller = null;
  private String principal = null;
  private String[] permissions = null;

  public boolean isReadyToCallExecute()
  {
    if( keyValue == null || tableAcl == null || keyName == null ||
        caller == null || principal == null )return false;
    return true;
  }


  public void reset(){}

  public void execute() throws Exception
  {
    if(!isReadyToCallExecute()) throw new IOException("Command not ready");
    //remove working permissions
    Principal principal = new PrincipalImpl(this.principal);
    Acl acl = AclFactory.get(StatsDataSource.getDataSource(), tableAcl, keyName,
      keyValue);
    AclEntry entryToRemove = new AclEntryImpl();
    entryToRemove.setPrincipal(principal);
    // Current permissions are matched against the requested strings through toString, and the
    // matches are kept. For example, current {read, write} with requested [read] removes write and
    // then adds an entry for read.
    List list = permissions != null ? Arrays.asList(permissions) : null;
    Enumeration en = acl.getPermissions(principal);
    if(en != null)
    {
      while(en.hasMoreElements())
      {
        Permission permission = (Permission)en.nextElement();
        if(list != null && list.contains(permission.toString())) continue;
        entryToRemove.addPermission(permission);
      }
      // removeEntry is called even when every current permission is kept and the entry carries
      // none.
      acl.removeEntry(caller, entryToRemove);
    }
    AclEntry entryToAdd = new AclEntryImpl();
    entryToAdd.setPrincipal(principal);
    // When permissions is null, every current permission was removed above and the added entry
    // carries no permissions.
    if(permissions != null)
    {
      for(int i = 0; i < permissions.length; i++)
      {
        entryToAdd.addPermission(new PermissionImpl(permissions[i]));
      }
    }
    // The caller acts as the principal for both the removal and this addition.
    isOperationCompleted = acl.addEntry(caller, entryToAdd);
  }

  ////////////////////////////////////////////////////////////////////////////
  // Getters && Setters
  ////////////////////////////////////////////////////////////////////////////
  public void setKeyValue(String keyValue)
  {
    this.keyValue = keyValue;
  }

  public void setTableAcl(String tableAcl)
  {
    this.tableAcl = tableAcl;
  }

  public void setKeyName(String keyName)
  {
    this.keyName = keyName;
  }

  public void setCaller(Principal caller)
  {
    this.caller = caller;
  }

  public void setPrincipal(String principal)
  {
    this.principal = principal;
  }

  public void setPermissions(String[] permissions)
  {
    this.permissions = permissions;
  }

  public boolean isOperationCompleted()
  {
    return isOperationCompleted;
  }

}
