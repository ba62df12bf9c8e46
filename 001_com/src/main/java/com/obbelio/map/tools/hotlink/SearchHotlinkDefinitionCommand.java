/*
 * Gathers the hotlink definitions for one layer from two places: a comma-separated workspace
 * property keyed by layer ID, and an expression stored in the layer table's metadata.
 * getAllHotLinks is the safe entry point: it runs execute and turns any failure into an empty
 * list.
 */
package com.obbelio.map.tools.hotlink;

import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SearchHotlinkDefinitionCommand implements HotLinkString {
	private static final Log log = LogFactory.getLog(SearchHotlinkDefinitionCommand.class);
	
	/**
	 * The property entries come first, in their written order, and the table expression is added
	 * last.
	 */
	private void execute(Workspace workspace, List hotLinks, LayerInterface layerInterface, String path) throws Exception {
		// Recherche de la requete de hotlink enregistree dans la table
		String tableHotlink=getTableHotlinks(workspace, layerInterface, path);
		// Recherche des hotlinks enregistres dans la BD
		List bdHotlinks = getBDHotlinks(workspace,layerInterface);
		
		// Ajout de tous les hotlinks a la liste
		for (int j =0;j<bdHotlinks.size(); j++) {
			hotLinks.add(bdHotlinks.get(j));
		}
		// The table expression is skipped if the property already lists it. When the metadata has
		// no expression, "" is added unless the list already holds "".
		if (!hotLinks.contains(tableHotlink) ) {
			hotLinks.add(tableHotlink);
		}
	}

	public String getTableHotlinks(Workspace workspace, LayerInterface layerInterface, String path) throws Exception {
		String hotlinks="";
		Table table = workspace.getTable(layerInterface.getName());
		// The metadata key is a literal path string, and a missing entry yields "" rather than
		// null.
		String value = table.getMetadata().get("\\ActiveObject\\Expr");
		if (value==null) {
			return hotlinks;
		}
		return value;

	}
	
	
	
	
	public List getBDHotlinks(Workspace workspace, LayerInterface layerInterface) throws Exception {
		List bdHotlinks = new LinkedList();
		
		String value = workspace.getProperty("com.obbelio.map.tools.hotlink." + layerInterface.getLayerID() + ".hotlink");
		if ((value != null) && (!value.equals(""))) {
			// StringTokenizer skips empty tokens but does not trim, so "a, b,,c" gives ["a", " b",
			// "c"], and a null or empty property gives an empty list.
			StringTokenizer st = new StringTokenizer(value,",");
			int count = st.countTokens();
			for(int i = 0; i < count; i++ ) {
				bdHotlinks.add(st.nextToken());
			}
			return bdHotlinks;
		} else {
			return bdHotlinks;
		}
	}

	public List getAllHotLinks(Workspace workspace, LayerInterface layerInterface, String projectPath) {
		List hotLinks = new LinkedList();
		
		// On any exception the partly filled list is thrown away and replaced by an empty one
		// after logging, so callers never see partial results.
		try {
			execute(workspace, hotLinks, layerInterface, projectPath);
		} catch (Exception e) {
			log.error("", e);
			hotLinks = new LinkedList();
		}

		
		return hotLinks;	
	}
}
