/*
 * Reads raster-format evaluation results from a Properties object and reports, for each file type
 * in the configured list, how many tables use it. toString walks the table-ID list, pointing
 * tableID at each ID in turn. It compares that table's stored format with every listed type, so it
 * leaves tableID on the last ID.
 */
package com.obbelio.map.eval.server;

import java.util.Locale;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class ResumeEvalRasterFormat implements Resume{
    String stWorkspaceKey;
    String Test="EvalRasterFormat";
    String tableID;
    Properties properties=new Properties();
    public ResumeEvalRasterFormat(){

    }
    ResumeEvalRasterFormat(Properties properties) throws Exception {
        this.properties=properties;
        // NbrType must parse as an integer of at least 1, otherwise IllegalAccessException is
        // thrown. A non-numeric value throws NumberFormatException instead.
        if(Integer.parseInt(getNbrFormat())<1) throw new IllegalAccessException();
    }
    public void setTabID(String tabID){
        this.tableID=tabID;
    }
    public StringTokenizer getTabName(){
        return new StringTokenizer(properties.getProperty(Test+".listTableName"),",");
    }
    public StringTokenizer getTabID(){
        return new StringTokenizer(properties.getProperty(Test+".listTableID"),",");
    }
    public String getRasterFormat(){
        return properties.getProperty(Test+"."+tableID);
    }
    public String getNbrFormat(){
        return properties.getProperty(Test+".NbrType");
    }
    public StringTokenizer getListeType(){
        return new StringTokenizer(properties.getProperty(Test+".ListeTypeFichier"),",");
    }
    /**
	 * return the summary of this test with the system default locale.
	 */
	public String toString() {
		Locale locale = Locale.getDefault();
		return toString(locale);
	}
    /**
	 * return the summary of this test with the given locale.
	 * @param locale @see java.util.Locale
	 */
	public String toString(Locale locale){
        PropertyResourceBundle prb=(PropertyResourceBundle) ResourceBundle.getBundle(
                "com.obbelio.map.eval.server.WorkspaceEvaluator",locale);
        String s0=prb.getString("EvalRasterFormat.resume0");
        StringTokenizer stk=getListeType();
        int nbrExtention=stk.countTokens();
        String[]listExtention=new String[nbrExtention];
        for(int i=0;i<nbrExtention;i++){
            listExtention[i]=stk.nextToken();

        }
        int[] nbrEachType=new int[nbrExtention];

        StringTokenizer tabID=getTabID();
        while(tabID.hasMoreTokens()){
            setTabID(tabID.nextToken());
            for(int i=0;i<nbrExtention;i++){
                // Uses an exact, case-sensitive match: with types "tif,jpg" and tables formatted
                // tif, jpg, tif, the counts become {2,1}.
                if(listExtention[i].equals(getRasterFormat())) nbrEachType[i]++;
            }
        }
        String resume="";

        for(int i=0;i<nbrExtention;i++){
            resume=resume+nbrEachType[i]+" "+s0+" ."+listExtention[i]+", ";
        }

        // Drops the trailing ", " after the last entry, giving "2 <resume0> .tif, 1 <resume0>
        // .jpg".
        return resume.substring(0,resume.length()-2);
    }
}
