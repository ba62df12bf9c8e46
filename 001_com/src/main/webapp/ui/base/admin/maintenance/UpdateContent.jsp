<%-- The update file's form (map.system.maintenance.struts.UpdateKMS, verifyUpdateFile), with the error of the last try. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %>
<kms:setLocale/><kms:error/>
<form method="post" enctype="multipart/form-data" action="${pageContext.request.contextPath}/map.system.maintenance.struts.UpdateKMS.do?operation=verifyUpdateFile">
<input type="file" name="updateFile"/><input type="submit" value="Verify"/>
</form>
