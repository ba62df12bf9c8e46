/*
 * Runs the steps that follow choosing a workspace to publish, sharing state through the publisher
 * context. The workspace file is checked first, then parsed by another action. After that the
 * parsed workspace is checked too, and the table elements are gathered. For an update, remote
 * table elements are also fetched and compared. The coordinator's workspace info page is shown at
 * the end. On failure the user sees either a generic error or that same page, depending on whether
 * any errors were found.
 */
package com.obbelio.map.publisher.client.actions;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.publisher.client.PublisherApplet;
import com.obbelio.map.publisher.client.PublisherError;
import com.obbelio.map.publisher.client.coordinators.WorkspacePublisherCoordinator;
import com.obbelio.map.publisher.client.verify.VerifyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The action to execute when a workspace is selected to publish.
 *
 */
public class WorkspacePublisherAction extends AbstractAction {

	/** Logger for this class. */
	private static Log log = LogFactory.getLog(WorkspacePublisherAction.class);

	/** The errors found. */
	private List errors = new ArrayList();

	/** The warnings found. */
	private List warning = new ArrayList();

	/**
	 * Constructs a <code>WorkspacePublisherAction</code>.
	 *
	 */
	public WorkspacePublisherAction() {
	}

	/**
	 * Executes the command.
	 *
	 */
	@Override
	public void execute() {

		// All three inputs come from context attributes set earlier, and the applet also supplies
		// the "workspaceUpdated" parameter to every check.
		File worFile = (File) context.getAttribute("selectedFile");
		Locale locale = (Locale) context.getAttribute("preferredLocale");
		PublisherApplet applet = (PublisherApplet) context.getAttribute("applet");

		try {
			// These assignments replace the lists from any earlier run, so file-level results do
			// not build up across calls.
			errors = VerifyUtils.verifyWorErrors(applet, worFile, locale, applet.getParameter("workspaceUpdated"));
			warning = VerifyUtils.verifyWorWarnings(applet, worFile, locale, applet.getParameter("workspaceUpdated"));
			
			// The workspace attribute read just below is only taken from the context after this
			// parse action has run, so the order must be kept.
			ParseWorkspaceAction parseAction = new ParseWorkspaceAction();
			parseAction.setPublisherContext(context);
			parseAction.execute();
			
			// Checks of the parsed workspace are appended to the file-level lists rather than
			// replacing them.
			Workspace workspace = (Workspace) context.getAttribute("workspace");
			errors.addAll(VerifyUtils.verifyWorkspaceErrors(applet, workspace, locale, applet.getParameter("workspaceUpdated")));
			warning.addAll(VerifyUtils.verifyWorkspaceWarnings(applet, workspace, locale, applet.getParameter("workspaceUpdated")));

			// Errors and warnings are stored before any later step can throw, so they are already
			// in the context if the info page is shown from the catch block.
			context.setAttribute("errors", errors);
			context.setAttribute("warnings", warning);
			
			// Table elements are gathered only after verification and parsing.
			RetrieveWorkspaceTableElementsAction retrieveTableElements = new RetrieveWorkspaceTableElementsAction();
			retrieveTableElements.setPublisherContext(context);
			retrieveTableElements.execute();

			// Remote elements are fetched before the comparison runs, so the comparator has both
			// sets to work with.
			if (context.isUpdate()) {
                retrieveRemoteTableElements();               
			    processTableElementComparator();
			}
			
			WorkspacePublisherCoordinator coordinator = 
			    (WorkspacePublisherCoordinator) context.getAttribute("coordinator");
			// On success the same info page is shown as in the catch block when errors exist.
			coordinator.showWorkspaceInfoPage();
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			
			PublisherError error = (PublisherError) context.getAttribute("publisherError");
			// With no recorded errors, a failure gets the generic error. Otherwise the info page
			// is shown, so the user still sees the verification errors.
			if (errors.isEmpty()) {
				error.showError();
			} else {
			    WorkspacePublisherCoordinator coordinator = 
	                (WorkspacePublisherCoordinator) context.getAttribute("coordinator");
			    coordinator.showWorkspaceInfoPage();
			}
		}
	}
	
    /**
     * On failure it shows the "RetrieveRemoteWorkspace" error, then rethrows.
     */
    private void retrieveRemoteTableElements() throws Exception {
        log.info("retrieveRemoteTableElements");
        try {
            RetrieveRemoteTableElementsAction action = new RetrieveRemoteTableElementsAction();
            action.setPublisherContext(context);
            action.execute();                
        } catch (Exception e) {
            PublisherError error = (PublisherError) context.getAttribute("publisherError");
            error.showError("RetrieveRemoteWorkspace");
            // The rethrow reaches execute's catch block, which then also shows either the generic
            // error or the info page.
            throw e;
        }
    }

    /**
     * Like the remote retrieval, it shows its own "WorkspaceComparator" error before rethrowing to
     * execute.
     */
    private void processTableElementComparator() throws Exception {
        log.info("processTableElementComparator");
        try {
            TableElementsComparatorAction action = new TableElementsComparatorAction();
            action.setPublisherContext(context);
            action.execute();                
        } catch (Exception e) {
            PublisherError error = (PublisherError) context.getAttribute("publisherError");
            error.showError("WorkspaceComparator");
            throw e;
        }
    }
}
