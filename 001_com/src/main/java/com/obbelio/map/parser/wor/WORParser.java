package com.obbelio.map.parser.wor;

import com.obbelio.db.BasicSQLParser;
import com.obbelio.map.eval.server.AbstractParserException;
import com.obbelio.map.eval.server.CosmeticLayerParserException;
import com.obbelio.map.eval.server.CustomLabelParserException;
import com.obbelio.map.eval.server.RequestSQLParserException;
import com.obbelio.map.eval.server.TemporaryColumnParserException;
import com.obbelio.map.eval.server.ThematicColumnExpressionParserException;
import com.obbelio.map.eval.server.ThematicDotDensityParserException;
import com.obbelio.map.eval.server.View3DParserException;
import com.obbelio.map.om.Brush;
import com.obbelio.map.om.Context;
import com.obbelio.map.om.Font;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.GradSymbol;
import com.obbelio.map.om.IndividualValue;
import com.obbelio.map.om.Label;
import com.obbelio.map.om.LayerGroup;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Legend;
import com.obbelio.map.om.LegendElement;
import com.obbelio.map.om.Line;
import com.obbelio.map.om.Pen;
import com.obbelio.map.om.QueryTable;
import com.obbelio.map.om.RangeElement;
import com.obbelio.map.om.RangedTheme;
import com.obbelio.map.om.RangesSet;
import com.obbelio.map.om.Symbol;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.TableLayerImpl;
import com.obbelio.map.om.TableLayerOverride;
import com.obbelio.map.om.ThematicNotSupported;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.Zoom;
import com.obbelio.map.om.ZoomRange;
import com.obbelio.map.util.LabelExpressionUtils;
import com.obbelio.map.util.MapBasicStyleUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Parses a .WOR workspace into a Workspace: first the three header lines (charset, version), then
 * the body line by line. Statements it cannot model are kept as parser exceptions for
 * storeParsingErrors. Fields are never reset, so reusing an instance carries errors and counters
 * into the next parse.
 */
public class WORParser {

  static private Log log = LogFactory.getLog(WORParser.class);

  public final static String HEADER_WORKSPACE = "!Workspace ";
  public final static String HEADER_VERSION = "!Version ";
  public final static String HEADER_CHARSET = "!Charset ";

  private Geoset geoset;
  private Workspace workspace;
  private String title;
  /**
   * Counts Map From lines, including ones met inside Layer and Set Map blocks.
   */
  private int nbMapFrom = 0;
  /**
   * Reflects only the most recent Display line read.
   */
  private boolean displayGlobal = false;
  private String charset = null;
  /**
   * Raw blocks of statements that are not modelled, held as AbstractParserException subclasses and
   * exported by storeParsingErrors.
   */
  private Vector parserExceptions = new Vector();
  private BarChartThemeStatement barChartThemeStatement = new BarChartThemeStatement();
  private PieChartThemeStatement pieChartThemeStatement = new PieChartThemeStatement();
  private Context context;
  private int version;
  /**
   * group layer buffer for storing empty group layer structure
   */
  private List<Integer> emptyGroupsBuffer = new ArrayList<Integer>();
  /**
   * Set when parsing ends without any theme parsed.
   */
  private boolean hideLegend = false;
  private int numberOfThemes = 0;

  public WORParser(Context context) {
    this(context, context.createWorkspace());
  }

  /**
   * A null context is accepted here and skips workspace.setContext. The one-argument constructor
   * needs a non-null context. While context is null, Open Table lines register no table.
   */
  public WORParser(Context context, Workspace workspace) {
    this.workspace = workspace;
    this.context = context;
    if (context != null) {
      workspace.setContext(context);
    }
  }

  private void parse(Reader reader) throws Exception {
    readWor(reader);
  }

  public void parse(File file) throws Exception {
    parse(file, null);
  }

  /**
   * A null encoding means the charset named in the header is used. The stream is closed even when
   * parsing fails.
   */
  public void parse(File file, String encoding) throws Exception {
    FileInputStream fis = new FileInputStream(file);
    try {
      parse(fis, encoding);
    } finally {
      fis.close();
    }
  }

  public void parse(InputStream is, String charset) throws Exception {
    Reader reader = null;
    try {
      // The header is read before the Reader is created because its third line names the charset.
      // DataInputStream.readLine consumes the stream a byte at a time, so the Reader starts right
      // after the header. A non-null charset argument overrides the one from the header.
      parseWorkspaceHeaderLines(new DataInputStream(is));
      reader = new InputStreamReader(is, charset != null ? charset : this.charset);
      parse(reader);
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (Exception e) {
        }
      }
    }
  }

  private void parseWorkspaceHeaderLines(DataInputStream dis) throws IOException {
    String[] headerLines = getHeaderLines(dis);

    // Charset
    charset = getCharset(headerLines);
    // The raw header name is kept on the workspace, and this.charset then holds the Java charset
    // name mapped from it.
    workspace.setMICharset(charset);
    charset = getMapInfoCharset(charset);
    workspace.setCharset(charset);
    log.info("Workspace character set '" + headerLines[2] + "' : " + charset);

    // Version
    parseVersionNumber(headerLines[1]);
  }

  /**
   * Reads only the three header lines and returns the mapped Java charset name, without parsing
   * the body.
   */
  public String getCharset(File file) throws IOException {
    DataInputStream dis = null;
    try {
      dis = new DataInputStream(new FileInputStream(file));
      return getMapInfoCharset(getCharset(getHeaderLines(dis)));
    } finally {
      if (dis != null) {
        dis.close();
      }
    }
  }

  /**
   * Exactly three lines are read, expected in the order !Workspace, !Version, !Charset. A missing
   * line comes back as null and makes the charset or version parsing throw.
   */
  public String[] getHeaderLines(DataInputStream dis) throws IOException {
    String[] headerLines = new String[3];
    headerLines[0] = dis.readLine();
    headerLines[1] = dis.readLine();
    headerLines[2] = dis.readLine();
    return headerLines;
  }

  /**
   * Maps a header charset name to a Java charset name through the MapInfoCharset bundle. A name
   * absent from the bundle, or null, falls back to "utf-8". The bundle itself must exist, since
   * getBundle is called outside the try.
   */
  public static String getMapInfoCharset(String charset) {
    ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.parser.wor.MapInfoCharset");
    try {
      charset = rb.getString(charset);
    } catch (Exception e) {
      charset = "utf-8";
      log.error("charset is null");
    }
    return charset;
  }

  public String getCharset(String[] headerLines) {
    // Returns everything after the first space, trimmed, so "!Charset WindowsLatin1" gives
    // "WindowsLatin1". A line without a space is returned whole.
    return headerLines[2].substring(headerLines[2].indexOf(" ") + 1).trim();
  }

  /**
   * Parse the "!Version" header line and store the version number in the workspace.
   * 
   * @param line
   */
  private void parseVersionNumber(String line) {
    // "!Version 650" gives 650. A non-numeric value is logged and leaves version at 0 with the
    // workspace version unset. A line shorter than the prefix throws, since the substring is
    // outside the try.
    String value = line.substring(HEADER_VERSION.length()).trim();
    log.debug("Workspace version: " + value);
    try {
      version = Integer.parseInt(value);
      workspace.setVersion(version);
    } catch (Exception e) {
      log.error("Could not parse workspace version number: " + line);
    }
  }

  /**
   * Parser transparence value...
   * 
   *
   * @param newLine
   * @param table
   * 
   */
  private void readAlphaWor(String newLine, LayerInterface table) {
    // Only table and theme layers carry alpha. Raster tables are left unchanged.
    if (!(table instanceof TableLayer) && !(table instanceof ThemeLayer)) {
      return;
    }

    if (table instanceof TableLayer && workspace.getTable(table.getName()) != null) {
      String type = workspace.getTable(table.getName()).getMapInfoTable().getType();
      if (type != null && type.equalsIgnoreCase("RASTER")) {
        return;
      }
    }

    try {
      int alpha = MapBasicStyleUtils.parseAlpha(newLine);
      table.setAlpha(alpha);
    } catch (Exception e) {
      log.error("Could not parse layer alpha value: " + newLine, e);
    }
  }

  /**
   * Handle Workspace line by line
   * 
   * @param inputS reader over the .WOR file
   */
  private void readWor(Reader inputS) throws Exception {

    BufferedReader reader = new BufferedReader(inputS);
    StringBuffer wor = new StringBuffer();

    String zoom = null;

    reader.mark(256);

    String newLine = readLine(reader);
    geoset = workspace.getGeoset();

    boolean firstMap = true;

    try {
      while (newLine != null) {
        // Removing spaces
        newLine = newLine.trim();
        // Dispatch is by line prefix, so order matters: "set map layer 0" must be tested before
        // the broader "set map". Handlers that return the following line are followed by continue
        // so that line is dispatched without another read.
        if (newLine.indexOf("Open Table") == 0) {
          readOpenTableWor(newLine);
        } else if (newLine.toLowerCase().trim().startsWith("select ")) {
          readSelectWor(newLine);
        } else if (newLine.toLowerCase().indexOf("add column ") == 0) {
          newLine = readAddColumn(newLine, reader);
          continue;
        } else if (newLine.toLowerCase().indexOf("set window ") == 0) {
          // Only the first Set Window line is kept.
          if (workspace.getSetWindow() == null) {
            workspace.setSetWindow(newLine);
          }
        } else if (newLine.toLowerCase().indexOf("map from") == 0) {
          // Only the first Map From is parsed. A second one ends the loop, and everything after it
          // is ignored.
          if (firstMap) {
            nbMapFrom++;
            newLine = readMapFromMultiLinesWor(newLine, reader);
            firstMap = false;
          } else {
            break;
          }
        } else if (newLine.toLowerCase().indexOf("set map layer 0") == 0) {
          newLine = readCosmeticLayer(newLine, reader);
          continue;
        } else if (newLine.toLowerCase().indexOf("set map") == 0) {
          newLine = readSetMapWor(reader);
          continue;
        } else if (newLine.toLowerCase().indexOf("set legend") == 0) {
          newLine = readSetLegendWor(reader);
          continue;
        } else if (newLine.toLowerCase().indexOf("create cartographic") == 0) {
          newLine = readCartographicLegend(newLine, reader);
          continue;
        } else if (newLine.toLowerCase().indexOf("create designer legend") == 0) {
          newLine = readLegendDesigner(newLine, reader);
          continue;
        } else if (newLine.toLowerCase().indexOf("dim uniquestringname as string") == 0) {
          newLine = readUniqueStringNameDeclaration(newLine, reader);
          continue;
        }
        reader.mark(256);

        newLine = readLine(reader);

      }
    } catch (Exception exception) {
      // Any exception stops reading. What was parsed so far is kept, and the finally block still
      // builds the group structure.
      log.error("error", exception);
      if (numberOfThemes == 0) {
        hideLegend = true;
      }
    } finally {
      if (GroupHandler.SUPPORT_ONE_LEVEL_GROUP) {
        // temporary support of group layer only one level
        workspace.getGeoset().flatAsOneLevelLayerGroup();
      }
      // Rebuilds the layer and group list after flattening, then assigns group ids from it.
      workspace.getGeoset().getLayersAndGroups(true);
      workspace.getGeoset().setGroupLayerIds();

      if (numberOfThemes == 0) {
        hideLegend = true;
      }

    }
  }

  /**
   * parse groupLayer declaration...
   * 
   * 
   * 
Set Map 

   * 
   * 
0 dpi 

   * 
   * 
Display (6.3,6.5) (64,74), Units "cm" 

   * 
   * 
GroupLayer( 

   * 
   * 
Display On 

   * 
   * 
Selectable Off 

   * 
   * 
Zoom 0 to 20 Units "km" 

   * 
   * 
 

   * 
   * 
Region1, 

   * 
   * 
Region2 ) 

   * 
   * 
Display On 

   * 
   * 
Selectable Off 

   * 
   * 
Zoom 0 to 20 Units "km" 

   * 
   * 
 

   * 
   * 
extra, 

   * 
   * 
region_selection ) 
Display On 
Selectable Off Zoom 0 to 20 Units
"km"
Auto On
SymbolAlpha 1
Overlap On
Order "ZIndex ASC , FMT_BLA  ASC "
), 

   * 
   * 
Region ) 

   * 
   * 
 

   * 
   * 
region3 With FULL_ADDRESS Position Font() Line Ne Pen(1 , 1 , 33023) 

   * 
   * 
  
   * 
   * @param newLine
   * @param reader
   * @return a line
   * @throws IOException
   * @throws Exception
   */
  public String readGroupLayerConfig(String newLine, BufferedReader reader) throws IOException, Exception {
    StringBuffer sb = new StringBuffer();

    try {
      while (newLine != null) {
        newLine = newLine.trim();

        // Ends at the next Set Map or Set Window line, which is returned without being consumed.
        if (newLine.toLowerCase().indexOf("set map") == 0 || newLine.toLowerCase().indexOf("set window") == 0) {
          break;
        }
        if (newLine.toLowerCase().indexOf("set legend") == 0) {
          newLine = readSetLegendWor(reader);
          continue;
        }
        // Lines are joined with nothing between them, so the group parser receives the declaration
        // as one string.
        sb.append(newLine + "");

        newLine = readLine(reader);
      }

    } finally {
      String declaration = sb.toString();

      // Runs from finally, so the group structure is built from whatever was read even when
      // reading failed.
      GroupHandler.createLayerGroupStruct(declaration, workspace, emptyGroupsBuffer);

    }

    return newLine;
  }

  /**
   * Example:
   * <pre>
   * dim uniquestringname as string
   * ...
   * uniquestringname = ...
   * ...
   * undim uniquestringname
   * </pre>
   * 
   * @param newLine
   * @param reader
   * @return a line
   * @throws IOException
   */
  public String readUniqueStringNameDeclaration(String newLine, BufferedReader reader) throws IOException {

    StringBuffer sb = new StringBuffer();

    try {
      while (newLine != null) {
        // A Set Map line other than set map layer 0, a set legend line or a Map From line ends the
        // block and is returned for dispatch.
        if (newLine.toLowerCase().indexOf("set map") == 0 && newLine.toLowerCase().indexOf("set map layer 0") == -1) {
          break;
        }
        if (newLine.toLowerCase().indexOf("set legend") == 0) {
          break;
        }
        if (newLine.toLowerCase().indexOf("map from") == 0) {
          break;
        }
        // The undim line closes the block. It is kept and consumed, so the caller gets the line
        // after it.
        if (newLine.toLowerCase().indexOf("undim ") == 0) {
          sb.append(newLine + "\r\n");

          newLine = readLine(reader);
          break;
        }

        sb.append(newLine + "\r\n");

        newLine = readLine(reader);
      }

    } finally {
      String declaration = sb.toString();
      // Only blocks that create a 3D or prism map are recorded; other declarations are dropped.
      if (declaration.toLowerCase().indexOf("create map3d ") != -1
          || declaration.toLowerCase().indexOf("create prismmap ") != -1) {
        parserExceptions.addElement(new View3DParserException(declaration));
      }
    }

    return newLine;

  }

  /**
   * Example: Create Cartographic Legend From Layer "paris" Min 10 Max 300 MidPoints 7 Width 12 Legend From Brush (2,10460339,16777215) Min 10 Max
   * 300 MidPoints 7 Width 12 Legend From Brush (2,12632256,16777215) All
   * 
   * @param newLine
   * @param reader
   * @return a line of the .wor
   * @throws IOException
   */
  public String readCartographicLegend(String newLine, BufferedReader reader) throws IOException {
    // Rewinds to the start of the Create Cartographic line so the statement object reads the whole
    // statement itself. The line read after it returns is handed back to readWor for dispatch.
    reader.reset();

    try {
      CartographicLegendStatement cartographicLegendStatement = new CartographicLegendStatement(workspace, reader);

    } catch (Exception e) {
      log.error("", e);
    }

    return readLine(reader);
  }

  /**
   * Parse Create Designer Legend, example:
   * 
   * <pre>
   * Create Designer Legend 
   * 	Step 0 Layout 0 Customize 0 From Layer
   * 	"Cette couche contient LES contours des régions administratives." Application "Fileread" Interactive Border Left Filter (0.000000,0.000000) (0.000000,0.000000)
   * 	Border Right Filter (0.000000,0.000000) (0.000000,0.000000) Resize 1.010000 Step 7 Colors 0 Layout 0 Width 7.166667 Height 5.000000
   * 	Max 1 Font (MS Sans Serif,100,8,0) Text
   * 
   * 		Title "Régions administratives" Font (MS Sans Serif,1,20,0),
   * 		1 Font (MS Sans Serif,1,10,0)
   * 		name Font (MS Sans Serif,1,10,0) Auto
   * 		All
   * 		Auto
   * 
   * 	Legend From Layer "Fileread"
   * 
   * 		Boolean "Territoire du Nunavaut au Québec"
   * 			display on Min 1 Max 2 MidPoints 2 Width 5 Legend From Symbol (31,0,6)
   * 			Position "" Order "ccode "
   * 	Smartlegend
   * 		Flat
   * 		Graphical
   * 	;
   * </pre>
   *
   * @param newLine
   * @param reader
   * @return a line of the .WOR
   * @throws IOException
   */
  public String readLegendDesigner(String newLine, BufferedReader reader) throws IOException {
    // Rewinds to the start of the Create Designer Legend line so the statement object reads the
    // whole statement. The line read after it is returned for dispatch.
    reader.reset();

    try {
      LegendDesignerStatement legendDesigner = new LegendDesignerStatement(workspace, reader);

    } catch (Exception e) {
      log.error("", e);
    }

    return readLine(reader);
  }

  /**
   * Collects the whole "set map layer 0" block, up to the next top-level statement, and records it
   * unparsed as a cosmetic layer error.
   */
  public String readCosmeticLayer(String newLine, BufferedReader reader) throws IOException {
    StringBuffer sb = new StringBuffer();
    try {
      while (newLine != null) {
        if (newLine.toLowerCase().indexOf("set map") == 0 && newLine.toLowerCase().indexOf("set map layer 0") == -1) {
          break;
        }
        if (newLine.toLowerCase().indexOf("set legend") == 0) {
          break;
        }
        if (newLine.toLowerCase().indexOf("map from") == 0) {
          break;
        }
        if (newLine.toLowerCase().indexOf("set window") == 0) {
          break;
        }
        if (newLine.toLowerCase().indexOf("create cartographic legend") == 0) {
          break;
        }
        if (newLine.toLowerCase().indexOf("create designer legend") == 0) {
          break;
        }

        sb.append(newLine + "\r\n");

        newLine = readLine(reader);
      }

    } finally {
      // Recorded on every call, even when the block is empty or reading failed.
      parserExceptions.addElement(new CosmeticLayerParserException(sb.toString()));
    }

    return newLine;
  }

  /**
   * Parse an add column expression, example:
   * 
   * 
   * Add Column Commune (DT000D6000D6) Values ("xxx") ;
   * 
   * <pre>
   * </pre>
   * 
   * @param newLine line to be parsed
   * @param reader
   * @return
   * @throws IOException
   */
  public String readAddColumn(String newLine, BufferedReader reader) throws IOException {
    StringBuffer sb = new StringBuffer();
    String layerName = "";
    try {
      try {
        // Find temporary vector layer name
        StringTokenizer st = new StringTokenizer(newLine.trim(), " ");
        // The layer name is the third token minus its first and last character, so Add Column
        // "Commune" gives Commune. If tokenizing fails the name stays "" and the block is still
        // recorded.
        st.nextToken();
        st.nextToken();
        layerName = st.nextToken();
        layerName = layerName.substring(1, layerName.length() - 1);
      } catch (Exception e) {
        log.error("", e);
      }

      while (newLine != null) {
        if (newLine.toLowerCase().indexOf("set map") == 0 && newLine.toLowerCase().indexOf("set map layer 0") == -1) {
          break;
        }
        if (newLine.toLowerCase().indexOf("set legend") == 0) {
          break;
        }
        if (newLine.toLowerCase().indexOf("map from") == 0) {
          break;
        }
        if (newLine.toLowerCase().indexOf("set window") == 0) {
          break;
        }
        if (newLine.toLowerCase().indexOf("create cartographic legend") == 0) {
          break;
        }
        if (newLine.toLowerCase().indexOf("create designer legend") == 0) {
          break;
        }

        sb.append(newLine + "\r\n");

        newLine = readLine(reader);
      }

    } finally {
      parserExceptions.addElement(new TemporaryColumnParserException(layerName, sb.toString()));
    }

    return newLine;
  }

  private void readCenterWor(String line) {

    StringTokenizer st = new StringTokenizer(line);

    st.nextToken("(");

    // "Center (23.339596, 70.872624)": each coordinate is the delimited text minus its first
    // character, giving x 23.339596 and y 70.872624. The space left before y is ignored by Float.
    float x = new Float(st.nextToken(",").substring(1)).floatValue();
    float y = new Float(st.nextToken(")").substring(1)).floatValue();

    geoset.setCenter(x, y);
  }

  private void readDistanceWor(String line) {

    Geoset geoset = workspace.getGeoset();

    // In case of line = "Distance "km" , "km" , "deg""
    if (line.indexOf("Type") == -1) {

      // Splitting on quotes gives Distance, km, a comma, km, a comma, deg, so the three units are
      // the 2nd, 4th and 6th tokens. The "Type" test above is case-sensitive.
      StringTokenizer st = new StringTokenizer(line, "\"");

      st.nextToken();
      String du = st.nextToken();
      st.nextToken();
      String au = st.nextToken();
      st.nextToken();
      String xy = st.nextToken();

      geoset.setDisplayDistanceUnit(du);
      geoset.setDisplayAreaUnit(au);
      geoset.setDisplayXYUnit(xy);

    } else {

      // In case of the line = "Distance Type Spherical"
      StringTokenizer st = new StringTokenizer(line);

      st.nextToken();
      st.nextToken();

      String distanceType = st.nextToken().trim();

      geoset.setDistanceType(distanceType);
    }
  }

  private void readPreserveWor(String line) {

    // Takes the 2nd and 4th tokens: "Preserve Zoom Display Zoom" sets both preserve and display
    // scale to Zoom.
    StringTokenizer st = new StringTokenizer(line);

    st.nextToken();

    String preserve = st.nextToken();

    st.nextToken();

    String display = st.nextToken();

    Geoset geoset = workspace.getGeoset();

    geoset.setPreserveScale(preserve);
    geoset.setDisplayScale(display);
  }

  private String readDisplayWor(String line, LayerInterface table) {

    StringTokenizer st = new StringTokenizer(line);

    st.nextToken();

    boolean display = true;

    // Only the exact value "Off" hides the layer. "Global" in any case also sets displayGlobal.
    String displayString = st.nextToken();
    String displayStatus = displayString;

    if (displayString.equalsIgnoreCase("Global")) {
      displayGlobal = true;
    } else {
      displayGlobal = false;
    }

    if (displayString.equals("Off")) {
      display = false;
    }

    if (table == null) {
      return line;
    }
    table.setVisible(display);

    table.setDisplayStatus(displayStatus);

    // Raster tables cannot be displayed as "Global"
    if (displayStatus.equalsIgnoreCase("Global") && workspace.getTable(table.getName()) != null) {
      String type = workspace.getTable(table.getName()).getMapInfoTable().getType();
      if (type != null && type.equalsIgnoreCase("RASTER")) {
        table.setDisplayStatus("Graphic");
      }
    }

    return line;
  }

  // TODO: TEST Workspace with graph
  /**
   * Read Global declaration
   * 
   * @param line one line from .WOR file which should be a global declaration
   * @param layer
   * 
   */
  private void readGlobalWor(String line, LayerInterface layer) {
    if (!(layer instanceof TableLayer)) {
      return;
    }
    TableLayer tableLayer = (TableLayer) layer;
    try {
      // Stacked styles are separated by " , ". With fewer than two, the single brush, symbol,
      // line, pen and font are also taken from the line, each only if present.
      List<VisualDescription> descList = readStackedStyles(line);
      tableLayer.setVisualDescriptions(descList);
      if (descList.size() < 2) {
        Brush brush = MapBasicStyleUtils.parseBrush(line);
        Symbol symbol = MapBasicStyleUtils.parseSymbol(line);
        Line aline = MapBasicStyleUtils.parseLine(line);
        Pen pen = MapBasicStyleUtils.parsePen(line);
        Font font = MapBasicStyleUtils.parseFont(line);
        if (brush != null) {
          tableLayer.setBrush(brush);
        }
        if (symbol != null) {
          tableLayer.setSymbol(symbol);
        }
        if (aline != null) {
          tableLayer.setLine(aline);
        }
        if (pen != null) {
          tableLayer.setPen(pen);
        }
        if (font != null) {
          tableLayer.setFont(font);
        }
      }
    } catch (Exception e) {
      log.error("", e);
    }
  }

  /**
   * Read Label declaration starting with:
   * 
   * <pre>
   * Label Font(&quot;Times New Roman&quot;, 0, 6, 0) Pen(1, 2, 0)
   * With Max &quot;12 Example Street\rManager\rPhone: xx-xxxx\rFax: xx-xxxx&quot;
   * Parallel Off Auto Off Overlap On Duplicates On Offset 0 PartialSegments 2 MaxInitialCallout 150
   * Visibility On LabelAlpha 1
   * </pre>
   * 
   * A "Label Override" can appear on the next lines:
   * 
   * <pre>
   * Label Override
   * SELECT layer_ESRG@address
   * With FULL_ADDRESS
   * Position Font() Line None Pen(1, 1, 0)
   * Offset 0
   * OmitWith On
   * visibility On LabelAlpha 1
   * 
   * Label Override
   * SELECT layer_ESRG@address
   * With FULL_ADDRESS
   * Position Font() Line None Pen(1, 1, 0)
   * Offset 0
   * OmitWith On
   * visibility On LabelAlpha 1
   * Range(0.000000, 50.000000)
   * Units &quot;cm&quot;
   * Auto On
   * 
   * Label Override
   * SELECT layer_ESRG@address
   * With FULL_ADDRESS
   * Position Font() Line None Pen(1, 1, 0)
   * Offset 0
   * OmitWith On
   * visibility On LabelAlpha 1
   * </pre>
   * 
   * @param line line to be parsed
   * @param layer layer which should have a label
   * @param reader
   * @return next line
   * @throws IOException
   * @see Label
   */
  private String readLabelWor(String line, LayerInterface layer, BufferedReader reader) throws IOException {

    StringTokenizer st = new StringTokenizer(line);
    // The next line is read before any check, so it is returned even when the layer is null or not
    // a table layer.
    String newLine = readLine(reader);
    if (layer == null) {
      return newLine;
    }
    if (!(layer instanceof TableLayer)) {
      return newLine;
    }
    TableLayer tableLayer = (TableLayer) layer;
    log.debug("Reading label for layer: " + layer.getName());

    Label label = new Label();
    // The declaration starts as the Label line, and each continuation line is appended after a
    // space.
    label.setDeclaration(line.trim());
    tableLayer.setLabel(label);

    st.nextToken();

    while (st.hasMoreElements()) {
      String option = st.nextToken(" ").trim();
      if (option.equals("Line")) {
        parseLabelLineType(label, st.nextToken());
      }
      if (option.equals("Position")) {
        // A position may be two words, such as "Above Left". The following token joins it unless
        // that token is Font or Auto.
        String position = st.nextToken(" ");
        option = st.nextToken(" ");
        if (!option.equals("Font") && !option.equals("Auto")) {
          position += " " + option;
          option = st.nextToken(" ");
        }
        parseLabelPosition(label, position);
      }
      if (option.equals("ont") || option.equals("Font")) {
        // Passes the text after "Font" up to the next ")": Font ("Arial",0,9,0) gives
        // ("Arial",0,9,0.
        parseLabelFont(label, st.nextToken(")").trim());
      }
      if (option.equals("Pen")) {
        // Only a Pen written as its own token, followed by a space-free argument such as (1,2,0),
        // is parsed.
        parseLabelPen(label, st.nextToken().trim());
      }
    }

    // Only the first Label line is searched for Auto Retry On.
    if (line.indexOf("Auto Retry On") != -1) {
      label.setAutoRetry(true);
    }

    while (newLine != null) {
      newLine = newLine.trim();
      // These stop tests are case-sensitive, except the two create legend tests.
      if (newLine.indexOf("Set Map") == 0) {
        break;
      }
      if (newLine.toLowerCase().indexOf("create cartographic legend") == 0) {
        break;
      }
      if (newLine.toLowerCase().indexOf("create designer legend") == 0) {
        break;
      }
      if (newLine.indexOf("shade") == 0) {
        break;
      }
      if (newLine.indexOf("Browse") == 0) {
        break;
      }
      if (newLine.indexOf("set legend") == 0) {
        break;
      }
      if (newLine.indexOf("Layer") == 0) {
        break;
      }
      if (newLine.indexOf("Alpha") == 0) {
        break;
      }
      if (newLine.indexOf("Global") == 0) {
        break;
      }
      if (newLine.indexOf("Label") == 0) {
        break;
      }
      if (newLine.indexOf("Set Window") == 0) {
        break;
      }
      if (newLine.indexOf("GroupLayer") == 0) {
        break;
      }

      label.setDeclaration(label.getDeclaration() + " " + newLine.trim());

      if (newLine.indexOf("With") == 0) {
        String with = readLabelWithWor(newLine);

        label.setWith(with);
      }
      if (newLine.indexOf("Parallel") == 0 || newLine.indexOf("Follow Path") == 0) {
        parseLabelParallel(label, readParallelWor(newLine));
        if (newLine.indexOf("Percent Over") != -1) {
          // "Percent Over 20" sets followPathOver to 20.
          label.setFollowPathOver(Integer.parseInt(newLine.split("Percent Over")[1].trim().split(" ")[0]));
        }
      }
      if (newLine.indexOf("Visibility") == 0) {
        parseLabelVisibility(label, readVisibilityWor(newLine), newLine);
      }

      if (newLine.toLowerCase().trim().startsWith("object ")) {
        // Free-form object label lines are recorded as custom label errors.
        parserExceptions.addElement(new CustomLabelParserException(tableLayer.getName(), newLine.trim()));
      }

      // Parse label overrides
      newLine = WORLabelOverrideParser.parseLine(label, newLine, reader);
      // A null result means the override parser consumed nothing, so the next line is read here.
      if (newLine == null) {
        newLine = readLine(reader);
      }
      continue;

    }

    return newLine;

  }

  /**
   * Parse Layer section, example
   * 
   * <pre>
   *   Layer 1
   *   	Display On
   *   	Selectable Off
   *   	Zoom 0 to 100 Units &quot;km&quot;
   *   	Label Font() Line Ne Pen(1,2,0)
   *   		Visibility On LabelAlpha 1
   *   	Default Theme
   * </pre>
   *
   * @param reader
   * @param newLine
   * @return next line
   * @throws IOException
   */
  private String readLayerWor(BufferedReader reader, String newLine) throws IOException {

    StringTokenizer st = new StringTokenizer(newLine);

    st.nextToken();

    String layerString = st.nextToken().trim();
    // Layer numbers are 1-based. "Layer 0" has no entry in the geoset, so only the next line is
    // returned.
    int index = Integer.parseInt(layerString) - 1;

    if (index == -1) {
      return readLine(reader);
    }

    LayerInterface table = geoset.layerAt(index);

    newLine = readLine(reader);

    while (newLine != null) {
      newLine = newLine.trim();

      if (newLine.indexOf("Set Map") == 0) {
        break;
      }
      if (newLine.toLowerCase().indexOf("create cartographic legend") == 0) {
        break;
      }
      if (newLine.toLowerCase().indexOf("create designer legend") == 0) {
        break;
      }
      if (newLine.indexOf("shade") == 0) {
        break;
      }
      if (newLine.indexOf("Browse") == 0) {
        break;
      }
      if (newLine.indexOf("Layer") == 0) {
        break;
      }
      if (newLine.indexOf("set legend") == 0) {
        break;
      }
      if (newLine.indexOf("Set Window") == 0) {
        break;
      }
      if (newLine.indexOf("GroupLayer") == 0) {
        break;
      }
      if (newLine.indexOf("Map From") == 0) {
        // A Map From inside a layer block is counted and returned to the caller.
        nbMapFrom++;
        break;
      }
      if (newLine.indexOf("GroupLayer") == 0) {
        break;
      }

      if (newLine.indexOf("Display") == 0) {
        readDisplayWor(newLine, table);
      }
      if (newLine.indexOf("Global") == 0) {
        readGlobalWor(newLine, table);
      }
      if (newLine.indexOf("Selectable") == 0) {
        readSelectableWor(newLine, table);
      }
      if (newLine.indexOf("Zoom") == 0) {
        readZoomRangeWor(newLine, table);
      }
      // TODO: TEST inflect declaration in Workspace
      if (newLine.indexOf("inflect") == 0) {
        // Rewinds to the start of the inflect line so readInflectWor reads it as its first
        // property line.
        reader.reset();
        newLine = readInflectWor(reader, table);
      }

      if (newLine.toLowerCase().indexOf("alpha") == 0) {
        readAlphaWor(newLine, table);
      }
      if (newLine.toLowerCase().indexOf("override") == 0) {
        // The override and label handlers return the line after their block, which is checked here
        // without another read. The cast requires a TableLayerImpl.
        newLine = readOverrideWor(newLine, (TableLayerImpl) table, reader);
        continue;
      }
      if (newLine.indexOf("Label") == 0) {
        newLine = readLabelWor(newLine, table, reader);
        continue;
      }
      newLine = readLine(reader);
    }
    return newLine;

  }

  /**
   * Parse an inflect statement, example:
   * 
   * <pre>
   * Layer 2
   * 	Display Global
   * 	Label Off With ignore_acc Position Font() Line Simple Pen(1,3,0)
   * 		Visibility Zoom(0.000000,1.000000) units &quot;km&quot; LabelAlpha 1
   * 	Global
   * 		Pen (1,3,0) Brush (4,0,16777215) Symbol (60,0,16)
   * inflect Brush (2,0,255) at min range, 0, legend table
   * inflect Brush (2,16777215,0) at max range, 0, target table
   * inflect Pen (1,3,255) at min range, 0, legend table
   * inflect Pen (1,3,16711680) at max range, 0, target table
   * inflect Font(&quot;MS Sans Serif&quot;,0,7,0) at min range, 0, legend table
   * inflect Font(&quot;MS Sans Serif&quot;,0,7,16711680) at max range, 0, target table
   * 	Zoom 0 to 10000000 units &quot;km&quot;
   * 	Ex &quot;test.TAB&quot; , &quot;hybride.BMP&quot; , &quot;islands.grd&quot;
   * </pre>
   * 
   * 
   *
   * @param reader
   * @param table
   * @return line of wor
   * @throws IOException
   */
  private String readInflectWor(BufferedReader reader, LayerInterface table) throws IOException {
    String line = readLine(reader);
    while (line != null) {

      line = line.trim();

      if (line.indexOf("Layer") == 0) {
        // Rewinding makes the caller's next readLine return this stop line again, so
        // readLayerWor's loop meets it and breaks there.
        reader.reset();
        return line;
      }
      if (line.indexOf("set legend") == 0) {
        reader.reset();
        return line;
      }
      if (line.indexOf("Set Window") == 0) {
        reader.reset();
        return line;
      }
      if (line.indexOf("GroupLayer") == 0) {
        reader.reset();
        return line;
      }
      if (line.indexOf("Zoom") == 0 || line.indexOf("shade") == 0 || line.indexOf("Set Map") == 0) {
        reader.reset();
        return line;
      }
      ((TableLayer) table).addLayerProperties(line);

      line = readLine(reader);
    }
    return line;

  }

  /**
   * Parse a legend 'ascending' declaration, example:
   * 
   * <pre>
   * 
   *   	 Legend From Layer &quot;csa\AD_371_813_FOR_DY_polygon.TAB&quot;
   *    		display off shades on Min 1 Max 2 MidPoints 2 Width 1 Legend From Brush (1,16775802,16775802)
   *    		All
   *    		Symbol 35 12 9
   *    		Font &quot;Default&quot; 0 9 0
   *    		Pen 1 1 16711680
   *    		Brush 1 16767969 16767969
   *    		ascending on
   *   	 count off
   * 
   * </pre>
   *
   * @param line
   * @param legend
   * 
   */
  private void readLegendAscendingWor(String line, Legend legend) {
    StringTokenizer st = new StringTokenizer(line);

    st.nextToken();

    boolean ascending = true;
    // Only "on" in any case means true. A missing value throws NoSuchElementException, which among
    // these legend switches only readLegendDisplayWor catches.
    String ascendingString = st.nextToken();
    if (ascendingString.equalsIgnoreCase("on")) {
      ascending = true;
    } else {
      ascending = false;
    }

    if (legend != null) {
      legend.setAscending(ascending);
    } else {
      log.info("legend == null (readLegendAscending)");
    }
  }

  private void readLegendCountWor(String line, Legend legend) {
    StringTokenizer st = new StringTokenizer(line);

    st.nextToken();

    boolean count = true;
    String countString = st.nextToken();
    if (countString.equalsIgnoreCase("on")) {
      count = true;
    } else {
      count = false;
    }

    if (legend != null) {
      legend.setCount(count);
    } else {
      log.info("legend == null (readLegendCount)");
    }

  }

  private void readLegendDisplayWor(String line, Legend legend) {
    try {
      StringTokenizer st = new StringTokenizer(line);

      st.nextToken();

      boolean display = true;
      String displayString = st.nextToken();
      if (displayString.equalsIgnoreCase("on")) {
        display = true;
      } else {
        display = false;
      }

      if (legend != null) {
        legend.setDisplay(display);
      } else {
        log.info("legend == null (readLegendDisplay)");
      }
    } catch (Exception e) {
      log.error("", e);
    }
  }

  /**
   * Read a line from a BufferedReader, set at the mark
   * 
   * @param reader BufferedReader to get the next line from
   * @return next line
   * @throws IOException
   */
  public static String readLine(BufferedReader reader) throws IOException {
    // Marking before every read lets a caller call reset() to get back to the start of the line
    // just returned. The statement parsers below rely on this to hand a header line to another
    // reader. BufferedReader only promises the mark while fewer than 256 characters have been read
    // past it, so reset() after a longer line may throw.
    reader.mark(256);
    return reader.readLine();
  }

  /**
   * Parse a '.WOR' Legend section, example:
   * 
   * <pre>
   * Layer 1
   * 	display on shades on Min 1 Max 2 MidPoints 2 Width 1 Legend From Brush (32,14811135,16777215)
   * 	All
   * 	Symbol 35 12 9
   * 	Font &quot;Default&quot; 0 9 0
   * 	Pen 1 1 16711680
   * 	Brush 1 16767969 16767969
   * 	lines on
   * 	count off
   * 	ascending on
   * 	shades &quot;IDENT&quot;
   * 	ranges (&quot;MS Sans Serif&quot;,256,9,0)
   *    display on 1 S
   *    display on 2 S2
   *    display on 3 S3
   *    ...
   * 	symbols &quot;Planswap2.grd&quot;
   * 	lines &quot;Planscats.tab&quot;
   * 	title &quot;Planswap2.grd&quot; Font (MS Sans Serif,256,9,0)
   * 	subtitle &quot;&quot; Font (MS Sans Serif,256,9,0)
   * 			
   * </pre>
   *
   * @param reader
   * @param line
   * @return next line
   * @throws IOException
   */
  private String readLegendLayerWor(BufferedReader reader, String line) throws IOException {

    StringTokenizer st = new StringTokenizer(line);

    st.nextToken();

    String layerString = st.nextToken().trim();
    // Layer numbers are 1-based, and "layer 0" is skipped.
    int index = Integer.parseInt(layerString) - 1;

    if (index == -1) {
      return readLine(reader);
    }

    LayerInterface table = geoset.layerAt(index);

    Legend legend = null;
    try {
      // An existing legend on the layer is reused and extended. A failure fetching it counts as no
      // legend.
      legend = table.getLegend();
    } catch (Exception e) {
    }

    if (legend == null) {
      legend = new Legend();
    }

    table.setLegend(legend);
    String newLine = readLine(reader);

    while (newLine != null) {

      newLine = newLine.trim();
      if (newLine.indexOf("set legend") == 0) {
        break;
      }

      if (newLine.indexOf("Set Window") == 0) {
        break;
      }

      if (newLine.toLowerCase().indexOf("create cartographic") == 0) {
        break;
      }

      if (newLine.toLowerCase().indexOf("create designer legend") == 0) {
        break;
      }

      if (newLine.indexOf("display") == 0) {
        readLegendDisplayWor(newLine, legend);
      }

      if (newLine.indexOf("shades") == 0) {
        readLegendShadesWor(newLine, legend);
      }

      if (newLine.indexOf("symbols") == 0) {
        readLegendSymbolsWor(newLine, legend);
      }

      if (newLine.indexOf("lines") == 0) {
        readLegendLinesWor(newLine, legend);
      }

      if (newLine.indexOf("count") == 0) {
        readLegendCountWor(newLine, legend);
      }

      if (newLine.indexOf("ascending") == 0) {
        readLegendAscendingWor(newLine, legend);
      }

      if (newLine.indexOf("title") == 0) {
        readLegendTitleWor(newLine, legend);
      }

      if (newLine.indexOf("subtitle") == 0) {
        readLegendSubtitleWor(newLine, legend);
      }

      if (newLine.indexOf("ranges") == 0) {
        // readLegendRangesWor returns the line after its display list, which is checked without
        // another read.
        newLine = readLegendRangesWor(reader, newLine, legend);
        continue;
      }

      newLine = readLine(reader);

    }

    return newLine;

  }

  private void readLegendLinesWor(String line, Legend legend) {
    StringTokenizer st = new StringTokenizer(line);

    st.nextToken();

    boolean lines = true;
    String linesString = st.nextToken();
    if (linesString.equalsIgnoreCase("on")) {
      lines = true;
    } else {
      lines = false;
    }

    if (legend != null) {
      legend.setLines(lines);
    } else {
      log.info("legend == null (readLegendLines)");
    }
  }

  /**
   * Parse a line looking like the following :
   * 
   * <pre>
   *  ranges (&quot;MS Sans Serif&quot;,256,9,0)
   *    display on default Symb_Exist
   *    display on  &quot;Symb_Exist&quot;
   *    display on 1 &quot;NREL4&quot;
   *    display on 2 &quot;NREL3&quot;
   *    display on 3 &quot;NREL2&quot;
   *    display on 4 &quot;NREL1&quot;
   *    display on 5 &quot;Aucune  distance de rel vement&quot;
   *    display on 6 &quot;Non quantifiable&quot;
   *    display on 7 &quot;Symb_Quant&quot;
   * </pre>
   * 
   *
   * @param reader
   * @param line
   * @param legend
   * @return next line to be parsed
   * @throws IOException
   */
  private String readLegendRangesWor(BufferedReader reader, String line, Legend legend) throws IOException {
    StringTokenizer st = new StringTokenizer(line);

    st.nextToken("(");

    // The font text keeps its opening parenthesis, which parseFont strips. ranges ("MS Sans
    // Serif",256,9,0) gives name "MS Sans Serif" with its quotes, style 256, size 9 and color 0.
    String fontString = st.nextToken(")");

    Font mapFont = new Font();

    parseFont(mapFont, fontString);

    java.awt.Font font = new java.awt.Font(mapFont.getDescription(), mapFont.getStyle(), mapFont.getSize());
    legend.setRangesFont(font);
    legend.setRangesFontColor(mapFont.getForecolor());

    String newLine = readLine(reader);

    LegendElement[] legendElements = legend.getLegendElements();

    int n = 0;
    // Every following line containing "display" is a range entry. The first other line ends the
    // list and is returned.
    while (newLine != null && newLine.indexOf("display") != -1) {

      boolean display = false;

      if (newLine.toLowerCase().indexOf("display on") != -1) {
        display = true;
      }

      LegendElement legendElement = null;
      // Entries match legend elements by position. Extra entries get new elements, and only the
      // one at position 0 is created as the others element.
      if (n >= legendElements.length) {
        // A "legend element" related to a range was not parsed in the style section,
        // so the legend element is not defined yet: create and add it.
        log.debug("Adding missing range element");
        legendElement = new LegendElement(null, display, n == 0);
        legend.addLegendElement(legendElement);
      } else {
        legendElement = legendElements[n];
      }

      // Lines starting with "auto" keep the element's existing name.
      if (!newLine.trim().startsWith("auto")) {

        String exp1 = extractCustomOrderLegendExpressions(newLine)[0];
        String exp2 = extractCustomOrderLegendExpressions(newLine)[1];

        // A "range" entry is matched by value instead of position. "range default" marks element 0
        // as others and uses exp1 as its name. Numeric names are compared as doubles, others as
        // strings. Without a match the positional element is used.
        if (newLine.trim().startsWith("range")) {
          // Check for "default" range value
          for (int j = 0; j < legendElements.length; j++) {
            if (newLine.trim().startsWith("range default")) {
              legendElement = legendElements[j];
              legendElement.setOthers(true);
              exp2 = exp1;
              break;
            } else if (legendElements[j].getName() instanceof Number) {
              // if the "legendElements[j].getName()" is an instance of Number
              // ... the edited range value must also be an instance of Number ;-)
              try {
                // NumberFormat.getInstance() uses the JVM default locale, so a decimal such as
                // "45.0" may parse differently here than in parseReadAllValues, which uses the
                // English locale.
                if (NumberFormat.getInstance().parse(exp1).doubleValue() == ((Number) legendElements[j].getName()).doubleValue()) {
                  legendElement = legendElements[j];
                  break;
                }
              } catch (Exception e) {
                log.error("Unable to match custom ordered legend range", e);
              }
            } else {
              // The edited range is a string (not a number like 45,0 or 1,2,3)
              if (legendElements[j].getName().equals(exp1)) {
                legendElement = legendElements[j];
                break;
              }
            }
            if (j == legendElements.length - 1) {
              log.warn("Did not find any match for the item in the custom legend order process,"
                  + " maybe the default is not set in the set legend clause... exp1=" + exp1 + " exp2=" + exp2);
            }
          }
          if (exp2 != null) {
            legendElement.setOverrideName(exp2);
          }
        } else {
          if (exp1 != null) {
            legendElement.setOverrideName(exp1);
          }
          // Outside range entries, the first entry is marked as the others element.
          if (n == 0) {
            legendElement.setOthers(true);
          }

        }
      }

      legendElement.setDisplay(display);

      newLine = readLine(reader);

      n++;
    }
    return newLine;
  }

  /**
   * Identify and isolate items in a string that are in a format ex "this string" The token can be another string (a group of words), a number
   * (1,2,3) or a decimal value (45.0) ex: I want
   * the following: ("MS Sans Serif",256,9,0) to be
   * "MS Sans Serif" There is always a " at the begining and end of the item except for range default which requires special attention ex:
   * range default
   * 
   * @param newLine the legend display line to be parsed for items in the custom legend process
   * @return String[] having the correct split items, the legend from which to analyse, the legend to which to set the display & the name to set in the legend
   */
  private String[] extractCustomOrderLegendExpressions(String newLine) {
    Pattern p;
    Matcher m;
    String exp1 = null;
    String exp2 = null;
    // A line starting with "range" and a number gives that number as exp1 and the next quoted text
    // as exp2. Any other line gives the first two quoted texts. Each match includes one space on
    // each side, which the substring calls strip along with the quotes, so a quoted text with no
    // space after it is not matched.
    if (newLine.matches("[ ]*range [0-9]+[.]*[0-9]*+ .+")) {
      // The one-character alternative covers texts the general alternative misses, since that one
      // needs at least two characters between the quotes. An empty "" never matches.
      p = Pattern.compile("[ ][0-9]+[.]*[0-9]*+[ ]|[ ]\".\"[ ]|[ ]\"[^\"].*?[^\"]\"[ ]");
      m = p.matcher(newLine);
      m.find();
      exp1 = m.group();
      exp1 = exp1.substring(1, exp1.length() - 1);
      if (m.find()) {
        exp2 = (m.group());
        exp2 = exp2.substring(2, exp2.length() - 2);
      } 
    } else {
      p = Pattern.compile("[ ]\".\"[ ]|[ ]\"[^\"].*?[^\"]\"[ ]");
      m = p.matcher(newLine);
      if (m.find()) {
        exp1 = (m.group());
        exp1 = exp1.substring(2, exp1.length() - 2);
      }
      if (m.find()) {
        exp2 = (m.group());
        exp2 = exp2.substring(2, exp2.length() - 2);
      }

    }
    log.debug("readLegendRangesWor() exp1=" + exp1 + ", exp2=" + exp2);
    return new String[] { exp1, exp2 };
  }

  private void readLegendShadesWor(String line, Legend legend) {
    StringTokenizer st = new StringTokenizer(line);

    st.nextToken();

    boolean shades = true;
    String shadesString = st.nextToken();
    if (shadesString.equalsIgnoreCase("on")) {
      shades = true;
    } else {
      shades = false;
    }

    if (legend != null) {
      legend.setShades(shades);
    } else {
      log.info("legend == null (readLegendShades)");
    }
  }

  private void readLegendSubtitleWor(String line, Legend legend) {

    // an automatic subtitle has nothing to read
    if (!line.trim().toLowerCase().startsWith("subtitle auto ")) {

      StringTokenizer st = new StringTokenizer(line);

      st.nextToken();

      // Tokens are joined with single spaces until one ends in a quote, so runs of spaces inside
      // the subtitle collapse. subtitle "" gives an empty subtitle.
      String subtitle = st.nextToken();

      // collect tokens until the closing quote of the subtitle
      while (!subtitle.substring(subtitle.length() - 1, subtitle.length()).equals("\"")) {
        subtitle += " " + st.nextToken();
      }
      subtitle = subtitle.substring(1, subtitle.length() - 1);

      st.nextToken("(");

      String fontString = st.nextToken(")");

      Font mapFont = new Font();

      parseFont(mapFont, fontString);

      java.awt.Font font = new java.awt.Font(mapFont.getDescription(), mapFont.getStyle(), mapFont.getSize());

      legend.setSubtitle(subtitle);
      legend.setSubtitleFont(font);
      legend.setSubtitleFontColor(mapFont.getForecolor());
    }
  }

  private void readLegendSymbolsWor(String line, Legend legend) {
    StringTokenizer st = new StringTokenizer(line);

    st.nextToken();

    boolean symbols = true;
    String symbolsString = st.nextToken();
    if (symbolsString.equalsIgnoreCase("on")) {
      symbols = true;
    } else {
      symbols = false;
    }

    if (legend != null) {
      legend.setSymbols(symbols);
    } else {
      log.info("legend == null (readLegendSymbols)");
    }
  }

  /**
   * Parse a '.WOR' legend title line, example:
   * 
   * <pre>
   *   title &quot;Gnrale du territoire&quot;
   *   	Font (&quot;Arial bold&quot;,&quot;Bold&quot;,10,0) or
   *   		title Auto Default Font (MS Sans Serif,1,10,0), Auto
   * 
   * 		Title TitleLayer(&quot;1&quot;)
   * 		Title TitleText(&quot;Land terrain height&quot;)
   * 		Title TitleMapInfoText &quot;ARR_330&quot;
   * 		Title TitleText(&quot;Rgion administrative&quot;, &quot;Rgion administrative&quot;) 
   * 		Title TitleTable(1)
   * 
   * </pre>
   *
   * @param line line to be parsed
   * @param legend
   */
  private void readLegendTitleWor(String line, Legend legend) {

    if (line.trim().toLowerCase().startsWith("title auto ")) {
      // An automatic title clears the title and keeps only the font.
      legend.setTitle(null);
      StringTokenizer st = new StringTokenizer(line);

      st.nextToken("(");

      String fontString = st.nextToken(")");

      Font mapFont = new Font();

      parseFont(mapFont, fontString);

      java.awt.Font font = new java.awt.Font(mapFont.getDescription(), mapFont.getStyle(), mapFont.getSize());
      legend.setTitleFont(font);
    } else {

      // Group 1 is the quoted title, where a doubled quote stands for one quote. Group 4 is the
      // text inside "Font (...)", which needs a space before its parenthesis. title "Sales" Font
      // (Arial,0,10,0) gives title Sales and font text Arial,0,10,0.
      Pattern p = Pattern.compile("[^\"]*\"(([^\"]*(\"\")*[^\"]*)*)\".*Font \\((.*)\\)");
      Matcher m = p.matcher(line);
      String title = m.matches() ? m.group(1) : null;
      title = title.replaceAll("\"\"", "\"");
      String fontString = m.matches() ? m.group(4) : null;

      Font mapFont = new Font();

      parseFont(mapFont, fontString);

      java.awt.Font font = new java.awt.Font(mapFont.getDescription(), mapFont.getStyle(), mapFont.getSize());

      legend.setTitle(title);
      legend.setTitleFont(font);
      legend.setTitleFontColor(mapFont.getForecolor());

    }
  }

  /**
   * Read a 'Map From' multi lines statements, example:
   * 
   * <pre>
   *  Map From Commune,Loc_tech_E_ASS_06_Illinois,HR000DC000DI,loc_HR000DC000DI,loc_HR000DC000DI_BorderHALO_Polygon_06,loc_HR000DC000DI_Polygon_06,loc_HR000DC000DI_Text_06,
   *  tape00_HR000DC000DI_BorderHALO_Polygon,tape00_HR000DC000DI_Polygon,tape00_HR000DC000DI_Text
   * 
   *  PRCODE,Pavage,Croix_ext,Croix_inter,Signalisation_ID,Signalisation,Enfouie,DESCRIPTIO,Signalisation_LIEN,
   *  Signalisation_Virtuelle,Signalisation_Signets,Panneau_Bleu
   * 
   *  Position (455.741500,211.453400) Font (&quot;Arial&quot;,256,5,0),(455.741500,211.453400) Font(&quot;Times&quot;,256,5,0)
   * </pre>
   * 
   * Or
   * 
   * <pre>
   *  Map From Consommation2002Col_Original_Dens, Consommation2002Col_Original_Char, CommunityBorder, Highway
   * </pre>
   * 
   * 
   *
   * @param newLine first line from a Map From
   * @param reader
   * @return next line to be parsed
   * @throws IOException
   * @throws Exception
   */

  private String readMapFromMultiLinesWor(String newLine, BufferedReader reader) throws IOException, Exception {

    // Each Map From replaces the workspace geoset with a fresh one, discarding layers added
    // before.
    geoset = new Geoset(title);
    workspace.setGeoset(geoset);

    String allTableDeclaration = newLine;

    try {
      while (newLine != null) {
        newLine = newLine.trim();

        // The Width line ends the statement. Its sizes are stored, and readWor reads on past it.
        if (newLine.toLowerCase().indexOf("width") == 0) {
          parseWidthAndHeigth(newLine);
          break; // On sort de la boucle
        }

        // Lines containing " position " add no layers.
        if (newLine.toLowerCase().indexOf(" position ") == -1) {
          String allTableName = "";
          if (newLine.indexOf("Map From") != -1) {
            allTableName = newLine.substring(8).trim();
          } else {
            allTableName = newLine.trim();
          }

          Matcher m = Pattern.compile("GroupLayer\\(").matcher(allTableName);
          if (m.find()) {
            log.info("GroupLayer detected. Parsing...");
            // TODO : add more exception handling
            String[] tableArray = parseMapDefinitionWithGroup(allTableName);
            // Only names of tables already opened by Open Table or Select lines become layers, so
            // those lines must come before Map From.
            for (int x = 0; x < tableArray.length; x++) {
              String tableName = tableArray[x].trim();
              if (!"".equalsIgnoreCase(tableName)) {

                TableLayer tableLayer = new TableLayerImpl(tableName);
                geoset.addNewLayer(tableLayer, false);

              }// end if
            }// end for
          } else {
            // No group declaration
            // TODO: Set the new way of parsing. Don't forget to remove the parts with regular expression
            String[] tableArray = parseMapDefinitionWithGroup(allTableName);
            for (int x = 0; x < tableArray.length; x++) {
              String tableName = tableArray[x].trim();
              if (!"".equalsIgnoreCase(tableName)) {

                TableLayer tableLayer = new TableLayerImpl(tableName);
                geoset.addNewLayer(tableLayer, false);

              }// end if
            }// end for

          }// end if
        }

        // Reading of the next line
        newLine = readLine(reader);
        if (newLine != null) {
          // All lines, including the closing Width line, are concatenated without separators for
          // the group parser.
          allTableDeclaration += newLine;
        }

      }

    } finally {
      log.info(allTableDeclaration);

      // Runs from finally, so groups are derived from whatever was read.
      List<LayerGroup> groups = GroupHandler.retreiveGroupsFromWorkspace(allTableDeclaration, workspace.getGeoset(), emptyGroupsBuffer);
      workspace.getGeoset().setLayersAndGroups(groups);
      workspace.getGeoset().getLayersAndGroups(true);
    }

    return newLine;

  }

  /**
   * Parse the map definition with group declaration, format string received: GroupLayer(Populated_places, ...Schools) Map From GroupLayer(dwl-5,
   * Bonnes-Vacs)
   * 
   * @param mapDefinition
   * @return
   */
  private String[] parseMapDefinitionWithGroup(String mapDefinition) {
    // Entries that do not name a workspace table are dropped. Group membership comes from
    // GroupHandler instead.
    String[] mapDefinitionArray = mapDefinition.replace(")", "").split(",");

    List tableList = new ArrayList();
    for (int y = 0; y < mapDefinitionArray.length; y++) {
      if (workspace.getTable(mapDefinitionArray[y].trim()) != null) {
        log.info("Adding layer \"" + mapDefinitionArray[y].trim() + "\"");
        tableList.add(mapDefinitionArray[y].trim());
      }
    }
    return (String[]) tableList.toArray(new String[0]);
  }

  /**
   * Parse the Map width and height, example:
   * 
   * <pre>
   *   Width 501 Units "cm" Height 332.473940
   * </pre>
   *
   * @param newLine
   * @throws IOException
   */
  private void parseWidthAndHeigth(String newLine) throws IOException {
    // Tokens are positional: value, keyword, unit, keyword, value. "Width 501 Units "cm" Height
    // 332.473940" gives width 501, unit cm and height 332.47394. A bad number stops the size
    // updates without an error, and the unit is still stored.
    StringTokenizer st = new StringTokenizer(newLine);
    st.nextToken();
    String width_s = st.nextToken();
    st.nextToken();
    String unit_s = st.nextToken();
    st.nextToken();
    String heigth_s = st.nextToken();
    try {
      Double w = new Double(width_s);
      workspace.setMapWindowWidth(w.doubleValue());
      Double h = new Double(heigth_s);
      workspace.setMapWindowHeigth(h.doubleValue());
    } catch (java.lang.NumberFormatException e) {
    }
    unit_s = unit_s.replace('"', ' ');
    workspace.setMapWindowUnit(unit_s.trim());
  }

  /**
   * Parse openTable declaration, example:
   * 
   * <pre>
   *   Open Table &quot;table1.tab&quot; as city Interactive
   * </pre>
   *
   * @param newLine line to be parsed
   * @throws Exception
   */
  private void readOpenTableWor(String newLine) throws Exception {
    StringTokenizer st = new StringTokenizer(newLine);
    st.nextToken("\"");
    String tablePath = st.nextToken("\"");

    st.nextToken(" ");
    st.nextToken();
    // Open Table "table1.tab" as city Interactive gives path table1.tab and key city. The " as "
    // and " interactive" searches ignore case, and without Interactive the key runs to the end of
    // the line.
    int index1 = newLine.toLowerCase().indexOf("\" as ");
    int index2 = newLine.toLowerCase().indexOf(" interactive");
    String key = (index2 == -1) ? newLine.substring(index1 + 5).trim() : newLine.substring(index1 + 5, index2).trim();

    String endOfTablePath;
    try {
      endOfTablePath = tablePath.substring(tablePath.length() - 4, tablePath.length()).toUpperCase();
    } catch (java.lang.StringIndexOutOfBoundsException e) {
      endOfTablePath = "tooShort";
    }

    // A ".TAB" suffix in any case is dropped, so "table1.tab" becomes "table1". Paths under four
    // characters are kept as they are.
    if (endOfTablePath.equals(".TAB")) {
      tablePath = tablePath.substring(0, tablePath.length() - 4);
    }

    if (context != null) {
      workspace.addTable(key, new File(tablePath));
    }

  }

  /**
   * Parse a parallel declaration for a 'Label', example:
   * 
   * <pre>
   *  Parallel Off Auto On Overlap On Duplicates Off Offset 0 PartialSegments 0 MaxInitialCallout 150
   *  
   *  Parallel Follow Path Auto On  Overlap On Duplicates On Offset 0 PartialSegments 2 MaxInitialCallout 150
   * </pre>
   * 
   *
   * @param line current parallel declaration line
   * @return String representation of the parallel statement for a label
   */
  private String readParallelWor(String line) {
    String parallel = null;
    String auto = null;
    String overlap = null;
    String duplicates = null;
    String offset = null;
    String partialSegments = null;
    String max = null;
    String params = null;
    try {
      // LIGNE Parallel On Auto On
      if (line.indexOf("Parallel") >= 0) {
        String underline = line.substring(line.indexOf("Parallel"), line.length());
        StringTokenizer st = new StringTokenizer(underline);
        st.nextToken();
        String state = st.nextToken();
        parallel = state;
      }
      // "Follow Path" replaces the word after Parallel, which would only be "Follow".
      if (line.indexOf("Follow Path") >= 0) {
        parallel = "Follow Path";
      }

      // LIGNE Auto Off
      if (line.indexOf("Auto") > 0) {
        String underline = line.substring(line.indexOf("Auto"), line.length());
        StringTokenizer st = new StringTokenizer(underline);
        st.nextToken();
        String state = st.nextToken();
        auto = state;
      }

      // LIGNE Overlap On
      if (line.indexOf("Overlap") > 0) {
        String underline = line.substring(line.indexOf("Overlap"), line.length());
        StringTokenizer st = new StringTokenizer(underline);
        st.nextToken();
        String state = st.nextToken();
        overlap = state;
      }

      // LIGNE Duplicates Off
      if (line.indexOf("Duplicates") > 0) {
        String underline = line.substring(line.indexOf("Duplicates"), line.length());
        StringTokenizer st = new StringTokenizer(underline);
        st.nextToken();
        String state = st.nextToken();
        duplicates = state;
      }

      // Offset 0
      if (line.indexOf("Offset") > 0) {
        String underline = line.substring(line.indexOf("Offset"), line.length());
        StringTokenizer st = new StringTokenizer(underline);
        st.nextToken();
        String state = st.nextToken();
        offset = state;
      }

      // PartialSegments 0 (not used)
      if (line.indexOf("PartialSegments") > 0) {
      }

      // MaxInitialCallout 150 (not used)
      if (line.indexOf("Max") > 0) {
      }

      // On success the result always has five comma-separated fields, with a missing keyword
      // showing as "null". "Parallel On Auto Off Overlap On Duplicates Off Offset 0" gives
      // "On,Off,On,Off,0".
      params = parallel + "," + auto + "," + overlap + "," + duplicates + "," + offset;
      log.debug("Label params: " + params);

    } catch (Exception e) {
      log.error("readParallelWor error with line: " + line);
    }

    return params;
  }

  /**
   * Parse a selectable declaration, example:
   * 
   * <pre>
   *   ...
   *   Selectable On
   *   Zoom 0 to 10000000 Units &quot;km&quot;
   *   ...
   * </pre>
   *
   * @param line line to be parsed
   * @return the given line
   */
  private String readSelectableWor(String line, LayerInterface table) {

    if (table == null || !(table instanceof TableLayer)) {
      return line;
    }

    TableLayer tableLayer = (TableLayer) table;

    StringTokenizer st = new StringTokenizer(line);

    st.nextToken(); // Selectable

    boolean selectable = true;

    String selectableString = st.nextToken();

    // Only the exact value "Off" makes the layer unselectable.
    if (selectableString.equals("Off")) {
      selectable = false;
    }

    if (tableLayer != null) {
      tableLayer.setSelectable(selectable);

    }

    return line;

  }

  /**
   * Parse Select statement, example:
   * 
   * <pre>
   * Select * From quartier_1 Where STAT_CAN=7 Into Selection &quot;.\TEST_SET_CREATION.TAB&quot; Type Native
   * </pre>
   *
   * @param line line to be parsed
   * @see BasicSQLParser
   */
  private void readSelectWor(String line) {
    //TODO: update the parsing
    String intoClause = null;
    try {
      BasicSQLParser parser = new BasicSQLParser(line);
      parser.parse();
      // The INTO name registers the query as a table, so a later Map From can list it. Parse
      // failures record the raw line as a request error.
      intoClause = parser.getIntoClause();
      Table table = new QueryTable(line, context);
      workspace.addTable(intoClause, table);
    } catch (Exception e) {
      log.error("", e);
      parserExceptions.addElement(new RequestSQLParserException(line));
    }

  }

  /**
   * Parse 'legend' section, example:
   * 
   * <pre>
   * set legend
   * layer 1
   * 	display on shades on Min 1 Max 2 MidPoints 2 Width 1 Legend From Brush (2,16777215,8421504)
   * 	All
   * 	Symbol 35 12 9
   * 	Font &quot;Default&quot; 0 9 0
   * 	Pen 1 1 16711680
   * 	Brush 1 16767969 16767969
   * 	lines on
   * 	count off
   * 	ascending on
   * 		  shades &quot;CURRENTLOC&quot;
   * 	ranges (&quot;MS Sans Serif&quot;,256,9,0)
   *     display on range Default
   *     display on range &quot;Connaissance de repositionnement&quot;
   *     display on range &quot;Aucune  distance de repositionnement.&quot;
   *     display on range &quot;Non quantifiable&quot;
   *     display on range &quot;0&quot; to &quot;9 nearby rebalancing location(s).&quot;
   *     display on range &quot;10&quot; to &quot;19 nearby rebalancing location(s).&quot;
   *     display on range &quot;20&quot; to &quot;29 nearby rebalancing location(s).&quot;
   * 		  symbols &quot;CURRENTLOC&quot;
   * 	lines &quot;CURRENTLOC&quot;
   * 	title &quot;CURRENTLOC&quot; Font (MS Sans Serif,256,9,0)
   * 	subtitle &quot;&quot; Font (MS Sans Serif,256,9,0)
   * 
   * 		;
   * </pre>
   *
   * @param reader
   * @return next line
   * @throws IOException
   */

  private String readSetLegendWor(BufferedReader reader) throws IOException {

    String newLine = readLine(reader);

    while (newLine != null) {
      newLine = newLine.trim();

      // "the file is sent." is treated as an end marker here and in readSetMapWor.
      if (newLine.indexOf("the file is sent.") == 0) {
        break;
      }
      if (newLine.indexOf("Set Map") == 0) {
        break;
      }
      if (newLine.indexOf("Browse") == 0) {
        break;
      }
      if (newLine.indexOf("set legend") == 0) {
        break;
      }
      if (newLine.indexOf("Set Window") == 0) {
        break;
      }
      if (newLine.toLowerCase().indexOf("create cartographic") == 0) {
        break;
      }
      if (newLine.toLowerCase().indexOf("create designer legend") == 0) {
        break;
      }

      // Only lowercase "layer" lines start a legend layer block.
      if (newLine.indexOf("layer") == 0) {
        newLine = readLegendLayerWor(reader, newLine);
        continue;
      }
      newLine = readLine(reader);
    }
    return newLine;

  }

  /**
   * Parse set map declaration, example:
   * <P>
   * <code>
   *  Set Map <br>
   *  	Window(12,6)<br>
   *  	Zoom4.751121 "km" <br>
   *  	Center (23.339596, 70.872624) <br>
   *  	Distance "km" , "km" , "deg" <br>
   *  	Preserve Center On Display DDMMSS <br>
   *  		Layer 1 <br>
   *  		shade 1 using Point Shade <br>
   * </code>
   * 
   *
   * @param reader
   * @return next line
   * @throws IOException
   * @throws Exception
   */
  private String readSetMapWor(BufferedReader reader) throws IOException, Exception {

    String newLine = readLine(reader);

    while (newLine != null) {
      newLine = newLine.trim();

      if (newLine.indexOf("the file is sent.") == 0) {
        break;
      }

      if (newLine.indexOf("Set Map") == 0) {
        break;
      }

      if (newLine.toLowerCase().indexOf("create cartographic legend") == 0) {
        break;
      }
      if (newLine.toLowerCase().indexOf("create designer legend") == 0) {
        break;
      }

      if (newLine.indexOf("Browse") == 0) {
        break;
      }
      if (newLine.indexOf("set legend") == 0) {
        break;
      }
      if (newLine.indexOf("Set Window") == 0) {
        break;
      }

      if (newLine.indexOf("Map From") == 0) {
        nbMapFrom++;
        break;
      }
      if (newLine.toLowerCase().indexOf("grouplayer") == 0) {
        newLine = readGroupLayerConfig(newLine, reader);
        continue;
      } else if (newLine.indexOf("CoordSys") == 0) {
        geoset.setCoordSys(newLine);
      } else if (newLine.indexOf("Center") == 0) {
        readCenterWor(newLine);
      } else if (newLine.indexOf("Distance") == 0) {
        readDistanceWor(newLine);
      } else if (newLine.indexOf("Preserve") == 0) {
        readPreserveWor(newLine);
      } else if (newLine.indexOf("Zoom") == 0) {
        readZoomWor(newLine);
      } else if (newLine.indexOf("shade") == 0) {
        newLine = readShadeWor(newLine, reader);
        continue;
      } else if (newLine.indexOf("Layer") == 0) {
        newLine = readLayerWor(reader, newLine);
        continue;
      }

      newLine = readLine(reader);
    }

    return newLine;
  }

  /**
   * Parse a thematic layer (shade) example:
   * 
   * <pre>
   *  shade 2 with "CURRENTLOC" ranges
   *  apply Brush (1,1,16777215)
   *  use color spread constant 1
   *  0, 7 (1,1,38312)
   *  8, 16 (2,16251,16251)
   *  17, 25 (3,53889,53889)
   *  default (1,1,16777215)
   *  symbols true 0
   * </pre>
   * 
   * @param newLine line to parse to find thematic information
   * @param reader
   * @return a line of the wor
   * @throws IOException
   */
  private String readShadeWor(String newLine, BufferedReader reader) throws IOException {

    try {

      int tableIndex = 9999;
      int originalTableIndex = 9999;
      ThemeLayer theme = null;
      boolean bodyParsed = false;

      if (newLine.indexOf("shade") != -1) {
        StringTokenizer st = new StringTokenizer(newLine);

        st.nextToken();

        String tableNumber = st.nextToken();
        tableIndex = Integer.parseInt(tableNumber) - 1;
        originalTableIndex = tableIndex;
        // Walks up from the target layer past any theme layers directly above it, and the new
        // theme is inserted before that run. With themes at indices 0 and 1, "shade 3" gives
        // originalTableIndex 2 and tableIndex 0. If index 1 is not a theme, tableIndex stays 2.
        for (int i = tableIndex; i >= 0; i--) {
          if (i == 0) {
            tableIndex = 0;
            break; // for (int i = tableIndex; i >= 0; i--)
          }

          if (!(geoset.layerAt(i - 1) instanceof ThemeLayer)) {
            tableIndex = i;
            break; // for (int i = tableIndex; i >= 0; i--)
          }
        }

      } else {
        log.info("WorkspaceSomethingNotFoundInTheWorkspaceException: " + newLine);
      }

      // The target table is looked up at the index named by the shade line before anything is
      // inserted into the geoset.
      TableLayer table = (TableLayer) geoset.layerAt(originalTableIndex);

      String with = getThematicWith(newLine);

      if (with == null) {
        log.info("WorkspaceSomethingNotFoundInTheWorkspaceException: " + newLine);
        // TODO: Handle bad WOR if ThematicWith is null
      }

      if (LabelExpressionUtils.isExpressionColumn(with)) {
        parserExceptions.addElement(new ThematicColumnExpressionParserException(table.getName(), with));
      }

      // The first keyword found decides the theme type: ranges, then graduated, then values, then
      // density. Anything else goes to the bar and pie chart statements.
      if (newLine.toLowerCase().indexOf(" ranges") != -1) {
        RangedTheme ranged = new RangedTheme();
        parseRanged(ranged, newLine, with, table, tableIndex);
        theme = ranged;
        newLine = parseReadRanged(ranged, reader);
        bodyParsed = true;
      } else if (newLine.toLowerCase().indexOf(" graduated") != -1) {
        GradSymbol gs = new GradSymbol();
        parseGradSymbol(gs, newLine, with, table, tableIndex);
        theme = gs;
      } else if (newLine.toLowerCase().indexOf(" values") != -1) {
        IndividualValue individualValue = new IndividualValue();
        parseIndividualValue(individualValue, newLine, with, table, tableIndex);
        // The values branch moves past the shade line first. parseReadIndividualValue stops on the
        // default line and returns it, so the read below moves past it.
        newLine = readLine(reader);
        theme = individualValue;
        newLine = parseReadIndividualValue(individualValue, reader, newLine);
        bodyParsed = true;
      } else if (newLine.toLowerCase().indexOf(" density ") != -1) {
        // Dot density is kept only as an unsupported theme plus a recorded error.
        ThematicNotSupported thematicNotSupported = new ThematicNotSupported("Dot Density");
        theme = thematicNotSupported;
        parserExceptions.addElement(new ThematicDotDensityParserException(table.getName(), thematicNotSupported.getDeclaration()));
      } else {
        // Rewinds to the start of the shade line so the bar and pie chart statements can test it
        // and parse the statement from its first line.
        reader.reset();
        if (barChartThemeStatement.lookup(reader)) {
          theme = barChartThemeStatement.parse(reader);
        } else if (pieChartThemeStatement.lookup(reader)) {
          theme = pieChartThemeStatement.parse(reader);
        } else {
          log.info("Workspace parser exception: " + newLine);
          reader.reset();
          readLine(reader);
        }
        if (theme != null) {
          theme.setParent(table);
        }
      }

      // Counts every shade statement that gets this far, unsupported ones included.
      numberOfThemes++;

      if (theme != null) {
        geoset.insertLayerAt(theme, tableIndex);
      }

      // Lines after the theme body are skipped up to the next top-level statement line.
      if (!bodyParsed || (newLine != null && newLine.indexOf("default") == 0)) {
        newLine = readLine(reader);
      }
      while (newLine != null) {

        newLine = newLine.trim();

        if (newLine.indexOf("Set Map") == 0) {
          break;
        }

        if (newLine.indexOf("set legend") == 0 || newLine.indexOf("Set Window") == 0
            || newLine.toLowerCase().indexOf("create cartographic legend") == 0
            || newLine.toLowerCase().indexOf("create designer legend") == 0) {
          break;
        }

        if (newLine.indexOf("shade") == 0) {
          break;
        }

        if (newLine.indexOf("Browse") == 0) {
          break;
        }
        if (newLine.indexOf("Layer") == 0) {
          break;
        }
        log.debug("We do nothing with this line :" + newLine);

        newLine = readLine(reader);
      }

      return newLine;
    } catch (Exception e) {
      log.error("", e);
    }

    return null;

  }

  /**
   * Get thematic field 'with' information, example:
   * 
   * <pre>
   * With &quot;population&quot;
   *  </pre>
   * 
   *
   * @param line line to be parsed for the thematic column
   * @return String representation of the thematic column
   */
  private String getThematicWith(String line) {
    try {

      // The value is the text between " with " and the first keyword found, tried in the order
      // below, so " ignore" wins over the theme keyword wherever it occurs. "shade 2 with
      // "CURRENTLOC" ranges" gives "CURRENTLOC" with its quotes. The " with " test is
      // case-sensitive, and when no keyword is found null is returned.
      int index1 = line.indexOf(" with ");
      int index2 = line.indexOf(" ignore");

      if (index2 == -1) {
        index2 = line.indexOf(" graduated");
      }

      if (index2 == -1) {
        index2 = line.indexOf(" ranges");
      }

      if (index2 == -1) {
        index2 = line.indexOf(" values");
      }

      if (index2 == -1) {
        index2 = line.indexOf(" pie");
      }

      if (index2 == -1) {
        index2 = line.indexOf(" bar");
      }

      if (index2 == -1) {
        index2 = line.indexOf(" density");
      }

      return line.substring(index1 + 6, index2).trim();
    } catch (Exception e) {
      log.error("", e);
    }
    return null;
  }

  /**
   * return visibility of the line, example:
   * 
   * <pre>
   * Visibility Zoom(0, 10000000) units &quot;km&quot; LabelAlpha 1
   * </pre>
   *
   * @param line line to be parsed for visibility information
   * @return On | Off | Zoom
   */
  private String readVisibilityWor(String line) {
    StringTokenizer st = new StringTokenizer(line);

    st.nextToken();

    return st.nextToken();
  }

  /**
   * Get table label 'with' information, simple example:
   * 
   * <pre>
   * Label Font(&quot;MS Sans Serif&quot;) With &quot;population&quot;
   * </pre>
   * 
   *
   * @param line
   * @return String representation of the thematic column or expression
   */
  private String readLabelWithWor(String line) {

    String tempLine = line.trim();
    tempLine.toLowerCase().indexOf("with ");
    // Drops the first five characters, "With ", so "With FULL_ADDRESS" gives FULL_ADDRESS.
    return tempLine.substring(5).trim();
  }

  private void readZoomWor(String line) {

    StringTokenizer st = new StringTokenizer(line.trim());

    st.nextToken();

    // `Zoom 4.751121 Units "km"` gives 4.751121 in km. The word after the value is skipped, and
    // the unit is the first quoted text.
    float zoom = new Float(st.nextToken()).floatValue();

    st.nextToken();
    st.nextToken("\"");

    String units = st.nextToken("\"");

    geoset.setZoom(new Zoom(zoom, units));
  }

  private String readZoomRangeWor(String line, LayerInterface table) {
    boolean active = true;
    if (line.indexOf("Off") != -1) {
      active = false;
    }

    // Parentheses, commas and spaces all separate tokens, so `Zoom (0, 100) Units "km"` gives min
    // 0, max 100 and unit km. Any "Off" in the line makes the range inactive.
    StringTokenizer st = new StringTokenizer(line.trim(), "(), ");

    st.nextToken();

    String zoomMin = st.nextToken();

    String zoomMax = st.nextToken();

    st.nextToken();
    st.nextToken("\"");

    String units = st.nextToken("\"");

    float zoomMinF = new Float(zoomMin).floatValue();
    float zoomMaxF = new Float(zoomMax).floatValue();

    if (table != null) {
      table.setZoomRange(new ZoomRange(zoomMinF, zoomMaxF, units, active));
    }

    return line;
  }

  private boolean checkForMultipleFieldsWor(String line) {
    StringTokenizer st = new StringTokenizer(line, ",");

    int tokens = st.countTokens();

    if (tokens > 1) {
      return true;
    }

    return false;
  }

  private Vector fillFieldsWor(Vector fields, String line) {

    StringTokenizer st = new StringTokenizer(line, ",");

    while (st.hasMoreElements()) {
      fields.addElement(st.nextToken().trim());
    }

    return fields;
  }

  /**
   * Parse a font declaration, example:
   * 
   * <pre>
   *  Arial bold,0,5,0
   *  "DaemMuc1990",1,1,0
   *  "ROSAPLAN MH",1,10,0)
   * </pre>
   * 
   *
   * @param font {@link Font}
   * @param params String to be parsed for font information
   */
  private void parseFont(Font font, String params) {
    // Fields are split on commas, so a font name may not contain one. A leading "(" on the name
    // and a trailing ")" on the color are dropped, but quotes around the name are kept.
    // "Arial",0,9,0) gives name "Arial" with its quotes, style 0, size 9 and color 0.
    StringTokenizer st = new StringTokenizer(params, ",");
    String stringToFormat = st.nextToken();
    if (stringToFormat.substring(0, 1).equals("(")) {
      String description = stringToFormat.substring(1, stringToFormat.length());
      font.setDescription(description);
    } else {
      String description = stringToFormat;
      font.setDescription(description);
    }

    int worStyle = Integer.parseInt(st.nextToken());
    font.setStyles(worStyle);

    int size = Integer.parseInt(st.nextToken());
    font.setSize(size);

    stringToFormat = st.nextToken();
    if (stringToFormat.substring(stringToFormat.length() - 1, stringToFormat.length()).equals(")")) {
      int forecolor = Integer.parseInt(stringToFormat.substring(0, stringToFormat.length() - 1));
      font.setForecolor(forecolor);
    } else {
      int forecolor = Integer.parseInt(stringToFormat);
      font.setForecolor(forecolor);
    }
  }

  public static void parseLabelLineType(Label label, String param) {

    // None is 0, Simple 1, Arrow 2. Any other value leaves the line type unchanged.
    if (param.equals("None")) {
      label.setLineType(Label.miLineTypeNone);
    }
    if (param.equals("Arrow")) {
      label.setLineType(Label.miLineTypeArrow);
    }
    if (param.equals("Simple")) {
      label.setLineType(Label.miLineTypeSimple);
    }

  }

  /**
   * For example:
   * <P>
   * Label Font(&quot;Arial&quot;) Style(“1”, “7”) With ...
   * </P>
   * 
   * 
   *
   * @param label
   * @param param
   */
  public static void parseLabelPosition(Label label, String param) {

    // Horizontal alignment is mirrored: a label positioned left of its anchor gets right
    // alignment, and one above gets bottom alignment. Unknown positions are centered.
    param = param.trim().toUpperCase();

    if (param.equals("CENTER")) {
      label.setHorizontalAlignment(Label.HORIZ_ALIGN_CENTER);
      label.setVerticalAlignment(Label.VERT_ALIGN_CENTER);
    } else if (param.equals("LEFT")) {
      label.setHorizontalAlignment(Label.HORIZ_ALIGN_RIGHT);
      label.setVerticalAlignment(Label.VERT_ALIGN_CENTER);
    } else if (param.equals("RIGHT")) {
      label.setHorizontalAlignment(Label.HORIZ_ALIGN_LEFT);
      label.setVerticalAlignment(Label.VERT_ALIGN_CENTER);
    } else if (param.equals("ABOVE LEFT")) {
      label.setHorizontalAlignment(Label.HORIZ_ALIGN_RIGHT);
      label.setVerticalAlignment(Label.VERT_ALIGN_BOTTOM);
    } else if (param.equals("ABOVE")) {
      label.setHorizontalAlignment(Label.HORIZ_ALIGN_CENTER);
      label.setVerticalAlignment(Label.VERT_ALIGN_BOTTOM);
    } else if (param.equals("ABOVE RIGHT")) {
      label.setHorizontalAlignment(Label.HORIZ_ALIGN_LEFT);
      label.setVerticalAlignment(Label.VERT_ALIGN_BOTTOM);
    } else if (param.equals("BELOW LEFT")) {
      label.setHorizontalAlignment(Label.HORIZ_ALIGN_RIGHT);
      label.setVerticalAlignment(Label.VERT_ALIGN_TOP);
    } else if (param.equals("BELOW")) {
      label.setHorizontalAlignment(Label.HORIZ_ALIGN_CENTER);
      label.setVerticalAlignment(Label.VERT_ALIGN_TOP);
    } else if (param.equals("BELOW RIGHT")) {
      label.setHorizontalAlignment(Label.HORIZ_ALIGN_LEFT);
      label.setVerticalAlignment(Label.VERT_ALIGN_TOP);
    } else {
      label.setHorizontalAlignment(Label.HORIZ_ALIGN_CENTER);
      label.setVerticalAlignment(Label.VERT_ALIGN_CENTER);
    }

  }

  private void parseLabelFont(Label label, String params) {
    // Drops the opening parenthesis. ("Arial",0,9,0 has four fields, and a fifth is the background
    // color. Other field counts leave the font unchanged.
    params = params.substring(1, params.length());
    StringTokenizer st = new StringTokenizer(params, ",");

    int nbTokens = st.countTokens();

    if (nbTokens == 4) {
      String description = st.nextToken(",");
      int style = Integer.parseInt(st.nextToken(","));
      int size = Integer.parseInt(st.nextToken(","));
      int forecolor = Integer.parseInt(st.nextToken(","));

      Font font = new Font(description, style, size, forecolor);
      label.setFont(font);
    } else if (nbTokens == 5) {
      String description = st.nextToken(",");
      int style = Integer.parseInt(st.nextToken(","));
      int size = Integer.parseInt(st.nextToken(","));
      int forecolor = Integer.parseInt(st.nextToken(","));
      int backcolor = Integer.parseInt(st.nextToken(","));

      Font font = new Font(description, style, size, forecolor, backcolor);
      label.setFont(font);
    }

  }

  /**
   * params = (thickness, pattern, linecolor) Example: Pen(1,1,16711680)
   *
   * @param label
   * @param params
   */
  private void parseLabelPen(Label label, String params) {

    // (1,2,0) becomes thickness 1, pattern 2, color 0. The argument must keep both parentheses and
    // contain no spaces.
    params = params.substring(1, params.length() - 1);

    StringTokenizer st = new StringTokenizer(params);
    int thickness = Integer.parseInt(st.nextToken(","));
    int pattern = Integer.parseInt(st.nextToken(","));
    int color = Integer.parseInt(st.nextToken(","));

    Pen pen = new Pen(thickness, pattern, color);
    label.setPen(pen);
  }

  /**
   * 
   * <pre>
   * 	   Example: Parallel On Auto Off Overlap On Duplicates Off Offset 0
   * </pre>
   *
   * @param label
   * @param params
   */
  private void parseLabelParallel(Label label, String params) {

    if (params == null) {
      return;
    }

    // Expects the five fields built by readParallelWor.
    StringTokenizer st = new StringTokenizer(params, ",");

    String parallel = st.nextToken();
    String auto = st.nextToken();
    String overlap = st.nextToken();
    String duplicates = st.nextToken();
    String offset = st.nextToken();

    // On sets parallel and clears path following; "Follow Path" sets path following; anything else
    // only clears parallel.
    if (parallel.equalsIgnoreCase("On")) {
      label.setParallel(true);
      label.setLabelFollowingPath(false);
    } else {
      label.setParallel(false);
    }

    if (parallel.equalsIgnoreCase("Follow Path")) {
      label.setLabelFollowingPath(true);
    }

    if (auto.equalsIgnoreCase("On")) {
      label.setAuto(true);
    } else {
      label.setAuto(false);
    }

    if (overlap.equalsIgnoreCase("On")) {
      label.setOverlap(true);
    } else {
      label.setOverlap(false);
    }

    if (duplicates.equalsIgnoreCase("On")) {
      label.setDuplicates(true);
    } else {
      label.setDuplicates(false);
    }

    label.setOffset(Integer.parseInt(offset));
  }

  /**
   * Parse a label visibility declaration, example:
   * 
   * <pre>
   * Visibility Zoom(5.133376, 145.612540) units &quot;mi&quot; LabelAlpha 1
   * </pre>
   *
   * @param label
   * @param visibility
   * @param newLine
   */
  private void parseLabelVisibility(Label label, String visibility, String newLine) {

    if (visibility.equalsIgnoreCase("zoom")) {

      // The zoom range lies between the first "(" and ")" of the line, and its unit is the first
      // quoted text. "Visibility Zoom(5.133376, 145.612540) units "mi"" gives 5.133376 to
      // 145.61254 mi, always active.
      int index1 = newLine.indexOf("(");

      int index2 = newLine.indexOf(")");

      String arg = newLine.substring(index1 + 1, index2);
      int index = arg.indexOf(",");

      float zoomMin = new Float(arg.substring(0, index)).floatValue();
      float zoomMax = new Float(arg.substring(index + 1)).floatValue();

      StringTokenizer st = new StringTokenizer(newLine, "\"");
      st.nextToken();

      String zoomUnit = st.nextToken();

      ZoomRange zoomRange = new ZoomRange(zoomMin, zoomMax, zoomUnit, true);

      label.setZoomRange(zoomRange);

    }

    // Parsing alpha values
    StringTokenizer stAlpha = new StringTokenizer(newLine);

    stAlpha.nextToken();

    while (stAlpha.hasMoreTokens()) {
      String token = stAlpha.nextToken();
      if (token.equalsIgnoreCase("LabelAlpha")) {
        // LabelAlpha must be an integer.
        String alphaValue = stAlpha.nextToken();
        label.setAlpha(new Integer(alphaValue).intValue());
      }
    }

    // Parsing visibility On/Off
    if (visibility.equals("On") || visibility.equals("on")) {
      label.setVisibility(true);
    } else if (visibility.equals("Off") || visibility.equals("off")) {
      label.setVisibility(false);
    } else {
      log.debug("Visibility unavailable or unreadable!");
    }

  }

  /**
   * Parse a 'Ranges' field, example:
   * 
   * <pre>
   * shade 2 with &quot;population&quot; ranges
   * apply Brush (1,1,16777215)
   * use color spread constant 1
   * 0, 7904 (1,1,38573)
   * 8489, 28739 (2,16107,16107)
   * 30093, 59584 (3,53419,53419)
   * default (1,1,16777215)
   * symbols true 0
   * </pre>
   * 
   *
   * @param ranged {@link RangedTheme} representation
   * @param line line containing the thematic column
   * @param fieldName thematic column
   * @param table
   * @param tableIndex
   */
  private void parseRanged(RangedTheme ranged, String line, String fieldName, LayerInterface table, int tableIndex) {

    ranged.setLegend(new Legend());

    if (line.indexOf("ignore") != -1) {
      // "ignore" anywhere in the line sets the no-zero flag.
      ranged.setNoZero(true);
    }
    ranged.setParent(table);

    ranged.setThemeColumn(fieldName.trim());

    int index = line.indexOf("apply");

    // "apply" must appear on this line. "... ranges apply all use color Brush (...)" gives apply
    // "all" and spread "color". nextToken("use") sets the delimiters to the characters u, s and e,
    // not the word, which here leaves the tokenizer on the word "use".
    String linestr = line.substring(index, line.length());

    StringTokenizer st = new StringTokenizer(linestr);

    st.nextToken();

    String apply = st.nextToken().trim();
    ranged.setApply(apply);
    st.nextToken("use");
    st.nextToken(" ");

    parseSpreadConstantRanged(ranged, st.nextToken().trim());

    Brush aBrush = null;
    Symbol aSymbol = null;
    Line aLine = null;

    try {
      aBrush = MapBasicStyleUtils.parseBrush(linestr);
      aSymbol = MapBasicStyleUtils.parseSymbol(linestr);
      aLine = MapBasicStyleUtils.parseLine(linestr);
    } catch (Exception e) {
      log.error("", e);
    }

    ranged.setUseVisualDescription(new VisualDescription(aBrush, aLine, null, aSymbol));
  }

  /**
   * Read use color (or other) spread: constant:
   * 
   * <pre>
   * use color spread constant 1
   * </pre>
   * 
   *
   * @param ranged {@link RangedTheme} representation
   * @see RangedTheme#setSpreadBy(int)
   */
  private void parseSpreadConstantRanged(RangedTheme ranged, String constant) {
    constant = constant.trim();
    ranged.setUse(constant);
    // none is 0, color 1, size 2, and anything else 3. The raw value is kept through setUse.
    if (constant.equals("none")) {
      ranged.setSpreadBy(ThemeLayer.miSpreadByNone);
    } else if (constant.equals("color")) {
      ranged.setSpreadBy(ThemeLayer.miSpreadByColor);
    } else if (constant.equals("size")) {
      ranged.setSpreadBy(ThemeLayer.miSpreadBySize);
    } else {
      ranged.setSpreadBy(ThemeLayer.miSpreadByAll);
    }
  }

  /**
   * Example:
   * 
   * <pre>
   * 0, 7904 (1,1,38573) 
   * 8489, 28739 (2,16107,16107) 
   * 30093, 59584 (3,53419,53419) 
   * default (1,1,16777215)
   * </pre>
   * 
   *
   * @param ranged
   * @param reader
   * @return next line
   * @throws IOException
   */
  private String parseReadRanged(RangedTheme ranged, BufferedReader reader) throws IOException {
    RangesSet rangeVector = new RangesSet();

    Legend legend = new Legend();
    ranged.setLegend(legend);

    String newLine = readLine(reader);

    Brush aBrush = null;
    Symbol aSymbol = null;
    Line aLine = null;
    Pen aPen = null;

    while (newLine != null) {
      newLine = newLine.trim();
      if (newLine.indexOf("Set Map") == 0) {
        break;
      }

      if (newLine.indexOf("shade") == 0) {
        break;
      }

      if (newLine.indexOf("Browse") == 0) {
        break;
      }

      if (newLine.toLowerCase().indexOf("create cartographic legend") == 0) {
        break;
      }
      if (newLine.toLowerCase().indexOf("create designer legend") == 0) {
        break;
      }

      if (newLine.indexOf("Layer") == 0) {
        break;
      }

      // A default line carrying a brush, line or symbol ends the list and is left for the caller.
      // One without any of these is logged, and reading continues.
      if (newLine.indexOf("default") == 0) {
        try {
          aBrush = MapBasicStyleUtils.parseBrush(newLine);
          aSymbol = MapBasicStyleUtils.parseSymbol(newLine);
          aLine = MapBasicStyleUtils.parseLine(newLine);
          aPen = MapBasicStyleUtils.parsePen(newLine);
        } catch (Exception e) {
          log.error("", e);
        }

        if (!(aBrush != null || aLine != null || aSymbol != null)) {
          log.warn("Error in an randed thematic. (RangedTheme.java) :" + newLine);
        } else {
          break;
        }
      } else {
        // Blank lines and lines starting with "#" are skipped.
        if (newLine.indexOf("#") != 0 && newLine.length() > 0) {
          StringTokenizer st = new StringTokenizer(newLine);

          String min = st.nextToken().trim();
          // The minimum loses its trailing comma: "8489, 28739 (2,16107,16107)" gives 8489 to
          // 28739, labelled "8489.0 to 28739.0".
          min = min.substring(0, min.length() - 1);
          String max = st.nextToken().trim();
          Symbol symbol = null;
          Line line = null;
          Pen pen = null;
          Brush brush = null;
          try {
            brush = MapBasicStyleUtils.parseBrush(newLine);
            symbol = MapBasicStyleUtils.parseSymbol(newLine);
            line = MapBasicStyleUtils.parseLine(newLine);
            pen = MapBasicStyleUtils.parsePen(newLine);
          } catch (Exception e) {
            log.error("", e);
          }

          VisualDescription vd = new VisualDescription(brush, line, pen, symbol);

          double min_f = new Double(min).doubleValue();
          double max_f = new Double(max).doubleValue();
          RangeElement range = new RangeElement();
          range.setMinimalValue(min_f);
          range.setMaximalValue(max_f);

          LegendElement le = new LegendElement(min_f + " to " + max_f, vd);
          legend.addLegendElement(le);

          range.setVisualDescription(vd);
          rangeVector.addElement(range);
        }
      }
      newLine = readLine(reader);
    }

    // The default description is built even when no default line was found, with every part null.
    VisualDescription vd = new VisualDescription(aBrush, aLine, aPen, aSymbol);
    LegendElement legend_default = new LegendElement("default", vd);

    // The default element goes to index 0, ahead of the ranges.
    legend.insertLegendElement(legend_default, 0);

    ranged.setDefaultVisualDescription(vd);
    ranged.setRangeVector(rangeVector);

    return newLine;
  }

  /**
   * Parse 'graduated' field information, example:
   * 
   *  
   * <pre>
   *   Graph from Column &quot;col1&quot; 
   *   inflect (1, 94)       
   *   	graduated ( Value: 0 Size: 1, Value: 5795 Size: 194) vary size by &quot;radius&quot;       
   *   	Symbol (35, 0, 6) Brush (2, 16777215) Font (&quot;MS Sans Serif&quot;, 0, 10, 0) Begin Polar On Orientation 90 Rotation 0Y NonSpherical
   *   	Thickness 1 EndAngle 360 NbOfStages 1       
   *   	incedge Fixed 0       
   *   	axis Font (&quot;MS Sans Serif&quot;, 0, 10, 0) Pen (1, 2, 0) Show       
   *   	Category Sets (10, Pen (1, 1, 0) Brush (2, 15411713), 2, 17, Pen (1, 1, 16384) Brush (2, 16574935)) 
   *   	markers Pen (1, 1, 0) Size 4 OpenSquare 
   *   	origin Y Position 100 
   *   	Label Font (&quot;MS Sans Serif&quot;)       
   *   	zordervisible 5 hidevisible -1 
   *   			
   * 	vary size by &quot;radius&quot;
   * </pre>
   * 
   * or
   * 
   * <pre>
   * 0, 7 (1,1,38312) graduated (1,100) apply Symb_Exist ignore 0
   * </pre>
   * 
   *
   * @param gs {@link GradSymbol}
   * @param line line to parse
   * @param fieldName thematic field
   * @param table
   * @param tableIndex
   */
  private void parseGradSymbol(GradSymbol gs, String line, String fieldName, LayerInterface table, int tableIndex) {
    Symbol symbol = null;
    Symbol inflectSymbol = null;

    if (line.indexOf("ignore") != -1) {
      gs.setNoZero(true);
    }

    gs.setParent(table);
    gs.setThemeColumn(fieldName.trim());

    int index = line.indexOf("graduated");

    String linestr = line.substring(index, line.length());

    // Spaces and parentheses separate tokens, so "graduated 0:0 5795:24 Symbol (35,0,6) vary size
    // by "sqrt"" gives the pairs 0:0 and 5795:24.
    StringTokenizer st = new StringTokenizer(linestr, " )(");

    st.nextToken();

    String minValues = st.nextToken();
    String maxValues = st.nextToken();

    convertValuesGradSymbol(gs, minValues.trim(), maxValues.trim());

    st.nextToken("(");

    symbol = new Symbol();

    try {
      symbol = MapBasicStyleUtils.parseSymbol(line);
    } catch (Exception e) {
      log.error("", e);
    }

    int symbolColor = symbol.getColor();
    Font symbolFont = symbol.getFont();
    // The symbol font, present only in the six-field form, takes the symbol color as its forecolor.
    if (symbolFont != null) {
      symbolFont.setForecolor(symbolColor);
    }

    // The text between the quotes after "vary size by" becomes the vary-size value, sqrt in the
    // example above.
    int varyStart = line.indexOf("vary size by \"");
    varyStart = line.indexOf("\"", varyStart);

    int varyEnd = line.indexOf("\"", varyStart + 1);
    String varyBy = line.substring(varyStart + 1, varyEnd);

    // Parse an 'inflect symbol'
    if (line.indexOf("inflect Symbol") != -1) {
      inflectSymbol = new Symbol();
      try {
        inflectSymbol = MapBasicStyleUtils.parseSymbol(line.substring(line.indexOf("inflect Symbol")));
      } catch (Exception e) {
        log.error("", e);
      }
    }

    gs.setVarySizeBy(varyBy);

    Legend legend = new Legend();
    for (int i = 0; i < 7; i++) {
      legend.addLegendElement(new LegendElement(null, false, false));
    }
    gs.setLegend(legend);

    if (symbol != null) {
      gs.setVisualDescription(new VisualDescription(null, null, null, symbol));
    }

    if (inflectSymbol != null) {
      gs.setInflectSymbol(inflectSymbol);
      gs.setInflectVisualDescription(new VisualDescription(null, null, null, inflectSymbol));
    }

  }

  /**
   * Example: Values: 0 Size: 0, Values: 3602 Size: 14
   *
   * @param gs
   * @param minimal
   * @param maximal
   */
  private void convertValuesGradSymbol(GradSymbol gs, String minimal, String maximal) {
    // The minimum pair is read but not stored. The maximum pair value:size sets the value and the
    // integer maximum size, so 5795:24 gives 5795 and 24.
    StringTokenizer st = new StringTokenizer(minimal, ":");

    st.nextToken();
    st.nextToken();

    st = new StringTokenizer(maximal, ":");

    gs.setAtValue(new Float(st.nextToken()).floatValue());
    //TODO get default symbol to be between 1 and 255
    gs.setMaxSize(Integer.parseInt(st.nextToken()));
  }

  /**
   * Example:
   * 
   * <pre>
   * 	Symbol 35 12 2 
   * 	Font &quot;Arial&quot; 1 18 0 
   * 	Pen 1 1 16711680 
   * 	Brush 1 16767969 16767969 
   * 	shade 1 with &quot;Display&quot; values Brush (1,16767969,16767969)
   * 	apply Brush (1,1,16777215)
   * 	vary color by &quot;Layer&quot; 
   * 	apply Font (&quot;Arial&quot;, 1, 7, 0) 
   * 	vary color by &quot;Layer&quot;
   * </pre>
   *  
   * Or
   * <pre>
   * shade 2 with &quot;Extra&quot; values Brush (2,15,16777215)
   * vary pen color by &quot;PEN_COLOR&quot; Symbol (35,12,0)
   * vary symbol color by &quot;SYMB_COLOR&quot;
   * vary brush color by &quot;BRUSH_COLOR&quot;
   * vary brush pattern by &quot;BRUSH_PAT&quot;
   * vary pen pattern by &quot;PEN_PAT&quot;
   * vary font color by &quot;FONT_COLOR&quot;
   * vary font pattern by &quot;FONT_PAT&quot;
   * vary font size by &quot;FONT_SIZE&quot;
   * vary pen width by &quot;PEN_WIDTH&quot;
   * vary symbol number by &quot;SYMB_PAT&quot;
   * vary symbol size by &quot;SYMB_SIZE&quot;
   * </pre>
   * 
   *
   * @param iv {@link IndividualValue} statement
   * @param line line to be parsed for information
   * @param fieldName field name
   * @param table
   * @param tableIndex
   */
  private void parseIndividualValue(IndividualValue iv, String line, String fieldName, LayerInterface table, int tableIndex) {
    iv.setParent(table);
    iv.setThemeColumn(fieldName);

    if (line.indexOf("ignore") != -1) {
      iv.setNoZero(true);
    }
    // The word after the first "apply", or after "vary" when there is no apply, becomes the vary
    // value: "apply Brush (...)" gives Brush.
    int index = line.toLowerCase().indexOf("apply");
    if (index == -1) {
      index = line.toLowerCase().indexOf("vary");
    }
    if (index != -1) {
      String linestr = line.substring(index, line.length());
      StringTokenizer st = new StringTokenizer(linestr);
      st.nextToken();
      String vary = st.nextToken().trim();
      iv.setVary(vary);
    }

  }

  private String parseReadIndividualValue(IndividualValue individualValue, BufferedReader reader, String newLine) throws IOException {
    int values = 0;
    individualValue.setLegend(new Legend());
    while (newLine != null) {
      newLine = newLine.trim();

      if (newLine.indexOf("Set Map") == 0) {
        break;
      }

      if (newLine.indexOf("shade") == 0) {
        break;
      }

      if (newLine.toLowerCase().indexOf("create cartographic legend") == 0) {
        break;
      }
      if (newLine.toLowerCase().indexOf("create designer legend") == 0) {
        break;
      }

      if (newLine.indexOf("Browse") == 0) {
        break;
      }
      if (newLine.indexOf("Layer") == 0) {
        break;
      }

      // The default line ends the list and is returned, so the caller's next read moves past it.
      if (newLine.indexOf("default") == 0) {
        parseReadDefault(individualValue, newLine);
        break; // !!! Dont read after the default :)
      } else {
        values++;
        parseReadAllValues(individualValue, newLine);
      }
      newLine = readLine(reader);
    }

    return newLine;
  }

  private String parseThematicNotSupported(ThematicNotSupported tns, BufferedReader reader, String newLine) throws IOException {
    StringBuffer sb = new StringBuffer();

    sb.append(newLine + "\r\n");

    newLine = readLine(reader);

    try {
      while (newLine != null) {
        if (newLine.indexOf("Set Map") == 0) {
          break;
        }

        if (newLine.toLowerCase().indexOf("create cartographic legend") == 0) {
          break;
        }
        if (newLine.toLowerCase().indexOf("create designer legend") == 0) {
          break;
        }

        if (newLine.indexOf("shade") == 0) {
          break;
        }

        if (newLine.indexOf("Browse") == 0) {
          break;
        }
        if (newLine.indexOf("Layer") == 0) {
          break;
        }

        sb.append(newLine + "\r\n");
        newLine = readLine(reader);
      }
    } finally {
      tns.setDeclaration(sb.toString());

    }

    return newLine;

  }

  private void parseReadDefault(IndividualValue individualValue, String newLine) {
    Brush brush = null;
    Line line = null;
    Pen pen = null;
    Symbol symbol = null;

    try {
      brush = MapBasicStyleUtils.parseBrush(newLine);
      symbol = MapBasicStyleUtils.parseSymbol(newLine);
      line = MapBasicStyleUtils.parseLine(newLine);
      pen = MapBasicStyleUtils.parsePen(newLine);
    } catch (Exception e) {
      log.error("", e);
    }

    try {
      Legend legend = individualValue.getLegend();

      VisualDescription vd = new VisualDescription(brush, line, pen, symbol);
      individualValue.setDefautVisualDescription(vd);
      LegendElement le = new LegendElement("default", vd);
      // The default element goes to index 0, ahead of the values.
      legend.insertLegendElement(le, 0);
    } catch (Exception e) {
      log.error("", e);
    }

  }

  private void parseReadAllValues(IndividualValue individualValue, String newLine) {
    Brush brush = null;
    Line line = null;
    Pen pen = null;
    Symbol symbol = null;

    try {
      /*
       * manages newLine :
       * 
       * 0 Brush (1,16251,16251) 1 Brush (1,10460339,10460339)
       * 
       * "F" 5 Brush (1,8323072,55040) ""
       * "C" 6 Brush (1,8399104,8355714)
       */

      StringTokenizer st = new StringTokenizer(newLine);

      String name;
      boolean textField = false;

      // Any "" on the line makes the name empty. Otherwise a quote within the first four
      // characters marks a text name, so "C" 6 Brush (...) gives C. Failing both, the first token
      // is parsed as an English-locale number, so 0 Brush (...) gives 0.
      if (newLine.indexOf("\"\"") != -1) {
        name = "";
        textField = true;
      } else if (newLine.indexOf("\"") != -1 && newLine.trim().indexOf("\"") < 4) {
        textField = true;
        name = st.nextToken("\"");

      } else {
        name = st.nextToken();
      }

      brush = MapBasicStyleUtils.parseBrush(newLine);
      symbol = MapBasicStyleUtils.parseSymbol(newLine);
      line = MapBasicStyleUtils.parseLine(newLine);
      pen = MapBasicStyleUtils.parsePen(newLine);
      VisualDescription visualDesc = new VisualDescription(brush, line, pen, symbol);
      LegendElement legendElement = new LegendElement(textField ? name : NumberFormat.getInstance(Locale.ENGLISH).parse(name),
          visualDesc);

      Legend legend = individualValue.getLegend();
      legend.addLegendElement(legendElement);
      individualValue.addName(name);

    } catch (Exception e) {
      // A line that fails is logged and adds no value.
      log.error("REDIRECTED" + e);
    }
  }

  public int getVersion() {
    return version;
  }

  public Workspace getWorkspace() {
    return workspace;
  }

  public String getCharset() {
    return charset;
  }

  public void setCharset(String charset) {
    this.charset = charset;
  }

  /**
   * Writes "parserErrorList" as "parserError0,parserError1,...". For each error it writes
   * "parserErrorN.name" with the class name and "parserErrorN.<key>" for each parameter, whose
   * values must be Strings. The list key is absent when there are no errors.
   */
  public void storeParsingErrors(Properties properties) {
    StringBuffer sb = new StringBuffer("");
    for (int i = 0; i < parserExceptions.size(); i++) {
      String error = "parserError" + i;
      sb.append(error + ((i == parserExceptions.size() - 1) ? "" : ","));
      AbstractParserException parserException = (AbstractParserException) parserExceptions.elementAt(i);
      properties.put("parserError" + i + ".name", parserException.getClass().getName());
      Hashtable hashtable = parserException.getParameters();
      Enumeration en = hashtable.keys();
      while (en.hasMoreElements()) {
        String key = (String) en.nextElement();
        properties.put(error + "." + key, (String) hashtable.get(key));
      }
    }
    if (parserExceptions.size() > 0) {
      properties.put("parserErrorList", sb.toString());

    }
  }

  private String readOverrideWor(String overrideLine, TableLayerImpl layer, BufferedReader reader) {
    // The word before the first space of each pattern must name an Override constant; a failed
    // lookup throws and skips the remaining patterns. Zoom needs a space after its closing
    // parenthesis, and Units runs to the last quote followed by a space. "Override Zoom (0, 50)
    // Units "km" Enable On Alpha 50" gives zoom "(0, 50)", units km, enable On and alpha 50.
    final String[] patterns = new String[] { "Zoom (\\([^\\)]*\\)) ", "Units \"(.*)\" ", "Enable ([^\\s]*).*", "Alpha ([^\\s]*).*" };
    TableLayerOverride layerOverride = new TableLayerOverride();

    if (layer.getName().equals("point1")) {
      log.debug(layer.getName());
    }

    String newLine = null;

    try {
      for (String pattern : patterns) {
        Override override = Override.valueOf(pattern.substring(0, pattern.indexOf(" ")));
        Matcher match = Pattern.compile(pattern).matcher(overrideLine);
        if (match.find()) {
          String value = match.group(1);
          switch (override) {
          case Zoom:
            layerOverride.setZoomLevel(value);
            break;
          case Units:
            layerOverride.setUnits(value);
            break;
          case Enable:
            layerOverride.setEnableFlag(value);
            break;
          case Alpha:
            layerOverride.setAlpha(value);
            break;
          default:
            break;
          }

          if (pattern.startsWith("Alpha")) {
            log.debug(value);
          }

        }
      }
      log.debug("Identified Override for layer");

      // The next line is consumed only if it starts with Pen, Brush, Symbol, Line or Font in
      // exactly that case. Any other line is returned for dispatch.
      newLine = readLine(reader).trim();
      Pattern stylePattern = Pattern.compile("^([P][e][n].*|[B][r][u][s][h].*|[S][y][m][b][o][l].*|[L][i][n][e].*|[F][o][n][t].*)");
      Matcher matcher = stylePattern.matcher(newLine);

      if (matcher.matches()) {
        layerOverride.setVisualDescriptions(readStackedStyles(newLine));
        newLine = readLine(reader);
      }

    } catch (Exception exception) {
      // If anything throws before the next line is read, null is returned and the callers stop as
      // at end of input. The override is still added to the layer.
      log.debug("readOverrideWor: " + exception.getMessage());
    }

    layer.addTableLayerOverride(layerOverride);
    return newLine;
  }

  /**
   * Parsing routine for stacked styles
   * 
   * @param overrideLine String representation of a line for override or style expression
   * @return List of visual descriptions built from each expression
   * @throws IOException 
   */
  public static List<VisualDescription> readStackedStyles(String overrideLine) throws IOException {
    List<VisualDescription> stackedStylesList = new ArrayList<VisualDescription>();
    // Styles are split on " , ", so commas inside a style's own parameters, written without
    // spaces, do not split it. "Pen (1,2,0) , Pen (3,2,255)" gives two descriptions, each
    // collecting every match of every MapStyle.
    String targetStrings[] = overrideLine.split(" , ");

    Matcher matcher;
    VisualDescription desc;

    for (String stackString : targetStrings) {
      desc = new VisualDescription();
      stackedStylesList.add(desc);

      for (MapStyle style : MapStyle.values()) {
        List<String> parameters = new ArrayList<String>();
        if ((matcher = StyleParser.getMatcher(style.toString(), stackString)) != null) {
          while (matcher.find()) {
            StyleParser.addStyle(style, matcher.group(1), desc);
          }
        }
      }
    }
    return stackedStylesList;
  }
}
