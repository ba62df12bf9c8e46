<%-- Thematic wizard: the kinds of theme for the chosen numeric fields. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<ul class="themes"><li><a href="CreateRanged?rangesType=ranged">ranges</a></li><li><a href="CreateGradSymbol">graduated symbols</a></li><li><a href="CreateIndividualValue">individual values</a></li>
<li><a href="<%= request.getContextPath() %>/map.tools.themes.CreateBarChart.do">bar charts</a></li><li><a href="<%= request.getContextPath() %>/map.tools.themes.CreatePieChart.do">pie charts</a></li></ul>
