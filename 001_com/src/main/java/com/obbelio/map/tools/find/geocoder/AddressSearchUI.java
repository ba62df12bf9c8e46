/*
 * Wizard form that configures an address search: for each of six address fields it keeps a value
 * and an "active" flag. reset clears all six flags before Struts fills the form, so a checkbox
 * that is not submitted reads as false. save first runs SearchUI's save, then writes each value
 * and flag as a workspace property under the AddressSearchElement class name and persists them.
 */
package com.obbelio.map.tools.find.geocoder;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.tools.find.Constants;
import com.obbelio.map.tools.find.wizard.SearchUI;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMapping;

public class AddressSearchUI extends SearchUI implements Constants{
  private static final Log log = LogFactory.getLog(AddressSearchUI.class);
  /**
   * These constants are the key suffixes that save combines with getType().
   */
  public static final String ADDRESS = "address";
  private String address;
  private boolean addressActive = false;
  public static final String ADDRESS2 = "address2";
  private String address2;
  private boolean address2Active = false;
  public static final String POSTAL_CODE = "postal_code";
  private String postalCode;
  private boolean postalCodeActive = false;
  public static final String PROVINCE = "province";
  private String province;
  private boolean provinceActive = false;
  public static final String COUNTRY = "country";
  private String country;
  private boolean countryActive = false;
  public static final String CITY = "city";
  private String city;
  private boolean cityActive = false;
  private String type;
  
  public AddressSearchUI(){
    // Passes AddressSearchElement's class name to SearchUI, the same name getType returns.
    super(new AddressSearchElement().getClass().getName());
    
  }
  
  public void reset(ActionMapping mapping, HttpServletRequest request) {
    setAddress2Active(false);
    setAddressActive(false);
    setPostalCodeActive(false);
    setProvinceActive(false);
    setCountryActive(false);
    setCityActive(false);
  }
  
  /**
   * The workspace is looked up by workspaceKey, so that field must be set before save is called.
   */
  public void save(){
    super.save();
    Workspace wor = null;
    try{
      wor = ServerWorkspaceFactory.get(workspaceKey);
    }catch(Exception e){
      log.error("", e);
    }

    // Keys look like "com.obbelio.map.tools.find.geocoder.AddressSearchElement.city".
    wor.setProperty(getType()+"."+ADDRESS, getAddress());
    wor.setProperty(getType()+"."+ADDRESS2, getAddress2());
    wor.setProperty(getType()+"."+POSTAL_CODE, getPostalCode());
    wor.setProperty(getType()+"."+PROVINCE, getProvince());
    wor.setProperty(getType()+"."+COUNTRY, getCountry());
    wor.setProperty(getType()+"."+CITY, getCity());

    // the active flag of each field
    wor.setProperty(getType()+"."+ADDRESS + "active", isAddressActive() + "");
    wor.setProperty(getType()+"."+ADDRESS2 + "active", isAddress2Active() + "");
    wor.setProperty(getType()+"."+POSTAL_CODE + "active", isPostalCodeActive() + "");
    wor.setProperty(getType()+"."+PROVINCE + "active", isProvinceActive() + "");
    wor.setProperty(getType()+"."+COUNTRY + "active", isCountryActive() + "");
    wor.setProperty(getType()+"."+CITY + "active", isCityActive() + "");
    // Persists the properties only after all twelve have been set.
    wor.saveProperties();
  }

  /**
   * This and the next accessors expose fields declared in SearchUI.
   */
  public String getWorkspaceKey() {
    return workspaceKey;
  }

  public void setWorkspaceKey(String workspaceKey) {
    this.workspaceKey = workspaceKey;
  }

  public String getTabName() {
    return tabName;
  }

  public void setTabName(String tabName) {
    this.tabName = tabName;
  }

  public String getButtonName() {
    return buttonName;
  }

  public void setButtonName(String buttonName) {
    this.buttonName = buttonName;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public Locale getLocale() {
    return locale;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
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

  /**
   * The stored type field is ignored; the key prefix is always AddressSearchElement's class name.
   */
  public String getType() {
    return AddressSearchElement.class.getName();
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getCity() {
    return city;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public boolean isAddressActive() {
    return addressActive;
  }

  public void setAddressActive(boolean addressActive) {
    this.addressActive = addressActive;
  }

  public boolean isAddress2Active() {
    return address2Active;
  }

  public void setAddress2Active(boolean address2Active) {
    this.address2Active = address2Active;
  }

  public boolean isPostalCodeActive() {
    return postalCodeActive;
  }

  public void setPostalCodeActive(boolean postalCodeActive) {
    this.postalCodeActive = postalCodeActive;
  }

  public boolean isProvinceActive() {
    return provinceActive;
  }

  public void setProvinceActive(boolean provinceActive) {
    this.provinceActive = provinceActive;
  }

  public boolean isCountryActive() {
    return countryActive;
  }

  public void setCountryActive(boolean countryActive) {
    this.countryActive = countryActive;
  }

  public boolean isCityActive() {
    return cityActive;
  }

  public void setCityActive(boolean cityActive) {
    this.cityActive = cityActive;
  }
}
