<%-- The server's update: an update file is verified, then installed. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="/kms-tags" prefix="kms" %><kms:setLocale/>
<html><body>
<h1>Update</h1>
<jsp:include page="UpdateContent.jsp"/>
</body></html>
