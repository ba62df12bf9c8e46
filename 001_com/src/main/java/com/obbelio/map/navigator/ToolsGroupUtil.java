package com.obbelio.map.navigator;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.tools.MapToolInfo;
import com.obbelio.util.Tools;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.xml.DocumentContainer;

public class ToolsGroupUtil {

	/**
	 * Tool class names come from the comma-separated property "group.<id>". If nonToggle.button is
	 * set, non-toggle tools are moved after the others, and each part keeps its order and any
	 * duplicates.
	 */
	public static String[] getTools(Workspace workspace,String groupId) {
		String toolz = workspace.getProperty("group." + groupId);
		if (toolz == null)
			return new String[] {};
		
		String[] infoToolz = toolz.split(","); // tool class name
			

		// With no non-toggle setting the configured order is returned unchanged.
		if (Tools.getString("nonToggle.button")==null)
			
		return infoToolz;
		
		
		
		List nonToggleToolsList=Arrays.asList(Tools.getString("nonToggle.button").split(","));
		
		List list=new ArrayList();
		
		for(int i=0;i<infoToolz.length;i++){
			
			if(!(nonToggleToolsList.contains(infoToolz[i]))){
				
				
				list.add(infoToolz[i]);
			}
		}
		
		for(int i=0;i<infoToolz.length;i++){
			
			if(nonToggleToolsList.contains(infoToolz[i])){
			
				
		
				list.add(infoToolz[i]);
				
			}
	}
		return (String[]) list.toArray(new String[] {});
	}
	
	/**
	 * Group ids read from toolsGroup.xml on the classpath, in document order.
	 */
	public static List getGroups() throws Exception {
		URL url = ToolsGroupUtil.class.getResource("/toolsGroup.xml");
		JXPathContext context = JXPathContext.newContext(new DocumentContainer(url));

		List groups = new ArrayList();
		Iterator it = context.iterate("groups/group/@id");
		while(it.hasNext()) {
			String id = (String)it.next();
			groups.add(id);
		}
		return groups;
	}
	

	
	/**
	 * Retourne le groupId dans lequel se trouve le tool specifie dans le tooSet
	 * passee en argument. Le tool doit etre un tool valide.
	 */
	public static String getToolInfoGroupId(Workspace workspace,MapToolInfo mapToolInfo) throws Exception {
		
		boolean found = false;
	
		String toolInfoGroupId = "";
		String name = mapToolInfo.getClass().getName();
		
		// check if it is in ne custom group
		List groups = getGroups();
		Iterator it = groups.iterator();
		while(it.hasNext()) {
			String id = (String)it.next();
			String myGroupTools = workspace.getProperty("group." + id);
			// This is an exact match on a listed class name. The loop does not stop, so the last
			// matching group wins, and workspace groups take precedence over the XML file.
			if(myGroupTools != null && Arrays.asList(myGroupTools.split(",")).contains(name)) {
				toolInfoGroupId = id;
				found = true;
			}
		}
		
		// Falls back to toolsGroup.xml. Returns "" when no group lists the tool.
		if(!found) {
			URL url = ToolsGroupUtil.class.getResource("/toolsGroup.xml");
			JXPathContext context = JXPathContext.newContext(new DocumentContainer(url));
			context.setLenient(true);
			Object o = context.getValue("/groups/group/tools/tool[name='" + name + "']/../../@id");
			if(o != null) {
				toolInfoGroupId = (String)o;
				found = true;
			}
		}
	
		return toolInfoGroupId;
	}
}
