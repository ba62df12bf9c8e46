<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The navigator's help: each tool the project shows, with its description and help text. --%>
<html><head><title>help</title></head><body>
<dl><c:forTokens var="list" items="navigationItems,toolItems,optionItems,otherItems" delims=","><c:forEach var="tool" items="${mapConfig[list]}">
<dt><c:out value="${tool.mapToolInfo.displayName}"/></dt><dd><c:out value="${tool.mapToolInfo.description}"/> <c:out value="${tool.mapToolInfo.helpText}"/></dd>
</c:forEach></c:forTokens></dl>
</body></html>
