<%-- The find tool, in a window of its own that the navigator opened: the project's search options are put in the session, and the
     form searches the chosen fields ("layerID:column index") of the searchable layers for a value; when the project's address search is
     used, its form geocodes an address with the project's research set (its description), in one of the set's regions (the first
     when the province isn't asked), asking the fields that its set-up asks, under their labels. The results show in the results
     frame, and a zoom's answer, in the zoom frame, redraws the map of the navigator that opened this window; the style link opens
     the style selector on the mark's style. --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.obbelio.map.om.Geoset,com.obbelio.map.om.TableLayer,com.obbelio.map.om.TableColumn,com.obbelio.map.server.MapStore,com.obbelio.map.server.MapWrapper,com.obbelio.map.tools.find.AdvancedSearchElement,com.obbelio.map.tools.find.FindMapToolInfo,com.obbelio.map.tools.find.FindObjectsFactory,com.obbelio.map.tools.find.SearchElement,com.obbelio.map.tools.find.geocoder.AddressSearchElement,com.obbelio.map.tools.find.geocoder.AddressSearchUI,com.obbelio.jsptags.SetLocaleTag,org.apache.struts.util.LabelValueBean,org.apache.commons.lang.StringEscapeUtils,com.zalberio.mapj.FeatureLayer" %>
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
  session.setAttribute("searchOption", option);
  session.setAttribute("optionType", "AdvancedSearchElementOption");
  Geoset geoset = mapWrapper.getWorkspace().getGeoset();
  AddressSearchElement address = (AddressSearchElement) FindObjectsFactory.getSearchElement(mapWrapper.getWorkspace().getKey(), new AddressSearchElement(), 1);
  address.setLocale((java.util.Locale) session.getAttribute("preferredLocale"));
  // the options of the zoom to an address found (an address search's searchOption): its set-up's zoom, when set, and mark
  address.setZoomActive(address.getZoom() != -1);
  session.setAttribute("AddressSearchElementOption", address);
%>
<html><body>
<form action="../../../../map.tools.find.AdvancedSearch.do" method="post" target="results">
<input type="hidden" name="mapInstanceKey" value="<%= StringEscapeUtils.escapeHtml(mapInstanceKey) %>"/>
<% for (int i = 0; i < geoset.size(); i++) { if (geoset.layerAt(i) instanceof TableLayer) {
     List<TableColumn> columns = AdvancedSearchElement.getColumnList((TableLayer) geoset.layerAt(i), mapWrapper, FindMapToolInfo.class, true);
     for (TableColumn column : columns) { %>
<label><input type="checkbox" name="fieldsNameSelect" value="<%= geoset.layerAt(i).getLayerID() %>:<%= ((FeatureLayer) mapWrapper.getMapJ().getLayers().get(geoset.layerAt(i).getLayerID() + "")).getTableInfo().getColumnIndex(column.getName()) %>"/><%= StringEscapeUtils.escapeHtml(geoset.layerAt(i).getName() + "." + column.getName()) %></label>
<% } } } %>
<select name="searchMode"><option>equals</option><option>contains</option></select>
<input type="text" name="searchValue"/><input type="submit"/>
</form>
<form action="../../../../map.tools.find.UpdateSearchOption.do" method="post">
<input type="hidden" name="mapInstanceKey" value="<%= StringEscapeUtils.escapeHtml(mapInstanceKey) %>"/><input type="hidden" name="optionType" value="AdvancedSearchElementOption"/>
<input type="hidden" name="rendition" value="<%= StringEscapeUtils.escapeHtml(option.getRendition()) %>"/>
<label><input type="checkbox" name="zoomActive" value="true"<%= option.isZoomActive() ? " checked" : "" %>/>zoom to <%= option.getZoom() %></label>
<label><input type="checkbox" name="enabledRendition" value="true"<%= option.isEnabledRendition() ? " checked" : "" %>/>mark</label><input type="submit" value="options"/>
<a href="../../../../map.tools.find.PrepareStyleSelector.do?optionType=AdvancedSearchElementOption&amp;mapInstanceKey=<%= StringEscapeUtils.escapeHtml(java.net.URLEncoder.encode(mapInstanceKey, "UTF-8")) %>">style</a>
</form>
<% if (address.isSearchElementActive()) {
     AddressSearchUI ui = (AddressSearchUI) FindObjectsFactory.getSearchUI(mapWrapper.getWorkspace().getKey(), AddressSearchElement.class.getName(), SetLocaleTag.processLocale(request));
     String[] names = {"address", "address2", "city", "postalCode"};
     String[] labels = {ui.getAddress(), ui.getAddress2(), ui.getCity(), ui.getPostalCode()};
     boolean[] asked = {ui.isAddressActive(), ui.isAddress2Active(), ui.isCityActive(), ui.isPostalCodeActive()}; %>
<form action="../../../../map.tools.find.geocoder.AddressSearch.do" method="post" target="results"><%= StringEscapeUtils.escapeHtml(ui.getTabName()) %>
<input type="hidden" name="mapInstanceKey" value="<%= StringEscapeUtils.escapeHtml(mapInstanceKey) %>"/><input type="hidden" name="description" value="<%= StringEscapeUtils.escapeHtml(address.getDescription()) %>"/><input type="hidden" name="firstFeatureIndex" value=""/>
<% for (int i = 0; i < names.length; i++) { if (asked[i]) { %><label><%= StringEscapeUtils.escapeHtml(labels[i]) %> <input type="text" name="<%= names[i] %>"/></label> <% } } %>
<% if (ui.isProvinceActive()) { %><label><%= StringEscapeUtils.escapeHtml(ui.getProvince()) %> <select name="province"><% for (Object region : address.getDefaultRegions()) { %><option value="<%= StringEscapeUtils.escapeHtml(((LabelValueBean) region).getValue()) %>"><%= StringEscapeUtils.escapeHtml(((LabelValueBean) region).getLabel()) %></option><% } %></select></label><% } else { for (Object region : address.getDefaultRegions()) { %><input type="hidden" name="province" value="<%= StringEscapeUtils.escapeHtml(((LabelValueBean) region).getValue()) %>"/><% break; } } %>
<% if (ui.isCountryActive()) { %><label><%= StringEscapeUtils.escapeHtml(ui.getCountry()) %> <select name="country"><% for (Object country : address.getDefaultCountries()) { %><option value="<%= StringEscapeUtils.escapeHtml(((LabelValueBean) country).getValue()) %>"><%= StringEscapeUtils.escapeHtml(((LabelValueBean) country).getLabel()) %></option><% } %></select></label><% } %>
<input type="submit" value="<%= StringEscapeUtils.escapeHtml(ui.getButtonName()) %>"/>
</form>
<% } %>
<iframe name="results" width="480" height="240"></iframe><iframe name="zoom" width="0" height="0"></iframe>
</body></html>
