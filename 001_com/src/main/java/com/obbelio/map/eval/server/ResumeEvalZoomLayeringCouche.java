/*
 * Wraps the evaluator properties for the zoom-layering test on layers and builds a localized
 * one-line summary from them. The getters read fixed keys from the properties given to the
 * constructor, and toString joins two bundle texts with the CoucheWithZL count and the number of
 * comma-separated IDs.
 */
package com.obbelio.map.eval.server;

import java.util.Locale;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class ResumeEvalZoomLayeringCouche implements Resume{
    String stWorkspaceKey;
    String Test="EvalZoomLayeringCouche";
    String TabName;
    Properties properties;

    /**
     * Leaves properties null, so every getter and toString throw NullPointerException on an
     * instance built this way.
     */
    ResumeEvalZoomLayeringCouche(){

    }
    ResumeEvalZoomLayeringCouche(Properties properties) throws Exception{
        this.properties=properties;
        // Fails with IllegalAccessException when FichierTabZoomLayeringCouche is absent or empty,
        // so instances from this constructor always carry that entry.
        if((getTabNameZoom()==null)||(getTabNameZoom().equals(""))) throw new IllegalAccessException();
    }
    public void setTabName(String TabName){
        this.TabName=TabName;
    }
    public String getTabNameZoom(){
        return properties.getProperty("FichierTabZoomLayeringCouche");
    }
    public String getTabeIDZoom(){
        return properties.getProperty("FichierTabIDZoomLayeringCouche");
    }
    public String getListZoomRange(){
        return properties.getProperty("EvalZoomLayeringCouche.listZoomRange");
    }
    public String getZoomLayeringCouche(){
        // The key is EvalZoomLayeringCouche.<TabName>; call setTabName first, otherwise the key
        // ends in "null".
        return properties.getProperty(Test+"."+TabName);
    }
    public String getNbrZL(){
        return properties.getProperty(Test+".CoucheWithZL");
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
        String s0=prb.getString("EvalZoomLayeringCouche.resume0");
        String s1=prb.getString("EvalZoomLayeringCouche.resume1");
        // Counts comma-separated IDs, e.g. "3,7,9" gives 3; empty entries between commas are
        // skipped, and a missing entry makes this fail with NullPointerException.
        StringTokenizer stk=new StringTokenizer(getTabeIDZoom(),",");
        return s0+" "+getNbrZL()+" "+s1+" "+stk.countTokens();
    }

}
