/*
 * Installs an uploaded update package for system administrators in two steps. verifyUpdateFile
 * opens the upload through ProcessActualizationFile, checks it against this build's base version,
 * and places its name, version, file list and counts in request attributes for a confirmation
 * page. installUpdate then locates the prepared files from the fileName and patchVersion request
 * parameters, applies them, and reports counts, rolling back if the install throws. The temporary
 * folder from getTemporalPath is deleted after each verification failure and after each install
 * attempt. cancelUpdate hands the cancel to ProcessActualizationFile and shows the upload page
 * again.
 */
package com.obbelio.map.system.maintenance.struts;

import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.security.Role;
import com.obbelio.map.system.maintenance.BaseVersionException;
import com.obbelio.map.system.maintenance.CustomVersionException;
import com.obbelio.map.system.maintenance.FileCantWriteException;
import com.obbelio.map.system.maintenance.IncompleteUpdateFileException;
import com.obbelio.map.system.maintenance.OldVersionInstalationException;
import com.obbelio.map.system.maintenance.ProcessActualizationFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.zip.ZipException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.jstl.core.Config;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This Action was created to process the install of update, in this we
 * prepare all information to call the clases that make the update.
 * 
 */
public class UpdateKMSAction extends Action{

	private static final Log log = LogFactory.getLog(UpdateKMSAction.class); 
	
	/**
	 * Forward names resolved through the Struts mapping; LOAD_FILE is also the default when no
	 * operation matches.
	 */
	private static final String LOAD_FILE = "loadFile";
	private static final String FAILURE = "failure";

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws Exception {

		String result = LOAD_FILE;

		Principal principal = (Principal) request.getSession().getAttribute("user.principal");

		if (!Role.isUserInRole(principal, "SystemAdministrator")) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN); 
			return null;
		}

		// The form carries the uploaded file that verifyUpdateFile reads.
		UpdateKMSForm updateKMSForm = (UpdateKMSForm) form;
		
		String operation =  request.getParameter("operation");
		
		Locale locale = (Locale)request.getSession().getAttribute("preferredLocale");
		
		StatsDataSource.getSQLProperty("com.obbelio.map.security.Group", "findByMembersLogin");

		//Verify the file to process
		if( operation.equals( "verifyUpdateFile" ) ){
			result = verifyUpdateFile(request, updateKMSForm, locale);
		}
		
		//Cancel the update process.
		if( operation.equals( "cancelUpdate" ) ){
			// Cancels through ProcessActualizationFile with the servlet context and sends the user
			// back to the upload page.
			ProcessActualizationFile.cancelUpdateProcess(this.getServlet().getServletConfig().getServletContext());
			request.setAttribute("content","/ui/base/admin/maintenance/UpdateContent.jsp");
			result = LOAD_FILE;
		}
		
		//Install the update in the KMS
		if( operation.equals( "installUpdate" ) ){
			result = installUpdate(request);
		}

		return mapping.findForward(result);
	}

	/**
	 * Verify the file to install.
	 * 
	 * @param request
	 * @param updateKMSForm
	 * @param locale
	 * @return
	 * @throws Exception
	 */
	public String verifyUpdateFile(HttpServletRequest request, UpdateKMSForm updateKMSForm, Locale locale) throws Exception{

		// Stays empty only if verifyValidPatch returns false, which it never does: it either
		// returns true or throws BaseVersionException, caught below.
		String result = "";
		// Case-insensitive suffix check, so "Patch.KMS" passes and "patch.zip" is rejected before
		// any file is opened.
		if (!updateKMSForm.getUpdateFile().getFileName().toLowerCase().endsWith("kms")) {
			request.setAttribute("error", "invalidFile");
			result = FAILURE;
		} else {
			ProcessActualizationFile paf = null;
			try{
				paf = new ProcessActualizationFile(this
						.getServlet().getServletConfig()
						.getServletContext(), updateKMSForm.getUpdateFile());
				
				// loadFile is given the locale and the real web root; the returned list is shown
				// on the confirmation page as "filesList".
				String filesList = paf.loadFile(locale, this.getServlet().getServletConfig().getServletContext().getRealPath("/"));
				request.setAttribute("filesQuantity", paf.getFilesQuantity());
				request.setAttribute("patchName", paf.getUpdateName());
				request.setAttribute("patchVersion", paf.getUpdateFileVersion());
				request.setAttribute("filesList", filesList);
				request.setAttribute("fullFilePath", paf.getZipFile().getName());
				request.setAttribute("baseVersion", paf.getBaseVersion());
				// The confirmation content is set before the base version check, so a
				// BaseVersionException must overwrite it with UpdateContent.jsp in its handler.
				request.setAttribute("content", "/ui/base/admin/maintenance/UpdateFileContent.jsp");
				
				// Runs after loading so that the package's base version is known.
				if (this.verifyValidPatch(paf.getBaseVersion())){
					result = LOAD_FILE;
				}

				
			} catch (CustomVersionException cve) {
				// Each handler repeats the same cleanup: close the zip if one was opened, delete
				// the temporary folder, then set an error key and FAILURE. Exceptions of other
				// types are not caught here and leave execute.
				if (paf != null && paf.getZipFile() != null){
					paf.getZipFile().close();
				}
				String tempFolder = ProcessActualizationFile.getTemporalPath(this
						.getServlet().getServletConfig()
						.getServletContext());
				File tempFile = new File(tempFolder);
				ProcessActualizationFile.deleteTemporaryFolder(tempFile);
				request.setAttribute("content", "/ui/base/admin/maintenance/UpdateContent.jsp");
				request.setAttribute("error", "install.old.version");
				result = FAILURE;
			} catch (BaseVersionException bve) {
				if (paf != null && paf.getZipFile() != null){
					paf.getZipFile().close();
				}
				String tempFolder = ProcessActualizationFile.getTemporalPath(this
						.getServlet().getServletConfig()
						.getServletContext());
				File tempFile = new File(tempFolder);
				ProcessActualizationFile.deleteTemporaryFolder(tempFile);
				request.setAttribute("content", "/ui/base/admin/maintenance/UpdateContent.jsp");
				request.setAttribute("error", "install.old.version");
				result = FAILURE;
			} catch (OldVersionInstalationException ove) {
				if (paf != null && paf.getZipFile() != null){
					paf.getZipFile().close();
				}
				String tempFolder = ProcessActualizationFile.getTemporalPath(this
						.getServlet().getServletConfig()
						.getServletContext());
				File tempFile = new File(tempFolder);
				ProcessActualizationFile.deleteTemporaryFolder(tempFile);
				request.setAttribute("error", "install.old.version");
				result = FAILURE;
			} catch(ZipException ex){
				if (paf != null && paf.getZipFile() != null){
					paf.getZipFile().close();
				}
				String tempFolder = ProcessActualizationFile.getTemporalPath(this
						.getServlet().getServletConfig()
						.getServletContext());
				File tempFile = new File(tempFolder);
				ProcessActualizationFile.deleteTemporaryFolder(tempFile);
				request.setAttribute("error", "invalidFile");
				result = FAILURE;
			} catch(FileCantWriteException ex){
				if (paf != null && paf.getZipFile() != null){
					paf.getZipFile().close();
				}
				String tempFolder = ProcessActualizationFile.getTemporalPath(this
						.getServlet().getServletConfig()
						.getServletContext());
				File tempFile = new File(tempFolder);
				ProcessActualizationFile.deleteTemporaryFolder(tempFile);
				request.setAttribute("error", "folder.cant.write");
				result = FAILURE;
			} catch(IncompleteUpdateFileException ex){
				if (paf != null && paf.getZipFile() != null){
					paf.getZipFile().close();
				}
				String tempFolder = ProcessActualizationFile.getTemporalPath(this
						.getServlet().getServletConfig()
						.getServletContext());
				File tempFile = new File(tempFolder);
				ProcessActualizationFile.deleteTemporaryFolder(tempFile);
				request.setAttribute("error", "invalidFile");
				result = FAILURE;
			}
		}

		return result;

	}

	/**
	 * This method make the install of update to the KMS
	 * 
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public String installUpdate(HttpServletRequest request) throws Exception{

		// The bundle's locale is the JSTL formatting locale stored in the session, so count labels
		// match the language of the JSTL-formatted pages.
		ResourceBundle rb = ResourceBundle.getBundle( "com.obbelio.map.system.maintenance.LocalStrings", (Locale)Config.get(request.getSession(), Config.FMT_LOCALE));

		//Obtain the information to get the path of the file, in the temporal folders
		String temporalFilePath = request.getParameter("fileName");
		String versionPatch = request.getParameter("patchVersion");
		String updateFileRepository = "";

		//Obtain the path of the file to execute the installation process.
		updateFileRepository = ProcessActualizationFile.processFile(
				this.getServlet().getServletConfig().getServletContext().getRealPath("/"), temporalFilePath, versionPatch);

		try{

			//Install process, invoke the startUpdateProcess
			int[] filesQuantity = ProcessActualizationFile.startUpdateProcess(
					this.getServlet().getServletConfig().getServletContext().getRealPath("/"), 
					updateFileRepository, request, this.getServlet().getServletConfig().getServletContext());

			String tempFolder = ProcessActualizationFile.getTemporalPath(this
					.getServlet().getServletConfig()
					.getServletContext());
			File tempFile = new File(tempFolder);
			// The temporary folder is deleted only after the install has returned.
			ProcessActualizationFile.deleteTemporaryFolder(tempFile);
			request.setAttribute("content", "/ui/base/admin/maintenance/UpdateInformationContent.jsp");

			// A zero count is shown as the localized "maintenance.noFiles" text and any other
			// count as its number; for counts {3, 0, 1, 0} the page gets "3", the noFiles text,
			// "1" and the noFiles text.
			request.setAttribute("modifiedFile", (filesQuantity[0] == 0? rb.getString("maintenance.noFiles") : filesQuantity[0]+""));
			request.setAttribute("newFile", (filesQuantity[1] == 0? rb.getString("maintenance.noFiles") : filesQuantity[1]+""));
			request.setAttribute("deletedFile", (filesQuantity[2] == 0?  rb.getString("maintenance.noFiles") : filesQuantity[2]+""));
			request.setAttribute("queriesExecuted", (filesQuantity[3] == 0?  rb.getString("maintenance.noFiles") : filesQuantity[3]+""));
			request.setAttribute("error","ok");

		} catch (Exception e) {
			//The patch cant install in the SO, is for this that we must call the rollback process.
			log.error("Unable to update", e);
			request.setAttribute("content", "/ui/base/admin/maintenance/UpdateContent.jsp");
			request.setAttribute("error","installError");
			
			try{
				//Rollback process, invoke the startRollbackProcess
				ProcessActualizationFile.startRollbackProcess(
						this.getServlet().getServletConfig().getServletContext().getRealPath("/"), 
						updateFileRepository, request, this.getServlet().getServletConfig().getServletContext());

			} catch( Exception e2 ){

				File tempFile = new File(updateFileRepository);

				//Delete temporary folder
				ProcessActualizationFile.deleteTemporaryFolder(tempFile.getParentFile());

				request.setAttribute("error","rollbackError");
			}

			String tempFolder = ProcessActualizationFile.getTemporalPath(this
					.getServlet().getServletConfig()
					.getServletContext());
			File tempFile = new File(tempFolder);
			// Runs whether or not the rollback succeeded.
			ProcessActualizationFile.deleteTemporaryFolder(tempFile);
		}
		
		// Both outcomes forward to the upload page; the "error" attribute tells them apart.
		return LOAD_FILE;
	}

	/**
	 * Verify if the patch is valid for the KMS.
	 * 
	 * @param baseVersion
	 * @return
	 * @throws IOException
	 * @throws BaseVersionException 
	 * @throws CustomVersionException 
	 */
	private boolean verifyValidPatch(String baseVersion) throws IOException, BaseVersionException, CustomVersionException{

		//Load the information of the KMS build, to obtain the system version
		Properties prop = new Properties();
		// The system's base version comes from build.properties on the classpath of this class's
		// loader.
		InputStream in = this.getClass().getClassLoader().getResourceAsStream("build.properties");
		try {
			prop.load(in);
		} finally {
			if (in != null) {
				in.close();
			}
		}

		String kmsVersion = prop.getProperty("base.version");
		
		// Needs an exact string match, so "2.1" and "2.1.0" differ; a missing value on either side
		// also throws BaseVersionException, which verifyUpdateFile reports as
		// "install.old.version".
		if (kmsVersion != null && baseVersion != null && baseVersion.equals(kmsVersion)){
			return true;
		} else {
			throw new BaseVersionException();
		}

	}

}
