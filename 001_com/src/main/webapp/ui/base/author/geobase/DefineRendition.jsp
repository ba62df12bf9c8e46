<%-- The wizard's rendition step (TableProperties, once fields are chosen): how the table's features are drawn, from a column
     of the table, a definition written by hand or none; DefineRendition keeps it in the table's query. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %>
<html><body><h1>Rendition of <c:out value="${sessionScope.dBconnectionProperties.newMapInfoFileName}"/></h1>
<kms:errors basename="com.obbelio.map.geobase.LocalString"/>
<form method="post" action="${pageContext.request.contextPath}/map.geobase.DefineRendition.do">
<p><input type="radio" name="definitionMode" value="0"> Column: <select name="renditionColumn"><c:forEach var="column" items="${sessionScope.helperCommand.columns}"><option><c:out value="${column}"/></option></c:forEach></select></p>
<p><input type="radio" name="definitionMode" value="1" checked> Definition: <input type="text" name="manualDefinition" size="40"></p>
<p><input type="radio" name="definitionMode" value="3"> None</p>
<input type="submit" value="Next"></form>
</body></html>
