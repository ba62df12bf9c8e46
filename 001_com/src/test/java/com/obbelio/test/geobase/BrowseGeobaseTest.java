/*
 * Calls the browseGeobase SOAP service through its generated locator against the running web app.
 * Each test first calls Data.project(), which creates the demo project folder with its .TAB and
 * .WOR. The tests check that an empty path lists the roots, and that a root and a project folder
 * list their children. They check that a table's metadata carries its JDBC table key. They also
 * check that bad paths and folders come back as RemoteException with a set message.
 */
package com.obbelio.test.geobase;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obbelio.map.geobase.service.BrowseElement;
import com.obbelio.map.geobase.service.BrowseGeobase;
import com.obbelio.map.geobase.service.BrowseGeobaseServiceLocator;
import com.obbelio.map.geobase.service.MetadataElement;
import com.obbelio.test.WebApp;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The SOAP service browseGeobase: the roots, then the folders and data sources below a root. */
public class BrowseGeobaseTest {
  private static BrowseGeobase service() throws Exception {
    // A new stub for each test, addressed at the servlet path under WebApp.url.
    return new BrowseGeobaseServiceLocator().getbrowseGeobase(new URL(WebApp.url("services/browseGeobase")));
  }

  /**
   * Joins each element's name and type with a space, e.g. "Projects Files/geobasedemo folder", so
   * one contains() checks both.
   */
  private static List<String> names(BrowseElement[] elements) {
    List<String> names = new ArrayList<String>();
    for (BrowseElement element : elements) {
      names.add(element.getName() + " " + element.getType());
    }
    return names;
  }

  @Test
  public void browsesTheRootsThenAProjectFolder() throws Exception {
    Data.project();
    BrowseGeobase service = service();
    // browse("") is called twice: once for the failure message and once for the check.
    assertTrue(names(service.browse("")).toString(), names(service.browse("")).contains("Projects Files folder"));
    assertTrue(names(service.browse("Projects Files")).toString(),
        names(service.browse("Projects Files")).contains("Projects Files/" + Data.PROJECT + " folder"));
    List<String> project = names(service.browse("Projects Files/" + Data.PROJECT));
    assertTrue(project.toString(), project.contains("Projects Files/" + Data.PROJECT + "/" + Data.TABLE + ".TAB datasource"));
    assertTrue(project.toString(), project.contains("Projects Files/" + Data.PROJECT + "/" + Data.PROJECT + ".WOR datasource"));
  }

  @Test
  public void givesTheMetadataOfATableAndRefusesAFolder() throws Exception {
    Data.project();
    BrowseGeobase service = service();
    List<String> metadata = new ArrayList<String>();
    // Each entry becomes "key=value", e.g. "\KOREM\JDBC\Table=GBTOWNS", taken from the metadata
    // block Data writes into the .TAB.
    for (MetadataElement element : service.getMetadata("Projects Files/" + Data.PROJECT + "/" + Data.TABLE + ".TAB")) {
      metadata.add(element.getKey() + "=" + element.getValue());
    }
    assertTrue(metadata.toString(), metadata.contains("\\KOREM\\JDBC\\Table=" + Data.TABLE));
    try {
      service.getMetadata("Projects Files/" + Data.PROJECT);
      // Reached only if asking for a folder's metadata returns normally.
      fail();
    } catch (RemoteException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Not a datasource"));
    }
  }

  @Test
  public void refusesAPathOutsideItsRootUnderAnUnknownRootOrMissing() throws Exception {
    Data.project();
    BrowseGeobase service = service();
    // A path climbing out of its root with "..", a root that does not exist and a missing entry in
    // the project must each raise the same message.
    for (String path : new String[] {"Projects Files/../..", "No Such Root/x", "Projects Files/" + Data.PROJECT + "/nothing"}) {
      try {
        service.browse(path);
        fail(path);
      } catch (RemoteException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("Unable to browse element"));
      }
    }
  }
}
