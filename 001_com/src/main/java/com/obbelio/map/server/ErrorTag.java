/*
 * Renders a localized status message where the JSP tag sits. doStartTag finds an error key and
 * picks a resource bundle by the session's preferred locale. It writes the key's text inside a div
 * with id errorStatusDiv, styled errorOk or errorMessage.
 */
package com.obbelio.map.server;

import com.obbelio.util.Tools;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TagExtension to display the error codes sent by the Servlet
 */

public class ErrorTag extends TagSupport {
	private static final Log log = LogFactory.getLog(ErrorTag.class);
	private String error = null;
	private ResourceBundle rb = null;
	
	public int doStartTag() {
		try {
			JspWriter out = pageContext.getOut();
			// The key is looked up in the request parameter first, then the request attribute,
			// then the session. The session copy is removed once read, so it is shown only once.
			error = pageContext.getRequest().getParameter("error");
			if (error == null) {
				error = (String)pageContext.getRequest().getAttribute("error");	
			}
			if(error == null){
				if(pageContext.getSession().getAttribute("error") != null){
					error = (String)pageContext.getSession().getAttribute("error");
					pageContext.getSession().removeAttribute("error");
				}
			}
			if(error != null) {

				rb = Tools.getBundle((Locale)pageContext.getSession().getAttribute("preferredLocale"));

				// Any key containing "ok" anywhere is shown as success text. For example, "saveok"
				// reads bundle key "error.saveok".
				if(error.indexOf("ok")!=-1){
					out.println("<div id=\"errorStatusDiv\">");
					out.println("<font class='errorOk'>" + rb.getString("error." + error) + "</font><br>");
					out.println("</div>");
				}
				else {
					out.print("<div id=\"errorStatusDiv\">");
					out.println("<font class='errorMessage'>");
					out.println(rb.getString("error." + error));
					// Only the parameter value is escaped below; a request attribute is printed as
					// given.
					String errorMessage = pageContext.getRequest().getParameter("errorMessage");
					if (errorMessage==null) {
						errorMessage = (String)pageContext.getRequest().getAttribute("errorMessage");	
					} else {
						// Request parameters are user input and must not inject markup
						errorMessage = escapeHtml(errorMessage);
					}
					if (errorMessage != null)
						out.println(" " + errorMessage);
					out.println("</font><br>");
					out.println("</div>");
				}
				out.println();
			}
		} catch(Exception e) {
			log.error("",e);
		}
		return SKIP_BODY;
	}
	
	public int doEndTag( ) {
		return EVAL_PAGE;
	}

	private static String escapeHtml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
