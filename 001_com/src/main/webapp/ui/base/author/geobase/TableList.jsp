<%-- The tables of a database connection (AutoConnection and ManConnection put dbTableNameList and the access types dbAccessType,
     dbAccessTypeNameList in the session): the table, its query, its access type and its name in the folder go to NewTable. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %><html><body>
<kms:errors basename="com.obbelio.map.geobase.LocalString"/>
<form method="post" action="${pageContext.request.contextPath}/map.geobase.NewTable.do">
<p>Table: <select name="dbTableNameList"><c:forEach var="table" items="${sessionScope.dbTableNameList}"><option><c:out value="${table}"/></option></c:forEach></select></p>
<p>Query: <input type="text" name="query" size="60"></p>
<p>Access: <select name="dbAccessType"><c:forEach var="type" items="${sessionScope.dbAccessType}" varStatus="at"><c:if test="${not at.first}"><option value="<c:out value="${type}"/>"><c:out value="${sessionScope.dbAccessTypeNameList[at.index]}"/></option></c:if></c:forEach></select></p>
<p>Name: <input type="text" name="newMapInfoFileName"></p>
<input type="submit" value="Next"></form>
</body></html>
