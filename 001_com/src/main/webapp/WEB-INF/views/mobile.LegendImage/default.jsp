<%-- The mobile legend: the legend image of each layer and frame that the legend's JSON (update=true) lists as visible. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.util.StringUtil" %><%
String token = StringUtil.escapeForJavascript(request.getParameter("token"));
%><html><body><div id="legend"></div><script>
var url = "mobile.LegendImage.do?token=" + encodeURIComponent("<%= token %>");
var xhr = new XMLHttpRequest();
xhr.onload = function() {
  var legend = JSON.parse(xhr.responseText), html = "";
  for (var id in legend.layer) if (legend.layer[id].layersVisible == "true") html += '<img src="' + url + '&layerId=' + id + '"><br>';
  for (var id in legend.frames) if (legend.frames[id].framesVisible == "true") html += '<img src="' + url + '&frameId=' + id + '"><br>';
  document.getElementById("legend").innerHTML = html;
};
xhr.open("GET", url + "&update=true");
xhr.send();
</script></body></html>
