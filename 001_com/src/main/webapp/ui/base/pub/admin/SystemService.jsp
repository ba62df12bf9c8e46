<%-- The system part of the console: the way to its pages, as the menu lists them. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="/kms-tags" prefix="kms" %><kms:setLocale/>
<html><body>
<h1>System</h1>
<ul>
<li><a href="userGroup/UserGroupService.jsp">Users and groups</a></li>
<li><a href="../../admin/maintenance/MaintenanceService.jsp">Maintenance</a></li>
<li><a href="../../admin/statsService.jsp">Statistics</a></li>
<li><a href="../../admin/ParametersService.jsp">Settings</a></li>
<li><a href="MIConnectionService.jsp">Database connections</a></li>
<li><a href="../../edit/CustomMapSymbolsService.jsp">Custom map symbols</a></li>
<li><a href="../../admin/geocoder/ServerListService.jsp">Geocoding</a></li>
<li><a href="../../admin/lucene/ReindexingService.jsp">Reindexing</a></li>
<li><a href="../../admin/wms/in/ServerListService.jsp">WMS servers</a></li>
</ul>
</body></html>
