<%-- Thematic wizard: a new theme on one layer of the map, straight to its fields: forwards to the wizard's XPInit, which reads the map, the layer and its table from the request's attributes. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%
  request.setAttribute("mapInstanceKey", request.getParameter("mapInstanceKey"));
  request.setAttribute("layerID", request.getParameter("layerID"));
  request.setAttribute("tableName", request.getParameter("tableName"));
%><jsp:forward page="/servlet/tools.themes.server./XPInit"/>
