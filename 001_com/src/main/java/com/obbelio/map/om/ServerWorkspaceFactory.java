/*
 * Builds Workspace objects as dynamic proxies whose calls all go to a WorkspaceInvocationHandler,
 * and caches them in a static Hashtable keyed by the encoded workspace key. get(String) is the
 * main path: look in the cache, drop the entry if its .wor files are missing or newer than the
 * workspace timestamp, then create, load and cache a fresh one. When a workspace goes stale or is
 * erased, the "default" and "wms" map instance key pools are cleared for that key, so pooled
 * instances built from the old workspace are not reused. Keys arrive encoded via StringUtil, and
 * directory names are encoded the same way when listed.
 */
package com.obbelio.map.om;

import com.obbelio.map.pool.MapInstanceKeysPoolsRegistry;
import com.obbelio.util.FileUtil;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerWorkspaceFactory{
	private static Hashtable hashKeyWorkspace = new Hashtable();

	private static final Log log =
		LogFactory.getLog(ServerWorkspaceFactory.class);


	public static Workspace create(String encodedKey) throws Exception{
		log.debug("creating workspace "+StringUtil.decode(encodedKey)+" ("+encodedKey+")");

		Tools.getString("workspacesHome");
		String key=StringUtil.decode(encodedKey);

		Workspace workspace=create();
		// The key is decoded and encoded again before it is stored.
		workspace.setKey(StringUtil.encode(key));

		return workspace;
	}
	

	public static Workspace create(){

		WorkspaceInvocationHandler handler=new WorkspaceInvocationHandler();
		// The proxy implements only Workspace; its context is set before it is returned.
		Workspace workspace=(Workspace)Proxy.newProxyInstance(Workspace.class.getClassLoader(),
		  new Class[]{Workspace.class},handler);

		workspace.setContext(new ServerContext());
	
		return workspace;
	}


	public static Workspace get(String encodedKey) throws Exception{
		String key=StringUtil.decode(encodedKey);

		// first look at local memory cache of workspace objects
		Workspace workspace = (Workspace)hashKeyWorkspace.get(encodedKey);

		if (workspace!=null){
			// Only the first .wor file returned is compared: with a timestamp of 1000 and a
			// lastModified of 2000, the cached workspace is treated as stale.
			File[] files=WorkspaceUtils.getWorFiles(new File(workspace.getPath()));
			if (files==null || files.length==0)
				workspace=null;

			if (files!=null && files.length>0){
				if (workspace.getTimeStamp()<files[0].lastModified()){
					workspace=null;
					// free memory
					MapInstanceKeysPoolsRegistry.get().getMapInstanceKeyPools().get("default").clearWorkspace(encodedKey);
					MapInstanceKeysPoolsRegistry.get().getMapInstanceKeyPools().get("wms").clearWorkspace(encodedKey);
				}
			}
		}
		// second, create the workspace
		if (workspace==null){
			workspace= create(encodedKey);
			// Because getGeoset runs before put, a workspace is cached only if that call returns
			// without throwing.
			workspace.getGeoset();
			if(workspace == null)
				return null;
			else
				hashKeyWorkspace.put(encodedKey, workspace);
		}
		return workspace;
	}

	public static String[] get(){
		// The home directory is created if absent; only subdirectories count as workspaces, and
		// each name is returned encoded.
		File pathParent = new File(Tools.getString("workspacesHome"));
		if(!pathParent.exists())
			pathParent.mkdirs();
		String lf[] = pathParent.list();

		Vector vector = new Vector();
		for(int i = 0; i < lf.length; i++){
			File f = new File(pathParent, lf[i]);
			if(f.isDirectory())
				vector.addElement(StringUtil.encode(f.getName()));
		}
		String workspaces[] = new String[vector.size()];
		vector.copyInto(workspaces);
		return workspaces;
	}

	/**
	 * Removes only the cached object; pooled map instances stay until freeWorkspaceOfMemory is
	 * called.
	 */
	public static void freeWorkspaceOfLocalMemory(String encodedKey) throws Exception{
		hashKeyWorkspace.remove(encodedKey);
	}

	/**
	 * Clears pooled instances for the key in both pools but leaves the cached workspace in place.
	 */
	public static void freeWorkspaceOfMemory(String encodedKey) throws Exception{
		MapInstanceKeysPoolsRegistry.get().getMapInstanceKeyPools().get("default").clearWorkspace(encodedKey);
		MapInstanceKeysPoolsRegistry.get().getMapInstanceKeyPools().get("wms").clearWorkspace(encodedKey);
	}
	
	public static void erase(String encodedKey) throws Exception{
		log.debug("erasing "+StringUtil.decode(encodedKey)+" ("+encodedKey+")");


		// get may create and load the workspace when it is not cached, only so that its path is
		// known; then the cache entry, the pools and finally the files are removed.
		Workspace workspace=get(encodedKey);

		// delete from local cache of workspace objects
		hashKeyWorkspace.remove(encodedKey);

		// free memory
		freeWorkspaceOfMemory(encodedKey);

		// erase files
		FileUtil.deleteDirectory(workspace.getPath());
	}


	/**
	 * Checks only that a directory for the decoded key exists under workspacesHome; the cache is
	 * not consulted.
	 */
	public static boolean exist(String encodedKey){
		String key=StringUtil.decode(encodedKey);
		File path = new File(Tools.getString("workspacesHome"));

		path=new File(path,key);

		return path.exists();
	}
}
