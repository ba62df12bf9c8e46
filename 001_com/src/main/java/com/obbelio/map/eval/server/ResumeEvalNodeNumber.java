/*
 * Exposes the node-count evaluation results held in a Properties object as string lookups, and
 * renders them as a one-line localized summary. Per-table getters build their key from the prefix
 * in Test, the current tableID and a suffix, so setTableID must be called before them. The
 * workspace-wide totals and the table list need no table. toString joins the two workspace totals
 * and the number of tables with phrases from the WorkspaceEvaluator resource bundle.
 */
package com.obbelio.map.eval.server;

import java.util.Locale;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class ResumeEvalNodeNumber implements Resume{
    String stWorkspaceKey;
    /**
     * Key prefix shared by every lookup; with tableID "7", getNbreLayer reads
     * "EvalNodeNumber.7.ftNbr".
     */
    String Test="EvalNodeNumber";
    /**
     * Selects which table's results the per-table getters read; left unset, string concatenation
     * puts the text "null" into their keys.
     */
    String tableID;
    Properties properties=new Properties();

    public ResumeEvalNodeNumber(){
    }
    /**
     * Rejects a property set whose FichierID value is empty by throwing IllegalAccessException, so
     * an instance built this way has a non-empty table-ID list.
     */
    public ResumeEvalNodeNumber(Properties properties)throws Exception{
        this.properties=properties;
        if(getTableID().length()<1) throw new IllegalAccessException();
    }

    public void setTableID(String _tableID){
        this.tableID=_tableID;
    }
    public String getTableName(){
        return properties.getProperty("FichierTab");
    }
    public String getTableID(){
        return properties.getProperty("FichierID");
    }
    public String getNbreLayer(){
        return properties.getProperty(Test+"."+tableID+".ftNbr");
    }
    public String getObjectType(){
        return properties.getProperty(Test+"."+tableID+".objectType");
    }
    public String getNbrFtrSmaller1KNode() {
        // The bucket keys carry '<', '>=' and '>' literally, so results must be stored under
        // exactly these spellings to be found.
        return properties.getProperty(Test + "." + tableID + ".object<1KNode");
    }
    public String getNbrFtrBetween1KAnd5KNode() {
        return properties.getProperty(Test + "." + tableID + ".object>=1KAnd<=5KNode");
    }
    public String getNbrFtrBigger5KNode() {
        return properties.getProperty(Test + "." + tableID + ".object>5KNode");
    }
    public String getNbrNodeTotal(){
        return properties.getProperty(Test+"."+tableID+".nodesTotal");
    }
    public String getNbrNodeTotalForAllLayerInterface(){
        // Workspace-wide totals: these keys omit tableID and return the same value whichever table
        // is selected.
        return properties.getProperty(Test+".nbrTotalNodesForAllLayerInterface");
    }
    public String getNbrTotalFeaturesForAllLayerInterface(){
        return properties.getProperty(Test + ".nbrTotalFeaturesForAllLayerInterface");
    }
    //numbers of nodes per dots
    public String getNpdpoMaxTable(){
        // Each statistic group has max, min and average keys, plus .max.table and .max.ft keys
        // read alongside the maximum.
        return properties.getProperty(Test+"."+tableID+".npdpo.max.table");
    }
    public String getNpdpoMaxFt(){
        return properties.getProperty(Test+"."+tableID+".npdpo.max.ft");
    }
    public String getNpdpoMax(){
        return properties.getProperty(Test+"."+tableID+".npdpo.max");
    }
    public String getNpdpoMin(){
        return properties.getProperty(Test+"."+tableID+".npdpo.min");
    }
    public String getNpdpoAve(){
        return properties.getProperty(Test+"."+tableID+".npdpo.ave");
    }
    //numbers of nodes per polyline
    public String getNpppcMaxTable(){
        return properties.getProperty(Test+"."+tableID+".npppc.max.table");
    }
    public String getNpppcMaxFt(){
        return properties.getProperty(Test+"."+tableID+".npppc.max.ft");
    }
    public String getNpppcMax(){
        return properties.getProperty(Test+"."+tableID+".npppc.max");
    }
    public String getNpppcMin(){
        return properties.getProperty(Test+"."+tableID+".npppc.min");
    }
    public String getNpppcAve(){
        return properties.getProperty(Test+"."+tableID+".npppc.ave");
    }
    //numbers of nodes on a polygon
    public String getNpppdMaxTable(){
        return properties.getProperty(Test+"."+tableID+".npppd.max.table");
    }
    public String getNpppdMaxFt(){
        return properties.getProperty(Test+"."+tableID+".npppd.max.ft");
    }
    public String getNpppdMax(){
        return properties.getProperty(Test+"."+tableID+".npppd.max");
    }
    public String getNpppdMin(){
        return properties.getProperty(Test+"."+tableID+".npppd.min");
    }
    public String getNpppdAve(){
        return properties.getProperty(Test+"."+tableID+".npppd.ave");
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
        String s0=prb.getString("EvalNodeNumber.resume0");
        String s1=prb.getString("EvalNodeNumber.resume1");
        String s2=prb.getString("EvalNodeNumber.resume2");
        // FichierID holds a comma-separated list, and its token count is the number of tables:
        // "3,7,9" gives 3. StringTokenizer skips empty tokens, so doubled commas add nothing.
        StringTokenizer stk=new StringTokenizer(getTableID(),",");
        int nbrTable=stk.countTokens();
        // With totals 1200 and 40 and three tables, the result reads "1200 <resume0> 40 <resume1>
        // 3 <resume2>".
        return getNbrNodeTotalForAllLayerInterface()+" "+s0+" "+
        		 getNbrTotalFeaturesForAllLayerInterface()+" "+s1+" "+nbrTable+" "+s2;
    }
}
