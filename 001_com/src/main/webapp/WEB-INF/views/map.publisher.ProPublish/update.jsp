<%-- The publisher opened from the desktop on the workspace file given (workspace), its first steps done, to update a
     project: first the projects the user may update (WorkspacesUpdatableListCommand), then the publisher on the one
     chosen, its key handed to the applet as workspaceUpdated. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:choose><c:when test="${not empty param.workspaceUpdated}"><jsp:include page="/ui/base/publisher/Publisher.jsp"/></c:when>
<c:otherwise><jsp:useBean id="updatable" class="com.obbelio.map.publisher.server.WorkspacesUpdatableListCommand"/><jsp:setProperty name="updatable" property="principal" value="${sessionScope['user.principal']}"/>
<html><head><title>Publisher</title></head><body><h1>Project to update</h1>
<form method="get" action="${pageContext.request.contextPath}/map.publisher.ProPublish.do"><input type="hidden" name="workspace" value="<c:out value="${param.workspace}"/>"><input type="hidden" name="update" value="true">
<c:forEach var="workspace" items="${updatable.workspaces}"><p><label><input type="radio" name="workspaceUpdated" value="<c:out value="${workspace.key}"/>"> <c:out value="${workspace.title}"/></label></p>
</c:forEach><p><input type="submit" value="Update"></p></form>
</body></html>
</c:otherwise></c:choose>
