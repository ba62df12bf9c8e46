/*
 * Saves a workspace's layer and tool display settings from the submitted form parameters. Only a
 * principal who owns the workspace ACL and has the Author role may save. Each parameter is matched
 * by name patterns and written to, or removed from, the workspace properties, which are saved once
 * at the end. A search-tool value that changes to or from "false" triggers a reindex "update"
 * event after the save succeeds. The outcome goes back as a JSON body for AJAX calls or as a
 * forward carrying an error code.
 */
package com.obbelio.map.tools.display;

import com.obbelio.acl.AclFactory;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceProperties;
import com.obbelio.map.security.Role;
import com.obbelio.map.server.MapInstanceKey;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.WorkspaceEventDispatcher;
import com.obbelio.util.StringUtil;

import java.io.IOException;
import java.security.Principal;
import java.security.acl.Acl;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ToolsLayersSaveAction extends Action {
	private static final Log log = LogFactory
			.getLog(ToolsLayersSaveAction.class);


	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		String workspaceKey = request.getParameter("workspaceKey");
		Principal principal = (Principal) request.getSession().getAttribute(
				"user.principal");

		Acl acl = AclFactory.get(StatsDataSource.getDataSource(),
				"pnsProjectsAcl", "workspaceKey", StringUtil
						.decode(workspaceKey));

		String error = "";
		String paramName = null;

		// Set only when a SearchMapToolInfo parameter changes between "false" and another value;
		// it is read after the save to decide whether to dispatch a reindex.
		boolean isReindexRequired = false;

		if (acl.isOwner(principal)
				&& Role.isUserInRole(principal, "Author")) {

			if (workspaceKey != null)
				request.setAttribute("workspaceKey", workspaceKey);

			Enumeration parameterNames = request.getParameterNames();

			MapInstanceKey mapInstanceKey = null;
			MapWrapper mapWrapper = null;
			Geoset geoset = null;

			try {
				// A failure to create or fetch the map wrapper aborts the request with a
				// ServletException, not with the error-code reply used below.
				mapInstanceKey = MapStore.createMapWrapper(request
						.getParameter("workspaceKey"), request.getSession());
				mapWrapper = MapStore.getMapWrapper(mapInstanceKey, request
						.getSession());
			} catch (Exception e) {
				throw new ServletException(e);
			}

			try {
				Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
				geoset = workspace.getGeoset();
				WorkspaceProperties workspaceProperties = workspace
						.getProperties();

				Enumeration paramNames = request.getParameterNames();
				while (paramNames.hasMoreElements()) {
					paramName = ((String) paramNames.nextElement()).trim();

					// A blank or whitespace-only value deletes the property with the parameter's
					// name, whatever that name is, so clearing a form field removes its setting.
					if (StringUtils.isEmpty(request.getParameter(paramName))
							|| StringUtils.isEmpty(request.getParameter(
									paramName).trim()))
						workspaceProperties.removeProperty(paramName);
					else {
						// Names pass only if they start with one of the listed prefixes or end in
						// .Attribute_ThemeLayer; other non-blank parameters, such as workspaceKey
						// or ajaxCall, are ignored.
						Matcher matcher = Pattern
								.compile(
										"(\\A(display\\.tool\\.|searchable\\.tool\\.|display\\.layer\\.|display\\.grouplayer\\.|id\\.){1}[\\w\\W]+|[\\w\\W]+\\.Attribute_ThemeLayer)")
								.matcher(paramName);
						Matcher matchIdDisplayProperty = Pattern.compile(
								"(id\\.)([0-9]+)(\\.display)(\\.{1}[\\w]*)?")
								.matcher(paramName);
						String toolName,
						columnName = null;
						int groupLayerIndex;
						if (matcher.matches()) {
							// Group 2 is the tool name, group 3 is ".layer.N" and group 4 is an
							// optional ".column". For
							// display.tool.a.SearchMapToolInfo.layer.12.NAME this gives tool
							// a.SearchMapToolInfo, layer 12 and column NAME.
							matcher = Pattern
									.compile(
											"(display\\.tool\\.)([\\w\\W]+)(\\.layer\\.[0-9]+)(\\.{1}[\\w]*)?")
									.matcher(paramName);
							if (matcher.matches()) {
								toolName = matcher.group(2);
								// substring(7) drops the seven characters of ".layer." and leaves
								// the layer number.
								groupLayerIndex = Integer.parseInt(matcher
										.group(3).substring(7));

								if (matcher.group(4) != null)
									columnName = matcher.group(4).substring(1);

								if (null != toolName) {

									boolean hasChanged = false;

									if ((toolName
											.contains("SearchMapToolInfo"))) {

										String value = workspace
												.getProperty(paramName);
										
										// A change means exactly one of the stored and submitted
										// values is "false": stored "false" and submitted "true"
										// needs a reindex, while stored "true" and submitted "on"
										// does not.
										if ("false".equals(value)) {											
											
											hasChanged = !"false".equals(request.getParameter(paramName));
											
										}
										else {
											if ("false".equals(request
													.getParameter(paramName))) {
												
												hasChanged = !"false".equals(workspace.getProperty(paramName));
												
											} else
												hasChanged = false;
										}
										
										if (hasChanged) {
											isReindexRequired = true;
										}

										// Copies the submitted value into the layer's or field's
										// search property as well.
										doCustomizedProcessing(
												workspaceProperties, toolName,
												groupLayerIndex, columnName,
												request.getParameter(paramName));
									}


								}

								// Tool keys keep only the value "false"; any other value removes
								// the key, so a missing key means the tool is not switched off.
								if ("false".equals(request.getParameter(paramName)))
									workspaceProperties.setProperty(paramName, request.getParameter(paramName));
								else
									workspaceProperties.removeProperty(paramName);
							} else if (matchIdDisplayProperty.matches()) {
								
								if ("false".equals(request.getParameter(paramName)))
									workspaceProperties.setProperty(paramName, request.getParameter(paramName));
								else {
									workspaceProperties.removeProperty(paramName);
									
								}
							} else
								workspaceProperties.setProperty(paramName,
										request.getParameter(paramName));
						}
					}
				}

				// Properties are saved once, after all parameters are handled. If an exception
				// occurs, it is logged, the save is skipped and the caller gets the "fail" error.
				workspace.saveProperties();
				

			} catch (Exception e) {
				log.error(e);
				error = "fail";
			}
		}
		else {
			error = "owner";
		}

		if (!error.equals("")) {
			// AJAX callers get a JSON error and no forward; returning null tells Struts that the
			// response is already written.
			if ("true".equals(request.getParameter("ajaxCall"))) {
				JSONObject json = new JSONObject();
				json.put("success", false);
				json.put("error", error);
				response.setContentType("application/json");
				response.setHeader("Pragma", "no-cache");
				response.getWriter().write(json.toString());
				return null;
			}

			// Non-AJAX errors reuse the success forward with the code appended, e.g.
			// ?error=owner&workspaceKey=K.
			String path = mapping.findForward(
					"map.tools.display.ToolsLayersSaveAction.success")
					.getPath();
			path += "?error=" + error;
			path += "&workspaceKey=" + workspaceKey;

			return new ActionForward(path, false);
		}

		// Reindexing runs only after a successful save; a failure here is logged at debug level
		// and leaves the result at ok.
		try {
			if (isReindexRequired)
				WorkspaceEventDispatcher.getWorkspaceEventDispatcher()
						.dispatch("update", workspaceKey);
		} catch (Exception e) {
			log.debug("Call to reindex " + workspaceKey + " failed.", e);
		}


		String path = mapping.findForward(
				"map.tools.display.ToolsLayersSaveAction.success").getPath();
		path += "?error=ok";
		path += "&workspaceKey=" + workspaceKey;

		if ("true".equals(request.getParameter("ajaxCall"))) {
			path += "&ajaxCall=true";
		}

		return new ActionForward(path, false);

	}


	/**
	 * Stores the raw submitted value as display.layer.N.search, or as
	 * display.layer.N.field.COL.search when a column is given.
	 */
	private void doCustomizedProcessing(
			WorkspaceProperties workspaceProperties, String toolName,
			int groupLayerId, String columnName, String paramValue) {
		if (null != toolName) {


			if (null == columnName)
			{
				workspaceProperties.setProperty("display.layer."
						+ groupLayerId + ".search", paramValue);
			} else {
				workspaceProperties.setProperty("display.layer."
						+ groupLayerId + ".field." + columnName + ".search",
						paramValue);
			}
		}
	}


}
