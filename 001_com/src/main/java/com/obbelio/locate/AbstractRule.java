package com.obbelio.locate;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * This class is the basic representation of a rule loaded from configuration.
 * It supports common methods and properties to subclasses.
 * 
 */
public abstract class AbstractRule implements Rule {

	/* local logger */
	private static Log log = LogFactory.getLog(AbstractRule.class);

	/* default names of XML attributes and tags */
	static final String ATTR_JDBC_URL = "url";
	static final String ATTR_JDBC_DRIVER = "driver";
	static final String ATTR_JDBC_USER = "user";
	static final String ATTR_JDBC_PASSWORD = "password";
	static final String ATTR_CLASS = "class";
	static final String ATTR_DEPENDS = "depends";
	static final String ATTR_NAME = "name";
	static final String ATTR_VALUE = "value";
	static final String ATTR_PATH = "path";
	static final String TAG_RULE = "Rule";
	static final String TAG_CONDITION = "Condition";
	static final String TAG_JDBC = "JDBC";
	static final String TAG_TABLE = "Table";
	static final String TAG_NORMALIZER = "Normalizer";
	static final String TAG_PARAM = "Param";

	protected Document document;
	private Map dataSourceTable = new HashMap();
	private static final Set EMPTY_SET = new HashSet();
	private List normalizerList = null;

	/**
	 * Constructor that copies the XML rule configuration into local DOM tree
	 */
	public AbstractRule(Node rule) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		document = builder.newDocument();
		// Deep import copies the whole rule subtree, so this rule reads its settings from its own
		// document and later changes to the source configuration tree do not reach it.
		document.appendChild(document.importNode(rule, true));
	}


	/**
	 * @see com.obbelio.locate.Rule#process(java.util.Map,java.util.Map)
	 */
	public Document process(Map parameters, Map context) throws Exception {
		dependsOn();
		// The condition is tested before normalization, against the raw parameter values.
		if (!checkCondition(parameters))
			return null;
		try {
			parameters = normalize(parameters);
		} catch (IllegalArgumentException e) {
			return null;
		}
		return locate(parameters, context);
	}

	/** Check rule condition */
	private boolean checkCondition(Map parameters) {
		// Only the first Condition element counts. A missing parameter never equals the configured
		// value, so the rule is then skipped.
		NodeList l = document.getElementsByTagName(TAG_CONDITION);
		if (l.getLength() == 0)
			return true;
		else {
			Element el = (Element) l.item(0);
			String name = el.getAttribute("param");
			String value = el.getAttribute(ATTR_VALUE);
			return value.equals(parameters.get(name));
		}
	}

	/**
	 * The normalize sub-method defines points for the normalization process. It
	 * can be overridden in a sub-class to create task-oriented normalization
	 * implementations.
	 */
	public Map normalize(Map parametersIn) throws Exception {
		// Works on a copy, so normalizers that modify their input map never change the caller's
		// map.
		Map parametersOut = new HashMap();
		Iterator it = parametersIn.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			parametersOut.put(key, parametersIn.get(key));
		}
		// Normalizers run in document order, and each receives the previous one's output.
		for (Iterator normalizerList = getNormalizerList(); normalizerList
				.hasNext();) {
			Normalizer normalizer = (Normalizer) normalizerList.next();
			parametersOut = normalizer.normalize(parametersOut);
		}
		return parametersOut;
	}

	/**
	 * The locate method is implemented in sub-classes
	 * 
	 * @param parameters
	 *            Map of normalized parameters.
	 * @param context
	 *            Map
	 * @return DOM of the located locations
	 */
	public abstract Document locate(Map parameters, Map context)
			throws Exception;

	private Iterator getNormalizerList() {

		// Normalizers are built once and reused for every later call.
		if (normalizerList != null)
			return normalizerList.iterator();

		NodeList nodeList = document.getElementsByTagName(TAG_NORMALIZER);
		normalizerList = new LinkedList();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element el = (Element) nodeList.item(i);
			String className = el.getAttribute(ATTR_CLASS);
			if (className != null) {
				try {
					Class clazz = Class.forName(className);
					// A normalizer class needs a public constructor taking its Element. A class
					// that cannot be loaded or built is logged and left out of the chain.
					Constructor constructor = clazz
							.getConstructor(new Class[] { Element.class });
					normalizerList.add(constructor
							.newInstance(new Object[] { el }));
				} catch (Exception e) {
					log.error("", e);
				}
			}
		}
		return normalizerList.iterator();
	}

	/**
	 * Returns <code>Iterator</code> to the list of rules that this rule
	 * depends on.
	 * <p>
	 */
	public Iterator dependsOn() {
		List list = new LinkedList();
		// Reads the depends attribute of the first Rule element as a comma-separated list, e.g.
		// "a,b" gives a then b.
		NodeList nodeList = document.getElementsByTagName(TAG_RULE);
		Element rule = (Element) nodeList.item(0);
		String rules = rule.getAttribute(ATTR_DEPENDS);
		if (rules == null)
			EMPTY_SET.iterator();
		StringTokenizer st = new StringTokenizer(rules, ",");
		while (st.hasMoreTokens()) {
			list.add(st.nextToken());
		}
		return list.iterator();
	}

	/**
	 * Returns the name of this rule
	 */
	public String getName() {
		Element rule = document.getDocumentElement();
		NamedNodeMap map = rule.getAttributes();
		// The root element must carry a name attribute. That name keys this rule's results in the
		// context map.
		return map.getNamedItem(ATTR_NAME).getNodeValue();
	}

	/**
	 * Gets the parameter valued for the input name. Parameters are
	 * defined in the configuration file.
	 * 
	 * @param name
	 *            name of parameters
	 * @return Value of the parameter with the specified name, 
	 * or null if no such parameter exists.
	 */
	public String getParameter(String name) {
		NodeList list = document.getElementsByTagName(TAG_PARAM);
		for (int i = 0; i < list.getLength(); i++) {
			Node param = list.item(i);
			NamedNodeMap map = param.getAttributes();
			// Names match case-insensitively and the first matching Param wins. Every Param needs
			// name and value attributes, since getNamedItem returns null for a missing one.
			if (map.getNamedItem(ATTR_NAME).getNodeValue().equalsIgnoreCase(
					name))
				return map.getNamedItem(ATTR_VALUE).getNodeValue();
		}
		return null;
	}

	protected DataSource getJDBCDataSource(String dsn) throws Exception {

		// The dsn only keys the cache. Connection settings always come from the first JDBC
		// element, so every dsn gets the same settings in its own pool.
		DataSource ds = (DataSource) dataSourceTable.get(dsn);
		if (ds != null)
			return ds;
		Element element = (Element) document.getElementsByTagName(TAG_JDBC)
				.item(0);
		String url = element.getAttribute(ATTR_JDBC_URL);
		String driver = element.getAttribute(ATTR_JDBC_DRIVER);
		String user = element.getAttribute(ATTR_JDBC_USER);
		String password = element.getAttribute(ATTR_JDBC_PASSWORD);
		/* setup a basic data-source */
		BasicDataSource bds = new BasicDataSource();
		bds.setDriverClassName(driver);
		bds.setUsername(user);
		bds.setPassword(password);
		bds.setUrl(url);
		// Each pool allows at most 5 open connections and keeps at most 2 idle.
		bds.setMaxActive(5);
		bds.setMaxIdle(2);
		ds = bds;
		dataSourceTable.put(dsn, ds);
		return ds;
	}

	protected String getTableDataSource(String dsn) {
		// The dsn is not used. The path of the first Table element is returned.
		Element element = (Element) document.getElementsByTagName(TAG_TABLE)
				.item(0);
		return element.getAttribute(ATTR_PATH);
	}
}
