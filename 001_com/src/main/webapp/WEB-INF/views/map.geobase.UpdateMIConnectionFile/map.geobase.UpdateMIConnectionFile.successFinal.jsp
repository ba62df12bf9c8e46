<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><p>Connection saved: <c:out value="${updateMIConnectionFileForm.name}"/></p></body></html>
