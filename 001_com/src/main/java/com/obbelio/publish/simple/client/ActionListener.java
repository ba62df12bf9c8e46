package com.obbelio.publish.simple.client;

/**
 * Action listener interface. Provide call back when an action ends or when an
 * error occurs.
 * 
 */
interface ActionListener
{
	/**
	 * Called when the action is properly completed.
	 */
	public void done();

	/**
	 * Called when an unexpected error occurs. This error can be catched by the
	 * action directly or via its error handler, auto-created by the run()
	 * method.
	 */
	public void errorOccured();
}
