<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<p>Connection: <c:out value="${sessionScope.dBconnectionProperties.url}"/> (<c:out value="${sessionScope.dBconnectionProperties['database.version']}"/>)</p>
<jsp:include page="/ui/base/author/geobase/TableList.jsp"/>
</body></html>
