<%-- A WMS table of the geobase (root, folder), made or edited from the server's capabilities: the session's addWMSTable form
     (CreateWMSTableForm, EditWMSTableInit) and the layers the capabilities (dom_capabilities) name. The form goes to
     UpdateWMSTable (an empty answer, in the frame below); the page shown again from the session's form offers the kept layers'
     coordinate systems; then SaveWMSTable writes the table. --%>
<%@ page contentType="text/html; charset=UTF-8" import="org.w3c.dom.*,java.util.*" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %><%
List layers = new ArrayList();
Document capabilities = (Document) session.getAttribute("dom_capabilities");
NodeList names = capabilities == null ? null : capabilities.getElementsByTagName("Name");
for (int i = 0; names != null && i < names.getLength(); i++) {
  if ("Layer".equals(names.item(i).getParentNode().getNodeName())) layers.add(names.item(i).getTextContent());
}
request.setAttribute("layers", layers);
%><c:set var="wms" value="${sessionScope.addWMSTable}"/>
<html><body><h1>WMS table in <c:out value="${param.root}/${param.folder}"/></h1>
<c:if test="${not empty param.error and param.error != 'ok' and param.error != 'null'}"><p>Error: <kms:setLocale/><kms:errors basename="com.obbelio.map.wms.in.LocalStrings"/></p></c:if>
<p>Server: <c:out value="${wms.serverURL}"/></p>
<form method="post" action="${pageContext.request.contextPath}/map.wms.in.struts.UpdateWMSTable.do" target="wmsUpdate">
<p>Name: <input name="fileName" value="<c:out value="${wms.fileName}"/>"></p>
<p>Layers: <c:forEach var="layer" items="${layers}"><input type="checkbox" name="layersName" value="<c:out value="${layer}"/>"<c:forEach var="chosen" items="${wms.layersName}"><c:if test="${chosen == layer}"> checked</c:if></c:forEach>> <c:out value="${layer}"/> </c:forEach></p>
<p>Format: <select name="imageFormat"><c:forEach var="format" items="${wms.imageFormatList}"><option<c:if test="${format == wms.imageFormat}"> selected</c:if>><c:out value="${format}"/></option></c:forEach></select>
Coordinate system: <select name="coordSys"><c:forEach var="coordSys" items="${wms.coordSysList}"><option value="<c:out value="${coordSys.srs}"/>"<c:if test="${coordSys.srs == wms.coordSys}"> selected</c:if>><c:out value="${coordSys.displayValue}"/></option></c:forEach></select></p>
<p>Background colour: <input name="backgroundColor" value="<c:out value="${empty param.backgroundColor ? wms.backgroundColor : param.backgroundColor}"/>">
<input type="checkbox" name="transparent" value="true"<c:if test="${wms.transparent}"> checked</c:if>> transparent</p>
<input type="submit" value="Keep"></form>
<iframe name="wmsUpdate" width="1" height="1"></iframe>
<c:url var="kept" value="/ui/base/geobase/WMSTableService.jsp"><c:param name="root" value="${param.root}"/><c:param name="folder" value="${param.folder}"/></c:url>
<p><a href="${kept}">The kept layers' coordinate systems</a></p>
<c:url var="save" value="/map.wms.in.struts.SaveWMSTable.do"><c:param name="root" value="${param.root}"/><c:param name="folder" value="${param.folder}"/></c:url>
<p><a href="${save}">Save the table</a></p>
</body></html>
