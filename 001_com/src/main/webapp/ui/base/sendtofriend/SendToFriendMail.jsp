<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><body>
<p>${fn:escapeXml(param.namefrom)} (${fn:escapeXml(param.mailfrom)}) sends you this map:</p>
<%-- the text comes as HTML: the navigator's e-mail escapes it and marks its lines with <br> --%>
<p>${param.mailtext}</p>
<p><img src="cid:${empty param.cid ? '23abc@pc27' : fn:escapeXml(param.cid)}" alt="map"></p>
<p><a href="${fn:escapeXml(param.www)}">${fn:escapeXml(param.webname)}</a></p>
</body></html>
