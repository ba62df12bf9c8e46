/*
 * Handles the maintenance history screen for system administrators: listing the update versions
 * stored in the repository folder under the web application root, showing one version's readme,
 * and rolling a version back. execute rejects other users with a 403, takes the operation from the
 * request parameter or, failing that, the request attribute, and forwards to the name the chosen
 * method returns. A rollback is followed by a fresh history read on the same request, so the page
 * gets both the list and the result key that rollback stored in "error". Paths built from the
 * requested version go through isInsideFolder before the folder is read.
 */
package com.obbelio.map.system.maintenance.struts;

import com.obbelio.map.security.Role;
import com.obbelio.map.system.maintenance.MaintenanceConstants;
import com.obbelio.map.system.maintenance.MaintenanceHistory;
import com.obbelio.map.system.maintenance.ProcessActualizationFile;
import com.obbelio.map.system.maintenance.Tools;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This action was created to process the mapping to history.
 * In this action we manage the rollback.
 * 
 * 
 */
public class HistoryAction extends Action{

	private static final Log log = LogFactory.getLog(HistoryAction.class);

	/**
	 * Forward names that must match the forwards defined for this action in the Struts mapping.
	 */
	private static final String SHOW_HISTORY = "showHistory";
	private static final String SHOW_README = "showReadme";

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws Exception {
		
		Principal principal = (Principal) request.getSession().getAttribute("user.principal");

		if (!Role.isUserInRole(principal, "SystemAdministrator")) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN); 
			return null;
		}
		

		// A request attribute is used only when the parameter is absent, so a forwarded request
		// that set "operation" as an attribute is dispatched the same way.
		String operation = request.getParameter("operation");

		if( operation == null ){
			operation = (String) request.getAttribute("operation");
		}

		String redirect= null;
		
		// The repository name is appended to the real path with no separator added here, so the
		// web root and the constant together decide the layout.
		String repositoryPath = this.getServlet().getServletContext().getRealPath("/")+MaintenanceConstants.REPOSITORY_FOLDER_NAME;
		Locale locale = (Locale)request.getSession().getAttribute("preferredLocale");

		// The checks are independent; an operation matching none of them leaves redirect null, and
		// findForward is called with null.
		if(operation.equals("readHistory")){
			redirect = readHistory(request, repositoryPath, locale, false);
		}
		
		if(operation.equals("readReadmeFile")){
			redirect = readReadmeFile(request, repositoryPath, locale);
		}
		
		if(operation.equals("rollback")){
			this.rollback(request);
			redirect = readHistory(request, repositoryPath, locale, true);
		}
		
		return mapping.findForward(redirect);
	}
	
	@SuppressWarnings("unchecked")
	public String readHistory(HttpServletRequest request, String repositoryPath, 
			Locale locale, boolean afterRollback){
		
		File repositoryFolder = new File(repositoryPath);

		// Keeps only subdirectories, one per stored version; the filter rebuilds the full path
		// from the folder and entry name to test it.
		File[] updates = repositoryFolder.listFiles(new FilenameFilter(){
			public boolean accept(File dir, String name) {
				String fileName = dir.getAbsolutePath()+File.separator+name;
				return new File(fileName).isDirectory();
			}
		});
		
		ArrayList<MaintenanceHistory> histories = MaintenanceHistory.processRepositoryFolder(updates, locale);

		//Sort on version, this is useful to identify the last version and we can select the last version to display in the update form.
		if (histories != null && !histories.isEmpty()){
			// After sorting, the last element is taken as the newest version and pre-filled as
			// "version" for the update form; with no histories none of these three attributes is
			// set.
			Collections.sort(histories, Tools.createComparatorByInt());
			request.setAttribute("MaintenanceHistories", histories);
			request.setAttribute("version", histories.get(histories.size()-1).getVersion());
			request.setAttribute("action", "update");
		}
		request.setAttribute("content", "/ui/base/admin/maintenance/HistoryContent.jsp");
		
		return SHOW_HISTORY;
	}
	
	public String readReadmeFile(HttpServletRequest request, String repositoryPath, Locale locale) throws Exception{
		
		String version = request.getParameter("version");
		// The folder is named "v" plus the version, appended directly, so for version 3 the name
		// ends in v3.
		String readmeFilePath = repositoryPath+"v"+version;
		
		File repository = new File(readmeFilePath);
		// Rejects version values whose canonical path does not fall below the repository folder.
		if (!isInsideFolder(new File(repositoryPath), repository)) {
			throw new IllegalArgumentException("Invalid version");
		}
		File[] updates = repository.listFiles(new FilenameFilter(){
			public boolean accept(File dir, String name) {
				String fileName = dir.getAbsolutePath()+File.separator+name;
				return new File(fileName).isDirectory();
			}
		});
		
		MaintenanceHistory mh = new MaintenanceHistory();
		
		// Reads the readme of the first subdirectory listFiles returns, choosing it by the session
		// locale's language code.
		MaintenanceHistory.processReadmeFile(updates[0], mh, locale.getLanguage());
		
		if (mh.getReadMeFilePath() != null){
			StringBuilder sb = new StringBuilder();
			File fr = new File(mh.getReadMeFilePath());
			
			// Lines are read as ISO-8859-1 and joined with <br> so line breaks survive when the
			// text is rendered as HTML.
			List<String> lines = FileUtils.readLines(fr, "iso-8859-1");
			
			for (String line : lines) {
				sb.append(line).append("<br>");
			}
			
			request.setAttribute("readmeContent", sb.toString());
		}
		
		request.setAttribute("version", version);
		
		return SHOW_README;
	}
	
	/**
	 * Rollback process
	 * 
	 * @param request
	 * @return
	 */
	public String rollback(HttpServletRequest request){

		String version = request.getParameter("version");
		
		// Builds the real web root, the repository name, "v", the version and a trailing
		// separator.
		StringBuilder updateFilePath=  new StringBuilder(this.getServlet().getServletConfig().getServletContext().getRealPath("/"));
		
		updateFilePath.append(MaintenanceConstants.REPOSITORY_FOLDER_NAME).append("v").append(version).append(File.separator);

		File file = new File(updateFilePath.toString());
		File repositoryFolder = new File(this.getServlet().getServletConfig().getServletContext().getRealPath("/")
				+ MaintenanceConstants.REPOSITORY_FOLDER_NAME);
		
		File[] directories = null;
		// If the version path falls outside the repository, directories stays null and the
		// rollback below still runs with an empty repository path.
		if (isInsideFolder(repositoryFolder, file)) {
			directories = file.listFiles(new FileFilter(){
				public boolean accept(File pathname) {
					return pathname.isDirectory();
				}
			});
		}

		String updateFileRepository = "";
		if (directories != null && directories.length != 0) {
			// Only the first subdirectory returned is used, with a separator appended.
			updateFileRepository = directories[0].getAbsolutePath() + File.separator;
		}
		
		try{
			//Rollback process, invoque the startRollbackProcess
			ProcessActualizationFile.startRollbackProcess(
					this.getServlet().getServletConfig().getServletContext().getRealPath("/"), 
						updateFileRepository, request, this.getServlet().getServletConfig().getServletContext());
			
			request.setAttribute("error","okRollback");
			// Lets code that reads "operation" as an attribute when no parameter is given, as
			// execute does, treat the request as readHistory.
			request.setAttribute("operation","readHistory");

			
		} catch( Exception e ){
			log.error("Exception making the rollback.", e);
			// Failures are logged and reported through the "error" key only; the history is still
			// shown afterwards.
			request.setAttribute("error","rollbackError");
		}
		
		return SHOW_HISTORY;
	}

	/**
	 * Tests containment by canonical path, so ".." segments are resolved before comparing. The
	 * separator is appended so that a base of /r does not match /r2: base becomes "/r/", which
	 * "/r2/x" does not start with. The base itself, "/r", also fails, since it lacks the trailing
	 * separator. An IOException while resolving counts as outside.
	 */
	private static boolean isInsideFolder(File base, File candidate) {
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return candidate.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
}
