<%-- The find tool's results: the document of the features found, as the search left it in the session. --%>
<%@ page contentType="text/xml; charset=UTF-8" import="javax.xml.transform.TransformerFactory,javax.xml.transform.dom.DOMSource,javax.xml.transform.stream.StreamResult,org.w3c.dom.Document" %><%
  Document result = (Document) session.getAttribute("xmlSearchResult");
  if (result != null) {
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(result), new StreamResult(out));
  }
%>
