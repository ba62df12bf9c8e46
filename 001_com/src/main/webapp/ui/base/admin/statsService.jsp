<%-- Statistics: the reports of the hits and of the disk space. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="/kms-tags" prefix="kms" %><kms:setLocale/>
<html><body>
<h1>Statistics</h1>
<ul>
<li><a href="DatabaseLogsService.jsp?include=Hits">Map hits</a></li>
<li><a href="../pub/admin/NavHitLog.do?group=2">Navigator hits</a></li>
<li><a href="DatabaseLogsService.jsp?include=HDSpace">Disk space</a></li>
</ul>
</body></html>
