package com.obbelio.locate;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * A Servlet for locating an address ffrom http request.
 */
public class LocateServlet extends HttpServlet {
	private static Log log = LogFactory.getLog(LocateServlet.class);

	final String PROFILE = "profile";
	final String FORMAT = "format";

	LocateCommand locateCmd = new LocateCommand();

	/**
	 * Destroys the servlet.
	 */
	public void destroy() {

	}

	/** 
	 * Processes requests for both HTTP <code>GET</code> and <code>POST</code>
	 * methods.
	 * 
	 * @param request servlet request
	 * @param response servlet response
	 */
	protected void processRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// Only used for the debug line at the end. Garbage collection in between can make the
		// difference negative.
		long avail_mem = Runtime.getRuntime().freeMemory();

		response.setContentType("text/xml");
		Map parameters = new HashMap();
		for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
			String param = e.nextElement().toString();
			// getParameter keeps only the first value of a repeated parameter.
			parameters.put(param, request.getParameter(param));
		}
		// A request with no parameters at all gets a plain-text banner instead of a lookup.
		if (parameters.size() == 0) {
			response.setContentType("text/plain");
			response.getWriter().write("Locator service");
			return;
		}
		// profile and format are removed so the rules see only the remaining query parameters.
		String profileName = (String) parameters.remove(PROFILE);
		if (profileName == null) {
			response.setContentType("text/plain");
			response.getWriter().write(
					"No profile parameter set, "
							+ "parameter profile is mandatory.");
			return;
		}
		// Returns null when the profile resource is missing or fails to parse.
		Profile profile = Profile.getProfile(profileName);
		if (profile == null){
			response.setContentType("text/plain");
			response.getWriter().write(
					"profile \""+profileName+"\" no found, "
							+ "parameter profile is mandatory.");
			return;
		}
		String format = (String) parameters.remove(FORMAT);

		// An unknown or absent format falls back to the profile default; SendCommandToolkit
		// applies the same check again.
		if (format == null || !profile.getAcceptedFormats().contains(format)) {
			format = profile.getDefaultFormat();
		}

		// Not caught here: when no rule returns a document, the RuntimeException goes to the
		// container.
		Document results = locateCmd.process(parameters, profile);
		SendCommand sendCmd = SendCommandToolkit.getInstance(format, profile);
		sendCmd.process(results, response);

		log.debug("locate.memory.expansion="
				+ (Runtime.getRuntime().freeMemory() - avail_mem));
	}

	/** 
	 * Handles the HTTP <code>GET</code> method.
	 * @param request servlet request
	 * @param response servlet response
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	/** 
	 * Handles the HTTP <code>POST</code> method.
	 * @param request servlet request
	 * @param response servlet response
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	/** 
	 * Returns a short description of the servlet.
	 */
	public String getServletInfo() {
		return "Short description";
	}
}
