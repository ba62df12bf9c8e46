<%-- The find tool's results, in the find window's results frame: the document of the features (or addresses) found, as the search
     left it in the session, shown through the stylesheets that the search names beside this page (xslFile: the list, each one
     leading to its zoom in the window's zoom frame; xslToolTips: each one's details). An address is shown at the map's zoom unless
     its search's options (which its form carried) set one (ZoomTo). The features or addresses found come result.number a page (find.properties): the search,
     run again from firstFeatureIndex, leads to the next page while more were found (its count, howManyFeature, goes one past the
     page's end), and back. --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.net.URLEncoder,javax.xml.transform.Transformer,javax.xml.transform.TransformerFactory,javax.xml.transform.dom.DOMSource,javax.xml.transform.stream.StreamResult,javax.xml.transform.stream.StreamSource,org.w3c.dom.Document,com.obbelio.map.server.MapStore,com.obbelio.map.server.MapWrapper,com.zalberio.unit.UnitFactory,com.obbelio.map.tools.find.AdvancedSearchElement,com.obbelio.map.tools.find.geocoder.AddressSearchElement,java.util.ResourceBundle,org.apache.commons.lang.StringEscapeUtils" %><%
  Document result = (Document) session.getAttribute("xmlSearchResult");
  String mapInstanceKey = request.getParameter("mapInstanceKey");
  MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey, session);
  mapWrapper.getMapJ().setDistanceUnits(UnitFactory.createLinearUnit(mapWrapper.getWorkspace().getGeoset().getDisplayDistanceUnit()));
%><html><head><title>Found</title></head><body>
<% if (result != null) {
     for (String xsl : new String[] {request.getParameter("xslFile"), request.getParameter("xslToolTips")}) {
       Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(application.getResource("/ui/base/pub/find/" + xsl).toString()));
       transformer.setParameter("zoomTo", request.getContextPath() + "/map.tools.find.ZoomTo.do?mapInstanceKey=" + URLEncoder.encode(mapInstanceKey, "UTF-8"));
       transformer.setParameter("zoom", String.valueOf(mapWrapper.getMapJ().getZoom()));
       transformer.transform(new DOMSource(result), new StreamResult(out));
     }
   }
   String again = null;
   if ("advancedSearch".equals(request.getParameter("type"))) {
     AdvancedSearchElement search = (AdvancedSearchElement) session.getAttribute("advancedSearch");
     again = request.getContextPath() + "/map.tools.find.AdvancedSearch.do?mapInstanceKey=" + URLEncoder.encode(mapInstanceKey, "UTF-8")
         + "&searchMode=" + URLEncoder.encode(search.getSearchMode(), "UTF-8") + "&searchValue=" + URLEncoder.encode(search.getSearchValue(), "UTF-8");
     for (String field : search.getFieldsNameSelect()) {
       again += "&fieldsNameSelect=" + URLEncoder.encode(field, "UTF-8");
     }
   }
   if ("addressSearch".equals(request.getParameter("type"))) {
     AddressSearchElement search = (AddressSearchElement) session.getAttribute("addressSearch");
     again = request.getContextPath() + "/map.tools.find.geocoder.AddressSearch.do?mapInstanceKey=" + URLEncoder.encode(mapInstanceKey, "UTF-8")
         + "&description=" + URLEncoder.encode(search.getDescription(), "UTF-8");
     String[] names = {"address", "address2", "city", "postalCode", "province", "country"};
     String[] values = {search.getAddress(), search.getAddress2(), search.getCity(), search.getPostalCode(), search.getProvince(), search.getCountry()};
     for (int i = 0; i < names.length; i++) {
       again += values[i] == null ? "" : "&" + names[i] + "=" + URLEncoder.encode(values[i], "UTF-8");
     }
     again += "&zoom=" + search.getZoom() + "&zoomActive=" + search.isZoomActive() + "&enabledRendition=" + search.isEnabledRendition()
         + "&rendition=" + URLEncoder.encode(search.getRendition(), "UTF-8");
   }
   if (again != null) {
     int first = Integer.parseInt(request.getParameter("firstFeatureIndex"));
     int perPage = Integer.parseInt(ResourceBundle.getBundle("com.obbelio.map.tools.find.find").getString("result.number"));
     if (first > 0) { %><a href="<%= StringEscapeUtils.escapeHtml(again + "&firstFeatureIndex=" + (first - perPage)) %>">previous</a> <% }
     if (Integer.parseInt(request.getParameter("howManyFeature")) > first + perPage) { %><a href="<%= StringEscapeUtils.escapeHtml(again + "&firstFeatureIndex=" + (first + perPage)) %>">next</a><% }
   } %>
</body></html>
