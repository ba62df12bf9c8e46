/*
 * Builds the JavaScript sent back after a map click, which fills and positions the hotlink tool's
 * tooltip layer in the parent frame. It reads the search results stored in the "elements" request
 * attribute and picks one text from them. That text and the click and layer coordinates go into
 * one setTooltipLayer call, followed by a statement copying the container's cursor style.
 */
package com.obbelio.map.tools.hotlink;

import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.MapAction;
import com.obbelio.util.Tools;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Affichage du tooltip après un clic sur la carte
 */
public class UpdateTooltipLayerAction extends MapAction
{

   private static final Log log = LogFactory.getLog(UpdateTooltipLayerAction.class);



   /* Construit le script affichant le tooltip de l'objet trouvé sur la carte */
   @Override
   public String process(
         ActionMapping mapping,
         ActionForm form,
         HttpServletRequest request,
         HttpServletResponse response,
         MapWrapper mapWrapper)
         throws IOException, ServletException
   {
      String tooltip = "";

      /* résultats de la recherche d'objets sur la carte */
      List elements = (List) request.getAttribute("elements");

      // The tooltip is the first value of the last non-empty result list: results [[A,B],[],[C]]
      // give C, and no results keep the empty string.
      if (elements.size() > 0)
      {
         for (int i = 0; i < elements.size(); i++)
         {
            List featureResults = (List) elements.get(i);
            if (featureResults.size() > 0)
            {
               String value = (String) featureResults.get(0);
               tooltip = value;
            }
         }
      }

      // Coordinates go into the script unquoted, so jsNumber passes only plain decimals such as
      // "-12" or "3.5". Anything else, including "1e3" or a missing parameter, becomes the
      // JavaScript literal null.
      String x = jsNumber(request.getParameter("cursorX"));
      String y = jsNumber(request.getParameter("cursorY"));
      String layerX = jsNumber(request.getParameter("layerX"));
      String layerY = jsNumber(request.getParameter("layerY"));

      log.debug("layerX=" + layerX + " layerY=" + layerY);

      StringBuffer script = new StringBuffer();
      // The text is escaped for a double-quoted JavaScript string before spaces become &nbsp;, so
      // a result Rue "A" is emitted as Rue&nbsp;\"A\".
      script.append("parent.toolbars.tools[\"" + "hotlink" +
                    "\"].setTooltipLayer(" +
                    x + "," + y + "," +
                    "parent.toolbars.tools[\"" + "hotlink" + "\"]," +
                    layerX + "," +
                    layerY + "," +
                    "\"" + Tools.replace(escapeJs(tooltip), " ", "&nbsp;") + "\");");
      script.append("window.document.body.style.cursor=parent.myContainer.doc.body.style.cursor;");
      return script.toString();
   }


   /* Ne laisse passer dans le script que des coordonnées numériques */
   private static String jsNumber(String value)
   {
      if (value == null || !value.matches("-?\\d+(\\.\\d+)?"))
      {
         return "null";
      }
      return value;
   }


   /* Echappe le texte pour une chaîne JavaScript entre guillemets */
   private static String escapeJs(String value)
   {
      if (value == null)
      {
         return null;
      }
      // Backslashes are doubled first; otherwise the backslashes added for quotes and line breaks
      // would themselves be doubled.
      return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
   }
}
