<%-- The console: the header, the menu (pnsTree) beside the page the user works in (pnsMain); the code
     hands other pages of this server in pnsTree and pnsMain. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %><%@ taglib uri="/kms-tags" prefix="kms" %><kms:setLocale/>
<c:set var="base" value="${pageContext.request.contextPath}"/>
<c:set var="server" value="${pageContext.request.scheme}://${header.host}${base}/"/>
<c:set var="tree" value="${base}/menu.struts.Menu.do"/>
<c:if test="${fn:startsWith(param.pnsTree, server) || fn:startsWith(param.pnsTree, base.concat('/'))}"><c:set var="tree" value="${param.pnsTree}"/></c:if>
<c:set var="main" value="${base}/ui/custom/KMSService.jsp"/>
<c:if test="${fn:startsWith(param.pnsMain, server) || fn:startsWith(param.pnsMain, base.concat('/'))}"><c:set var="main" value="${param.pnsMain}"/></c:if>
<html><head><title>kms</title></head>
<frameset rows="60,*">
<frame name="pnsHeader" src="${base}/map.Header.do">
<frameset cols="250,*">
<frame name="pnsTree" src="<c:out value='${tree}'/>">
<frame name="pnsMain" src="<c:out value='${main}'/>">
</frameset>
</frameset>
</html>
