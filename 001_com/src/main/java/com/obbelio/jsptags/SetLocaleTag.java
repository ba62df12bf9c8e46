package com.obbelio.jsptags;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;
import javax.servlet.jsp.tagext.TryCatchFinally;

/*
 * Determines the preferred locale (from the "locale" request parameter or
 * the session), stores it in the session for the application, Struts and
 * JSTL, and exposes it as the "locale" page attribute.
 */
public class SetLocaleTag extends TagSupport implements TryCatchFinally
{
	public void otherDoStartTagOperations()
	{
	}
	public boolean theBodyShouldBeEvaluated()
	{
		return true;
	}
	public void otherDoEndTagOperations()
	{
	}
	public boolean shouldEvaluateRestOfPageAfterEndTag()
	{
		return true;
	}
	public int doStartTag() throws javax.servlet.jsp.JspException, javax.servlet.jsp.JspException
	{
		otherDoStartTagOperations();
		if (theBodyShouldBeEvaluated() == true)
		{
			return (EVAL_BODY_INCLUDE);
		}
		return (SKIP_BODY);
	}
	public int doEndTag() throws javax.servlet.jsp.JspException, javax.servlet.jsp.JspException
	{
		// The page attribute is set only at the end tag, so it is not visible inside the tag body.
		String nameVar = "locale";
		if (nameVar != null)
		{
			Locale valueObject = setValueOfVariable_locale();
			if (valueObject != null)
			{
				this.pageContext.setAttribute(nameVar, valueObject);
			}
		}
		otherDoEndTagOperations();
		if (shouldEvaluateRestOfPageAfterEndTag() == true)
		{
			return (EVAL_PAGE);
		}
		return (SKIP_PAGE);
	}
	/**
	 * A throwable from the body or the end tag is rethrown.
	 */
	public void doCatch(Throwable t) throws Throwable
	{
		throw t;
	}
	public void doFinally()
	{
	}
	public Locale setValueOfVariable_locale()
	{
		return processLocale((HttpServletRequest) pageContext.getRequest());
	}
	/**
	 * The "locale" parameter wins. Otherwise the session's "preferredLocale" is used, seeded from
	 * request.getLocale() on first use. getSession creates a session if there is none.
	 */
	public static Locale processLocale(HttpServletRequest request)
	{
		Locale preferredLocale;

		String locale = request.getParameter("locale");

		if (locale == null)
		{
			if (request.getSession().getAttribute("preferredLocale") == null)
			{
				request.getSession().setAttribute("preferredLocale", request.getLocale());
			}
			preferredLocale = (java.util.Locale) request.getSession().getAttribute("preferredLocale");
		}
		else
		{
			// Splits on "_": "fr" gives fr, "fr_CA" gives fr_CA, and a third token becomes the
			// variant. Tokens past the third are ignored. A value with no tokens, such as "" or
			// "_", falls back to request.getLocale().
			StringTokenizer st = new StringTokenizer(locale, "_");
			List list = new ArrayList();
			while (st.hasMoreTokens())
			{
				list.add(st.nextToken());
			}
			switch (list.size())
			{
				case 0 :
					preferredLocale = request.getLocale();
					break;
				case 1 :
					preferredLocale = new Locale((String) list.get(0), "");
					break;
				case 2 :
					preferredLocale = new Locale((String) list.get(0), (String) list.get(1));
					break;
				default :
					preferredLocale = new Locale((String) list.get(0), (String) list.get(1), (String) list.get(2));
					break;
			}

		}
		
		// Storing the locale back in the session keeps it for later requests that carry no
		// parameter.
		request.getSession().setAttribute("preferredLocale", preferredLocale);
		
		// keep the Struts session locale in step with the chosen locale
		request.getSession().setAttribute(org.apache.struts.Globals.LOCALE_KEY, preferredLocale);

		// session-scoped locale for the JSTL fmt tags
		request.getSession().setAttribute("javax.servlet.jsp.jstl.fmt.locale.session", preferredLocale);
		return preferredLocale;
	}
}
