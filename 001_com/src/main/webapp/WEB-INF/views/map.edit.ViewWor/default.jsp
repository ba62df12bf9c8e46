<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- the texts come as HTML (<pre> blocks) from the action --%>
<html><head><title>Workspace</title></head><body>
<div id="wor">${worText}</div>
<c:if test="${hasInitialWor}"><div id="initialWor">${initialWorText}</div></c:if>
</body></html>
