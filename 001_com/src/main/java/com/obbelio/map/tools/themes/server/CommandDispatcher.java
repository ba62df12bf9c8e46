/*
 * Drives a multi-step server-side wizard that builds, edits and removes thematic layers on a map
 * held in the user's session. Each handler reads wizard state from two session attributes:
 * "thematicInfos" (map key, layer, table, fields, theme kind and options) and "currentTheme" (the
 * theme object being built). It then sets up one command object through setters, calls its
 * execute, and stores the results back in the session or request. Most handlers end by putting the
 * inner JSP path in the "incl" request attribute and forwarding to the shared Wizard.jsp, so the
 * next handler called decides the wizard's path. The wizard ends by inserting or removing a theme,
 * clearing both session attributes and showing EndWizard.jsp.
 */
package com.obbelio.map.tools.themes.server;

import com.obbelio.map.auth.UnauthorizedException;
import com.obbelio.map.edit.LayersManagerCommand;
import com.obbelio.map.edit.TableInfoCommand;
import com.obbelio.map.om.BarChartTheme;
import com.obbelio.map.om.CartographicLegendFrame;
import com.obbelio.map.om.GradSymbol;
import com.obbelio.map.om.IndividualValue;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Legend;
import com.obbelio.map.om.LegendElement;
import com.obbelio.map.om.PieChartTheme;
import com.obbelio.map.om.RangeElement;
import com.obbelio.map.om.RangedTheme;
import com.obbelio.map.om.RangesSet;
import com.obbelio.map.om.Symbol;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.server.MapException;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.ServerProtocolString;
import com.obbelio.map.tools.display.ToolConfig;
import com.obbelio.map.tools.themes.ThemeUtils;
import com.obbelio.map.util.MapJUtil;
import com.obbelio.servlets.AbstractCommandDispatcher;
import com.zalberio.mapj.FeatureLayer;

import java.awt.Color;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Request handlers follow the processXxxCommand naming and take all input from getRequest(),
 * getResponse() and the HTTP session supplied by the base class. Most handlers cast the session's
 * ThematicInfos and use it directly, so one of the starting handlers (processInitWizardCommand,
 * processXPInitCommand or processLoadThemeForModificationCommand) must have stored it first.
 */
public class CommandDispatcher extends AbstractCommandDispatcher implements ServerProtocolString {

    /** Commons-logging */
    private static final Log log = LogFactory.getLog(CommandDispatcher.class);


    /**
     * Filled from the map wrapper's workspace by the table-list and fields handlers and passed on
     * to LayersManagerCommand. It is instance state, so it keeps the last value written across
     * later calls on the same dispatcher.
     */
    private String workspaceKey;

    private boolean debug = false;


    /**
     * Runs the base class dispatch and narrows every other Throwable, including runtime errors, to
     * ServletException. The servlet container then only sees the two declared exception types.
     */
    public void execute(
    ) throws
            IOException,
            ServletException {

        try {

            // IOException and ServletException are rethrown unchanged below; only the final catch
            // wraps.
            super.execute(); 

        } catch (IOException e) {

            throw e;

        } catch (ServletException e) {

            throw e;

        } catch (Throwable e) {

            // The original Throwable becomes the cause, so its stack trace survives the wrapping.
            ServletException ex = new ServletException(e);

            throw ex;

        }
    }
    

    /**
     * Dispatch is possible only when both the request and the response have been supplied; either
     * one being null gives false.
     */
    public boolean isReadyToCallExecute() {
        
        if ((getRequest() != null) && (getResponse() != null)) {
            return true;
        }
        
        return false;
    }


    public void reset() {
    }

    
    /**
     * Starts a fresh wizard. Any ThematicInfos left in the session is replaced by a new one bound
     * to the mapInstanceKey request parameter, then the table list is shown.
     */
    public void processInitWizardCommand(
    ) throws Exception {

        ThematicInfos themeInfos = new ThematicInfos();
        themeInfos.setMapInstanceKey(getRequest().getParameter("mapInstanceKey"));
        getRequest().getSession().setAttribute("thematicInfos", themeInfos);

        processTableListCommand();

    }


    /**
     * Drops any theme in progress, so picking a table starts theme creation over. It then runs
     * LayersManagerCommand for the map and exposes the command to TableList.jsp under the request
     * attribute "LayersManagerCommand".
     */
    public void processTableListCommand(
    ) throws Exception {

        ThematicInfos themeInfos = (ThematicInfos) getRequest().getSession().getAttribute("thematicInfos");

        // A failure to remove the attribute is only logged, so the table list is still shown.
        try {
            getRequest().getSession().removeAttribute("currentTheme");
        } catch (Exception e) {
            log.error(e);
        }

        // getMapWrapper may throw UnauthorizedException from MapStore; it is not caught here.
        MapWrapper mapWrapper = getMapWrapper(themeInfos.getMapInstanceKey());

        workspaceKey = mapWrapper.getWorkspace().getKey();

        LayersManagerCommand cmd = new LayersManagerCommand();
        cmd.setMapWrapper(mapWrapper);
        cmd.setMapInstanceKey(themeInfos.getMapInstanceKey());
        cmd.setWorkspaceKey(workspaceKey);
        try {
            cmd.execute();
        } catch (Exception e) {
            // Command failures are wrapped with the workspace key so the error can be tied to its
            // workspace.
            throw new MapException(mapWrapper.getWorkspace().getKey(), e);
        }

        getRequest().getSession().setAttribute("thematicInfos", themeInfos);
        getRequest().setAttribute("LayersManagerCommand", cmd);
        getRequest().setAttribute("incl", "/ui/base/themes/TableList.jsp");
        forward("/ui/custom/Wizard.jsp");

    }


    /**
     * Request parameters take priority over stored state. A layerID or tableName parameter
     * replaces the stored value, and when it is absent the stored value is kept.
     */
    public void processThemeActionSelectionCommand(
    ) throws Exception {

        ThematicInfos themeInfos = (ThematicInfos) getRequest().getSession().getAttribute("thematicInfos");

        String layerID = getRequest().getParameter("layerID");        
        if (layerID != null) {
            themeInfos.setLayerID(layerID);
        } else {
            layerID = themeInfos.getLayerID();
        }


        String tableName = getRequest().getParameter("tableName");        
        if (tableName != null) {
            themeInfos.setTableName(tableName);
        } else {
            tableName = themeInfos.getTableName();
        }

        String themeName = getRequest().getParameter("themeName");
        // The theme name is URL-decoded as UTF-8 before it is stored, e.g. "My+Theme" becomes "My
        // Theme". When the parameter is absent, the previous name stays.
        if (themeName != null) themeInfos.setThemeName(URLDecoder.decode(themeName, "utf-8"));

        getRequest().getSession().setAttribute("thematicInfos", themeInfos);

        getRequest().setAttribute("incl", "/ui/base/themes/ThemeActionSelection.jsp");
        forward("/ui/custom/Wizard.jsp");

    }


    /**
     * Unlike processInitWizardCommand, this reads the map key, layer and table from request
     * attributes set before the forward, not from parameters. It also skips the table list and
     * goes straight to the field list.
     */
    public void processXPInitCommand(
    ) throws Exception {

        ThematicInfos themeInfos = new ThematicInfos();
        themeInfos.setMapInstanceKey((String) getRequest().getAttribute("mapInstanceKey"));
        themeInfos.setLayerID((String) getRequest().getAttribute("layerID"));
        log.debug("layerID="+themeInfos.getLayerID());
        themeInfos.setTableName((String) getRequest().getAttribute("tableName"));
        getRequest().getSession().setAttribute("thematicInfos", themeInfos);

        processFieldsTableListCommand();

    }


    /**
     * Shows the fields of the chosen layer's table through TableInfoCommand. Other handlers also
     * fall back to this page after an error, so an "error" request attribute set beforehand is
     * rendered here.
     */
    public void processFieldsTableListCommand(
    ) throws Exception {

        ThematicInfos themeInfos = (ThematicInfos) getRequest().getSession().getAttribute("thematicInfos");

        // Same priority rule as in processThemeActionSelectionCommand: a parameter replaces the
        // stored layer or table, and absence keeps the stored one.
        String layerID = getRequest().getParameter("layerID");        
        if (layerID != null) {
            themeInfos.setLayerID(layerID);
        } else {
            layerID = themeInfos.getLayerID();
        }


        String tableName = getRequest().getParameter("tableName");        
        if (tableName != null) {
            themeInfos.setTableName(tableName);
        } else {
            tableName = themeInfos.getTableName();
        }

        MapWrapper mapWrapper = getMapWrapper(themeInfos.getMapInstanceKey());

        workspaceKey = mapWrapper.getWorkspace().getKey();

        TableInfoCommand cmd = new TableInfoCommand();
        cmd.setMapInstanceKey(themeInfos.getMapInstanceKey());
        cmd.setMapWrapper(mapWrapper);
        cmd.setLayerID(layerID);
        try {
            cmd.execute();
        } catch (Exception e) {
            throw new MapException(mapWrapper.getWorkspace().getKey(), e);
        }

        getRequest().getSession().setAttribute("thematicInfos", themeInfos);
        getRequest().setAttribute("TableInfoCommand", cmd);
        getRequest().setAttribute("incl", "/ui/base/themes/TableFieldsProperties.jsp");
        forward("/ui/custom/Wizard.jsp");

    }


    /**
     * Records the field choice and zero handling, works out the geometry and value types, then
     * picks the next step. Going back from the action page (pageSource "ThemeAction") leaves edit
     * mode and shows the action selection instead.
     */
    public void processThemeChooserCommand(
    ) throws Exception {

        ThematicInfos themeInfos = (ThematicInfos) getRequest().getSession().getAttribute("thematicInfos");

        String pageSource = getRequest().getParameter("pageSource");
        if ((pageSource != null) && (pageSource.equalsIgnoreCase("ThemeAction"))) {

            themeInfos.setEditThematic(false);
            processThemeActionSelectionCommand();

            return ;
        }


        // Only the value "true", in any case, turns noZero on. Any other value, or no parameter at
        // all, turns it off, so the flag never carries over from an earlier request.
        String noZero_s = getRequest().getParameter("noZero");
        if (noZero_s != null) {
            themeInfos.setNoZero(noZero_s.equalsIgnoreCase("true"));
        } else {
            themeInfos.setNoZero(false);
        }

        String[] fieldNames = getRequest().getParameterValues("fieldNames");

        // The field list is replaced only when fields were sent and the first one does not decode
        // to "undefined". For example, fieldNames=["undefined"] keeps the earlier choice, which
        // happens when navigating back.
        if ((fieldNames != null) && (! URLDecoder.decode(fieldNames[0], "utf-8").equalsIgnoreCase("undefined"))) {

            // A new field choice makes any theme built on the old fields stale, so it is discarded
            // before the fields are replaced.
            getRequest().getSession().removeAttribute("currentTheme");
            themeInfos.getFieldNames().clear();

            for (int i = 0; i < fieldNames.length; i++) {
                themeInfos.addFieldName(URLDecoder.decode(fieldNames[i], "utf-8"));
            }
        }


        MapWrapper mapWrapper = getMapWrapper(themeInfos.getMapInstanceKey());

        // The layer is looked up twice by the same ID. The MapJ layer list gives the FeatureLayer,
        // which is cast and must be a feature layer. The workspace geoset gives the
        // LayerInterface, whose name keys the workspace Table.
        FeatureLayer layer = (FeatureLayer) mapWrapper.getMapJ().getLayers().get(themeInfos.getLayerID());

        LayerInterface li = mapWrapper.getWorkspace().getGeoset().findLayerByID(themeInfos.getLayerID());

        Table table = mapWrapper.getWorkspace().getTable(li.getName());

        try {

            // Geometry type comes from the table and layer; value type is an expression for the
            // stored field name. A failure in either is wrapped with the workspace key.
            themeInfos.setGeometryType(MapJUtil.getGeometryType(table, layer));
            themeInfos.setValueType(ThemeUtils.getColumnTypeExpression(layer, themeInfos.getFieldName()));

        } catch (Exception e) {

            throw new MapException(getMapWrapper(themeInfos.getMapInstanceKey()).getWorkspace().getKey(), e);
        }

        // A single field whose value type is "alpha" (any case) goes straight to an
        // individual-value theme without showing the chooser. Several fields, or any other value
        // type, show ThemeChooser.jsp.
        if ((themeInfos.getFieldNames().size() == 1) && (themeInfos.getValueType().equalsIgnoreCase("alpha"))) {

            processCreateIndividualValueCommand();

        } else {

            getRequest().setAttribute("incl", "/ui/base/themes/ThemeChooser.jsp");
            forward("/ui/custom/Wizard.jsp");

        }
    }


     /**
      * Reuses the session theme when it is already an IndividualValue, so edited styles survive
      * returning to this step. Otherwise it builds a new one with color ranges and the "GENERAL"
      * color type. Either way SetStyleCommand prepares the data for the style page.
      */
     public void processCreateIndividualValueCommand(
    ) throws Exception {

        ThematicInfos themeInfos = (ThematicInfos) getRequest().getSession().getAttribute("thematicInfos");
        ThemeLayer theme = (ThemeLayer) getRequest().getSession().getAttribute("currentTheme");


        String pageSource = getRequest().getParameter("pageSource");
        // Any pageSource value, whatever its content, becomes "ThemeChooser" for the page.
        // processWizardNavigationCommand uses that value to return to the chooser.
        if (pageSource != null) {
            getRequest().setAttribute("pageSource", "ThemeChooser");
        }


        if ((theme == null) || (!(theme instanceof IndividualValue))) {

            themeInfos.setRangesType("color");

            CreateIndividualValueCommand cmd = new CreateIndividualValueCommand();

            cmd.setLayerID(themeInfos.getLayerID());
            cmd.setNoZero(themeInfos.getNoZero());
            cmd.setFieldName(themeInfos.getFieldName());
            cmd.setMapInstanceKey(themeInfos.getMapInstanceKey());
            cmd.setMapWrapper(getMapWrapper(themeInfos.getMapInstanceKey()));
            cmd.setColorType("GENERAL");

            try {

                cmd.execute();

            } catch (IndividualValueTooManyElementException e) {

                getRequest().setAttribute("error", "IndividualValueTooManyElementException");

                processFieldsTableListCommand();

                return;

            } catch (Exception e) {

                throw new MapException(getMapWrapper(themeInfos.getMapInstanceKey()).getWorkspace().getKey(), e);
            }

            // The new theme is stored only after execute succeeds, so a failure leaves the
            // previous session theme in place.
            theme = cmd.getIndividualValue();
            getRequest().getSession().setAttribute("currentTheme", theme);
            getRequest().setAttribute("colorType", cmd.getColorType());
        }

        SetStyleCommand cmdStyle = new SetStyleCommand();
        cmdStyle.setThematicInfos(themeInfos);
        cmdStyle.setTheme(theme);
        cmdStyle.setLocale((Locale) getRequest().getSession().getAttribute("preferredLocale"));
        cmdStyle.execute();

        // These are recorded after SetStyleCommand has already run, so that command saw the theme
        // type and distribution type from before this call.
        themeInfos.setThemeType("individual");
        themeInfos.setDistributionType(KBucketer.DISTRIBUTION_TYPE_INDIVIDUAL);        

        getRequest().setAttribute("SetStyleCommand", cmdStyle);
        getRequest().setAttribute("incl", "/ui/base/themes/IndividualValueStyle.jsp");
        forward("/ui/custom/Wizard.jsp");
    }


     /**
      * Shows the ranged theme page, building a fresh ranged theme when needed. When the session
      * theme is already ranged, the rangesType parameter must be present, because it is compared
      * directly with the stored one.
      */
     public void processCreateRangedCommand(
    ) throws Exception {

        ThematicInfos themeInfos = (ThematicInfos) getRequest().getSession().getAttribute("thematicInfos");
        ThemeLayer theme = (ThemeLayer) getRequest().getSession().getAttribute("currentTheme");

        // A rebuild happens when there is no theme, the theme is not ranged, or the ranges type
        // changed. For example, a stored rangesType of "color" with request rangesType "size"
        // discards the current ranged theme.
        if ((theme == null) || (!(theme instanceof RangedTheme))
            || ((theme instanceof RangedTheme) && (!getRequest().getParameter("rangesType").equals(themeInfos.getRangesType())))) {

            RangedTheme cmdRanged = createDefaultRanged(themeInfos);

            cmdRanged.setNoZero(themeInfos.getNoZero());
            cmdRanged.setApply("all");
            cmdRanged.setUse("all");

            themeInfos.setRangesType(getRequest().getParameter("rangesType"));
            // Clearing edit mode means that finishing the wizard inserts the new theme without
            // first removing a theme loaded for modification.
            themeInfos.setEditThematic(false);

            try {

                UpdateRangedDistributionCommand cmdDis = new UpdateRangedDistributionCommand();
                // The "DEFAULT" action makes updateRangedDistribution skip reading nbrBreaks, and
                // distribution 1 is passed in.
                cmdRanged = updateRangedDistribution(cmdDis, cmdRanged, "DEFAULT", 1, themeInfos);

                themeInfos.setThemeType("classified");
                /* défaut à égal interval */
                themeInfos.setDistributionType(1);

                getRequest().getSession().setAttribute("currentTheme", cmdRanged);

            } catch(Exception e) {
                String message = e.getMessage();
                if ((message != null) && (e.getMessage().equals("At.least.2.Ranges"))) {
                }
                getRequest().setAttribute("error", "column.choosen.had.one.value");

                /* force revenir a la page fields */
                themeInfos.setGeometryType(0);
                themeInfos.setValueType(null);

                 processFieldsTableListCommand();

                 return;
            }

        }

        getRequest().setAttribute("incl", "/ui/base/themes/RangedProperies.jsp");
        forward("/ui/custom/Wizard.jsp");
    }


    /**
     * Recomputes the ranges of the session's ranged theme for the chosen distribution, or moves on
     * to styling. The distribution parameter is parsed before the try block, so a non-numeric
     * value escapes as NumberFormatException. The stored distribution type changes even if the
     * recompute then fails.
     */
    public void processCreateRangedRecalcCommand(
    ) throws Exception {

        RangedTheme ranged = (RangedTheme) getRequest().getSession().getAttribute("currentTheme");


        String action = getRequest().getParameter("action");

        ThematicInfos themeInfos =(ThematicInfos) getRequest().getSession().getAttribute("thematicInfos");
        
        String distribution = getRequest().getParameter("distribution");

        int oldDistribution = themeInfos.getDistributionType();
        int dist = Integer.parseInt(distribution);

        themeInfos.setDistributionType(dist);

        UpdateRangedDistributionCommand cmdDis = new UpdateRangedDistributionCommand();
        
        try {

            // goNext=yes validates the current ranges and forwards to the SetStyle handler instead
            // of recomputing. The path comes from the "servlet" context init parameter; a value of
            // "map" gives "/map/tools.themes.server./SetStyle". A validation failure arrives as
            // RangeValueException and is shown on the ranged page.
            if ((getRequest().getParameter("goNext") != null) && (getRequest().getParameter("goNext").equals("yes"))) {
            
                RangesSet rangesSet = ranged.getRanges();
                UpdateRangedDistributionCommand.isValidRangesValues(rangesSet);

                String path = "/" + getServlet().getServletContext().getInitParameter("servlet") + "/tools.themes.server." + "/SetStyle"; 

                forward(path);

                return;
            }
            
            // custom breaks: ranges come from the minValueN / maxValueN parameters
            if (dist == 100) {
            
                // Custom breaks need at least two ranges; an nbrBreaks of 0 or 1 raises the same
                // error key the catch below reports.
                String nbr = getRequest().getParameter("nbrBreaks");
                int nb = Integer.parseInt(nbr);
                if (nb <= 1) {
                    throw new Exception("At.least.2.Ranges");
                }

                List mins = new ArrayList();
                List maxs = new ArrayList();
                int i = 0;

                // Reading stops at the first missing minValueN. With minValue0 and minValue1 sent,
                // two pairs are collected. A missing maxValueN next to a present minValueN adds a
                // null max.
                while (getRequest().getParameter("minValue"+i) != null) {

                    mins.add(getRequest().getParameter("minValue"+i));
                    maxs.add(getRequest().getParameter("maxValue"+i));
                    i++;
                }  

                buildCustomBreaksRanges(cmdDis, Integer.parseInt(nbr), ranged, (Locale) getRequest().getSession().getAttribute("preferredLocale"), 
                                                (String[])mins.toArray(new String[0]), (String[])maxs.toArray(new String[0]));

                // Switching the action to CUSTOM makes updateRangedDistribution read nbrBreaks
                // again and apply the edited ranges.
                action = "CUSTOM";
            }

            RangedTheme cmdRanged = updateRangedDistribution(cmdDis, ranged, action, dist, themeInfos);
            getRequest().getSession().setAttribute("currentTheme", cmdRanged);

            themeInfos.setThemeType("classified");

        } catch (RangeValueException e) {
             
            getRequest().setAttribute("error", e.getMessage());

        } catch(Exception e) {
            
            String message = e.getMessage();
            if ((message != null) && (e.getMessage().equals("At.least.2.Ranges"))) {
            }
            
            log.error(e);
            getRequest().setAttribute("error", "At.least.2.Ranges");
        }

        getRequest().setAttribute("incl", "/ui/base/themes/RangedProperies.jsp");
        forward("/ui/custom/Wizard.jsp");

    }

    
    /**
     * Builds the initial ranged theme for the stored layer and field; failures are wrapped with
     * the workspace key.
     */
    private RangedTheme createDefaultRanged(ThematicInfos themeInfos) throws Exception {

        CreateDefaultRangedCommand cmd = new CreateDefaultRangedCommand();

        cmd.setLayerID(themeInfos.getLayerID());
        cmd.setFieldName(themeInfos.getFieldName());
        cmd.setMapInstanceKey(themeInfos.getMapInstanceKey());
        cmd.setMapWrapper(getMapWrapper(themeInfos.getMapInstanceKey()));

        try {

            cmd.execute();

        } catch (Exception e) {

            throw new MapException(getMapWrapper(themeInfos.getMapInstanceKey()).getWorkspace().getKey(), e);
        }

        return cmd.getRanged();
    }


    /**
     * Applies the roundBy parameter to a ranged theme. That parameter must be present, and "-" is
     * sent to the command as -1.0.
     */
    private RangedTheme updateRangedRoundBy(RangedTheme ranged) throws Exception {

        UpdateRangedRoundByCommand cmdR = new UpdateRangedRoundByCommand();
        cmdR.setRanged(ranged);
        String roundBy = getRequest().getParameter("roundBy");
        if (roundBy.equals("-")) {
            roundBy = "-1.0";
        }
        cmdR.setRoundBy(Double.parseDouble(roundBy));
        cmdR.execute();

        return cmdR.getRanged();
    }


    /**
     * Sets up and runs UpdateRangedDistributionCommand on the given theme and returns the theme
     * the command produces. For example, action "NBRBREAKS" with nbrBreaks "5" and the custom
     * distribution runs five breaks with distribution 1.
     */
    private RangedTheme updateRangedDistribution(UpdateRangedDistributionCommand cmdDis, RangedTheme ranged, 
                                                String action, int distribution, ThematicInfos themeInfos) throws Exception {

        cmdDis.setRanged(ranged);
        cmdDis.setAction(action);
        // A rangesType parameter overrides the stored type and is saved back; without it the
        // stored type is used.
        String rangesType = getRequest().getParameter("rangesType");
        if (rangesType == null) {
            rangesType = themeInfos.getRangesType();
        } else {
            themeInfos.setRangesType(rangesType);
        }        
        // Every action except "DEFAULT" needs nbrBreaks to parse and be above 1. Otherwise the
        // exception message is "At.least.2.Ranges", which callers show as an error key.
        if (!action.equalsIgnoreCase("DEFAULT")) {
            String nbr = getRequest().getParameter("nbrBreaks");
            int nb = Integer.parseInt(nbr);
            if (nb <= 1) {
                throw new Exception("At.least.2.Ranges");
            }
            cmdDis.setNumberBreaks(nb);
        }
        // Asking for a new number of breaks while the custom distribution is selected switches to
        // distribution 1.
        if ((action.equalsIgnoreCase("NBRBREAKS")) && (distribution == KBucketer.DISTRIBUTION_TYPE_CUSTOM)) {

            distribution = 1;
        }

        cmdDis.setDistribution(distribution);        
        String roundByString = getRequest().getParameter("roundBy");
        // roundBy is applied only when present and not "-"; otherwise the command keeps its own
        // setting.
        if ((roundByString != null) && (!getRequest().getParameter("roundBy").equalsIgnoreCase("-"))){
            double roundBy = Double.parseDouble(getRequest().getParameter("roundBy"));
            cmdDis.setRoundBy(roundBy);
        }
        cmdDis.setRangesType(rangesType);
        cmdDis.setLayerID(themeInfos.getLayerID());
        cmdDis.setFieldName(themeInfos.getFieldName());
        cmdDis.setMapWrapper(getMapWrapper(themeInfos.getMapInstanceKey()));

        try {

            cmdDis.execute();

        } catch (RangeValueException e) {

            log.error(e);
            throw e;

        } catch (Exception e) {

            log.error(e);
            throw new MapException(getMapWrapper(themeInfos.getMapInstanceKey()).getWorkspace().getKey(), e);
        }

        return cmdDis.getRanged();
    }


     /**
      * Reuses the session theme when it is already a GradSymbol. Otherwise it creates one for the
      * stored field with size ranges and the proportional distribution, then applies the noZero
      * choice to it.
      */
     public void processCreateGradSymbolCommand(
    ) throws Exception {

        ThematicInfos themeInfos = (ThematicInfos) getRequest().getSession().getAttribute("thematicInfos");
        ThemeLayer theme = (ThemeLayer) getRequest().getSession().getAttribute("currentTheme");


        if ((theme == null) || (!(theme instanceof GradSymbol))) {

            themeInfos.setRangesType("size");

            CreateGradSymbolCommand cmd = new CreateGradSymbolCommand();
            cmd.setLayerID(themeInfos.getLayerID());
            cmd.setFieldName(themeInfos.getFieldName());
            cmd.setMapInstanceKey(themeInfos.getMapInstanceKey());
            cmd.setMapWrapper(getMapWrapper(themeInfos.getMapInstanceKey()));

            try {

                cmd.execute();

            } catch (Exception e) {

                throw new MapException(getMapWrapper(themeInfos.getMapInstanceKey()).getWorkspace().getKey(), e);
            }

            themeInfos.setThemeType("continous");            
            themeInfos.setDistributionType(KBucketer.DISTRIBUTION_TYPE_PROPORTIONAL);
            GradSymbol grad = cmd.getGradSymbol();
            grad.setNoZero(themeInfos.getNoZero());
            getRequest().getSession().setAttribute("currentTheme", grad);
        }

        getRequest().setAttribute("incl", "/ui/base/themes/GradSymbolProperies.jsp");
        forward("/ui/custom/Wizard.jsp");
    }


    public void processSetStyleCommand(
    ) throws Exception {

        ThemeLayer theme = (ThemeLayer) getRequest().getSession().getAttribute("currentTheme");

        setStyle(theme);

    }


    /**
     * Prepares the style page for any theme kind. SetStyleCommand gets the session locale, the
     * theme and the wizard state, and the inner page is then picked by the theme's class. If the
     * theme matches none of the checks, including null, "incl" keeps any earlier value and
     * Wizard.jsp is still forwarded.
     */
    private void setStyle(ThemeLayer theme) throws Exception {

        SetStyleCommand cmd = new SetStyleCommand();
        cmd.setLocale((Locale) getRequest().getSession().getAttribute("preferredLocale"));
        cmd.setTheme(theme);
        cmd.setThematicInfos((ThematicInfos) getRequest().getSession().getAttribute("thematicInfos"));
        cmd.execute();

        getRequest().setAttribute("SetStyleCommand", cmd);


        if (theme instanceof IndividualValue) {

            getRequest().setAttribute("incl", "/ui/base/themes/IndividualValueStyle.jsp");

        } else if (theme instanceof RangedTheme) {
            getRequest().setAttribute("incl", "/ui/base/themes/RangedStyle.jsp");

        } else if (theme instanceof BarChartTheme) {

            getRequest().setAttribute("incl", "/ui/base/themes/BarChartStyle.jsp");

        } else if (theme instanceof PieChartTheme) {

            getRequest().setAttribute("incl", "/ui/base/themes/PieChartStyle.jsp");

        } else if (theme instanceof  GradSymbol) {

            getRequest().setAttribute("incl", "/ui/base/themes/GradSymbolProperies.jsp");
        }

        forward("/ui/custom/Wizard.jsp");

    }


    /**
     * With inflect on, the theme's main symbol is cloned so the inflection symbol can be colored
     * blue without changing the original. With inflect off, both inflection fields are cleared.
     */
    private void createInflectSymbol(GradSymbol gradSymbol, boolean inflect) throws CloneNotSupportedException {

        if (inflect) {

            Symbol inflectSymbol = (Symbol) gradSymbol.getVisualDescription().getSymbol().clone();
            inflectSymbol.setColor(Color.blue.getRGB());
            gradSymbol.setInflectSymbol(inflectSymbol);
            gradSymbol.setInflectVisualDescription(new VisualDescription(null, null, null, inflectSymbol));

        } else {

            gradSymbol.setInflectSymbol(null);
            gradSymbol.setInflectVisualDescription(null);
        }
    }


    /**
     * Applies the color picked on the color card popup, then writes a small page that refreshes
     * the opener window and closes the popup instead of forwarding. rangeID is optional; the click
     * coordinates are required and must be integers.
     */
    public void processSetClassColorCommand(
    ) throws Exception {

        SetClassColorCommand cmd = new SetClassColorCommand();

        String rangeID = getRequest().getParameter("rangeID");
        String card = getRequest().getParameter("card");
        String objectType = getRequest().getParameter("objectType");
        // new Boolean(String) is true only for "true" in any case; a missing parameter gives
        // false.
        cmd.setInflect(new Boolean(getRequest().getParameter("inflect")));
        cmd.setCard(card);

        if (rangeID != null) {
            cmd.setRangeID(Integer.parseInt(rangeID));
        }

        cmd.setObjectType(objectType);

        ThemeLayer theme = (ThemeLayer) getRequest().getSession().getAttribute("currentTheme");

        cmd.setTheme((ThemeLayer) getRequest().getSession().getAttribute("currentTheme"));
        // An HTML image submit button named ColorCard sends its click position as ColorCard.x and
        // ColorCard.y; the command maps the position to a color.
        cmd.setMouseClickX(Integer.parseInt(getRequest().getParameter("ColorCard.x")));
        cmd.setMouseClickY(Integer.parseInt(getRequest().getParameter("ColorCard.y")));
        cmd.execute();

        getResponse().setHeader("content-type", "text/html");                
        getResponse().getWriter().println("<html><head><script>window.opener.refresh();window.close()</script></head><body></body></html>");

    }


    /**
     * Opens the color card popup and passes the inflect flag on to the page as a request
     * attribute.
     */
    public void processColorCardCommand(
    ) throws Exception {

        getRequest().setAttribute("inflect", getRequest().getParameter("inflect"));
        getRequest().setAttribute("incl", "/ui/base/themes/ColorCard.jsp");
        forward("/ui/custom/Wizard.jsp");


    }



    public void processFamillyColorCardCommand(
    ) throws Exception {

        getRequest().setAttribute("incl", "/ui/base/themes/FamillyColorCard.jsp");
        forward("/ui/custom/Wizard.jsp");


    }


    /**
     * Opens the symbol shape card popup and passes the inflect flag on to the page.
     */
    public void processSymbolShapeCardCommand(
    ) throws Exception {

        getRequest().setAttribute("inflect", getRequest().getParameter("inflect"));
        getRequest().setAttribute("incl", "/ui/base/themes/SymbolShapeCard.jsp");
        forward("/ui/custom/Wizard.jsp");


    }


    /**
     * Applies the shape clicked on the shape card to the session theme, then re-renders its style
     * page through setStyle.
     */
    public void processSetSymbolShapeCommand(
    ) throws Exception {

        SetSymbolShapeCommand cmd = new SetSymbolShapeCommand();

        ThemeLayer theme = (ThemeLayer) getRequest().getSession().getAttribute("currentTheme");
        cmd.setTheme(theme);
        cmd.setMouseClickX(Integer.parseInt(getRequest().getParameter("ShapeCard.x")));
        cmd.setMouseClickY(Integer.parseInt(getRequest().getParameter("ShapeCard.y")));
        cmd.setInflect(new Boolean(getRequest().getParameter("inflect")));
        cmd.execute();

        setStyle(theme);
    }


    /**
     * Stores the chosen color type both on the command and in the wizard state, so later steps see
     * it. The geometry type used comes from the chooser step.
     */
    public void processUpdateIndividualValueColorTypeCommand(
    ) throws Exception {

        ThematicInfos themeInfos = (ThematicInfos) getRequest().getSession().getAttribute("thematicInfos");

        UpdateColorTypeCommand cmd = new UpdateColorTypeCommand();


        ThemeLayer theme = (ThemeLayer) getRequest().getSession().getAttribute("currentTheme");
        cmd.setTheme(theme);
        cmd.setColorType(getRequest().getParameter("colorType"));
        themeInfos.setColorType(getRequest().getParameter("colorType"));
        cmd.setGeometryType(themeInfos.getGeometryType());
        cmd.execute();

        setStyle(theme);
    }


    /**
     * Shows the legend page with the map wrapper as a request attribute.
     */
    public void processLegendCommand(
    ) throws Exception {

        ThematicInfos themeInfos = (ThematicInfos) getRequest().getSession().getAttribute("thematicInfos");

        String mapInstanceKey = themeInfos.getMapInstanceKey();

        getRequest().setAttribute("mapWrapper", getMapWrapper(mapInstanceKey));

        getRequest().setAttribute("incl", "/ui/base/themes/Legend.jsp");
        forward("/ui/custom/Wizard.jsp");

    }


    /**
     * Applies exactly one legend change, chosen by the required action parameter, to the session
     * theme's legend. An unknown action raises RuntimeException.
     */
    public void processSetLegendCommand(
    ) throws Exception {

        ThemeLayer theme = (ThemeLayer) getRequest().getSession().getAttribute("currentTheme");
        Legend legend = theme.getLegend();

        String action = getRequest().getParameter("action");


        if (action.equalsIgnoreCase("changeTitle")) {

            legend.setTitle(getRequest().getParameter("title"));

        } else if (action.equalsIgnoreCase("changeSubTitle")) {

            legend.setSubtitle(getRequest().getParameter("subTitle"));

        } else if (action.equalsIgnoreCase("changeOrder")) {

            String order = getRequest().getParameter("order");
            legend.setAscending(order.equalsIgnoreCase("true"));

        } else if (action.equalsIgnoreCase("changeCount")) {

            // showRecord behaves as a checkbox: its presence turns the count on and its absence
            // turns it off, whatever its value.
            String count = getRequest().getParameter("showRecord");

            if (count == null) {

                legend.setCount(false);

            } else {

                legend.setCount(true);
            }


        } else if (action.equalsIgnoreCase("finish")) {

            // Finishing inserts the theme and forwards to the end page, which commits the
            // response. The isCommitted check below stops a second forward.
            processInsertNewThemeCommand();

        } else {

            throw new RuntimeException();
        }

        getRequest().setAttribute("incl", "/ui/base/themes/Legend.jsp");

        if (!getResponse().isCommitted()) {

            forward("/ui/custom/Wizard.jsp");

        }
    }


    /**
     * Sets the symbol size of one range, chosen by rangeID, on the session theme, then re-renders
     * the style page. Both parameters must be integers.
     */
    public void processSetSymbolSizeCommand(
    ) throws Exception {

        SetSymbolSizeCommand cmd = new SetSymbolSizeCommand();

        ThemeLayer theme = (ThemeLayer) getRequest().getSession().getAttribute("currentTheme");
        cmd.setTheme(theme);
        cmd.setRangeID(Integer.parseInt(getRequest().getParameter("rangeID")));
        cmd.setSymbolSize(Integer.parseInt(getRequest().getParameter("symbolSize")));
        cmd.execute();

        setStyle(theme);
    }


    /**
     * Sets the line thickness of one range, chosen by rangeID, on the session theme, then
     * re-renders the style page. Both parameters must be integers.
     */
    public void processSetThicknessCommand(
    ) throws Exception {

        SetThicknessCommand cmd = new SetThicknessCommand();

        ThemeLayer theme = (ThemeLayer) getRequest().getSession().getAttribute("currentTheme");
        cmd.setTheme(theme);
        cmd.setRangeID(Integer.parseInt(getRequest().getParameter("rangeID")));
        cmd.setThickness(Integer.parseInt(getRequest().getParameter("thickness")));
        cmd.execute();

        setStyle(theme);
    }


    /**
     * Starts the wizard in edit mode for an existing theme layer. The layerID parameter must be an
     * integer, because it is kept as the ID to remove when the edited theme is inserted. The
     * session receives the ThematicInfos returned by the command.
     */
    public void processLoadThemeForModificationCommand(
    ) throws Exception {

        String layerID = getRequest().getParameter("layerID");
        String mapInstanceKey = getRequest().getParameter("mapInstanceKey");

        // Lets the page send "ThemeAction" back, so navigating back returns to the action
        // selection.
        getRequest().setAttribute("pageSource", "ThemeAction");

        Locale locale = (Locale) getRequest().getSession().getAttribute("preferredLocale");

        LoadThemeForModificationCommand cmd = new LoadThemeForModificationCommand();
        cmd.setMapWrapper(getMapWrapper(mapInstanceKey));
        cmd.setLayerID(layerID);
        cmd.setLocale(locale);


        ThematicInfos themeInfos = new ThematicInfos();        
        themeInfos.setMapInstanceKey(mapInstanceKey);
        themeInfos.setEditThematic(true);
        themeInfos.setThemeID(layerID);
        themeInfos.setRemoveModifyID(Integer.parseInt(layerID));
        cmd.setThematicInfos(themeInfos);



        try {

            cmd.execute();

        } catch (Exception e) {

            throw new MapException(getMapWrapper(themeInfos.getMapInstanceKey()).getWorkspace().getKey(), e);
        }

        ThemeLayer theme = cmd.getTheme();

        themeInfos.setThemeName(theme.getThemeName());
        getRequest().getSession().setAttribute("thematicInfos", cmd.getThematicInfos());

        getRequest().getSession().setAttribute("currentTheme", theme);


        // Range-based themes go to their property pages and chart themes to the field page. Any
        // other theme goes through setStyle to its style page.
        if (theme instanceof GradSymbol) {

            getRequest().setAttribute("incl", "/ui/base/themes/GradSymbolProperies.jsp");
            forward("/ui/custom/Wizard.jsp");

        } else if (theme instanceof RangedTheme) {

            getRequest().setAttribute("incl", "/ui/base/themes/RangedProperies.jsp");
            forward("/ui/custom/Wizard.jsp");

        } else if (theme instanceof BarChartTheme) {

            getRequest().setAttribute("incl", "/ui/base/themes/ThemeFields.jsp");
            forward("/ui/custom/Wizard.jsp");

        } else if (theme instanceof PieChartTheme) {

            getRequest().setAttribute("incl", "/ui/base/themes/ThemeFields.jsp");
            forward("/ui/custom/Wizard.jsp");
            
        } else {

            setStyle(theme);
        }
    }


    /**
     * Routes to the page for the session theme's kind, using the same rules as
     * processLoadThemeForModificationCommand but without loading anything.
     */
    public void processLayerControlRedirectionCommand(
    ) throws Exception {

        ThemeLayer theme = (ThemeLayer) getRequest().getSession().getAttribute("currentTheme");

        if (theme instanceof GradSymbol) {

            getRequest().setAttribute("incl", "/ui/base/themes/GradSymbolProperies.jsp");
            forward("/ui/custom/Wizard.jsp");

        } else if (theme instanceof RangedTheme) {

            getRequest().setAttribute("incl", "/ui/base/themes/RangedProperies.jsp");
            forward("/ui/custom/Wizard.jsp");

        } else if (theme instanceof BarChartTheme) {

            getRequest().setAttribute("incl", "/ui/base/themes/ThemeFields.jsp");
            forward("/ui/custom/Wizard.jsp");

        } else if (theme instanceof PieChartTheme) {

            getRequest().setAttribute("incl", "/ui/base/themes/ThemeFields.jsp");
            forward("/ui/custom/Wizard.jsp");
            
        } else {

            setStyle(theme);
        }
    }


    /**
     * Inserts the session theme into the map and ends the wizard. In edit mode, the legend frame
     * and display alias of the theme being replaced are read under the old theme ID. The old theme
     * and its alias property are then removed, and both are re-attached under the new theme's
     * layer ID after insertion.
     */
    public void processInsertNewThemeCommand(
    ) throws Exception {

        ThematicInfos themeInfos = (ThematicInfos) getRequest().getSession().getAttribute("thematicInfos");
        MapWrapper mapWrapper = getMapWrapper(themeInfos.getMapInstanceKey());
        ThemeLayer theme = (ThemeLayer) getRequest().getSession().getAttribute("currentTheme");

        CartographicLegendFrame clf = null;
        String alias = null;

        if ((themeInfos.isEditThematic()) ) {

            if (mapWrapper.getWorkspace().getCartographicLegend() != null) {

                clf = mapWrapper.getWorkspace().getCartographicLegend().getCartographicFrameByID(theme.getLayerID());
            }

            alias = ToolConfig.getAlias(themeInfos.getThemeID(), mapWrapper.getWorkspace());

            if (alias != null) {
                // For example, a theme ID of 12 removes the property
                // "com.obbelio.map.tools.display.12.Attribute_ThemeLayer".
                mapWrapper.getWorkspace().removeProperty("com.obbelio.map.tools.display." + themeInfos.getThemeID() + ".Attribute_ThemeLayer");
            }


            // In edit mode processRemoveThematicCommand returns without forwarding, so this method
            // goes on to insert. The removal runs outside the lock taken below.
            processRemoveThematicCommand();
        }


        InsertNewThemeCommand insertCmd = new InsertNewThemeCommand();
        insertCmd.setTheme(theme);

        // Insertion, the modification count and re-attaching the frame and alias run under the
        // wrapper's lock, so requests sharing this wrapper do not interleave them.
        synchronized(mapWrapper) {

            insertCmd.setMapWrapper(mapWrapper);
            insertCmd.setLayerID(themeInfos.getLayerID());

            try {

                insertCmd.execute();
                mapWrapper.incModifCount();

                if (clf != null) {

                    // Appending "" turns the layer ID into the string form the frame expects.
                    clf.setLayerID(theme.getLayerID()+"");
                    mapWrapper.getWorkspace().getCartographicLegend().add(clf);
                }

                if (alias != null) {

                    mapWrapper.getWorkspace().setProperty("com.obbelio.map.tools.display." + theme.getLayerID() + ".Attribute_ThemeLayer", alias);
                }

            } catch (Exception e) {

                throw new MapException(getMapWrapper(themeInfos.getMapInstanceKey()).getWorkspace().getKey(), e);
            }
        }


        if ((themeInfos.isEditThematic()) ) {

            getRequest().setAttribute("removeModifyID", String.valueOf(themeInfos.getRemoveModifyID()));
        }


        // Both session attributes are cleared here and again in processExitWizardCommand; the
        // message and map key request attributes go to the end page.
        getRequest().getSession().removeAttribute("currentTheme");
        getRequest().getSession().removeAttribute("thematicInfos");
        getRequest().setAttribute("message", "endWizard.insertTheme");
        getRequest().setAttribute("mapInstanceKey", String.valueOf(themeInfos.getMapInstanceKey()));

        processExitWizardCommand();
    }


    /**
     * Removes a theme layer in one of two modes, chosen by the stored edit flag. In edit mode it
     * removes the theme being replaced, found by removeModifyID, and returns without forwarding.
     * Otherwise it removes the layer named by the request parameters and ends the wizard.
     * ThematicInfos must be in the session in both modes.
     */
    public void processRemoveThematicCommand(
    ) throws Exception {


        String mapInstanceKey = null;
        String layerID = null;

        ThematicInfos themeInfos = (ThematicInfos) getRequest().getSession().getAttribute("thematicInfos");


        String removeID = getRequest().getParameter("layerID");


        if (themeInfos.isEditThematic()) {

            ThemeLayer theme = (ThemeLayer) getRequest().getSession().getAttribute("currentTheme");

            mapInstanceKey = themeInfos.getMapInstanceKey();
            layerID = String.valueOf(themeInfos.getRemoveModifyID());

        } else {

           mapInstanceKey = getRequest().getParameter("mapInstanceKey");
           layerID = getRequest().getParameter("layerID");
        }


        RemoveThematicCommand cmd = new RemoveThematicCommand();
        cmd.setLayerID(layerID);


        MapWrapper mapWrapper = getMapWrapper(mapInstanceKey);


        cmd.setMapWrapper(mapWrapper);


        try {
            cmd.execute();
        } catch (Exception e) {
            throw new MapException(getMapWrapper(themeInfos.getMapInstanceKey()).getWorkspace().getKey(), e);
        }

        // The modification count is raised only after the removal command succeeds.
        mapWrapper.incModifCount();


        if (!themeInfos.isEditThematic()) {

            // removeID comes from the layerID parameter even though the removal itself used the
            // value chosen above.
            getRequest().setAttribute("removeID", removeID);
            getRequest().getSession().removeAttribute("currentTheme");
            getRequest().getSession().removeAttribute("thematicInfos");
            getRequest().setAttribute("message", "endWizard.removeTheme");
            getRequest().setAttribute("mapInstanceKey", mapInstanceKey);

            processExitWizardCommand();
        }

    }


    /**
     * Handles moving between steps. A pageSource of ThemeAction or ThemeChooser wins, leaving edit
     * mode and reopening that step. Otherwise a ranged or graduated-symbol theme returns to its
     * property page, and anything else, including no theme, goes to the field list.
     */
    public void processWizardNavigationCommand(
    ) throws Exception {

        String pageSource = getRequest().getParameter("pageSource");
        ThemeLayer theme = (ThemeLayer) getRequest().getSession().getAttribute("currentTheme");

        if ((pageSource != null) && (pageSource.equalsIgnoreCase("ThemeAction"))) {

            ThematicInfos themeInfos = (ThematicInfos) getRequest().getSession().getAttribute("thematicInfos");
            themeInfos.setEditThematic(false);
            processThemeActionSelectionCommand();

        } else if ((pageSource != null) && (pageSource.equalsIgnoreCase("ThemeChooser"))) {

            ThematicInfos themeInfos = (ThematicInfos) getRequest().getSession().getAttribute("thematicInfos");
            themeInfos.setEditThematic(false);
            processThemeChooserCommand();
            
        } else if (theme instanceof RangedTheme) {

            getRequest().setAttribute("incl", "/ui/base/themes/RangedProperies.jsp");
            forward("/ui/custom/Wizard.jsp");

        } else if (theme instanceof GradSymbol) {

            getRequest().setAttribute("incl", "/ui/base/themes/GradSymbolProperies.jsp");
            forward("/ui/custom/Wizard.jsp");

        } else {

            processFieldsTableListCommand();
        }        
    }


    /**
     * Clears all wizard state from the session and shows the end page.
     */
    public void processExitWizardCommand(
    ) throws Exception {
        
        ThematicInfos themeInfos = (ThematicInfos) getRequest().getSession().getAttribute("thematicInfos");
        
        getRequest().getSession().removeAttribute("currentTheme");
        getRequest().getSession().removeAttribute("thematicInfos");
        getRequest().setAttribute("incl", "/ui/base/themes/EndWizard.jsp");   
        forward("/ui/custom/Wizard.jsp");
    }
        

    /**
     * Looks the wrapper up in MapStore for this session on every call, so error paths repeat the
     * lookup to get the workspace key.
     */
    private MapWrapper getMapWrapper(String mapInstanceKey) throws UnauthorizedException {

        return MapStore.getMapWrapper(mapInstanceKey, getRequest().getSession());            
    }
    

    /**
     * Adjusts the theme's range elements in place so there are nbr ranges holding the user's
     * bounds. Bounds are parsed with the locale's number format, so with Locale.GERMANY "1.234,5"
     * becomes 1234.5. mins and maxs need at least min(nbr, existing range count) entries, and
     * unparseable text throws ParseException.
     */
    public static void buildCustomBreaksRanges(UpdateRangedDistributionCommand cmdDis, int nbr, RangedTheme ranged, Locale locale, String[] mins, String[] maxs) throws Exception {
        
        NumberFormat nFormat = NumberFormat.getNumberInstance(locale);
        Number number = null;        
        RangeElement[] RE = ranged.getRanges().getRangeElements();

        int exitantRanges = RE.length;

        // -1 marks that no range with features has been found yet.
        int startColor = -1;
        int endColor = -1;

        // The start color comes from the first range that has features and the end color from the
        // last such range. They are passed to the distribution command so the recomputed ranges
        // keep the same color span.
        for (int i = 0; i < RE.length; i++) {

            if (RE[i].getNbrFeature() > 0) {

                if (startColor == -1) {
                    startColor = RE[i].getVisualDescription().getColor();
                }

                endColor = RE[i].getVisualDescription().getColor();
            }
        }

        if (startColor != -1) cmdDis.setStartColor(startColor);
        if (endColor != -1) cmdDis.setEndColor(endColor);
             

        // Fewer ranges requested: the first nbr ranges get new bounds and the rest are removed.
        // For example, with 4 existing ranges and nbr 2, ranges 0 and 1 are set from mins[0],
        // maxs[0], mins[1] and maxs[1], and ranges 2 and 3 are dropped.
        if (nbr < exitantRanges) {            

            for (int j = 0; j < exitantRanges; j++) {

                if (j < nbr) {

                    number = nFormat.parse(mins[j]);
                    RE[j].setMinimalValue(number.doubleValue());
                    number = nFormat.parse(maxs[j]);
                    RE[j].setMaximalValue(number.doubleValue());
                    
                } else {

                    ranged.getRanges().remove(RE[j]);
                }

            }
        } else {

            // Same or more ranges requested: the existing ranges get new bounds and extra elements
            // are appended with min and max at 0.0. For example, with 3 existing ranges and nbr 5,
            // ranges 0 to 2 are updated and two zero ranges are added.
            for (int i = 0; i < nbr; i++) {

                if (i < exitantRanges) {

                    number = nFormat.parse(mins[i]);
                    RE[i].setMinimalValue(number.doubleValue());
                    number = nFormat.parse(maxs[i]);
                    RE[i].setMaximalValue(number.doubleValue());
                    
                } else {

                    RangeElement re = new RangeElement();
                    re.setMaximalValue(0.0d);
                    re.setMinimalValue(0.0d);
                    ranged.getRanges().addElement(re);
                }

            }
        }


    }


     /**
      * Logs the name, display flag and count of each active legend element at debug level.
      */
     private void debugLegendElements(RangedTheme ranged) {

        Legend legend = ranged.getLegend();        
        LegendElement[] LE = legend.getActiveLegendElements();

        log.debug(" ***** Wizard.debugLegendElements ***** ");
        for (int i = 0; i < LE.length; i++) {
            log.debug("LE(2).name="+LE[i].getName()+"  display="+LE[i].getDisplay() +"  count="+ LE[i].getCount());
        }
        log.debug("****************************************");

    }



}
