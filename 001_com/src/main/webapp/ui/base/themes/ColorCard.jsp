<%-- Thematic wizard: the colour card (com.obbelio.map.tools.themes.server.ColorCard), each colour sending the point of the card it stands at to SetClassColor for the range or symbol the caller named. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.tools.themes.server.ColorCard" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<% ColorCard card = new ColorCard(); %>
<table class="colorCard"><% for (int y = 5; y < 176; y += 11) { %><tr><% for (int x = 5; x < 176; x += 11) { String rgb = String.format("#%06X", card.getColor(x, y)); %>
<td bgcolor="<%= rgb %>"><a href="SetClassColor?<c:if test="${not empty param.rangeID}">rangeID=<c:out value="${param.rangeID}"/>&amp;</c:if>card=ColorCard&amp;objectType=<c:out value="${param.objectType}"/>&amp;inflect=<c:out value="${inflect}"/>&amp;ColorCard.x=<%= x %>&amp;ColorCard.y=<%= y %>"><%= rgb %></a></td><% } %></tr><% } %>
</table>
