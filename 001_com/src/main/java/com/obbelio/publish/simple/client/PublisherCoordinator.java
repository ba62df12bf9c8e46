package com.obbelio.publish.simple.client;

import com.obbelio.algo.RemainingTimeEvaluator;
import com.obbelio.algo.RemainingTimeEvaluatorImplA;
import com.obbelio.map.om.Workspace;
import com.obbelio.publish.simple.client.action.DeleteRemoteDirAction;
import com.obbelio.publish.simple.client.action.ParseProjectAction;
import com.obbelio.publish.simple.client.action.PrepareProjectFilesAction;
import com.obbelio.publish.simple.client.action.SendFilesAction;

import java.applet.Applet;
import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The <code>PublisherCoordinator</code> <br/>
 * The purpose of the Coordinator is to act as an "interface" between the
 * page's JS and the applet to manage the sequence of actions to be run.
 */
public class PublisherCoordinator
{
	private static Log log = LogFactory.getLog(PublisherCoordinator.class);

	private AbstractAction currentAction = null;

	private Applet applet = null;
	private Workspace workspace = null;
	
	private Locale locale = null;

	/* relevant data exposed to the JS world */
	public ProjectInfo projectInfo = null;
	public File workspaceFile = null;
	public String remoteDir = null;
	public String workspaceKey = null;
	/** set to something not null if problems occur during server verif **/
	public String errors = null;

	public PublisherCoordinator(Applet applet, Locale locale)
	{
		this.applet = applet;
		this.locale = locale;
	}

	public void showError(String messageKey)
	{
		JSObject.getWindow(applet).eval("parent.showGeneralError()");
	}

	/**
	 * Cancel the ongoing action.
	 */
	public void cancelAction()
	{
		log.info("action interruption from user !");

		if(currentAction != null)
			currentAction.interrupt();
	}

	/**
	 * Process the WOR file selection. Parse it to get the info needed to build
	 * the return JS object.
	 * 
	 * @param workspacePath
	 */
	public void processFileSelection(String workspacePath)
	{
		// create workspace reference
		workspaceFile = new File(workspacePath);

		final ParseProjectAction action = new ParseProjectAction(workspaceFile, applet, locale);
		action.setActionListener(new ActionListener()
		{
			public void done()
			{
				PublisherCoordinator.this.workspace = action.getWorkspace();
				projectInfo = action.getProjectInfo();

				// next step !
				JSObject.getWindow(applet).eval("parent.showStep1()");
			}

			public void errorOccured()
			{
				showError("parse");
			}
		});
		new Thread(action).start();
		currentAction = action;
	}

	/**
	 * Prepares the project files, then starts sending them.
	 */
	public void processFilesTransfert()
	{
		final PrepareProjectFilesAction action = new PrepareProjectFilesAction(
			applet.getParameter("baseHREF"), workspace, workspaceFile);
		action.setActionListener(new ActionListener()
		{
			public void done()
			{
				remoteDir = action.getRemoteDir();
				sendFiles(action.getFiles());
			}

			public void errorOccured()
			{
				showError("prepareFiles");
			}
		});
		new Thread(action).start();
		currentAction = action;
	}

	/**
	 * Send the previously parsed files.
	 * 
	 * @param files
	 */
	public void sendFiles(List<File> files)
	{
		JSObject.getWindow(applet).eval("parent.showStep2()");
		if(projectInfo.getErrors().size() > 0)
		{
			// no remote transfert if there are errors in the source project
			showError(null);
			return;
		}

		SendFilesAction action = new SendFilesAction(
			applet.getParameter("baseHREF"), files, remoteDir);

		action.setActionListener(new SendFilesListener()
		{
			RemainingTimeEvaluator timeEvaluator;

			public void done()
			{
				try
				{
					// retrieve workspaceKey from the server verification
					String baseHREF = applet.getParameter("baseHREF");
					URL url = new URL(baseHREF + "lic/publish/serverVerification.do?remoteDir=" + URLEncoder.encode(remoteDir, "UTF-8"));

					Properties props = CommunicationUtils.sendHTTPRequest(url);
					workspaceKey = props.getProperty("workspaceKey");
					errors = props.getProperty("errors");

					// notify the page
					JSObject window = JSObject.getWindow(applet);
					window.eval("try{parent.done();}catch(err){}");
				}
				catch(Exception ex)
				{
					log.error("Error calling server", ex);
					errors = "true";
					showError("serverVerification");
				}
			}

			public void errorOccured()
			{
				showError("sendFiles");
			}

			public void setCurrentFileName(String filename)
			{
				// escape for use inside a JS string literal
				String escaped = filename == null ? null
					: filename.replace("\\", "\\\\").replace("\"", "\\\"");
				JSObject.getWindow(applet).eval(
					"try{parent.setFilename(\"" + escaped + "\");}catch(err){}");
			}

			public void update(long currentLength, long totalLength)
			{
				// init time evaluator
				if(timeEvaluator == null)
				{
					timeEvaluator = new RemainingTimeEvaluatorImplA();
					timeEvaluator.setTotalLength(totalLength);
					timeEvaluator.init();
				}

				timeEvaluator.setCurrentLength(currentLength);
				long remaining = timeEvaluator.evaluateTimeRemaining();
				log.info("currentLength: " + currentLength + " totalLength: " + totalLength
					+ " remaining: " + remaining);

				JSObject.getWindow(applet).eval(
					"try{parent.update(" + currentLength + ", " + totalLength + ", " + remaining
						+ ");}catch(err){}");
			}
		});

		new Thread(action).start();
		currentAction = action;
	}
	
	public void processDeleteRemoteFiles()
	{
		DeleteRemoteDirAction action = new DeleteRemoteDirAction(
			applet.getParameter("baseHREF"), remoteDir);
		
		new Thread(action).start();
		currentAction = action;
	}
}
