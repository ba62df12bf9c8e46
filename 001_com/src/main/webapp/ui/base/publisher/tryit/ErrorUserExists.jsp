<%@ page contentType="text/html; charset=UTF-8" %><p id="error">A user with this address already exists.</p>
