<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><p class="success">The profile is saved.</p></body></html>
