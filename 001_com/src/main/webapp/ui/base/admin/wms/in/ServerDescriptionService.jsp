<%-- A WMS server of the administrator (the session's wmsServer, by GetCapabilitiesServerDescription or a refused
     UpdateServer): its description and address, saved by UpdateServer, and why it was refused. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %>
<c:set var="server" value="${sessionScope.wmsServer}"/>
<html><body><h1>WMS server</h1>
<c:if test="${param.error == 'fail'}"><p>Error: <kms:errors basename="com.obbelio.map.wms.in.LocalStrings"/></p></c:if>
<form method="post" action="${pageContext.request.contextPath}/map.wms.in.struts.UpdateServer.do">
<c:if test="${not empty param.id}"><input type="hidden" name="id" value="<c:out value="${param.id}"/>"></c:if>
<p>Description: <input name="description" value="<c:out value="${server.description}"/>"></p>
<p>Address: <input name="url" size="60" value="<c:out value="${server.url}"/>"></p>
<input type="submit" value="Save"></form>
<p><a href="${pageContext.request.contextPath}/ui/base/admin/wms/in/ServerListService.jsp">WMS servers</a></p>
</body></html>
