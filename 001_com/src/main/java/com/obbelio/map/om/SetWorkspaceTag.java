/*
 * Provides a JSP tag that, at its end tag, finds a workspace for the current request and publishes
 * it and its key as the page attributes workspace and workspaceKey. The body is always included
 * and the rest of the page always evaluated, since the hook methods return true and do nothing
 * else.
 */
package com.obbelio.map.om;

import com.obbelio.map.server.MapStore;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SetWorkspaceTag extends TagSupport {
	private static Log log =
		LogFactory.getLog(SetWorkspaceTag.class);


		private String workspaceKey;


			public void otherDoStartTagOperations() {
			}

			public boolean theBodyShouldBeEvaluated() {
				return true;
			}

			public void otherDoEndTagOperations() {
			}

			public boolean shouldEvaluateRestOfPageAfterEndTag() {
				return true;
			}

		public int doStartTag() throws JspException, JspException {
			otherDoStartTagOperations();
			if (theBodyShouldBeEvaluated()) {
				return EVAL_BODY_INCLUDE;
			} else {
				return SKIP_BODY;
			}
		}

		public int doEndTag() throws JspException, JspException {
			String nameVar="workspace";
			if (nameVar!=null) {
				// Each branch stores only a non-null result, so an earlier page attribute of the
				// same name is left in place when no workspace is found.
				Workspace valueObject=setValueOfVariable_workspace();
				if (valueObject!=null){
					pageContext.setAttribute(nameVar, valueObject);
				}
			}
			nameVar="workspaceKey";
			if (nameVar!=null) {
				// This resolves the workspace a second time through setValueOfVariable_workspace
				// before reading its key.
				String valueObject=setValueOfVariable_workspaceKey();
				if (valueObject!=null){
					pageContext.setAttribute(nameVar, valueObject);
				}
			}

			otherDoEndTagOperations();
			if (shouldEvaluateRestOfPageAfterEndTag()) {
				return EVAL_PAGE;
			} else {
				return SKIP_PAGE;
			}
		}


				/**
				 * Sources are tried in a fixed order and the first present one wins: the tag's
				 * workspaceKey attribute, then the request parameter workspaceKey, the request
				 * attribute workspaceKey, the request parameter workspace, and finally a map
				 * instance key from the request parameter or attribute, resolved through MapStore
				 * with the session.
				 */
				public Workspace setValueOfVariable_workspace(){
					try{
						Workspace workspace=null;

						if (workspaceKey!=null)
							workspace=ServerWorkspaceFactory.get(workspaceKey);
						else{
							if (pageContext.getRequest().getParameter("workspaceKey")!=null)
								workspace=ServerWorkspaceFactory.get(
									pageContext.getRequest().getParameter("workspaceKey"));
							else if (pageContext.getRequest().getAttribute("workspaceKey")!=null)
								workspace=ServerWorkspaceFactory.get(
								  (String)pageContext.getRequest().getAttribute("workspaceKey"));
							else if (pageContext.getRequest().getParameter("workspace")!=null)
								workspace=ServerWorkspaceFactory.get(
								  pageContext.getRequest().getParameter("workspace"));
							else if(pageContext.getRequest().getParameter("mapInstanceKey")!=null)
								workspace=MapStore.getMapWrapper(
								  pageContext.getRequest().getParameter("mapInstanceKey"),pageContext.getSession()).getWorkspace();
							else if (pageContext.getRequest().getAttribute("mapInstanceKey")!=null)
								workspace=MapStore.getMapWrapper(
								  (String)pageContext.getRequest().getAttribute("mapInstanceKey"),pageContext.getSession()).getWorkspace();
						}


						if(workspace != null)
							pageContext.setAttribute("workspace", workspace);
						
						return workspace;
					}
					catch (Exception e){
						// Any failure is logged and turns into null, so a lookup never makes the
						// tag throw.
						log.error("",e);
						return null;
					}
				}

				public String getWorkspaceKey(){
					return workspaceKey;
				}


				public void setWorkspaceKey(String value) {
					this.workspaceKey = value;
				}
				public String setValueOfVariable_workspaceKey(){
					Workspace workspace=setValueOfVariable_workspace();

					if (workspace==null)
						return null;

					return workspace.getKey();
				}
}
