<%-- The find tool's results, in the find window's results frame: the document of the features (or addresses) found, as the search
     left it in the session, shown through the stylesheets that the search names beside this page (xslFile: the list, each one
     leading to its zoom in the window's zoom frame; xslToolTips: each one's details). An address keeps the map's zoom. The features
     found come result.number a page (find.properties): the search, run again from firstFeatureIndex, leads to the next page while
     more were found (its count, howManyFeature, goes one past the page's end), and back. --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.net.URLEncoder,javax.xml.transform.Transformer,javax.xml.transform.TransformerFactory,javax.xml.transform.dom.DOMSource,javax.xml.transform.stream.StreamResult,javax.xml.transform.stream.StreamSource,org.w3c.dom.Document,com.obbelio.map.server.MapStore,com.obbelio.map.server.MapWrapper,com.zalberio.unit.UnitFactory,com.obbelio.map.tools.find.AdvancedSearchElement,java.util.ResourceBundle,org.apache.commons.lang.StringEscapeUtils" %><%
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
   if ("advancedSearch".equals(request.getParameter("type"))) {
     AdvancedSearchElement search = (AdvancedSearchElement) session.getAttribute("advancedSearch");
     int first = Integer.parseInt(request.getParameter("firstFeatureIndex"));
     int perPage = Integer.parseInt(ResourceBundle.getBundle("com.obbelio.map.tools.find.find").getString("result.number"));
     String again = request.getContextPath() + "/map.tools.find.AdvancedSearch.do?mapInstanceKey=" + URLEncoder.encode(mapInstanceKey, "UTF-8")
         + "&searchMode=" + URLEncoder.encode(search.getSearchMode(), "UTF-8") + "&searchValue=" + URLEncoder.encode(search.getSearchValue(), "UTF-8");
     for (String field : search.getFieldsNameSelect()) {
       again += "&fieldsNameSelect=" + URLEncoder.encode(field, "UTF-8");
     }
     if (first > 0) { %><a href="<%= StringEscapeUtils.escapeHtml(again + "&firstFeatureIndex=" + (first - perPage)) %>">previous</a> <% }
     if (Integer.parseInt(request.getParameter("howManyFeature")) > first + perPage) { %><a href="<%= StringEscapeUtils.escapeHtml(again + "&firstFeatureIndex=" + (first + perPage)) %>">next</a><% }
   } %>
</body></html>
