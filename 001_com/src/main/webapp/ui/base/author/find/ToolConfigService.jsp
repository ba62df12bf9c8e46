<%-- The find tool's settings: whether it is used, and the named views it offers. --%>
<jsp:forward page="/ui/base/edit/design/tools/nv/NameViewEditorService.jsp"><jsp:param name="tool" value="com.obbelio.map.tools.find.FindMapToolInfo"/><jsp:param name="customizer" value="com.obbelio.map.tools.find.FindMapToolCustomizer"/></jsp:forward>
