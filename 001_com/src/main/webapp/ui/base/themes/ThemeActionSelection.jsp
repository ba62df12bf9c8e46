<%-- Thematic wizard: what to do with the chosen layer: a new theme on its table, or change or remove one of its themes. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.server.MapStore,com.obbelio.map.om.*,com.obbelio.map.tools.themes.server.ThematicInfos,java.util.ArrayList" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%
  ThematicInfos infos = (ThematicInfos) session.getAttribute("thematicInfos");
  Geoset geoset = MapStore.getMapWrapper(infos.getMapInstanceKey(), session).getWorkspace().getGeoset();
  LayerInterface layer = geoset.findLayerByID(infos.getLayerID());
  LayerInterface table = layer instanceof ThemeLayer ? ((ThemeLayer) layer).getParent() : layer;
  ArrayList themes = new ArrayList();
  for (int i = 0; i < geoset.size(); i++) {
    if (geoset.layerAt(i) instanceof ThemeLayer && ((ThemeLayer) geoset.layerAt(i)).getParent() == table) {
      themes.add(geoset.layerAt(i));
    }
  }
  request.setAttribute("table", table);
  request.setAttribute("themes", themes);
%><p class="layer"><c:out value="${table.name}"/></p>
<ul class="actions"><li><a href="FieldsTableList?layerID=${table.layerID}">new theme</a></li>
<c:forEach var="theme" items="${themes}"><li><c:out value="${theme.themeName}"/>
 <a href="LoadThemeForModification?mapInstanceKey=<c:out value="${thematicInfos.mapInstanceKey}"/>&amp;layerID=${theme.layerID}">modify</a>
 <a href="RemoveThematic?mapInstanceKey=<c:out value="${thematicInfos.mapInstanceKey}"/>&amp;layerID=${theme.layerID}">remove</a></li></c:forEach>
</ul>
