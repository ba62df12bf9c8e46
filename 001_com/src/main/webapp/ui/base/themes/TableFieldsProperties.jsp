<%-- Thematic wizard: the fields of the chosen layer's table. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.edit.TableInfoCommand,org.apache.commons.lang.StringEscapeUtils" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %><fmt:setBundle basename="com.obbelio.map.tools.themes.server.ThematicWizardStrings"/>
<% TableInfoCommand table = (TableInfoCommand) request.getAttribute("TableInfoCommand"); %>
<% if (request.getAttribute("error") != null) { %><p class="error"><fmt:message key="${error}"/></p><% } %>
<form action="<%= request.getContextPath() %>/servlet/tools.themes.server./ThemeChooser"><% for (int c = 0; c < table.getTableInfo().getColumnCount(); c++) { %>
<label><input type="checkbox" name="fieldNames" value="<%= StringEscapeUtils.escapeHtml(table.getTableInfo().getColumnName(c)) %>"/><%= StringEscapeUtils.escapeHtml(table.getTableInfo().getColumnName(c)) %> (<%= table.getColumnTypeString(c) %>)</label><% } %>
<input type="submit"/></form>
