<%-- Where WSSampleCheckFilter forwards when checking the project WORLD or a sample fails (exception). --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<p class="error">The sample could not run: <c:out value="${exception}"/></p>
<p><a href="${pageContext.request.contextPath}/ui/base/pub/samplesws/index.jsp">Samples</a></p>
</body></html>
