package com.obbelio.map.server.admin;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.security.Permissions;

import java.lang.reflect.Constructor;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Factory class to create WorkspaceListFilter instances.
 * @see WorkspaceListFilter
 */
public class WorkspaceListFilterFactory
{
	/**
	 * Creates a new instance of a concrete class implementing the WorkspaceListFilter
	 * interface.
	 * @param type the workspace list filter type defined in the WorkspaceListFilter
	 * classpath resource bundle.
	 * @param value the value used by the concreate class' accept() method to validate
	 * individual workspaces.
	 * @param locale the locale used by the concrete class' accept() method if needed to
	 * validate individual workspaces.
	 * @return a new instance of class implementing the WorkspaceListFilter
	 * interface.
	 * @throws Exception if the filter class cannot be looked up, loaded or instantiated.
	 */
	public static WorkspaceListFilter create(String type, String value, Locale locale) throws Exception
	{
		ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.server.admin.WorkspaceListFilter");
		String filterClassName = rb.getString("type."+type);

		Class filterClass = WorkspaceListFilterFactory.class.getClassLoader().loadClass(filterClassName);
        Constructor constructor = filterClass.getConstructor(new Class[]{String.class, String.class, Locale.class});

		return (WorkspaceListFilter)constructor.newInstance(new Object[]{type, value, locale});

	}
	
	/**
	 * Creates a new instance of a concrete class implementing the WorkspaceListFilter
	 * interface.
	 * @param principal used to filter only workspace which include this principal in their Acl
	 * @return a new instance of class implementing the WorkspaceListFilter
	 * interface.
	 * @throws Exception if the filter class cannot be looked up, loaded or instantiated.
	 */
	public static WorkspaceListFilter create(Principal principal) throws Exception
	{
		List permissions = new ArrayList();
		permissions.add(Permissions.VIEW);
		permissions.add(Permissions.OWNER);
		return create(principal, permissions);
	}
	
	/**
	 * Creates a new instance of a concrete class implementing the WorkspaceListFilter
	 * interface.
	 * @param principal used to filter only workspace which include this principal in their Acl
	 * @param permissions the permissions to search in the workspace Acl
	 * @return a new instance of class implementing the WorkspaceListFilter
	 * interface.
	 * @throws Exception if the filter class cannot be looked up, loaded or instantiated.
	 */
	public static WorkspaceListFilter create(Principal principal, List permissions) throws Exception
	{
		ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.server.admin.WorkspaceListFilter");
		String filterClassName = rb.getString("type.permission");

		Class filterClass = WorkspaceListFilterFactory.class.getClassLoader().loadClass(filterClassName);
        Constructor constructor = filterClass.getConstructor(new Class[]{Principal.class, List.class});
		return (WorkspaceListFilter)constructor.newInstance(new Object[]{principal, permissions});
	}
	
	/**
	 * Creates a new instance of a concrete class implementing the WorkspaceListFilter
	 * interface.
	 * @param currentWorkspace used to exclude the current workspace from filter
	 * performed on the workspaces of the repository.
	 * @return a new instance of class implementing the WorkspaceListFilter
	 * interface.
	 * @throws Exception if the filter class cannot be looked up, loaded or instantiated.
	 */
	public static WorkspaceListFilter create(Workspace currentWorkspace) throws Exception
	{
		ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.server.admin.WorkspaceListFilter");
		String filterClassName = rb.getString("type.excludingCurrent");

		Class filterClass = WorkspaceListFilterFactory.class.getClassLoader().loadClass(filterClassName);
        Constructor constructor = filterClass.getConstructor(new Class[]{Workspace.class});
		return (WorkspaceListFilter)constructor.newInstance(new Object[]{currentWorkspace});
	}
	
	/**
	 * Creates a new instance of the concrete class configured for the KMS layer type
	 * implementing the WorkspaceListFilter interface.
	 * @param currentWorkspace the current workspace passed to the filter.
	 * @return a new instance of class implementing the WorkspaceListFilter
	 * interface.
	 * @throws Exception if the filter class cannot be looked up, loaded or instantiated.
	 */
	public static WorkspaceListFilter createForKMSLayer(Workspace currentWorkspace) throws Exception
	{
		ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.server.admin.WorkspaceListFilter");
		String filterClassName = rb.getString("type.kmsLayer");

		Class filterClass = WorkspaceListFilterFactory.class.getClassLoader().loadClass(filterClassName);
        Constructor constructor = filterClass.getConstructor(new Class[]{Workspace.class});
		return (WorkspaceListFilter)constructor.newInstance(new Object[]{currentWorkspace});
	}
	
}
