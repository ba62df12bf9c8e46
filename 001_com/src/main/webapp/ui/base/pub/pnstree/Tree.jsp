<%-- The console's tree beside a project's page: the menu with that project open. --%>
<jsp:forward page="/menu.struts.Menu.do"/>
