/*
 * Summarizes the index-field test from a workspace's evaluator properties. toString walks the ids
 * in EvalNbrIndexField.listTableID and moves the tableID cursor through setTabID so the per-table
 * getters read that table's counts. It then totals indexed fields and fields and reports them with
 * the table count.
 */
package com.obbelio.map.eval.server;

import java.util.Locale;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class ResumeEvalNbrIndexField implements Resume {
	String stWorkspaceKey, Test, tableID;	
	Properties properties;
	
	public ResumeEvalNbrIndexField() {
		Test =  "EvalNbrIndexField";
		tableID = "";
		properties = new Properties();
	}
	
	ResumeEvalNbrIndexField(Properties properties) throws Exception {
		Test =  "EvalNbrIndexField";
		tableID = "";
		this.properties=properties;
		// Requires EvalNbrIndexField.Nbr to be at least 1. A missing or non-numeric value also
		// throws, since parseInt fails.
		if (Integer.parseInt(getNbrTabIndex()) < 1) throw new IllegalAccessException();			
	}
	
	public void setTabID(String tableID) {
		this.tableID = tableID;
	}
	
	public StringTokenizer getTabName() {
		return new StringTokenizer(properties.getProperty("EvalNbrIndexField.listTableName"),",");		
	}
	
	public StringTokenizer getTableID() {
		return new StringTokenizer(properties.getProperty("EvalNbrIndexField.listTableID"),",");			
	}
	 
	public String getNbrFieldIndex() {
		// Reads EvalNbrIndexField.<tableID>.nbrFieldIndex. With the default empty tableID, the key
		// has nothing between its two dots.
		return properties.getProperty(Test+"."+tableID+".nbrFieldIndex");	
	}
	
	public String getNbrField() {
		return properties.getProperty(Test+"."+tableID+".nbrField");	
	}
	
	public String getNbrTabIndex() {
		return properties.getProperty("EvalNbrIndexField.Nbr");
	}

	public String toString() {
		return toString(Locale.getDefault());
	}
	
	public String toString(Locale locale) {
		int nbrFieldIndexTotal, nbrFieldTotal;
	
		StringTokenizer stk;
		String s0;
		nbrFieldIndexTotal = 0;
		nbrFieldTotal = 0;
		s0= null;		   		
		PropertyResourceBundle prb = (PropertyResourceBundle)ResourceBundle.getBundle("com.obbelio.map.eval.server.WorkspaceEvaluator",locale);
    	s0 = prb.getString("EvalNbrIndexField.resume0");
		String s1 = null;    	
    	s1 = prb.getString("EvalNbrIndexField.resume1");
		String s2 = null;    	
    	s2 = prb.getString("EvalNbrIndexField.resume2");
		stk = getTableID();
		while(stk.hasMoreTokens()) {
			setTabID(stk.nextToken());
			// Every listed table needs both numeric entries, or parseInt throws.
			nbrFieldTotal+=Integer.parseInt(getNbrField()); 
			nbrFieldIndexTotal+=Integer.parseInt(getNbrFieldIndex());					
		}
		// Example: tables 1 and 2 with 10 and 5 fields, of which 2 and 1 are indexed, give "3
		// <resume0> 15 <resume1> 2 <resume2>".
		return nbrFieldIndexTotal+" "+s0+" "+nbrFieldTotal+" "+s1+" "+getTableID().countTokens()+" "+s2;
	}
}
