<%-- The console: the header, the menu (pnsTree) beside the page the user works in (pnsMain); the code
     hands the pages to frame in pnsTree and pnsMain. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %><kms:setLocale/>
<c:set var="base" value="${pageContext.request.contextPath}"/>
<c:set var="tree" value="${empty param.pnsTree ? base.concat('/menu.struts.Menu.do') : param.pnsTree}"/>
<c:set var="main" value="${empty param.pnsMain ? base.concat('/ui/custom/KMSService.jsp') : param.pnsMain}"/>
<html><head><title>kms</title></head>
<frameset rows="60,*">
<frame name="pnsHeader" src="${base}/map.Header.do">
<frameset cols="250,*">
<frame name="pnsTree" src="<c:out value='${tree}'/>">
<frame name="pnsMain" src="<c:out value='${main}'/>">
</frameset>
</frameset>
</html>
