package com.obbelio.locate;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * 
 * This normalizer is used to ensure proper representation of a civic number.
 * The method normalize ensures that the civic number is an integer. If the
 * corresponding parameter contains alpha-numeric characters then only the 
 * numeric part is kept.
 * 
 */
public class CivicNumberNormalizer implements Normalizer {
	static final String PARAM_CIVIC_NUMBER="civicNumber";
	
	public CivicNumberNormalizer( Element element )
	{		
	}

	public Map normalize( Map parametersIn ) throws Exception
	{
		String code = (String)parametersIn.get(PARAM_CIVIC_NUMBER);		
		// Keeps the first run of digits: "12B" gives "12" and "Apt 4-120" gives "4". A missing
		// value or one without digits becomes "0".
		Pattern pattern = Pattern.compile("\\d+");
		String number = "0";
		if ( code != null ) {
			Matcher matcher = pattern.matcher(code);
			if ( matcher.find() ) {			
				number = matcher.group();
				if ( number == null ) throw new NullPointerException();
				// A digit run beyond int range, e.g. "99999999999", throws NumberFormatException,
				// which makes the rule skip this input.
				Integer.parseInt(number); //this is to ensure a valid number string. 
								
			}
		}
		parametersIn.put(PARAM_CIVIC_NUMBER,number);
		return parametersIn;
	}
}
