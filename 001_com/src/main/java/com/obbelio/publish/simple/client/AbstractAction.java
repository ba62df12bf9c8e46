package com.obbelio.publish.simple.client;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract action to be ran by the SimplePublisherApplet.
 * 
 */
public abstract class AbstractAction implements Runnable
{
	private static final Log log = LogFactory.getLog(AbstractAction.class);

	/**
	 * Action logic. Override it.
	 * 
	 * @throws Exception
	 */
	public abstract void execute() throws Exception;

	@SuppressWarnings("unchecked")
	public void run()
	{
		try
		{
			// falls back to a direct call when the security classes are unavailable
			Class.forName("java.security.AccessController");
			Class.forName("java.security.PrivilegedAction");
			
			AccessController.doPrivileged(new PrivilegedAction()
			{
				public Object run()
				{
					try
					{
						execute();

						if(actionListener != null && !interrupted)
							actionListener.done();
					}
					catch(Exception e)
					{
						log.error("Error occured within privileged action", e);
						if(actionListener != null)
							actionListener.errorOccured();
					}

					return null;
				}
			});
		}
		catch(ClassNotFoundException e)
		{
			try
			{
				execute();
			}
			catch(Exception ee)
			{
				log.error("Error occured outside privileged action", ee);
			}
		}
	}

	/**
	 * Cancel an ongoing action. Just set a flag to true.
	 */
	public void interrupt()
	{
		this.interrupted = true;
	}

	/**
	 * Action listener setter. Not called if the action is interrupt.
	 * 
	 * @param actionListener
	 */
	public void setActionListener(ActionListener actionListener)
	{
		this.actionListener = actionListener;
	}

	protected volatile boolean interrupted = false;
	protected ActionListener actionListener;
}
