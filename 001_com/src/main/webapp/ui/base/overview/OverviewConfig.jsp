<%-- The end of the overview tool's configuration (UpdateOverviewConfig): error is ok or fail. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %><html><body>
<p id="result"><c:out value="${param.workspaceKey}"/>:</p><kms:setLocale/><kms:error/>
</body></html>
