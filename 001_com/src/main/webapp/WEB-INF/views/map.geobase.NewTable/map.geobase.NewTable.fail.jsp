<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="/kms-tags" prefix="kms" %>
<html><body><p>Table not defined</p>
<kms:errors basename="com.obbelio.map.geobase.LocalString"/>
</body></html>
