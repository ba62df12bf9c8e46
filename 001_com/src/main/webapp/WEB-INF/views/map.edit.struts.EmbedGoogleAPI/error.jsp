<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><p id="error">The map could not be laid over Google Maps.</p></body></html>
