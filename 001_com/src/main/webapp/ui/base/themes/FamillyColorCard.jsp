<%-- Thematic wizard: the colour families (com.obbelio.map.tools.themes.server.FamillyColorCard), each sending its place on the card to SetClassColor, which ramps the ranges from its first colour to its second. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.tools.themes.server.FamillyColorCard" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<% FamillyColorCard card = new FamillyColorCard(); %>
<ul class="families"><% for (int x = 8; x < 204; x += 17) { int[] colors = card.getFamillyColor(x); %>
<li><a href="SetClassColor?rangeID=0&amp;card=FamillyColorCard&amp;objectType=<c:out value="${param.objectType}"/>&amp;ColorCard.x=<%= x %>&amp;ColorCard.y=0"><%= String.format("#%06X - #%06X", colors[0], colors[1]) %></a></li><% } %>
</ul>
