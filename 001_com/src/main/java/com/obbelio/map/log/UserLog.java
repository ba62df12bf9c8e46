package com.obbelio.map.log;

/**This class can be used to know how many times a particular operation executes concerning a user
 *
 *
 */
public class UserLog
{
	// -------------------------------------------------------------------------
	// Attibutes
	// -------------------------------------------------------------------------
	/** Count of open session operations*/
	private int openSession;
	/** Count of view hotlink operations*/
	private int viewHotlink;
	/** Count of view attachment operations*/
	private int viewAttachment;
	/** Name of the caller*/
	private String caller;

	// -------------------------------------------------------------------------
	// Constructor
	// -------------------------------------------------------------------------

	/** initializes a UserLog */

	public UserLog()
	{
	}

	/** initializes a UserLog */
	public UserLog(int pOccurence,String pCaller)
	{
		this.caller = pCaller;
		this.addByOccurence(pOccurence);
	}
	// -------------------------------------------------------------------------
	// Public Methods
	// -------------------------------------------------------------------------
	/** returns the openSession */
	public int getOpenSession()
	{
		return this.openSession;
	}

	/** returns the viewHotLink */
	public int getViewHotlink()
	{
		return this.viewHotlink;
	}

	/** returns the viewAttachment */
	public int getViewAttachment()
	{
		return this.viewAttachment;
	}


	/** returns the caller */
	public String getCaller()
	{
		return this.caller;
	}

	/** sets the caller*/
	public void setCaller(String pCaller)
	{
		this.caller = pCaller;
	}

	/** add a open session to the openSession attribute*/
	public void addOpenSession()
	{
		this.openSession += 1;
	}

	/** add a view hotlink to the viewHotlink attribute*/
	public void addViewHotlink()
	{
		this.viewHotlink += 1;
	}

	/** add a view attachment to the viewAttachment attribute*/
	public void addViewAttachment()
	{
		this.viewAttachment += 1;
	}

	/** add the occurence passed to the corresponding attribute. */
	public void addByOccurence(int occurence)
	{
		if (occurence == OperationHandler.OPEN_SESSION)
		{
			this.addOpenSession();
		}
		else if (occurence == OperationHandler.VIEW_HOTLINK)
		{
			this.addViewHotlink();
		}
		else if (occurence == OperationHandler.VIEW_ATTACHMENT)
		{
			this.addViewAttachment();
		}
	}
}
