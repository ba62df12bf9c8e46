<%@ page contentType="text/html; charset=UTF-8" %><p id="error">The mail could not be sent to this address.</p>
