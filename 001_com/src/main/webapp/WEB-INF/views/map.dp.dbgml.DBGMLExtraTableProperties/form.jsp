<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %>
<html><body>
<p><kms:errors basename="com.obbelio.map.geobase.LocalString"/></p>
<form method="post" action="${pageContext.request.contextPath}/map.dp.dbgml.DBGMLExtraTableProperties.do">
<p>Bounding box columns of <c:out value="${sessionScope.dBconnectionProperties.table}"/>:
<input name="xmin"/> <input name="ymin"/> <input name="xmax"/> <input name="ymax"/></p>
<input type="submit"/>
</form>
</body></html>
