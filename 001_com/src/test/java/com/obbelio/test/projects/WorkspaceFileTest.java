package com.obbelio.test.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbelio.map.om.RangedTheme;
import com.obbelio.map.om.ServerContext;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.parser.wor.WORParser;
import com.obbelio.map.writer.wor.WORWriter;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class WorkspaceFileTest {
  private static Workspace parse(File dir, File wor) throws Exception {
    Workspace workspace = ServerWorkspaceFactory.create("526f756e6454726970");
    new WORParser(new ServerContext(dir), workspace).parse(wor);
    return workspace;
  }

  private static String write(Workspace workspace) throws Exception {
    StringWriter text = new StringWriter();
    new WORWriter(workspace).write(text);
    return text.toString();
  }

  /** A parsed workspace written back keeps its table, layer, styles, label and view, and reads back the same. */
  @Test
  public void writtenWorkspaceReadsBackTheSame() throws Exception {
    Project.create("RoundTrip", "Round trip", "", 1356998400000L, "anonymous", "view");
    File dir = new File(Project.HOME, "RoundTrip");
    String text = write(parse(dir, new File(dir, "RoundTrip.wor")));
    for (String line : new String[] {"Open Table \"cities\" As cities Interactive", "Map From cities", "CoordSys Earth Projection 1, 104",
        "Center (10.0,20.0)", "Zoom 400.0 Units \"km\"", "Symbol (35,16711680,12)", "Position Right", "With NAME"}) {
      assertTrue(line + " in\n" + text, text.contains(line));
    }
    File copy = new File(dir, "copy.txt");
    Files.write(copy.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    assertEquals(text, write(parse(dir, copy)));
  }

  /** A ranged theme with no default line, directly followed by another one: both themes are kept. */
  @Test
  public void themeRightAfterARangedThemeIsKept() throws Exception {
    Project.create("TwoThemes", "Two themes", "", 1356998400000L, "anonymous", "view");
    File dir = new File(Project.HOME, "TwoThemes");
    String shade = " with ID ranges apply all use all Brush (2,16777215,16777215)\r\n  0: 1.5 Brush (2,255,16777215)\r\n";
    File wor = new File(dir, "TwoThemes.wor");
    Files.write(wor.toPath(), (Project.wor("cities") + "shade 1" + shade + "shade 2" + shade).getBytes(StandardCharsets.ISO_8859_1));
    Workspace both = parse(dir, wor);
    assertEquals(3, both.getGeoset().size());
    assertEquals(1, ((RangedTheme) both.getGeoset().layerAt(1)).getRanges().getRangeElements().length);

    // a blank line among the ranges, then a graduated theme of a three-field symbol: both are read
    Files.write(wor.toPath(), (Project.wor("cities") + "shade 1" + shade.replace("\r\n  0:", "\r\n\r\n  0:")
        + "shade 2 with ID graduated 0:0 3:24 Symbol (35,255,12) vary size by \"sqrt\"\r\n").getBytes(StandardCharsets.ISO_8859_1));
    assertEquals(3, parse(dir, wor).getGeoset().size());
  }

  /** A Map From naming a table that the workspace does not open: the rest of the workspace is still read. */
  @Test
  public void mapFromATableNotOpenedKeepsTheRest() throws Exception {
    Project.create("NotOpened", "Not opened", "", 1356998400000L, "anonymous", "view");
    File dir = new File(Project.HOME, "NotOpened");
    File wor = new File(dir, "NotOpened.wor");
    Files.write(wor.toPath(), Project.wor("cities").replace("Map From cities", "Map From cities, towns").getBytes(StandardCharsets.ISO_8859_1));
    String text = write(parse(dir, wor));
    assertTrue(text, text.contains("Center (10.0,20.0)"));
  }

  /** A group naming a layer that the map does not hold: the workspace is read, the group with the layer it has. */
  @Test
  public void groupNamingALayerNotInTheMapKeepsTheRest() throws Exception {
    Project.create("GroupGap", "Group gap", "", 1356998400000L, "anonymous", "view");
    File dir = new File(Project.HOME, "GroupGap");
    File wor = new File(dir, "GroupGap.wor");
    Files.write(wor.toPath(), Project.wor("cities").replace("Map From cities", "Map From GroupLayer (\"Towns\",cities,towns)")
        .getBytes(StandardCharsets.ISO_8859_1));
    String text = write(parse(dir, wor));
    assertTrue(text, text.contains("Map From GroupLayer(\"Towns\",cities)"));
  }
}
