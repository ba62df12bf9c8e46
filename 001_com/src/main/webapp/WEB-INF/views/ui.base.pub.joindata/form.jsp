<%-- The join data wizard (the session's joinDataForm): the data table and the geographic table with their keys, chosen in the
     file dialog (PrepareSelectTabDialog), how they are joined, where the new table is saved (PrepareNewTableSelectFolderDialog);
     Apply makes it, Clean starts again. After Apply or Clean without a map: error and the folder (path). --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="/kms-tags" prefix="kms" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="join" value="${sessionScope.joinDataForm}"/>
<html><body>
<c:if test="${not empty param.error}"><kms:setLocale/><kms:error/><p>Folder: <c:out value="${param.path}"/></p></c:if>
<form method="post" action="${pageContext.request.contextPath}/ui/base/pub/joindata/update.do">
<p>Data table: <input name="descTable" value="<c:out value='${join.descTable}'/>"/>
 key <input name="descTableID" value="<c:out value='${join.descTableID}'/>"/>
 <a href="${pageContext.request.contextPath}/map.tools.joindata.struts.PrepareSelectTabDialog.do?mapInstanceKey=<c:out value='${join.mapInstanceKey}'/>">choose</a></p>
<p>Geographic table: <select name="geoTable"><c:forEach var="table" items="${join.geoTables}" varStatus="at"><option value="<c:out value='${table}'/>"<c:if test="${table == join.geoTable}"> selected</c:if>><c:out value="${join.geoTablesNames[at.index]}"/></option></c:forEach>
<c:if test="${not empty join.geoTable and not join.geoTables.contains(join.geoTable)}"><option value="<c:out value='${join.geoTable}'/>" selected><c:out value="${join.geoTable}"/></option></c:if></select>
 key <input name="geoTableID" value="<c:out value='${join.geoTableID}'/>"/>
 <a href="${pageContext.request.contextPath}/map.tools.joindata.struts.PrepareSelectTabDialog.do?link=1&amp;mapInstanceKey=<c:out value='${join.mapInstanceKey}'/>">choose</a></p>
<p>Join: <c:out value="${join.type}"/> <c:out value="${join.linkType}"/>
 <select name="type"><option value="link">link</option><option value="geocode"<c:if test="${join.type == 'geocode'}"> selected</c:if>>geocode</option></select>
 <select name="linkType"><option value="linkLive">live</option><option value="linkCopy"<c:if test="${join.linkType == 'linkCopy'}"> selected</c:if>>copy</option></select></p>
<p>Save in <c:out value="${join.saveFolder}"/> as <c:out value="${join.layerName}"/>:
 <input name="saveFolder" value="<c:out value='${join.saveFolder}'/>"/>
 <a href="${pageContext.request.contextPath}/map.tools.joindata.struts.PrepareNewTableSelectFolderDialog.do?mapInstanceKey=<c:out value='${join.mapInstanceKey}'/>">choose</a>
 <input name="layerName" value="<c:out value='${join.layerName}'/>"/></p>
<kms:errors basename="com.obbelio.map.tools.joindata.LocalStrings"/>
<input type="submit" value="Update"></form>
<p><a href="${pageContext.request.contextPath}/map.tools.joindata.struts.Apply.do">Make the table</a>
<a href="${pageContext.request.contextPath}/map.tools.joindata.struts.Clean.do">Start again</a>
<a href="${pageContext.request.contextPath}/map.tools.joindata.struts.GotoWizardPublishData.do?mapInstanceKey=<c:out value='${join.mapInstanceKey}'/>" target="_blank">Publish a data file</a></p>
</body></html>
