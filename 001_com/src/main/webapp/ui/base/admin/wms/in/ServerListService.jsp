<%-- The WMS servers that the geobase reads from (pnsWMSServer): add (map.wms.in.struts.UpdateServer),
     details (GetServerDetail), delete (DeleteServer). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.db.StatsDataSource,java.sql.*,java.util.*" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %><kms:setLocale/><%
List<Map<String, Object>> servers = new ArrayList<Map<String, Object>>();
try (Connection db = StatsDataSource.getDataSource().getConnection();
     PreparedStatement st = db.prepareStatement("SELECT id, description, serverURL FROM pnsWMSServer ORDER BY description");
     ResultSet rs = st.executeQuery()) {
  while (rs.next()) {
    Map<String, Object> server = new HashMap<String, Object>();
    server.put("id", rs.getInt(1));
    server.put("description", rs.getString(2));
    server.put("url", rs.getString(3));
    servers.add(server);
  }
}
pageContext.setAttribute("servers", servers);
%><c:set var="wms" value="${pageContext.request.contextPath}/map.wms.in.struts"/>
<html><body>
<h1>WMS servers</h1>
<ul><c:forEach var="s" items="${servers}">
<li><a href="${wms}.GetServerDetail.do?id=${s.id}"><c:out value="${s.description}"/></a> <c:out value="${s.url}"/> <a href="${wms}.DeleteServer.do?id=${s.id}">Delete</a></li>
</c:forEach></ul>
<form method="post" action="${wms}.UpdateServer.do"><label>Description <input name="description"></label> <label>URL <input name="url"></label> <input type="submit" value="Add"></form>
</body></html>
