<%-- The evaluation of a workspace: its map rendering times and the resume of each evaluator test. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.eval.server.*,com.obbelio.util.StringUtil,java.util.*" %><%
String key = request.getParameter("workspace");
Locale locale = (Locale) session.getAttribute("preferredLocale");
if (locale == null) locale = request.getLocale();
ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.eval.server.WorkspaceEvaluator", locale);
Properties properties = new EvalUtil().getPropertiesFile(key);
EvalMapRenderingTimeLogger times = new EvalMapRenderingTimeLogger();
times.setWorkspaceKey(key);
%><html><body><h1><%= StringUtil.escape(StringUtil.decode(key)) %></h1>
<p>maps: <%= times.getNumberOfMap() %>, average: <%= times.getAverageTime() %> s, minimum: <%= times.getMinimumTime() %> s, maximum: <%= times.getMaximumTime() %> s</p>
<ul><%
for (String test : rb.getString("all.tests").split(",")) {
  Evaluate evaluate = (Evaluate) Class.forName(rb.getString(test + ".class")).newInstance();
  String resume;
  try { resume = evaluate.getResume(properties).toString(locale); } catch (RuntimeException e) { continue; }
  %><li><%= test %>: <%= StringUtil.escape(resume) %></li><%
}
for (String warnings : new String[] {"warning.map.tests", "warning.data.tests", "warning.process.tests"}) {
  for (String test : rb.getString(warnings).split(",")) {
    EvaluateForParserException parserException = (EvaluateForParserException) Class.forName(rb.getString(test + ".class")).newInstance();
    if (new EvalUtil().parserExceptionExist(key, rb.getString(test + ".class")) && parserException.showTest(key)) {
      %><li><%= test %>: <%= StringUtil.escape(parserException.getResumeTest(key, locale)) %></li><%
    }
  }
}
%></ul></body></html>
