/*
 * JSP tag that, on start, puts a Struts error message for the key attribute into request scope and
 * forwards to the page attribute. A successful forward sets the forwarded flag, which makes
 * doStartTag skip the body and doEndTag skip the rest of the page. If the forward fails, the error
 * is logged and the page renders normally, body included.
 */
package com.obbelio.jsptags;

import javax.servlet.RequestDispatcher;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;

/*
 *  Forwards the user to the specified error page,
 *  putting an error message for the given key
 *  onto the request.
 */
public class ForwardErrorTag extends TagSupport
{
	private static Log log = LogFactory.getLog(ForwardErrorTag.class);
	private String key, page;
	/**
	 * Reset at every start, so a pooled tag instance never carries over an earlier forward.
	 */
	private boolean forwarded;

	public void otherDoStartTagOperations()
	{
		this.forwarded = false;
		try
		{
			log.trace("otherDoStartTagOperations");
			ActionErrors errors = new ActionErrors();
			// Uses the literal keys Struts reads global errors from, so error tags on the target
			// page can show the message.
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage(this.key));
			this.pageContext.setAttribute("org.apache.struts.action.ERROR", errors, PageContext.REQUEST_SCOPE);
			// The servlet context resolves the path from the context root, so page must begin with
			// "/".
			RequestDispatcher rd = this.pageContext.getServletContext().getRequestDispatcher(this.page);
			rd.forward(this.pageContext.getRequest(), this.pageContext.getResponse());
			this.forwarded = true;
		}
		catch (Exception e)
		{
			// Any failure, including a null page, is logged and swallowed, leaving forwarded
			// false.
			log.error("", e);
		}
	}

	public boolean theBodyShouldBeEvaluated()
	{
		return !this.forwarded;
	}

	public void otherDoEndTagOperations()
	{
	}

	public boolean shouldEvaluateRestOfPageAfterEndTag()
	{
		return !this.forwarded;
	}

	public int doStartTag() throws javax.servlet.jsp.JspException, javax.servlet.jsp.JspException
	{
		// After a successful forward, the body and the rest of the page are skipped.
		otherDoStartTagOperations();
		if (theBodyShouldBeEvaluated() == true)
		{
			return (EVAL_BODY_INCLUDE);
		}
		return (SKIP_BODY);
	}

	/**
	 * After a forward the response belongs to the target page, so the rest of this JSP is skipped.
	 */
	public int doEndTag() throws javax.servlet.jsp.JspException, javax.servlet.jsp.JspException
	{
		otherDoEndTagOperations();
		if (shouldEvaluateRestOfPageAfterEndTag() == true)
		{
			return (EVAL_PAGE);
		}
		return (SKIP_PAGE);
	}

	public String getKey()
	{
		return (this.key);
	}

	public void setKey(String value)
	{
		this.key = value;
	}

	public String getPage()
	{
		return (this.page);
	}

	public void setPage(String value)
	{
		this.page = value;
	}

}
