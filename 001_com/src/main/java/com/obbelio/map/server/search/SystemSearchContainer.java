/*
 * Search container for the system section: registers a single SystemGroupsSearch for the principal
 * and keeps the locale used for its own heading.
 */
package com.obbelio.map.server.search;

import com.obbelio.util.Tools;

import java.security.Principal;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Search container which contains search modules of System
 *
 * @see AbstractSearchContainer
 */


public class SystemSearchContainer extends AbstractSearchContainer {
  private Locale locale=null;

  public SystemSearchContainer(Principal principal, Locale l) {
    add(new SystemGroupsSearch(principal));
    locale=l;
  }

  /**
   * Returns the heading as a three-element list: the localized label, the page path and LEVEL_1,
   * in that order.
   */
  public List thisHit() {
    List hit = new LinkedList();
    ResourceBundle rb;
    rb = Tools.getBundle(locale);
    hit.add(rb.getString("search.system"));
    hit.add("/ui/base/pub/admin/SystemService.jsp");
    hit.add(LEVEL_1);
    return hit;
  }
}
