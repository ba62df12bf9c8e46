/*
 * Contract for a task with a settable long interval and an execute method.
 */
package com.obbelio.map.server;

public interface PeriodicElement {
	public void setInterval(long interval);

	public long getInterval();

	public void execute();
}
