/*
 * JSP tag that includes another page into the current output, optionally from another web
 * application context named by the context attribute. Any failure is logged and the page carries
 * on, and the tag never evaluates its body.
 */
package com.obbelio.servlets;

import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IncludeTag extends TagSupport
{
    private static Log log = LogFactory.getLog(IncludeTag.class);
    private String page;
    private String context;

    public int doStartTag()
    {
        try
        {

            Locale locale = (Locale) pageContext.getSession().getAttribute("preferredLocale");

            if (locale == null)
            {
                locale = pageContext.getRequest().getLocale();
            }
            ServletContext servletContext = pageContext.getServletContext();

            if (context != null)
            {
                // getContext returns null when the container denies cross-context access; the
                // dispatch below then fails and the error is logged.
                servletContext = pageContext.getServletContext().getContext(context);
            }

            servletContext.getRealPath("/");
            int i=page.indexOf('?');
            String uri = page;
            String query ="";
            // A '?' at position 0 is not treated as a separator. "a.jsp?x=1" splits into uri
            // "a.jsp" and query "x=1", and is rejoined unchanged.
            if (i>0)
            {
                uri = page.substring(0,i);
                if (i+1<page.length()) query = page.substring(i+1);
            }
            String uriLocalized = uri;
            String requestUri = uriLocalized + (i>0?"?":"") + (i>0?query :"");

            if (context != null)
            {
                // Pending page output is flushed first so it appears before the included content,
                // which the foreign dispatcher writes straight to the response.
                pageContext.getOut().flush();
                servletContext.getRequestDispatcher(requestUri).include(pageContext.getRequest(), pageContext.getResponse());
            }
            else
            {
                pageContext.include(requestUri);
            }

        }
        catch (Exception e)
        {

            log.error("Could not include page '" + page + "'" + (context != null ? " from context '" + context + "'" : ""), e);
        }
        return SKIP_BODY;
    }

    public void setContext(String context)
    {
        this.context = context;
    }

    public void setPage(String page)
    {
        this.page = page;
    }

    public int doEndTag()
    {
        return EVAL_PAGE;
    }
}
