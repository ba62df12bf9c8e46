<%-- The hotlink tool: the link of the feature clicked. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><a id="hotlink" href="<c:out value="${param.url}"/>"><c:out value="${param.url}"/></a></body></html>
