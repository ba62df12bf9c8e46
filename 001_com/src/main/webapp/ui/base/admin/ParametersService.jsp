<%-- The server's settings file under filesHome (WEB-INF/classes/config.properties): update, add, delete,
     reset to the defaults (servlet/Admin/UpdatePNSParameters, AddPNSParameter, DeletePNSParameters,
     ResetPNSParameters). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.util.Tools,java.io.*,java.util.*" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %><kms:setLocale/><%
Properties settings = new Properties();
File file = new File(Tools.getString("filesHome") + "/WEB-INF/classes/config.properties");
if (file.exists()) {
  try (InputStream in = new FileInputStream(file)) { settings.load(in); }
}
pageContext.setAttribute("settings", new TreeMap<Object, Object>(settings));
%><c:set var="admin" value="${pageContext.request.contextPath}/servlet/Admin"/>
<html><body>
<h1>Settings</h1>
<c:if test="${param.error == 'ok'}"><p class="success">The settings are saved.</p></c:if>
<c:if test="${param.error == 'fail'}"><p class="error">The settings are not saved.</p></c:if>
<form method="post" action="${admin}/UpdatePNSParameters">
<table><c:forEach var="s" items="${settings}">
<tr><td><c:out value="${s.key}"/></td><td><input name="param_<c:out value='${s.key}'/>" value="<c:out value='${s.value}'/>"></td></tr>
</c:forEach></table>
<input type="submit" value="Save">
</form>
<form method="post" action="${admin}/DeletePNSParameters">
<c:forEach var="s" items="${settings}"><label><input type="checkbox" name="param" value="<c:out value='${s.key}'/>"> <c:out value="${s.key}"/></label> </c:forEach>
<input type="submit" value="Delete">
</form>
<form method="post" action="${admin}/AddPNSParameter"><label>Name <input name="newName"></label> <label>Value <input name="newValue"></label> <input type="submit" value="Add"></form>
<form method="post" action="${admin}/ResetPNSParameters"><input type="submit" value="Reset to the defaults"></form>
</body></html>
