package com.obbelio.map.auth;

import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ResolveErrorPage extends Action {
	/* (non-Javadoc)

	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)

	 */
	public ActionForward execute(ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws ServletException {

		HttpSession session = request.getSession();

		//Get the path defined in the properties file
		ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.auth.login");

		//Allow separation of error page for blocked login attempts
		String errorCode = "";

		if (request.getAttribute("accountLocked")!=null) {
			request.getSession().setAttribute("errorCode", "accountLocked");
			errorCode="accountLocked";
		}else if (request.getAttribute("blockLogin")!=null) {
			request.getSession().setAttribute("errorCode", "blockLogin");
			errorCode="blockLogin";
		}
		else {
			request.getSession().setAttribute("errorCode", "default");
		}

		//In the tool context, restore the backed-up principal
		if ("tool".equals(session.getAttribute("session.login.context"))) {
			try {
				if (request.getSession().getAttribute("user.principal.backup") != null) {
					request.getSession().setAttribute("user.principal", request.getSession().getAttribute("user.principal.backup"));
					request.getSession().removeAttribute("user.principal.backup");
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		//The error path depends on the login context, else the first of the list
		String context = (String)session.getAttribute("session.login.context");
		if (context == null)
			context = rb.getString("context.list").split(",")[0];
		String path = rb.getString(context+".error");

		//only add error code if it is set
		if (!errorCode.equals("")) {
			path = path+"?errorCode="+errorCode;
		}
		return new ActionForward(path, true);

	}
}
