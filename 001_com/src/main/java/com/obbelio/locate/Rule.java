package com.obbelio.locate;

import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * A rule is a component of the locator processing pipeline, there is one rule
 * instance per rule tag in a profile.xml file.
 */
public interface Rule {

	/**
	 * Profile creates one instance per Rule element through a public (Node) constructor. Profiles
	 * are cached, so that instance is shared by all requests.
	 */
	public static final String PARAM_PREFERRED_ZOOM = "preferredZoom";


	/**
	 * execute the locate method of the rule.
	 * 
	 * @param parameters
	 * @param context
	 * @return the results, or null when this rule found nothing
	 * @throws Exception
	 */
	public Document process(Map parameters, Map context) throws Exception;

	/**
	 * return the name of this rule.
	 * 
	 * @return String
	 */
	public String getName();

	/**
	 * return the dependencies of this rule.
	 * 
	 * @return Iterator
	 */
	public Iterator dependsOn();

	/**
	 * return the value of the rule parameter of that name.
	 * 
	 * @param name
	 * @return String
	 */
	public String getParameter(String name);


}
