<%-- The layers and tools settings: only the project's owner who is an author may change them. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><p class="error">Only the project's owner may change its settings.</p></body></html>
