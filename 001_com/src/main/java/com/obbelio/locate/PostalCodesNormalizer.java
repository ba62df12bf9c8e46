/*
 * Cleans the postal code parameter in place: it upper-cases the value, removes space characters
 * and writes it back into the same map that is returned. A missing or empty code passes through
 * unchanged unless the normalizer was configured as mandatory, in which case it is rejected.
 */
package com.obbelio.locate;

import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * This normalizer upper-cases the postal codes and drops the blanks.
 */
public class PostalCodesNormalizer implements Normalizer {
	private static Log log = LogFactory.getLog(PostalCodesNormalizer.class);
	static final String POSTAL_CODE = "code";
	static final String INVALID_POSTAL_CODE = "Invalid postal code";
	static final String ATTR_MANDATORY = "mandatory";

	public PostalCodesNormalizer(Element element) {
		try {
			// Only an attribute equal to true, ignoring case, sets mandatory; an absent attribute
			// reads as an empty string and leaves it false.
			mandatory = element.getAttribute(ATTR_MANDATORY)
					.equalsIgnoreCase(Boolean.TRUE.toString());

		} catch (Exception e) {

			log.error("", e);
		}
	}

	/**
	 * Field initializers run before the constructor body, so this default never overwrites the
	 * value set there.
	 */
	boolean mandatory = false;

	/**
	 * drop spaces and convert the code to upper case.
	 * 
	 * @throws Exception
	 */
	public Map normalize(Map parametersIn) throws Exception {
		String code = (String) parametersIn.get(POSTAL_CODE);
		if (code == null || code.length() == 0) {
			if (mandatory) {
				throw new IllegalArgumentException(INVALID_POSTAL_CODE);
			} else {
				return parametersIn;
			}
		}
		code = code.toUpperCase();
		// first remove all white spaces
		StringTokenizer st = new StringTokenizer(code, " ");
		// Only the space character is a delimiter, so tabs stay; for example h2x 1y4 becomes
		// H2X1Y4.
		code = "";
		while (st.hasMoreTokens()) {
			code += st.nextToken();
		}
		parametersIn.put(POSTAL_CODE, code);
		return parametersIn;
	}

}
