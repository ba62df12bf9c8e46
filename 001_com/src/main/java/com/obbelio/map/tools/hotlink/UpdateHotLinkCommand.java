package com.obbelio.map.tools.hotlink;

import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Workspace;
import com.zalberio.dp.TableInfo;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Mise à jour des liens Http associés à une couche estampillée par le nom ou l'ID de la couche.
 */
public class UpdateHotLinkCommand implements HotLinkString
{

   private static final Log log = LogFactory.getLog(UpdateHotLinkCommand.class);


   /* Constructeur par défaut de classe de commande */
   public UpdateHotLinkCommand()
   {
   }


   /***************************************************************************
    * METHODES D'INSTANCES DU MODEL DE LA COMMANDE
    **************************************************************************/

   /* Exécution de la commande */
   private void execute() throws Exception
   {
   }


   /* Ajouter des liens http à ceux déjà enregistrés */
   public void updateHotlinks(Workspace workspace, LayerInterface layer, List hotlinks)
   {
      updateHotlinks(workspace, layer, buildHotlinkString(hotlinks));
   }

   /* Ajouter des liens http à ceux déjà enregistrés */
   public void updateHotlinks(Workspace workspace, LayerInterface layer, String hotlinks)
   {
      /* lecture de la propriété correspondant au lien http */
      String bdHotlinks = workspace.getProperty("com.obbelio.map.tools.hotlink." + layer.getName() + ".hotlink");
      if (bdHotlinks == null)
      {
         bdHotlinks = workspace.getProperty("com.obbelio.map.tools.hotlink." + layer.getLayerID() + ".hotlink");
      }

      if (bdHotlinks == null || bdHotlinks.equals(""))
      {
         bdHotlinks = hotlinks;
      }
      else
      {
         /* facilité pour vérifier que les éléments à inserer ne sont pas déjà dans une liste */
         StringTokenizer st = new StringTokenizer(hotlinks, ",");
         int count = st.countTokens();

         /* récupère la liste des liens http déjà en base pour cet ensemble */
         List bdList = buildHotlinkList(bdHotlinks);

         /* ajout à la suite des entrées si n'existent pas */
         for (int k = 0; k < count; k++)
         {
            String column = st.nextToken().trim();
            if (!bdList.contains(column))
            {
               bdHotlinks += "," + column;
            }
         }
      }

      /* remplacement de la propriété courante */
      workspace.removeProperty("com.obbelio.map.tools.hotlink." + layer.getLayerID() + ".hotlink");
      workspace.removeProperty("com.obbelio.map.tools.hotlink." + layer.getName() + ".hotlink");
      workspace.setProperty("com.obbelio.map.tools.hotlink." + layer.getLayerID() + ".hotlink", bdHotlinks);

      workspace.saveProperties();
   }



   /* Supprimer un lien http si déjà existant */
   public void removeHotlink(Workspace workspace, LayerInterface layer)
   {
      workspace.removeProperty("com.obbelio.map.tools.hotlink." + layer.getLayerID() + ".hotlink");
      workspace.removeProperty("com.obbelio.map.tools.hotlink." + layer.getLayerID() + ".hotlink.enabled");

      workspace.removeProperty("com.obbelio.map.tools.hotlink." + layer.getName() + ".hotlink");
      workspace.removeProperty("com.obbelio.map.tools.hotlink." + layer.getName() + ".hotlink.enabled");

      workspace.saveProperties();
   }


   /* Supprimer une liste déjà existante de liens http */
   public void deleteHotlinks(Workspace workspace, LayerInterface layer, List hotlinks)
   {
      /* récupération des données en bases pour le projet et la table */
      String bdHotlinks = workspace.getProperty("com.obbelio.map.tools.hotlink." + layer.getName() + ".hotlink");
      if (bdHotlinks == null)
      {
         bdHotlinks = workspace.getProperty("com.obbelio.map.tools.hotlink." + layer.getLayerID() + ".hotlink");
      }
      if (bdHotlinks == null)
      {
         return;
      }
      StringTokenizer st = new StringTokenizer(bdHotlinks, ",");

      /* recalcul de la nouvelle liste des lien */
      List list = new LinkedList();
      int count = st.countTokens();
      for (int i = 0; i < count; i++)
      {
         String value = st.nextToken();

         /* -> si l'informations de en base n'est pas supprimer */
         if (!hotlinks.contains(value))
         {
            list.add(value);
         }
      }

      workspace.removeProperty("com.obbelio.map.tools.hotlink." + layer.getName() + ".hotlink");
      workspace.setProperty("com.obbelio.map.tools.hotlink." + layer.getLayerID() + ".hotlink", buildHotlinkString(list));

      workspace.saveProperties();
   }


   /* Valide la structure d'une table par rapport aux colonnes enregistrées dans la table */
   public List validateTableFields(Workspace workspace, TableInfo info, String layerID)
   {
      /* recherche dans le geoset le nom de la table associé à l'identifiant */
      LayerInterface li = workspace.getGeoset().findLayerByID(layerID);

      List list = new LinkedList();
      try
      {
         String bdHotlinks = workspace.getProperty("com.obbelio.map.tools.hotlink." + li.getName() + ".hotlink");
         if (bdHotlinks == null)
         {
            bdHotlinks = workspace.getProperty("com.obbelio.map.tools.hotlink." + li.getLayerID() + ".hotlink");
         }
         if (bdHotlinks == null || bdHotlinks.equals(""))
         {
            // si aucun des noms trouver alors on retourne null
            return null;
         }

         List hotlinks = buildHotlinkList(bdHotlinks);
         list.add(li.getName());
         for (int i = 0; i < hotlinks.size(); i++)
         {
            String name = (String) hotlinks.get(i);

            /* recherche dans la table l'index correspondant à la colonne fournie */
            int index = info.getColumnIndex(name);
            if (index == -1)
            {
               list.add(name);
            }
         }

         if (list.size() == 1)
         {
            list = null;
         }
         else
         {
            /* supprimer l'ensemble des informations de hotlink */
            workspace.removeProperty("com.obbelio.map.tools.hotlink." + layerID + ".hotlink");
            workspace.removeProperty("com.obbelio.map.tools.hotlink." + layerID + ".hotlink.enabled");
            workspace.removeProperty("com.obbelio.map.tools.hotlink." + layerID + ".tooltip");
            workspace.removeProperty("com.obbelio.map.tools.hotlink." + layerID + ".tooltip.enabled");

            workspace.removeProperty("com.obbelio.map.tools.hotlink." + li.getName() + ".hotlink");
            workspace.removeProperty("com.obbelio.map.tools.hotlink." + li.getName() + ".hotlink.enabled");
            workspace.removeProperty("com.obbelio.map.tools.hotlink." + li.getName() + ".tooltip");
            workspace.removeProperty("com.obbelio.map.tools.hotlink." + li.getName() + ".tooltip.enabled");

            workspace.saveProperties();
         }
      }
      catch (Exception e)
      {
         log.error("", e);
         list = null;
      }

      return list;
   }


   /* Construction d'une liste de noms séparés par des virgules à partir d'une liste de liens http */
   private String buildHotlinkString(List hotlinks)
   {
      String hotlinkFields = "";
      int count = 0;

      Iterator it = hotlinks.iterator();
      while (it.hasNext())
      {
         if (count > 0) hotlinkFields += ",";

         String field = (String) it.next();
         hotlinkFields += field;

         count++;
      }

      return hotlinkFields;
   }


   /* Construction d'une liste de lien http à partir d'une liste de champ de table */
   private List buildHotlinkList(String hotlinks)
   {
      StringTokenizer st = new StringTokenizer(hotlinks, ",");
      List list = new LinkedList();

      int count = st.countTokens();
      for (int i = 0; i < count; i++)
      {
         String value = st.nextToken();
         list.add(value);
      }

      return list;
   }
}
