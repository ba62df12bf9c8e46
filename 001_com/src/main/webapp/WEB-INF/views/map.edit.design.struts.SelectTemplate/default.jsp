<%@ include file="/WEB-INF/views/map.edit.design.struts.InitTemplate/default.jsp" %>
