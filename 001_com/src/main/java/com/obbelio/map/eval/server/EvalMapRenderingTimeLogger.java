/*
 * Formats one workspace's average, minimum, maximum and map-count statistics from the shared
 * MapRenderingTimeLogger as strings. setWorkspaceKey must be called first, because it also fetches
 * the logger instance that every getter uses.
 */
package com.obbelio.map.eval.server;

import com.obbelio.map.server.MapRenderingTimeLogger;

public class EvalMapRenderingTimeLogger 
{
	private String workspaceKey = null;
	private MapRenderingTimeLogger mrtl = null;
	
	public String getAverageTime()
	{
		double resp = round(mrtl.getAverageTime(workspaceKey));
		return resp+"";
	}
	
	public String getMinimumTime()
	{
		double resp = round(mrtl.getMinimum(workspaceKey));
		return resp+"";
	}
	
	public String getNumberOfMap()
	{
		return mrtl.getNumberOfMap(workspaceKey)+"";
	}
	
	public String getMaximumTime()
	{
		double resp = round(mrtl.getMaximum(workspaceKey));
		return resp+"";
	}
	
	public void setWorkspaceKey(String workspaceKey)
	{
		this.workspaceKey = workspaceKey;
		
		mrtl = MapRenderingTimeLogger.getInstance();
	}
	
	/**
	 * Divides by 1000 and keeps one decimal place. For example, 12345 becomes 123.45, rounds to
	 * 123, and is returned as 12.3.
	 */
	private double round(double number)
	{
		double resp = number / 100;
		resp = Math.round(resp);
		resp /= 10;
		return resp;
	}
}
