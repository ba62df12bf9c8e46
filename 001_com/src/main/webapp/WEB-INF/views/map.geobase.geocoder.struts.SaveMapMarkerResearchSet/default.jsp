<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><p>Research set <c:out value="${sessionScope.mapMarkerForm.mapMarkerServer.serverName}"/> saved in <c:out value="${param.root}/${param.folder}"/>: <c:out value="${param.error}"/></p></body></html>
