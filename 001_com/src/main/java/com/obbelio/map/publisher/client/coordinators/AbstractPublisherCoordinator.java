package com.obbelio.map.publisher.client.coordinators;

import com.obbelio.map.publisher.client.PublisherContext;

import java.applet.Applet;
import java.util.ResourceBundle;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The class that have some common methods to all publisher coordinators.
 * It's a coordinator for the publisher applet.
 *
 */
public abstract class AbstractPublisherCoordinator {

	/** Logger for this class */
	private static final Log log
		= LogFactory.getLog(AbstractPublisherCoordinator.class);

	/** A context object. */
	protected PublisherContext context = null;

	/** The current applet being used. */
	protected Applet applet = null;

	/** The possible error messages to throw. */
	protected ResourceBundle resourceBundle = null;

	/**
	 * Constructor that sets the previous context.
	 *
	 * @param context The context.
	 */
	public AbstractPublisherCoordinator(PublisherContext context) {
		this.context = context;

		applet = (Applet) context.getAttribute("applet");
		resourceBundle = (ResourceBundle) context.getAttribute("resourceBundle");
	}

	/**
	 * Returns the context.
	 *
	 * @return the context
	 */
	public PublisherContext getPublisherContext() {
		return context;
	}

	/**
	 * A method to set the publisher context.
	 *
	 * @param context The context.
	 */
	public void setPublisherContext(PublisherContext context) {
		this.context = context;
	}

	/**
	 * Returns the JSObject.
	 *
	 * @return The JSObject or null if an error occurs.
	 */
	protected JSObject getJSObject() {
		JSObject obj = null;

		try {
			obj = JSObject.getWindow(applet);
		} catch(Exception e) {
			log.error(e);
			obj = null;
		}

		return obj;
	}

	/**
	 * Replaces all the occurrence of the string old with the
	 * string n in string.
	 *
	 * @param string The orignial string.
	 * @param old The string to be replaced.
	 * @param n the string to replace with.
	 */
	protected String replace(String string, String old, String n) {
		int index;

		if (string == null) return null;

		if (n == null) {
			n = "";
		}

		index = string.indexOf(old);

		for (; index != -1; index = string.indexOf(old, index + 2)) {
			string = string.substring(0, index) + n + string.substring(index + old.length());
		}

		return string;
	}
	
    public void selectedFilesToPublish(String path) {
        DefaultPublisherCoordinator coordinator = 
            new DefaultPublisherCoordinator(context);
        context.setAttribute("coordinator", coordinator);
        
        coordinator.selectedFilesToPublish(path);
    }
}
