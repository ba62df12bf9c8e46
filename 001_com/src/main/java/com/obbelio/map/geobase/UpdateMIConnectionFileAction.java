/*
 * Handles a form post that creates or updates a named connection definition through
 * MIConnectionsUtils and then forces CustomMIConnectionPool to dispose its pools. Only a session
 * principal in the SystemAdministrator role gets past the role check; every other caller is sent
 * to the failure forward. After a successful save, the request goes to one of two forwards. When
 * dbConnectionWizard is "true" it goes to the connection-management forward, with the connection
 * details as an encoded query string; otherwise it goes to the final success forward with
 * error=ok. Each exit path reports its outcome through logOperation to the shared OperationLogger.
 */
package com.obbelio.map.geobase;

import com.obbelio.map.db.CustomMIConnectionPool;
import com.obbelio.map.log.Constants;
import com.obbelio.map.log.OperationLogger;
import com.obbelio.map.security.Role;
import com.obbelio.map.server.ServerProtocolString;
import com.obbelio.map.util.MIConnectionsUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UpdateMIConnectionFileAction extends Action implements ServerProtocolString, Constants{

	/** Commons Logging instance. **/
	private static Log log = LogFactory.getLog(UpdateMIConnectionFileAction.class);
	/**
	 * Obtained once per action instance and used only by logOperation.
	 */
	private OperationLogger operationLogger = OperationLogger.getLogger();


	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// Any value other than the exact string "true", including absence, leads to the
		// success-final forward instead of the wizard forward.
		String dbConnectionWizard = request.getParameter("dbConnectionWizard");
		String error="";

		getLocale(request);
		getResources(request);
		ActionErrors errors = new ActionErrors();
		Principal caller = (Principal)request.getSession().getAttribute("user.principal");
		Hashtable connections=null;
		UpdateMIConnectionFileForm uMIcff = (UpdateMIConnectionFileForm)form;
		Properties dBconnectionProperties = (Properties)request.getSession().getAttribute("dBconnectionProperties");
		try{
			if (Role.isUserInRole(caller,"SystemAdministrator")){

				//	 if the user has the role systemAdministrator or you want this servlet
				// to be accessible to ordinary clients
				try {
					// All four integers are parsed before create runs. A non-numeric prestart,
					// max, timeout or prefetch therefore throws here and lands in the inner catch,
					// giving error=fail rather than the outer NumberFormatException handler. A
					// null is_xy counts as false, and Boolean.parseBoolean yields true only for
					// "true" in any letter case.
					MIConnectionsUtils.getMIConnectionsUtils().create(uMIcff.getName(), uMIcff.getDriver(), uMIcff.getUrl(),uMIcff.getUser(),uMIcff.getPassword(), 
							uMIcff.getIs_xy()!=null?Boolean.parseBoolean(uMIcff.getIs_xy()):false,
									Integer.parseInt(uMIcff.getPrestart()),Integer.parseInt(uMIcff.getMax()),Integer.parseInt(uMIcff.getTimeout()),
									Integer.parseInt(uMIcff.getPrefetch()));
					// Remove all pools and clear Hashtable connection
					CustomMIConnectionPool.forceDispose();
				} catch (Exception e) {
					log.error("", e);
					error="fail";
					// The failure forward's path gets error=fail appended, so a path P becomes
					// P?error=fail; the false flag makes it a server-side forward, not a redirect.
					String path = mapping.findForward("/map.geobase.UpdateMIConnectionFile.failure").getPath();
					path += "?error=" + error;
					ActionForward actionForward = new ActionForward(path, false);
					logOperation(false, request, uMIcff, e, null);
					return actionForward;
				} 
				// The old entry is removed only after create has succeeded and only when the name
				// changed, so a failed save leaves the existing definition in place. A missing
				// oldName parameter makes equals throw NullPointerException, which the outer
				// RuntimeException handler turns into a failure forward.
				if(!request.getParameter("oldName").equals(uMIcff.getName())){
					MIConnectionsUtils.getMIConnectionsUtils().remove(request.getParameter("oldName"));
				}
			} else {
				// you can route to a generic failure page or wrap up the session instead
				error="fail";
				String path = mapping.findForward("/map.geobase.UpdateMIConnectionFile.failure").getPath();
				path += "?error=" + error;
				ActionForward actionForward = new ActionForward(path, false);
				logOperation(false, request, uMIcff, null, error);
				return actionForward;
			}
			String path="";
			if (dbConnectionWizard!=null && dbConnectionWizard.equals("true")) { 
				error="ok";
				String connectionName = uMIcff.getName();
				// The session must hold dBconnectionProperties; if it is absent, the getProperty
				// calls throw NullPointerException and end in the RuntimeException failure
				// forward. A missing port, instance or name falls back to the literal "joker".
				Properties prop = (Properties)request.getSession().getAttribute("dBconnectionProperties");
				String port = (prop.getProperty("port")!=null)?prop.getProperty("port"):"joker";
				String instance = (prop.getProperty("instance")!=null)?prop.getProperty("instance"):"joker";
				String name = (prop.getProperty("name")!=null)?prop.getProperty("name"):"joker";
				path = mapping.findForward("/map.geobase.UpdateMIConnectionFile.toManConnection").getPath();
				String serverName = prop.getProperty("serverName");
				// Every value goes through enc, so a null serverName is sent as the text null and
				// characters such as & or space are escaped; fromUpdateMiConnection=true is
				// appended as is.
				String paramsToManConnectionAction = "serverName="+enc(serverName)+"&user="+enc(uMIcff.getUser())+"&password="+enc(uMIcff.getPassword())+"&url="+
				enc(uMIcff.getUrl())+"&port="+enc(port)+"&driver="+enc(uMIcff.getDriver())+"&instance="+enc(instance)+"&connectionName="+enc(connectionName)+"&fromUpdateMiConnection=true";
				path+="?"+paramsToManConnectionAction;
				// the password is masked in the log output
				log.debug("dbConnectionWizard.path="+path.replace("&password="+enc(uMIcff.getPassword()), "&password=***"));
			}
			else {
				error="ok";
				path = mapping.findForward("/map.geobase.UpdateMIConnectionFile.successFinal").getPath();
				path += "?error="+error;
				log.debug("Not dbConnectionWizard.path="+path);
			}
			ActionForward actionForward = new ActionForward(path, false);

			// Success is reported only when error is "ok" and no ActionErrors were collected.
			boolean successOperation = (errors.size() == 0 && error.equals("ok"));
			logOperation(successOperation, request, uMIcff, null, error);

			return actionForward;
		} catch (NumberFormatException e) {
			log.error("", e);
			error="NumberFormatException";
			String path = mapping.findForward("/map.geobase.UpdateMIConnectionFile.failure").getPath();
			path += "?error="+error;
			ActionForward actionForward = new ActionForward(path, false);
			logOperation(false, request, uMIcff, e, null);
			return actionForward;
		} catch(RuntimeException e){
			log.error("", e);
			error="RuntimeException";
			String path = mapping.findForward("/map.geobase.UpdateMIConnectionFile.failure").getPath();
			// Unlike the other failure paths, this one appends the form values without encoding,
			// with the driver repeated as hiddenRDBMS.
			path += "?error="+error+"&user="+uMIcff.getUser()+"&password="+uMIcff.getPassword()+"&url="+
			uMIcff.getUrl()+"&driver="+uMIcff.getDriver()+"&hiddenRDBMS="+uMIcff.getDriver();
			ActionForward actionForward = new ActionForward(path, false);
			logOperation(false, request, uMIcff, e, null);
			return actionForward;
		}

	}
	/**
	 * String.valueOf turns null into "null" before encoding; UTF-8 form encoding maps a space to +
	 * and & to %26, so "a b&c" becomes "a+b%26c".
	 */
	private static String enc(String value) throws IOException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}
	private void logOperation(boolean success, HttpServletRequest request, UpdateMIConnectionFileForm uMIcff, Exception e, String message){
		Principal caller = (Principal)request.getSession().getAttribute("user.principal");

		String error=null;
		String msg=null;
		String infoErrorLine="";
		// The logged error text is the exception's class-name line followed by the raw message
		// argument; with neither present it is an empty string.
		if (e!=null) error="An error occur whith this exception type: "+e.getClass().getName();
		if (message!=null) msg="messsage error but not an exception:"+message;
		String name = uMIcff.getName();
		String driver = uMIcff.getDriver();
		String url = uMIcff.getUrl();
		String user = uMIcff.getUser();

		// Only the form's driver, url, user and name are logged; the password is left out.
		String sessionElements="driver="+driver+",url="+url+",user="+user+",name="+name;
		String s = "<Desc>Result from UpdateMIConnectionFileAction</Desc>";
		if (e!=null || message!=null){
			if (error!=null)infoErrorLine+=error;
			if (message!=null)infoErrorLine+=message;
		}
		String errorToLogging = (infoErrorLine!=null ?infoErrorLine: "none");
		String info="formElements received in UpdateMIConnectionFileAction: "+sessionElements;
		String isSuccess = (success ? "yes" : "no");
		operationLogger.log("UpdateMIConnectionFileAction", "Result from UpdateMIConnectionFileAction at the end of the process", info, errorToLogging, isSuccess, request );						

	}


}
