/*
 * Lists the columns of one chosen table and marks which of them feed labels or thematic maps.
 * execute reads the table's column definitions into cds, then scans the workspace's layers for
 * label SQL expressions and theme layers built on that table. If no table is set, reading its
 * columns fails, is logged, and execute returns with nothing collected. The index-based getters
 * read cds after execute, taking indexes from 0 to getFieldsCount() - 1.
 */
package com.obbelio.map.edit;

import com.obbelio.map.om.ColumnDefinition;
import com.obbelio.map.om.IndividualValue;
import com.obbelio.map.om.Labelable;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.server.AbstractWorkspaceEditorCommand;
import com.obbelio.servlets.Command;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FieldsPropertiesCommand extends AbstractWorkspaceEditorCommand implements Command{
    private static Log log = LogFactory.getLog(FieldsPropertiesCommand.class);
	private static String QUOTE ="\"";
	private ColumnDefinition[] cds =new ColumnDefinition[0];
	private ColumnDefinition[] thematicColumns=new ColumnDefinition[0];
	private ColumnDefinition[] labelColumns=new ColumnDefinition[0];
	private String mapInstanceKey=null;
	private Table table=null;
	private static String DECIMAL   = "Decimal";
	private static String CHAR      = "Char";
	
    public void execute() throws Exception{
    	// Either a key or an already set workspace identifies it; the key is then filled from the
    	// workspace so both agree.
    	if(workspace==null)
    		workspace=ServerWorkspaceFactory.get(workspaceKey);
    	else{
    		workspaceKey=workspace.getKey();
    	}
    	try {
			cds = table.getColumnDefinitions(workspace.getContext());
		} catch (Exception e) {
			// On failure, the earlier cds, label and thematic arrays are kept unchanged.
			log.error("",e);
			return;
		}
		LayerInterface li;
		List labels = new ArrayList();
		List thematics = new ArrayList();
		Enumeration en;// theme columns

		// Only layers whose table equals the chosen table count. A later labelled layer adds its
		// label columns to those of an earlier one.
		for (int i = 0; i < workspace.getGeoset().size(); i++) {
			li = workspace.getGeoset().layerAt(i);
			//label column
			if (li instanceof Labelable && ((Labelable) li).getLabel() != null && ((Labelable) li).getLabel().getWithSQL()!=null && workspace.getTable(li.getName()).equals(table))
				labels.addAll(getColumnsDefinition(((Labelable) li).getLabel().getWithSQL()));
			
			//thematic columns
			if (li instanceof ThemeLayer) {
				// A theme's table is found through its parent layer's name, so only themes built
				// on the chosen table count.
				Table t=workspace.getTable(((ThemeLayer) li).getParent().getName());
				if(t.equals(table)){
					int j = 0;
					ThemeLayer theme = (ThemeLayer) li;
					en = theme.getThemeColumns();
					while (en.hasMoreElements()) {
						String themeColumn = (String) en.nextElement();
						// The lookup ignores case; a theme column that is an expression rather
						// than a column name gives null here.
						ColumnDefinition cDef = getColumnDefinition(themeColumn);
						if (cDef == null) { // special case for themes like -> 1 * AVG(shape.area)
							String similarType = DECIMAL;
							// special case for individual value themes
							if (theme instanceof IndividualValue)
								similarType = CHAR;
							// The expression text becomes the name, so this definition never
							// equals a cds name in isThematicSource.
							cDef = new ColumnDefinition(themeColumn, similarType, false);

						}
						thematics.add(cDef);
						j++;
					}
				}
			}
		}
		labelColumns=(ColumnDefinition[])labels.toArray(new ColumnDefinition[0]);
		thematicColumns=(ColumnDefinition[]) thematics.toArray(new ColumnDefinition[0]);
    }
    
    @Override
    public boolean isReadyToCallExecute() {
    	// Requires a workspace key as well as a table; a workspace set without its key does not
    	// count here.
    	if(workspaceKey ==null|| table==null)
    		return false;
    	
        return true;
    }
    
	public int getFieldsCount(){
		// Before a successful execute, cds is an empty array, so the count is 0 then too.
		if(cds == null)
			return 0 ;
		
		return cds.length ;
	}
	
	public String getFieldName(int index){
		return cds[index].getName(); 
	}
	
	public String getFieldType(int index){
		return  cds[index].getType();
	}
	
	public boolean isFieldIndexed(int index){
		return cds[index].getIndexed();
	}
	/**
	 * The index must lie within cds; labelColumns hold entries taken from cds, so exact name
	 * comparison finds them.
	 */
	public boolean isLabelColumn(int index) {
		for (int i = 0; i < labelColumns.length; i++)
			if (labelColumns[i].getName().equals(cds[index].getName()))
				return true;
		return false;
	}
	public boolean isThematicSource(int index) {
		for (int i = 0; i < thematicColumns.length; i++)
			if (thematicColumns[i].getName().equals(cds[index].getName()))
				return true;
		return false;
	}


	public ColumnDefinition getColumnDefinition(String thematicName) {
		if (cds != null) {
	
			for (int j = 0; j < cds.length; j++) {
				if (cds[j].getName().equalsIgnoreCase(thematicName))
					return cds[j];
			}
	
	
		}
		return null;
	}

	//In some cases, an expression is defined in the Theme Name 
	//and this method allows to get the corresponding Column name from the Table of the theme.	
	public ArrayList<ColumnDefinition> getColumnsDefinition(String thematicName) {
		ArrayList<ColumnDefinition> columns=new ArrayList<ColumnDefinition>();
	
		if (cds != null) {
			for (int j = 0; j < cds.length; j++) {
				String colName=cds[j].getName();
				if (colName.equalsIgnoreCase(thematicName))
					columns.add(cds[j]);
			}

			// Only when no column name equals the whole expression is it parsed: quoted literals
			// are removed and every column whose name occurs in the rest is taken. For Name + "
			// km" + Pop, the literal goes and Name and Pop are found; a name contained in another,
			// such as Pop in Population, also matches.
			if(columns.size()==0){
				StringBuffer ex=new StringBuffer(thematicName);
				int index1=ex.indexOf(QUOTE);
				int index2=ex.indexOf(QUOTE,index1+1);
				//delete the string between quotes
				while( index1!=-1 &&index2 !=-1){
					ex.replace(index1,index2+1,"");
					index1=ex.indexOf(QUOTE);
					index2=ex.indexOf(QUOTE,index1+1);
				}
				for (int i = 0; i < cds.length; i++)
					if(ex.indexOf(cds[i].getName())!=-1)
						columns.add(cds[i]);
			}
		}
		return columns;
	}
	public ColumnDefinition[] getCds() {
		return cds;
	}
	public ColumnDefinition[] getLabelColumns() {
		return  labelColumns;
	}
	public ColumnDefinition[] getThematicColumns() {
		return  thematicColumns;
	}
	
	public void setMapInstanceKey(String key) {
		mapInstanceKey = key;
	}

	public String getMapInstanceKey() {
		return mapInstanceKey;
	}
    
	public Table getTable() {
		return table;
	}

	public void setTable(Table table) {
		this.table = table;
	}
}
