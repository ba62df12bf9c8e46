/*
 * Registers the join data tool and, when a workspace is checked, records which tables can serve as
 * geographic join tables. checkConfig loads the workspace and runs initConf, logging any failure
 * instead of throwing it.
 */
package com.obbelio.map.tools.joindata;

import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.tools.AbstractMapToolInfo;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JoinDataMapToolInfo extends AbstractMapToolInfo{
	
	private static final Log log = LogFactory.getLog(JoinDataMapToolInfo.class);

	
	public JoinDataMapToolInfo() {
		super();
		bundleName = "com.obbelio.map.tools.joindata.LocalStrings";

		iconPath = "js/openlayers/skin/base/images/tools/joindata.gif";
		
		name="joindata";
		
		customizerClass = JoinDataToolsCustomizer.class;

		// The tool is offered only in the advanced navigator.
		canBeUsedInBaseNavigator = false;
		canBeUsedInAdvancedNavigator = true;
		
		toolbar = "tools";
		
	}
	
	@Override
	public Class getMapToolClass() {
		return JoinDataToolTag.class;
	}
	
	@Override
	public void checkConfig(String workspaceKey){
		try{
			Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
			initConf(workspace);
		}catch(Exception e){
			log.error("", e);
		}
		
	}
	
	/**
	 * An existing join.geo.tables property is kept as it is. Otherwise the property is set to the
	 * file paths of the workspace's persistent tables, with .tab removed and | between them, so
	 * /d/roads.TAB and /d/towns.tab give /d/roads|/d/towns, and the properties are saved.
	 */
	void initConf(Workspace workspace) throws Exception {
		String tables = workspace.getProperty("join.geo.tables");
		if(tables!=null) return;
			
		Table[] aTable = workspace.getTables();
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<aTable.length;i++){
			Table table = aTable[i];
			if(table instanceof PersistentTable){
				PersistentTable persistentTable = (PersistentTable)table;
				File file = persistentTable.getFile();
				String pathname= file.toString();
				if(pathname.toLowerCase().endsWith(".tab")){
					pathname= pathname.substring(0,pathname.length()-4);
				}
				sb.append(pathname);
				sb.append('|');
			}
		}
	workspace.setProperty("join.geo.tables",sb.substring(0,sb.length()-1));
	workspace.saveProperties();
	}
	
}
