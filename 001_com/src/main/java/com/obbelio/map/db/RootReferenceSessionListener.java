/*
 * Removes a per-session root when the session ends. getHttpSessionRoot stores an instance under a
 * session attribute when it first creates the directory. When the container unbinds that
 * attribute, the instance deletes the directory and the root's database row.
 */
package com.obbelio.map.db;

import com.obbelio.util.FileUtil;

import java.io.File;
import java.security.Principal;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RootReferenceSessionListener implements HttpSessionBindingListener {
	private static final Log log = LogFactory.getLog(RootReferenceSessionListener.class); 

	private String tempDirName;
	private Principal caller;
	private File dir;

	public RootReferenceSessionListener() {
	}

	public RootReferenceSessionListener(String tempDirName, Principal caller, File dir) {
		super();
		this.tempDirName = tempDirName;
		this.caller = caller;
		this.dir = dir;
	}

	public void valueBound(HttpSessionBindingEvent event) {
		log.info("create_session_root_folder="+tempDirName);
	}

	/**
	 * The directory and the row are deleted in separate try blocks, so a failure in one is logged
	 * and the other still runs.
	 */
	public void valueUnbound(HttpSessionBindingEvent event) {
		log.info("delete_session_root_folder="+tempDirName);
		try {
            FileUtil.deleteDirectory(tempDirName);
            log.info("httpSessionData root folder deleted.");
        } catch (Exception e) {
         	log.error("Error while deleting httpSessionData root folder.",e);
        }
		try{
			log.info("Deleting caller: "+caller);
			// Rebuilds the root from the directory's path and name, the same values
			// getHttpSessionRoot stored; delete also removes its shared-file references.
			RootReference root = new RootReference(dir.getPath(), dir.getName());
			root.delete(caller);
			log.info("Caller deleted.");
		} catch (Exception e) {
			log.error("Error while deleting caller.",e);
		}		

	}
}
