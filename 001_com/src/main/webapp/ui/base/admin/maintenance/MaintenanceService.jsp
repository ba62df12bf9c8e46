<%-- Maintenance: the licence, the updates and their history. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="/kms-tags" prefix="kms" %><kms:setLocale/>
<html><body>
<h1>Maintenance</h1>
<ul>
<li><a href="licence/licenceService.jsp">Licence</a></li>
<li><a href="UpdateService.jsp">Update</a></li>
<li><a href="HistoryAction.do?operation=readHistory">History</a></li>
</ul>
</body></html>
