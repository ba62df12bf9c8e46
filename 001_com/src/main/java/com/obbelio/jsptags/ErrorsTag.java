/*
 * Extends the Struts errors tag so that a page can name a message resource bundle by its base name
 * without registering that bundle anywhere beforehand.
 */
package com.obbelio.jsptags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.struts.util.MessageResources;

/**
 * Custom JSP Error Tag
 */
public class ErrorsTag extends org.apache.struts.taglib.html.ErrorsTag
{
	private String basename;
	public void otherDoStartTagOperations() throws javax.servlet.jsp.JspException, JspException
	{
		if (basename != null)
		{
			// The resources are stored in application scope under the base name itself, and the
			// inherited bundle attribute is set to that name, so the lookup made by
			// super.doStartTag finds them; this has to happen before that call.
			MessageResources messageResources = MessageResources.getMessageResources(basename);
			pageContext.setAttribute(basename, messageResources, PageContext.APPLICATION_SCOPE);
			super.setBundle(basename);
		}
		// The parent's return value is dropped; this class's doStartTag returns EVAL_BODY_INCLUDE.
		super.doStartTag();
	}
	public boolean theBodyShouldBeEvaluated()
	{
		return true;
	}
	public void otherDoEndTagOperations() throws javax.servlet.jsp.JspException, JspException
	{
	}
	public boolean shouldEvaluateRestOfPageAfterEndTag()
	{
		return true;
	}
	public int doStartTag() throws javax.servlet.jsp.JspException, JspException
	{
		otherDoStartTagOperations();
		if (theBodyShouldBeEvaluated() == true)
		{
			return (EVAL_BODY_INCLUDE);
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
	public String getBasename()
	{
		return (this.basename);
	}
	public void setBasename(String value)
	{
		this.basename = value;
	}
}
