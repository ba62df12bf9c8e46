<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><p>Saved: <c:out value="${sessionScope.mapMarkerForm.mapMarkerServer.serverName}"/></p></body></html>
