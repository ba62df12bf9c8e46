/*
 * Holds the state of one file-dialog session: the principal, the current folder, the dialog mode
 * flags, filter, locale and HTTP session, plus the results the user produces. Nodes made by its
 * factory read locale, session and principal from it, so these must be set before nodes are
 * created. Moving to a folder checks the principal's USE permission on the folder's native path,
 * and getRoots offers only roots that pass the same check. checkAccess hands the whole handler to
 * the Validator.
 */
package com.obbelio.map.geobase.filedialog;

import com.obbelio.map.db.RootReference;
import com.obbelio.map.geobase.node.NodeFactory;
import com.obbelio.map.security.Permissions;
import com.obbelio.servlets.ui.fd.NodeFilter;
import com.obbelio.servlets.ui.fd.NodeHandler;
import com.obbelio.servlets.ui.fd.NodeList;
import com.obbelio.util.Tools;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GeobaseHandler implements NodeHandler {
	
	private static Log log = LogFactory.getLog(GeobaseHandler.class);

	final NodeFactory GEOBASE_NODE_FACTORY = new NodeFactory();
	
	// Required
    Principal principal;
    
	/**
	 * Built in a field initializer with this handler, so it sees later setLocale and
	 * setHttpSession calls. GeobaseNodeFactory refuses to resolve paths while locale is null.
	 */
	com.obbelio.servlets.ui.fd.NodeFactory factory = 
		new GeobaseNodeFactory(this);
	
	// Initialized after open/save dialog is browsed to a
	// folder.
	NodeList folder = null; 
	
	// Initialized during creation, may be updated any time.
	String action = null;
	
	/**
	 * Default filter that FolderNode.getChilds applies to every child before the permission check;
	 * setNodeFilter replaces it.
	 */
	NodeFilter filter = new TableFilterNode();
	
	// Initialized during display. A page definition file typically
	// as a substitute for the default.
	String page = null; 
	
	// Initialized by user (approved/disapproved) button push
	boolean approved = false;
	
	// Initialized during cancelation.
	boolean cancelled = false;
	
	// true if the gui initalization was successful. otherwise
	// set to false.
	boolean guiReady = false;
	
	Validator validator = null;
	
	public GeobaseHandler(Principal principal, Validator validator) {
		this.principal = principal;
		this.validator = validator;
	}
	
	
	// Implements NodeHandler
	public NodeList setNodeList(String pathname) {
		
		// Do nothing if the same
		if (folder != null && folder.equals(pathname)) return folder;
		
		// Change if not the same
		folder = factory.createNodeList(pathname);
		
		// Runs on the newly assigned folder, and a denial surfaces as SecurityException. The
		// earlier equality test with a String goes through FileNode.equals, which builds a node
		// from the pathname via the factory.
		checkUseFolderPermission();
		
		return folder;
	}
	
	public NodeList setNodeList(NodeList nodelist) {
		// Do nothing if the same
		if (folder != null && folder.equals(nodelist)) return folder;
		
		// Change if not the same
		NodeList previous = folder;
		folder = nodelist;
		
		try {
			checkUseFolderPermission();
		} catch (RuntimeException e) {
			// Restores the previous folder so a folder that fails the check does not stay current.
			folder = previous;
			throw e;
		}
			
		return folder;
	}
	
	/**
	 * Resolves the display pathname to a native one, passing the session, then requires USE
	 * permission, so folder must already be set. Checked exceptions are wrapped in
	 * RuntimeException, and unchecked ones pass through unchanged.
	 */
	private void checkUseFolderPermission() {
		
		try {
			
			String pathname = folder.getPathname();
			String nativePathname = RootReference.getAbsolutePathFromRootDependantPath(pathname, session);
					
			if (RootReference.checkPermission(nativePathname, principal, Permissions.USE) == false) {
				throw new SecurityException("error.no_permission_to_list_folder");
			}
		}
		catch (Exception e) {

			if (!(e instanceof RuntimeException)) throw new RuntimeException(e);
			
			throw (RuntimeException)e;
			
		}
	}
	
	public NodeList getNodeList() {
		return folder;
	}
	
	// Implements NodeHandler.
	public Collection getRoots() {
		// Each root that grants USE becomes a NodeList named by its description localized to this
		// handler's locale, and others are left out. NullPointerException is rethrown as is, and
		// every other exception is wrapped with a message.
		try {
			RootReference[] roots = RootReference.getAll(principal, session);
			Collection c = Arrays.asList(roots);
			Collection out = new ArrayList(c.size());
			NodeList nodeList = null;
			
			Iterator it = c.iterator();
			RootReference root = null;
			String s = null;
			
			while (it.hasNext()) {
				root = (RootReference)it.next();
				// Called before 'checkPermission'; result unused
				root.getPathName();
				if (root.checkPermission(principal, Permissions.USE)) {
					s = root.getLocalizedDescription(locale);
					nodeList = getNodeFactory().createNodeList(s);
					out.add(nodeList);
				}
			}
			
			return out;
		} catch (NullPointerException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("Problem creating RootReference objects", e);
		}
	}
	
	


	// Implements NodeHandler.
	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	// Implements NodeHandler.
	public NodeFilter getNodeFilter() {
		return filter;
	}

	public void setNodeFilter(NodeFilter filter) {
		this.filter = filter;
	}
	
	// Implements NodeHandler.
	public String getPage() {
		return page;
	}
	
	public Principal getPrincipal() {
		return principal;
	}

	public void setPage(String page) {
		this.page = page;
	}
	
	// Implments NodeHandler.
	public boolean isOpenDialog() {
		return openDialog; 
	}
	
	// Implments NodeHandler.
	public boolean isSaveDialog() {
		// Open and save share one flag, so the dialog is always exactly one of the two; it starts
		// as an open dialog.
		return ! openDialog; 
	}
	
	public void setOpenDialog(boolean open) {
		this.openDialog = open;
	}
	
	boolean openDialog = true;

	// Implements NodeHandler.
	public boolean isMultiSelect() {
		return multiSelect;
	}
	
	public void setMultiSelect(boolean multi) {
		multiSelect = multi;
	}
	
	boolean multiSelect = false;
	
	// Implements NodeHandler. If folders may be selected, returns true
	// else returns false.
	public boolean isFolderSelectable() {
		return folderSelectable;
	}
	public void setFolderSelectable(boolean selectable) {
		folderSelectable = selectable;
	}
	
	public String getTarget() {
		return target;
	}
	
	public void setTarget(String target) {
		this.target = target;
	}
	
	public Collection getSelectedFiles() {
		
		// Never returns null: before any selection is set, an immutable empty list comes back.
		if (selectedFiles == null) return Collections.EMPTY_LIST;
		
		return selectedFiles;
	}
	
	public void setSelectedFiles(Collection selectedFiles) {
		this.selectedFiles = selectedFiles; 
	}
	
	public com.obbelio.servlets.ui.fd.NodeFactory getNodeFactory() {
		return factory;
	}
	
	public boolean isApproved() {
    	return approved;
    }
    
    public void setApproved(boolean approved) {
    	this.approved = approved;
    }
    
    public boolean isCancelled() {
    	return cancelled;
    }

    public void setCancelled(boolean cancelled) {
    	this.cancelled = cancelled;
    }
    
    public boolean isAcceptBarVisible() {
    	return accepBarVisible;
    }

    public void setAcceptBarVisible(boolean visible) {
    	accepBarVisible = visible;
    }
    
    public String getStylesCSS() {
    	return stylesCSS;
    }
    
    public void setStylesCSS(String uri) {
    	this.stylesCSS = uri;
    }
    
    public boolean isGuiReady() {
    	return guiReady;
    }
    
    public void setGuiReady(boolean ready) {
    	guiReady = ready;
    }
    
    String stylesCSS = null;
    boolean accepBarVisible = false;
    Collection selectedFiles;
    String target;
    boolean folderSelectable = false;
    
	public void setLocale(Locale loc) {
		locale = loc;
	}

	/**
	 * Starts from Tools.getDefaultLocale(), so it stays non-null unless setLocale(null) is called.
	 */
	Locale locale = Tools.getDefaultLocale();
	
	HttpSession session;
	
	public void setHttpSession(HttpSession session) {
		this.session = session;
		// getAll is called only for its effect. The result is dropped and any failure is logged
		// rather than thrown, so setting the session always succeeds.
		try {
			RootReference.getAll(principal, session);
		} catch (Exception e) {
			log.error("",e);
		}
	}
	
	public HttpSession getHttpSession() {
		return this.session;
	}


	/* (non-Javadoc)
	 * @see com.obbelio.servlets.ui.fd.NodeHandler#getWindowTitle()
	 */
	public String getWindowTitle() {
		return windowTitle;
	}


	/**
	 * @param windowTitle the windowTitle to set
	 */
	public void setWindowTitle(String windowTitle) {
		this.windowTitle = windowTitle;
	}
	
	/* (non-Javadoc)
	 * @see com.obbelio.servlets.ui.fd.NodeHandler#checkAccess()
	 */
	public void checkAccess() throws SecurityException {
		// The Validator given to the constructor judges this handler and may throw
		// SecurityException.
		validator.validate(this);
	}


	String windowTitle = "";


	
}
