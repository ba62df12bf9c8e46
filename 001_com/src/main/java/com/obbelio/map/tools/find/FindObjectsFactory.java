/*
 * Creates or loads the find tool's search elements and search-tab UI objects from workspace
 * properties. When nothing is stored, it falls back to resource-bundle defaults and saves them.
 * createSearchElementList yields an advanced search with ID 0 and an address search with ID 1.
 * getSearchElement reads per-ID properties such as activity, zoom, rendition and distance unit,
 * while createSearchElement fills in defaults. getSearchUI chooses by whether the type name
 * contains "Advanced", creating defaults when "<type>.<TAB_NAME>" is unset.
 */
package com.obbelio.map.tools.find;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.tools.find.geocoder.AddressSearchElement;
import com.obbelio.map.tools.find.geocoder.AddressSearchUI;
import com.obbelio.map.tools.find.wizard.AdvancedSearchUI;
import com.obbelio.map.tools.find.wizard.SearchUI;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FindObjectsFactory implements Constants{
	private static final Log log = LogFactory.getLog(FindObjectsFactory.class);

	/**
	 * load search from the workspace properties
	 * @param workspaceKey key of the workspace
	 * @throws Exception
	 */
	public static SearchElementList createSearchElementList(String workspaceKey) throws Exception {
		SearchElementList sel = new SearchElementList();
		Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
		int id = 0;
		String type = null;
		AddressSearchElement addse = new AddressSearchElement();
		// Only the ID 0 property decides which path both elements take.
		type = workspace.getProperty("find_" + id);
		
		if(type == null) {
			// create search with default parameters
			sel.add(createSearchElement(workspaceKey,new AdvancedSearchElement(),0));
			sel.add(createSearchElement(workspaceKey,addse,1));
		} else {
			sel.add(getSearchElement(workspaceKey,new AdvancedSearchElement(),id));
			// getSearchElement still creates defaults for ID 1 when its own property is missing.
			sel.add(getSearchElement(workspaceKey,addse,1));
		
		}
		return sel;
	}
	
	/**
	 * 
	 * @param workspaceKey
	 * @param obj search element
	 * @return new properly filled SearchElement
	 * @throws UnsupportedEncodingException
	 */
	public static SearchElement createSearchElement(String workspaceKey,Object obj,int id) throws UnsupportedEncodingException {
		
		ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.tools.find.find");
		SearchElement ase = (SearchElement)obj;
		ase.setWorkspaceKey(workspaceKey);
		ase.setSearchElementID(id+"");
		ase.setRendition(rb.getString("default.rendition"));
		ase.setSearchType(obj.getClass().getName());
		// Class names containing "Address", such as AddressSearchElement, start inactive; other
		// types keep their default active state.
		if(obj.getClass().getName().indexOf("Address") != -1) {
			ase.setSearchElementActive(false);
		}
		
		ase.setDescription("");
		ase.save();
		return ase;
	}


	/**
	 * load search from the workspace properties
	 * @param workspaceKey key of the workspace
	 * @throws Exception
	 */
	public static SearchElement getSearchElement(String workspaceKey,Object obj,int id) throws Exception {
		SearchElement ase = (SearchElement)obj;	
		Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
		ase.setWorkspaceKey(workspaceKey);
		ase.setSearchElementID(id+"");
		// Whether this property exists decides between defaults and stored values.
		String findID = workspace.getProperty(FIND + "_" + id);
		if(findID == null) {
			 ase = createSearchElement(workspaceKey, ase,id);
		} else {
			// Boolean(String) is true only for "true" ignoring case, so a missing property means
			// inactive.
			Boolean activeSearch  = new Boolean(workspace.getProperty("find_"+id+"active"));
			ase.setSearchElementActive(activeSearch);
			String zoom = workspace.getProperty("find_" + id + ZOOM);
			// A missing or non-numeric zoom property makes the Double constructor throw, and the
			// exception propagates to the caller.
			ase.setZoom(new Double (zoom));
			ase.setRendition(workspace.getProperty("find_" + id + RENDITION));
			Boolean active = new Boolean (workspace.getProperty("find_" + id + RENDITION+"active"));
			ase.setEnabledRendition(active);
			
			ase.setSearchElementActive(new Boolean(workspace.getProperty("find_"+id+"active")));
			// The description key includes the element's class name, so each search type keeps its
			// own description.
			ase.setDescription(workspace.getProperty("find_" + id + obj.getClass().getName() + TYPE_DESCRIPTION));
			ase.setDistanceUnit(workspace.getProperty("find_"+ id + DISTANCE_UNIT));
		}
		return ase;
	}

	public static AdvancedSearchUI getAdvancedSearchUI(String workspaceKey,Locale locale) throws Exception {
		AdvancedSearchUI asu = new AdvancedSearchUI();
		Workspace wor = ServerWorkspaceFactory.get(workspaceKey);
		// Advanced search UI properties are keyed by the AdvancedSearchElement class name.
		String tabName = wor.getProperty(AdvancedSearchElement.class.getName() + "." + TAB_NAME);
		if(tabName == null) {
			asu = createAdvancedSearchUI(workspaceKey,wor,locale);
		} else {
			asu.setActive(new Boolean(wor.getProperty(AdvancedSearchElement.class.getName() + "." + ACTIVE)));
			asu.setButtonName(wor.getProperty(AdvancedSearchElement.class.getName() + "." + "button"));
			asu.setWorkspaceKey(workspaceKey);
			asu.setTabName(wor.getProperty(AdvancedSearchElement.class.getName() + "." + TAB_NAME));
		}
		return asu;
	}
	
	private static AdvancedSearchUI createAdvancedSearchUI(String workspaceKey,Workspace wor,Locale locale) {
		ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.tools.find.LocalStrings",locale);
		AdvancedSearchUI asu = new AdvancedSearchUI();
		asu.setActive(true);
		asu.setButtonName(rb.getString("button.search"));
		asu.setWorkspaceKey(workspaceKey);
		asu.setTabName(rb.getString("com.obbelio.map.tools.find.AdvancedSearchElement.tabName"));
		asu.save();
		return asu;
	}

	public static SearchUI getSearchUI(String workspaceKey,String type,Locale locale) throws Exception {
		Workspace wor = ServerWorkspaceFactory.get(workspaceKey);
		SearchUI su = null;
		String tabName = wor.getProperty(type + "." + TAB_NAME);
		if(tabName == null) {
			if(type.indexOf("Advanced") != -1) {
				su = createAdvancedSearchUI(workspaceKey,wor,locale);
			} else {
				su = createAdressSearchUI(workspaceKey,wor,locale);
			}
		} else {
			if(type.indexOf("Advanced") != -1) {
				// getAdvancedSearchUI looks up the tab name again and reads the stored values.
				su = getAdvancedSearchUI(workspaceKey,locale);
			} else {
				su = getAdressSearchUI(workspaceKey,locale);
			}
		}
		return su;
	}
	
	/**
	 * No defaults are applied here: missing properties leave null labels and false flags.
	 */
	public static AddressSearchUI getAdressSearchUI(String workspaceKey,Locale locale) throws Exception {
		AddressSearchUI asu = new AddressSearchUI();
		Workspace wor = ServerWorkspaceFactory.get(workspaceKey);
		asu.setActive(new Boolean(wor.getProperty(AddressSearchElement.class.getName() + "." + ACTIVE)));
		asu.setButtonName(wor.getProperty(AddressSearchElement.class.getName() + "." + "button"));
		asu.setWorkspaceKey(workspaceKey);
		asu.setTabName(wor.getProperty(AddressSearchElement.class.getName() + "." + TAB_NAME));
		// The field label keys use the UI's getType, while the header keys above use the
		// AddressSearchElement class name.
		String type = asu.getType();
		log.debug("type=" + type);

		asu.setAddress(wor.getProperty(type + "." + "address" ));
		asu.setAddress2(wor.getProperty(type + "." + "address2" ));
		asu.setPostalCode(wor.getProperty(type + "." + "postal_code" ));
		asu.setProvince(wor.getProperty(type + "." + "province" ));
		asu.setCountry(wor.getProperty(type + "." + "country" ));
		asu.setCity(wor.getProperty(type + "." + "city" ));
		asu.setAddressActive(new Boolean(wor.getProperty(type + "." + "address"  + ACTIVE)));
		asu.setAddress2Active(new Boolean(wor.getProperty(type + "." + "address2"  + ACTIVE)));
		asu.setPostalCodeActive(new Boolean(wor.getProperty(type + "." + "postal_code"  + ACTIVE)));
		asu.setProvinceActive(new Boolean(wor.getProperty(type + "." + "province"  + ACTIVE)));
		asu.setCountryActive(new Boolean(wor.getProperty(type + "." + "country"  + ACTIVE)));
		asu.setCityActive(new Boolean(wor.getProperty(type + "." + "city"  + ACTIVE)));
		return asu;
	}
	
	/**
	 * ResourceBundle.getString throws MissingResourceException if any of these keys is absent for
	 * the locale.
	 */
	private static AddressSearchUI createAdressSearchUI(String workspaceKey,Workspace wor,Locale locale) throws Exception {
		ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.tools.find.LocalStrings",locale);
		AddressSearchUI asu = new AddressSearchUI();
		String type = AddressSearchElement.class.getName();
		asu.setActive(true);
		asu.setButtonName(rb.getString("button.search"));
		asu.setWorkspaceKey(workspaceKey);
		asu.setTabName(rb.getString(type + "." + TAB_NAME));
		
		asu.setAddress(rb.getString(type + "." + "address" ));
		asu.setAddress2(rb.getString(type + "." + "address2" ));
		asu.setPostalCode(rb.getString(type + "." + "postal_code" ));
		asu.setProvince(rb.getString(type + "." + "province" ));
		asu.setCountry(rb.getString(type + "." + "country" ));
		asu.setCity(rb.getString(type + "." + "city" ));
		asu.save();
		return asu;
	}
}
