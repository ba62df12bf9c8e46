<%-- Thematic wizard: the style of the current bar chart theme: each column's brush (changed in the style selector), the bars' size, position and the value the tallest bar stands for. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<jsp:include page="ChartStyle.jsp"/>
<form method="post" action="${pageContext.request.contextPath}/map.tools.themes.UpdateBarChartHeight.do"><input name="barchart.height" value="${currentTheme.maxSize}"/><input type="submit" value="height"/></form>
<form method="post" action="${pageContext.request.contextPath}/map.tools.themes.UpdateBarChartWidth.do"><input name="barchart.width" value="${currentTheme.width}"/><input type="submit" value="width"/></form>
<ul><li><a href="LayerControlRedirection">fields</a></li><li><a href="Legend">legend</a></li><li><a href="InsertNewTheme">OK</a></li></ul>
