/*
 * Saves the layer settings posted from a form into the workspace's properties and metadata, but
 * only when the session user owns the workspace and has the Author role. For each map tool that
 * can display layers, display attributes or search attributes, it walks every geoset layer and
 * records table and column aliases, sets or removes theme-layer properties, and collects each
 * layer or column whose checkbox parameter is absent into an off-status map. It then stores the
 * search tool's per-layer and per-column search flags. These workspace properties are saved before
 * the alias map and the off-status map go to ToolsLayersCommand. A change to any search flag
 * triggers an "update" event after the response forward is built, and the forward carries
 * error=owner or error=ok.
 */
package com.obbelio.map.tools.display;

import com.obbelio.acl.AclFactory;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.navigator.wsnav.BaseLayer;
import com.obbelio.map.navigator.wsnav.BaseLayerFactory;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.security.Role;
import com.obbelio.map.server.MapInstanceKey;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.WorkspaceEventDispatcher;
import com.obbelio.map.tools.MapToolInfo;
import com.obbelio.map.tools.MapToolInfoFinder;
import com.obbelio.util.StringUtil;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;

import java.io.IOException;
import java.security.Principal;
import java.security.acl.Acl;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ToolsLayersAction extends Action
{
	private static final Log log = LogFactory.getLog(ToolsLayersAction.class);


	/**
	 * Entry point into ToolsLayersAction
	 * 
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException
	{
        String workspaceKey = request.getParameter("workspaceKey");

        // check that user has rights to edit this workspace
        Principal principal = (Principal) request.getSession().getAttribute("user.principal");
        // The ACL is looked up by the decoded workspace key, while the raw key is what later goes
        // to the workspace factory, the map store and the commands.
        Acl acl = AclFactory.get(StatsDataSource.getDataSource(), "pnsProjectsAcl",
			"workspaceKey", StringUtil.decode(workspaceKey));

        boolean isReindexRequired = false;
        String error = "";
		// Either check failing is enough to reject the request, and nothing is read or written in
		// that case.
		if( !acl.isOwner(principal) || !Role.isUserInRole(principal, "Author") )
		{		  			
		  error = "owner";
	    }
		else
		{
		  	MapToolInfoFinder mapToolInfoFinder = MapToolInfoFinder.getMapToolInfoFinder();

		  	if (workspaceKey != null)
		  	{
		  		request.setAttribute("workspaceKey", workspaceKey);
		  	}
	
		  	Enumeration en = request.getParameterNames();
	
		  	// command saving aliases and properties
		  	ToolsLayersCommand toolsLayersCommand = null;

		  	// aliases and properties at off status to be saved
		  	Map mapOfAlias = new HashMap();
		  	Map mapToolsPropertiesAtOffStatus = new HashMap();

		  	MapInstanceKey mapInstanceKey = null;
		  	MapWrapper mapWrapper = null;

		  	try{
	
		  		// Wrapper creation and lookup are both tied to the session, and any failure aborts
		  		// the request as a ServletException before any property is touched.
		  		mapInstanceKey = MapStore.createMapWrapper(request.getParameter("workspaceKey"), request.getSession());
		  		mapWrapper = MapStore.getMapWrapper(mapInstanceKey, request.getSession());
		  	}
		  	catch (Exception e)
		  	{
		  		throw new ServletException(e);
		  	}
	
		  	boolean canDisplayLayers = false;
		  	boolean canSearchAttributes = false;
		  	boolean canDisplayAttributes = false;

		  	int tool = mapToolInfoFinder.getCount();
		  	String allTools = "";
		  	String icon = "";
		  	Geoset geoset = null;

		  	try{
		  		Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
		  		geoset = workspace.getGeoset();

		  		String[] elementAndValue = new String[2];
		  		List params = new ArrayList();
		  		List paramsNames = new ArrayList();
		  		String paramName = null;

		  		final Enumeration paramNames = request.getParameterNames();
		  		while(paramNames.hasMoreElements())
		  		{
		  			paramName = ((String)paramNames.nextElement()).trim();
		  			elementAndValue = new String[2];
					elementAndValue[0] = paramName;
					elementAndValue[1] = request.getParameter(paramName);
					params.add(elementAndValue);
					paramsNames.add(paramName);
		  		}
		  		
				List layerInterfaces = new LinkedList();
				
				for (int j=0; j < geoset.size(); j++)
				{
					LayerInterface li = geoset.layerAt(j);
					layerInterfaces.add(li);
				}
	
				// Each registered tool is handled in turn through a new MapToolInfo instance, so
				// the per-layer work below repeats once for every tool that qualifies.
				for(int i = 0; i < tool; i++)
				{
					// go through each tool of the map
					// create a new object of type MapToolInfo at the current
					// index in the tool finder
					MapToolInfo mapToolInfo = (MapToolInfo) mapToolInfoFinder.getMapToolInfo(i).newInstance();
					mapToolInfo.setLocale((Locale)request.getSession().getAttribute("preferredLocale"));
					
					String name = mapToolInfo.getClass().getName();
					icon = mapToolInfo.getIconPath();
					icon = icon.substring(1);
					canDisplayLayers = mapToolInfo.canDisplayLayers();
					canSearchAttributes = mapToolInfo.canSearchAttributes();
					canDisplayAttributes = mapToolInfo.canDisplayAttributes();
	
					// An empty geoset skips all alias and property handling for every tool.
					if ( (canDisplayLayers || canSearchAttributes || canDisplayAttributes) && layerInterfaces.size() != 0)// Check properties only if tool is display layer, display attribute column, search layer, search attribute column
					{
						MapJ mapJ = mapWrapper.getMapJ();
						Layers mLayers = mapJ.getLayers();

						for (int s=0; s < geoset.size(); s++)  // Check all layers
						{
							TableInfo tableInfo = null;
							Vector listing = new Vector();

							// Theme layers get no column listing, so they produce no column
							// aliases or column off-status entries, yet their table alias and
							// theme property are still handled.
							if (!(geoset.layerAt(s) instanceof ThemeLayer))		
							{
								// Map layers are looked up by the geoset layer ID turned into a
								// string, so the geoset and the map's layer list must share IDs.
								FeatureLayer mLayer =(FeatureLayer) mLayers.get(""+geoset.layerAt(s).getLayerID());					
								tableInfo = mLayer.getTableInfo();
								listing = new Vector();
	
								// A layer with no table info keeps an empty listing and is treated
								// as having no columns.
								if (tableInfo != null)
									for(int k=0; k < tableInfo.getColumnCount(); k++)
									{
										listing.addElement(tableInfo.getColumnName(k));				
									}
							}

							// register alias or theme properties
							LayerInterface li = (LayerInterface) layerInterfaces.get(s);
							// layerInterfaces was filled in geoset order, so index s here names
							// the same layer as geoset.layerAt(s).
							int liId  = li.getLayerID();
	
							// set the tables alias
							String aliasTable = "aliasTable." + liId;

							// An absent table alias is stored as an empty string, so every layer
							// gets an entry in the alias map.
							if (request.getParameter(aliasTable) != null)
								mapOfAlias.put( aliasTable, request.getParameter(aliasTable));
							else
								mapOfAlias.put(aliasTable, "");

							// Update the theme layer
							String aliasTheme = "aliasTheme." + s + "." + liId;

							// The else below belongs to the inner if, so the theme property is
							// removed only when the parameter is sent and empty. If the parameter
							// is absent, the stored property is left as it is. matches("") is true
							// only for an empty string.
							if (request.getParameter(aliasTheme) != null) // Set theme
							if (!request.getParameter(aliasTheme).matches(""))
							{
								try
								{						
									workspace.setProperty("com.obbelio.map.tools.display." + liId +".Attribute_ThemeLayer", request.getParameter(aliasTheme));
								}
								catch (Exception e)
								{			
									log.error(e);
								} 							
							}
							else // Remove all previous properties 
							{
								try
								{
									workspace.removeProperty("com.obbelio.map.tools.display." + liId + ".Attribute_ThemeLayer");
								}
								catch (Exception e)
								{			
									log.error(e);
								} 
							}

							// Set the display layer for properties at offstatus
							if (canDisplayLayers)
							{
								// Request names use dots and stored keys use commas: for layer 3
								// and tool class a.b.Tool, "id.3.display.a.b.Tool" becomes
								// "id,3,display,a.b.Tool".
								String stringParamLayerInterface = "id." + liId + ".display." + name; // name of param sent
								String paramLayerInterfaceValue = request.getParameter(stringParamLayerInterface); // value of param sent 
								en = request.getParameterNames();
								String stringParamLayerInterfaceToProperties = "id," + liId + ",display," + name; // name of param stored correct format
								String el="";
								boolean present = false;
	
								// Unchecked browser checkboxes are not submitted, so a name
								// missing from the request, compared after trimming, marks the
								// layer as off for this tool.
								while( en.hasMoreElements())
								{
									el = (((String)en.nextElement()).trim());

									if ( el.equals(stringParamLayerInterface.trim()))
										present = true;
								}

								if (!present) // Set properties
								{
									// The value stored is whatever getParameter returned for the
									// absent name, which is null when the parameter was not sent.
									mapToolsPropertiesAtOffStatus.put(stringParamLayerInterfaceToProperties, paramLayerInterfaceValue);
								}

							}
	
							// set the column alias
							Enumeration enumAliasAtt = listing.elements();
							while( enumAliasAtt.hasMoreElements())
							{
								// Column alias keys have the form
								// "aliasColumn.<layerId>.<column>", and a missing parameter is
								// stored as an empty string.
								String aliasAtt = "aliasColumn." + liId + "." + (((String)enumAliasAtt.nextElement()).trim());

								if (request.getParameter(aliasAtt) != null)
									mapOfAlias.put(aliasAtt, request.getParameter(aliasAtt));
								else
									mapOfAlias.put(aliasAtt, "");
							}
	
							// set the columns visible and display properties at offstatus
							if (canDisplayAttributes)
							{
								String el = "";
								Enumeration columnEnumeration = listing.elements();
								String stringParamColumDisplay = "";
								String paramColumDisplayValue = "";
								String columnName = "";

								// store displays												
								while (columnEnumeration.hasMoreElements() )
								{
									boolean present = false;
									columnName =  ((String)columnEnumeration.nextElement()).trim();		
									// Column display keys add the column name between the layer ID
									// and "display", for example "id.3.NAME.display.a.b.Tool".
									stringParamColumDisplay = "id." + liId + "." + columnName + ".display." + name;		
									paramColumDisplayValue = request.getParameter(stringParamColumDisplay);
									String stringParamColumDisplayToProperties =  "id," + liId + "," + columnName + ",display," + name;
									en = null;
									en = request.getParameterNames();

									String searchable = workspace.getProperty("display.layer." + li.getLayerID() + ".field." + columnName + ".search");
									if( (searchable != null) && (!searchable.equals("")) )
									{
									}									
									
									while( en.hasMoreElements())
									{
										el = (((String)en.nextElement()).trim());

										if ( el.equals(stringParamColumDisplay.trim()))
											present = true;
									}
									
									if(paramColumDisplayValue!=null && !paramColumDisplayValue.equals("") ){
										log.debug("paramColumDisplayValue: "+paramColumDisplayValue);
									}

									// The MapInfo_ID column is never put in the off-status map,
									// whether or not its checkbox was sent.
									if (!present && !columnName.equals("MapInfo_ID"))
										mapToolsPropertiesAtOffStatus.put(stringParamColumDisplayToProperties, paramColumDisplayValue);
									
								}
							}
	
							// set the columns visible and search properties at offstatus
							if (canSearchAttributes)
							{
								String el = "";
								Enumeration columnEnumeration = listing.elements();
								String stringParamColumSearch = "";
								String paramColumSearchValue = "";
								String columnName = "";

								while (columnEnumeration.hasMoreElements() )
								{
									boolean present = false;
									columnName =  ((String)columnEnumeration.nextElement()).trim();		
									// Built the same way as the display keys, using "searchable"
									// in place of "display".
									stringParamColumSearch = "id." + liId + "." + columnName + ".searchable." + name;
									paramColumSearchValue = request.getParameter(stringParamColumSearch);
									String stringParamColumSearchToProperties =  "id," + liId + "," + columnName + ",searchable," + name;
									en = null;
									en = request.getParameterNames();

									while( en.hasMoreElements())
									{
										el = (((String)en.nextElement()).trim());

										if ( el.equals(stringParamColumSearch.trim()))
											present = true;
									}

									if (!present && !columnName.equals("MapInfo_ID"))
										mapToolsPropertiesAtOffStatus.put(stringParamColumSearchToProperties, paramColumSearchValue);
								}
							}
						}
					
						// Base-layer settings are written only when the workspace's navigator.type
						// is "wsnav" (any case) and an active base layer exists. Keys use the
						// lowercased base-layer type.
						BaseLayer bl = BaseLayerFactory.getActiveBaseLayer(workspace);
						if( bl!=null 
							&& workspace.getProperty("navigator.type")!=null
							&& workspace.getProperty("navigator.type").equalsIgnoreCase("wsnav")
							&& bl.isActive())
					    {
					    	String baseLayerType = bl.getBaseLayerType().toLowerCase();
					    	
					    	String baseLayerAlias = request.getParameter("baseLayerAlias");
					    	if( baseLayerAlias!=null )
							{
						    	workspace.setProperty("display.layer."+baseLayerType+".alias",baseLayerAlias);							
							}
					    	
					    	String baseLayerVisible = request.getParameter("baseLayerVisible");
					    	// The layer-control flag is "true" whenever the parameter is present,
					    	// whatever its value, and "false" otherwise.
					    	if( baseLayerVisible!=null )
							{
						     	workspace.setProperty("display.layer."+baseLayerType+".layercontrol","true");							
							}
					    	else
					    	{
						     	workspace.setProperty("display.layer."+baseLayerType+".layercontrol","false");
					    	}
					    } 
										
					    // Runs once for each qualifying tool, after that tool's layer loop.
					    workspace.saveProperties();
				    }
			    }
				// The search tool's flags are written once per request, outside the tool loop,
				// even when no tool qualified above.
				if (layerInterfaces.size() != 0)
				{
					MapJ mapJ = mapWrapper.getMapJ();
					Layers mLayers = mapJ.getLayers();
					String name = "com.obbelio.map.tools.search.SearchMapToolInfo"; // name of the search tool
 
					for (int s=0; s < geoset.size(); s++)  // Check all layers
					{
						TableInfo tableInfo = null;										
								
						if (!(geoset.layerAt(s) instanceof ThemeLayer))		
						{
							FeatureLayer mLayer =(FeatureLayer) mLayers.get(""+geoset.layerAt(s).getLayerID());
							String liId = geoset.layerAt(s).getLayerID()+"";
							tableInfo = mLayer.getTableInfo();
							String stringParamLayerSearch =  "id." + liId + ".display." + name; // create param of layer search
							String layerSearchProp = request.getParameter(stringParamLayerSearch);
							
							// Only the value "on" turns layer search on. Any other value, or a
							// missing parameter, gives "false".
							layerSearchProp = (layerSearchProp == null) ? "false" 
								: (layerSearchProp.equals("on")) ? "true" : "false";							
							String origLayerSearchProp = workspace.getProperty("display.layer."+liId+".search");
							// A missing stored flag counts as "true". For example, an unchecked
							// layer with no stored property gives "false" against "true", which
							// sets isReindexRequired.
							origLayerSearchProp = (origLayerSearchProp==null)?"true":origLayerSearchProp;
							
							if( !origLayerSearchProp.equals(layerSearchProp) )
							{
								isReindexRequired = true;
							}
							workspace.setProperty("display.layer."+liId+".search",layerSearchProp);
							
							if (tableInfo != null)
								for(int k=0; k < tableInfo.getColumnCount(); k++)
								{
									String columnName = tableInfo.getColumnName(k).trim();				
									String stringParamColumSearch = "id." + liId + "." + columnName + ".display." + name;		
									String searchProp = request.getParameter(stringParamColumSearch);
																		
									String origSearchProp = workspace.getProperty("display.layer."+liId+".field."+columnName+".search");
										
									// Unlike the layer flag, any submitted value for a column,
									// even an empty one, counts as "true".
									searchProp = (searchProp == null) ? "false": "true";
									origSearchProp = (origSearchProp==null)?"true":origSearchProp;
									
									if( !origSearchProp.equals(searchProp) )
									{
										isReindexRequired = true;
									}
									workspace.setProperty("display.layer."+liId+".field."+columnName+".search",searchProp);
								}
						}
					}
					
					workspace.saveProperties();
				}
			}
			catch (Exception e)
			{	
				// The error is logged and the request fails. The aliases and off-status properties
				// below are not saved.
				log.error(e);
				throw new ServletException(e);
			}

			// Reached only when the property loop finished without an exception, so aliases and
			// off-status entries are passed on after the workspace properties have been saved.
			toolsLayersCommand = new ToolsLayersCommand(); // save updated aliases
			toolsLayersCommand.updateAlias (mapOfAlias, workspaceKey);

			toolsLayersCommand.disableProperties(mapToolsPropertiesAtOffStatus, workspaceKey); // save status of display and search columns at offstatus
		 }
	  	
			  
		if ( error.equals("owner") )
		{
			// Rejected users get the same target path with error=owner. They return before the
			// reindex step, so no event is sent.
			String path = mapping.findForward("/map.tools.display.ToolsLayersAction.submitter").getPath();
			path = path + "?error=" + error;
			return new ActionForward(path, false);
		}
	
		String path = mapping.findForward("/map.tools.display.ToolsLayersAction.submitter").getPath();
		path = path + "?error=ok";
		// The second argument false makes this a server-side forward, not a redirect.
		ActionForward actionForward = new ActionForward(path, false);
		
		try
		{
			// The event is sent only if some layer or column search flag differs from its stored
			// or default value. A failure here is logged at debug level and the forward is still
			// returned.
			if( isReindexRequired )
			{
				WorkspaceEventDispatcher wsed = WorkspaceEventDispatcher.getWorkspaceEventDispatcher();			
				wsed.dispatch("update", workspaceKey);
			}
		}
		catch(Exception ex)
		{
			log.debug("Call to reindex " + workspaceKey + " failed.",ex);
		}
		
		return actionForward;
	}

 }
