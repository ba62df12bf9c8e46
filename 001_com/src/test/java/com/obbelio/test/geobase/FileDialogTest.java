/*
 * Drives the map viewer's add-table flow end to end over HTTP as the logged-in administrator. It
 * opens the workspace navigator to get a map instance key, asks for the add-table window, follows
 * its redirect into the file dialog, browses into the project folder and accepts the table file.
 * It then checks that the exit page links back to AddTable for the same map. The cookie session
 * and the dialog's handlerId tie the steps together, so they must run in this order.
 */
package com.obbelio.test.geobase;

import static org.junit.Assert.assertTrue;

import com.obbelio.test.WebApp;

import org.junit.Test;

/** The file dialog (/ui/fd/do/render) as the map viewer's add-table opens it: a folder, a table chosen, its exit page. */
public class FileDialogTest {
  @Test
  public void addTableOpensTheDialogWhoseChosenTableGoesBackToAddTable() throws Exception {
    // Builds the workspace folder and its table once per JVM, so the navigator has a workspace to
    // open under Data.key().
    Data.project();
    Data.loginAdministrator();
    WebApp.Answer nav = WebApp.get("map.navigator.wsnav.WSNav.do?workspaceKey=" + Data.key() + "&width=600&height=400");
    int at = nav.body.indexOf("mapInstanceKey=");
    assertTrue(nav.toString(), at > 0);
    // Skips the 15 characters of "mapInstanceKey=" and cuts at the first space, quote, ampersand
    // or apostrophe, so "mapInstanceKey=42&x" gives "42".
    String map = nav.body.substring(at + 15).split("[\\s\"&']")[0];
    WebApp.Answer open = WebApp.get("map.tools.addlayer.OpenAddTableWindow.do?mapInstanceKey=" + map);
    assertTrue(open.toString(), open.location != null && open.location.contains("/ui/fd/do/render?handlerId="));
    WebApp.Answer dialog = WebApp.get(WebApp.path(open.location));
    assertTrue(dialog.toString(), dialog.body.contains(">" + Data.PROJECT + "/</a>"));
    // The handlerId is the query value up to the next ampersand, e.g.
    // "...render?handlerId=abc&x=1" gives "abc"; every later dialog step names it.
    String handlerId = open.location.replaceAll(".*handlerId=", "").split("&")[0];
    WebApp.Answer folder = WebApp.get("servlets.ui.fd.struts.ShowFolder.do?handlerId=" + handlerId + "&rel=" + Data.PROJECT);
    dialog = WebApp.get(WebApp.path(folder.location));
    assertTrue(dialog.body, dialog.body.contains(Data.TABLE + ".TAB</li>"));
    WebApp.Answer accepted = WebApp.post("servlets.ui.fd.struts.Accept.do", "handlerId", handlerId, "nodes", Data.TABLE + ".TAB");
    WebApp.Answer exit = WebApp.get(WebApp.path(accepted.location));
    assertTrue(exit.body, exit.body.contains(Data.TABLE + ".TAB</p>"));
    assertTrue(exit.body, exit.body.contains("/ui/base/pub/addlayer/AddTable.do?mapInstanceKey=" + map + "\" target=\"add_table_" + map));
    WebApp.Answer added = WebApp.post("ui/base/pub/addlayer/AddTable.do?mapInstanceKey=" + map);
    assertTrue(added.toString(), added.location.endsWith("/ui/base/pub/addlayer/AddTableWindowExit.jsp"));
  }
}
