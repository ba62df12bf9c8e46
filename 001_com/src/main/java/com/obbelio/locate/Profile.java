/*
 * Loads and caches one parsed XML profile per name, found on the class path as PREFIX + name +
 * EXTENSION, so "abc" reads "profile-abc.xml". Callers get a shared instance from getProfile and
 * then read its document lazily. Accepted formats are split on commas and cached, and the default
 * format is read on every call. Rules are built once, by reflection, from the Rule elements under
 * LocateRules. Loading is synchronized on the class and the caching getters on the instance.
 */
package com.obbelio.locate;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 
 * 
 * one profile instance per profile.xml file there is one profile.xml file per
 * application.The profile is a cache to retreive all information read from the
 * profile.xml file. The profile is cached in memory and normalizers,rules and
 * other object in the pipeline should consider that they have that single
 * instanciation for a particular profile.xml file.
 * 
 * 
 */
public class Profile {
	private static Log log = LogFactory.getLog(Profile.class);
	static final String TAG_RULE = "Rule";
	static final String TAG_ACCEPT = "Accept";
	static final String TAG_DEFAULT = "Default";
	static final String TAG_LOCATE_RULES = "LocateRules";
	static final String ATTR_CLASS = "class";

	public static final String MSG_RESOURCE_NOT_FOUND = "no URL found for resource ";
	public static final String MSG_DOCUMENT_NOT_BUILT = "no document build for resource ";
	public static final String PREFIX = "profile-";
	public static final String EXTENSION = ".xml";
	/**
	 * Holds only profiles that parsed successfully, so after a failed load getProfile returns null
	 * and tries again on the next call.
	 */
	private static Map profiles = new HashMap();
	private Document document;
	private Set acceptedFormats;
	private List rules;

	private Profile(Document document) {
		super();
		this.document = document;
	}

	public static synchronized Profile getProfile(String name) {
		Profile profile = null;
		profile = (Profile) profiles.get(name);
		if (profile == null) {
			try {
			URL url = Profile.class.getClassLoader().getResource(
					PREFIX + name + EXTENSION);
			if (url == null) {
				// Thrown only to reach the outer catch, which logs it as a warning and leaves the
				// result null.
				throw new NullPointerException(MSG_RESOURCE_NOT_FOUND + name);
			}
			// Now for the actual parsing of the document
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();

			try {

				DocumentBuilder builder = factory.newDocumentBuilder();
				InputStream is = url.openStream();
				Document document;
				try {
					document = builder.parse(is);
				} finally {
					// Closed in finally so the stream is released even when parsing fails.
					is.close();
				}
				if (document == null) {
					throw new NullPointerException(MSG_DOCUMENT_NOT_BUILT
							+ url.toString());
				}
				profile = new Profile(document);
				profiles.put(name, profile);
			} catch (SAXException sxe) {

				Exception x = sxe;

				// A SAXException may wrap the underlying cause; that inner exception is logged
				// when it is present.
				if (sxe.getException() != null)
					x = sxe.getException();
				log.error(x);
			} catch (ParserConfigurationException pce) {
				// Parser with specified options can't be built
				log.error(pce);

			} catch (IOException ioe) {
				log.error(ioe);

			}
			
			}catch (Exception e){
				log.warn(e);
			}

		}
		return profile;
	}

	public synchronized Set getAcceptedFormats() {
		if (acceptedFormats == null) {
			// The empty set is stored before parsing, so if the document has no Accept element
			// with text, the exception reaches the caller and later calls return this empty set.
			acceptedFormats = new HashSet();
			NodeList nl = document.getElementsByTagName(TAG_ACCEPT);
			String formats = nl.item(0).getFirstChild().getNodeValue();
			// Tokens are not trimmed: "text/xml, text/html" stores "text/xml" and " text/html"
			// with a leading space, which does not match a plain mime type.
			StringTokenizer st = new StringTokenizer(formats, ",");
			while (st.hasMoreTokens()) {
				acceptedFormats.add(st.nextToken());
			}
		}
		return acceptedFormats;
	}

	public String getDefaultFormat() {
		NodeList nl = document.getElementsByTagName(TAG_DEFAULT);
		return nl.item(0).getFirstChild().getNodeValue();
	}

	public synchronized Iterator getRules() {
		if (rules != null) {
			return rules.iterator();
		}
		try {
			// The list is stored before the loop; an exception stops building, keeps the rules
			// made so far, and later calls reuse that partial list.
			rules = new LinkedList();
			// each Rule element under LocateRules names the class to instantiate
			Element locatorProfile = document.getDocumentElement();

			NodeList locateRules = locatorProfile
					.getElementsByTagName(TAG_LOCATE_RULES);
			// Only the first LocateRules element is used, and getElementsByTagName also returns
			// Rule elements nested at any depth below it.
			NodeList nodeList = ((Element) locateRules.item(0))
					.getElementsByTagName(TAG_RULE);

			for (int i = 0; i < nodeList.getLength(); i++) {
				Element node = (Element) nodeList.item(i);
				String className = node.getAttribute(ATTR_CLASS);
				Class clazz = this.getClass().getClassLoader().loadClass(
						className);
				// Each rule class must implement Rule and offer a public constructor taking a
				// Node; the Rule element itself is passed to that constructor.
				Constructor constructor = clazz
						.getConstructor(new Class[] { Node.class });
				Rule rule = (Rule) constructor
						.newInstance(new Object[] { node });
				rules.add(rule);
			}
		} catch (Exception e) {
			log.error("", e);
		}
		return rules.iterator();
	}

}
