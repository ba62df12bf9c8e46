package com.obbelio.map.server.geocoder.struts;

import com.obbelio.geocoder.geo.GeoUtil;
import com.obbelio.map.server.geocoder.MapMarkerServer;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.util.LabelValueBean;

/**
 * <p/>
 * MapMarker server editing form
 */
public class MapMarkerForm extends ActionForm {
	
	/**
	 * <p/>
	 * Apache Commons Logging instance
	 */
	private static final Log log = LogFactory.getLog(MapMarkerForm.class);
	
	/**
	 * <p/>
	 * Server types available for selection
	 */
	private Collection serverTypes = new ArrayList();
	
	
	private String serverName = "";
	private String serverType = "";
	private String serverURL = "";
	private String[] selectedCountries = null;
	private String[] selectedRegions = null;
	private Collection countriesList = new ArrayList();
	private Collection regionsList = new ArrayList();
	private boolean closeMatchOnly = false;
	private boolean fallbackPostal = false;
	private String roadOffset = "";
	private String cornerOffset = "";
	private String roadUnit = "";
	private String cornerUnit = "";
	private Collection unitsList = new ArrayList();
	private String maxCandidate = "";
	private Collection cadidates = new ArrayList();
	private boolean optHouseNumber = false;
	private boolean optFsa = false;
	private boolean optStreet = false;
	private boolean optProvince = false;
	private boolean optCity = false;
	private Locale locale = null;
	private int serverId = -1;
	private Collection allDefinedServerList = null;
	private MapMarkerServer mapMarkerServer = null;

	/**
	 * Default constructor
	 */
	public MapMarkerForm() {		
		allDefinedServerList = new ArrayList();
		log.debug(this.getClass().getName() + ".Creates a new instance of MapMarkerForm  ±±±±±±");
	}
	
	/**
	 * Form reset
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		setOptCity(false);
		setOptFsa(false);
		setOptProvince(false);
		setOptHouseNumber(false);
		setOptStreet(false);
		
		setCloseMatchOnly(false);
		setFallbackPostal(false);
		setCornerOffset("0");
		setRoadOffset("0");
	}
	
	/**
	 * Form validation
	 */
	public ActionErrors  validate(ActionMapping mapping, HttpServletRequest request) {
		
		ActionErrors errors = new ActionErrors();
		
		try {
			if(getCornerOffset().equals("")) setCornerOffset("0");
			Double.parseDouble(getCornerOffset());		
		} catch (NumberFormatException e) {
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("update.mapmarker.validate.cornerOffset"));
		}
		
		try {
			if(getRoadOffset().equals("")) setRoadOffset("0");
			Double.parseDouble(getRoadOffset());
		} catch (NumberFormatException e) {
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("update.mapmarker.validate.roadOffset"));		
		}
		
		try {
			validateServerURL(getServerURL());			
		} catch (ConnectException cEx) {
    		log.error(this.getClass().getName() + ":\r" + cEx.getClass().getName() + " : " + cEx.getMessage());
    		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("action.error.update.server.url.down"));
    	} catch (MalformedURLException mEx) {
    		log.error(this.getClass().getName() + ":\r" + mEx.getClass().getName() + " : " + mEx.getMessage());
    		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("action.error.update.server.url"));
		} catch (Exception e) {
			log.error(this.getClass().getName() + ":\r" + e.getClass().getName() + " : " + e.getMessage());
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("action.error.update.server"));
		}
		return errors;
    }

	/**
	 * Validates the server URL. If any problems connecting to the server, an exception is thrown.
	 */
	private void validateServerURL(String u) throws Exception {
	    URL url = new URL(u);
	    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
	    try {
	    int code = conn.getResponseCode();
	    switch(code) {
	    case HttpURLConnection.HTTP_UNAUTHORIZED:
	    case HttpURLConnection.HTTP_FORBIDDEN:
	    case HttpURLConnection.HTTP_INTERNAL_ERROR:
	        throw new MalformedURLException("HttpURLConnection.code=" + code);
	    }
	    } finally {
	        conn.disconnect();
	    }
    }
	
	/**
	 * Gets candidate collection
	 */
	public Collection getCadidates() {
		if(cadidates.size() == 0) {
			cadidates.add(new LabelValueBean("ALL","ALL"));
			
			for(int i = 1;i < 51;i++) {
				String value = i + "";
				cadidates.add(new LabelValueBean(value,value));
			}			
		}
		return cadidates;
	}
	
	/**
	 * @return Returns the closeMatchOnly.
	 */
	public boolean isCloseMatchOnly() {
		return mapMarkerServer.isCloseMatchOnly();
	}
	
	/**
	 * @param closeMatchOnly The closeMatchOnly to set.
	 */
	public void setCloseMatchOnly(boolean closeMatchOnly) {
		mapMarkerServer.setCloseMatchOnly(closeMatchOnly);
	}
	
	/**
	 * @return Returns the cornerOffset.
	 */
	public String getCornerOffset() {
		return mapMarkerServer.getCornerOffset();
	}
	
	/**
	 * @param cornerOffset The cornerOffset to set.
	 */
	public void setCornerOffset(String cornerOffset) {
		mapMarkerServer.setCornerOffset(cornerOffset);
	}
	
	/**
	 * @return Returns the cornerUnit.
	 */
	public String getCornerUnit() {
		return mapMarkerServer.getCornerUnit();
	}
	
	/**
	 * @param cornerUnit The cornerUnit to set.
	 */
	public void setCornerUnit(String cornerUnit) {
		mapMarkerServer.setCornerUnit(cornerUnit);
	}
	
	/**
	 * @return Returns the fallbackPostal.
	 */
	public boolean isFallbackPostal() {
		return mapMarkerServer.isFallbackPostal();
	}
	
	/**
	 * @param fallbackPostal The fallbackPostal to set.
	 */
	public void setFallbackPostal(boolean fallbackPostal) {
		mapMarkerServer.setFallbackPostal(fallbackPostal);
	}
	
	/**
	 * @return Returns the maxCandidate.
	 */
	public String getMaxCandidate() {
		return mapMarkerServer.getMaxCandidate();
	}
	
	/**
	 * @param maxCandidate The maxCandidate to set.
	 */
	public void setMaxCandidate(String maxCandidate) {
		mapMarkerServer.setMaxCandidate(maxCandidate);
	}
	
	/**
	 * @return Returns the optCity.
	 */
	public boolean isOptCity() {
		return mapMarkerServer.isOptCity();
	}
	
	/**
	 * @param optCity The optCity to set.
	 */
	public void setOptCity(boolean optCity) {
		mapMarkerServer.setOptCity(optCity);
	}
	
	/**
	 * @return Returns the optFsa.
	 */
	public boolean isOptFsa() {
		return mapMarkerServer.isOptFsa();
	}
	
	/**
	 * @param optFsa The optFsa to set.
	 */
	public void setOptFsa(boolean optFsa) {
		mapMarkerServer.setOptFsa(optFsa);
	}
	
	/**
	 * @return Returns the optHouseNumber.
	 */
	public boolean isOptHouseNumber() {
		return mapMarkerServer.isOptHouseNumber();
	}
	
	/**
	 * @param optHouseNumber The optHouseNumber to set.
	 */
	public void setOptHouseNumber(boolean optHouseNumber) {
		mapMarkerServer.setOptHouseNumber(optHouseNumber);
	}
	
	/**
	 * @return Returns the optProvince.
	 */
	public boolean isOptProvince() {
		return mapMarkerServer.isOptProvince();
	}
	
	/**
	 * @param optProvince The optProvince to set.
	 */
	public void setOptProvince(boolean optProvince) {
		mapMarkerServer.setOptProvince(optProvince);
	}
	
	/**
	 * @return Returns the optStreet.
	 */
	public boolean isOptStreet() {
		return mapMarkerServer.isOptStreet();
	}
	
	/**
	 * @param optStreet The optStreet to set.
	 */
	public void setOptStreet(boolean optStreet) {
		mapMarkerServer.setOptStreet(optStreet);
	}
	
	/**
	 * @return Returns the roadOffset.
	 */
	public String getRoadOffset() {
		return mapMarkerServer.getRoadOffset();
	}
	
	/**
	 * @param roadOffset The roadOffset to set.
	 */
	public void setRoadOffset(String roadOffset) {
		mapMarkerServer.setRoadOffset(roadOffset);
	}
	
	/**
	 * @return Returns the roadUnit.
	 */
	public String getRoadUnit() {
		return mapMarkerServer.getRoadUnit();
	}
	
	/**
	 * @param roadUnit The roadUnit to set.
	 */
	public void setRoadUnit(String roadUnit) {
		mapMarkerServer.setRoadUnit(roadUnit);
	}
	
	/**
	 * @return Returns the serverName.
	 */
	public String getServerName() {
		return mapMarkerServer.getServerName();
	}
	
	/**
	 * @param serverName The serverName to set.
	 */
	public void setServerName(String serverName) {
		mapMarkerServer.setServerName(serverName);
	}
	
	/**
	 * @return Returns the serverType.
	 */
	public String getServerType() {
		return mapMarkerServer.getServerType();
	}
	
	/**
	 * @param serverType The serverType to set.
	 */
	public void setServerType(String serverType) {
		mapMarkerServer.setServerType(serverType);
	}
	
	/**
     * @return Returns the serverTypes list.
     */
    public Collection getServerTypes() {
    	
		if(serverTypes.size() == 0) {
			ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.server.geocoder.Geocoder");
			String servertypes = rb.getString("server.types");
			
			StringTokenizer st = new StringTokenizer(servertypes, ",");
			int size = st.countTokens();
			for(int i = 0; i < size; i++) {
				String type = st.nextToken();
				serverTypes.add(new LabelValueBean(type, type));
			}
		}
		return serverTypes;
    }
    
	/**
	 * @return Returns the serverURL.
	 */
	public String getServerURL() {
		return mapMarkerServer.getServerURL();
	}
	
	/**
	 * @param serverURL The serverURL to set.
	 */
	public void setServerURL(String serverURL) {
		mapMarkerServer.setServerURL(serverURL);
	}
		
	/**
	 * @return Returns the countriesList.
	 */
	public Collection getCountriesList() {
		if(countriesList.size() == 0) loadGeographicsList();
		return this.countriesList;
	}
	
	/**
	 * <p/>
	 * Method for loading the geographic display list
	 */
	private void loadGeographicsList() {
		ResourceBundle crb = ResourceBundle.getBundle("com.obbelio.geocoder.geo.Countries", locale);
		String codes = crb.getString("countries.codes");
		StringTokenizer cst = new StringTokenizer(codes, ",");
		int cSize = cst.countTokens();

		for(int i = 0;i < cSize;i++) {
			String cKey = cst.nextToken();
			try {
			    ResourceBundle rrb = ResourceBundle.getBundle("com.obbelio.geocoder.geo." + cKey, locale);
				String cLabel = crb.getString(cKey).trim();
				countriesList.add(new LabelValueBean(cLabel, cKey));
				
				Enumeration rEnum = rrb.getKeys();
				while(rEnum.hasMoreElements()) {
					String rKey = (String)rEnum.nextElement();
					String rLabel = rrb.getString(rKey).trim();
					String label = cLabel + "." + rLabel;
					String key = cKey + ":" + rKey;
					regionsList.add(new LabelValueBean(label,key));
				}
			} catch(Exception e) {
				log.error("", e);
			}
		}
		
		GeoUtil.sortGeoLableValue((List)countriesList);
		GeoUtil.sortGeoLableValue((List)regionsList);		
	}
	
	/**
	 * @param countriesList The countriesList to set.
	 */
	public void setCountriesList(Collection countriesList) {
		this.countriesList = countriesList;
	}
	
	/**
	 * @return Returns the regionsList.
	 */
	public Collection getRegionsList() {
		if(regionsList.size() == 0) loadGeographicsList();
		return this.regionsList;
	}
	
	/**
	 * @param regionsList The regionsList to set.
	 */
	public void setRegionsList(Collection regionsList) {
		this.regionsList = regionsList;
	}
	
	/**
	 * @return Returns the selectedCountries.
	 */
	public String[] getSelectedCountries() {
		return mapMarkerServer.getSelectedCountries();
	}
	
	/**
	 * @param selectedCountries The selectedCountries to set.
	 */
	public void setSelectedCountries(String[] selectedCountries) {
		mapMarkerServer.setSelectedCountries(selectedCountries);
	}
	
	/**
	 * @return Returns the selectedRegions.
	 */
	public String[] getSelectedRegions() {
		return mapMarkerServer.getSelectedRegions();
	}
	
	/**
	 * @param selectedRegions The selectedRegions to set.
	 */
	public void setSelectedRegions(String[] selectedRegions) {
		mapMarkerServer.setSelectedRegions(selectedRegions);
	}
	
	/**
	 * @return Returns the unitsList.
	 */
	public Collection getUnitsList() {
        if(unitsList.size() == 0) {
            ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.server.geocoder.DistanceUnits", locale);
            Enumeration e = rb.getKeys();
            while(e.hasMoreElements()) {
                String key = (String)e.nextElement();
                String label = rb.getString(key);
                unitsList.add(new LabelValueBean(label, key));
            }
        }
		return this.unitsList;
	}
	
	/**
	 * @param unitsList The unitsList to set.
	 */
	public void setUnitsList(Collection unitsList) {
        this.unitsList = unitsList;
	}
	
	/**
     * @return Returns the serverId.
     */
    public int getServerId() {
    	return mapMarkerServer.getServerId();
    }
    
    /**
     * @param serverID The serverID to set.
     */
    public void setServerId(int serverID) {
    	mapMarkerServer.setServerId(serverID);
    }
    
	/**
     * @return Returns the locale.
     */
    public Locale getLocale() {
        return locale;
    }
    
    /**
     * @param locale The locale to set.
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Gets the map marker server for this form
     * @return Returns the mapMarkerServer.
     */
    public MapMarkerServer getMapMarkerServer() {
        return mapMarkerServer;
    }

    /**
     * Sets the map marker server for this form.
     * @param server The mapMarkerServer to set.
     */
    public void setMapMarkerServer(MapMarkerServer server) {
        this.mapMarkerServer = server;
    }
    
    /**
     * @return Returns the allDefinedServerList.
     */
    public Collection getAllDefinedServerList() {
        return allDefinedServerList;
    }

    /**
     * @param allDefinedServerList The allDefinedServerList to set.
     */
    public void setAllDefinedServerList(Collection allDefinedServerList) {
        this.allDefinedServerList = allDefinedServerList;
    }
}
