<%-- The find tool, in a window of its own that the navigator opened: the project's search options are put in the session, and the
     form searches the chosen fields ("layerID:position among the columns it shows", listed under the aliases AdvancedSearchElement gives) of the searchable layers for a value; when the project's address search is
     used, its form geocodes an address with the project's research set (its description), in one of the set's regions (the first
     when the province isn't asked), asking the fields that its set-up asks, under their labels. The results show in the results
     frame, and a zoom's answer, in the zoom frame, redraws the map of the navigator that opened this window. Each search shows as its
     set-up says (its tab name, its button, whether it is shown). The options form sets the zoom and the mark of one search's zoom (the
     advanced search's, or the address search's through its link: optionType), kept in the session for this map; the style link opens the
     style selector on its mark's style; the address form carries its options to its zoom. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.server.MapStore,com.obbelio.map.server.MapWrapper,com.obbelio.map.tools.find.AdvancedSearchElement,com.obbelio.map.tools.find.FindObjectsFactory,com.obbelio.map.tools.find.SearchElement,com.obbelio.map.tools.find.geocoder.AddressSearchElement,com.obbelio.map.tools.find.geocoder.AddressSearchUI,com.obbelio.map.tools.find.wizard.SearchUI,com.obbelio.jsptags.SetLocaleTag,org.apache.struts.util.LabelValueBean,org.apache.commons.lang.StringEscapeUtils" %>
<%
  String mapInstanceKey = request.getParameter("mapInstanceKey");
  MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey, session);
  // the project's options, unless the user already changed them for this map
  SearchElement option = (SearchElement) session.getAttribute("AdvancedSearchElementOption");
  if (option == null || !mapInstanceKey.equals(option.getMapInstanceKey())) {
    option = FindObjectsFactory.getSearchElement(mapWrapper.getWorkspace().getKey(), new AdvancedSearchElement(), 0);
    option.setMapInstanceKey(mapInstanceKey);
  }
  session.setAttribute("AdvancedSearchElementOption", option);
  AddressSearchElement address = (AddressSearchElement) FindObjectsFactory.getSearchElement(mapWrapper.getWorkspace().getKey(), new AddressSearchElement(), 1);
  address.setLocale((java.util.Locale) session.getAttribute("preferredLocale"));
  // the options of the zoom to an address found, which the address form carries: the user's for this map, else its set-up's zoom,
  // when set, and mark
  SearchElement addressOption = (SearchElement) session.getAttribute("AddressSearchElementOption");
  if (addressOption == null || !mapInstanceKey.equals(addressOption.getMapInstanceKey())) {
    addressOption = address;
    address.setZoomActive(address.getZoom() != -1);
    address.setMapInstanceKey(mapInstanceKey);
  }
  session.setAttribute("AddressSearchElementOption", addressOption);
  SearchUI advanced = FindObjectsFactory.getSearchUI(mapWrapper.getWorkspace().getKey(), AdvancedSearchElement.class.getName(), SetLocaleTag.processLocale(request));
  AddressSearchUI ui = address.isSearchElementActive() ? (AddressSearchUI) FindObjectsFactory.getSearchUI(mapWrapper.getWorkspace().getKey(), AddressSearchElement.class.getName(), SetLocaleTag.processLocale(request)) : null;
  // a search shows, with its options, where the Find settings use it and its set-up shows it
  boolean advancedShown = advanced.isActive() && FindObjectsFactory.getSearchElement(mapWrapper.getWorkspace().getKey(), new AdvancedSearchElement(), 0).isSearchElementActive();
  boolean addressShown = ui != null && ui.isActive();
  // the options form's: the address search's when asked for (or when it is the only search shown), else the advanced search's
  String optionType = addressShown && ("AddressSearchElementOption".equals(request.getParameter("optionType")) || !advancedShown)
      ? "AddressSearchElementOption" : "AdvancedSearchElementOption";
  SearchElement shown = (SearchElement) session.getAttribute(optionType);
  session.setAttribute("optionType", optionType);
%>
<html><body>
<% if (advancedShown) { %>
<form action="../../../../map.tools.find.AdvancedSearch.do" method="post" target="results"><%= StringEscapeUtils.escapeHtml(advanced.getTabName()) %>
<input type="hidden" name="mapInstanceKey" value="<%= StringEscapeUtils.escapeHtml(mapInstanceKey) %>"/>
<% for (Object field : ((AdvancedSearchElement) option).getFieldsName()) { %>
<label><input type="checkbox" name="fieldsNameSelect" value="<%= StringEscapeUtils.escapeHtml(((LabelValueBean) field).getValue()) %>"/><%= StringEscapeUtils.escapeHtml(((LabelValueBean) field).getLabel()) %></label>
<% } %>
<select name="searchMode"><option>equals</option><option>contains</option></select>
<input type="text" name="searchValue"/><input type="submit" value="<%= StringEscapeUtils.escapeHtml(advanced.getButtonName()) %>"/>
</form>
<% } if (advancedShown || addressShown) { %>
<form action="../../../../map.tools.find.UpdateSearchOption.do" method="post">
<input type="hidden" name="mapInstanceKey" value="<%= StringEscapeUtils.escapeHtml(mapInstanceKey) %>"/><input type="hidden" name="optionType" value="<%= optionType %>"/>
<input type="hidden" name="rendition" value="<%= StringEscapeUtils.escapeHtml(shown.getRendition()) %>"/>
<label><input type="checkbox" name="zoomActive" value="true"<%= shown.isZoomActive() ? " checked" : "" %>/>zoom to <%= shown.getZoom() %></label>
<label><input type="checkbox" name="enabledRendition" value="true"<%= shown.isEnabledRendition() ? " checked" : "" %>/>mark</label><input type="submit" value="options"/>
<a href="../../../../map.tools.find.PrepareStyleSelector.do?optionType=<%= optionType %>&amp;mapInstanceKey=<%= StringEscapeUtils.escapeHtml(java.net.URLEncoder.encode(mapInstanceKey, "UTF-8")) %>">style</a>
</form>
<% } if (advancedShown && addressShown) { boolean other = optionType.startsWith("Advanced"); %>
<a href="Find.jsp?mapInstanceKey=<%= StringEscapeUtils.escapeHtml(java.net.URLEncoder.encode(mapInstanceKey, "UTF-8")) %>&amp;optionType=<%= other ? "AddressSearchElementOption" : "AdvancedSearchElementOption" %>"><%= other ? "address options" : "search options" %></a>
<% } %>
<% if (addressShown) {
     String[] names = {"address", "address2", "city", "postalCode"};
     String[] labels = {ui.getAddress(), ui.getAddress2(), ui.getCity(), ui.getPostalCode()};
     boolean[] asked = {ui.isAddressActive(), ui.isAddress2Active(), ui.isCityActive(), ui.isPostalCodeActive()}; %>
<form action="../../../../map.tools.find.geocoder.AddressSearch.do" method="post" target="results"><%= StringEscapeUtils.escapeHtml(ui.getTabName()) %>
<input type="hidden" name="mapInstanceKey" value="<%= StringEscapeUtils.escapeHtml(mapInstanceKey) %>"/><input type="hidden" name="description" value="<%= StringEscapeUtils.escapeHtml(address.getDescription()) %>"/><input type="hidden" name="firstFeatureIndex" value=""/>
<input type="hidden" name="zoom" value="<%= addressOption.getZoom() %>"/><input type="hidden" name="zoomActive" value="<%= addressOption.isZoomActive() %>"/><input type="hidden" name="enabledRendition" value="<%= addressOption.isEnabledRendition() %>"/><input type="hidden" name="rendition" value="<%= StringEscapeUtils.escapeHtml(addressOption.getRendition()) %>"/>
<% for (int i = 0; i < names.length; i++) { if (asked[i]) { %><label><%= StringEscapeUtils.escapeHtml(labels[i]) %> <input type="text" name="<%= names[i] %>"/></label> <% } } %>
<% if (ui.isProvinceActive()) { %><label><%= StringEscapeUtils.escapeHtml(ui.getProvince()) %> <select name="province"><% for (Object region : address.getDefaultRegions()) { %><option value="<%= StringEscapeUtils.escapeHtml(((LabelValueBean) region).getValue()) %>"><%= StringEscapeUtils.escapeHtml(((LabelValueBean) region).getLabel()) %></option><% } %></select></label><% } else { for (Object region : address.getDefaultRegions()) { %><input type="hidden" name="province" value="<%= StringEscapeUtils.escapeHtml(((LabelValueBean) region).getValue()) %>"/><% break; } } %>
<% if (ui.isCountryActive()) { %><label><%= StringEscapeUtils.escapeHtml(ui.getCountry()) %> <select name="country"><% for (Object country : address.getDefaultCountries()) { %><option value="<%= StringEscapeUtils.escapeHtml(((LabelValueBean) country).getValue()) %>"><%= StringEscapeUtils.escapeHtml(((LabelValueBean) country).getLabel()) %></option><% } %></select></label><% } %>
<input type="submit" value="<%= StringEscapeUtils.escapeHtml(ui.getButtonName()) %>"/>
</form>
<% } %>
<iframe name="results" width="480" height="240"></iframe><iframe name="zoom" width="0" height="0"></iframe>
</body></html>
