<%-- The capture XY tool's page: the longitude and latitude of the point clicked. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>XY</title></head><body>
<p>X <span id="x"><c:out value="${param.x}"/></span> Y <span id="y"><c:out value="${param.y}"/></span></p>
</body></html>
