package com.obbelio.locate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * modify the input string using rules from the resource bundle using regular
 * expressions pattern matching. The regEx bundle format is : patternX=String
 * replacement. the RegexNormalizer accept a property : propertyName = param that
 * identifie the parezeter to be normalized in the input collection.
 */
public class RegExBaseNormalizer implements Normalizer {
	private static Log log = LogFactory.getLog(RegExBaseNormalizer.class);
	static final String ATTR_BUNDLE = "bundle";
	static final String ATTR_PARAM = "param";
	/**
	 * Insertion order follows the file, so replacements run in the order the lines appear.
	 */
	volatile Map rbRegExMap = new LinkedHashMap();
	Element element = null;

	String bundlePathName = null;
	/**
	 * -1 matches no real timestamp, so the first load always reads the file.
	 */
	long lastModifiedTime = -1;

	public RegExBaseNormalizer(Element element) {

		// The delegated constructor calls load() before element is set; load does not use element.
		this(element.getAttribute(ATTR_BUNDLE));
		this.element = element;
	}

	/**
	 * The bundle must resolve to a plain file. It is reread only when its modification time
	 * changes, and a missing file throws RuntimeException.
	 */
	void load() {
		URL url = getClass().getClassLoader().getResource(
				bundlePathName + ".properties");
		if (url == null) {
			url = getClass().getResource(bundlePathName + ".properties");
		}

		String pathname = url.getFile();
		File file;
		try {
			file = new File(url.toURI());
		} catch (Exception e) {
			file = new File(pathname);
		}
		log.debug("load file : " + pathname);
		if (!file.exists()) {
			throw new RuntimeException(new FileNotFoundException(pathname));
		}
		long l = file.lastModified();
		if (lastModifiedTime == l) {
			return;
		}
		try {
			InputStream is = new FileInputStream(file);
			try {
				String line;
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));
				// A reload replaces the whole rule set instead of merging into it.
				Map map = new LinkedHashMap();
				while ((line = reader.readLine()) != null) {
					String s = line.trim();
					if (s.length() == 0 || s.startsWith("#")) {
						continue;
					}
					// The key is everything before the first '=' and the value everything after
					// it. A line without '=' throws, which is caught below and ends that load
					// early, keeping the previous rules.
					int n = s.indexOf('=');
					map.put(s.substring(0, n), s.substring(n + 1, s
							.length()));
				}
				rbRegExMap = map;
				lastModifiedTime = l;
			} finally {
				is.close();
			}
		} catch (Exception e) {
			log.error("", e);
		}
	}

	RegExBaseNormalizer(String bundlePathName) {
		this.bundlePathName = bundlePathName;
		load();
	}

	/**
	 * Normalize the parameter named by the param attribute.
	 * 
	 * @throws Exception
	 */
	public Map normalize(Map parametersIn) throws Exception {
		// Checks for a changed bundle on every call, so edits take effect without a restart.
		load();
		String param = element.getAttribute(ATTR_PARAM);
		String name = (String) parametersIn.get(param);
		// null is acceptable, the subsequent normalizer and rules will
		// handle the missing parameter.
		if (name == null) {
			return parametersIn;
		}
		log.info("normalize." + param + ".in=" + name);
		name = normalize(name);
		log.info("normalize." + param + ".out=" + name);
		parametersIn.put(param, name);
		return parametersIn;

	}

	public String normalize(String s) {
		// Trims the input and collapses whitespace runs, so "  rue   Main " becomes "rue Main"
		// before any rule runs.
		Pattern p = Pattern.compile("\\s+");
		Matcher matcher = p.matcher(s.trim());
		String rs = matcher.replaceAll(" ");

		// apply every replacement of the regex bundle in order
		Map map = rbRegExMap;
		Iterator it = map.keySet().iterator();
		while (it.hasNext()) {
			String expr = it.next().toString();
			// Patterns are compiled case-insensitively on every call. Each pattern sees the output
			// of the previous ones, and replacements follow replaceAll syntax, so $1 refers to a
			// group.
			p = Pattern.compile(expr, Pattern.CASE_INSENSITIVE);
			matcher = p.matcher(rs);
			if (matcher.find(0)) {
				rs = matcher.replaceAll((String) map.get(expr));
			}
			matcher.reset(rs);
		}
		return rs;
	}
}
