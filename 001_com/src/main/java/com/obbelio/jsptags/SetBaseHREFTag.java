/*
 * JSP body tag that builds a URL from the request scheme, Host header and context path plus the
 * path attribute. doStartTag first stores it as the "baseHREF" page attribute;
 * otherDoStartTagOperations then stores it as a request attribute and, unless noscript is set,
 * prints it as an escaped JavaScript variable. The body is buffered and copied once to the
 * enclosing writer in doAfterBody.
 */
package com.obbelio.jsptags;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/*
 * Exposes the application's base URL (plus the configured path) as the
 * "baseHREF" page and request attribute and, unless noscript is set,
 * as a JavaScript variable.
 */
public class SetBaseHREFTag extends BodyTagSupport
{
	/**
	 * Appended as-is to the base; the default "/" ends the URL with a slash.
	 */
	private String path = "/";
	/**
	 * When true, only the attributes are set and no script is written.
	 */
	private boolean noscript = false;

	public void otherDoStartTagOperations() throws JspException, JspException
	{
		try
		{
			JspWriter writer = pageContext.getOut();
			// Request scope makes the value visible to included pages and servlets, unlike the
			// page attribute.
			this.pageContext.getRequest().setAttribute("baseHREF", setValueOfVariable_baseHREF());
			// Backslashes are doubled before quotes are escaped, so the backslash added before
			// each quote is not doubled again; "<" becomes \x3c so a closing script tag in the
			// value cannot end the block.
			if (!noscript)
			{
				// escape the value so it cannot break out of the script string
				String scriptValue = setValueOfVariable_baseHREF().replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c");
				writer.print("<SCRIPT>");
				writer.print("var baseHREF = '" + scriptValue + "';");
				writer.print("</SCRIPT>");
			}
		}
		catch (IOException e)
		{
			JspException ex = new JspException();
			// Keeps the IOException as the cause of the JspException.
			ex.initCause(e);
			throw ex;
		}
	}
	public boolean theBodyShouldBeEvaluated()
	{
		return true;
	}
	public void otherDoEndTagOperations() throws JspException, JspException
	{
	}
	public boolean shouldEvaluateRestOfPageAfterEndTag()
	{
		return true;
	}
	/**
	 * Returning EVAL_BODY_BUFFERED sends the body into a BodyContent, which doAfterBody writes
	 * out.
	 */
	public int doStartTag() throws javax.servlet.jsp.JspException, JspException
	{
		String nameVar = "baseHREF";
		if (nameVar != null)
		{
			String valueObject = setValueOfVariable_baseHREF();
			if (valueObject != null)
			{
				this.pageContext.setAttribute(nameVar, valueObject);
			}
		}
		otherDoStartTagOperations();
		if (theBodyShouldBeEvaluated() == true)
		{
			return (EVAL_BODY_BUFFERED);
		}
		return (SKIP_BODY);
	}
	public int doEndTag() throws javax.servlet.jsp.JspException, JspException
	{
		otherDoEndTagOperations();
		if (shouldEvaluateRestOfPageAfterEndTag() == true)
		{
			return (EVAL_PAGE);
		}
		return (SKIP_PAGE);
	}
	/**
	 * clearBody empties the buffer after copying so a repeated pass would not write the same text
	 * twice.
	 */
	public void writeTagBodyContent(JspWriter out, BodyContent bodyContent) throws IOException
	{
		bodyContent.writeOut(out);
		bodyContent.clearBody();
	}
	public void handleBodyContentException(Exception ex) throws JspException
	{
		throw new JspException("error in SetBaseHREFTag: " + ex);
	}
	/**
	 * getPreviousOut is the writer around this tag; theBodyShouldBeEvaluatedAgain returns false,
	 * so the body is written once.
	 */
	public int doAfterBody() throws JspException
	{
		try
		{
			JspWriter out = this.getPreviousOut();
			BodyContent bodyContent = this.getBodyContent();
			writeTagBodyContent(out, bodyContent);
		}
		catch (Exception ex)
		{
			// The rethrown JspException carries the original exception only as text in its
			// message.
			handleBodyContentException(ex);
		}
		if (theBodyShouldBeEvaluatedAgain() == true)
		{
			return (EVAL_BODY_BUFFERED);
		}
		return (SKIP_BODY);
	}
	/**
	 * Recomputed on every call, so a start tag with noscript false builds it three times.
	 */
	public String setValueOfVariable_baseHREF()
	{
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		return getBaseHREF(request) + this.path;
	}
	/**
	 * Casts to HttpServletRequest, so a request of another kind throws ClassCastException.
	 */
	public static String getBaseHREF(ServletRequest request)
	{
		return getBaseHREF((HttpServletRequest) request);
	}
	public static String getBaseHREF(HttpServletRequest request)
	{
		return request.getScheme() + "://" + request.getHeader("HOST") + request.getContextPath();
	}
	public boolean theBodyShouldBeEvaluatedAgain()
	{
		return false;
	}
	public String getPath()
	{
		return (this.path);
	}
	public void setPath(String value)
	{
		this.path = value;
	}

	public boolean getNoscript()
	{
		return (this.noscript);
	}
	public void setNoscript(boolean value)
	{
		this.noscript = value;
	}

}
