/*
 * Builds search hits for user groups and user profiles whose names contain the search expression,
 * limited by the caller's role. A "SystemAdministrator" gets every group and the logins of every
 * profile. Any other caller gets only the groups they belong to, plus the members of those groups
 * and themselves. Group hits are held back in list_g and matching profiles in verifiedProfiles. If
 * either has an entry, a section header is added, then the user hits, then the group hits.
 */
package com.obbelio.map.server.search;

import com.obbelio.map.security.Group;
import com.obbelio.map.security.Profile;
import com.obbelio.map.security.Role;
import com.obbelio.util.Tools;

import java.security.Principal;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Search of Users and Groups
 * 
 * @see AbstractSearch
 */

public class SystemGroupsSearch extends AbstractSearch {
  
  private static final Log log = LogFactory.getLog(SystemGroupsSearch.class);

  /**
   * Groups visible to the caller, loaded at the start of search.
   */
  private Group[] groups=null;
  
  private Principal principal=null;
  
  private Profile[] profiles=null;
  
  /**
   * Holds one String[] of member logins per visible group, filled only for callers who are not
   * administrators.
   */
  private Vector stringArraysVector=new Vector();
 
  /**
   * Logins whose profiles are loaded and matched against the expression.
   */
  private Vector profilesVector=new Vector();
  
  private Vector verifiedProfiles=new Vector();
  
  private List list_g=new LinkedList();
  
  public SystemGroupsSearch(Principal principal) {
    this.principal=principal;
  }

  /**
   * Returns the flag, which is set once a group matches or the section is written; any exception
   * is logged and the flag as it stands is returned.
   */
  public boolean search(List hits, HitsMetaData hitsMetaData) {
    ResourceBundle rb = Tools.getBundle(hitsMetaData.locale);
    boolean flag = false;
    try {
      if (Role.isUserInRole(principal, "SystemAdministrator")) {
        groups=Group.findAll();
        Profile[] prfls=Profile.findAll();
        for (int c=0; c < prfls.length;c++)
          profilesVector.addElement(prfls[c].getLogin());
      } else {
        groups=Group.findByMembersLogin(principal.getName());
      }

      for(int i=0;i<groups.length;i++){
        // Only the group name is lowercased before the substring test; the expression is used as
        // given.
        if(groups[i].getName().toLowerCase().indexOf(hitsMetaData.expression)!=-1){
          list_g.add(createHit( rb.getString("search.system.groupName")+" : "+groups[i].getName(),
              "/ui/base/pub/admin/userGroup/GroupDetailsService.jsp?gpName="+groups[i].getName(), LEVEL_3));
          flag = true;
          // The element is counted now, although the hit only reaches hits at the end, after the
          // section header.
          hitsMetaData.numberOfElements++;
        }
      }

      if (!Role.isUserInRole(principal, "SystemAdministrator")) {

        for (int j=0;j<groups.length;j++){
          stringArraysVector.addElement(groups[j].getProfiles());  
        }

        for(int ii=0;ii<stringArraysVector.size();ii++){
          String[] logins=(String[])stringArraysVector.elementAt(ii);
          for(int l=0;l<logins.length;l++){
            // The contains check keeps each login once, so a login that is a member of two groups
            // is looked up only once.
            if(!profilesVector.contains(logins[l]))
              profilesVector.addElement(logins[l]);
          }
        }
        
        // Adds the caller so they can find their own profile even when they belong to no matching
        // group.
        if ( ! profilesVector.contains(principal.getName()) )
          profilesVector.addElement(principal.getName());
      }
      
      Profile p;
      for(int v=0;v< profilesVector.size();v++){
        p = Profile.findByLogin((String)profilesVector.elementAt(v));
      	// Profiles that have no login, first name or last name are skipped and never become hits.
      	if (p !=null && p.getLogin()!=null && p.getLastName()!=null && p.getFirstName()!=null){
	      	if(p.getFirstName().toLowerCase().indexOf(hitsMetaData.expression)!=-1 
	      	    || p.getLastName().toLowerCase().indexOf(hitsMetaData.expression)!=-1){
	     			verifiedProfiles.addElement(p);
	      	}
      	}	
      }

      // The section header is added and numberOfSections counted only once, and only when at least
      // one user or group matched.
      if (verifiedProfiles.size() >0 || list_g.size() > 0){
        hits.add(createHit( rb.getString("search.system.GroupAndUsers"), "/ui/base/pub/admin/userGroup/UserGroupService.jsp", LEVEL_2));
        hitsMetaData.numberOfSections++;
        for (int i=0; i < verifiedProfiles.size();i++) {
        	Profile pfle=(Profile)verifiedProfiles.elementAt(i);
       	  hits.add(createHit(rb.getString("search.system.user")+" : "+pfle.getLastName()+" "+
        		 pfle.getFirstName()+" "+pfle.getLogin(),
               "/ui/base/pub/admin/userGroup/UserDetailsService.jsp?profile="+pfle.getLogin(), LEVEL_3));
            hitsMetaData.numberOfElements++;
        }
        // Group hits are appended after the user hits, under the same header.
        if (list_g.size() > 0)
          hits.addAll(list_g);
        flag = true;
      }
    }
    catch (Exception e) {
      log.error("",e);
    }
    return flag;
  }
}
