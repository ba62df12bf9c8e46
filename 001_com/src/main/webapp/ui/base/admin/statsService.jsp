<%-- Statistics: the reports of the hits, of the disk space and of the operations (ParseLog). --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="/kms-tags" prefix="kms" %><kms:setLocale/>
<html><body>
<h1>Statistics</h1>
<ul>
<li><a href="DatabaseLogsService.jsp?include=Hits">Map hits</a></li>
<li><a href="../pub/admin/NavHitLog.do?group=2">Navigator hits</a></li>
<li><a href="DatabaseLogsService.jsp?include=HDSpace">Disk space</a></li>
<li><a href="../../../map.log.ParseLog.do">Operations</a></li>
</ul>
</body></html>
