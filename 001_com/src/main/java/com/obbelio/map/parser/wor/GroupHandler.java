/*
 * Reads the group-layer parts of a workspace text into layer group trees and writes trees back out
 * as text. Retrieval isolates the "Map From" clause, turns each nested GroupLayer(...) call into a
 * LayerGroupRaw tree and converts those into groups and geoset layers. It also records the 1-based
 * positions of empty groups. Creation then assigns Title and Display from the "GroupLayer N"
 * instructions and skips those same positions, so the list filled by retrieval must be passed to
 * creation. The stringify methods produce the expression form and the instruction blocks,
 * optionally from a copy filtered down to persistent table layers.
 */
package com.obbelio.map.parser.wor;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerGroup;
import com.obbelio.map.om.LayerGroupRaw;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.support.CounterContext;
import com.obbelio.map.session.SessionInfoUtil;
import com.obbelio.util.StatementParsing;
import com.obbelio.util.StatementParsing.NormalizeData;
import com.obbelio.util.StatementParsing.StatementParsingBuffer;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;

public class GroupHandler {
	
	public static boolean SUPPORT_ONE_LEVEL_GROUP = true;
	
	private GroupHandler() {}
	
	// CREATE
	public static void createLayerGroupStruct(String worContent,Workspace workspace,List<Integer> emptyGroupsBuffer) throws Exception {
		// Delegates with the workspace geoset's top-level layers and groups.
		createLayerGroupStruct(worContent, workspace.getGeoset().getLayersAndGroups(true), emptyGroupsBuffer);
	}
	
	/**
	 * Instructions matching "GroupLayer N" are collected up to the listed keywords. The 1-based
	 * positions named in emptyGroupsBuffer are removed. The rest are keyed without whitespace and
	 * applied to the groups of groupList in order.
	 */
	public static void createLayerGroupStruct(String worContent,List groupList,List<Integer> emptyGroupsBuffer) {
		StatementParsingBuffer statementParsingBuffer = new StatementParsingBuffer(worContent);
		// Quoted text is swapped for marker keys first; this is why Title values are later
		// resolved through getStringLitterals.
		StatementParsing.retreiveStringLittral(statementParsingBuffer, "\"");
		StatementParsing.normalizeAll(statementParsingBuffer, new NormalizeData());
		StatementParsing.getInstructionList(statementParsingBuffer, "GroupLayer\\s+[0-9]+", new String[] {"Set Map","Set Window","set legend","Create Cartographic Legend","Create Designer Legend"});
		Iterator<Entry<String,String>> it = statementParsingBuffer.getInstructions().entrySet().iterator();
		{
			// Counts instructions from 1 in iteration order; with emptyGroupsBuffer [2], the
			// second instruction is dropped.
			int i=0;
			while(it.hasNext()) {
				i++;
				it.next();
				if(emptyGroupsBuffer.contains(i)) {
					it.remove();
				}
			}
		}
		// Whitespace is stripped so that "GroupLayer 3" can be found as "GroupLayer"+3.
		Map<String,String> map = new HashMap<String,String>();
		for(Entry<String,String> entry:statementParsingBuffer.getInstructions().entrySet()) {
			map.put(entry.getKey().replaceAll("\\s", ""), entry.getValue());
		}
		// The cursor starts at 1 to match the 1-based group numbers and empty positions.
		statementParsingBuffer.setIterationCursor(1);
		for(Object layerGroupObjet:groupList) {
			// Plain layers are ignored. Only groups consume numbers, and positions listed as empty
			// are skipped first: with empties [2] and the cursor at 2, the next group gets number
			// 3.
			if(layerGroupObjet instanceof LayerGroup) {
				while(emptyGroupsBuffer.contains(statementParsingBuffer.getIterationCursor())) statementParsingBuffer.setIterationCursor(statementParsingBuffer.getIterationCursor()+1);
				LayerGroup layerGroup = (LayerGroup)layerGroupObjet;
				// The recursive call advances the cursor once per nested group it visits, so this
				// increment moves past the last number used.
				createLayerGroupStruct(layerGroup, map, statementParsingBuffer);
				statementParsingBuffer.setIterationCursor(statementParsingBuffer.getIterationCursor()+1);
			}
		}
	}
	
	/**
	 * Applies the instruction numbered by the cursor, then gives each nested group the next number
	 * in depth-first order. When no instruction exists for the cursor, nothing is set and nested
	 * groups are not visited, so the cursor does not move past them.
	 */
	public static void createLayerGroupStruct(LayerGroup layerGroup,Map<String,String> map,StatementParsingBuffer statementParsingBuffer) {
		if(map.get("GroupLayer"+statementParsingBuffer.getIterationCursor())!=null) {
			Map<String,String> vars = StatementParsing.getInstructionVars(map.get("GroupLayer"+statementParsingBuffer.getIterationCursor()), new String[] {"Display","Title"});
			
			if(vars.get("Title").contains("_StatmentParser_String_Litteral_Marker")) {
				layerGroup.setTitle(removeCotes(statementParsingBuffer.getStringLitterals().get(vars.get("Title"))));
			}else {
				layerGroup.setTitle(vars.get("Title"));
			}
			// Only the exact text "On" after trimming turns display on; "Off" or "on" give false.
			layerGroup.setDisplayOn("On".equals(vars.get("Display").trim()));
			for(Object object:layerGroup.getItems()) {
				if(object instanceof LayerGroup) {
					statementParsingBuffer.setIterationCursor(statementParsingBuffer.getIterationCursor()+1);
					createLayerGroupStruct((LayerGroup)object, map, statementParsingBuffer);
				}
			}
		}
	}
	
	// RETREIVE
	public static List retreiveGroupsFromWorkspace(String worContent,Geoset geoset,List<Integer> emptyGroup) throws Exception {
		// Keeps the text after "Map From" up to the first of the listed keywords and replaces
		// GroupLayer calls with function markers. It then splits the result into marker tokens,
		// which become raw group trees, and plain layer names.
		List layerGroupRaws = new ArrayList();
		
		StatementParsingBuffer statementParsingBuffer = new StatementParsingBuffer(worContent);
		StatementParsing.retreiveStringLittral(statementParsingBuffer, "\"");
		StatementParsing.normalizeAll(statementParsingBuffer, new NormalizeData());
		StatementParsing.getBetweenForwardChaining(statementParsingBuffer, "Map From", new String[] {"Position","Width","Height","Set Map","Set Window"});
		StatementParsing.retreiveFuncExpr(statementParsingBuffer, new String[] {"GroupLayer"});
		// Splitting on commas and parentheses leaves marker tokens and layer names, with blank
		// pieces filtered below.
		String[] words = statementParsingBuffer.getStatement().split("[,\\(\\)]");
		
		for(String word:words) { 
			if(!StringUtils.isEmpty(word.trim())) {
				if(word.contains("_StatmentParser_Function_Marker")) {
					// Whitespace is removed so the token matches its key in the function map
					// exactly.
					layerGroupRaws.add(GroupHandler.getRawLayerGroup(word.replaceAll("\\s", ""), statementParsingBuffer,geoset));
					continue;
				}
				layerGroupRaws.add(word.trim());
			}
		}
		// Appends, without clearing, the 1-based positions of empty groups in depth-first order
		// across all top-level groups.
		emptyGroup.addAll(getEmptyRawLayerGroup(layerGroupRaws));
		
		// One counter is shared by every toLayerGroup call and by the name scan below.
		CounterContext context = new CounterContext();
		
		List layerGroups = new ArrayList();
		for(Object item:layerGroupRaws) {
			if(item instanceof LayerGroupRaw) {
				LayerGroupRaw layerGroupRaw = (LayerGroupRaw)item;
				LayerGroup layerGroup = layerGroupRaw.toLayerGroup(geoset,context,null);
				// Groups that end up with no items are left out of the result.
				if(!layerGroup.getItems().isEmpty()) {
					layerGroups.add(layerGroup);
				}
				continue;
			}
			// The context counter is shared with toLayerGroup and only moves forward. Plain names
			// must therefore appear in the same order as the geoset's layers; a name with no later
			// match is skipped at the geoset's end.
			boolean stop= false;
			while(!stop && context.getCounter() < geoset.size()) {
				LayerInterface layerInterface = geoset.layerAt(context.getCounter());
				// A null slot is passed over; the counter still advances.
				if(layerInterface!=null) {
					if(layerInterface.getName().equals(item)) {
						layerGroups.add(layerInterface);
						stop=true;
					}
				}
				context.next();
			}
		}
		return layerGroups;
	}
	
	/**
	 * Lists the nested groups in pre-order, excluding the group itself: A(B(C),D) gives [B,C,D].
	 */
	private static List<LayerGroupRaw> getFlattenChildrenRawLayerGroup(LayerGroupRaw layerGroupRaw){
		List<LayerGroupRaw> result = new ArrayList<LayerGroupRaw>();
		for(Object item:layerGroupRaw.getItems()) {
			if(item instanceof LayerGroupRaw) {
				LayerGroupRaw layerGroupRaw1 = (LayerGroupRaw)item;
				result.add(layerGroupRaw1);
				result.addAll(getFlattenChildrenRawLayerGroup(layerGroupRaw1));
			}
		}
		return result;
	}
	
	/**
	 * Unlike the single-group form, each top-level group is included; non-group items are ignored:
	 * [A(B),"X",E] gives [A,B,E].
	 */
	private static List<LayerGroupRaw> getFlattenChildrenRawLayerGroup(List layerGroupRaws){
		List<LayerGroupRaw> result = new ArrayList<LayerGroupRaw>();
		for(Object item:layerGroupRaws) {
			if(item instanceof LayerGroupRaw) {
				LayerGroupRaw layerGroupRaw1 = (LayerGroupRaw)item;
				result.add(layerGroupRaw1);
				result.addAll(getFlattenChildrenRawLayerGroup(layerGroupRaw1));
			}
		}
		return result;
	}
	
	/**
	 * Positions are 1-based in the flattened order: for [A(B),E] with B and E empty, the result is
	 * [2,3].
	 */
	private static List<Integer> getEmptyRawLayerGroup(List layerGroupRaws){
		List<Integer> result = new ArrayList<Integer>();
		List<LayerGroupRaw> tmpLayerGroupRaws = getFlattenChildrenRawLayerGroup(layerGroupRaws);
		{
			int i=0;
			for(LayerGroupRaw tmpLayerGroupRaw:tmpLayerGroupRaws) {
				i++;
				if(tmpLayerGroupRaw.isEmpty()) {
					result.add(i);
				}
			}
		}
		return result;
	}
	
	/**
	 * Resolves the marker's expression, numbers the group and writes the expression back into the
	 * statement. The arguments are parsed with string markers resolved and nested markers
	 * recursed. The first argument becomes the name and the rest become items.
	 */
	private static LayerGroupRaw getRawLayerGroup(String token,StatementParsingBuffer statementParsingBuffer,Geoset geoset) {
		LayerGroupRaw result = new LayerGroupRaw();
		
		String exp = statementParsingBuffer.getFuncMap().get(token);
		
		// The cursor is advanced before it is used as the id, so a parent is numbered before any
		// of its nested groups.
		statementParsingBuffer.setIterationCursor(statementParsingBuffer.getIterationCursor()+1);
		result.setId(statementParsingBuffer.getIterationCursor());
		
		statementParsingBuffer.setStatement(StringUtils.replace(statementParsingBuffer.getStatement(), token, exp));
		
		String[] words = exp.split("[,\\(\\)]");
		List args = new ArrayList();
		// The first split piece precedes the argument list and is skipped.
		for(int i=1;i<words.length;i++) {
			String word=words[i];
			if(word.trim().contains("_StatmentParser_String_Litteral_Marker")) {
				args.add(statementParsingBuffer.getStringLitterals().get(word.trim()));
				continue;
			}
			if(word.trim().contains("_StatmentParser_Function_Marker")) {
				args.add(getRawLayerGroup(word.trim(), statementParsingBuffer,geoset));
			}else {
				args.add(word.trim());
			}
		}
		List newargs = new ArrayList();
		for(Object arg:args) {
			if(arg instanceof String) {
				String litteral = (String)arg;
				// The marker stands for an embedded quote. It is restored; the outer quotes
				// are kept.
				if(litteral.contains("_StatmentParser_Cote_Marker")) {
					newargs.add(StringUtils.replace(litteral,"_StatmentParser_Cote_Marker" , "\""));
				}
				else {
					newargs.add(litteral);
				}
			}else {
				newargs.add(arg);
			}
		}
		
		Iterator it = newargs.iterator();
		// The first argument is the quoted group name; it is stored without its outer characters.
		String name = (String)it.next();
		result.setName(removeCotes(name));
		while(it.hasNext()) {
			Object item = it.next();
			if(item instanceof LayerGroupRaw) {
				result.addItem(item);
				continue;
			}
			// Blank pieces, such as the empty text between ")" and ",", are not added as items.
			if(!StringUtils.isEmpty(item.toString().trim())) {
				result.addItem(item);
			}
		}
		return result;
	}
	
	/**
	 * Drops the first and last characters whatever they are: "\"Land\"" gives Land. Inputs shorter
	 * than two characters throw.
	 */
	public static String removeCotes(String str) {
		return str.substring(1,str.length()-1);
	}
	
	/**
	 * Builds a copy of the layer tree that holds only persistent table layers; groups are kept
	 * even when none of their children remain.
	 */
	public static List getPersistentLayers(Workspace workspace) {
		List layers = workspace.getGeoset().getLayersAndGroups(true);
		List refined = new ArrayList();
		for(Object layer:layers) {
			addPersistentLayer(workspace, layer, refined);
		}
		return refined;
	}
	
	/**
	 * Items must be layers or groups, since anything else is cast to LayerGroup. Layers that are
	 * not table layers are dropped even when persistent.
	 */
	public static void addPersistentLayer(Workspace workspace,Object layerObject,List persistents) {
		if(layerObject instanceof LayerInterface) {
			LayerInterface layerInterface = (LayerInterface)layerObject;
			if(layerInterface instanceof TableLayer) {
				if(SessionInfoUtil.isPersistent(workspace, layerInterface)) {
					persistents.add(layerObject);
				}
			}
		}else {
			LayerGroup layerGroup = new LayerGroup((LayerGroup)layerObject);
			List persistentChildren = new ArrayList();
			for(Object item:layerGroup.getItems()) {
				addPersistentLayer(workspace, item, persistentChildren);
			}
			layerGroup.getItems().clear();
			layerGroup.getItems().addAll(persistentChildren);
			persistents.add(layerGroup);
		}
	}
	
	/**
	 * Returns null when nothing persistent remains.
	 */
	public static String stringifyGroupExp(Workspace workspace) {
		List layers = getPersistentLayers(workspace);
		if((layers!=null)&&(!layers.isEmpty())) {
			return stringifyGroupExp(layers);
		}
		return null;
	}
	
	/**
	 * Joins the items with commas: names as given, layers by name, groups as nested calls.
	 * ["WORLD", group G holding OCEAN] gives WORLD,GroupLayer("G",OCEAN). The list must be
	 * non-empty because the first next() is unchecked.
	 */
	public static String stringifyGroupExp(List groups) {
		String groupexp=null;
		Iterator it = groups.iterator();
		Object object = it.next();
		
		if(object instanceof String) {
			groupexp = (String)object;
		}else if(object instanceof LayerInterface) {
			groupexp = ((LayerInterface)object).getName();
		}else if(object instanceof LayerGroup) {
			groupexp = stringifyGroupExp((LayerGroup)object);
		}
		
		while(it.hasNext()) {
			object = it.next();
			if(object instanceof String) {
				groupexp += "," + (String)object;
			}else if(object instanceof LayerInterface) {
				groupexp += "," + ((LayerInterface)object).getName();
			}else if(object instanceof LayerGroup) {
				groupexp += "," + stringifyGroupExp((LayerGroup)object);
			}
		}
		
		return groupexp;
	}
	
	/**
	 * Only groups contribute; layers and names add nothing to the instruction text.
	 */
	public static String stringifyGroupInstruct(List groups) {
		String groupinstruct="";
		Iterator it = groups.iterator();
		Object object = it.next();
		
		if(object instanceof LayerGroup) {
			groupinstruct = stringifyGroupInstruct((LayerGroup)object);
		}
		
		while(it.hasNext()) {
			object = it.next();
			if(object instanceof LayerGroup) {
				groupinstruct += stringifyGroupInstruct((LayerGroup)object);
			}
		}
		
		return groupinstruct;
	}
	
	/**
	 * Only the group name is quoted: a group Land holding WORLD and OCEAN gives
	 * GroupLayer("Land",WORLD,OCEAN).
	 */
	public static String stringifyGroupExp(LayerGroup group) {
		String result = "GroupLayer(\"" + group.getName() + "\"";
		for(Object object:group.getItems()) {
			if(object instanceof String) {
				result += "," + (String)object;
			}else if(object instanceof LayerInterface) {
				result += "," + ((LayerInterface)object).getName();
			}else if(object instanceof LayerGroup) {
				result += "," + stringifyGroupExp((LayerGroup)object);
			}
		}
		result += ")";
		return result;
	}
	
	public static String stringifyGroupInstruct(Workspace workspace) {
		return stringifyGroupInstruct(workspace.getGeoset().getLayersAndGroups());
	}
	
	/**
	 * Emits two CRLF-ended lines per group, followed by its nested groups in pre-order. For
	 * example, id 2, on, title Land gives "  GroupLayer 2", then "    Display On Title "Land"".
	 */
	public static String stringifyGroupInstruct(LayerGroup group) {
		String result = "  GroupLayer " + group.getId() + "\r\n" +
						"    Display " + (group.isDisplayOn()?"On":"Off") + " Title \"" + group.getTitle() + "\"" + "\r\n";
		for(Object object:group.getItems()) {
			if(object instanceof LayerGroup) {
				result += stringifyGroupInstruct((LayerGroup)object);
			}
		}
		return result;
	}
	
	/**
	 * Runs retrieval on an inline sample clause and prints the expression rebuilt from the result.
	 */
	public static void main(String[] args) {
		try {
			FileReader in = new FileReader("D:\\temp\\World_SousGroup.WOR");
			StringBuilder stringBuffer = new StringBuilder();
			char[] buffer = new char[2048];
			while(in.ready()) {
				int l = in.read(buffer);
				stringBuffer.append(buffer,0,l);
			}
			in.close();
			List layerGroups = GroupHandler.retreiveGroupsFromWorkspace("Map From GroupLayer(\"?????????????\",GroupLayer(\"Group Layer\",GRID10,WORLDCAP ),GroupLayer(\"Group Layer\",WORLD,OCEAN ))  Position (0.0520833,0.0520833) Units \"in\"  Width 7.90625 Units \"in\" Height 5 Units \"in\" "
					,null,new ArrayList());
			System.out.println(GroupHandler.stringifyGroupExp(layerGroups));
			
		}catch(Exception ex) {
			ex.printStackTrace(System.err);
		}
	}
	
	/**
	 * Mutable holder for a single flag that starts false.
	 */
	public static class IsOneLevelLayerGroupContext{
		private boolean isOneLevelLayerGroup = false;

		public boolean isIsOneLevelLayerGroup() {
			return isOneLevelLayerGroup;
		}

		public void setIsOneLevelLayerGroup(boolean isOneLevelLayerGroup) {
			this.isOneLevelLayerGroup = isOneLevelLayerGroup;
		}
		
	}
	
}
