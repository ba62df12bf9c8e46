/*
 * Holds the evaluator properties for the zoom-layering test on labels and renders its localized
 * summary. The properties-taking constructor rejects input lacking FichierTabZoomLayeringLabel.
 * Getters read fixed keys or, for the per-tab value, a key built from TabName. toString combines
 * two bundle texts with the nbrLabel value and the count of comma-separated entries in the
 * tab-name list.
 */
package com.obbelio.map.eval.server;

import java.util.Locale;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class ResumeEvalZoomLayeringlabel implements Resume{
    String stWorkspaceKey;
    String Test="EvalZoomLayeringlabel";
    String TabName;
    /**
     * Starts empty, so an instance made with the no-argument constructor returns null from every
     * getter instead of throwing.
     */
    Properties properties =new Properties();
    public ResumeEvalZoomLayeringlabel(){

    }
    ResumeEvalZoomLayeringlabel(Properties properties) throws Exception{
        this.properties=properties;
        // Construction fails when FichierTabZoomLayeringLabel is absent or empty.
        if((getTabNameZoom()==null)||(getTabNameZoom().equals(""))) throw new IllegalAccessException();
    }
    public void setTabName(String TabName){
        this.TabName=TabName;
    }
    public String getTabNameZoom(){
        return properties.getProperty("FichierTabZoomLayeringLabel");
    }
    public String getListZoomRange(){
        return properties.getProperty("EvalZoomLayeringLabel.listZoomRange");
    }
    public String getNbrLabel(){
        return properties.getProperty("EvalZoomLayeringLabel.nbrLabel");
    }
    public String getListLabel(){
        return properties.getProperty("EvalZoomLayeringLabel.listLabel");
    }
    public String getTabeIDZoom(){
        return properties.getProperty("FichierTabIDZoomLayeringLabel");
    }
    public String getZoomLayeringLabel(){
        // The prefix here is EvalZoomLayeringlabel with a lowercase l, unlike the
        // EvalZoomLayeringLabel keys above; TabName must be set first.
        return properties.getProperty("EvalZoomLayeringlabel."+TabName);
    }
    public String getNbrZL(){
        // Reads EvalZoomLayeringlabel.CoucheWithZL through the Test field.
        return properties.getProperty(Test+".CoucheWithZL");
    }
    public String getWorkspaceKey(){
        return stWorkspaceKey;
    }
    public String toString(){
        Locale locale=Locale.getDefault();
        return toString(locale);
    }
    /**
	 * return the summary of this test with the given locale.
	 * @param locale @see java.util.Locale
	 */
    public String toString(Locale locale){
        PropertyResourceBundle prb=(PropertyResourceBundle) ResourceBundle.getBundle("com.obbelio.map.eval.server.WorkspaceEvaluator",locale);
        String s0=prb.getString("EvalZoomLayeringlabel.resume0");
        String s1=prb.getString("EvalZoomLayeringlabel.resume1");
        // Counts the entries of the tab-name list, not the ID list, e.g. "t1,t2" gives 2; with the
        // empty default properties this value is null and the call fails.
        StringTokenizer stk=new StringTokenizer(getTabNameZoom(),",");
        return s0+" "+getNbrLabel()+" "+s1+" "+stk.countTokens();
    }
}
