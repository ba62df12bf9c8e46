/*
 * Defines six named permission constants and a lookup from name to constant. The static block keys
 * each constant by its toString() value, so findPermissionByName returns the shared instance for a
 * registered key and null for any other key.
 */
package com.obbelio.map.security;

import com.obbelio.acl.PermissionImpl;

import java.security.acl.Permission;
import java.util.HashMap;
import java.util.Map;

public class Permissions{

	public static final Permission VIEW = new PermissionImpl("view");
	public static final Permission EDIT = new PermissionImpl("edit");
	public static final Permission DOWNLOAD = new PermissionImpl("download");
	public static final Permission OWNER = new PermissionImpl("owner");
	public static final Permission CAN_EMBED_CODE = new PermissionImpl("canEmbedCode");
	public static final Permission USE = new PermissionImpl("use");

	private static Map map = new HashMap();
	static 
	{
		map.put(VIEW.toString(), VIEW);
		map.put(EDIT.toString(), EDIT);
		map.put(DOWNLOAD.toString(), DOWNLOAD);
		map.put(OWNER.toString(), OWNER);
		map.put(CAN_EMBED_CODE.toString(), CAN_EMBED_CODE);
		map.put(USE.toString(), USE);
	}

	public static Permission findPermissionByName(String key)
	{
		return (Permission)map.get(key);
	}
}
