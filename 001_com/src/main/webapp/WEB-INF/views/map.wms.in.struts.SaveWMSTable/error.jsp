<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %>
<html><body><kms:setLocale/><kms:error/>
<p><kms:errors basename="com.obbelio.map.wms.in.LocalStrings"/></p>
</body></html>
