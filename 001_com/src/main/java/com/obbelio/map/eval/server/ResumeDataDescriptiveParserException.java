/*
 * Counts table entries by type from a Properties set: the comma-separated listTableID value is
 * split, and each ID's type is looked up under the "DataDescriptiveParserException." prefix.
 * toString reports XLS versus other counts with two localized phrases.
 */
package com.obbelio.map.eval.server;

import java.util.Locale;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class ResumeDataDescriptiveParserException implements Resume{

	String stWorkspaceKey, Test, tableID;
	Properties properties;
	
	public ResumeDataDescriptiveParserException() {
		Test = "DataDescriptiveParserException";
		properties = new Properties();
   }
	
	/**
	 * Throws IllegalAccessException when listTableID holds no tokens.
	 */
	ResumeDataDescriptiveParserException(Properties properties) throws Exception {
		Test = "DataDescriptiveParserException";
		this.properties =properties;
		
		if (getTableID().countTokens() < 1) throw new IllegalAccessException();		
		
	}
	
	public void setTableID(String tableID) {
		this.tableID = tableID;
	}
	
	/*
	 * Return the list of table names
	 */
	public StringTokenizer getTableName() {
	    return new StringTokenizer(properties.getProperty("DataDescriptiveParserException.listTableName"),",");	
	}
	
	/*
	 * Return the keys of the tables in the workspace
	 */
	public StringTokenizer getTableID() {
		return new StringTokenizer(properties.getProperty("DataDescriptiveParserException.listTableID"),",");
	}
	
	/*
	 * Return the type Exception
	 */
	public String getTypeDataDescriptiveParserException() {
	    // The key is the prefix plus the current tableID, so setTableID must run first.
	    return properties.getProperty(Test+"."+tableID);	
	}
	
	public String toString() {	
		return toString(Locale.getDefault());
	}
	
	public String toString(Locale locale) {
		int[] nbrEachType;
		nbrEachType = new int[2];		
		StringTokenizer tabID;		
		String s0;		
    	s0 = null;		
		PropertyResourceBundle prb = (PropertyResourceBundle)ResourceBundle.getBundle("com.obbelio.map.eval.server.WorkspaceEvaluator",locale);
		s0 = prb.getString("DataDescriptiveParserException.resume0");								
		String s1 = null;    	
    	s1 = prb.getString("DataDescriptiveParserException.resume1");
		tabID = getTableID();
		while (tabID.hasMoreTokens()) {	
			// Overwrites the shared tableID field.
			setTableID(tabID.nextToken());
			// Matching ignores case; every non-XLS type counts as other.
			if (getTypeDataDescriptiveParserException().equalsIgnoreCase("XLS")) nbrEachType[0]++;
			else nbrEachType[1]++;
		}
		// Example: IDs "A,B,C" typed XLS, csv, xls yield "2 resume0 1 resume1".
		return nbrEachType[0]+" "+s0+" "+nbrEachType[1]+" "+s1; 
	}
}
