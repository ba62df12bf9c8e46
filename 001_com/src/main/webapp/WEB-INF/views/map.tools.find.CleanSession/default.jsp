<%-- The find tool: the style chosen for the features found. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><p>Style of the features found: <span id="rendition"><c:out value="${param.rendition}"/></span></p>
<a href="${pageContext.request.contextPath}/ui/base/pub/find/Find.jsp?mapInstanceKey=<c:out value="${searchOption.mapInstanceKey}"/>&amp;optionType=<c:out value="${param.optionType}"/>">find</a></body></html>
