package com.obbelio.map.tools.addlayer;

import com.obbelio.jsptags.SetLocaleTag;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.SelectionTable;
import com.obbelio.map.om.SelectionTheme;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapException;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.ServerProtocolString;
import com.obbelio.map.tools.browse.server.AddSelection;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Selection;
import com.zalberio.theme.Theme;

import java.io.IOException;
import java.security.Principal;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Rename any Layer.
 *
 */
public class RenameLayer extends Action implements ServerProtocolString {

   /** Logger. */
   private static final Log log = LogFactory.getLog(RenameLayer.class);

   private final String HANDLER_ID;

   /**
    * Constructor. Initialize the handlerID.
    *
    */
   public RenameLayer() {
      this.HANDLER_ID = "AddLayerAddTableWindowID";
   }

   /**
    * Renames the layer for the selection theme: the theme is first turned into a table layer named
    * newName, then its table is re-keyed under newName. Success forwards to "done". A rejected
    * name or any failure forwards to "error" with a "message" attribute. Anything escaping the
    * inner handler is wrapped in a ServletException.
    */
   public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
                throws IOException, ServletException {
      ActionForward actionForward = mapping.findForward("done");
      try {
         String mapInstanceKey = request.getParameter("mapInstanceKey");
         Principal caller = (Principal)request.getSession().getAttribute("user.principal");
         String error = null;
         HttpSession session = request.getSession();
         Exception exception = null;
         Locale locale = SetLocaleTag.processLocale(request);
         ResourceBundle rb = ResourceBundle.
                  getBundle("com.obbelio.map.tools.addlayer.LocalStrings", locale);

         try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey, session);
            if (mapWrapper == null) {
               // Turns a missing map into an exception so the catch below sends it to the "error"
               // forward.
               throw new NullPointerException();
            }
            String newName = request.getParameter("newName");
            Workspace workspace = mapWrapper.getWorkspace();

            // Accept only alphanumeric caracthers plus some alphabetic diacriticals,
            // apostrophe, hyphen, underscore and whitespace
            if ((newName != null) && !newName.matches("^[A-Za-z0-9\\u0080-\\u9999'\\-_ ]+$")) {
               // Reached when the name has a character outside letters, digits, U+0080..U+9999,
               // apostrophe, hyphen, underscore or space. An empty string fails too, because the
               // pattern needs at least one character.
               request.setAttribute("message",rb.getString("error.layer_name_invalid"));
               actionForward = mapping.findForward("error");
            } else if (workspace.getTable(newName) != null) {
               // An existing table with this name is rejected before any conversion runs.
               request.setAttribute("message",rb.getString("error.layer_exist"));
               actionForward = mapping.findForward("error");
            } else {
               // if layer selected is a theme of type selection
               // I create a table of the selection and I attach
               // this table to the layer
               String selectionTableLayerId = convertSelectionThemeToTable(mapWrapper, locale, newName);
               // Set before the rename so the result page gets the id of the converted layer.
               request.setAttribute("layerId",selectionTableLayerId);
               LayerInterface li = workspace.getGeoset().findLayerByID(selectionTableLayerId);
               // The table is removed under the layer's current name and re-added under newName.
               // The layer is then pointed at the new key. The cast relies on the converted layer
               // being a TableLayer, as it is cast inside the conversion.
               Table table = workspace.removeTable(li.getName());
               workspace.addTable(newName, table);
               ((TableLayer)li).setTable(newName);
            }
         } catch (Exception e) {
            log.error("", e);
            // The exception object itself, not a localized text, is stored as the message.
            request.setAttribute("message", e);
            actionForward = mapping.findForward("error");
         }
         return actionForward;
      } catch (Exception e) {
         throw new ServletException(e);
      }
   }

   /**
    * @param locale the locale.
    * @return The localized &quot;Selection&quot; word.
    */
   private String getSelectionName(Locale locale) {
      ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.tools.browse.server.browseTable", locale);
      return rb.getString("selection");
   }

   /**
    * Convert a selection theme if necesssary (if selection is selected in the layer list)
    * @param mapWrapper object wrapping core MapInfo objects.
    * @param locale the locale.
    * @param newName the new table name.
    * @return the layerID of the new selection layer converted as table layer.
    * @throws Exception if something is wrong.
    */
   private String convertSelectionThemeToTable(MapWrapper mapWrapper, Locale locale, String newName) throws Exception {
      try {
         // Only a SelectionTheme whose localized name equals the localized "Selection" word
         // qualifies, and the first match wins. With no match a NullPointerException is thrown,
         // which reaches the caller wrapped in a MapException.
         String selectionName = getSelectionName(locale);
         Geoset geoset = mapWrapper.getWorkspace().getGeoset();

         // find if there is a selection in the layers. get id of the selection.
         LayerInterface li = null;
         String layerID = null;
         for (int i = 0; i < geoset.size(); i++) {
            li = geoset.layerAt(i);
            // find the layer named Selection
            if (li instanceof SelectionTheme && li.getName(locale).equals(selectionName)) {
               // Kept as a String because MapJ layers and themes are looked up by string keys.
               layerID = li.getLayerID()+"";
               break;
            }
         }

         // Other code locking the same wrapper cannot interleave with creating the new layer and
         // removing the old theme.
         synchronized(mapWrapper) {
            // if we found a selection we transform it into a layer and table
            if (layerID != null) {
               Vector columnNames = new Vector();
               // The theme lives on its parent MapJ FeatureLayer, so the parent is found first and
               // the theme is then looked up by the selection's own id.
               String layerIDParent = mapWrapper.getWorkspace().getGeoset().getParentLayerID(li) + "";
               FeatureLayer layer = (FeatureLayer)mapWrapper.getMapJ().getLayers().get(layerIDParent);
               Theme theme = layer.getThemeList().getTheme(layerID);
               Selection mapJSelection = ((com.zalberio.theme.SelectionTheme)theme).getSelection();
               TableInfo tableInfo = layer.getTableInfo();
               // Every column of the parent is copied so the new layer keeps the same attributes.
               for(int j = 0; j < tableInfo.getColumnCount(); j++) {
                  columnNames.add(tableInfo.getColumnName(j));
               }
               AddSelection addSelection = new AddSelection();

               int newId = addSelection.addSelectionAsLayer(mapJSelection, mapWrapper,
                        newName, layerIDParent, columnNames);
               TableLayer selectionLayer = (TableLayer)mapWrapper.getWorkspace().getGeoset().findLayerByID(newId);
               SelectionTable selectionTable = (SelectionTable)mapWrapper.getWorkspace().getTable(selectionLayer.getName());
               // copy the query of the selection theme
               if (((SelectionTheme)li).getQuery() != null) {
                  // The copied query gets the new table as its target, e.g. "select * from Roads
                  // where Lanes > 2" becomes "select * from Roads where Lanes > 2 into Highways".
                  selectionTable.setQuery(((SelectionTheme)li).getQuery() + " into " + newName);
               }
               // tell the new table its source table and path
               // when the source layer is a PersitentTable
               TableLayer parentLayer = (TableLayer)mapWrapper.getWorkspace().getGeoset().findLayerByID(layerIDParent);
               // Source name and directory are recorded only when the parent table is a
               // PersistentTable; the path is the folder holding the parent file.
               if (mapWrapper.getWorkspace().getTable(parentLayer.getName()) instanceof PersistentTable){
                  PersistentTable parentTable = (PersistentTable)mapWrapper.getWorkspace().getTable(parentLayer.getName());
                  selectionTable.setSourceTableName(parentLayer.getName());
                  selectionTable.setSourceTablePath(parentTable.getFile().getParent());
               }
               // The old theme is dropped only after the new layer and table are fully set up.
               addSelection.removeOldSelectionTheme(mapWrapper);
               return newId + "";
            } else {
               throw new NullPointerException();
            }
         }
      } catch (Exception e) {
         // Every failure, including "no selection found", is reported with the workspace key.
         throw new MapException(mapWrapper.getWorkspace().getKey(), e);
      }
   }
}
