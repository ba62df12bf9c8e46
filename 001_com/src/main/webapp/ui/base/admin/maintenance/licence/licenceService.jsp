<%-- The server's licence (InfoUtil's installed state) and the activation file's form
     (map.system.maintenance.licence.struts.AddNewLicence). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.util.InfoUtil" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %><kms:setLocale/><%
pageContext.setAttribute("licence", InfoUtil.getInfoBean());
%>
<html><body>
<h1>Licence</h1>
<c:choose>
<c:when test="${empty licence || !licence.valid}"><p class="error">This server is not licensed.</p></c:when>
<c:when test="${licence.expired}"><p class="error">The licence of this server has expired.</p></c:when>
<c:otherwise><p>This server is licensed.</p></c:otherwise>
</c:choose>
<form method="post" enctype="multipart/form-data" action="${pageContext.request.contextPath}/map.system.maintenance.licence.struts.AddNewLicence.do">
<label>Activation file <input type="file" name="fileActivation"></label> <input type="submit" value="Activate">
</form>
</body></html>
