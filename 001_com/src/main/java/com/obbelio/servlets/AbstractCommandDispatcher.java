/*
 * Dispatches a servlet request to a command method chosen from the request's path info, and
 * invokes that method by reflection on the concrete subclass. Callers set the servlet, request and
 * response first. execute checks all three, splits the path info on slashes and calls the method
 * named process plus the second segment plus Command. The command method then renders through
 * forward or include, which use the same stored request and response.
 */
package com.obbelio.servlets;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractCommandDispatcher implements CommandDispatcher {
	private static Log log = LogFactory.getLog(AbstractCommandDispatcher.class);

	private HttpServletRequest request;
	private HttpServletResponse response;
	private HttpServlet servlet;

	public AbstractCommandDispatcher() {
		super();
	}

	public HttpServlet getServlet() {
		return servlet;
	}

	public void setServlet(HttpServlet servlet) {
		this.servlet = servlet;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

	public void execute() throws IOException, ServletException {
		// This entire class is not thread-safe because the instance variables such as
		// request and response are not accessed in a synchronized manner.

		if (!isReadyToCallExecute()) {
			throw new RuntimeException("command.not.ready");
		}

		callMethodCommand();
	}

	/**
	 * This abstract class is not thread safe
	 * 
	 * @return true if all necessary information has been set to call the execute
	 *         method
	 */
	public boolean isReadyToCallExecute() {
		// execute refuses to run unless this holds, so all three setters must be called for each
		// request.
		return servlet != null && request != null && response != null;
	}

	protected void dispatch(String filePath) throws ServletException, IOException {
		// Delegates to forward, so the target replaces the response output rather than adding to
		// it.
		forward(filePath);
	}

	protected void include(String filePath) throws ServletException, IOException {
		getServlet().getServletContext().getRequestDispatcher(filePath).include(getRequest(), getResponse());
	}

	protected void forward(String filePath) throws ServletException, IOException {
		getServlet().getServletContext().getRequestDispatcher(filePath).forward(getRequest(), getResponse());
	}

	private void callMethodCommand() throws ServletException, IOException {

		String command = null;
		Vector pathInfoParams = getPathInfoVector();
		if (pathInfoParams == null || pathInfoParams.size() < 2) {
			throw new ServletException("command.not.found");
		}
		// The second segment names the command and the first is ignored. For example, path info
		// "/app/List/x" gives the tokens app, List and x, and calls processListCommand.
		command = pathInfoParams.elementAt(1).toString();

		Class theClass = null;

		try {
			theClass = getClass();
			// getDeclaredMethod looks only at the runtime class itself. The command method must
			// therefore be declared on the concrete subclass, take no parameters, and match the
			// segment's case exactly.
			Method method = theClass.getDeclaredMethod("process" + command + "Command", (Class[]) null);
			method.invoke(this, (Object[]) null);

		} catch (IllegalAccessException e) {
			throw new ServletException(e);
		} catch (NoSuchMethodException e) {
			throw new ServletException(e);
		} catch (InvocationTargetException e) {
			// Unwraps the command's own failure so ServletException and IOException reach the
			// container unchanged; any other exception is logged and wrapped.
			if (e.getTargetException() instanceof ServletException) {
				throw (ServletException) e.getTargetException();
			} else if (e.getTargetException() instanceof IOException) {
				throw (IOException) e.getTargetException();
			} else {
				log.error("", e.getTargetException());
				throw new ServletException(e.getTargetException());
			}
		}
	}

	protected Vector getPathInfoVector() {
		// A "PathInfo" request attribute takes priority over the real path info, so a forwarding
		// caller can choose the command.
		String pathInfo = (String) getRequest().getAttribute("PathInfo");
		if (pathInfo == null) {
			pathInfo = getRequest().getPathInfo();
		}
		if (pathInfo != null) {
			// StringTokenizer skips empty tokens, so "//app//List" still yields app and List.
			StringTokenizer st = new StringTokenizer(pathInfo, "/");
			Vector pathInfoParams = new Vector();
			while (st.hasMoreTokens()) {
				pathInfoParams.addElement(st.nextToken());
			}
			return pathInfoParams;
		}
		return null;
	}
}
