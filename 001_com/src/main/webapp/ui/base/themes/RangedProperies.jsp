<%-- Thematic wizard: the ranges of the current ranged theme, with the number of features in each; recalculated by another distribution or number of ranges, or given custom breaks (distribution 100). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.om.RangedTheme,com.obbelio.map.om.RangeElement" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %><fmt:setBundle basename="com.obbelio.map.tools.themes.server.ThematicWizardStrings"/>
<% RangedTheme ranged = (RangedTheme) session.getAttribute("currentTheme"); RangeElement[] ranges = ranged.getRanges().getRangeElements(); %>
<% if (request.getAttribute("error") != null) { %><p class="error"><fmt:message key="${error}"/></p><% } %>
<table class="ranges"><% for (RangeElement range : ranges) { %>
<tr><td><%= range.getMinimalValue() %></td><td><%= range.getMaximalValue() %></td><td><%= range.getNbrFeature() %></td></tr><% } %>
</table>
<form action="CreateRangedRecalc"><input type="hidden" name="action" value="NBRBREAKS"/>
<select name="distribution"><option value="0">equal ranges</option><option value="1">equal count</option><option value="2">standard deviation</option></select>
<input name="nbrBreaks" value="<%= ranges.length %>"/><input type="submit" value="recalculate"/></form>
<form action="CreateRangedRecalc"><input type="hidden" name="distribution" value="100"/><input type="hidden" name="nbrBreaks" value="<%= ranges.length %>"/><% for (int i = 0; i < ranges.length; i++) { %>
<input name="minValue<%= i %>" value="<%= ranges[i].getMinimalValue() %>"/><input name="maxValue<%= i %>" value="<%= ranges[i].getMaximalValue() %>"/><br/><% } %>
<input type="submit" value="custom breaks"/></form>
<ul><li><a href="CreateRangedRecalc?goNext=yes&amp;distribution=<%= ranged.getDistribution() %>">style</a></li><li><a href="WizardNavigation?pageSource=<%= request.getAttribute("pageSource") == null ? "ThemeChooser" : request.getAttribute("pageSource") %>">back</a></li><li><a href="InsertNewTheme">OK</a></li></ul>
