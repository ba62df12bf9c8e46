/*
 * Fetches the shared tables available to a user and decides, entry by entry, whether each one can
 * stand in for the current table. execute loads the list for the principal's name and keeps it
 * sorted by path. The index-based accessors then read that array, so execute must run first.
 * Callers set the principal before execute, the label and thematic columns before isUsable, and
 * the table before isUsing. Columns are matched by name ignoring case, and their types are matched
 * by loose family.
 */
package com.obbelio.map.edit;

import com.obbelio.map.db.RootReference;
import com.obbelio.map.db.SharedTable;
import com.obbelio.map.om.ColumnDefinition;
import com.obbelio.map.om.JDBCTable;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.ServerContext;
import com.obbelio.map.om.Table;
import com.obbelio.map.server.AbstractWorkspaceEditorCommand;
import com.obbelio.servlets.Command;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UseSharedTableEditorCommand
    extends AbstractWorkspaceEditorCommand
    implements Command
{

    private static Log log = LogFactory.getLog(UseSharedTableEditorCommand.class);
    /**
     * Stays null until execute runs, so every index-based accessor and getSharedTablesCount depend
     * on execute having run first.
     */
    private SharedTable[] sharedTables = null;
    private ColumnDefinition[] thematicColumns = null;
    private ColumnDefinition[] labelColumns = null;
    private ColumnDefinition[] cds = null;
    private Principal principal = null;
    private Table table = null;

    public UseSharedTableEditorCommand()
    {
    }

    public void execute()
        throws Exception
    {
        try
        {
            if(!isReadyToCallExecute())
                throw new IOException("Command not ready");
            log.debug("Retrieving list of candidates for replacing : " + table);
            // The principal must already be set, because its name selects which shared tables are
            // returned; the Vector is then copied into the array.
            Vector vector = SharedTable.getSharedTables(principal.getName());
            sharedTables = new SharedTable[vector.size()];
            vector.copyInto(sharedTables);
            // Orders entries by path ignoring case, so "maps/Roads" sorts before "maps/rivers2"
            // just as it would if both were lower case.
            Arrays.sort(sharedTables, new Comparator(){
                public int compare(Object o1, Object o2)
                {
                    return ((SharedTable) o1).getPathName().compareToIgnoreCase(
                        ( (SharedTable) o2).getPathName());
                }
                public boolean equals(Object o1, Object o2)
                {
                    return ((SharedTable) o1).getPathName().equals(
                        ( (SharedTable) o2).getPathName());
                }
            });
            log.debug("# of candidates : " + sharedTables.length);
        }
        catch (Throwable e)
        {
            // Any failure, including a principal that was never set, reaches the caller as a
            // RemoteException carrying the original cause.
            throw new RemoteException(
                "UseSharedTableEditorCommand.execute", e);
        }
    }

    public boolean isReadyToCallExecute()
    {
        return true;
    }

    public boolean isUsed(int index)
        throws Exception
    {
        throw new RuntimeException("Not necessary to verify that");
    }

    public int getSharedTablesCount()
    {
        return sharedTables.length;
    }

    /**
     * A null array and an empty array both count as not labelled, so isUsable skips the label
     * check for either.
     */
    public boolean isLabelled()
    {
        if(this.labelColumns != null && this.labelColumns.length > 0)
            return true;
        else
            return false;
    }

    public ColumnDefinition[] getLabelColumns()
    {
        return this.labelColumns;
    }

    public boolean isThematicSource()
    {
        if(thematicColumns != null && thematicColumns.length > 0)
            return true;
        else
            return false;
    }

    /**
     * Joins each column as "name type", separated by a comma and a space. For example, NAME
     * VARCHAR and AREA FLOAT give "NAME VARCHAR, AREA FLOAT". Call it only when isThematicSource
     * is true.
     */
    public String getThematicColumnsList()
    {
        StringBuffer sb = new StringBuffer();
        for(int i=0; i < thematicColumns.length; i++)
        {
            if(i != 0)
                sb.append(", ");
            sb.append(thematicColumns[i].getName() + " " +
                thematicColumns[i].getType());
        }
        return sb.toString();
    }

    public boolean isOverride()
    {
        return false;
    }

    public String getObjectOverrideType()
    {
        return "to do";
    }

    public String getPathName(int index)
    {
        return sharedTables[index].getPathName();
    }

    public int getReferenceCount(int index)
    {
        return sharedTables[index].getReferenceCount();
    }

    /**
     * Converts the stored absolute path into the root-dependent path string; the overload below
     * does the same with a locale.
     */
    public String getName(int index)
        throws Exception
    {
        return RootReference.getRootDependantPathString(sharedTables[index].
            getPathName());
    }

    public String getName(int index, Locale locale)
        throws Exception
    {
        return RootReference.getRootDependantPathString(sharedTables[index].
            getPathName(), locale);
    }

    /**
     * Compares the current table's canonical file path with the entry's path exactly and with
     * case. A null table gives false, and any exception, such as a table that is not a
     * PersistentTable, is logged and also gives false.
     */
    public boolean isUsing(int index)
    {
        try
        {
            if(table == null)
                return false;
            File file = ((PersistentTable)table).getFile();
            return file.getCanonicalPath().equals(
                sharedTables[index].getPathName()
            );
        }catch(Exception e)
        {
            log.error("", e);
            return false;
        }
    }

    public boolean isUsable(int index)
    {
        try
        {
            // Builds the candidate from its file, using a server context rooted at the file's
            // parent directory.
            File file = new File(sharedTables[index].getPathName());
            Table sharedTable = new ServerContext(file.getParentFile()).getTableFactory().createTable(file);
            // a JDBC table needs either a geometry column or an X column
            if(sharedTable instanceof JDBCTable)
            {
                // A JDBC table is rejected unless its metadata names a geometry column or, failing
                // that, an X column.
                String s = sharedTable.getMetadata().get(JDBCTable.KEY_GEOMETRY_COLUMN);
                if(s == null)
                {
                    s = sharedTable.getMetadata().get(JDBCTable.KEY_XCOLUMN);
                    if(s == null)
                        return false;
                }    
            }
            ColumnDefinition[] cdsLocal = sharedTable.getColumnDefinitions(new ServerContext(file.getParentFile()));
            boolean ok = false;
            int n = 0;
            // Every label column must match some candidate column by name ignoring case; if any
            // one is missing, the candidate is rejected at once.
            if(isLabelled())
            {
                n++;
                for(int i=0; i < this.labelColumns.length; i++)
                {
                    boolean okForThisColumn = false;
                    for(int j=0; j < cdsLocal.length; j++)
                    {
                        if(labelColumns[i].getName().equalsIgnoreCase(
                            cdsLocal[j].getName()))
                        {                            
                            okForThisColumn = true;
                            break;
                        }
                    }
                    if(!okForThisColumn)
                        return false;
                    ok = true;
                }
            }
            // Each thematic column that is found by name must have a compatible type. A thematic
            // column absent from the candidate does not by itself reject it.
            if(isThematicSource())
            {
                n++;
                for(int i=0; i < thematicColumns.length; i++)
                {
                    for(int j=0; j < cdsLocal.length; j++)
                    {
                        if(thematicColumns[i].getName().equalsIgnoreCase(
                            cdsLocal[j].getName()))
                        {
                            String type1 = thematicColumns[i].getType();
                            String type2 = cdsLocal[j].getType();
                            if(!compareColumnType(type1,type2))
                                return false;
                            ok = true;
                        }
                    }
                }
            }
            // n counts how many of the two checks applied. When neither did, any candidate that
            // loaded passes. Otherwise ok is true only if some column matched, so thematic columns
            // with no match at all, and no label columns, leave ok false.
            if(n==0)
                ok =  true;
            return ok;
        }
        catch(Throwable e)
        {
            log.error("", e);
            return false;
        }
    }
    
    /**
     * Types match when both contain "char" (CHAR and VARCHAR2), both contain "decimal" or "float"
     * (DECIMAL(10,2) and FLOAT8), or both are equal after trimming and lower-casing (" Integer"
     * and "INTEGER").
     */
    private boolean compareColumnType(String type1, String type2)
    {
        log.debug("Compare column types."+ " Source: " + type1 + " Target: " + type2);
        if(type1.toLowerCase().indexOf("char") != -1 && type2.toLowerCase().indexOf("char") != -1)
        {
            return true;
        }else if((type1.toLowerCase().indexOf("decimal") != -1 || type1.toLowerCase().indexOf("float") != -1) &&
            (type2.toLowerCase().indexOf("decimal") != -1 || type2.toLowerCase().indexOf("float") != -1) )
        {
            return true;
        }else if(type1.trim().toLowerCase().equals(type2.trim().toLowerCase()))
        {
            return true;
        }else
        {
            return false;
        }
    }

    /**
     * @param labelColumns  The labelColumns to set.
     */
    public void setLabelColumns(ColumnDefinition[] labelColumns)
    {
        // Read by isLabelled and isUsable, so set it before isUsable is called.
        this.labelColumns = labelColumns;
    }

    /**
     * @param thematicColumns  The thematicColumns to set.
     */
    public void setThematicColumns(ColumnDefinition[] thematicColumns)
    {
        this.thematicColumns = thematicColumns;
    }


    /**
     * @param cds  The cds to set.
     */
    public void setCds(ColumnDefinition[] cds)
    {
        this.cds = cds;
    }

    /**
     * @param principal  The principal to set.
     */
    public void setPrincipal(Principal principal)
    {
        // Its name is what execute uses to look up the shared tables.
        this.principal = principal;
    }

    /**
     * @return Returns the table.
     */
    public Table getTable()
    {
        return table;
    }
    /**
     * @param table The table to set.
     */
    public void setTable(Table table)
    {
        // isUsing can only match this table when it is a PersistentTable whose file path matches a
        // shared entry.
        this.table = table;
    }
}
