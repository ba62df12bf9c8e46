/*
 * Struts form bean for an address search. It holds the typed address fields and, on first use,
 * builds the country and region choice lists shown to the user. Those lists come from the SSD XML
 * document named by the description, which is resolved and confined to its root folder as in
 * AddressSearchAction. The document is read with JXPath for country and region codes, and GeoUtil
 * labels them in the form's locale. reset takes that locale from the session's preferredLocale
 * attribute.
 */
package com.obbelio.map.tools.find.geocoder;

import com.obbelio.geocoder.geo.GeoUtil;
import com.obbelio.map.db.RootReference;
import com.obbelio.map.tools.find.Constants;
import com.obbelio.map.tools.find.SearchElement;
import com.obbelio.util.ParserHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.LabelValueBean;
import org.w3c.dom.Document;

public class AddressSearchElement extends SearchElement implements Constants {
  private static final Log log = LogFactory.getLog(AddressSearchElement.class);
  private String address = "";
  private String address2 = "";
  private String city = "";
  private String postalCode = "";
  private String province = "";
  private String country = "";
  /**
   * Both lists hold LabelValueBean entries and stay empty until a getter triggers loading; an
   * empty list counts as not yet loaded.
   */
  private Collection defaultCountries = new ArrayList();

  private Collection defaultRegions = new ArrayList();
  
  /**
   * Null until reset runs; passed to GeoUtil when labels are looked up.
   */
  private Locale locale = null;
  
  public AddressSearchElement(){
    super();
    // The search type is this class's fully qualified name.
    super.setSearchType(this.getClass().getName());
  }
  
  public String getAddress() {
    return address;
  }
  
  public void setAddress(String address) {
    this.address = address;
  }
  
  public String getAddress2() {
    return address2;
  }
  
  public void setAddress2(String address2) {
    this.address2 = address2;
  }
  
  public String getPostalCode() {
    return postalCode;
  }
  
  public void setPostalCode(String postalCode) {
    this.postalCode = postalCode;
  }
  
  public String getProvince() {
    return province;
  }
  
  public void setProvince(String province) {
    this.province = province;
  }
  
  public String getCountry() {
    return country;
  }
  
  public void setCountry(String country) {
    this.country = country;
  }
  
  public String getCity() {
    return city;
  }
  
  public void setCity(String city) {
    this.city = city;
  }
  
  private void loadGeoCollection()throws Exception {
    // The first path segment is the root folder, with the French label mapped to the English
    // folder name. The resolved file must stay inside that folder.
    String ssdPath = this.getDescription();
    RootReference rootRef = new RootReference();
    String pathTo = ssdPath.substring(0,ssdPath.indexOf(File.separator));
    if("Fichiers des projets".equalsIgnoreCase(pathTo))
      pathTo = "Projects Files";
    
    String file = pathTo + ssdPath.substring(ssdPath.indexOf(File.separator),ssdPath.length());
    String basePath = rootRef.getAbsolutePathFromRootDependantPath(pathTo);
    ssdPath = rootRef.getAbsolutePathFromRootDependantPath(file);
    log.debug("ssdPath=" + ssdPath);
    File ssdFile = new File(ssdPath);
    if(".".equals(pathTo) || "..".equals(pathTo) || !isInsideFolder(new File(basePath), ssdFile))
      throw new IOException("SSD file is outside of its folder: " + file);
    ParserHelper helper = new ParserHelper();
    Document ssd = helper.getDOM(ssdFile);
    JXPathContext context = JXPathContext.newContext(ssd);
    
    // Region codes are gathered only for the country codes found here, each returned as
    // country:region.
    String[] countries = getSelectedCountries(context);
    
    String[] regions = getSelectedRegions(context,countries);
      
    loadCollections(countries,regions);
  }
  
  private static boolean isInsideFolder(File base, File file) throws IOException{
    String basePath = base.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return filePath.equals(basePath) || filePath.startsWith(prefix);
  }
  
  /**
   * Rebuilds both lists from scratch. Countries are deduplicated by label and stored as label with
   * code value. For each country, every gathered region is tried, whichever country it was
   * gathered for: the code after the first colon is labelled for this country, and a pair with no
   * label is skipped. Region labels are deduplicated across all countries. Example: country c1
   * labelled L and region c1:r1 labelled R give a bean labelled L.R with value c1:r1.
   */
  private void loadCollections(String[] countries, String[] regions) throws Exception{
    List cList = new ArrayList();
    List rList = new ArrayList();
    this.defaultCountries = new ArrayList();
    this.defaultRegions = new ArrayList();
    
    GeoUtil geoUtil = new GeoUtil();
    
    for(int i =0; i<countries.length;i++){
      String c = countries[i];
      String country = geoUtil.getCountryValue(c, locale).trim();
      if(!cList.contains(country)){
        cList.add(country);
        defaultCountries.add(new LabelValueBean(country,c));
      }
      for(int j=0; j<regions.length;j++){
        String r = regions[j];
        String region = "";
        try{
          r = r.substring(r.indexOf(":")+1);
          region = geoUtil.getRegionValue(c,r, locale).trim();
          if(!rList.contains(region)){
            rList.add(region);
            defaultRegions.add(new LabelValueBean(country+"."+region, c+":"+r));
          }
        }catch(MissingResourceException e){
          // regions without a label for this country are skipped
        }
        
        
      }
    }
   }

  /**
   * For each country code, collects every code at any depth under its regions element, as
   * countrycode:regioncode. The country code is put inside double quotes in the XPath. On any
   * exception the error is logged and null is returned.
   */
  public String[] getSelectedRegions(JXPathContext context, String[] countries){
    List regions = new ArrayList();
    String[] sRegions = null;
    try{
      
      for(int i =0; i<countries.length; i++){

        String cCode = countries[i];
        
        String path = "capabilities/territories/countries/country[code=\""+cCode+"\"]/regions//code";
        
        Iterator it =  context.iterate(path);
        
        while(it.hasNext()){
          String code = (String)it.next();
          regions.add(cCode+":"+code);
        }
      }

      sRegions = new String[regions.size()];
      regions.toArray(sRegions);
    }catch(Exception e){
      log.error("",e);
    }
    return sRegions;
  }
  
  /**
   * Returns every country code anywhere under capabilities, in document order with duplicates
   * kept, or null if iteration fails.
   */
  public String[] getSelectedCountries(JXPathContext context){
    
    List countries = new ArrayList();
    String[] sCountries = null;
    try{
      Iterator it =  context.iterate("capabilities//country/code");
      
      while(it.hasNext()){
        String code = (String)it.next();
        countries.add(code);
      }
      
      sCountries = new String[countries.size()];
      countries.toArray(sCountries);
    }catch(Exception e){
      log.error("",e);
    }
    return sCountries;
  }
  
  public Collection getDefaultCountries() {
    // An empty list triggers a load. On failure the error is logged and the list is returned as it
    // stands, so the next call tries again.
    if(defaultCountries.size() == 0){
      try{
        loadGeoCollection();
      }catch(Exception e){
        log.error(e);
      }
    }
    return defaultCountries;
  }

  /**
   * One load fills both lists, so whichever getter runs first also prepares the other.
   */
  public Collection getDefaultRegions() {
    if(defaultRegions.size() == 0){
      try{
        loadGeoCollection();
      }catch(Exception e){
        log.error(e);
      }
    }
    return defaultRegions;
  }

  public Locale getLocale() {
    return locale;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }
  
  /**
   * Returning null tells Struts there are no validation errors.
   */
  public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
    return null;
  }
  
  public void reset(ActionMapping mapping, HttpServletRequest request) {
    // Struts calls reset before populating the form on each request, so the locale follows the
    // session's current preference.
    Locale loc = (Locale)request.getSession().getAttribute("preferredLocale");
    setLocale(loc);
  }
}
