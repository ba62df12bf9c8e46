<%-- The sigma tool: the sums and averages of the numeric columns over the selected features, headed by their table's alias (Sigma.getTableAlias). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.tools.sigma.Sigma,org.apache.commons.lang.StringEscapeUtils" %>
<% Sigma sigma = new Sigma(request.getParameter("mapInstanceKey"));
   int status = sigma.extractStats(); %>
<html><head><title>sigma</title></head><body>
<% if (status != 0) { %><p class="error">no selection</p><% } else { %>
<p><%= StringEscapeUtils.escapeHtml(sigma.getTableAlias()) %>: <span id="records"><%= sigma.getRecords() %></span></p>
<table><tr><th></th><th>sum</th><th>average</th></tr>
<% for (int i = 0; i < sigma.getFieldNames().size(); i++) { %>
<tr><td><%= StringEscapeUtils.escapeHtml(sigma.getFieldNames().get(i)) %></td><td><%= sigma.getSums().get(i) %></td><td><%= sigma.getAverage(i) %></td></tr>
<% } %></table><% } %>
</body></html>
