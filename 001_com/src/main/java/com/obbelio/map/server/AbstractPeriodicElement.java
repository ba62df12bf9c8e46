package com.obbelio.map.server;

/**
 * Base of the periodic jobs that PeriodicThreadManager runs: it holds the interval, in
 * milliseconds, that the manager reads from the settings; a subclass implements execute.
 */
public abstract class AbstractPeriodicElement implements PeriodicElement {
	private long interval;

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public long getInterval() {
		return interval;
	}

	public abstract void execute();
}
