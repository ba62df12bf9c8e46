package com.obbelio.locate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Runs the rules of a profile in order and returns the first non-null result.
 */
public class LocateCommand {
	private static Log log = LogFactory.getLog(LocateCommand.class);

	public LocateCommand() {
		super();
	}

	/**
	 * Tries the rules in profile order and returns the first non-null document. A rule that throws
	 * is logged and the next one is tried. If no rule answers, a RuntimeException reaches the
	 * caller.
	 */
	public Document process(Map parameters, Profile profile) {
		Iterator rules = profile.getRules();
		// A fresh context for each call, so rules share state only within one request.
		Map context = new HashMap();
		while (rules.hasNext()) {
			try {
				Rule rule = (Rule) rules.next();
				Document results = rule.process(parameters, context);
				if (results != null) {
					return results;
				}
			} catch (Exception e) {

				log.error("", e);

			}
		}
		// should never happen...
		throw new RuntimeException("no results, should never happen");
	}
}
