package com.obbelio.publish.simple.client;

import java.util.ArrayList;
import java.util.List;

public class ProjectInfo
{
	private List errors = new ArrayList();
	private List warnings = new ArrayList();
	private String projectName;
	private String coordType;
	private String coordValue;
	private String mapBasicCoordSys;
	private long weight;
	private int filesCount;
	private int tablesCount;

	public int getFilesCount()
	{
		return filesCount;
	}

	public void setFilesCount(int filesCount)
	{
		this.filesCount = filesCount;
	}

	public int getTablesCount()
	{
		return tablesCount;
	}

	public void setTablesCount(int tablesCount)
	{
		this.tablesCount = tablesCount;
	}

	/**
	 * @return the errors
	 */
	public List getErrors()
	{
		return errors;
	}

	/**
	 * @param errors
	 *            the errors to set
	 */
	public void setErrors(List errors)
	{
		this.errors = errors;
	}

	/**
	 * @return the warnings
	 */
	public List getWarnings()
	{
		return warnings;
	}

	/**
	 * @param warnings
	 *            the warnings to set
	 */
	public void setWarnings(List warnings)
	{
		this.warnings = warnings;
	}

	/**
	 * @return Returns the projectName.
	 */
	public String getProjectName()
	{
		return projectName;
	}

	/**
	 * @param projectName
	 *            The projectName to set.
	 */
	public void setProjectName(String projectName)
	{
		this.projectName = projectName;
	}

	/**
	 * @return Returns the weight.
	 */
	public long getWeight()
	{
		return weight;
	}

	/**
	 * @param weight
	 *            The weight to set.
	 */
	public void setWeight(long weight)
	{
		this.weight = weight;
	}

	/**
	 * @return Returns the coordType.
	 */
	public String getCoordType()
	{
		return coordType;
	}

	/**
	 * @param coordType
	 *            The coordType to set.
	 */
	public void setCoordType(String coordType)
	{
		this.coordType = coordType;
	}

	/**
	 * @return Returns the coordValue.
	 */
	public String getCoordValue()
	{
		return coordValue;
	}

	/**
	 * @param coordValue
	 *            The coordValue to set.
	 */
	public void setCoordValue(String coordValue)
	{
		this.coordValue = coordValue;
	}

	/**
	 * @return Returns the mapBasicCoordSys.
	 */
	public String getMapBasicCoordSys()
	{
		return mapBasicCoordSys;
	}

	/**
	 * @param mapBasicCoordSys
	 *            The mapBasicCoordSys to set.
	 */
	public void setMapBasicCoordSys(String mapBasicCoordSys)
	{
		this.mapBasicCoordSys = mapBasicCoordSys;
	}
}
