<%-- The join data wizard's errors, kept in the session by SaveErrors, above its form. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="/kms-tags" prefix="kms" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<kms:errors basename="com.obbelio.map.tools.joindata.LocalStrings"/>
<jsp:include page="/WEB-INF/views/ui.base.pub.joindata/form.jsp"/>
