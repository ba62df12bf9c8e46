<%-- Thematic wizard: the style of the current pie chart theme: each column's brush (changed in the style selector), the pies' diameter, position and the value the largest pie stands for. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<jsp:include page="ChartStyle.jsp"/>
<form method="post" action="${pageContext.request.contextPath}/map.tools.themes.UpdatePieChartDiameter.do"><input name="piechart.diameter" value="${currentTheme.maxSize}"/><input type="submit" value="diameter"/></form>
<ul><li><a href="LayerControlRedirection">fields</a></li><li><a href="Legend">legend</a></li><li><a href="InsertNewTheme">OK</a></li></ul>
