<%-- Thematic wizard: the card of symbol shapes, each sending its place on the card to SetSymbolShape, which gives the theme's symbols that shape. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<table class="shapeCard"><c:forEach var="y" begin="0" end="1"><tr><c:forEach var="x" begin="0" end="4">
<td><a href="SetSymbolShape?inflect=<c:out value="${inflect}"/>&amp;ShapeCard.x=${x * 23 + 11}&amp;ShapeCard.y=${y * 23 + 11}">shape ${y * 5 + x + 1}</a></td></c:forEach></tr></c:forEach>
</table>
