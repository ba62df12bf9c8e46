/*
 * Chooses which login page to redirect to. It walks the comma-separated context names in the login
 * resource bundle and tests each context's "<name>.referer" pattern against the Referer header,
 * storing the first match in the session. Without a match it keeps any context already in the
 * session, or else falls back to the first listed one. The page comes from "<context>.login", with
 * a timestamp and any locale appended.
 */
package com.obbelio.map.auth;

import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ResolveLoginPage extends Action {
			
	public ActionForward execute(ActionMapping mapping,
			ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ServletException {
		HttpSession ses = req.getSession();
		ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.auth.login");
		String contextListString = rb.getString("context.list");
		StringTokenizer st = new StringTokenizer(contextListString,",");
		String referer = req.getHeader("referer");
		String loginPagePath = null;
		String firstContext = null;
		String context = null;
		if (referer != null){
			while (st.hasMoreTokens()){
				context = st.nextToken() + "";
				String refererRegExp = rb.getString(context + ".referer");
				// COMMENTS mode ignores whitespace in the bundle pattern and treats text after #
				// as a comment, so patterns must escape literal spaces.
				Pattern pattern = Pattern.compile(refererRegExp, Pattern.CASE_INSENSITIVE | Pattern.COMMENTS);		
			    Matcher matcher = pattern.matcher(referer);
			    // find() accepts a match anywhere in the referer, so a pattern does not have to
			    // cover the whole URL.
			    boolean match = matcher.find();
			    if (match) {
			    	ses.setAttribute("session.login.context", context);
			    	break;
			    }
			}	
		}
		
		// A context stored by an earlier request survives here when this request's referer matches
		// nothing.
		if (ses.getAttribute("session.login.context") == null){
			st = new StringTokenizer(contextListString,",");
			// An empty context.list makes nextToken throw NoSuchElementException.
			firstContext = st.nextToken() ;
			ses.setAttribute("session.login.context", firstContext);
			loginPagePath = rb.getString(firstContext + ".login");
		}else{
			context = (String) ses.getAttribute("session.login.context");
			loginPagePath = rb.getString(context + ".login");
		}
		
		/* nocache */
		if (loginPagePath.contains("?"))	
			loginPagePath += "&refresh=" + System.currentTimeMillis();
		else
			loginPagePath += "?refresh=" + System.currentTimeMillis();
		
		/* pass the requested locale on to the login page */
		if (req.getParameter("locale") != null)
			loginPagePath += "&locale=" + req.getParameter("locale");
		
		// The page path always carries a query string by now, so "&locale=" is correct. For
		// example, "/login.jsp" becomes "/login.jsp?refresh=1234&locale=en". The flag true makes
		// this a redirect.
		return new ActionForward(loginPagePath,true);		
		
	}
}
