/*
 * Holds and checks the settings of a data join between a user data table (descTable) and a geo
 * table, done either by geocoding or by linking as a copy or as a live link. Most of the work
 * happens in validate. It resolves root-dependant paths to native .tab files, builds Table objects
 * and their column lists, and fixes default ID columns. It then builds a preview through a
 * JoinCommand and checks the output folder and layer name. Its result is cached in the session
 * attribute "errors" and in the validated flag, which reset clears only for joindata/update.do
 * requests. setMapInstanceKey fills the geo table choices from a workspace property, and the
 * setters raise haveSpecChange so the next preview renames the output layer.
 */
package com.obbelio.map.tools.joindata.struts;

import com.obbelio.jsptags.SetLocaleTag;
import com.obbelio.map.db.RootReference;
import com.obbelio.map.om.ColumnDefinition;
import com.obbelio.map.om.ServerContext;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.joindata.Geocode;
import com.obbelio.map.tools.joindata.IllegalColumnNameException;
import com.obbelio.map.tools.joindata.JoinCommand;
import com.obbelio.map.tools.joindata.JoinCopy;
import com.obbelio.map.tools.joindata.Link;
import com.obbelio.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.Principal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class JoinDataForm extends ActionForm {

    private static final Log log = LogFactory.getLog(JoinDataForm.class );

	/**
	 * Workspace property key whose value lists geo table paths separated by '|'; read in
	 * setMapInstanceKey.
	 */
	public static final String JOIN_GEO_TABLES = "join.geo.tables";
	public final static String IMPLEMENTATION_TYPE_GEOCODE = "geocode";
	public final static String IMPLEMENTATION_TYPE_LINK = "link";

	public final static String IMPLEMENTATION_TYPE_LINK_COPY = "linkCopy";
	public final static String IMPLEMENTATION_TYPE_LINK_LIVE = "linkLive";
    /**
     * Root-dependant path of the data table to join; validate resolves it into the native path
     * held in descTableFile.
     */
    String descTable = "";
    String descTableFile = "";
    
    /**
     * Table table impl.
     */
    Table descTableImpl;
    /**
     * Join column of the data table; validate replaces it with the first column whenever it is
     * null or not among descTableFields.
     */
    String descTableID = "";

    /**
     * Nom unique de la table de services.
     *
     */ 
    String geoTable;    
    /**
     * Native pathname of geoTable.
     */
    String geoTableFile;    
    /**
     * Geo Table implementation
     */ 
    Table geoTableImpl;
    /**
     * ID field of geoTable.
     */
    String geoTableID;
    
    /**
     * Type d'opération à effectuer lors du dataJoin.
     * 
     */
    String type = IMPLEMENTATION_TYPE_GEOCODE;
    /**
     * Type de link à effectuer lors du dataJoin.
     * 
     */
    String linkType = IMPLEMENTATION_TYPE_LINK_COPY;
    /**
     * Refreshed by reset on every request; setMapInstanceKey uses it to turn workspace paths into
     * root-dependant ones.
     */
    Locale locale = null;
    
    /**
     * Root-dependant path of the output folder.
     */
    String saveFolder;
    
    
    /**
     * Name of the table to create; _getSample overwrites it with a derived name when it is empty
     * or a join setting has changed.
     */
    String layerName;
    /** 
     * See MapStore.
     */
    String mapInstanceKey = "";
    
    String link;
    
    /**
     * Root-dependant pathnames of the geo tables [geoTable],
     * derived from the workspace property join.geo.tables
     * (entries separated by '|').
     */
    List geoTables;

    /**
     * Same as geoTables, but keeping only the last
     * path segment (the table name) of each entry.
     */ 
    List geoTablesNames;
    
    /**
     * List of String each one containing a field name attribute.
     */ 
    List geoTableFields;
    List descTableFields = new ArrayList();
    
    /**
     * Preview built by the last successful validate; set to null by a start request and by reset
     * on update.do.
     */
    List sampleList = new ArrayList();
    
    /**
     * Source of the table factory and of the column definitions used by createTable and
     * getTableFields.
     */
    ServerContext serverContext = new ServerContext();
    
    /**
     * Raised by the descTable, geoTable, type and linkType setters when the value changes;
     * _getSample clears it after it may rename layerName.
     */
    boolean haveSpecChange = false;
    
	/**
	 * Runs the whole check chain and also resolves the tables and builds the preview as side
	 * effects, so the form's state after this call depends on which steps succeeded.
	 */
	public ActionErrors validate(ActionMapping actions, HttpServletRequest request) {
        String isStarting = request.getParameter("start");
        // A start request clears earlier choices and puts this form in the session as
        // "joinDataForm", where PrepareNewTableSelectFolderDialog reads it. linkType becomes "",
        // which the type check below turns back into linkCopy only when type is link.
        if (isStarting != null && isStarting.equals("true")) {
        	HttpSession session = request.getSession();
            setDescTable("");
            setDescTableID("");
            setDescTableImpl(null);
            setSaveFolder(null);
            setLayerName("");
            setLink("");
            setLinkType("");
            sampleList = null;
            descTableFields = new ArrayList();
            session.setAttribute("joinDataForm",this);
        }
        // Once validated is set, later calls return the stored errors without checking again,
        // until reset clears the flag on an update.do request.
        if (validated) {
            return (ActionErrors)request.getSession(false).getAttribute("errors");
        }
        try {
            HttpSession session = request.getSession(false);
            Principal caller=(Principal)session.getAttribute("user.principal");
            // A failure here is only logged, so validation goes on.
            RootReference.getAll(caller, session);            
        } catch (Exception e) {
            log.error("",e);
        }
        ActionErrors errors = new ActionErrors();
        try {
            log.debug("validate");

            HttpSession session = request.getSession(false);
            // With no session no path can be resolved, so a single error is returned at once; the
            // finally block still marks the form as validated.
            if ( session == null ) {
                errors.add("descTable",new ActionMessage("error.session.null",descTable));
                return errors;
            }
            /**
             * Mise a jour du folder par defaut.
             */
            if (saveFolder == null) {
				Locale locale = SetLocaleTag.processLocale(request);
				ResourceBundle rb =
					ResourceBundle.getBundle(
						"com.obbelio.map.geobase.LocalString",
						locale);
				saveFolder = rb.getString("root.httpSessionData.display.name") + "/";
            }

            /**
             * Reset descTable name with last user-defined layer.
             */ 
            try {
                // An empty data table falls back to the table last published in this session, if
                // there is one.
                if (descTable == null || descTable.trim().length()==0) {
                    String table=(String)session.getAttribute("last.published.table");
                    if (table!=null)
                        descTable = table;
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            
            try {
                if (descTable==null || descTable.equals("")) {
                    errors.add("descTable", new ActionMessage("error.descTable.not_specified", descTable));
                } else {
                    descTableFile =             
                        RootReference.getAbsolutePathFromRootDependantPath(descTable,session).toString();
                    // createTable throws FileNotFoundException when neither a .tab nor a .TAB file
                    // exists for the path, and that case gets its own message.
                    descTableImpl = createTable(descTableFile);
                }
            } catch (FileNotFoundException e) {
                errors.add("descTable", new ActionMessage("error.descTable.not_found", descTable));
            } catch (Exception e) {
                errors.add("descTable", new ActionMessage("error.descTable.create", descTable));
            }

            try {
                // If descTableImpl is null or the table has no columns, the call or get(0) throws,
                // and the catch leaves an empty field list and an empty ID.
                descTableFields = getTableFields(descTableImpl);
                if (descTableID == null || !descTableFields.contains(descTableID)) {
                    descTableID = (String) descTableFields.get(0);
                }
			} catch (Exception e) {
                log.info("crйation d'un nouveau descTableFields pour le JoinDataForm");
				descTableID = "";
				descTableFields = new ArrayList();
                errors.add("descTableFields", new ActionMessage("error.descTableFields.create", descTable));
			}

            try {
                geoTableFile =
                    RootReference.getAbsolutePathFromRootDependantPath(geoTable,
                        session).toString();
                // No null check on geoTable is made here; any failure to resolve or open it only
                // adds a geoTable error.
                geoTableImpl = createTable(geoTableFile);
			} catch ( Exception e ) {
                errors.add("geoTable", new ActionMessage("error.geoTable.create", geoTable));
			}
            try {
                geoTableFields = getTableFields(geoTableImpl);
                if (geoTableID == null || !geoTableFields.contains(geoTableID)) {
                    geoTableID = (String) geoTableFields.get(0);
                }
			} catch (Exception e) {
				geoTableID = "";
                geoTableFields = new ArrayList();
                errors.add("geoTableFields", new ActionMessage("error.geoTableFields.create", geoTable));
			}
			// A null type falls back to geocode. For a link, an empty linkType or a pair of tables
			// that cannot be live-linked is forced to linkCopy.
			if (type == null) {
				type = IMPLEMENTATION_TYPE_GEOCODE;
			} else {
				if (type.equals(IMPLEMENTATION_TYPE_LINK)) {
					if (empty(linkType) || !canLiveLink()) {
				        linkType = IMPLEMENTATION_TYPE_LINK_COPY;
					}
				}
			}
            /**
             * Recreer le sample si aucune erreur n'a ete detectee.
             */
                if (errors.size() == 0) {
                    try  {
                        sampleList = _getSample();
                        if (sampleList == null) {
                             errors.add("sample", 
                                new ActionMessage("error.sample.null"));
                        } else if (sampleList.size() == 1) {
                                errors.add("sample", 
                                    new ActionMessage("error.sample.no_data_joined"));
                        }
                    } catch (IllegalColumnNameException e) {
                        errors.add("sample", 
                            new ActionMessage("error.sample.create.illegal_column_name",e.getMessage()));
                    } catch (NullPointerException e) {
                        errors.add("sample", 
                            new ActionMessage("error.sample.create.null_pointer_exception",e.getClass().getName()));
                    } catch (SQLException e) {
                        log.error( "JoinDataForm.e=" , e );
                        // SQL messages containing these two fragments are escaped for JavaScript
                        // and shown under the generic key; any other SQL message is passed through
                        // unchanged.
                        if (e.getMessage().indexOf("For input string") != -1) {
                            errors.add("sample", 
                                new ActionMessage("error.sample.create",StringUtil.escapeForJavascript(e.getMessage())));                            
                        } else  if (e.getMessage().indexOf(" understand SQL ") != -1) {
                            errors.add("sample", 
                                new ActionMessage("error.sample.create",StringUtil.escapeForJavascript(e.getMessage())));                            
                        } else {
                            errors.add("sample", 
                            new ActionMessage("error.sample.create.sql_exception",e.getMessage()));
                        }                            
                    } catch (Exception e) {
                        log.error( "JoinDataForm.e=" , e );
                        errors.add("sample", 
                            new ActionMessage("error.sample.create.exception",e.getClass().getName()));
                    } 
                }
                
                try {
                    // The output folder is root-dependant, so it is resolved to a native path
                    // before its existence on disk is checked.
                    String s = getSaveFolder();
                    if (s == null || s.trim().equals("") ) {
                        errors.add("saveFolder", 
                            new ActionMessage("error.output.folder.not_specified"));
                    } else {
                        String nativePathnameStr = 
                            RootReference.getAbsolutePathFromRootDependantPath(
								s,session);
                        File file = new File(nativePathnameStr);
                        if (!file.exists()) {
                            errors.add("saveFolder", 
                                new ActionMessage("error.output.folder.not_found",s));                            
                        }    
                    }
                } catch (FileNotFoundException e) {
                    errors.add("saveFolder", 
                        new ActionMessage("error.output.folder.not_found",e.getClass().getName()));
                } catch (Exception e) {
                    errors.add("saveFolder", 
                        new ActionMessage("error.output.folder.exception",e.getClass().getName()));
                }

                try {
                    String s = layerName;
                    if (s == null || s.trim().equals("")  ) {
                        errors.add("layerName", 
                            new ActionMessage("error.output.new_table_name.not_specified"));                
                    } else {
                        // Checks that the layer name can be used in a file name
                        String layerNameStr = layerName;
                        // A name equals its own File.getName only if it has no directory part.
                        // "roads" passes, while "a/roads" yields "roads" and is rejected. Creating
                        // and deleting a temp file then checks that the name is legal on this file
                        // system.
                        if (!new File(layerNameStr).getName().equals(layerNameStr)) {
                            throw new IllegalArgumentException(layerNameStr);
                        }
                        File file = File.createTempFile("test_" + 
                                layerNameStr,"_delete_me");
                        file = file.getCanonicalFile();
                        file.getCanonicalPath();
                        file.delete();
                    }
                } catch (Exception e) {
                    log.error( "" , e );
                    errors.add("layerName", 
                        new ActionMessage("error.output.new_table_name",e.getClass().getName()));
                }

            return errors;
        } finally {
            // This runs on every exit, including the early return for a missing session, so the
            // next call returns these errors from the session.
            validated = true;
            HttpSession finalSession = request.getSession(false);
            if (finalSession != null) {
                finalSession.setAttribute("errors",errors);
            }
        }

	}
	public String getDescTable() {
		return descTable;
	}
    
    public String getDescTableFile() {
        return descTableFile;
    }	
	public void setDescTableID(String descTableID) {
		this.descTableID = descTableID;
	}
	public void setDescTable(String descTable) {
        // When the path changes, the cached Table is dropped so that validate opens the new file.
        if (this.descTable == null ||
           !this.descTable.equals(descTable)) {
            haveSpecChange = true;
			setDescTableImpl(null);
        }
		this.descTable = descTable;
	}

    /**
     * Removes a .tab extension in any case, for example "roads.TAB" becomes "roads". Other names
     * are returned unchanged.
     */
    private String chopDotTAB(String pathname) {
        if (!pathname.toLowerCase().endsWith(".tab"))
            return pathname;
        return pathname.substring(0,pathname.length()-4);
    }
    
	public String getDescTableID() {
		return descTableID;
	}

    public String getGeoTable() {
		return geoTable;
	}
    
    public String getGeoTableFile() {
        return geoTableFile;
    }
    
	public void setGeoTableID(String geoTableID) {
		this.geoTableID = geoTableID;
	}
	public void setGeoTable(String geoTable) throws Exception {
        // A new geo table clears geoTableID so that validate picks the first column of the new
        // table.
        if (this.geoTable == null || !geoTable.equals(this.geoTable)) {
            setGeoTableID(null);
            haveSpecChange = true;
        }
		this.geoTable = geoTable;
	}
	public String getGeoTableID() {
		return geoTableID;
	}

	public String getType() {
		// A null type reads as geocode, matching the fallback in validate.
		if (type == null) {
			return IMPLEMENTATION_TYPE_GEOCODE;
		}
		return type;
	}
	public void setType(String type) {
        if (this.type == null ||
            !this.type.equals(type)) {
            haveSpecChange = true;
        }
        this.type = type;
	}
    
	public String getLinkType() {
		if (linkType == null) {
			return IMPLEMENTATION_TYPE_LINK_COPY;
		}
		return linkType;
	}
    
    public void setLinkType(String linkType) {
        if (this.linkType == null ||
            !this.linkType.equals(linkType)) {
            haveSpecChange = true;
        }
        this.linkType = linkType;
    }
    
	public String getSaveFolder() {
		return saveFolder;
	}
	public void setSaveFolder(String saveFolder) {
		this.saveFolder = saveFolder;
	}

	public String getLayerName() {
		return layerName;
	}
	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}

    public String getMapInstanceKey() {
        return mapInstanceKey;
    }
    
    /**
     * Only a key different from the current one reloads the geo table lists. Any failure,
     * including a missing join.geo.tables property, is only logged and leaves the lists as they
     * were.
     */
    public void setMapInstanceKey(String mapInstanceKey) {
        String oldMapInstanceKey = this.mapInstanceKey;
        
        this.mapInstanceKey = mapInstanceKey;
        if (!mapInstanceKey.equals(oldMapInstanceKey)) {
            try {
                MapWrapper  mapWrapper = MapStore.getMapWrapper(mapInstanceKey,null);
                    Workspace workspace = mapWrapper.getWorkspace();
                    // in the format : /GEODATA_2004/Topo2D/ROUTE_INTERNATIONALE_MCONT/RoutePuntoCono/ARC
                    String s = workspace.getProperty(JOIN_GEO_TABLES);
                    if (s ==null)
                        throw new NullPointerException();
                    // Prepare list of geoTable
                    String[] sa = s.split("\\|");
                    // The first listed geo table becomes the default only when none has been
                    // chosen yet.
                    if (geoTable == null) {
                        String geobasePathname =
                            RootReference.getRootDependantPathString(sa[0], locale);
                        setGeoTable(geobasePathname);
                    }
                    List l = new ArrayList(sa.length);
                    for (int i=0;i<sa.length;i++) {
                        String geobasePathname =
                        RootReference.getRootDependantPathString(sa[i], locale);
                        l.add(geobasePathname);
                    }
                    geoTables = l;
                    l = null;
                    Iterator it = geoTables.iterator();
                    
                    geoTablesNames = new ArrayList(sa.length);
                    while (it.hasNext()) {
                        s= (String)it.next();
                        // A trailing '/' is trimmed before taking the last segment, so "/A/B/ARC/"
                        // gives the name "ARC".
                        if (s.endsWith("/")) {
                            s = s.substring(0,s.length()-1);
                        }
                        sa = s.split("/");
                        geoTablesNames.add(sa[sa.length-1]);
                    }
            } catch (Exception e) {
                log.error(e);
            }
        }
    }
    
    /**
     * Falls back to an empty list before any map instance key has loaded the geo tables.
     */
    public Collection getGeoTables() {
        if (geoTables == null)
            return Collections.EMPTY_LIST;
        else
            return geoTables;
    }

    public Collection getGeoTablesNames() {
        if (geoTablesNames == null)
            return Collections.EMPTY_LIST;
        else
            return geoTablesNames;
    }
    
    /**
     * Null until the first validate, which sets it to the geo table's column names or to an empty
     * list.
     */
    public Collection getGeoTableFields() {
        return geoTableFields;
    }

    public Collection getDescTableFields() {
        return descTableFields;
    }

    /**
     * Set at the end of every validate. While it is set, validate replays the errors stored in the
     * session.
     */
    boolean validated = false;
    /**
     * Struts calls this before filling the form. The locale is refreshed each time, but the
     * preview and the validated flag are cleared only for joindata/update.do, so other actions
     * reuse the last validation.
     */
    public void reset(ActionMapping actionMapping, HttpServletRequest request) {
		locale = SetLocaleTag.processLocale(request);           
        if (request.getRequestURI().indexOf("joindata/update.do") != -1 ) {
            sampleList = null;
            validated = false;
        }
    }
            
    /**
     * Recherche d'un TAB File, en fonction d'un nom (String).
     * L'extension .tab du pathname est optionnelle.
     * Syntaxe du parametre: 
     * /GEODATA_2004/Topo2D/ROUTE_INTERNATIONALE_MCONT/RoutePuntoCono/ARC
     * @param pathname Pathname, with or without the .tab extension.
     * @return File
     * @throws FileNotFoundException
     */
    private File getTABFile( String pathname ) throws FileNotFoundException {
        // Strips any .tab extension, then tries the lowercase and then the uppercase extension.
        // For example, "ARC.Tab" tries "ARC.tab" and then "ARC.TAB".
        String s = pathname;
        if (s.toLowerCase().endsWith(".tab")) {
            s = s.substring(0,s.length()-4);
        }
        File file = new File(s + ".tab");
        if (!file.exists()) {
            file = new File(s + ".TAB");
            if (!file.exists()) 
                throw new FileNotFoundException(s);
        }
        return file;
    } 
    
    /**
     * Permet de basculer automatique sur le cas copy en cas de probleme
     * avec le live (entre autre chose si nom de champs similaires dans la table de donnees /table d'association).
     * Autocheck descTable en ODBC && geoTable en Natif.
     */
    public boolean canLiveLink() {
    	// A live link needs an ODBC data table and a NATIVE geo table, two ID columns that differ
    	// ignoring case, and no non-ID data column whose name matches a geo column ignoring case.
    	// For example, data [ID, NAME] with geo [CODE, name] gives false. Only the exception path,
    	// such as a wrong table type or a null table, also resets linkType to linkCopy.
    	try {
            String type = getDescTableImpl().getMapInfoTable().getType();
            if (!type.equals("ODBC")) 
                throw new Exception();
            type = getGeoTableImpl().getMapInfoTable().getType();
            if (!type.equals("NATIVE"))
                throw new Exception();
            // la liste des colonnes (doit etre differentes, sauf ID)
            if (getDescTableID().equalsIgnoreCase(getGeoTableID()))
                return false;

            Collection cdesc = getDescTableFields();
            Collection cgeo = getGeoTableFields();
            
            String descfield,geofield;
            Iterator it1=cdesc.iterator(),it2;
            while (it1.hasNext()) {
                descfield=(String)it1.next();
                if (descfield.equals(getDescTableID())) continue;
                for (it2=cgeo.iterator();it2.hasNext();){
                    geofield=(String)it2.next();
                    if (geofield.equalsIgnoreCase(descfield)) 
                        return false;
                }
            }
            
    	} catch (Exception e) {
    		setLinkType(IMPLEMENTATION_TYPE_LINK_COPY);
    		return false;
    	}
        return true; 
    }
    /**
     * @param filePathname
     * @return Table
     * @throws Exception
     */
    Table createTable(String filePathname) throws Exception {
        File file = getTABFile(filePathname);

        // Opens the file found by getTABFile through the server context's table factory.
        return serverContext.getTableFactory().createTable(file);
    }
        
	List getTableFields(Table table) throws Exception {
        // Returns the column names in the table's own order, and validate takes index 0 of that
        // order as the default ID.
        ColumnDefinition[] cdsLocal = table.getColumnDefinitions(serverContext);
        List l = new ArrayList(cdsLocal.length);
        for (int i=0;i<cdsLocal.length;i++)
            l.add(cdsLocal[i].getName());
        return l;
	}

    /**
     * Returns the preview cached by validate without rebuilding it.
     */
    public List getSample( ) throws Exception {
        return sampleList;
    }
    
    /**
     * Picks the JoinCommand from type and linkType and derives the output name from the last path
     * segments without .tab. For "/d/cities.tab" and "/g/ARC", geocode gives "cities_xy", copy
     * gives "cities_x_ARC" and live gives "cities_ARC".
     */
    private List _getSample() throws Exception {

        String s = chopDotTAB(descTable);
        String[] sa = s.split("/");
        String dataTableName = sa[sa.length-1];
        
        String geoTableName="";
        String newTableName="";
        
        JoinCommand sampler = null;
        
    	if ("geocode".equals(getType())) {
            sampler = new Geocode();
    		newTableName = dataTableName + "_xy";
    	} else if ("geocode".equals(getType()) == false) {
            
            s = chopDotTAB(geoTable);
            sa = s.split("/");
            geoTableName = sa[sa.length-1];
        	// Copy is chosen when asked for or when the live check fails. canLiveLink is called
        	// only if linkType is not linkCopy, and it may reset linkType itself.
        	if (	"linkCopy".equals(getLinkType()) 
                    || !canLiveLink()
            		) {                
                sampler = new JoinCopy();
                newTableName = dataTableName + "_x_" + geoTableName;
        	} else if ("linkLive".equals(getLinkType())) {
                sampler = new Link();
                newTableName = dataTableName + "_" + geoTableName;
        	} else {
        		// Any link type other than linkCopy or linkLive ends here; validate reports it
        		// through its generic exception branch.
        		throw new UnsupportedOperationException("Unknown link type : " + getLinkType());
        	}
    	}
       
        sampler.setGeoTable(geoTableFile);    
        sampler.setGeoTableID(geoTableID);
        sampler.setDataTable(descTableFile);
        // An empty data ID falls back to the first data column.
        sampler.setDataTableID(
            ((descTableID == null ||descTableID.equals("")) ? (String)descTableFields.get(0) : descTableID)
        );
       
        if (haveSpecChange || empty(layerName)) {
        	// Reniatilisation du nom de la nouvelle table, suite а un changement de configuration
            layerName = newTableName;
        }
        // Clearing the flag keeps a name the user types afterwards until another join setting
        // changes.
        haveSpecChange = false;
        
        return sampler.getSample(10);
    }
  
    /**
     * Treats null and whitespace-only strings alike.
     */
    public boolean empty(String s){
    	return (s==null) || s.trim().length()==0;
    }
 
	public Table getDescTableImpl() {
		return descTableImpl;
	}
	public void setDescTableImpl(Table descTableImpl) {
		this.descTableImpl = descTableImpl;
	}
	public Table getGeoTableImpl() {
		return geoTableImpl;
	}
	public void setGeoTableImpl(Table geoTableImpl) {
		this.geoTableImpl = geoTableImpl;
	}
    /**
     * @return Returns the link.
     */
    public String getLink() {
        return link;
    }
    /**
     * @param link The link to set.
     */
    public void setLink(String link) {
        this.link = link;
    }
}
