package com.obbelio.map.om;

/**
 * <P>
 * The is the context that is used everywhere so that the object model
 * can be used outside the standard server context.
 * </P>
 *  @uml.dependency   supplier="com.obbelio.map.om.Workspace"
 * <P>
 * It should not be used in the object model (must be pure as possible),
 * except inside the {@link #getTableFactory()} method.
 * </P>
 */
public interface Context extends Cloneable {

	/**
	 * Get the table factory
	 * @return the factory
	 */
	public abstract TableFactory getTableFactory();

	/**
	 * Creates an empty workspace.  This is used to create a workspace that can
	 * be used to gather data where a certain amount of server context is
	 * required, but not from the workspace itself.
	 *
	 * @return a workspace
	 */
	public abstract Workspace createWorkspace();

	/**
	* Sets an attribute associated with the given key.
	* @param key
	* @param value
	*/
	public abstract void setAttribute(Object key, Object value);

	/**
	* Returns the attribute associated with the given key.
	* @param key
	* @return the attribute, or null.
	*/
	public abstract Object getAttribute(Object key);

	/**
	 * 
	 * Convenience method to get the column definitions from this context, or
	 * another convenient repository.
	 * 
	 * If you are wrapping a MapInfoTable in your table, you can chain the
	 * column definitions:
	 * 1. from the actual MapInfo Table
	 * 2. from the SQL connection for DB oriented layers.
	 * 3. from data injected into the context associated with the table.
	 * 
	 * @param table
	 * @return an array of column definitions associated with this table.  May
	 *         be null.
	 */
	public ColumnDefinition[] getColumnDefinitions(Table table) throws Exception;
	/**
	 * Redeclared public because Object.clone is protected; this lets callers clone through the
	 * interface. Extending Cloneable lets implementations call super.clone without
	 * CloneNotSupportedException.
	 */
	public Object clone() throws CloneNotSupportedException;
}
