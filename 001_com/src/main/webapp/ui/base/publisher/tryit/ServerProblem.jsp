<%@ page contentType="text/html; charset=UTF-8" %><p id="error">The account could not be made.</p>
