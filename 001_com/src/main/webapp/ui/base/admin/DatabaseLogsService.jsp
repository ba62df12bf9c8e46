<%-- The logs kept in the database: include=Hits the map hits (pnsMapHits) by group and geobase,
     include=HDSpace the disk space of the geobase folders (pnsHDSpace). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.db.StatsDataSource,java.sql.*,java.util.*" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %><kms:setLocale/><%
boolean hits = !"HDSpace".equals(request.getParameter("include"));
String sql = hits ? "SELECT groupName, geobaseName, COUNT(*), SUM(hitValue) FROM pnsMapHits GROUP BY groupName, geobaseName ORDER BY groupName, geobaseName"
    : "SELECT logDate, groupName, geobaseName, directory, occupiedHDSpace, occupiedMinHDSpace, occupiedMaxHDSpace FROM pnsHDSpace ORDER BY logDate DESC, groupName, geobaseName";
List<List<Object>> rows = new ArrayList<List<Object>>();
try (Connection db = StatsDataSource.getDataSource().getConnection(); PreparedStatement st = db.prepareStatement(sql); ResultSet rs = st.executeQuery()) {
  while (rs.next()) {
    List<Object> row = new ArrayList<Object>();
    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.add(rs.getObject(i));
    rows.add(row);
  }
}
pageContext.setAttribute("rows", rows);
pageContext.setAttribute("hits", hits);
%>
<html><body>
<h1><c:out value="${hits ? 'Map hits' : 'Disk space'}"/></h1>
<table>
<c:choose><c:when test="${hits}"><tr><th>Group</th><th>Geobase</th><th>Maps</th><th>Hits</th></tr></c:when>
<c:otherwise><tr><th>Date</th><th>Group</th><th>Geobase</th><th>Folder</th><th>Space</th><th>Minimum</th><th>Maximum</th></tr></c:otherwise></c:choose>
<c:forEach var="row" items="${rows}"><tr><c:forEach var="cell" items="${row}"><td><c:out value="${cell}"/></td></c:forEach></tr></c:forEach>
</table>
</body></html>
