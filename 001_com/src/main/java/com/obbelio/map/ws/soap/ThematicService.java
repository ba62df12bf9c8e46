/*
 * Exposes remote operations that build thematic map layers and legends on a map instance held in
 * MapStore, which each call looks up by mapInstanceKey. Individual-value, graduated-symbol and
 * ranged themes all follow one path. They parse JSON strings for font, locale, colors or ranges,
 * resolve layer names to IDs through the workspace geoset, and build a theme with its Legend. They
 * then relabel legend entries with locale-formatted numbers and pass the theme to an
 * InsertNewThemeCommand, whose execute adds it to the map. The multi-layer variants insert the
 * theme on the first layer and clones on the rest, collecting each new theme layer ID, and can
 * then copy each parent's zoom range onto its theme. Other calls render legend images, attach
 * cartographic legends, load theme definitions, add pie charts, list theme titles and compute
 * color ramps; most public methods wrap failures in RemoteException.
 */
package com.obbelio.map.ws.soap;

import com.obbelio.map.auth.UnauthorizedException;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.GradSymbol;
import com.obbelio.map.om.IndividualValue;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Legend;
import com.obbelio.map.om.LegendElement;
import com.obbelio.map.om.MapBasicStyleFactoy;
import com.obbelio.map.om.RangeElement;
import com.obbelio.map.om.RangeElementVisualDescriptionBuilder;
import com.obbelio.map.om.RangedTheme;
import com.obbelio.map.om.RangesSet;
import com.obbelio.map.om.Symbol;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.om.ZoomRange;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.themes.server.ColorFactory;
import com.obbelio.map.tools.themes.server.CreateDefaultRangedCommand;
import com.obbelio.map.tools.themes.server.InsertNewThemeCommand;
import com.obbelio.map.tools.themes.server.KBucketer;
import com.obbelio.map.tools.themes.server.UpdateRangedDistributionCommand;
import com.obbelio.map.ws.util.FeatureSetImpl;
import com.obbelio.map.ws.util.GeometryDependentHelper;
import com.obbelio.map.ws.util.LegendUtils;
import com.obbelio.map.ws.util.NaturalOrderComparator;
import com.obbelio.map.ws.util.PieChart;
import com.obbelio.map.ws.util.ThematicUtils;
import com.obbelio.map.ws.util.WORThemeLoader;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.LinearRenditionSpreader;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.legend.CartographicLegend;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.theme.Theme;
import com.zalberio.theme.ThemeList;
import com.zalberio.unit.Distance;
import com.zalberio.util.RoundOff;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.HeadlessException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Implements java.rmi.Remote so it can be published as a remote service; its only field is the
 * static logger, and all map state is reached through MapStore on each call.
 */
public class ThematicService implements Remote {

    /**
     * Commons-logging logger for this class; getThematicLegendImage logs its errors through log4j
     * instead.
     */
    private static final Log log = LogFactory.getLog(ThematicService.class);

    /**
     * Gives a rendered image for the CartographicLegend.
     * @param mapInstanceKey
     * @param layerId
     * @return The bytes
     */
    public byte[] getThematicLegendImage(String mapInstanceKey, String layerId) {
        log.debug("WebServices, ThematicService.getThematicLegendImage: " + mapInstanceKey + ", " + layerId);

        try {
            // Resolves the map through the two-argument MapStore lookup, then renders the legend
            // of the layer whose numeric ID is layerId; a non-numeric layerId throws
            // NumberFormatException, which the last catch handles.
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey, null);
            Geoset geoset = mapWrapper.getWorkspace().getGeoset();
            // The generated bytes pass through a fresh stream; ByteArrayOutputStream.close has no
            // effect, so toByteArray after it still returns the data.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            os.write(LegendUtils.generateLegendImage(geoset, Integer.parseInt(layerId)));
            os.close();
            return os.toByteArray();
        } catch (IOException ex) {
            Logger.getLogger(ThematicService.class.getName()).log(Level.ERROR, null, ex);
        } catch (UnauthorizedException ex) {
            Logger.getLogger(ThematicService.class.getName()).log(Level.ERROR, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(ThematicService.class.getName()).log(Level.ERROR, null, ex);
        }

        // Reached only after one of the catches has logged the error, so null is the sole failure
        // signal this method gives and callers must test for it.
        return null;
    }

    /**
     * Add a legend to the specified layer. This will replace the current
     * CartographicLegend
     * @param mapInstanceKey
     * @param layerId
     * @param title
     * @param row
     * @throws java.rmi.RemoteException
     */
    public void addLegend(String mapInstanceKey, String layerId, String title, String row) throws RemoteException {
        log.debug("WebServices, ThematicService.addLegend: " + mapInstanceKey + ", " + layerId
                + ", " + title + ", " + row);

        try {
            // The layer is looked up twice: as a FeatureLayer in MapJ for the data search, and as
            // a LayerInterface in the workspace geoset to hold the legend, so layerId must name
            // the same layer in both.
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            FeatureLayer fLayer = (FeatureLayer) mapWrapper.getMapJ().getLayers().get(layerId);
            // Starts as an empty FeatureSetImpl so the finally block always has a set to dispose,
            // even when no row column is given or the search throws.
            FeatureSet fs = new FeatureSetImpl();
            OutputStream os = new java.io.ByteArrayOutputStream();
            try {
                // The legend gets the given title, has headless support patched in before any
                // drawing, and has its size capped at 116 by 20000.
                CartographicLegend cartographicLegend = new CartographicLegend(title, true);
                com.obbelio.map.util.LegendUtils.fixLegendForHeadlessSupport(cartographicLegend);
                cartographicLegend.setMaximumSize(new Dimension(116, 20000));
                //if row is null use default legend
                if (row != null && !row.equals("")) {
                    List<String> columns = new LinkedList<String>();
                    columns.add(row);
                    // Searches every feature of the layer for just the row column; the returned
                    // set replaces the empty placeholder and is the one disposed in finally.
                    fs = fLayer.searchAll(columns, QueryParams.ALL_PARAMS);
                    cartographicLegend.addFeatureSet(fs, row);
                }
                LayerInterface layer = mapWrapper.getWorkspace().getGeoset().findLayerByID(layerId);
                // Attaching the legend to the geoset layer replaces whatever cartographic legend
                // that layer held before.
                layer.setCartoLegendObject(cartographicLegend);

                // Drawing the legend to a stream is where a missing display shows up; the bytes
                // written are not returned to the caller.
                cartographicLegend.toStream(os, null);
            } catch (HeadlessException e) {
                log.error("Problem drawing the legend, please provide a display. If no display is available, run xvfb (X virtual framebuffer) in the background. Then, pipe the display to it, for example: DISPLAY=:0.0;export DISPLAY");
                log.error(null, e);
            } finally {
                fs.dispose();
                os.close();
            }
        } catch (Exception ex) {
            String message = "Caught exception, raising it in a RemoteException.";
            log.error(message, ex);
            throw new RemoteException(null, ex);
        }
    }

    /**
     * Creates an individual value thematic. The colors of each individual
     * element can be defined in the colors JSON object as "#" => colorCode where
     * "#" is the name of the unique element in the selected column.
     * @param mapInstanceKey
     * @param themeNames contains an array with the names of the theme, indexed
     * accordingly to the corresponding layer name.
     * @param layerNames the names of the layers.
     * @param columnName the name of the column of the ranges.
     * @param font font for the ranges section.
     * @param colors JSON object to define the colors for each unique element of the selected column.
     * @param legendTitle title of the legend.
     * @param legendSubTitle sub-title of the legend.
     * @param noZero true if zeros must not be represented.
     * @param tableGeometryType int constant representing the geometry type for this table.
     * @param symbolRendition MapBasic string to render the symbol of the legend.
     * @param setZoomRange
     * @return String representing the created thematic IDs.
     * @throws java.rmi.RemoteException
     */
    public String[] createIndividualTheme(
            String mapInstanceKey,
            String[] themeNames, String[] layerNames, String columnName, String font,
            String colors, String legendTitle, String legendSubTitle, boolean noZero, int tableGeometryType, String symbolRendition, boolean setZoomRange) throws RemoteException {

        log.debug("WebServices, ThematicService.createIndividualTheme: " + mapInstanceKey + " with the values of the column named: '" + columnName + "'.");

        // Collects one theme layer ID per input layer, in input order; this list becomes the
        // returned array.
        List<String> themeLayerID = new ArrayList<String>();
        try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            // Requires non-empty name arrays of equal length, because themeNames[i] names the
            // theme placed on layerNames[i].
            validateName(themeNames, layerNames);
            List<String> layerID = new ArrayList<String>();
            // Maps each layer name to its ID through the geoset; an unknown name yields a null
            // layer and a NullPointerException, which is reported as RemoteException.
            for (String name : layerNames) {
                layerID.add(mapWrapper.getWorkspace().getGeoset().findLayerByName(name).getLayerID() + "");
            }
            JSONObject jsoColors = parseJSONString(colors);
            IndividualValue ind = new IndividualValue();

            // An unrecognized tableGeometryType is replaced by 0, and that value is what the
            // visual-description helpers and the insert command then receive.
            int geometryType = 0;
            if (validGeometryType(tableGeometryType)) {
                geometryType = tableGeometryType;
            }

            MapJ mapJ = mapWrapper.getMapJ();
            // Only the first layer is read for the column type; the other layers receive clones of
            // the theme built here, so they should carry the same column.
            FeatureLayer layer = (FeatureLayer) mapJ.getLayers().get(layerID.get(0));
            Vector tempVector = new Vector();
            tempVector.addElement(columnName);
            Symbol symbol = null;

            // The MapBasic symbol string is parsed only when non-empty; otherwise symbol stays
            // null and createVisualDescription receives null.
            if (symbolRendition != null && !symbolRendition.equals("")) {
                log.debug("symbol rendition mapbasic: " + symbolRendition);
                symbol = MapBasicStyleFactoy.parse(symbolRendition);
            }

            // The default visual description is set up first because the "default" legend element
            // below takes it from ind.
            ind = ThematicUtils.setDefaultVisualDescription(ind, geometryType);
            ind.setNoZero(noZero);
            
            Legend legend = new Legend();
            LegendElement le;
            int element = 0;
            Iterator iterator = jsoColors.keySet().iterator();
            // The default element is added before any sorted element, so it stays first in the
            // legend.
            le = new LegendElement("default", ind.getDefautVisualDescription());
            legend.addLegendElement(le);
            
            TableInfo tableInfo = layer.getTableInfo();          
            // The column's numeric type code decides how color keys are converted below; the
            // column is found by name, so columnName must exist on the first layer.
            int type = tableInfo.getColumnType(tableInfo.getColumnIndex(columnName));                 
            // Orders legend elements with NaturalOrderComparator; keys that compare equal share
            // one entry, so a later put replaces the earlier element.
            TreeMap<Object, LegendElement> map= new TreeMap<Object, LegendElement>(new NaturalOrderComparator());
            
            VisualDescription tempVD;
            while (iterator.hasNext()) {

                // Keys arrive in jsoColors' own iteration order; element counts them so that each
                // key has its own slot in the generated palette.
                Object name = iterator.next();
               
                ColorFactory cf = new ColorFactory();
                // Builds a palette as long as the number of keys and takes this key's slot as a
                // fallback color; with 3 keys, the second key reads colorf[1].
                int[] colorf = cf.createGeneralColorArray(jsoColors.size());
                int color = colorf[element];

                // The key is always one of jsoColors' own keys, so its JSON value replaces the
                // fallback; extractInteger needs an integral value such as 255 and fails on 255.5
                // or null.
                if (jsoColors.containsKey(name.toString())) {
                    color = extractInteger(jsoColors.get(name.toString()));
                }

                tempVD = ThematicUtils.createVisualDescription(geometryType, color, symbol);
               
                // convert the key to the column's type so the legend sorts naturally
                if ((type == 4) || (type == 3)) {
                    try{
                        // Codes 4 and 3 parse as Integer, 9 and 6 as Double and 5 as Float, and a
                        // key that does not parse stays a String; keys "01" and "1" on code 4 both
                        // become 1 and collapse into one legend element.
                        name =Integer.parseInt(name.toString());
                    }
                    catch(NumberFormatException e){   }  
                 }
                 else if ((type == 9)||(type == 6)){
                     try{
                        name = Double.parseDouble(name.toString());
                     }
                     catch(NumberFormatException e){   }  
                 } 
                 else if (type == 5) {
                        try{
                            name =Float.parseFloat(name.toString());
                        }
                        catch(NumberFormatException e){   }  
                 }
                 else {
                    name = (String)name;
                 }
                 
                 // Each element is created displayed, and it is both keyed and named by the
                 // converted value.
                 LegendElement LE = new LegendElement(name, tempVD);  
                 LE.setDisplay(true);
                 map.put(name, LE);            
                 
                element++;
            }
            
            // Elements enter the legend in comparator order after the default element, with counts
            // off and ascending order set.
            for(LegendElement l : map.values()) legend.addLegendElement(l);           
            legend.setCount(false);
            legend.setAscending(true);
            legend.setTitle(legendTitle);
            legend.setSubtitle(legendSubTitle);
            // setLegendObject may return a different Legend, so the returned one is the legend the
            // theme receives.
            legend = ThematicUtils.setLegendObject(legend, geometryType);

            ind.setThemeColumn(columnName);
            // The parent comes from the first layer's ID; the clones below get their parents by
            // name lookup instead.
            ind.setParent(ThematicUtils.getParent(mapWrapper, layerID.get(0)));
            ind.setEditable(true);
            ind.setThemeName(themeNames[0]);
            ind.setLegend(legend);
            ind.setVisible(true);
            
            // One command instance serves every layer: map and geometry are configured once, and
            // only the layer ID and theme change between executes.
            InsertNewThemeCommand intc = new InsertNewThemeCommand();
            GeometryDependentHelper.instance().setGeometryType(intc, geometryType);
            intc.setLayerID(layerID.get(0));
            intc.setMapWrapper(mapWrapper);
            intc.setTheme(ind);
            intc.execute();
            // The ID is read only after execute, once the theme has been inserted.
            themeLayerID.add(ind.getLayerID() + "");

            for (int i = 1; i < layerID.size(); i++) {

                // Each extra layer gets a clone of the configured theme, so legend and visual
                // settings match the first layer and only the name and parent differ.
                IndividualValue clone = (IndividualValue) ind.clone();
                clone.setThemeName(themeNames[i]);
                clone.setParent(mapWrapper.getWorkspace().getGeoset().findLayerByName(layerNames[i]));
              
                intc.setLayerID(layerID.get(i));
                intc.setTheme(clone);
                intc.execute();

                themeLayerID.add(clone.getLayerID() + "");
            }

            // Zoom ranges are applied after every theme exists, each from its own parent; failures
            // there are logged inside setToParentZoomRange and do not abort the call.
            if (setZoomRange) {
                for (String themeID : themeLayerID) {
                    setToParentZoomRange(mapWrapper, themeID);
                }
            }
        } catch (Exception e) {
            log.error("Unable to create Individual Value Thematic", e);
            throw new RemoteException("Unable to create Individual Value Thematic", e);
        }

        return themeLayerID.toArray(new String[0]);
    }

    /**
     * 
     * @param mapInstanceKey
     * @param themeName
     * @param layerName
     * @param columnName
     * @param font
     * @param symbol
     * @param distribution
     * @param legendTitle
     * @param legendSubTitle
     * @param noZero
     * @param maxSize
     * @param locale
     * @return
     * @throws java.rmi.RemoteException
     */
    public String createGradTheme(
            String mapInstanceKey,
            String themeName, String layerName, String columnName, String font,
            String symbol, String distribution, String legendTitle,
            String legendSubTitle, boolean noZero, int maxSize, String locale) throws RemoteException {

        log.debug("WebServices, ThematicService.createGradTheme: " + mapInstanceKey + ", '" + themeName + "' on a layer named: '" + layerName + "' with the values of the column named: '" + columnName + "'.");

        String themeLayerID = "";
        try {

            // Locale JSON needs "language" and "country" and drives the number formatting of the
            // legend labels.
            JSONObject jsoLocale = parseJSONString(locale);
            Locale loc = new Locale((String) jsoLocale.get("language"), (String) jsoLocale.get("country"));


            // Font JSON gives "desc", "size" and "color": a plain font for range labels, a bold
            // one for title and subtitle, and one color for all three.
            JSONObject jsoFont = parseJSONString(font);
            Color fontColor = Color.black;
            int color1 = fontColor.getRGB();

            String desc = (String) jsoFont.get("desc");
            Integer size = extractInteger(jsoFont.get("size"));
            Integer color = extractInteger(jsoFont.get("color"));

            Font legendFont = new Font(desc, java.awt.Font.PLAIN, size.intValue());
            Font legendTitleFont = new Font(desc, java.awt.Font.BOLD, size.intValue());

            // Symbol JSON gives color, shape, size and font for the base symbol that buildSymbols
            // later works from.
            JSONObject jsoSymbol = parseJSONString(symbol);
            Symbol sym = ThematicUtils.createSymbol(extractInteger(jsoSymbol.get("color")), extractInteger(jsoSymbol.get("shape")), extractInteger(jsoSymbol.get("size")), (String) jsoSymbol.get("font"));

            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            // The named layer is resolved to its ID, then to the MapJ FeatureLayer that
            // buildValues reads.
            String layerID = mapWrapper.getWorkspace().getGeoset().findLayerByName(layerName).getLayerID() + "";

            MapJ mapJ = mapWrapper.getMapJ();
            FeatureLayer layer = (FeatureLayer) mapJ.getLayers().get(layerID);

            Legend legend = new Legend();
            GradSymbol grad = new GradSymbol();

            // The legend is attached before buildValues and buildSymbols and read back from grad
            // afterward, because those helpers may replace it.
            grad.setLegend(legend);
            grad.setNoZero(noZero);

            // buildValues reads columnName from the layer with maxSize, and it runs before the
            // legend elements are added below.
            grad = ThematicUtils.buildValues(layer, grad, columnName, maxSize);

            boolean inflect = false;

            // Seven placeholder elements are added; with inflect false, the second argument is
            // true only for indexes 4 to 6 and the third only for index 0. Indexes 4, 5 and 6
            // later receive the min, medium and max labels.
            for (int i = 0; i < 7; i++) {
                legend.addLegendElement(new LegendElement(null, i < 4 && inflect
                        || i >= 4, i == 0));
            }

            grad.setParent(ThematicUtils.getParent(mapWrapper, layerID));
            grad.setEditable(true);
            grad.setVisible(true);
            grad.setThemeColumn(columnName);
            grad.setVarySizeBy(distribution);

            // Symbols are built from the base symbol only after parent, column and size-variation
            // mode are set on grad.
            grad = ThematicUtils.buildSymbols(grad, sym, inflect);

            legend = grad.getLegend();
            legend.setCount(false);
            legend.setAscending(true);
            legend.setShades(false);
            legend.setLines(false);
            legend.setSymbols(true);
            legend.setTitle(legendTitle);
            legend.setTitleFont(legendTitleFont);
            legend.setTitleFontColor(color.intValue());
            legend.setSubtitle(legendSubTitle);
            legend.setSubtitleFont(legendTitleFont);
            legend.setSubtitleFontColor(color.intValue());
            legend.setRangesFont(legendFont);
            legend.setRangesFontColor(color.intValue());

            // The final legend and settings are stored on grad again before insertion.
            grad.setLegend(legend);
            grad.setNoZero(noZero);
            grad.setVarySizeBy(distribution);
            grad.setThemeName(themeName);
            grad.setMaxSize(maxSize);

            // The command is configured here but executed only after the labels below are written,
            // so the inserted theme carries them.
            InsertNewThemeCommand intc = new InsertNewThemeCommand();
            intc.setLayerID(layerID);
            intc.setMapWrapper(mapWrapper);
            intc.setTheme(grad);

            LegendElement[] legendElements = legend.getLegendElements();

            // Labels use the caller's locale; with language "en" and country "US", a minimum of
            // 1234.5 shows as 1,234.5.
            NumberFormat nFormat = NumberFormat.getInstance(loc);

            LegendElement legendElement = legendElements[4];
            String newName = nFormat.format(ThematicUtils.getMinLegendValue(grad));

            legendElement.setOverrideName(newName);
            // Elements 1 to 3 receive minus-prefixed copies of the labels on 4 to 6 only when
            // inflect is true.
            if (inflect) {
                legendElement = legendElements[1];
                legendElement.setOverrideName("-" + newName);
            }
            legendElement = legendElements[5];
            newName = nFormat.format(ThematicUtils.getMediumLegendValue(grad));
            legendElement.setOverrideName(newName);
            if (inflect) {
                legendElement = legendElements[2];
                legendElement.setOverrideName("-" + newName);
            }

            legendElement = legendElements[6];
            newName = nFormat.format(ThematicUtils.getMaxLegendValue(grad));
            legendElement.setOverrideName(newName);
            if (inflect) {
                legendElement = legendElements[3];
                legendElement.setOverrideName("-" + newName);
            }

            intc.execute();

            themeLayerID = grad.getLayerID() + "";

            return themeLayerID;


        } catch (Exception e) {
            // Every failure, including missing JSON keys and unknown layer names, is logged and
            // rethrown as RemoteException.
            log.error("Unable to create Grad Thematic", e);
            throw new RemoteException("Unable to create Grad Thematic", e);
        }
    }

    /**
     *
     * @param mapInstanceKey
     * @param themeName
     * @param layerName
     * @param columnName
     * @param startColor
     * @param endColor
     * @param rangeNumber
     * @param roundBy
     * @param distribution
     * @param font
     * @param legendTitle
     * @param legendSubTitle
     * @param noZero
     * @param locale
     * @return
     * @throws java.rmi.RemoteException
     */
    public String createRangedTheme(String mapInstanceKey, String themeName, String layerName, String columnName, int startColor, int endColor, int rangeNumber, double roundBy, int distribution, String font, String legendTitle, String legendSubTitle, boolean noZero, String locale) throws RemoteException {

        log.info("Create Ranged Thematic of themeName: '" + themeName + "' on a layer named: '" + layerName + "' with the values of the column named: '" + columnName + "'.");
        String themeLayerID = "";

        try {

            // Reads its JSON with net.sf.json, whose getString and getInt calls fail when a key is
            // absent; the locale also selects the LocalString bundle used for the default label.
            net.sf.json.JSONObject jsoLocale = net.sf.json.JSONObject.fromObject(locale);
            Locale loc = new Locale(jsoLocale.getString("language"), jsoLocale.getString("country"));
            ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.loader.LocalString", loc);

            net.sf.json.JSONObject jsoFont = net.sf.json.JSONObject.fromObject(font);

            Font legendFont = new Font(jsoFont.getString("desc"), java.awt.Font.PLAIN, jsoFont.getInt("size"));
            Font legendTitleFont = new Font(jsoFont.getString("desc"), java.awt.Font.BOLD, jsoFont.getInt("size"));

            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            FeatureLayer layer = null;
            FeatureSet featureSet = null;

            MapJ mapJ = mapWrapper.getMapJ();
            String layerID = mapWrapper.getWorkspace().getGeoset().findLayerByName(layerName).getLayerID() + "";
            layer = (FeatureLayer) mapJ.getLayers().get(layerID);
            Vector tempVector = new Vector();
            tempVector.addElement(columnName);

            int geometryType = 0;
            QueryParams QUERYPARAMS = new QueryParams(SearchType.mbr, true, true, false, false, false);   //search query parameters  
            int symbolShape = 0;
            int symbolSize = 0;
            String symbolFont = "";

            // Four flags track which sample values are still missing; the loop stops at the first
            // feature after all four are found, or when features run out.
            boolean searchShape = true;
            boolean searchSize = true;
            boolean searchFont = true;
            boolean searchType = true;

            try {
                featureSet = layer.searchAll(tempVector, QUERYPARAMS);
                for (Feature feature = featureSet.getNextFeature(); feature != null
                        && (searchShape || searchSize || searchFont || searchType); feature = featureSet.getNextFeature()) {

                    if (searchShape) {
                        String symbolString = (String) feature.getRendition().getString(Rendition.SYMBOL_STRING);
                        if (symbolString != null) {
                            // Shape is the character code of the symbol string's first character
                            // minus one, so a first character with code 50 gives 49; features
                            // without a symbol string are skipped for this value only.
                            symbolShape = (int) (symbolString.charAt(0));
                            symbolShape--;
                            searchShape = false;
                        }
                    }
                    if (searchSize) {
                        Distance symbolDistance = feature.getRendition().getDistance(Rendition.FONT_SIZE);
                        if (symbolDistance != null) {
                            // Size is the font-size distance rounded to the nearest int, so 11.6
                            // gives 12; it comes from the first feature that has a size.
                            symbolSize = (int) Math.round(symbolDistance.getScalarValue());
                            searchSize = false;
                        }
                    }
                    if (searchFont) {
                        // Font family and geometry type are taken from the first feature even when
                        // the font is null, so neither search ever looks past that feature.
                        symbolFont = feature.getRendition().getString(Rendition.FONT_FAMILY);
                        searchFont = false;
                    }
                    if (searchType) {
                        geometryType = feature.getGeometry().getType();
                        searchType = false;
                    }
                }
            } finally {
                // The feature set is disposed in every case, even when a rendition lookup throws.
                if (featureSet != null) {
                    featureSet.dispose();
                }
            }

            // Builds a default ranged theme for the column on this layer; noZero is applied at
            // this stage.
            CreateDefaultRangedCommand cmd = new CreateDefaultRangedCommand();
            cmd.setMapInstanceKey(mapInstanceKey);
            cmd.setFieldName(columnName);
            cmd.setLayerID(layerID);
            cmd.setMapWrapper(mapWrapper);
            cmd.setNoZero(noZero);
            cmd.execute();

            // The same rt is handed to the distribution command, and its legend and ranges are
            // read from rt afterward.
            RangedTheme rt = cmd.getRanged();

            rt.setThemeName(themeName);
            rt.setName(themeName);
            UpdateRangedDistributionCommand cmdDis = new UpdateRangedDistributionCommand();

            cmdDis.setRanged(rt);
            // Requests rangeNumber breaks colored from startColor to endColor, with the given
            // distribution code and roundBy, under action DEFAULT.
            cmdDis.setNumberBreaks(rangeNumber);
            cmdDis.setRoundBy(roundBy);
            cmdDis.setRangesType("color");
            cmdDis.setLayerID(layerID);
            cmdDis.setFieldName(columnName);
            cmdDis.setMapWrapper(mapWrapper);
            cmdDis.setStartColor(startColor);
            cmdDis.setEndColor(endColor);
            cmdDis.setDistribution(distribution);
            cmdDis.setAction("DEFAULT");

            cmdDis.execute();

            Legend legend = new Legend();

            // The theme's own legend, as left by the distribution step, is the one that gets
            // styled and set back on rt.
            legend = rt.getLegend();
            legend.setTitle(legendTitle);
            legend.setTitleFont(legendTitleFont);
            legend.setTitleFontColor(jsoFont.getInt("color"));
            legend.setSubtitle(legendSubTitle);
            legend.setSubtitleFont(legendTitleFont);
            legend.setSubtitleFontColor(jsoFont.getInt("color"));
            legend.setRangesFont(legendFont);
            legend.setRangesFontColor(jsoFont.getInt("color"));

            rt.setLegend(legend);

            LegendElement[] legendElements = legend.getLegendElements();
            NumberFormat nFormat = NumberFormat.getInstance(loc);
            RangeElement[] RE = rt.getRanges().getRangeElements();
            LegendElement legendElement;

            // Element 0 is the catch-all entry and takes the localized legend.element.default
            // string; elements from 1 onward map to range i - 1.
            LegendElement otherElement = legendElements[0];
            otherElement.setOverrideName(rb.getString("legend.element.default"));
            for (int i = 1; i < legendElements.length; i++) {

                legendElement = legendElements[i];
                String newName = "";

                // Each label is min - max formatted for the locale; in en US a range from 0 to
                // 1500 becomes "0 - 1,500". The legend must not hold more than ranges plus one
                // elements, or indexing fails and the call reports RemoteException.
                newName = nFormat.format(RE[i - 1].getMinimalValue()) + " - "
                        + nFormat.format((RE[i - 1].getMaximalValue()));

                // 1 = point geometry
                if (geometryType == Geometry.TYPE_POINT) {
                    // For point layers each range keeps its color but takes the sampled shape,
                    // size and font, so its symbols match the ones already on the layer.
                    VisualDescription visualDesc = ThematicUtils.createVisualDescription(geometryType, RE[i - 1].getVisualDescription().getColor(), symbolShape, symbolSize, symbolFont);
                    RE[i - 1].setVisualDescription(visualDesc);
                }

                legendElement.setOverrideName(newName);
            }

            // The theme is inserted only after its labels and visual descriptions are final.
            InsertNewThemeCommand intc = new InsertNewThemeCommand();
            intc.setLayerID(layerID);
            intc.setMapWrapper(mapWrapper);
            intc.setTheme(rt);
            intc.execute();

            themeLayerID = rt.getLayerID() + "";

            return themeLayerID;
        } catch (Exception e) {
            log.error("Unable to create Ranged Thematic", e);
            throw new RemoteException("Unable to create Ranged Thematic", e);
        }
    }

    /**
     * 
     * @param mapInstanceKey
     * @param themeName contains an array with the names of the theme, indexed
     * accordingly to the corresponding layer name.
     * @param layerName the names of the layers.
     * @param columnName
     * @param rangeSet JSON array of ranges; the visual description is obtained from the color of the
     * range set object. However, the symbol of the visualDescription is not set using
     * this range element. Look at the geometryType for symbol.
     * @param roundBy
     * @param font
     * @param legendTitle
     * @param legendSubTitle
     * @param noZero
     * @param locale
     * @param tableGeometryType
     * @param setZoomRange
     * @return
     * @throws java.rmi.RemoteException
     */
    public String[] createSpecifiedRangedTheme(String mapInstanceKey, String[] themeName, String[] layerName, String columnName, String rangeSet, double roundBy, String font, String legendTitle, String legendSubTitle, boolean noZero, String locale, int tableGeometryType, boolean setZoomRange) throws RemoteException {

        log.debug("WebServices, ThematicService.createRangedTheme: " + mapInstanceKey + ", '" + themeName + "' on a layer named: '" + layerName + "' with the values of the column named: '" + columnName + "'.");
        Symbol symbol = null;
        // 3 = region geometry
        if(tableGeometryType != Geometry.TYPE_REGION){
            // This check runs before the try, so a non-region type is thrown directly, without the
            // log entry that the other failures get.
            throw new RemoteException("This method only support Geometry.TYPE_REGION at this time. Use createRangedTheme method for Geometry.TYPE_POINT.");
        }

        List<String> themeLayerID = new ArrayList<String>();
        try {

            // Font and locale JSON are parsed with json-simple here: font keys are "desc", "size"
            // and "color", locale keys are "language" and "country".
            JSONObject jsoFont = parseJSONString(font);
            JSONObject jsoLocale = parseJSONString(locale);
            Locale loc = new Locale((String) jsoLocale.get("language"), (String) jsoLocale.get("country"));

            ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.loader.LocalString", loc);
            String desc = (String) jsoFont.get("desc");
            Integer size = extractInteger(jsoFont.get("size"));
            Integer color = extractInteger(jsoFont.get("color"));

            Font legendFont = new Font(desc, java.awt.Font.PLAIN, size.intValue());
            Font legendTitleFont = new Font(desc, java.awt.Font.BOLD, size.intValue());

            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            validateName(themeName, layerName);

            List<String> layerID = new ArrayList<String>();
            for (String name : layerName) {
                layerID.add(mapWrapper.getWorkspace().getGeoset().findLayerByName(name).getLayerID() + "");
            }

            Vector tempVector = new Vector();
            tempVector.addElement(columnName);

            // After the check above, geometryType is the region constant, since region passes
            // validGeometryType.
            int geometryType = 0;
            if (validGeometryType(tableGeometryType)) {
                geometryType = tableGeometryType;
            }


            // Timing is recorded only with debug logging on, and each log line reports the time
            // since the previous step.
            long time = 0;
            if (log.isDebugEnabled()) {
                time = System.currentTimeMillis();
            }

            // The default ranged theme is created on the first layer only; its ranges are then
            // replaced from the JSON.
            CreateDefaultRangedCommand cmd = new CreateDefaultRangedCommand();
            GeometryDependentHelper.instance().setGeometryType(cmd, geometryType);
            cmd.setMapInstanceKey(mapInstanceKey);
            cmd.setFieldName(columnName);
            cmd.setLayerID(layerID.get(0));
            cmd.setMapWrapper(mapWrapper);
            cmd.setNoZero(noZero);
            cmd.execute();

            RangedTheme rt = cmd.getRanged();
            rt.setThemeName(themeName[0]);


            if (log.isDebugEnabled()) {
                log.debug("CreateDefaultRangedCommand time(ms): " + (System.currentTimeMillis() - time));
                time = System.currentTimeMillis();
            }

            UpdateRangedDistributionCommand cmdDis = new UpdateRangedDistributionCommand();
            
            // set range
            RangesSet rs = parseRangeSet(rangeSet, roundBy, geometryType);
            // The caller's ranges replace the default ones before the distribution command runs in
            // MANUAL mode, so the command works on those ranges.
            rt.setRangeVector(rs);
            
            // set default values
            cmdDis.setAction("MANUAL");
            GeometryDependentHelper.instance().setGeometryType(cmdDis, geometryType);
            cmdDis.setRanged(rt);
            cmdDis.setRangesType("color");
            cmdDis.setLayerID(layerID.get(0));
            cmdDis.setFieldName(columnName);
            cmdDis.setMapWrapper(mapWrapper);
            // The distribution type is fixed to equal ranges, and no start or end color is given,
            // since colors come from each range's JSON entry.
            cmdDis.setDistribution(KBucketer.DISTRIBUTION_TYPE_EQUAL_RANGES);
            cmdDis.execute();

            if (log.isDebugEnabled()) {
                log.debug("UpdateRangedDistributionCommand time(ms): " + (System.currentTimeMillis() - time));
                time = System.currentTimeMillis();
            }

            Legend legend = new Legend();

            legend = rt.getLegend();

            legend.setTitle(legendTitle);
            legend.setTitleFont(legendTitleFont);
            legend.setTitleFontColor(color.intValue());
            legend.setSubtitle(legendSubTitle);
            legend.setSubtitleFont(legendTitleFont);
            legend.setSubtitleFontColor(color.intValue());
            legend.setRangesFont(legendFont);
            legend.setRangesFontColor(color.intValue());

            rt.setLegend(legend);

            LegendElement[] legendElements = legend.getLegendElements();
            NumberFormat nFormat = NumberFormat.getInstance(loc);
            RangeElement[] RE = rt.getRanges().getRangeElements();
            LegendElement legendElement;

            // Element 0 takes the localized default label and element i is labelled from range i -
            // 1, as in createRangedTheme, with the same bound on the element count.
            LegendElement otherElement = legendElements[0];
            otherElement.setOverrideName(rb.getString("legend.element.default"));
            for (int i = 1; i < legendElements.length; i++) {

                legendElement = legendElements[i];
                String newName = "";

                newName = nFormat.format(RE[i - 1].getMinimalValue()) + " - "
                        + nFormat.format((RE[i - 1].getMaximalValue()));

                // 1 = point geometry
                if (geometryType == Geometry.TYPE_POINT) {
                    VisualDescription visualDesc = ThematicUtils.createVisualDescription(geometryType, RE[i - 1].getVisualDescription().getColor(), symbol);
                    RE[i - 1].setVisualDescription(visualDesc);
                }
                
                legendElement.setOverrideName(newName);
            }

            if (log.isDebugEnabled()) {
                log.debug("legendElement time(ms): " + (System.currentTimeMillis() - time));
                time = System.currentTimeMillis();
            }

            InsertNewThemeCommand intc = new InsertNewThemeCommand();
            GeometryDependentHelper.instance().setGeometryType(intc, geometryType);
            intc.setLayerID(layerID.get(0));
            intc.setMapWrapper(mapWrapper);
            intc.setTheme(rt);
            intc.execute();

            themeLayerID.add(rt.getLayerID() + "");
            for (int i = 1; i < layerID.size(); i++) {

                // Each extra layer gets a clone of the finished theme and, unlike
                // createIndividualTheme, its own fresh insert command.
                RangedTheme cloneRangedTheme = (RangedTheme) rt.clone();
                cloneRangedTheme.setThemeName(themeName[i]);
                cloneRangedTheme.setParent(mapWrapper.getWorkspace().getGeoset().findLayerByName(layerName[i]));
                
                InsertNewThemeCommand clonedIntc = new InsertNewThemeCommand();
                GeometryDependentHelper.instance().setGeometryType(clonedIntc, geometryType);
                clonedIntc.setLayerID(layerID.get(i));
                clonedIntc.setMapWrapper(mapWrapper);
                clonedIntc.setTheme(cloneRangedTheme);
                clonedIntc.execute();

                themeLayerID.add(cloneRangedTheme.getLayerID() + "");
            }

            // Zoom ranges are copied only after every theme is inserted; per-theme failures are
            // logged and skipped.
            if (setZoomRange) {
                for (String themeID : themeLayerID) {
                    setToParentZoomRange(mapWrapper, themeID);
                }
            }

            if (log.isDebugEnabled()) {
                log.debug("InsertNewThemeCommand time(ms): " + (System.currentTimeMillis() - time));
            }

        } catch (Exception e) {
            // Failures after the geometry check are logged and rethrown; themes already inserted
            // stay on the map.
            log.error("Unable to create Ranged Thematic", e);
            throw new RemoteException("Unable to create Ranged Thematic", e);
        }

        return themeLayerID.toArray(new String[0]);

    }

    /**
     * Get a color distribution for a given combinaison of colors.
     * @param startColorString
     * @param endColorString
     * @return
     */
    public String[][] getColorDistribution(String startColorString, String endColorString) {
        log.debug("WebServices, ThematicService.getColorDistribution: " + startColorString + ", " + endColorString);
        // Seven rows, one per step count from 2 to 8; row k holds the colors spreadColor returns
        // for k + 2 steps.
        String[][] colors = new String[7][];

        // Each input is nine decimal digits, three per channel, so "255128000" gives red 255,
        // green 128, blue 0; shorter strings, non-digits or channels above 255 throw, and nothing
        // here catches them.
        Color startColor = new Color(
                (new Integer(startColorString.substring(0, 3))).intValue(),
                (new Integer(startColorString.substring(3, 6))).intValue(),
                (new Integer(startColorString.substring(6, 9))).intValue());
        Color endColor = new Color(
                (new Integer(endColorString.substring(0, 3))).intValue(),
                (new Integer(endColorString.substring(3, 6))).intValue(),
                (new Integer(endColorString.substring(6, 9))).intValue());

        for (int i = 2; i <= 8; i++) {

            Color[] tempColors = (Color[]) LinearRenditionSpreader.spreadColor(i, startColor, endColor);

            colors[i - 2] = new String[tempColors.length];
            for (int j = 0; j < tempColors.length; j++) {
                Color c = tempColors[j];
                // Each channel is zero-padded to three digits and concatenated, so red 5, green
                // 80, blue 255 becomes "005080255", the same form as the input.
                String red = "" + c.getRed(), green = "" + c.getGreen(), blue = "" + c.getBlue();
                while (red.length() < 3) {
                    red = "0" + red;
                }
                while (green.length() < 3) {
                    green = "0" + green;
                }
                while (blue.length() < 3) {
                    blue = "0" + blue;
                }
                colors[i - 2][j] = red + green + blue;
            }
        }
        return colors;
    }

    /**
     * 
     * @param mapInstanceKey
     * @return
     */
    public String[][] getThemesTitleInfos(String mapInstanceKey) {
        log.debug("WebServices, ThematicService.getThemesTitleInfos: " + mapInstanceKey);

        // There is no null check or catch here, so a null wrapper or a theme layer without a
        // legend throws straight to the caller.
        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        Geoset geoset = mapWrapper.getWorkspace().getGeoset();

        List<String[]> infosList = new ArrayList<String[]>();
        // Scans the geoset in layer order and reports only ThemeLayer entries, each as ID, legend
        // title and subtitle.
        for (int i = 0; i < geoset.size(); i++) {
            LayerInterface layer = geoset.layerAt(i);
            if (layer instanceof ThemeLayer) {
                ThemeLayer themeLayer = (ThemeLayer) layer;
                String[] infos = new String[]{
                    themeLayer.getLayerID() + "",
                    themeLayer.getLegend().getTitle(),
                    themeLayer.getLegend().getSubTitle()
                };
                infosList.add(infos);
            }
        }

        // Returns one row per theme layer, and an empty array when the map has none.
        return infosList.toArray(new String[infosList.size()][3]);
    }

    /**
     * Add a theme to the given layer.
     * @param mapInstanceKey
     * @param layerID
     * @param themeDefinition Theme definition, the format of a theme definition is as follows:
     * {@code THEMEDEF 
     * Filename "gcanad.tab"
     * ThemeAttr 'FAM5'
     * THEMETYPE Ranges
     * DefaultColor 13160660
     * Label "Other"
     * Rangelist Min -2147483648 Max 0 Brush (1,14,-1) Pen (1,2,0) Legend "General
     * Range Style" ... Min 51 Max 2147483647 Brush (1,2,-1) Pen (1,2,0) Legend "General
     * Range Style"
     * }
     * @throws java.rmi.RemoteException
     */
    public void addTheme(String mapInstanceKey, String layerID, String themeDefinition) throws RemoteException {
        log.debug("WebServices, ThematicService.addTheme: " + mapInstanceKey + ", " + layerID + ", " + themeDefinition);

        try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            // Unlike most methods here, a missing wrapper is checked explicitly and reported as an
            // invalid key.
            if (mapWrapper == null) {
                throw new RuntimeException("mapInstanceKey Invalid");
            }

            // The loader parses the THEMEDEF text and attaches the resulting theme to the layer
            // named by layerID.
            WORThemeLoader loader = new WORThemeLoader(mapWrapper);
            loader.load(themeDefinition, layerID);
        } catch (Exception e) {
            log.error("Unable to add thematic", e);
            throw new RemoteException("Unable to add thematic", e);
        }
    }

    /**
     * 
     * @param mapInstanceKey
     * @param layerId
     * @param columnNames
     * @param title
     * @return
     * @throws java.rmi.RemoteException
     */
    public String createPieChart(String mapInstanceKey, String layerId, List columnNames, String title) throws RemoteException {
        log.debug("WebServices, ThematicService.createPieChart: " + mapInstanceKey + ", " + layerId
                + ", " + columnNames + ", " + title);

        // Everything is delegated to PieChart: its result string is returned unchanged, and any
        // failure is wrapped without logging.
        PieChart pieChart = new PieChart(layerId, columnNames, title);
        try {
            return pieChart.addPieChartTheme(mapInstanceKey);
        } catch (Exception e) {
            throw new RemoteException("Error creating pie chart.", e);
        }
    }

    //PRIVATE METHODS
    /**
     * 
     * @param jsonValue
     * @return
     * @throws java.rmi.RemoteException
     */
    private JSONObject parseJSONString(String jsonValue) throws RemoteException {

        JSONObject json = null;
        // The StringReader is built before the try, so a null jsonValue throws
        // NullPointerException rather than RemoteException; every caller runs this inside its own
        // catch-all.
        StringReader in = new StringReader(jsonValue);
        JSONParser parser = new JSONParser();
        try {
            // The top-level value must be a JSON object; an array or plain value fails the cast
            // and becomes a RemoteException, just like a syntax error.
            json = (JSONObject) parser.parse(in);
        } catch (Exception ex) {
            throw new RemoteException("Error parsing json object.", ex);
        } finally {
            in.close();
        }
        return json;
    }

    /**
     * 
     * @param jsonValue
     * @param roundBy
     * @param geometryType
     * @return
     * @throws java.rmi.RemoteException
     */
    private RangesSet parseRangeSet(String jsonValue, double roundBy, int geometryType) throws RemoteException {
   
        RangesSet rs = new RangesSet();
        StringReader in = new StringReader(jsonValue);
        try {
            JSONParser parser = new JSONParser();
            // Input is a JSON array of objects with "min", "max" and "color", and the range
            // elements keep the array order.
            JSONArray ranges = (JSONArray) parser.parse(in);

            for (int i = 0; i < ranges.size(); i++) {
                
                JSONObject jsonRange = (JSONObject) ranges.get(i);               
               
                RangeElement re = new RangeElement();
                
                // min and max are parsed from their text form, so JSON numbers and numeric strings
                // both work.
                double min = Double.parseDouble(jsonRange.get("min").toString());
                double max = Double.parseDouble(jsonRange.get("max").toString());
                
                // Only the first range's minimum goes through roundDown; every later bound is kept
                // exactly as given.
                re.setMinimalValue(i == 0 ? roundDown(min, roundBy) : min);
                re.setMaximalValue(max);              
                
                // color must be a JSON string of decimal digits such as "16711680", which new
                // Color reads as 0xFF0000, pure red; a JSON number fails the cast.
                int color = Integer.parseInt((String) jsonRange.get("color"));

                // Each range gets a fill of that color and a stroke width of 1, turned into a
                // visual description for geometryType.
                Rendition rendition = new RenditionImpl();
                rendition.setValue(Rendition.FILL, new Color(color));
                rendition.setValue(Rendition.STROKE_WIDTH, 1);
    
                // set generic visual description     
                VisualDescription vs = RangeElementVisualDescriptionBuilder.createVisualDescription(rendition, geometryType, 18);
                re.setVisualDescription(vs);
                rs.addElement(re);
            }
        } catch (Exception ex) {
            // Any malformed entry aborts the whole set with a RemoteException, so no partial range
            // set is returned.
            throw new RemoteException("Error parsing json array.", ex);
        } finally {
            in.close();
        }
        
        return rs;
    }

    /**
     * 
     * @param ob
     * @return
     */
    private Integer extractInteger(Object ob) {
        // Goes through toString so json-simple's Long values work: 12 gives 12, but a Double 12.0
        // gives "12.0" and throws NumberFormatException, and null throws NullPointerException.
        return Integer.valueOf(ob.toString());
    }

    /**
     * Validate the geometry type.
     * 
     * @param tableGeometryType
     * @return true if the given type is valid
     */
    private boolean validGeometryType(int tableGeometryType) {
        // Accepts the point, line and region constants and the literal 4; the callers fall back to
        // 0 for anything else.
        return tableGeometryType == Geometry.TYPE_POINT
                || tableGeometryType == Geometry.TYPE_LINE
                || tableGeometryType == Geometry.TYPE_REGION
                || tableGeometryType == 4;
    }

    /**
     * Set the zoom range of the given layer ID to the zoom range of the parent
     * layer.
     * @param layerId
     */
    private void setToParentZoomRange(MapWrapper mapWrapper, String layerId) {
        try {
            Geoset geoset = mapWrapper.getWorkspace().getGeoset();
            // get the parent layer of the given theme
            ThemeLayer themeLayer = (ThemeLayer) geoset.findLayerByID(layerId);
            LayerInterface parentLayer = themeLayer.getParent();
            // get the parent's zoom range
            ZoomRange zoomRange = parentLayer.getZoomRange();
            // When the parent has no zoom range, neither the theme layer nor the MapJ theme is
            // changed.
            if (zoomRange != null) {
                // set the theme layer's zoom range
                themeLayer.setZoomRange(zoomRange);
                MapJ mapJ = mapWrapper.getMapJ();
                // set the theme's zoom range, MapJ will compute the visibility layer
                FeatureLayer featureLayer = (FeatureLayer) mapJ.getLayers().get(parentLayer.getLayerID() + "");
                ThemeList tl = featureLayer.getThemeList();
                // The MapJ theme is found in the parent FeatureLayer's theme list by the theme
                // layer ID; when it is absent, only the workspace layer gets the range.
                Theme theme = tl.getTheme(layerId + "");
                if(theme != null){
                    theme.setZoom(true);
                    // Min and max are wrapped as Distance values in the map's current distance
                    // units.
                    theme.setZoomMin(new Distance(zoomRange.getMin(), mapJ.getDistanceUnits()));
                    theme.setZoomMax(new Distance(zoomRange.getMax(), mapJ.getDistanceUnits()));
                }
            }
        } catch (Exception e) {
            // Any failure, such as an ID that is not a ThemeLayer, is only logged, so the caller
            // goes on to its remaining themes.
            log.error(null, e);
        }
    }

    /**
     * 
     * @param themeName
     * @param layerName
     */
    private void validateName(String[] themeName, String[] layerName) {
       
        if (layerName == null || layerName.length == 0) {
            throw new IllegalArgumentException("parameter layerName should contain at least 1 layer name.");
        }
        
        if (themeName == null || themeName.length == 0) {
            throw new IllegalArgumentException("parameter themeName should contain at least 1 layer name.");
        }
        // Two theme names for three layers fail here; null or empty arrays are rejected first by
        // the checks above.
        if (layerName.length != themeName.length) {  
            throw new IllegalArgumentException("parameter layerName and themeName should be of equal lenght"
                    + "at least 1 layer name.");
        }
    }
    
      /**
     * Rounding down a value to the given round.
     * @param value
     * @param roundBy
     * @return the round down value.
     */
    private double roundDown(double value, double roundBy) {
        // short circuit no decimals
        if (roundBy == 0) {
            return value;
        }
        // For any other roundBy, both numbers are wrapped as Attribute values and RoundOff, built
        // from roundBy, rounds value down.
        RoundOff roundOff = new RoundOff(new Attribute(roundBy));
        return roundOff.roundDown(new Attribute(value)).getDouble();
    }
}
