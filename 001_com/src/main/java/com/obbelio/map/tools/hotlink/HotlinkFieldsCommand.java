package com.obbelio.map.tools.hotlink;

import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Workspace;
import com.zalberio.dp.TableInfo;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Recherche de tous les hotlinks definis dans un workspace
 * 
 */
public class HotlinkFieldsCommand implements HotLinkString {
	
	/**
	 * Cette methode permet de retourner une liste de hyper-liens associes à la
	 * table associee (en même temps comme couche dans un workspace). La liste
	 * retournee contient les valeurs de champs a utiliser comme hyper-liens. Si
	 * le flag enabled est a true, la liste retournee contient plutot les
	 * champs de type character de la table qui ne sont pas definis comme
	 * hyper-liens.
	 * 
	 * @param info
	 *            Information sur la table a verifier.
	 * @param workspace
	 *            Workspace contenant la definition des hyper-liens.
	 * @param layerI
	 *            Couche associee a la table.
	 * @param enabled
	 *            Si oui, retourne les champs qui ne sont pas associes a des
	 *            hyper-liens.
	 * @return Liste de champs
	 * @throws Exception
	 */
	public List getHotlinkFields(TableInfo info, Workspace workspace, LayerInterface layerI, boolean enabled)
	throws Exception {
		List list = new LinkedList();
		
//		 S'il n'y a pas defini comme hotlink on retourne la liste vide
		String bdHotlinks = workspace.getProperty(PREFIX+layerI.getName()+HOTLINK_SUFFIX);
		if(bdHotlinks == null){
			bdHotlinks = workspace.getProperty(PREFIX+layerI.getLayerID()+HOTLINK_SUFFIX);
		}
		if(bdHotlinks != null){
			StringTokenizer st = new StringTokenizer(bdHotlinks, ",");			
			int count = st.countTokens();
			for (int i= 0; i< count; i++) {
				String value = st.nextToken();
				list.add(value);
			}	
		}
		
		if(enabled)
			return getHotlinkFieldsNotDefined(info, list);
		
		return list;
	}
	
	/**
	 * Cette methode retourne la liste des champs n'ayant pas ete definis comme
	 * hyper-liens en verifiant la liste d'hyper-liens defini precedemment. Les
	 * champs de ce type doivent tous etre de type Character.
	 * 
	 * @param info
	 * @param list
	 *            liste des hotlinks
	 * @return liste des champs comme hotlinks
	 * @throws Exception
	 */
	private List getHotlinkFieldsNotDefined(TableInfo info, List list)
			throws Exception {
		List fields = new LinkedList();
		for (int i = 0; i < info.getColumnCount(); i++) {
			// test des champs de type character (7), si le champ n'est pas deja
			// dans la liste des hyper-liens, ajout dans la liste
			if (info.getColumnType(i) == 7)
				if (!list.contains(info.getColumnName(i)))
					fields.add(info.getColumnName(i));
		}
		return fields;
	}

	private List getHotlinkFieldsDefined(TableInfo info, List list)
			throws Exception {
		for (int i = 0; i < info.getColumnCount(); i++) {

			// test des champs de type character (7), si le champ est deja
			// dans la liste des hyper-liens, ajout dans la liste
			if (info.getColumnType(i) == 7)
				if (list.contains(info.getColumnName(i)))
					list.add(info.getColumnName(i));

		}
		return list;
	}
}
